package com.pingan.iobs.sdk.auth;

import com.pingan.iobs.sdk.util.SecretKeyUtils;

import javax.crypto.spec.SecretKeySpec;

/**
 * 使用AK/SK进行HmacSHA1签名。SDK形式以经SHA和BASE64之后的SK为密钥，服务端形式以SK本身为密钥。
 */
public final class Mac {
    private final String accessKey;
    private final String secretKey;

    public Mac(String accessKey, String secretKey) throws AuthException {
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new AuthException("empty access key or secret key");
        }
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String signBySdk(byte[] data) throws AuthException {
        return accessKey + ":" + UrlSafeBase64.encodeToString(hmac(sdkKey(), data));
    }

    public String signWithDataBySdk(byte[] data) throws AuthException {
        return signWithData(sdkKey(), data);
    }

    public String signByServer(byte[] data) throws AuthException {
        return accessKey + ":" + UrlSafeBase64.encodeToString(hmac(secretKey, data));
    }

    public String signWithDataByServer(byte[] data) throws AuthException {
        return signWithData(secretKey, data);
    }

    private String signWithData(String key, byte[] data) throws AuthException {
        String encoded = UrlSafeBase64.encodeToString(data);
        return accessKey + ":" + UrlSafeBase64.encodeToString(hmac(key, EncodeUtil.toByte(encoded))) + ":" + encoded;
    }

    private String sdkKey() throws AuthException {
        try {
            return SecretKeyUtils.getSKWithSecretary(secretKey);
        } catch (Exception e) {
            throw new AuthException("secret key digest failed", e);
        }
    }

    private static byte[] hmac(String key, byte[] data) throws AuthException {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(EncodeUtil.toByte(key), "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new AuthException("sign failed", e);
        }
    }
}
