package com.pingan.iobs.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.MD5Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class IobsServiceTest extends StubServerTest {
	private final IobsService service = new IobsService();

	@Test
	public void formUploadWithKey() throws Exception {
		File f = file("form.bin", 3000);
		byte[] data = Files.readAllBytes(f.toPath());
		JsonObject reply = json(service.upload(BUCKET, "form-own", f));
		assertEquals(MD5Utils.MD5(data), reply.get("hash").getAsString());
		assertArrayEquals(data, Files.readAllBytes(stored("form-own").toPath()));

		json(service.upload(BUCKET, "form-caller", f, Auth.newUpToken(BUCKET, "form-caller")));
		assertArrayEquals(data, Files.readAllBytes(stored("form-caller").toPath()));

		json(service.upload(BUCKET, "form spaced", f));
		assertArrayEquals(data, Files.readAllBytes(stored("form spaced").toPath()));

		reply = json(service.upload(BUCKET, "form-ops", f, "avthumb/mp4", "http://notify.example/cb"));
		assertEquals("avthumb/mp4", reply.get("persistentOps").getAsString());
		assertEquals("http://notify.example/cb", reply.get("persistentNotifyUrl").getAsString());
	}

	@Test
	public void streamUploadWithKey() throws Exception {
		byte[] data = "stream upload".getBytes("UTF-8");
		json(service.uploadStream(BUCKET, "stream-known", new ByteArrayInputStream(data), "s.txt", data.length));
		assertArrayEquals(data, Files.readAllBytes(stored("stream-known").toPath()));

		InputStream unknownLength = new ByteArrayInputStream(data) {
			@Override
			public synchronized int available() {
				return 0;
			}
		};
		json(service.uploadStream(BUCKET, "stream-unknown", unknownLength, "s.txt", 0));
		assertArrayEquals(data, Files.readAllBytes(stored("stream-unknown").toPath()));

		InputStream partlyAvailable = new ByteArrayInputStream(data) {
			@Override
			public synchronized int available() {
				return Math.min(4, super.available());
			}
		};
		json(service.uploadStream(BUCKET, "stream-partly", partlyAvailable, "dir/s.txt", 0));
		assertArrayEquals(data, Files.readAllBytes(stored("stream-partly").toPath()));
	}

	@Test
	public void routeUploadIsKeyedByFileName() throws Exception {
		File f = file("route.bin", 500);
		assertEquals("route.bin", json(service.uploadRoute(BUCKET, f)).get("key").getAsString());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(stored("route.bin").toPath()));

		json(service.uploadStreamRoute(BUCKET, new FileInputStream(f), "route-stream.bin", f.length()));
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(stored("route-stream.bin").toPath()));

		InputStream unknownLength = new FileInputStream(f) {
			@Override
			public int available() {
				return 0;
			}
		};
		assertEquals("route-unknown.bin",
				json(service.uploadStreamRoute(BUCKET, unknownLength, "route-unknown.bin", 0)).get("key").getAsString());
	}

	@Test
	public void getKeyGivesFreshKeys() {
		String first = json(service.getKey()).get("key").getAsString();
		assertNotEquals(first, json(service.getKey()).get("key").getAsString());
	}

	@Test
	public void publicDownload() throws Exception {
		File f = file("public.bin", 2048);
		json(service.upload(BUCKET, "public", f));
		assertArrayEquals(Files.readAllBytes(f.toPath()), body(service.downloadPublicRs(BUCKET, "public")));

		Response resp = service.download(service.downloadBaseUrl(BUCKET, "public", "report.bin"));
		assertTrue(resp.httpResponse().getFirstHeader("Content-Disposition").getValue().contains("report.bin"));
		assertArrayEquals(Files.readAllBytes(f.toPath()), body(resp));
	}

	@Test
	public void privateDownload() throws Exception {
		File f = file("private.bin", 4096);
		json(service.upload(BUCKET, "private", f));
		assertArrayEquals(Files.readAllBytes(f.toPath()), body(service.downloadPrivateRs(BUCKET, "private")));
		assertArrayEquals(Files.readAllBytes(f.toPath()),
				body(service.download(service.downloadAuthedUrl(BUCKET, "private"))));
	}

	@Test
	public void deleteRemovesObject() throws Exception {
		File f = file("delete.bin", 100);
		json(service.upload(BUCKET, "del-1", f));
		Response resp = service.delete(BUCKET, "del-1");
		assertTrue(resp.error(), resp.isOK());
		assertFalse(stored("del-1").exists());

		json(service.upload(BUCKET, "del-2", f));
		assertTrue(service.delete(service.deleteAuthedUrl(BUCKET, "del-2")).isOK());
		assertFalse(stored("del-2").exists());
	}

	@Test
	public void argumentChecksAnswer400() {
		File f = new File("x");
		assertEquals("no bucket", service.upload("", "k", f).error());
		assertEquals("no key", service.upload(BUCKET, null, f).error());
		assertEquals("no token", service.upload(BUCKET, "k", f, "").error());
		Response resp = service.upload(BUCKET, "k", null);
		assertEquals(400, resp.code());
		assertEquals("no input data", resp.error());
	}

	@Test
	public void alteredOrExpiredSignedUrlIsRefused() throws Exception {
		json(service.upload(BUCKET, "signed", file("signed.bin", 10)));
		String url = service.downloadAuthedUrl(BUCKET, "signed");
		int sign = url.indexOf(':', url.indexOf("&token=")) + 1;
		String badSign = url.substring(0, sign) + (url.charAt(sign) == 'A' ? 'B' : 'A') + url.substring(sign + 1);
		assertEquals(401, service.download(badSign).code());
		assertEquals(401, service.download(url.replaceFirst("e=(\\d+)", "e=1$1")).code());
		assertEquals(401, service.download(Auth.authorization(service.downloadBaseUrl(BUCKET, "signed"), -60)).code());
	}

	@Test
	public void missingKeyDownloadsAs404() {
		assertEquals(404, service.downloadPublicRs(BUCKET, "no-such-key").code());
	}
}
