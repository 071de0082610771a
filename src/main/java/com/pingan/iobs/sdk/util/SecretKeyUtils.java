/*
 * Hashes a secret key string with the JDK "SHA" digest, returning the raw digest bytes or their
 * Base64 text via JavaBase64. Both getters turn the string into bytes with the platform default
 * charset, so the result depends on that charset.
 */
package com.pingan.iobs.sdk.util;

import com.pingan.iobs.sdk.auth.JavaBase64;

import java.security.MessageDigest;

/**
 * SecretKey摘要工具类
 * 
 */
public class SecretKeyUtils {
	
    /**
     * 经SHA和BASE64之后的SecretKey值
     * @param SecretKey
     * @return 经SHA和BASE64之后的SecretKey值
     * @throws Exception
     */
    public static String getSKWithSecretary(String SecretKey) throws Exception{

    	try{
    		byte[] shaSecretKey = encryptSHA(SecretKey.getBytes());
    		return JavaBase64.encryptBASE64(shaSecretKey);
    	}catch(Exception e){
    		throw e;
    	}
    }
    
    /**
     * 经SHA之后的SecretKey值
     * @param SecretKey
     * @return 经SHA之后的SecretKey值字节数组
     * @throws Exception
     */
    public static byte[] getSKWithSecretaryByte(String SecretKey) throws Exception{

    	try{
    		return encryptSHA(SecretKey.getBytes());
    	}catch(Exception e){
    		throw e;
    	}
    }
    
    /**
     * SHA算法
     * @param data
     * @return
     * @throws Exception
     */
    public static byte[] encryptSHA(byte[] data) throws Exception{
    	// A new MessageDigest is made on each call, so no digest state is shared between callers.
    	MessageDigest sha = MessageDigest.getInstance("SHA");
    	sha.update(data);
    	return sha.digest();
    }
    
}
