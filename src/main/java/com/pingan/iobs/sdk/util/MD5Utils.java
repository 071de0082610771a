package com.pingan.iobs.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * MD5摘要工具类
 */
public final class MD5Utils {

	/**
	 * @return 32位小写十六进制的MD5值
	 */
	public static String MD5(byte[] data) throws NoSuchAlgorithmException {
		return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(data));
	}
}
