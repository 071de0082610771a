package com.pingan.iobs.sdk.auth;

import java.util.Base64;

/**
 * URL安全的Base64编码（'-'和'_'），保留'='填充
 */
public final class UrlSafeBase64 {

    public static String encodeToString(String data) {
        return encodeToString(EncodeUtil.toByte(data));
    }

    public static String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }
}
