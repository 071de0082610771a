/*
 * Builds delete URLs of the form HOST/delete/<url-safe Base64 of bucket:key>, signs them with
 * Auth.authorization, and sends them through the shared Client instance. The two delete overloads
 * use different client calls: the bucket and key form calls client.delete on the URL it signs
 * itself, and the signed-URL form calls client.get on a URL the caller already signed.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.UrlSafeBase64;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;

import java.io.UnsupportedEncodingException;

public class DeleteManager {

	private String SERVICE_PATH = "/delete";


	private Client client;

	public DeleteManager() {
		client = Client.getInstance();
	}
	
	public Response delete(String bucket, String key) throws UnsupportedEncodingException, IOBSException,
			AuthException {
		String signedUrl = generateSignedUrl(bucket, key);
		return client.delete(signedUrl);

	}
	/**
	 * 生成删除URL
	 * @param bucket
	 * @param key
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws AuthException
	 */
	public String generateSignedUrl(String bucket, String key)
			throws UnsupportedEncodingException, AuthException {
		String url = baseDeleteUrl(bucket, key);
		return Auth.authorization(url);
	}
	
	public Response delete(String signedUrl) throws IOBSException {
		// Sends a GET to the given URL as it is, without signing it again.
		return client.get(signedUrl);
	}

	public String baseDeleteUrl(String bucket, String key) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		// encodedEntryURI
		String encodedEntryURI = encodeBucketKey(bucket, key);
		sb.append(Config.HOST).append(SERVICE_PATH).append("/")
				.append(encodedEntryURI);
		return sb.toString();
	}
	
	private String encodeBucketKey(String bucket, String key)
			throws UnsupportedEncodingException {
		// Bucket and key are joined with ":" and encoded as one string, so a "/" in the key needs
		// no escaping. "b:dir/a.txt" becomes a single path segment.
		return UrlSafeBase64.encodeToString(bucket + ":" + key);
	}

}
