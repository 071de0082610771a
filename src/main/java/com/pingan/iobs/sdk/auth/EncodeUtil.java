package com.pingan.iobs.sdk.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class EncodeUtil {

    public static byte[] toByte(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * UTF-8 percent-encoding of s, "/" included and a space as %20, so it fits in a file name.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An object key for a URL path: percent-encoded as by encode, with its "/" kept.
     */
    public static String encodePath(String s) {
        return encode(s).replace("%2F", "/");
    }
}
