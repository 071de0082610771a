/*
 * Exposes upload, download and delete calls that validate their arguments and then forward to an
 * upload, download or delete manager created once in the constructor. Failures come back as a
 * Response rather than an exception. A failed argument check gives code 400 with the first problem
 * found, and an AuthException gives 401. The upload calls keep an IOBSException's own code, while
 * most download and delete calls report 400. Upload overloads without a token build one through
 * Auth and delegate to the overload that takes a token, so validation and the manager call sit in
 * one place. The URL builders return strings and throw IOBSException instead.
 */
package com.pingan.iobs.sdk.service;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.storage.BigFileNotifier;
import com.pingan.iobs.sdk.storage.DeleteManager;
import com.pingan.iobs.sdk.storage.DownloadManager;
import com.pingan.iobs.sdk.storage.UploadManager;
import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.StringUtils;

import java.io.File;
import java.io.InputStream;

public class IobsService {

	/**
	 * Created once in the constructor and shared by every call on this service; nothing else
	 * assigns them.
	 */
	private UploadManager uploadManager;
	private DownloadManager downloadManager;
	private DeleteManager deleteManager;

	

	public IobsService() {
		this.downloadManager = new DownloadManager();
		this.uploadManager = new UploadManager();
		this.deleteManager = new DeleteManager();
	}

