/*
 * Turns a URL into a time-limited download link: appends e=<deadline in epoch seconds> after ? or
 * &, signs that URL through DigestAuth.signBySdk, and appends the result as token.
 */
package com.pingan.iobs.sdk.auth;

public class GetPolicy {
    public int expires;

    public String makeRequest(String baseUrl, Mac mac) throws AuthException {
        // Zero means unset and becomes 900 seconds, written back to the field; a negative value is
        // used as given.
        if (this.expires == 0) {
            this.expires = 900;
        }
        int deadline = (int) ((System.currentTimeMillis() / 1000) + this.expires);
        if (baseUrl.contains("?")) {
            baseUrl += "&";
        } else {
            baseUrl += "?";
        }
        baseUrl += "e=";
        baseUrl += deadline;
        String formedUrl = baseUrl.replace("https://", "http://");
        String downloadToken = DigestAuth.signBySdk(mac, formedUrl.getBytes());
        return baseUrl + "&token=" + downloadToken;
    }
}
