/*
 * Picks how a file or stream is sent and holds the shared Client from Client.getInstance, which
 * form uploads and getUploadKey use. put with a key uses FormUploader up to PUT_THRESHOLD and
 * ResumeUploader above it. put without a key and every putStream go through FormUploader.
 * putBigFile requires at least BIG_FILE_THRESHOLD and uses BigFileExtUploader when a notifier is
 * given, otherwise BigFileUploader.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.InputStream;

/**
 * 上传管理器，主要维护上传逻辑以及相应的方法，以及关联client的实例<br>
 * 使用form表单上传和文件流式上传的方法
 */
public final class UploadManager {

    /**
     * Appended directly to Config.HOST.
     */
    private String SERVICE_PATH_GETKEY = "/getUploadKey";

    /**
     * 方法描述<P>
     * 获取上传key<br>
     * @param token
     * @return
     * @throws IOBSException
     */
    public Response getUploadKey(String token) throws IOBSException {
        StringBuffer sb = new StringBuffer();
        // Builds HOST/getUploadKey?token=…, with the token appended unencoded.
        sb.append(Config.HOST).append(SERVICE_PATH_GETKEY).append("?token=").append(token);
        return client.get(sb.toString());
    }

    /**
     * Set once in the constructor; declared after getUploadKey but used by it.
     */
    private final Client client;

    /**
     * 构造方法<P>
     * 使用单例模式获取的client<br>
     */
    public UploadManager() {
        this.client = Client.getInstance();
    }

    private static void checkArgs(String key, byte[] data, File f,
                                  String token) {
        String message = null;
        // Missing data is reported before a missing token: with no file, no data and an empty
        // token the message is "no input data". The key is not checked.
        if (f == null && data == null) {
            message = "no input data";
        } else if (token == null || token.equals("")) {
            message = "no token";
        }

        if (message != null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * 方法描述<P>
     * 上传文件，不使用持久化处理<br>
     *
     * @return
     */
    public Response put(File file, String bucket, String key,
                        String token, boolean iat)
            throws IOBSException {
        // Both persistence values are null; they matter only if the file goes through
        // FormUploader.
        return this.put(file, bucket, key, token, null, null, iat);
    }

    /**
     * 方法描述<P>
     * 文件不超过阈值时使用表单上传，否则使用分片断点续传<br>
     * @return
     */
    public Response put(File file, String bucket, String key,
                        String token, String persistentOps,
                        String persistentNotifyUrl, boolean iat)
            throws IOBSException {
        // File.length gives 0 for a missing file, so such a file takes the form path.
        long size = file.length();
        // A file exactly at the threshold still goes by form.
        if (size <= Config.PUT_THRESHOLD) {
            return new FormUploader(this.client, token, bucket, key, file, persistentOps,
                    persistentNotifyUrl).upload();
        }

        // The persistence arguments are not passed on here, and iat is used only on this path.
        ResumeUploader uploader = new ResumeUploader(token, bucket, key, file,
                iat);
        return uploader.execute();

    }

    /**
     * 方法描述<P>
     * 使用表单上传: 将文件作为表单的一个字段上传<br>
     *
     * @param token
     * @return
     */
    public Response put(File file, String bucket, String token) throws IOBSException {
        // Delegates with no persistence settings.
        return this.put(file, bucket, token, null, null);
    }

    /**
     * 方法描述<P>
     * 使用表单上传，可指定持久化处理及回调地址<br>
     * @return
     */
    public Response put(File file, String bucket, String token,
                        String persistentOps, String persistentNotifyUrl)
            throws IOBSException {
        // The keyless FormUploader constructor is used; the key is left to that path.
        return new FormUploader(this.client, token, bucket, file,
                persistentOps, persistentNotifyUrl).upload();
    }

    private static StringMap filterParam(StringMap params) {
        final StringMap ret = new StringMap();

        // Null input gives an empty map, never null.
        if (params == null) {
            return ret;
        }
        params.forEach(new StringMap.Consumer() {
            @Override
            public void accept(String key, Object value) {
                // Null values are dropped before toString.
                if (value == null) {
                    return;
                }
                String val = value.toString();
                // Keeps only "x:" keys with non-empty values: {"x:a":"1","x:b":"","c":"2"} →
                // {"x:a":"1"}.
                if (key.startsWith("x:") && !val.equals("")) {
                    ret.put(key, val);
                }
            }
        });

        return ret;
    }

    /**
     * 方法 流式上传，指定key<P>
     */
    public Response putStream(String bucket, String key, InputStream ins,
                              String fileName, String token, long length)
            throws IOBSException {
        // Delegates with no persistence settings.
        return putStream(bucket, key, ins, fileName, token, length, null, null);
    }

    /**
     * 方法 流式上传，指定key及持久化处理<P>
     */
    public Response putStream(String bucket, String key, InputStream ins,
                              String fileName, String token, long length, String persistentOps,
                              String persistentNotifyUrl) throws IOBSException {
        // Streams go by form whatever their length; there is no resumable path for them.
        return new FormUploader(this.client, token, bucket, key, ins, fileName, length,
                persistentOps, persistentNotifyUrl).uploadStream();
    }

    /**
     * 方法 流式上传，不指定key<P>
     */
    public Response putStream(String bucket, InputStream ins, String fileName,
                              String token, long length) throws IOBSException {
        // Delegates with no persistence settings.
        return putStream(bucket, ins, fileName, token, length, null, null);
    }

    /**
     * 方法 流式上传，不指定key，可指定持久化处理<P>
     */
    public Response putStream(String bucket, InputStream ins, String fileName,
                              String token, long length, String persistentOps,
                              String persistentNotifyUrl) throws IOBSException {
        return new FormUploader(this.client, token, bucket, ins, fileName, length,
                persistentOps, persistentNotifyUrl).uploadStream();
    }

    /**
     * 方法 上传不小于500MB的大文件<P>
     *
     * @param bigFileNotifier 为null时不通知进度
     */
    public Response putBigFile(File file, String bucket, String key,
                               String token, boolean iat, BigFileNotifier bigFileNotifier) throws IOBSException {
        long fileSize = file.length();
        BigFileUploader bigFileUploader;
        // BIG_FILE_THRESHOLD is 500 MiB, so exactly 500 MiB passes. A missing file has length 0
        // and is rejected here.
        if (fileSize < Config.BIG_FILE_THRESHOLD) {
            throw new IOBSException("file size must over 500MB");
        }
        // A null notifier selects the plain uploader; otherwise the Ext subtype, held in the same
        // BigFileUploader variable.
        if (bigFileNotifier == null) {
            // The file name is passed separately from the key, along with the size already read.
            bigFileUploader = new BigFileUploader(file, bucket, key, token, iat, file.getName(), fileSize);
        } else {
            bigFileUploader = new BigFileExtUploader(file, bucket, key, token, iat, file.getName(), fileSize, bigFileNotifier);
        }

        return bigFileUploader.execute();
    }

}
