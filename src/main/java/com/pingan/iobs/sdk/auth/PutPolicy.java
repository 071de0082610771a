/*
 * Describes an upload policy and turns it into a signed token. Callers set the public fields, then
 * call token. It caps expires and fixes deadline, serializes the policy to JSON with marshal, and
 * has Mac sign the bytes together with the data, on the SDK or server side as the flag chooses.
 * token writes expires and deadline back into the object, so the same instance carries them into
 * later calls.
 */
package com.pingan.iobs.sdk.auth;

import com.google.gson.JsonObject;

public class PutPolicy {
    public String scope;
    public long expires;
    public long deadline;
    public int insertOnly;

    public String saveKey;
    public String endUser;
    public String callbackUrl;
    public String callbackBody;
    public String returnUrl;
    public String returnBody;

    public int detectMime;
    public String mimeLimit;
    public long fsizeLimit;

    public String persistentOps;
    public String persistentNotifyUrl;
    public String persistentPipeline;

    public PutPolicy() {
    }

    public PutPolicy(String bucket) {
        this.scope = bucket;
    }

    /**
     * scope and deadline are always written, and deadline is 0 if marshal runs before token. Every
     * other string goes in only when non-null and non-empty, and every number only when above
     * zero.
     */
    public String marshal() {
        JsonObject obj = new JsonObject();
        obj.addProperty("scope", this.scope);
        if (this.callbackUrl != null && this.callbackUrl.length() > 0) {
            obj.addProperty("callbackUrl", this.callbackUrl);
        }
        if (this.callbackBody != null && this.callbackBody.length() > 0) {
            obj.addProperty("callbackBody", this.callbackBody);
        }

        if (this.returnUrl != null && this.returnUrl.length() > 0) {
            obj.addProperty("returnUrl", this.returnUrl);
        }
        if (this.returnBody != null && this.returnBody.length() > 0) {
            obj.addProperty("returnBody", this.returnBody);
        }
        if (this.saveKey != null && this.saveKey.length() > 0) {
            obj.addProperty("saveKey", this.saveKey);
        }
        if (this.insertOnly > 0) {
            obj.addProperty("insertOnly", this.insertOnly);
        }
        if (this.detectMime > 0) {
            obj.addProperty("detectMime", this.detectMime);
        }
        if (this.fsizeLimit > 0) {
            obj.addProperty("fsizeLimit", this.fsizeLimit);
        }
        if (this.mimeLimit != null && this.mimeLimit.length() > 0) {
            obj.addProperty("mimeLimit", this.mimeLimit);
        }
        if (this.endUser != null && this.endUser.length() > 0) {
            obj.addProperty("endUser", this.endUser);
        }
        if (this.persistentNotifyUrl != null && this.persistentNotifyUrl.length() > 0) {
            obj.addProperty("persistentNotifyUrl", this.persistentNotifyUrl);
        }
        if (this.persistentOps != null && this.persistentOps.length() > 0) {
            obj.addProperty("persistentOps", this.persistentOps);
        }
        // Unlike the other strings, a pipeline made only of whitespace is also left out.
        if (this.persistentPipeline != null && this.persistentPipeline.trim().length() > 0) {
            obj.addProperty("persistentPipeline", this.persistentPipeline);
        }
        obj.addProperty("deadline", this.deadline);
        return obj.toString();
    }

    public String token(Mac mac, boolean sdk) throws AuthException {
        // Zero, negative values and values of 900 or more all become 900 seconds: 300 stays 300,
        // while 1200 becomes 900.
        if (this.expires <= 0 || this.expires >= 900) {
            this.expires = 900;
        }
        long deadline = System.currentTimeMillis() / 1000 + this.expires;
        // A preset deadline is kept only if it is positive and earlier than now plus expires. At
        // now 1000 with expires 900 the bound is 1900, so 0 or 2500 become 1900 while 1500 stays.
        // Reusing the object later with the same expires keeps the first deadline, because it is
        // below the new bound.
        if (this.deadline <= 0 || this.deadline >= deadline) {
            this.deadline = deadline;
        }
        byte[] b = EncodeUtil.toByte(marshal());
        if (sdk) {
            return DigestAuth.signWithDataBySdk(mac, b);
        }
        return DigestAuth.signWithData(mac, b);
    }

    /**
     * Defaults to SDK-side signing.
     */
    public String token(Mac mac) throws AuthException {
        return token(mac, true);
    }
}
