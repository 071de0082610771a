package com.pingan.iobs.sdk.util;

/**
 * 字符串工具类
 */
public final class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
