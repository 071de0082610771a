package com.pingan.iobs.sdk.util;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.GetPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.auth.PutPolicy;
import com.pingan.iobs.sdk.common.Config;

/**
 * 发放iobs token的类
 * 
 */
public final class Auth {

	/**
	 * 生成 url 访问授权
	 * 
	 * @param url
	 * @return
	 * @throws AuthException
	 * @see {
	 * @link {@link Auth#authorization(String, int) 详细说明}}
	 */
	public static String authorization(String url) throws AuthException {
		// Passes 0 as the expiry; GetPolicy alone decides how 0 is treated.
		return authorization(url, 0);
	}

	/**
	 * 生成 url 访问授权
	 * 
	 * @param url
	 * @param expires
	 *            有效时间
	 * @return
	 * @throws AuthException
	 *             输入数据有错误
	 */
	public static String authorization(String url, int expires) throws AuthException {
		// A new Mac is built from the static Config keys on every call, so a change to those keys
		// applies from the next token on.
		Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		GetPolicy getPolicy = new GetPolicy();
		getPolicy.expires = expires;
		return getPolicy.makeRequest(url, mac);
	}
	
	/**
	 * 生成key按块上传时用的token
	 * @return
	 * @throws AuthException 
	 */
	public static String keyToken() throws AuthException{
		Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		PutPolicy putPolicy = new PutPolicy();
		return putPolicy.token(mac);
	}

	/**
	 * 生成一个新的上传凭证
	 * 
	 * @param bucket
	 * @return upToken
	 * @throws AuthException
	 *             生成上传凭证失败
	 * @see {
	 * @link {@link Auth#newUpToken(String, long) 详细说明}}
	 */
	public static String newUpToken(String bucket) throws AuthException {
		// 900 is the 15*60 default named in the overload below.
		return newUpToken(bucket, 900);
	}
 
	/**
	 * 生成一个新的上传凭证
	 * 
	 * @param bucket
	 * @param expires
	 *            有效时间 默认 15*60
	 * @return upToken
	 * @throws AuthException
	 *             生成上传凭证失败
	 * @see {
	 * @link {@link PutPolicy 详细说明}}
	 */
	public static String newUpToken(String bucket, long expires) throws AuthException {
		Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		PutPolicy putPolicy = new PutPolicy(bucket);
		putPolicy.expires = expires;
		return putPolicy.token(mac);
	}

	/**
	 * 生成一个新的上传凭证(上传同名文件时使用)
	 * @param bucket
	 * @param key
	 * @return
	 * @throws AuthException
	 */
	public static String newUpToken(String bucket,String key) throws AuthException {
		Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		// Scope is "bucket:key", e.g. "photos:a.jpg"; a null key becomes "photos:null" through
		// string concatenation.
		String scope = bucket + ":" + key;
		PutPolicy putPolicy = new PutPolicy(scope); 
		return putPolicy.token(mac);
	}
	/**
	 * 生成一个新的上传凭证(上传同名文件时使用)
	 * @param bucket
	 * @param key
	 * @param expires
	 * @return
	 * @throws AuthException
	 */
	public static String newUpToken(String bucket,String key,long expires) throws AuthException {
		Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		String scope = bucket + ":" + key;
		// Unlike the two-argument form, which keeps PutPolicy's own expiry, this one sets the
		// expiry explicitly.
		PutPolicy putPolicy = new PutPolicy(scope); 
		putPolicy.expires = expires;
		return putPolicy.token(mac);
	}

}
