/*
 * Uploads a file in parts in three steps that execute runs in order. initUploadPart gets an upload
 * id unless the record already holds one, uploadPart sends the slices from the record's resume
 * point, and completeUpload posts the collected part hashes to join them. BigFileRecorder carries
 * the upload id, next part number and hashes between steps and across runs. execute closes the
 * file, so each instance runs once.
 */
package com.pingan.iobs.sdk.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.HttpClientFactory;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BigFileUploader {

    /**
     * The key and fileName are URL-encoded by the caller. The token and uploadId are inserted as
     * they are.
     */
    private static final String initPartFormat = "%s/initUploadPart/%s/%s?token=%s&fileName=%s&fileSize=%s";
    private static final String uploadPartFormat = "%s/uploadPart/%s/%s?token=%s&uploadId=%s&partNumber=%s";
    private static final String completeFormat = "%s/completeUpload/%s/%s?token=%s&uploadId=%s&fileName=%s";

    private RandomAccessFile file;
    private String bucket;
    private String key;
    private String token;
    private boolean iat;
    /**
     * Time in milliseconds after which getToken asks for a new token.
     */
    private long iatTime;
    protected BigFileRecorder recorder;
    private HttpClient httpClient;

    public BigFileUploader(File file, String bucket, String key, String token, boolean iat,
            String fileName, long fileSize) throws IOBSException {
        try {
            // Opened read-only and closed in execute's finally block.
            this.file = new RandomAccessFile(file, "r");
            this.bucket = bucket;
            this.key = key;
            this.token = token;
            this.iat = iat;
            // May load progress saved by an earlier run for the same bucket and key.
            this.recorder = new BigFileRecorder(bucket, key, fileSize, fileName);
            this.httpClient = HttpClientFactory.createHttpClient();
            // The first token refresh becomes due one interval after construction.
            this.iatTime = System.currentTimeMillis() + Config.BIG_FILE_TOKEN_REFRESH_INTERVAL;
        } catch (IOException e) {
            throw new IOBSException(e);
        }
    }
    
    public Response execute() throws IOBSException {
        try {
            // Order matters: part URLs need the upload id from this step, and completion needs the
            // partMap the parts fill.
            initUploadPart();
            uploadPart();
            return completeUpload();
        } catch (AuthException | IOException | NoSuchAlgorithmException | DecoderException e) {
            throw new IOBSException(e);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                throw new IOBSException(e);
            }
        }
    }

    private void initUploadPart() throws AuthException, IOException, IOBSException {
        // A resumed record keeps its upload id, so the parts already sent stay part of the same
        // server-side upload.
        if (StringUtils.isNotEmpty(recorder.uploadId)) {
            return;
        }
        String url = String.format(initPartFormat, Config.HOST, bucket, EncodeUtil.encodePath(key), getToken(),
                URLEncoder.encode(recorder.fileName, "utf-8"), String.valueOf(recorder.fileSize));
        // The whole response body is stored as the upload id.
        String message = sendPostWithoutEntity(url);
        recorder.refreshUploadId(message);
    }

    private void uploadPart() throws IOException, NoSuchAlgorithmException, AuthException, IOBSException {
        // Resume point: with partNumber 3 the offset is 2 * BIG_FILE_SLICE_SIZE = 10485760.
        long offset = (recorder.partNumber - 1L) * Config.BIG_FILE_SLICE_SIZE;
        // Sends every full-size part; the byte[] overload advances recorder.partNumber, which ends
        // the loop. With partCount 3, parts 1 and 2 go here.
        while (recorder.partNumber < recorder.partCount) {
            uploadPart(splitFile(offset, Config.BIG_FILE_SLICE_SIZE));
            offset += Config.BIG_FILE_SLICE_SIZE;
        }
        // The last part carries the remaining bytes, for example 12582912 - 10485760 = 2097152. A
        // record saved after all parts went up, whose complete step then failed, skips it.
        if (recorder.partNumber == recorder.partCount) {
            // For a file that is an exact multiple of the slice size, fileSize - offset is 0 and
            // an empty part is sent.
            uploadPart(splitFile(offset, (int) (recorder.fileSize - offset)));
        }
    }

    private Response completeUpload() throws AuthException, IOException, DecoderException, IOBSException,
            NoSuchAlgorithmException {
        String url = String.format(completeFormat, Config.HOST, bucket, EncodeUtil.encodePath(key), getToken(),
                recorder.uploadId, URLEncoder.encode(recorder.fileName, "utf-8"));
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(url);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    Arrays.asList(new BasicNameValuePair("partMap", recorder.partMap.toString())), "utf-8");
            httpPost.setEntity(entity);
            // Uses a client newly made by the factory, not the instance's httpClient field.
            HttpClient httpClient = HttpClientFactory.createHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            if (code == 200) {
                // The record is deleted before the etag check, so a mismatch below leaves no
                // record and the next run starts over.
                recorder.clean();
                if (Config.BIG_FILE_IS_ETAG_VALIDATE) {
                    String message = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    String etag = (String) new Gson().fromJson(message, Map.class).get("hash");
                    Set<Map.Entry<String, JsonElement>> entrySet = recorder.partMap.entrySet();
                    // With no recorded parts there is nothing to compare, which counts as a
                    // mismatch.
                    if (entrySet.isEmpty()) {
                        throw new IOBSException("etag not match! please upload again.");
                    }
                    Iterator<Map.Entry<String, JsonElement>> iterator = entrySet.iterator();
                    // The local etag is the MD5 of all part hashes decoded from hex and joined in
                    // the order they were recorded, followed by "-" and the part count, for
                    // example "<md5>-3" for three parts.
                    byte[] etagBytes = Hex.decodeHex(iterator.next().getValue().getAsString().toCharArray());
                    while (iterator.hasNext()) {
                        etagBytes = ArrayUtils.addAll(etagBytes,
                                Hex.decodeHex(iterator.next().getValue().getAsString().toCharArray()));
                    }
                    String localEtag = MD5Utils.MD5(etagBytes) + "-" + entrySet.size();
                    if (!StringUtils.equalsIgnoreCase(etag, localEtag)) {
                        throw new IOBSException("etag not match! please upload again.");
                    } else {
                        return Response.createBaseResponse(code, message);
                    }
                }
            }
            // A status other than 200 is returned as a response here, not thrown as it is in
            // sendPost.
            return Response.createBaseResponse(httpResponse);
        } finally {
            releaseConnection(httpPost);
        }
    }

    private String getToken() throws AuthException {
        long currentMillis = System.currentTimeMillis();
        // A refresh happens only for iat uploads once the interval has passed, and each refresh
        // starts the interval again.
        if (iat && iatTime < currentMillis) {
            token = Auth.newUpToken(bucket);
            iatTime = currentMillis + Config.BIG_FILE_TOKEN_REFRESH_INTERVAL;
        }
        return token;
    }

    private byte[] splitFile(long offset, int length) throws IOException {
        byte[] buffer = new byte[length];
        // Positions the shared file handle, so slices can be read in any order.
        file.seek(offset);
        file.read(buffer, 0, length);
        return buffer;
    }

    protected void uploadPart(byte[] bytes) throws IOException, IOBSException, AuthException, NoSuchAlgorithmException {
        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        String url = String.format(uploadPartFormat, Config.HOST, bucket, EncodeUtil.encodePath(key), getToken(),
                recorder.uploadId, String.valueOf(recorder.partNumber));
        String message = sendPostWithEntity(url, entity);
        String etag = (String) new Gson().fromJson(message, Map.class).get("hash");
        if (Config.BIG_FILE_IS_ETAG_VALIDATE) {
            // A mismatch throws before the part is recorded, so a later run sends that part again.
            if (!StringUtils.equalsIgnoreCase(MD5Utils.MD5(bytes), etag)) {
                throw new IOBSException("etag not match! please retry.");
            }
        }
        // Stores the hash and advances partNumber, which moves the caller's loop forward.
        recorder.refreshPartNumber(etag);
    }

    private String sendPostWithEntity(String url, HttpEntity entity) throws IOException, IOBSException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return sendPost(post);
    }

    private String sendPostWithoutEntity(String url) throws IOException, IOBSException {
        return sendPost(new HttpPost(url));
    }

    private String sendPost(HttpPost post) throws IOException, IOBSException {
        try {
            HttpResponse httpResponse = httpClient.execute(post);
            // Any status other than 200 throws an IOBSException that carries the response.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            } else {
                throw new IOBSException(Response.createBaseResponse(httpResponse));
            }
        } finally {
            // Runs whether the request succeeds or throws, so each request returns its connection.
            releaseConnection(post);
        }
    }

    private void releaseConnection(HttpPost httpPost) {
        if (null != httpPost) {
            httpPost.releaseConnection();
        }
    }

}
