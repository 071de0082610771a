/*
 * Sends one block of the file as slices. The first slice goes by mkblk, whose URL carries the
 * block id. Later slices go by bput, whose URL holds the block's Context as Base64 JSON and the
 * slice's offset within the block. Each reply is parsed as a Context, and its sliceId is copied
 * into the shared Context and saved through ResumeUploader.recordContextList, so a restart
 * continues from the recorded slice. Bytes come from the shared RandomAccessFile at block offset
 * plus slice offset, and each request is tried up to three times.
 */
package com.pingan.iobs.sdk.storage;

import com.google.gson.Gson;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.HttpClientFactory;
import com.pingan.iobs.sdk.model.Context;
import com.pingan.iobs.sdk.model.Response;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class UploadBlock {
	
	private ResumeUploader resumeUploader;
	
	private Context ctx;
	
	/**
	 * Absolute file position of the block's first byte; uploadSlice adds slice offsets to it.
	 */
	private long offset;
	
	private int blockLen;
	
	private RandomAccessFile randomAccessFile;
	
	private HttpClient httpClient;
	
	private static final String MKBLK_SERVICE ="mkblk";
	
	private static final String BPUT_SERVICE ="bput";
	
	public UploadBlock(ResumeUploader resumeUploader, Context ctx, long start, int len, RandomAccessFile randomAccessFile) throws IOException {
		this.resumeUploader = resumeUploader;
		this.ctx = ctx;
		this.offset = start;
		this.blockLen = len;
		this.randomAccessFile = randomAccessFile;
		this.httpClient = HttpClientFactory.createHttpClient();
	}
	
	/**
	 * 方法 <P>
	 * <br>
	 *  1.使用mkblk上传一个slice<br>
	 *  2.获取mkblk返回的ctx,循环多次使用上一次返回的ctx进行bput上传用来下一个slice的上传<br>
	 *  3.上传完成后记录信息<br>
	 * @throws IOBSException
	 * @throws InterruptedException
	 */
	public void execute() throws IOException,InterruptedException, IOBSException {
		// A block no larger than SLICE_SIZE goes in full in the mkblk request.
		int firstUpLen = Math.min(this.blockLen,Config.SLICE_SIZE);
        firstSliceUpload(firstUpLen);
        remainSliceUpload();
	}

	private void remainSliceUpload() throws IOException, InterruptedException, IOBSException {
		// uploadOver is set and saved only here, once every later slice has been acknowledged.
		if (this.blockLen > Config.SLICE_SIZE) { // 需要分片上传
            loopUploadSlice();
           ctx.setUploadOver(true);
            resumeUploader.recordContextList();
        }
	}

	private void firstSliceUpload(int firstUpLen) throws IOException, InterruptedException, IOBSException {
		// sliceId 0 means no slice of this block is confirmed; a recorded nonzero id skips mkblk
		// on resume.
		if (this.ctx.getSliceId()==0){	//未上传过
			Context returnCtx = mkblk(this.offset,firstUpLen);
			// Only sliceId is taken from the server's Context; the other fields of the shared one
			// stay.
			ctx.setSliceId(returnCtx.getSliceId());
		}
	}

	private void loopUploadSlice() throws IOException,InterruptedException, IOBSException {
		// blockLen 10, SLICE_SIZE 4 → ceil(2.5) = 3 slices at 0, 4, 8 with lengths 4, 4, 2;
		// starting at sliceId, a reply of 1 after mkblk sends slices 1 and 2.
		int count = (int)Math.ceil((double)this.blockLen/Config.SLICE_SIZE);
		for(int i = this.ctx.getSliceId();i<count;i++){
			long start = Config.SLICE_SIZE*i;
			int len = Math.min((int)(this.blockLen - start), Config.SLICE_SIZE);
			Context returnCtx = uploadSlice(ctx,start,len);
			ctx.setSliceId(returnCtx.getSliceId());
			resumeUploader.recordContextList();
		}
	}

	private Context uploadSlice(Context ctx, long start, int upLen) throws IOException, InterruptedException, IOBSException {
		String bputUrl = getBputUrl(ctx,start);
		// Turns the block-relative start into an absolute file position for reading; the URL keeps
		// the relative one.
		return upload(bputUrl,this.offset+start,upLen);
	}

	private Context mkblk(long offset,int upLen) throws IOException, InterruptedException, IOBSException {
		String mkblkUrl = getMkblkUrl();
		return upload(mkblkUrl, offset,upLen);
	}

	// up to 3 attempts, 1s pause after each failed one
	private Context upload(String url,long offset,int len) throws IOException, InterruptedException, IOBSException {
		String respMsg = null;
		HttpResponse resp = null;
		int index = 0;
		do{
			HttpPost post =null;
			try{
				// The token is read again on each attempt, so a refreshed one is used.
				post = buildUpPost(url, resumeUploader.getUpToken());
				post.setEntity(buildHttpEntity(offset,len));
				resp = httpClient.execute(post);
				// The body is read before the status check so a failure can report it.
				respMsg = EntityUtils.toString(resp.getEntity(), "UTF-8");
				if(resp.getStatusLine().getStatusCode()==200){
					return  new Gson().fromJson(respMsg, Context.class);
				}
				// Only non-200 replies are retried, after a one-second pause; an exception from
				// execute or reading leaves at once.
				Thread.sleep(1000);
			}finally {
				releaseConnection(post);
			}
			index++;
		}while (index<3);
		// After three non-200 replies, the last response and its body go into the exception.
		if(resp!=null){
			throw new IOBSException(Response.createBaseResponse(resp),respMsg);
		}
		throw new IOBSException(respMsg);
	}

	private void releaseConnection(HttpPost post){
		if(post!=null){
			post.releaseConnection();
		}
	}

	private HttpEntity buildHttpEntity(long offset,int len) throws IOException {
		return new ByteArrayEntity(readRandomAccessFile(offset,len));
	}

	private HttpPost buildUpPost(String url,String upToken){
		// The token is appended without URL encoding.
		return new HttpPost(url+"?token="+upToken);
	}
	
	private byte[] readRandomAccessFile(long offset,int len) throws IOException{
    	byte[] bytes = new byte[len];
    	randomAccessFile.seek(offset);
		// One read call fills the buffer, which is returned at its full length.
		randomAccessFile.read(bytes);
		return  bytes;
    }
    
	/**
	 * 方法 获取建立块的url<P>
	 * @return mkblkUrl
	 */
    public String getMkblkUrl(){
    	// Example: HOST/mkblk/bucket/encodedKey/3 for block id 3.
    	return String.format("%s/%s/%s/%s/%s",Config.HOST,MKBLK_SERVICE,resumeUploader.getBucket(),EncodeUtil.encodePath(resumeUploader.getKey()),ctx.getBlockId());
    }
    
    /**
	 * 方法 获取上传后续slice的bput url，ctx以Base64编码放入路径<P>
	 * @param ctx
	 * @param start slice在块中的偏移
	 * @return bputUrl
	 */
    public String getBputUrl(Context ctx,long start) throws UnsupportedEncodingException {
    	String ctxJson = new Gson().toJson(ctx);
    	// The Context is sent as Gson JSON, Base64-encoded with commons-codec, as a path segment
    	// followed by the block-relative offset.
    	String ctxJsonBase64  = new String(Base64.encodeBase64(ctxJson.getBytes()),"UTF-8");
    	return String.format("%s/%s/%s/%s/%s/%s",Config.HOST,BPUT_SERVICE,resumeUploader.getBucket(),EncodeUtil.encodePath(resumeUploader.getKey()),ctxJsonBase64,start);
    }

    
}
