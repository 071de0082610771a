/*
 * Wraps one shared Apache HttpClient behind a singleton. get, download and delete build a GET
 * request carrying the caller's StringMap as headers. The upload methods build a POST whose
 * multipart body holds each param as a text field plus a part named file, taken from a File or an
 * InputStream. I/O failures become IOBSException. Most paths release the connection in a finally
 * block, but download releases it only when execute throws.
 */
package com.pingan.iobs.sdk.http;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * 对象存储Http客服端，封装请求方式
 */
public final class Client {

    public static final String ContentTypeHeader = "Content-Type";
    public static final String DefaultMime = "application/octet-stream";
    public static final String JsonMime = "application/json";
    public static final String FormMime = "application/x-www-form-urlencoded";

    /**
     * Created once when Client is first loaded, so Config timeouts or MAX_CONNECTIONS changed
     * after that point do not reach this client; all calls share its connection pool.
     */
    private static HttpClient httpClient = HttpClientFactory.createHttpClient();

    private Client() {
    }

    /**
     * The private constructor leaves this as the only instance, and getInstance hands it out.
     */
    private static Client client = new Client();

    public static Client getInstance() {
        return client;
    }

    /**
     * Rebuilt on every POST that carries headers. It joins the SDK token with Config.VERSION, then
     * OS name, arch and version in parentheses, then Java/ plus the running Java version.
     */
    private static String userAgent() {
        String javaVersion = "Java/" + System.getProperty("java.version");
        String os = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
        String sdk = "QiniuJava/" + Config.VERSION;
        return sdk + " (" + os + ") " + javaVersion;
    }

    /**
     * The empty StringMap means no extra headers; the one-argument download and delete follow the
     * same pattern.
     */
    public Response get(String url) throws IOBSException {
        return get(url, new StringMap());
    }

    public Response download(String url) throws IOBSException {
        return download(url, new StringMap());
    }

    public Response delete(String url) throws IOBSException {
        return delete(url, new StringMap());
    }

    /**
     * Builds the same GET request as get(url, headers) and wraps the reply with
     * createBaseResponse.
     */
    public Response delete(String url, StringMap headers) throws IOBSException {
        HttpGet httpGet = new HttpGet(url);
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    // value + "" turns each value into text, so a null value is sent as the text
                    // null.
                    httpGet.addHeader(key, value + "");
                }
            });
        }
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            return Response.createBaseResponse(httpResponse);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            // Runs after createBaseResponse has built the result, and returns the connection to
            // the pool on success and on failure alike.
            httpGet.releaseConnection();
        }
    }

    public Response get(String url, StringMap headers) throws IOBSException {
        HttpGet httpGet = new HttpGet(url);
        setHttpHeaders(headers, httpGet);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            return Response.createBaseResponse(httpResponse);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpGet.releaseConnection();
        }
    }


    public Response download(String url, StringMap headers) throws IOBSException {
        HttpGet httpGet = new HttpGet(url);
        setHttpHeaders(headers, httpGet);
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);
        } catch (IOException e) {
            // Released only on failure. On success the connection stays held and the HttpResponse
            // goes to createDownloadResponse, unlike get, which releases it in finally.
            httpGet.releaseConnection();
            throw new IOBSException(e);
        }
        return Response.createDownloadResponse(httpResponse);
    }

    /**
     * A null map adds no headers; values are converted to text the same way as in delete.
     */
    private void setHttpHeaders(StringMap headers, final HttpGet httpGet) {
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    httpGet.addHeader(key, value + "");
                }
            });
        }
    }

    /**
     * Passes null headers, so send skips addHeaders and the request goes out without the
     * User-Agent built here.
     */
    public Response post(final String url, File file, final StringMap params) throws IOBSException {
        return post(url, file, null, params);
    }

    public Response post(final String url, final File file, final StringMap headers, final StringMap params) throws IOBSException {
        return send(url, headers, params, file);
    }

    private void addHeaders(final HttpPost httpPost, StringMap headers) {
        headers.forEach(new StringMap.Consumer() {
            @Override
            public void accept(String key, Object value) {
                httpPost.addHeader(key, value + "");
            }
        });
        // Added after the caller's headers. addHeader appends rather than replaces, so a
        // caller-supplied User-Agent is kept and a second one follows it.
        httpPost.addHeader("User-Agent", userAgent());
    }

    private void addParams(HttpPost httpPost, StringMap params, File file) {
        MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
        if (file != null) {
            // Without a file, the body holds only the text fields.
            entityBuilder.addBinaryBody("file", file);
        }
        httpPost.setEntity(entityBuilder.build());
    }

    private MultipartEntityBuilder getMultipartEntityBuilder(StringMap params) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName(Config.CHARSET));
        if (params != null) {
            params.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    entityBuilder.addTextBody(key, value + "");
                }
            });
        }
        return entityBuilder;
    }

    private void setBaseEntityBuilderParams(StringMap params, final MultipartEntityBuilder entityBuilder) {
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName(Config.CHARSET));
        if (params != null) {
            params.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    entityBuilder.addTextBody(key, value + "");
                }
            });
        }
    }

    /**
     * With null params the body holds only the file part; with a null file as well, it is an empty
     * multipart body.
     */
    public Response send(final String url, final StringMap headers, final StringMap params, final File file) throws IOBSException {
        HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, file);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            return Response.createBaseResponse(httpResponse);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
        }
    }

    public Response post(final String url, InputStream ins, String fileName, long length, StringMap params) throws IOBSException {
        return post(url, ins, fileName, length, null, params);
    }

    private Response post(final String url, InputStream ins, String fileName, long length, final StringMap headers, final StringMap params) throws IOBSException {
        return send(url, ins, fileName, length, headers, params);
    }

    private Response send(final String url, InputStream ins, String fileName, long length, final StringMap headers, final StringMap params) throws IOBSException {
        HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, ins, fileName, length);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            return Response.createBaseResponse(httpResponse);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
            // Whether execute succeeds or fails, the connection is released and the caller's
            // stream is closed, so the stream cannot be reused after this call.
            closeIns(ins);
        }
    }

    /**
     * Close errors are ignored, so they never replace the response being returned or the
     * IOBSException already thrown.
     */
    private void closeIns(InputStream ins) {
        if (ins != null) {
            try {
                ins.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    private void addParams(final HttpPost httpPost, final StringMap params, InputStream ins, String fileName, long length) {
        MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
        // A null name falls back to iobs.tmp, which is sent as the file part's file name.
        if (fileName == null) {
            fileName = "iobs.tmp";
        }
        AbstractContentBody inputBody = buildInputStreamBody(ins, fileName, length);
        entityBuilder.addPart("file", inputBody);
        httpPost.setEntity(entityBuilder.build());
    }

    /**
     * InputStreamBody on its own reports an unknown length; overriding getContentLength with the
     * caller's length lets the multipart entity declare a total size. The length must equal the
     * number of bytes the stream yields, or the declared size will not match what is sent.
     */
    private AbstractContentBody buildInputStreamBody(InputStream input, String fileName, final long length) {
        return new InputStreamBody(input, fileName) {
            @Override
            public long getContentLength() {
                return length;
            }
        };
    }
}
