/*
 * Local stand-in for the three remote services the app talks to, which cannot be reached here:
 *  - the app backend (/api/...: ad/channel config, accounts, VIP prices and purchase, feedback),
 *    answering form POSTs with JSON {"code":200,...};
 *  - the Baidu-style OCR service (/oauth/2.0/token, /rest/2.0/ocr/v1/accurate_basic), which
 *    really recognises text by running Debian's tesseract (chi_sim+eng);
 *  - Aliyun OSS object storage as used by oss-android-sdk 2.9.5: PUT/GET/HEAD of objects,
 *    path style (/bucket/key, what the SDK sends for an IP endpoint) or virtual-host style
 *    (Host: bucket.oss-xx.aliyuncs.com), with ETag and CRC-64/ECMA-182 headers the SDK checks.
 * Static data (configs, VIP products) comes from data.json; everything else lives in memory per
 * instance, uploaded objects as files in a temp directory. JDK + Gson only, Java 8 source.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

public final class StubServer {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RND = new SecureRandom();
    private static final String CJK = "[\\u2E80-\\u9FFF\\uF900-\\uFAFF\\uFF00-\\uFFEF]";

    /** One stored OSS object: its file plus the headers OSS would report for it. */
    private static final class Obj {
        File file; String etag; String crc; long mtime;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File tmpDir;
    private final Map<String, JsonObject> configs = new HashMap<String, JsonObject>();
    private final JsonArray products;
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>(); // username -> user (+password)
    private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Obj> objects = new ConcurrentHashMap<String, Obj>(); // bucket + "\n" + key
    private int fileSeq;

    private StubServer(int port, File dataFile) throws IOException {
        JsonObject data;
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("configs").entrySet())
            configs.put(e.getKey(), e.getValue().getAsJsonObject());
        products = data.getAsJsonArray("vipPrices");
        tmpDir = Files.createTempDirectory("stubserver").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { dispatch(ex); }
        });
    }

    public static StubServer start(int port, File dataFile) throws IOException {
        StubServer s = new StubServer(port, dataFile);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        File[] files = tmpDir.listFiles();
        if (files != null) for (File f : files) f.delete();
        tmpDir.delete();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        File data = new File(args.length > 1 ? args[1] : "stubs/stubserver/data.json");
        StubServer s = start(port, data);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---------------------------------------------------------------- test hooks

    public synchronized void putConfig(String key, Map<String, String> obj, int closeAd, int vacation) {
        JsonObject c = new JsonObject();
        c.add("obj", GSON.toJsonTree(obj));
        c.addProperty("closeAd", closeAd);
        c.addProperty("vacation", vacation);
        configs.put(key, c);
    }

    public synchronized void setVip(String username, boolean vip) {
        JsonObject u = users.get(username);
        if (u != null) u.addProperty("isVip", vip ? 1 : 0);
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    /** The file holding a stored object, or null if nothing was put under (bucket, key). */
    public File objectFile(String bucket, String key) {
        Obj o = objects.get(bucket + "\n" + key);
        return o == null ? null : o.file;
    }

    // ---------------------------------------------------------------- routing

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            boolean ossHost = host.matches("[^.]+\\.oss-[^.]+\\..*aliyun(cs|-inc)?\\.com");
            if (!ossHost && path.startsWith("/api/") && method.equals("POST")) {
                Map<String, String> f = form(ex);
                JsonObject resp;
                synchronized (this) { resp = backend(path.substring(5), f); }
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(resp).getBytes(StandardCharsets.UTF_8));
            } else if (!ossHost && path.equals("/oauth/2.0/token")) {
                token(ex, form(ex));
            } else if (!ossHost && path.equals("/rest/2.0/ocr/v1/accurate_basic") && method.equals("POST")) {
                ocr(ex, form(ex));
            } else {
                oss(ex, method, ossHost ? host.substring(0, host.indexOf('.')) : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- backend (/api/*)

    private JsonObject backend(String op, Map<String, String> f) {
        String name = f.get("username");
        JsonObject u = name == null ? null : users.get(name);
        if (op.equals("queryConfigByKey")) {
            JsonObject c = configs.get(f.get("key"));
            if (c == null) return result(0, "配置不存在", null);
            JsonObject r = result(200, "", c.get("obj"));
            r.add("closeAd", c.get("closeAd"));
            r.add("vacation", c.get("vacation"));
            return r;
        } else if (op.equals("queryVipPriceByKey")) {
            JsonArray list = new JsonArray();
            for (JsonElement p : products) {   // a product matches on its key or its appName
                JsonObject o = p.getAsJsonObject();
                if (o.get("key").getAsString().equals(f.get("key")) || o.get("appName").getAsString().equals(f.get("key")))
                    list.add(o);
            }
            return list.size() == 0 ? result(0, "配置不存在", null) : result(200, "", list);
        } else if (op.equals("doRegister")) {
            if (empty(name) || empty(f.get("pwd"))) return result(0, "账号或密码不能为空", null);
            if (u != null) return result(1, "账号已存在", null);
            u = new JsonObject();
            u.addProperty("appid", f.get("appid"));
            u.addProperty("username", name);
            u.addProperty("password", f.get("pwd"));
            u.addProperty("loginType", f.get("loginType"));
            u.addProperty("nickName", empty(f.get("nickName")) ? name : f.get("nickName"));
            u.addProperty("isVip", 0);
            u.addProperty("createDate", now("yyyy-MM-dd HH:mm:ss"));
            users.put(name, u);
            return result(200, "注册成功", publicUser(u));
        } else if (op.equals("dologin")) {
            if (u == null) return result(0, "账号不存在", null);
            if (!u.get("password").getAsString().equals(f.get("pwd"))) return result(0, "密码错误", null);
            return result(200, "登录成功", publicUser(u));
        } else if (op.equals("updatePsw")) {
            if (u == null) return result(0, "账号不存在", null);
            if (!u.get("password").getAsString().equals(f.get("oldPsw"))) return result(0, "旧密码错误", null);
            if (empty(f.get("newPsw"))) return result(0, "新密码不能为空", null);
            u.addProperty("password", f.get("newPsw"));
            u.addProperty("updateDate", now("yyyy-MM-dd HH:mm:ss"));
            return result(200, "修改成功", publicUser(u));
        } else if (op.equals("updateVip")) {
            if (u == null || !u.get("password").getAsString().equals(f.get("psw"))) return result(0, "账号或密码错误", null);
            u.addProperty("isVip", 1);
            u.addProperty("vipType", f.get("vipType"));
            u.addProperty("orderNo", f.get("orderNo"));
            u.addProperty("updateDate", now("yyyy-MM-dd HH:mm:ss"));
            return result(200, "开通成功", publicUser(u));
        } else if (op.equals("saveContact")) {
            if (empty(f.get("content"))) return result(0, "反馈内容不能为空", null);
            Map<String, String> kept = new LinkedHashMap<String, String>(f);
            kept.put("createDate", now("yyyy-MM-dd HH:mm:ss"));
            feedback.add(Collections.unmodifiableMap(kept));
            return result(200, "提交成功", null);
        }
        return result(404, "接口不存在", null);
    }

    private static JsonObject result(int code, String msg, JsonElement obj) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (obj != null) r.add("obj", obj);
        return r;
    }

    /** The user as the app's User model reads it; the password is left out (the app fills it in). */
    private static JsonObject publicUser(JsonObject u) {
        JsonObject c = u.deepCopy();
        c.remove("password");
        return c;
    }

    // ---------------------------------------------------------------- OCR (Baidu style)

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        JsonObject r = new JsonObject();
        int status = 200;
        if (!"client_credentials".equals(f.get("grant_type"))) {   // client_id/secret are placeholders: not checked
            status = 400;
            r.addProperty("error", "unsupported_grant_type");
            r.addProperty("error_description", "The authorization grant type is not supported");
        } else {
            String t = "24." + hex(16) + ".2592000." + (System.currentTimeMillis() / 1000) + ".282335-" + RND.nextInt(100000000);
            tokens.add(t);
            r.addProperty("access_token", t);
            r.addProperty("expires_in", 2592000);
        }
        send(ex, status, "application/json;charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private void ocr(HttpExchange ex, Map<String, String> f) throws Exception {
        JsonObject r = new JsonObject();
        List<String> lines = null;
        if (f.get("access_token") == null || !tokens.contains(f.get("access_token"))) {
            r.addProperty("error_code", 110);
            r.addProperty("error_msg", "Access token invalid or no longer valid");
        } else if (empty(f.get("image"))) {
            r.addProperty("error_code", 216101);
            r.addProperty("error_msg", "not enough param");
        } else if ((lines = tesseract(f.get("image"))) == null) {
            r.addProperty("error_code", 216201);
            r.addProperty("error_msg", "image format error");
        } else {
            JsonArray words = new JsonArray();
            for (String l : lines) {
                JsonObject w = new JsonObject();
                w.addProperty("words", l);
                words.add(w);
            }
            r.add("words_result", words);
            r.addProperty("words_result_num", lines.size());
        }
        r.addProperty("log_id", RND.nextLong() & Long.MAX_VALUE);
        send(ex, 200, "application/json;charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes the Base64 image and runs tesseract on it; null if undecodable or unreadable. */
    private List<String> tesseract(String base64) throws Exception {
        byte[] img;
        try {
            img = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (img.length == 0) return null;
        File in = File.createTempFile("ocr", ".img", tmpDir), err = new File(in.getPath() + ".err");
        try {
            Files.write(in.toPath(), img);
            Process p = new ProcessBuilder(System.getProperty("stubserver.tesseract", "/usr/bin/tesseract"),
                    in.getPath(), "stdout", "-l", "chi_sim+eng").redirectError(err).start();
            byte[] out = readAll(p.getInputStream());
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            if (p.isAlive() || p.exitValue() != 0) return null;
            List<String> lines = new ArrayList<String>();
            for (String l : new String(out, StandardCharsets.UTF_8).split("\n")) {
                l = l.trim().replaceAll("(?<=" + CJK + ")\\s+(?=" + CJK + ")", "");
                if (!l.isEmpty()) lines.add(l);
            }
            return lines;
        } finally {
            in.delete();
            err.delete();
        }
    }

    // ---------------------------------------------------------------- OSS

    /** bucket is set for virtual-host style requests; otherwise the first path segment is the bucket. */
    private void oss(HttpExchange ex, String method, String bucket) throws Exception {
        String raw = ex.getRequestURI().getRawPath().substring(1);
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String key = raw;
        if (bucket == null) {
            int slash = raw.indexOf('/');
            bucket = slash < 0 ? raw : raw.substring(0, slash);
            key = slash < 0 ? "" : raw.substring(slash + 1);
        }
        bucket = pathDecode(bucket);
        key = pathDecode(key);
        String expires = q.get("Expires");   // presigned URL: signature not checked, expiry is
        if (expires != null && (!expires.matches("\\d{1,18}") || Long.parseLong(expires) < System.currentTimeMillis() / 1000)) {
            ossError(ex, 403, "AccessDenied", "Request has expired.", key);
        } else if (method.equals("PUT") && !key.isEmpty()) {
            byte[] body = readAll(ex.getRequestBody());
            Obj o = new Obj();
            o.etag = toHex(MessageDigest.getInstance("MD5").digest(body));
            String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(fromHex(o.etag)))) {
                ossError(ex, 400, "InvalidDigest", "The Content-MD5 you specified is not valid.", key);
                return;
            }
            o.crc = Long.toUnsignedString(crc64(body));
            o.mtime = System.currentTimeMillis();
            synchronized (this) { o.file = new File(tmpDir, "obj-" + (++fileSeq)); }
            Files.write(o.file.toPath(), body);
            Obj old = objects.put(bucket + "\n" + key, o);
            if (old != null) old.file.delete();
            ossHeaders(ex, o);
            header(ex, "Content-MD5", Base64.getEncoder().encodeToString(fromHex(o.etag)));
            send(ex, 200, null, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Obj o = objects.get(bucket + "\n" + key);
            if (o == null && !raw.isEmpty()) o = findKey(pathDecode(raw)); // bucket-less URL (CNAME-style presign)
            if (o == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            ossHeaders(ex, o);
            header(ex, "Last-Modified", httpDate(o.mtime));
            send(ex, 200, "application/octet-stream", method.equals("HEAD") ? null : Files.readAllBytes(o.file.toPath()));
        } else {
            ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
    }

    private Obj findKey(String key) {
        for (Map.Entry<String, Obj> e : objects.entrySet())
            if (e.getKey().endsWith("\n" + key)) return e.getValue();
        return null;
    }

    private static void ossHeaders(HttpExchange ex, Obj o) {
        header(ex, "ETag", "\"" + o.etag + "\"");
        header(ex, "x-oss-hash-crc64ecma", o.crc);
    }

    /**
     * Sets a header keeping the name's exact case: the OSS SDK copies response headers into a
     * case-sensitive HashMap and looks up "ETag", "x-oss-hash-crc64ecma"... Headers.set() would
     * send "Etag"; Headers.putAll() keeps the case on JDK 8-17 (newer JDKs normalize it too).
     */
    private static void header(HttpExchange ex, String name, String value) {
        ex.getResponseHeaders().putAll(Collections.singletonMap(name, Collections.singletonList(value)));
    }

    private static void ossError(HttpExchange ex, int status, String code, String msg, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + msg
                + "</Message>\n  <RequestId>" + requestId(ex) + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n"
                + (key.isEmpty() ? "" : "  <Key>" + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key>\n") + "</Error>\n";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String requestId(HttpExchange ex) {
        for (Map.Entry<String, List<String>> e : ex.getResponseHeaders().entrySet())
            if (e.getKey().equalsIgnoreCase("x-oss-request-id")) return e.getValue().get(0);
        String id = hex(12).toUpperCase();
        header(ex, "x-oss-request-id", id);
        return id;
    }

    /** CRC-64/ECMA-182 as OSS computes it (reflected poly 0xC96C5795D7870F42, init and xorout ~0). */
    static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
        }
        return ~crc;
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Query parameters merged with a url-encoded form body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = parse(ex.getRequestURI().getRawQuery());
        if (!ex.getRequestMethod().equals("GET")) m.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        return m;
    }

    private static Map<String, String> parse(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s != null) for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Percent-decoding of a path ('+' stays '+'). */
    private static String pathDecode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    /** Sends status, request-id header and the body (null: headers only); HttpServer adds Date. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) header(ex, "Content-Type", type);
        requestId(ex);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return toHex(b).toLowerCase(); }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
