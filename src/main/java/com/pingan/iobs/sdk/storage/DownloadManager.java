/*
 * Builds download URLs of the form HOST/download/bucket/encodedKey. They are signed with
 * Auth.authorization for private objects and left plain for public ones, and all requests go
 * through Client.download. generateSignedUrl and downloadPublicUrl only build strings, so callers
 * can hand URLs to others without this class fetching anything.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;

import java.io.UnsupportedEncodingException;

public class DownloadManager {

	private String SERVICE_PATH = "/download";

	private Client client;

	public DownloadManager() {
		client = Client.getInstance();
	}

	/**
	 * The URL is used as given, so it must already be signed when the object is private.
	 */
	public Response download(String url) throws IOBSException {
		return client.download(url);
	}

	
	public Response downloadPublic(String bucket, String key) throws UnsupportedEncodingException, IOBSException {
		String url = downloadPublicUrl(bucket, key);
		return client.download(url);
		
	}
	
	public Response downloadPrivate(String bucket, String key) throws UnsupportedEncodingException, IOBSException,
			AuthException {
		String signedUrl = generateSignedUrl(bucket, key);
		return client.download(signedUrl);

	}
	/**
	 * 生成下载URL
	 * @param bucket
	 * @param key
	 * @return
	 * @throws AuthException
	 */
	public String generateSignedUrl(String bucket, String key)
			throws AuthException {
		String url = downloadPublicUrl(bucket, key);
		return Auth.authorization(url);
	}
	
	public String generateSignedUrl(String bucket, String key,String attName)
			throws AuthException {
		String url = downloadPublicUrl(bucket, key);
		String signedUrl = Auth.authorization(url);
		// With no attName the signed URL is returned unchanged. Otherwise "&attname=" and the raw
		// attName are added after signing, without encoding.
		if(attName==null) return signedUrl;
		return signedUrl+"&attname="+attName;
	}

	/**
	 * 生成公开文件下载url
	 * @param bucket
	 * @param key
	 * @return
	 */
	
	public String downloadPublicUrl(String bucket, String key) {
		StringBuffer sb = new StringBuffer();
		// The bucket is appended as it is; the key is percent-encoded, keeping its "/".
		sb.append(Config.HOST).append(SERVICE_PATH)
				.append("/").append(bucket)
				.append("/").append(EncodeUtil.encodePath(key));
		return sb.toString();
	}
	
	/**
	 * 生成公开附件下载url
	 * @param bucket
	 * @param key
	 * @return
	 */
	
	public String downloadPublicUrl(String bucket, String key,String attName) {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.HOST).append(SERVICE_PATH).append("/").append(bucket).append("/")
				.append(EncodeUtil.encodePath(key));
		if(attName!=null){
			// The plain URL has no query string, so "?" starts one here; attName is appended
			// without encoding.
			sb.append("?attname=" + attName);
		}
			
		return sb.toString();
	}

}
