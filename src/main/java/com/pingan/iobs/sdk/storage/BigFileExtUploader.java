package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.common.IOBSException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 可设置回调的分片上传
 *
 */
public class BigFileExtUploader extends BigFileUploader{

    /**
     * One thread shared by every instance, so notifications run one at a time, in the order they
     * were queued, and off the uploading thread. The thread ends after a second without work, so
     * a program can exit once its notifications have run.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    private BigFileNotifier bigFileNotifier;

    public BigFileExtUploader(File file, String bucket, String key, String token, boolean iat,
            String fileName, long fileSize, BigFileNotifier bigFileNotifier) throws IOBSException {
        super(file, bucket, key, token, iat, fileName, fileSize);
        this.bigFileNotifier = bigFileNotifier;
    }

    @Override
    protected void uploadPart(byte[] bytes) throws IOException, IOBSException, AuthException, NoSuchAlgorithmException {
        super.uploadPart(bytes);
        // Queued only after super.uploadPart returns. If that part throws, no notification is
        // sent. refreshPartNumber has already advanced partNumber, so partNumber - 1 is the part
        // that was just sent; the values are taken now, not when the notifier thread runs.
        final String uploadId = recorder.uploadId;
        final long partIndex = recorder.partNumber - 1;
        final long partCount = recorder.partCount;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                bigFileNotifier.uploadNotify(uploadId, partIndex, partCount);
            }
        });
    }

}
