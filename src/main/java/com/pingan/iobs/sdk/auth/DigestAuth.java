/*
 * Static pass-throughs to Mac. sign and signWithData call its server-side signing methods, and the
 * BySdk variants call its SDK-side ones; each returns Mac's result and passes on AuthException.
 */
package com.pingan.iobs.sdk.auth;

public class DigestAuth {
    public static String sign(Mac mac, byte[] b) throws AuthException {
        return mac.signByServer(b);
    }

    public static String signWithData(Mac mac, byte[] b) throws AuthException {
        return mac.signWithDataByServer(b);
    }

    public static String signBySdk(Mac mac, byte[] b) throws AuthException {
        return mac.signBySdk(b);
    }

    public static String signWithDataBySdk(Mac mac, byte[] b) throws AuthException {
        return mac.signWithDataBySdk(b);
    }
}
