package com.pingan.iobs.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.EncryptAndDncrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EncryptedTransferTest extends StubServerTest {
	private static final String PASSWORD = "sixteen-byte-pwd";
	private final IobsServiceDecorator service = new IobsServiceDecorator(new EncryptAndDncrypt());
	private String tmpdir;

	/**
	 * A fresh java.io.tmpdir, so the cache's iobs folder doesn't exist yet. File.createTempFile
	 * reads the property once, on first use, so it is used first with the real one.
	 */
	@Before
	public void freshTmpdir() throws Exception {
		File.createTempFile("iobs", null).delete();
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.newFolder("tmpdir").getPath());
	}

	@After
	public void restoreTmpdir() {
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	public void uploadEncryptThenDownloadDncrypt() throws Exception {
		File f = file("plain.bin", 5000);
		byte[] plain = Files.readAllBytes(f.toPath());
		json(service.uploadEncrypt(BUCKET, "enc-file", f, PASSWORD));
		assertFalse(Arrays.equals(plain, Files.readAllBytes(stored("enc-file").toPath())));
		assertArrayEquals(plain, read(service.downloadDncrypt(BUCKET, "enc-file", PASSWORD)));

		json(service.uploadEncrypt(BUCKET, "enc-stream", new ByteArrayInputStream(plain), "s.bin", PASSWORD));
		File dest = new File(tmp.getRoot(), "dest.bin");
		service.downloadDncryptFile(BUCKET, "enc-stream", dest, PASSWORD);
		assertArrayEquals(plain, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void encryptBigFileThenDownloadDncryptByUrl() throws Exception {
		File f = file("plain-big.bin", 7000);
		byte[] plain = Files.readAllBytes(f.toPath());
		json(service.uploadEncryptBigFile(BUCKET, "enc-big", f, PASSWORD));
		assertArrayEquals(plain, read(service.downloadDncryptByUrl(service.downloadAuthedUrl(BUCKET, "enc-big"), PASSWORD)));

		json(service.uploadStreamEncryptBigFile(BUCKET, "enc-big-stream", new ByteArrayInputStream(plain), "/s.bin",
				Auth.newUpToken(BUCKET, "enc-big-stream"), PASSWORD));
		try (Stream<Path> cached = Files.walk(Paths.get(System.getProperty("java.io.tmpdir"), "iobs"))) {
			assertEquals(0, cached.filter(Files::isRegularFile).count());
		}
		File dest = new File(tmp.getRoot(), "dest.bin");
		service.downloadDncryptFileByUrl(service.downloadAuthedUrl(BUCKET, "enc-big-stream"), PASSWORD, dest);
		assertArrayEquals(plain, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void failedDncryptDownloadWritesNoFile() throws Exception {
		File dest = new File(tmp.getRoot(), "dest.bin");
		try {
			service.downloadDncryptFile(BUCKET, "no-such-key", dest, PASSWORD);
			fail();
		} catch (IOException expected) {
		}
		json(service.upload(BUCKET, "enc-other", file("p.bin", 10)));
		assertNull(service.downloadDncryptFileByUrl(service.downloadAuthedUrl(BUCKET, "enc-other"), PASSWORD + "x", dest));
		assertFalse(dest.exists());
	}

	@Test
	public void passwordOver16BytesFails() throws Exception {
		try {
			service.uploadEncrypt(BUCKET, "k", file("p.bin", 10), PASSWORD + "x");
			fail();
		} catch (Exception e) {
			assertEquals("The Key maximum length: 16", e.getMessage());
		}
	}
}
