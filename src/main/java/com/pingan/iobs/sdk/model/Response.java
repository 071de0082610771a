/*
 * Carries one request's outcome: the status code and body message kept together in ResponseJson,
 * an error text, and optionally the raw Apache HttpResponse. The static factories fill these from
 * an HttpResponse or from a bare code and message. The predicates classify the stored code and
 * error for success and retry decisions.
 */
package com.pingan.iobs.sdk.model;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class Response {
	/**
	 * -1 cannot be an HTTP status, so it marks a request that never got one; isNetworkBroken tests
	 * for exactly this value.
	 */
	public static final int NetworkError = -1;

	private String error;
	private ResponseJson responseJson;
	private HttpResponse httpResponse;
	  
	public int code() {
		return responseJson.code;
	}

	public String error() {
		return this.error;
	}

	public String message() {
		return responseJson.message;
	}

	public InputStream downloadFileStream() throws IllegalStateException, IOException{
		return httpResponse.getEntity().getContent();
	}
	public HttpResponse httpResponse(){
		return httpResponse;
	}
	
	public boolean isOK() {
		// A 200 whose body could not be read still carries an error and is therefore not OK.
		return responseJson.code == HttpStatus.SC_OK && error == null;
	}

	public boolean isServerError() {
		// 503 counts, 579 is excluded, and 996 counts even though it is outside the 5xx range.
		return (responseJson.code >= 500 && responseJson.code < 600 && responseJson.code != 579)
				|| responseJson.code == 996;
	}

	public boolean needRetry() {
		return isNetworkBroken() || isServerError() || responseJson.code == 406
				|| (responseJson.code == HttpStatus.SC_OK && error != null);
	}

	public boolean isNetworkBroken() {
		return responseJson.code == NetworkError;
	}

	public Response(int code, String error) {
		this(null, code, error, null);
	}

	public Response(int code, String error, String message) {
		this(null, code, error, message);
	}

	public Response(HttpResponse response, int code, String error, String message) {
		this.error = error;
		this.responseJson = new ResponseJson(code, message);
		this.httpResponse = response;
	}

	class ResponseJson {
		public int code;
		public String message;
		public ResponseJson(int code,String message){
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Only codes of 400 and above yield error text, so a 302 or 204 response ends up with a null
	 * error.
	 */
	private static String getErrorMessage(HttpResponse response, int code) {

		String error = null;
		try {
			if (code >= 400) {
				error = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			if (code >= 400) {
				error = e.getMessage();
			}
		}
		return error;
	}

	public static Response createBaseResponse(HttpResponse response) {
		String error = null;
		String message = null;
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			error = getErrorMessage(response, code);
		} else {
			try {
				message = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (IOException e) {
				error = e.getMessage();
			}
		}
		return new Response(response, code, error, message);
	}
	
	public static Response createBaseResponse(int code, String message) {
		String error = null;
		if(code!=HttpStatus.SC_OK){
			error = message;
		}
		return new Response(null, code, error, message);
	}
	
	/**
	 * On 200 the body stays unread so downloadFileStream can stream it; createBaseResponse reads
	 * the body into the message instead.
	 */
	public static Response createDownloadResponse(HttpResponse response) {
		String error = null;
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			error = getErrorMessage(response, code);
		}
		
		return new Response(response, code, error, null);
	}
	
}
