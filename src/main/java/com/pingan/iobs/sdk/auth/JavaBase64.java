package com.pingan.iobs.sdk.auth;

import java.util.Base64;

/**
 * 标准Base64编码，不换行
 */
public final class JavaBase64 {

    public static String encryptBASE64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
