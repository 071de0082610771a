/*
 * A stand-in for the IOBS storage server, not the server itself: the real one can't be had here.
 * It serves the requests the SDK sends, stores objects as files under a data folder, and checks
 * upload tokens and signed URLs as the SDK makes them. JDK only, so it also runs alone:
 *   java stubs/iobs/StubServer.java <port> <accessKey> <secretKey> [dataDir]
 */
package iobs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    private final HttpServer http;
    private final String accessKey;
    private final String secretKey;
    private final File dataDir;

    private StubServer(HttpServer http, String accessKey, String secretKey, File dataDir) {
        this.http = http;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/iobs/StubServer.java <port> <accessKey> <secretKey> [dataDir]");
            System.exit(2);
        }
        File dir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("iobs-stub").toFile();
        StubServer stub = start(Integer.parseInt(args[0]), args[1], args[2], dir);
        System.out.println("IOBS stand-in server on " + stub.address() + ", data in " + dir.getAbsolutePath());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port, String accessKey, String secretKey, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, accessKey, secretKey, dataDir);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** An answer other than 200, with its JSON error. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < seg.length; i++) {
                // A "+" in a path is a plus sign, not a space.
                seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), "UTF-8");
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            switch (seg[0]) {
                case "upload": upload(ex, seg, body); break;
                case "getUploadKey": checkUpToken(q.get("token"), null, null); replyJson(ex, json("key", UUID.randomUUID().toString())); break;
                case "download": download(ex, seg, q); break;
                case "delete": delete(ex, seg, q); break;
                case "mkblk": mkblk(ex, seg, q, body); break;
                case "bput": bput(ex, seg, q, body); break;
                case "mkfile": mkfile(ex, seg, q); break;
                case "initUploadPart": initUploadPart(ex, seg, q); break;
                case "uploadPart": uploadPart(ex, seg, q, body); break;
                case "completeUpload": completeUpload(ex, seg, q); break;
                default: throw new Refused(404, "no such request");
            }
        } catch (Refused r) {
            reply(ex, r.code, "application/json", json("error", r.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 500, "application/json", json("error", String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    // POST /upload/{bucket}[/{key}], multipart: token, persistentOps, persistentNotifyUrl, file
    private void upload(HttpExchange ex, String[] seg, byte[] body) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        String fileName = null;
        byte[] data = null;
        for (Object[] part : multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            if ("file".equals(part[0])) {
                fileName = (String) part[1];
                data = (byte[]) part[2];
            } else {
                fields.put((String) part[0], new String((byte[]) part[2], StandardCharsets.UTF_8));
            }
        }
        String key = seg.length > 2 ? key(seg, 0) : fileName;
        checkUpToken(fields.get("token"), seg[1], key);
        if (data == null || key == null) {
            throw new Refused(400, "no file part");
        }
        Files.write(object(seg[1], key).toPath(), data);
        List<String> reply = new ArrayList<String>(Arrays.asList("key", key, "hash", md5Hex(data)));
        for (String name : new String[] {"persistentOps", "persistentNotifyUrl"}) {
            if (fields.containsKey(name)) {
                reply.addAll(Arrays.asList(name, fields.get(name)));
            }
        }
        replyJson(ex, json(reply.toArray(new String[0])));
    }

    // GET /download/{bucket}/{key}[?attname=][?e=&token=[&attname=]]
    private void download(HttpExchange ex, String[] seg, Map<String, String> q) throws Exception {
        if (q.containsKey("token")) {
            checkSignedUrl(ex, q);
        }
        File f = new File(new File(dataDir, seg[1]), key(seg, 0));
        if (!f.isFile()) {
            throw new Refused(404, "no such object");
        }
        if (q.containsKey("attname")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + q.get("attname") + "\"");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        OutputStream out = ex.getResponseBody();
        Files.copy(f.toPath(), out);
        out.close();
    }

    // GET /delete/{UrlSafeBase64("bucket:key")}?e=&token=
    private void delete(HttpExchange ex, String[] seg, Map<String, String> q) throws Exception {
        if (!q.containsKey("token")) {
            throw new Refused(401, "no token");
        }
        checkSignedUrl(ex, q);
        String entry = new String(Base64.getUrlDecoder().decode(seg[1]), StandardCharsets.UTF_8);
        int colon = entry.indexOf(':');
        File f = new File(new File(dataDir, entry.substring(0, colon)), entry.substring(colon + 1));
        if (!f.isFile() || !f.delete()) {
            throw new Refused(404, "no such object");
        }
        replyJson(ex, json("key", entry.substring(colon + 1)));
    }

    // POST /mkblk/{bucket}/{key}/{blockId}?token=, body = first slice
    private void mkblk(HttpExchange ex, String[] seg, Map<String, String> q, byte[] body) throws Exception {
        String blockId = seg[seg.length - 1];
        checkUpToken(q.get("token"), seg[1], key(seg, 1));
        File block = new File(staging(".blocks", seg[1], key(seg, 1)), blockId);
        Files.write(block.toPath(), body);
        replyJson(ex, "{\"blockId\":" + Integer.parseInt(blockId) + ",\"sliceId\":1}");
    }

    // POST /bput/{bucket}/{key}/{Base64(ctx JSON)}/{start}?token=, body = slice; the Base64 of the
    // ASCII ctx JSON holds no "/", so the key is all that stands between bucket and ctx.
    private void bput(HttpExchange ex, String[] seg, Map<String, String> q, byte[] body) throws Exception {
        checkUpToken(q.get("token"), seg[1], key(seg, 2));
        String ctx = new String(Base64.getDecoder().decode(seg[seg.length - 2]), StandardCharsets.UTF_8);
        File block = new File(staging(".blocks", seg[1], key(seg, 2)), jsonField(ctx, "blockId"));
        if (!block.isFile()) {
            throw new Refused(400, "no such block");
        }
        RandomAccessFile raf = new RandomAccessFile(block, "rw");
        try {
            raf.seek(Long.parseLong(seg[seg.length - 1]));
            raf.write(body);
        } finally {
            raf.close();
        }
        int sliceId = Integer.parseInt(jsonField(ctx, "sliceId"));
        replyJson(ex, ctx.replaceFirst("\"sliceId\":\\d+", "\"sliceId\":" + (sliceId + 1)));
    }

    // POST /mkfile/{bucket}/{key}?token=&fileSize=&md5=, form fileName
    private void mkfile(HttpExchange ex, String[] seg, Map<String, String> q) throws Exception {
        checkUpToken(q.get("token"), seg[1], key(seg, 0));
        File blocks = staging(".blocks", seg[1], key(seg, 0));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder blockMd5s = new StringBuilder();
        for (int id = 1; new File(blocks, String.valueOf(id)).isFile(); id++) {
            byte[] block = Files.readAllBytes(new File(blocks, String.valueOf(id)).toPath());
            joined.write(block);
            blockMd5s.append(md5Hex(block));
        }
        byte[] data = joined.toByteArray();
        if (!String.valueOf(data.length).equals(q.get("fileSize"))
                || !md5Hex(blockMd5s.toString().getBytes(StandardCharsets.UTF_8)).equals(q.get("md5"))) {
            throw new Refused(400, "fileSize or md5 does not match the blocks");
        }
        Files.write(object(seg[1], key(seg, 0)).toPath(), data);
        deleteTree(blocks);
        replyJson(ex, json("key", key(seg, 0), "hash", md5Hex(data)));
    }

    // POST /initUploadPart/{bucket}/{key}?token=&fileName=&fileSize=
    private void initUploadPart(HttpExchange ex, String[] seg, Map<String, String> q) throws Exception {
        checkUpToken(q.get("token"), seg[1], key(seg, 0));
        String uploadId = UUID.randomUUID().toString();
        Files.createDirectories(new File(new File(dataDir, ".parts"), uploadId).toPath());
        reply(ex, 200, "text/plain", uploadId.getBytes(StandardCharsets.UTF_8));
    }

    // POST /uploadPart/{bucket}/{key}?token=&uploadId=&partNumber=, body = part
    private void uploadPart(HttpExchange ex, String[] seg, Map<String, String> q, byte[] body) throws Exception {
        checkUpToken(q.get("token"), seg[1], key(seg, 0));
        File parts = uploadDir(q.get("uploadId"));
        Files.write(new File(parts, String.valueOf(Integer.parseInt(q.get("partNumber")))).toPath(), body);
        replyJson(ex, json("hash", md5Hex(body)));
    }

    // POST /completeUpload/{bucket}/{key}?token=&uploadId=&fileName=, form partMap
    private void completeUpload(HttpExchange ex, String[] seg, Map<String, String> q) throws Exception {
        checkUpToken(q.get("token"), seg[1], key(seg, 0));
        File parts = uploadDir(q.get("uploadId"));
        MessageDigest partMd5s = MessageDigest.getInstance("MD5");
        int n = 1;
        OutputStream out = new FileOutputStream(object(seg[1], key(seg, 0)));
        try {
            for (; new File(parts, String.valueOf(n)).isFile(); n++) {
                File part = new File(parts, String.valueOf(n));
                byte[] data = Files.readAllBytes(part.toPath());
                out.write(data);
                partMd5s.update(MessageDigest.getInstance("MD5").digest(data));
                part.delete();
            }
        } finally {
            out.close();
        }
        deleteTree(parts);
        replyJson(ex, json("key", key(seg, 0), "hash", hex(partMd5s.digest()) + "-" + (n - 1)));
    }

    private File uploadDir(String uploadId) throws Refused {
        File dir = new File(new File(dataDir, ".parts"), String.valueOf(uploadId));
        if (uploadId == null || uploadId.contains("/") || !dir.isDirectory()) {
            throw new Refused(400, "no such upload");
        }
        return dir;
    }

    // ---- token checks ----

    /** An upload token AK:SIGN:POLICY; a bucket given here must match the policy's scope. */
    private void checkUpToken(String token, String bucket, String key) throws Refused {
        if (token == null || token.isEmpty()) {
            throw new Refused(401, "no token");
        }
        String[] p = token.split(":");
        if (p.length != 3 || !p[0].equals(accessKey) || !signedBy(p[2], p[1])) {
            throw new Refused(401, "bad token");
        }
        String policy = new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8);
        checkDeadline(jsonField(policy, "deadline"));
        String scope = jsonField(policy, "scope");
        if (bucket != null && !bucket.equals(scope) && !(bucket + ":" + key).equals(scope)) {
            throw new Refused(401, "token scope " + scope + " does not cover " + bucket + ":" + key);
        }
    }

    /** A signed URL: ...?...e=DEADLINE&token=AK:SIGN, SIGN over "http://" + host + path + "?" + query before &token=. */
    private void checkSignedUrl(HttpExchange ex, Map<String, String> q) throws Refused {
        String rawQuery = ex.getRequestURI().getRawQuery();
        String signedText = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
                + "?" + rawQuery.substring(0, Math.max(0, rawQuery.indexOf("&token=")));
        String[] p = q.get("token").split(":");
        if (p.length != 2 || !p[0].equals(accessKey) || !signedBy(signedText, p[1])) {
            throw new Refused(401, "bad signature");
        }
        checkDeadline(q.get("e"));
    }

    private static void checkDeadline(String deadline) throws Refused {
        if (deadline == null || !deadline.matches("\\d+") || Long.parseLong(deadline) < System.currentTimeMillis() / 1000) {
            throw new Refused(401, "token expired");
        }
    }

    /** The SDK signs with Base64(SHA-1(secretKey)), the server form with the secret key itself. */
    private boolean signedBy(String text, String sign) {
        try {
            String sdkKey = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(secretKey.getBytes()));
            return sign.equals(hmac(sdkKey, text)) || sign.equals(hmac(secretKey, text));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- helpers ----

    private File object(String bucket, String key) throws IOException {
        File f = new File(new File(dataDir, bucket), key);
        Files.createDirectories(f.getParentFile().toPath());
        return f;
    }

    private File staging(String kind, String bucket, String key) throws IOException {
        File dir = new File(new File(new File(dataDir, kind), bucket), key);
        Files.createDirectories(dir.toPath());
        return dir;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** Multipart form parts as {name, filename, bytes}. */
    private static List<Object[]> multipart(String contentType, byte[] body) throws Refused {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!b.find()) {
            throw new Refused(400, "not a multipart form");
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Object[]> parts = new ArrayList<Object[]>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            parts.add(new Object[] {attribute(headers, "name"), attribute(headers, "filename"),
                    Arrays.copyOfRange(body, headersEnd + 4, next - 2)});
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] sought, int from) {
        outer:
        for (int i = from; i <= data.length - sought.length; i++) {
            for (int j = 0; j < sought.length; j++) {
                if (data[i + j] != sought[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** A string or number field of a flat JSON object; null when absent or null. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String json(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The key: the decoded segments after the bucket, less the trailing ones that follow it. */
    private static String key(String[] seg, int trailing) {
        StringBuilder sb = new StringBuilder(seg[2]);
        for (int i = 3; i < seg.length - trailing; i++) {
            sb.append('/').append(seg[i]);
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void replyJson(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
