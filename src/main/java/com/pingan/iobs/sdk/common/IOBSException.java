/*
 * Exception for storage calls that may carry the HTTP Response that failed. code() reports that
 * response's status, or 400 when none is attached, as with the message-only and wrapping
 * constructors.
 */
package com.pingan.iobs.sdk.common;

import com.pingan.iobs.sdk.model.Response;

/**
 * 对象存储的异常
 */
public class IOBSException extends Exception {

    public Response response = null;

    public IOBSException(String reason) {
        super(reason);
    }

    public IOBSException(Response response) {
        this.response = response;
    }

    public IOBSException(Response response, String reason) {
        super(reason);
        this.response = response;
    }

    public IOBSException(Exception e) {
        super(e);
    }

    public int code() {
        return this.response == null ? 400 : this.response.code();
    }
}
