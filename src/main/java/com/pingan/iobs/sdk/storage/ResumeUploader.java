/*
 * Uploads a large file as resumable blocks and then asks the server to join them. The constructor
 * opens the file read-only and a FileRecorder under the temp path. execute loads the per-block
 * Context list from that recorder, or builds a new one. It uploads each unfinished block through
 * UploadBlock, saving the list as JSON after each block, then posts mkfile with the token, size
 * and combined MD5, and only then deletes the record. UploadBlock shares this object's file
 * handle, token and recordContextList, so blocks run one after another.
 */
package com.pingan.iobs.sdk.storage;

import com.google.gson.Gson;
import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.HttpClientFactory;
import com.pingan.iobs.sdk.model.Context;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ResumeUploader {
	
	/**
	 * Not final: when iat is set it is replaced before each block and before mkfile, and
	 * UploadBlock reads the current value through getUpToken on every request attempt.
	 */
	private String upToken;

	private final String bucket;
	
	private final String key;
	
	private final File file;

	private final FileRecorder recorder;

	/**
	 * One Context per block; UploadBlock changes these same objects (sliceId, uploadOver), so each
	 * recordContextList call saves the latest slice progress.
	 */
	private List<Context> contextList;
	
	/**
	 * A single read handle shared by every UploadBlock, which seeks it before each read.
	 */
	private RandomAccessFile randomAccessFile;
	
	private static final String MKFILE_SERVICE = "/mkfile";

	private final boolean iat;


    /**
     * 构造方法<P>
     * 构造一个ResumeUploader 设置好文件随机访问，创建记录器
     * @throws IOBSException
     */
    public ResumeUploader(String upToken, String bucket, String key, File file, boolean iat) throws IOBSException{
        try{
            this.upToken = upToken;
            this.bucket = bucket;
            this.key = key;
            this.file = file;
            // Records are kept per bucket and key, so a later run with the same pair picks up
            // where an earlier one stopped.
            this.recorder = new FileRecorder(Config.TEMP_FILE_PATH + File.separator + "iobs");
            this.randomAccessFile = new RandomAccessFile(file, "r");
            this.iat = iat;
        }catch (IOException e){
            throw new IOBSException(e);
        }
    }

	/**
	 * 方法 执行大文件分片上传<P>
	 * 执行大文件分片上传过程,<br>
	 * 1.获取上次上传的记录信息<br>
	 * 2.对每个未完成的文件分块循环上传,上传的同时记录已经上传块的信息<br>
	 * 3.上传完成后合并文件<br>
	 * 4.删除记录信息<br>
	 * @return Response
	 * @throws IOBSException
	 */
	public Response execute() throws IOBSException {
		try{
			this.contextList = getContextList();
			sliceAndUpload();
			Response response = mkFile();
			// Runs only after every block and mkFile returned without throwing; if anything fails,
			// the record stays and the next execute resumes from it.
			recorder.del(bucket,key);
			return response;
		}catch (IOException |NoSuchAlgorithmException |InterruptedException|AuthException e) {
			throw new IOBSException(e);
		}finally {
			// The handle is closed here, so one instance supports a single execute; an IOException
			// from close is thrown in place of any earlier exception.
			try{
				randomAccessFile.close();
			}catch (IOException e){
				throw new IOBSException(e);
			}
		}
	}

	private void sliceAndUpload() throws IOException, InterruptedException, IOBSException, AuthException {
		for(Context ctx:contextList){
			// Blocks marked finished are skipped, which is how a resumed run avoids resending
			// data.
			if(!ctx.isUploadOver()){
				if(iat){
					this.upToken= Auth.newUpToken(bucket,key);
				}
				uploadBlock(ctx);
				// Progress is saved after each block, so at most the block in progress is retried.
				recordContextList();
			}
		}
	}

	private Response mkFile() throws IOException, NoSuchAlgorithmException, InterruptedException, AuthException {
		HttpPost httpPost=null;
		try{
			Map<String,String> paramMap = getParamMap();
			String mkFileUrl = getMkFileUrl();
			String urlWithParams = createUrlWithParams(paramMap, mkFileUrl);
			HttpClient httpClient = HttpClientFactory.createHttpClient();

			httpPost = new HttpPost(urlWithParams);
            // Only the file name goes in the form body; token, size and md5 travel in the query
            // string.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("fileName",file.getName())), "utf-8");
			httpPost.setEntity(entity);
			HttpResponse resp = httpClient.execute(httpPost);
			return Response.createBaseResponse(resp);
		}finally {
			releaseConnection(httpPost);
		}
	}

	private void releaseConnection(HttpPost post){
		if(post!=null){
			post.releaseConnection();
		}
	}

	/**
	 * 方法 获取创建文件的url<P>
	 * @return mkFileUrl
	 */
    public String getMkFileUrl(){
        // Example: HOST + "/mkfile/" + bucket + "/" + key encoded by EncodeUtil.encodePath.
        StringBuffer sb = new StringBuffer();
        return sb.append(Config.HOST)
                .append(MKFILE_SERVICE)
                .append("/").append(bucket).append("/").append(EncodeUtil.encodePath(key)).toString();
    }

    private String createUrlWithParams(Map<String,String> paramMap, String basicUrl) {
		StringBuffer sb = new StringBuffer();
		sb.append(basicUrl).append("?");
        for (String key : paramMap.keySet()) {
			// Values are appended without URL encoding, and the order follows HashMap iteration.
			sb.append(key).append("=").append( paramMap.get(key)).append("&");
		}
		// Drops the trailing "&"; with an empty map it drops the "?" instead, giving "u?" → "u".
		return sb.substring(0, sb.length()-1);
	}

	private Map<String, String> getParamMap() throws IOException, NoSuchAlgorithmException, AuthException {
        Map<String,String> paramMap = new HashMap<String, String>();
		// Reads the whole file a second time to build the checksum the server checks against.
		String md5 =  bigFileMD5(file);
		if(iat){
            this.upToken= Auth.newUpToken(bucket,key);
		}
        paramMap.put("token", upToken);
        paramMap.put("fileSize",String.valueOf(file.length()));
        paramMap.put("md5", md5);
		return paramMap;
	}

	// MD5 of the concatenated per-block MD5 strings
	private String bigFileMD5(File bigFile) throws NoSuchAlgorithmException, IOException {
		StringBuilder sb = new StringBuilder();
		FileInputStream fis = new FileInputStream(bigFile);
		byte[] bytes = new byte[Config.BLOCK_SIZE];
		int len = 0;
		while ((len=fis.read(bytes)) != -1){
			// A short read is the file's tail: with length 10 and a block size of 4, reads return
			// 4, 4, 2 and remainLen = 10 % 4 = 2 bytes are hashed.
			if (len != Config.BLOCK_SIZE){
				int remainLen = (int)(bigFile.length()%Config.BLOCK_SIZE);
				sb.append(MD5Utils.MD5(Arrays.copyOf(bytes,remainLen)));
			}else {
				sb.append(MD5Utils.MD5(bytes));
			}
		}
		fis.close();
		// Hashes the joined per-block digest strings, using the platform default charset.
		return MD5Utils.MD5(sb.toString().getBytes());
	}

	private void uploadBlock(Context context) throws IOException, InterruptedException, IOBSException {
		// Block ids start at 1: id 3 starts at 2 × BLOCK_SIZE. Long.valueOf makes the product a
		// long, so offsets past the int range work.
		long start = (context.getBlockId()-1)*Long.valueOf(Config.BLOCK_SIZE);
		// Only the last block can be shorter: file length minus its start.
		int len = (int)Math.min(Config.BLOCK_SIZE, file.length()-start);
		UploadBlock uploadBlock = new UploadBlock(this,context,start,len,randomAccessFile);
		uploadBlock.execute();
	}

	private List<Context> getContextList() throws IOException {
		// The bytes only test whether a record exists; null means a first run, so the list is
		// built from the file.
		byte[] bytes = recorder.get(bucket, key);
		if(bytes==null){
			return recorder.initRecorder(file,bucket,key);
		}
		return recorder.getRecordCtxList(bucket,key);
	}

	/**
	 * Public because UploadBlock calls it after each slice; it rewrites the whole list each time.
	 */
	public void  recordContextList(){
		String contextListJson = new Gson().toJson(this.contextList);
		recorder.set(bucket, key,contextListJson.getBytes());
	}




	public String getBucket(){
        return  bucket;
    }

    public String getUpToken(){
        return upToken;
    }

    public String  getKey(){
	    return key;
    }

    public File getFile(){
        return file;
    }


}
