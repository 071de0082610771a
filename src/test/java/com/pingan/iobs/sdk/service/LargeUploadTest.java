package com.pingan.iobs.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.storage.BigFileNotifier;
import com.pingan.iobs.sdk.storage.BigFileUploader;
import com.pingan.iobs.sdk.storage.FileRecorder;
import com.pingan.iobs.sdk.storage.ResumeUploader;
import com.pingan.iobs.sdk.util.Auth;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LargeUploadTest extends StubServerTest {
	private static final long BIG = Config.BIG_FILE_THRESHOLD;
	private final IobsService service = new IobsService();

	@Test
	public void fileOverThresholdGoesUpInBlocks() throws Exception {
		File f = file("blocks.bin", 2 * Config.BLOCK_SIZE + Config.SLICE_SIZE * 4 + 12345);
		byte[] data = Files.readAllBytes(f.toPath());
		json(service.upload(BUCKET, "blocks-own", f));
		assertArrayEquals(data, body(service.downloadPrivateRs(BUCKET, "blocks-own")));

		json(service.upload(BUCKET, "blocks-caller", f, Auth.newUpToken(BUCKET, "blocks-caller")));
		assertArrayEquals(data, body(service.downloadPrivateRs(BUCKET, "blocks-caller")));

		json(service.upload(BUCKET, "blocks spaced", f));
		assertArrayEquals(data, body(service.downloadPrivateRs(BUCKET, "blocks spaced")));
	}

	@Test
	public void blockUploadResumesFromItsRecord() throws Exception {
		String key = "dir/resumed";
		File f = file("resumed.bin", 2 * Config.BLOCK_SIZE + 100);
		try {
			// Stops once the first slices of block 1 are recorded, as a killed program would.
			new ResumeUploader(Auth.newUpToken(BUCKET, key), BUCKET, key, f, false) {
				@Override
				public void recordContextList() {
					super.recordContextList();
					throw new IllegalStateException("stopped");
				}
			}.execute();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertNotNull(new FileRecorder(Config.TEMP_FILE_PATH + File.separator + "iobs").get(BUCKET, key));
		json(service.upload(BUCKET, key, f));
		assertArrayEquals(Files.readAllBytes(f.toPath()), body(service.downloadPrivateRs(BUCKET, key)));
	}

	@Test(timeout = 20000)
	public void hostThatAcceptsNoConnectionTimesOut() throws Exception {
		// A listener that never accepts: once its backlog is full, a connect gets no answer.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<Socket> queued = new ArrayList<Socket>();
		try {
			while (true) {
				Socket s = new Socket();
				queued.add(s);
				s.connect(listener.getLocalSocketAddress(), 200);
			}
		} catch (SocketTimeoutException full) {
		}
		int timeout = Config.CONNECTION_TIMEOUT;
		Config.CONNECTION_TIMEOUT = 500;
		Config.HOST = "http://" + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort();
		try {
			assertFalse(service.upload(BUCKET, "no-answer", file("no-answer.bin", Config.BLOCK_SIZE + 1)).isOK());
		} finally {
			Config.CONNECTION_TIMEOUT = timeout;
			for (Socket s : queued) {
				s.close();
			}
			listener.close();
		}
	}

	@Test
	public void bigFileGoesUpInParts() throws Exception {
		File f = sparse("big.bin", BIG);
		Response resp = service.uploadBigFile(BUCKET, "big", f, null);
		assertTrue(resp.error(), resp.isOK());
		assertEquals(BIG, stored("big").length());
		stored("big").delete();
		assertFalse(isOpen(f));
	}

	@Test
	public void bigFileResumesAfterFailedComplete() throws Exception {
		String key = "dir/big resumed";
		File f = sparse("big.bin", BIG);
		Response failed = new BigFileUploader(f, BUCKET, key, Auth.newUpToken(BUCKET), false, f.getName(), BIG) {
			@Override
			protected void uploadPart(byte[] bytes) throws IOException, IOBSException, AuthException,
					NoSuchAlgorithmException {
				super.uploadPart(bytes);
				if (bytes.length < Config.BIG_FILE_SLICE_SIZE) {
					// The last part is up; the complete step then finds no such request.
					Config.HOST = server.address() + "/gone";
				}
			}
		}.execute();
		assertEquals(404, failed.code());
		Config.HOST = server.address();
		Response resp = service.uploadBigFile(BUCKET, key, f, null);
		assertTrue(resp.error(), resp.isOK());
		assertEquals(BIG, stored(key).length());
		stored(key).delete();
	}

	@Test
	public void notifierHearsEachPartInOrder() throws Exception {
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch uploaded = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(101);
		final Thread[] notifying = new Thread[1];
		// Held until the upload returns, so every notification runs after all parts went up.
		BigFileNotifier late = new BigFileNotifier() {
			@Override
			public void uploadNotify(String uploadId, long partIndex, long partCount) {
				try {
					uploaded.await(120, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				heard.add(partIndex + "/" + partCount);
				notifying[0] = Thread.currentThread();
				done.countDown();
			}
		};
		Response resp = service.uploadBigFile(BUCKET, "big-notified", sparse("big.bin", BIG),
				Auth.newUpToken(BUCKET), late);
		uploaded.countDown();
		assertTrue(resp.error(), resp.isOK());
		stored("big-notified").delete();
		assertTrue(done.await(60, TimeUnit.SECONDS));
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 101; i++) {
			expected.add(i + "/101");
		}
		assertEquals(expected, heard);
		// The notifying thread ends once idle, so a program can exit.
		notifying[0].join(10000);
		assertFalse(notifying[0].isAlive());
	}

	@Test
	public void fileUnder500MiBIsRefused() throws Exception {
		Response resp = service.uploadBigFile(BUCKET, "small", sparse("small.bin", BIG - 1), null);
		assertEquals(400, resp.code());
		assertEquals("file size must over 500MB", resp.error());
	}

	/** Whether this process holds f open, as /proc/self/fd tells. */
	private static boolean isOpen(File f) throws IOException {
		Path path = f.toPath().toRealPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	private File sparse(String name, long size) throws Exception {
		File f = new File(tmp.getRoot(), name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(size);
		raf.close();
		return f;
	}
}
