package com.pingan.iobs.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.auth.PutPolicy;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.service.IobsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthTest {
	private static final String AK = "test-ak";
	private static final String SK = "test-sk";

	@Before
	public void setKeys() {
		Config.ACCESS_KEY = AK;
		Config.SECRET_KEY = SK;
	}

	@After
	public void clearKeys() {
		Config.ACCESS_KEY = "";
		Config.SECRET_KEY = "";
	}

	static String hmac(String key, String data) throws Exception {
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	static String sdkKey() throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(SK.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void upTokenCarriesScopeDeadlineAndSdkSignature() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String[] parts = Auth.newUpToken("photos", "a.jpg").split(":");
		assertEquals(3, parts.length);
		assertEquals(AK, parts[0]);
		JsonObject policy = JsonParser.parseString(
				new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals("photos:a.jpg", policy.get("scope").getAsString());
		long deadline = policy.get("deadline").getAsLong();
		assertTrue(deadline > now && deadline <= now + 901);
		assertEquals(hmac(sdkKey(), parts[2]), parts[1]);
	}

	@Test
	public void serverFormTokenIsSignedWithSecretKeyItself() throws Exception {
		String[] parts = new PutPolicy("photos").token(new Mac(AK, SK), false).split(":");
		assertEquals(hmac(SK, parts[2]), parts[1]);
	}

	@Test
	public void authorizationSignsUrlUpToToken() throws Exception {
		String url = Auth.authorization("http://h/download/b/k");
		String signed = url.substring(0, url.indexOf("&token="));
		assertTrue(signed.matches("http://h/download/b/k\\?e=\\d+"));
		assertEquals(AK + ":" + hmac(sdkKey(), signed), url.substring(signed.length() + 7));

		url = Auth.authorization("https://h/download/b/k?attname=x", 60);
		signed = url.substring(0, url.indexOf("&token="));
		assertTrue(signed.startsWith("https://h/download/b/k?attname=x&e="));
		assertTrue(url.endsWith(hmac(sdkKey(), signed.replace("https://", "http://"))));
	}

	@Test
	public void uploadWithoutKeysAnswers401() {
		clearKeys();
		assertEquals(401, new IobsService().upload("b", "k", new File("x")).code());
	}
}
