/*
 * Sends a File or an InputStream in a single form POST to HOST/upload/bucket, or
 * HOST/upload/bucket/encodedKey when a key is set. The token and the optional persistence settings
 * go along as form parameters. The File constructors are used with upload() and the stream
 * constructors with uploadStream(). A stream of unknown length is first copied to a temporary file
 * so it can be sent with a known length.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringMap;
import com.pingan.iobs.sdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FormUploader {

	private String SERVICE_PATH = "/upload";

	private Client client;
    //网络请求需要的参数
	private String token;
	private String bucket;
	private String key;
    //文件相关的信息
	private File file;
	private String mime;
	//持久化时需要的信息
	private String persistentOps;
	private String persistentNotifyUrl;

	private InputStream ins;
	private String fileName;
	private long length;
	
	/**
	 * No key is set, so buildUrl stops at the bucket.
	 */
	public FormUploader(Client client, String token, String bucket, File file,String persistentOps, String persistentNotifyUrl) {
		this.client = client;
		this.token = token;
		this.bucket = bucket;
		this.file = file;
		this.persistentNotifyUrl = persistentNotifyUrl;
		this.persistentOps = persistentOps;
	}

	public FormUploader(Client client, String token, String bucket, String key, File file,
			String persistentOps,String persistentNotifyUrl) {
		this.client = client;
		this.token = token;
		this.bucket = bucket;
		this.key = key;
		this.file = file;
		this.persistentNotifyUrl = persistentNotifyUrl;
		this.persistentOps = persistentOps;
	}
	
	public FormUploader(Client client, String token, String bucket, InputStream ins, String fileName, long length
			,String persistentOps,String persistentNotifyUrl) {
		this.client = client;
		this.token = token;
		this.bucket = bucket;
		this.ins = ins;
		this.fileName = fileName;
		this.length = length;
		this.persistentOps = persistentOps;
		this.persistentNotifyUrl = persistentNotifyUrl;
	}
	
	public FormUploader(Client client, String token, String bucket, String key, InputStream ins, String fileName, long length,
			String persistentOps,String persistentNotifyUrl) {
		this.client = client;
		this.token = token;
		this.bucket = bucket;
		this.key = key;
		this.ins = ins;
		this.fileName = fileName;
		this.length = length;
		this.persistentOps = persistentOps;
		this.persistentNotifyUrl = persistentNotifyUrl;
	}

	public Response upload() throws IOBSException {
		String url = buildUrl();
		StringMap params = buildParams();
		// Sends the file field, which only the File constructors set.
		return client.post(url, file, params);
	}

	private StringMap buildParams() {
		StringMap params = new StringMap();
		params.putNotEmpty("token", token);
		params.putNotEmpty("persistentOps", persistentOps);
		params.putNotEmpty("persistentNotifyUrl", persistentNotifyUrl);
		return params;
	}

	private String buildUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.HOST).append(SERVICE_PATH).append("/").append(bucket);
		// The key segment is added only when the key is non-empty, percent-encoded with its "/"
		// kept.
		if ( !StringUtils.isNullOrEmpty(key)) {
			sb.append("/").append(EncodeUtil.encodePath(key));
		}
		return sb.toString();
	}

	public Response uploadStream() throws IOBSException {
		String url = buildUrl();
		StringMap params = buildParams();
		// A length of 0 or less means unknown: the stream is then copied to a temporary file, whose
		// length is known, and sent from there. available() would give only the bytes readable
		// without blocking.
		if ( length <= 0){
			return  toUploadFile(url,ins, fileName,params);
		}else {
			// A positive length lets the stream go straight through without being copied.
			return client.post(url,ins,fileName,length,params);
		}
	}

	private Response toUploadFile(String url, InputStream ins,String fileName,StringMap params) throws IOBSException {
		File temp = null;
		try {
			temp = copyToTempFile(ins,fileName);
			// Sent under fileName, not the temporary file's own name.
			return client.post(url,new FileInputStream(temp),fileName,temp.length(),params);
		} catch (IOException e) {
			// An IOException from the copy or from opening the temporary file is wrapped in an
			// IOBSException.
			throw  new IOBSException(e);
		}finally {
			if(temp!=null){
				// The temporary file is deleted whether the post succeeds or throws.
				temp.delete();
			}
		}
	}
	private  File copyToTempFile(InputStream ins,String fileName ) throws IOException {
		File file = null;
		FileOutputStream fous = null;
		try {
			// fileName is not used in the temporary file's name, as it may hold a "/".
			file = File.createTempFile("iobs",null);
			fous = new FileOutputStream(file);
			// Copies through a 64 KiB (65536-byte) buffer until read returns -1.
			byte[] bytes = new byte[1024 * 64];
			int len = 0;
			while ( (len = ins.read(bytes)) != -1){
				fous.write(bytes,0,len);
			}
			fous.flush();
			return file;
		}  finally {
			// The caller's stream is closed here after the copy, on success and on failure.
			if (ins != null){ins.close();}
			if (fous != null){fous.close();}
		}
	}
}
