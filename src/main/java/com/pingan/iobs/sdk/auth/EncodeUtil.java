package com.pingan.iobs.sdk.auth;

import java.nio.charset.StandardCharsets;

public final class EncodeUtil {

    public static byte[] toByte(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
