/*
 * The constructor resumes from the saved record only when its fileSize and fileName match the new
 * upload, and otherwise starts a fresh record. refreshUploadId and refreshPartNumber change the
 * state and write it back. clean deletes the record once the upload is joined. BigFileUploader
 * reads these package-visible fields directly to build its requests and choose its resume point.
 */
package com.pingan.iobs.sdk.storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the progress of one multipart upload in a JSON file per bucket and key, so a later run for
 * the same file can resume. The key is percent-encoded in the file name, "/" included.
 */
public class BigFileRecorder {
    String bucket;
    String key;
    long fileSize;
    String fileName;
    int partCount;
    String uploadId;
    /**
     * Next part to send, counted from 1; it reaches partCount + 1 once the last part is recorded.
     */
    int partNumber;
    /**
     * Part number, as a string, mapped to the hash the server returned for that part.
     */
    JsonObject partMap;

    final String bigFileCacheBasePath = Config.TEMP_FILE_PATH + File.separator + "iobs" + File.separator + "bigfile";

    public BigFileRecorder(String bucket, String key, long fileSize, String fileName) throws IOException {
        File baseDir = new File(bigFileCacheBasePath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        this.bucket = bucket;
        this.key = key;
        this.fileSize = fileSize;
        this.fileName = fileName;
        File cache = new File(
                String.format(Config.BIG_FILE_CACHE_FILE_FORMATTER, bigFileCacheBasePath, bucket, EncodeUtil.encode(key)));
        if (cache.exists()) {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(cache));
            BigFileRecorder recorder;
            try {
                // Gson fills a second instance from the saved JSON, whose fields are copied below
                // only if the match holds.
                recorder = new Gson().fromJson(reader, getClass());
            } finally {
                reader.close();
            }
            // Bucket and key are not compared because the cache path is already built from them; a
            // changed size or name discards the record and starts over.
            if (recorder.fileSize == fileSize && StringUtils.equals(recorder.fileName, fileName)) {
                this.partCount = recorder.partCount;
                this.uploadId = recorder.uploadId;
                this.partNumber = recorder.partNumber;
                this.partMap = recorder.partMap;
                // The loaded record is written back at once in this object's own JSON layout.
                flush();
                return;
            }
        }
        init();
    }
    
    public void refreshUploadId(String uploadId) throws IOException {
        this.uploadId = uploadId;
        flush();
    }
    
    public void refreshPartNumber(String hash) throws IOException {
        partMap.addProperty(String.valueOf(this.partNumber++), hash);
        // Writes happen only every BIG_FILE_CACHE_REFRESH_RATE parts and after the last part, so
        // up to rate - 1 finished parts can be missing from the file and are sent again on resume.
        // With partCount 3, recording part 3 moves partNumber to 4, which is past 3, so the record
        // is written.
        if (partNumber % Config.BIG_FILE_CACHE_REFRESH_RATE == 0 || partNumber > partCount) {
            flush();
        }
    }

    /**
     * Called only after the complete step returns status 200, so the next upload of this key
     * starts fresh.
     */
    public void clean() {
        File cache = new File(
                String.format(Config.BIG_FILE_CACHE_FILE_FORMATTER, bigFileCacheBasePath, bucket, EncodeUtil.encode(key)));
        cache.delete();
    }

    private void init() throws IOException {
        // BIG_FILE_SLICE_SIZE is 5 MiB. A 12582912-byte file gives 2 + 1 = 3 parts of 5, 5 and 2
        // MiB. An exact multiple such as 10485760 also gives 3 parts, and the last one has zero
        // bytes.
        partCount = (int) (fileSize / Config.BIG_FILE_SLICE_SIZE) + 1;
        // An empty uploadId makes initUploadPart ask the server for a new one.
        uploadId = "";
        partNumber = 1;
        partMap = new JsonObject();
        flush();
    }
    
    private void flush() throws IOException {
        // FileOutputStream truncates the file, so each write replaces the whole record with the
        // current JSON.
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                String.format(Config.BIG_FILE_CACHE_FILE_FORMATTER, bigFileCacheBasePath, bucket, EncodeUtil.encode(key)))));
        try {
            bufferedWriter.write(toString());
            bufferedWriter.flush();
        } finally {
            bufferedWriter.close();
        }
    }

    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("bucket", bucket);
        jsonObject.addProperty("key", key);
        jsonObject.addProperty("fileSize", fileSize);
        jsonObject.addProperty("fileName", fileName);
        jsonObject.addProperty("partCount", partCount);
        jsonObject.addProperty("uploadId", uploadId);
        jsonObject.addProperty("partNumber", partNumber);
        jsonObject.add("partMap", partMap);
        return jsonObject.toString();
    }

}