	/**
	 * The token comes from Auth.keyToken rather than newUpToken; an AuthException maps to 401 and
	 * an IOBSException keeps its own code.
	 */
	public Response getKey() {
		try {
			return uploadManager.getUploadKey(Auth.keyToken());
		} catch (AuthException e) {
			e.printStackTrace();
			return new Response(401, e.getMessage());
		} 
		catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response upload(String bucket, String key, File file) {
		try {
			// The token is built from both bucket and key, and true is passed as iat; the overload
			// taking a caller token passes false instead.
			String uptoken = Auth.newUpToken(bucket, key);
			return upload(bucket, key, file, uptoken, true);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	public Response upload(String bucket, String key, File file, String token) {
		return upload(bucket, key, file, token, false);
	}
	
	
	private Response upload(String bucket, String key, File file, String token,boolean iat) {
		try {
			// Checks run bucket, key, token, then file, and only the first failure is reported.
			// For example, bucket "b" with key "" returns 400 "no key" and the manager is never
			// called.
			String message = checkUploadArgs(file, bucket, key, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}

			return uploadManager.put(file, bucket, key, token,iat);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response upload(String bucket, String key, File file,
			String persistentOps, String persistentNotifyUrl) {
		try {
			// Same as the three-argument upload, with persistentOps and persistentNotifyUrl
			// forwarded unchanged and not validated.
			String uptoken = Auth.newUpToken(bucket, key);
			return upload(bucket,key,file, uptoken,persistentOps,persistentNotifyUrl,true);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	public Response upload(String bucket, String key, File file, String token,
			String persistentOps, String persistentNotifyUrl) {
		return upload(bucket,key,file, token,persistentOps,persistentNotifyUrl,false);
	}
	
	
	private Response upload(String bucket, String key, File file, String token,
			String persistentOps, String persistentNotifyUrl,boolean iat) {
		
		try {
			String message = checkUploadArgs(file, bucket, key, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.put(file, bucket, key, token,persistentOps,persistentNotifyUrl,iat);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response uploadStream(String bucket, String key, InputStream ins, String fileName, 
			String token, long length) {
		try {
			// Only bucket, key and token are checked; ins, fileName and length reach putStream as
			// given.
			String message = checkBaseArgs(bucket, key, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.putStream(bucket, key, ins,fileName, token, length);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}
	
	public Response uploadStream(String bucket, String key, InputStream ins, String fileName, long length) {
		try {
			// The stream path has no iat flag, so a token built here and one from the caller take
			// the same route.
			String uptoken = Auth.newUpToken(bucket, key);
			return uploadStream(bucket, key,  ins,fileName,uptoken, length);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	/**
	 * Checks bucket, key and token, as the other stream upload does.
	 */
	public Response uploadStream(String bucket, String key, InputStream ins, 
			String fileName, String token, long length,String persistentOps,
			String persistentNotifyUrl) {
		try {
			String message = checkBaseArgs(bucket, key, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.putStream(bucket, key, ins,fileName,
					token, length,persistentOps,persistentNotifyUrl);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response uploadStream(String bucket, String key, InputStream ins, 
			String fileName, long length,String persistentOps,
			String persistentNotifyUrl) {
		try {
			String uptoken = Auth.newUpToken(bucket, key);
			return uploadStream(bucket, key, ins,fileName,uptoken, length,persistentOps,persistentNotifyUrl);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}

	}

	public Response uploadRoute(String bucket, File file) {
		try {
			// Route uploads take no key: the token is built from the bucket alone, and the checks
			// cover bucket, token and file.
			String uptoken = Auth.newUpToken(bucket);
			return uploadRoute(bucket, file, uptoken);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	public Response uploadRoute(String bucket, File file, String token) {
		try {
			String message = checkUploadArgs(file, bucket, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.put(file, bucket, token);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response uploadRoute(String bucket, File file, String persistentOps,
			String persistentNotifyUrl) {
		try {
			String uptoken = Auth.newUpToken(bucket);
			return uploadRoute(bucket, file, uptoken,persistentOps,persistentNotifyUrl);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	public Response uploadRoute(String bucket, File file, String token,
			String persistentOps, String persistentNotifyUrl) {
		try {
			String message = checkUploadArgs(file, bucket, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.put(file, bucket, token,persistentOps,persistentNotifyUrl);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	public Response uploadStreamRoute(String bucket, InputStream ins,
			String fileName, String token, long length) {
		try {
			// Checks bucket and token only, so an empty fileName is accepted here.
			String message = checkBaseArgs(bucket, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.putStream(bucket, ins, fileName, token, length);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}
	
	public Response uploadStreamRoute(String bucket, InputStream ins,
			String fileName ,long length) {
		try {
			String uptoken = Auth.newUpToken(bucket);
			return uploadStreamRoute(bucket, ins, fileName,uptoken, length);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}

	public Response uploadStreamRoute(String bucket, InputStream ins,
			String fileName, String token, long length,String persistentOps,
			String persistentNotifyUrl) {
		
		try {
			// fileName is checked in the key position, so unlike the five-argument overload an
			// empty fileName returns 400 "no key".
			String message = checkBaseArgs(bucket, fileName, token);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			return uploadManager.putStream(bucket, ins, fileName, token, length,persistentOps,persistentNotifyUrl);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	
	}

	public Response uploadStreamRoute(String bucket, InputStream ins,String fileName, long length,
			String persistentOps, String persistentNotifyUrl) {
		
		try {
			String uptoken = Auth.newUpToken(bucket);
			return uploadStreamRoute(bucket, ins,fileName,uptoken, length,persistentOps,persistentNotifyUrl);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	
	}

	public Response downloadPublicRs(String publicBucket,
			String publicKey) {
		try {
			// Any exception, including an IOBSException, becomes 400 with its message.
			String message = checkPublicBucketDownloadArgs(publicBucket,
					publicKey);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}

			return downloadManager.downloadPublic(publicBucket, publicKey);
		} catch (Exception exception) {
			exception.printStackTrace();
			return new Response(400, exception.getMessage());
		}
	}
	
	public Response downloadPrivateRs(String privateBucket,
			String privateKey) {
		try {
			// Uses the same bucket-then-key check as public downloads. An AuthException is caught
			// before the general handler, so it reports 401 instead of 400.
			String message = checkPublicBucketDownloadArgs(privateBucket,
					privateKey);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}

			return downloadManager.downloadPrivate(privateBucket, privateKey);
			
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		} catch (Exception exception) {
			exception.printStackTrace();
			return new Response(400, exception.getMessage());
		}
	}

	public String downloadBaseUrl(String publicBucket, String publicKey) {
		// Passes null as the attachment name.
		return downloadBaseUrl(publicBucket, publicKey, null);
	}

	public String downloadBaseUrl(String publicBucket, String publicKey, String attName) {
		// No argument check or exception handling here; the string is whatever the download
		// manager builds.
		return downloadManager.downloadPublicUrl(publicBucket, publicKey, attName);
	}
	
	public String downloadAuthedUrl(String privateBucket,
			String privateKey) throws IOBSException {
		
		return downloadAuthedUrl(privateBucket, privateKey, null);
	}
	
	public String downloadAuthedUrl(String privateBucket,
			String privateKey, String attName) throws IOBSException {
		try {
			// An AuthException is wrapped in IOBSException so callers handle one checked type.
			return downloadManager.generateSignedUrl(privateBucket, privateKey, attName);
		} catch (AuthException e) {
			throw new IOBSException(e);
		}
		
	}
	
	public Response download(String url) {
		try {

			return downloadManager.download(url);
		} catch (IOBSException e) {
			// Maps every IOBSException to 400, whereas delete(url) keeps the exception's own code.
			return new Response(400, e.getMessage());
		}
	}
	
	//*****************delete************************//
	public Response delete(String deleteBucket,
			String deleteKey) {
		try {
			// Validated with the same bucket-then-key check as downloads; an AuthException gives
			// 401 and any other exception gives 400.
			String message = checkPublicBucketDownloadArgs(deleteBucket,
					deleteKey);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}

			return deleteManager.delete(deleteBucket, deleteKey);
			
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		} catch (Exception exception) {
			exception.printStackTrace();
			return new Response(400, exception.getMessage());
		}
		
	}
	
	public String deleteAuthedUrl(String deleteBucket,
			String deleteKey) throws IOBSException {
		try {
			return deleteManager.generateSignedUrl(deleteBucket,deleteKey);
		} catch (Exception e) {
			// Any exception, not only an AuthException, is wrapped in IOBSException.
			throw new IOBSException(e);
		}
	}
	
	public Response delete(String url) {
		try {
			return deleteManager.delete(url);
		} catch (IOBSException e) {
			return new Response(e.code(), e.getMessage());
		}
	}
	
	//***********************big file upload**********************************//
	
	public Response uploadBigFile(String bucket, String key, File file,BigFileNotifier bigFileNotifier) {
		try {
			// The token here is built from the bucket alone even though a key is given, unlike
			// upload(bucket, key, file), which builds it from both.
			String uptoken = Auth.newUpToken(bucket);
			return uploadBigFile(bucket, key, file,uptoken,true,bigFileNotifier);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
		
	}

	public Response uploadBigFile(String bucket, String key, File file,String uptoken,BigFileNotifier bigFileNotifier) {
		
		// A caller-supplied token goes through with iat false.
		return uploadBigFile(bucket, key, file,uptoken,false,bigFileNotifier);
	}

	private Response uploadBigFile(String bucket, String key, File file,String uptoken, boolean iat,BigFileNotifier bigFileNotifier) {
		
		String message;
		try {
			message = checkUploadArgs(file, bucket, key, uptoken);
			if (!StringUtils.isNullOrEmpty(message)) {
				return new Response(400, message);
			}
			
			// bigFileNotifier is not checked and is passed to putBigFile as given.
			return uploadManager.putBigFile(file, bucket, key, uptoken,iat,bigFileNotifier);
		} catch (IOBSException e) {
			e.printStackTrace();
			return new Response(e.code(), e.getMessage());
		}
	}

	/**
	 * Bucket is checked before key, so when both are empty the message is "no bucket"; null means
	 * both are present. Uploads and deletes use this check too.
	 */
	private String checkPublicBucketDownloadArgs(String bucket, String key) {
		String message = null;
		if (StringUtils.isNullOrEmpty(bucket)) {
			message = "no bucket";
		} else if (StringUtils.isNullOrEmpty(key)) {
			message = "no key";
		}
		return message;
	}

	private String checkBaseArgs(String bucket, String key, String uptoken) {

		String message = checkPublicBucketDownloadArgs(bucket, key);
		if (StringUtils.isNullOrEmpty(message)) {
			// The token is checked only after bucket and key pass, which keeps the
			// one-message-at-a-time order.
			if (uptoken == null || uptoken.equals("")) {
				message = "no token";
			}
		}
		return message;
	}

	private String checkUploadArgs(File f, String bucket, String key,
			String uptoken) {

		String message = checkBaseArgs(bucket, key, uptoken);
		if (StringUtils.isNullOrEmpty(message)) {
			// Only a null file is rejected here; whether it exists or is readable is not checked.
			if (f == null) {
				message = "no input data";
			}
		}
		return message;
	}

	private String checkPublicBucketArgs(String bucket) {
		String message = null;
		if (StringUtils.isNullOrEmpty(bucket)) {
			message = "no bucket";
		} 
		return message;
	}

	private String checkBaseArgs(String bucket, String uptoken) {

		// Key-less variant used by the route uploads: bucket first, then token.
		String message = checkPublicBucketArgs(bucket);
		if (StringUtils.isNullOrEmpty(message)) {
			if (uptoken == null || uptoken.equals("")) {
				message = "no token";
			}
		}
		return message;
	}

	private String checkUploadArgs(File f, String bucket,String uptoken) {

		String message = checkBaseArgs(bucket, uptoken);
		if (StringUtils.isNullOrEmpty(message)) {
			// As in the keyed check, only a null file is rejected.
			if (f == null) {
				message = "no input data";
			}
		}
		return message;
	}

	
	

}
