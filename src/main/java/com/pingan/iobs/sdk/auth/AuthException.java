package com.pingan.iobs.sdk.auth;

/**
 * 签名输入数据有错误或签名失败
 */
public class AuthException extends Exception {

    public AuthException(String reason) {
        super(reason);
    }

    public AuthException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
