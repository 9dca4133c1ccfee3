/*
 * Local stand-in for the services the app uses, which cannot be reached here:
 *  - the app backend: /api/* form POSTs (configs, accounts, VIP, feedback) answered with JSON;
 *  - Baidu OCR: /oauth/2.0/token, /rest/2.0/ocr/v1/accurate_basic, read by Debian's tesseract;
 *  - Aliyun OSS as oss-android-sdk 2.9.5 drives it: PUT/GET/HEAD of objects with the ETag and
 *    CRC-64 headers the SDK checks; presigned URLs (signature ignored, Expires enforced).
 * data.json holds configs and VIP products; other state is in memory per instance, objects are
 * files in a temp directory. JDK (com.sun.net.httpserver) + Gson, Java 8.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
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

    private final HttpServer http;       // on a private port, fed by relay()
    private final ServerSocket front;    // the public port
    private Thread acceptor;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final File tmpDir;
    private final Map<String, JsonObject> configs = new HashMap<>();
    private final JsonArray products;
    private final Map<String, JsonObject> users = new HashMap<>(); // username -> user incl. password
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, File> objects = new ConcurrentHashMap<>(); // bucket + "\n" + key -> content

    private StubServer(int port, File dataFile) throws IOException {
        JsonObject data;
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("configs").entrySet())
            configs.put(e.getKey(), e.getValue().getAsJsonObject());
        products = data.getAsJsonArray("vipPrices");
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        tmpDir = Files.createTempDirectory("stubserver").toFile();
    }

    public static StubServer start(int port, File dataFile) throws IOException {
        StubServer s = new StubServer(port, dataFile);
        s.http.start();
        s.acceptor = new Thread(() -> {
            while (!s.front.isClosed()) {
                try {
                    Socket c = s.front.accept();
                    s.pool.execute(() -> s.relay(c));
                } catch (IOException closedByStop) { }
            }
        }, "stubserver-accept");
        s.acceptor.setDaemon(true);
        s.acceptor.start();
        return s;
    }

    public void stop() {
        try { front.close(); } catch (IOException ignored) { }
        // The port is free only once the thread blocked in accept() has let go of it.
        try { acceptor.join(2000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        http.stop(0);
        pool.shutdownNow();
        File[] files = tmpDir.listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        tmpDir.delete();
    }

    public int port() { return front.getLocalPort(); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80,
                new File(args.length > 1 ? args[1] : "stubs/stubserver/data.json"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));   // e.g. on kill: remove the temp files
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/");
    }

    public synchronized void putConfig(String key, Map<String, String> obj, int closeAd, int vacation) {
        configs.put(key, json("obj", obj, "closeAd", closeAd, "vacation", vacation));
    }

    public synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

    /** The file of the object put under (bucket, key), or under key without bucket; null if none. */
    public File objectFile(String bucket, String key) { return find(bucket, key, null); }

    /**
     * Hands a connection to the HttpServer, which cannot route the "//key" the OSS SDK requests
     * for an IP endpoint ("key" parses as an authority): it becomes "/_/key". "Connection: close"
     * keeps the client from reusing the connection for a request not rewritten.
     */
    private void relay(Socket c) {
        try (Socket client = c; Socket s = new Socket("127.0.0.1", http.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.write(b);
            String[] rl = line.toString("ISO-8859-1").split(" ", 3);
            if (rl.length < 3) return;
            if (rl[1].startsWith("//")) rl[1] = "/_/" + rl[1].substring(2);
            OutputStream out = s.getOutputStream();
            out.write((String.join(" ", rl) + "\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> copy(in, out));
            copy(s.getInputStream(), client.getOutputStream());
        } catch (IOException ignored) { }
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; out.flush()) out.write(buf, 0, n);
        } catch (IOException ignored) { }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            // Host "bucket.oss-xx.aliyuncs.com": virtual-host style, or an IP endpoint's ipWithHeader
            if (host.matches("[^.]+\\.oss-[^.]+\\..*aliyun(cs|-inc)?\\.com")) {
                oss(ex, host.substring(0, host.indexOf('.')));
            } else if (path.startsWith("/api/")) {
                Map<String, String> f = form(ex);
                JsonObject r;
                synchronized (this) { r = backend(path.substring(5), f); }
                sendJson(ex, 200, r);
            } else if (path.equals("/oauth/2.0/token")) {
                token(ex, form(ex));
            } else if (path.equals("/rest/2.0/ocr/v1/accurate_basic")) {
                ocr(ex, form(ex));
            } else {
                oss(ex, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- backend

    private JsonObject backend(String op, Map<String, String> f) {
        String name = f.get("username"), key = f.get("key");
        JsonObject u = name == null ? null : users.get(name);
        switch (op) {
            case "queryConfigByKey":
                JsonObject c = configs.get(key);
                return c == null ? result(0, "配置不存在", null) : json("code", 200, "msg", "", "obj", c.get("obj"),
                        "closeAd", c.get("closeAd"), "vacation", c.get("vacation"));
            case "queryVipPriceByKey":
                JsonArray list = new JsonArray();
                for (JsonElement p : products)   // a product matches on its key or its appName
                    if (key != null && (key.equals(str(p, "key")) || key.equals(str(p, "appName")))) list.add(p);
                return list.size() == 0 ? result(0, "配置不存在", null) : result(200, "", list);
            case "doRegister":
                if (empty(name) || empty(f.get("pwd"))) return result(0, "账号或密码不能为空", null);
                if (u != null) return result(1, "账号已存在", null);
                users.put(name, u = json("appid", f.get("appid"), "username", name, "password", f.get("pwd"),
                        "loginType", f.get("loginType"), "nickName", empty(f.get("nickName")) ? name : f.get("nickName"),
                        "isVip", 0, "createDate", now()));
                return result(200, "注册成功", u);
            case "dologin":
                if (u == null) return result(0, "账号不存在", null);
                return str(u, "password").equals(f.get("pwd")) ? result(200, "登录成功", u) : result(0, "密码错误", null);
            case "updatePsw":
                if (u == null) return result(0, "账号不存在", null);
                if (!str(u, "password").equals(f.get("oldPsw"))) return result(0, "旧密码错误", null);
                if (empty(f.get("newPsw"))) return result(0, "新密码不能为空", null);
                u.addProperty("password", f.get("newPsw"));
                u.addProperty("updateDate", now());
                return result(200, "修改成功", u);
            case "updateVip":
                if (u == null || !str(u, "password").equals(f.get("psw"))) return result(0, "账号或密码错误", null);
                u.addProperty("isVip", 1);
                u.addProperty("vipType", f.get("vipType"));
                u.addProperty("orderNo", f.get("orderNo"));
                u.addProperty("updateDate", now());
                return result(200, "开通成功", u);
            case "saveContact":
                if (empty(f.get("content"))) return result(0, "反馈内容不能为空", null);
                Map<String, String> kept = new LinkedHashMap<>(f);
                kept.put("createDate", now());
                feedback.add(Collections.unmodifiableMap(kept));
                return result(200, "提交成功", null);
            default:
                return result(404, "接口不存在", null);
        }
    }

    /** A backend answer; a user in it goes out without the password (the app sets its own). */
    private static JsonObject result(int code, String msg, JsonElement obj) {
        JsonObject r = json("code", code, "msg", msg, "obj", obj);   // json() copies obj
        if (obj instanceof JsonObject) r.getAsJsonObject("obj").remove("password");
        return r;
    }

    // ---- OCR

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!"client_credentials".equals(f.get("grant_type"))) {   // client_id/secret: placeholders, not checked
            sendJson(ex, 400, json("error", "unsupported_grant_type",
                    "error_description", "The authorization grant type is not supported"));
            return;
        }
        String t = "24." + hex(16).toLowerCase() + ".2592000." + System.currentTimeMillis() / 1000
                + ".282335-" + RND.nextInt(99999999);
        tokens.add(t);
        sendJson(ex, 200, json("access_token", t, "expires_in", 2592000));
    }

    private void ocr(HttpExchange ex, Map<String, String> f) throws Exception {
        JsonObject r;
        List<String> lines = null;
        // Tokens never expire here, although expires_in says 30 days, as Baidu's tokens do.
        if (!tokens.contains(String.valueOf(f.get("access_token")))) {
            r = json("error_code", 110, "error_msg", "Access token invalid or no longer valid");
        } else if (empty(f.get("image"))) {
            r = json("error_code", 216101, "error_msg", "not enough param");
        } else if ((lines = tesseract(f.get("image"))) == null) {
            r = json("error_code", 216201, "error_msg", "image format error");
        } else {
            JsonArray words = new JsonArray();
            for (String l : lines) words.add(json("words", l));
            r = json("words_result", words, "words_result_num", lines.size());
        }
        r.addProperty("log_id", RND.nextLong() & Long.MAX_VALUE);
        sendJson(ex, 200, r);
    }

    /** The non-blank lines tesseract reads in the Base64 image; null if undecodable or unreadable. */
    private List<String> tesseract(String base64) throws Exception {
        byte[] img;
        try {
            img = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));   // Android's Base64.DEFAULT wraps lines
        } catch (IllegalArgumentException e) {
            return null;
        }
        File in = File.createTempFile("ocr", ".img", tmpDir), err = new File(in + ".err");
        try {
            Files.write(in.toPath(), img);
            Process p = new ProcessBuilder("/usr/bin/tesseract", in.getPath(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(err).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            if (p.isAlive() || p.exitValue() != 0) return null;
            List<String> lines = new ArrayList<>();
            for (String l : out.split("\n")) {   // tesseract spaces out CJK characters: join them again
                l = l.trim().replaceAll("(?<=" + CJK + ")\\s+(?=" + CJK + ")", "");
                if (!l.isEmpty()) lines.add(l);
            }
            return lines;
        } finally {
            in.delete();
            err.delete();
        }
    }

    // ---- OSS

    /**
     * hostBucket: the bucket named by the Host header, if any. Otherwise "/bucket/key" is path
     * style, while "/key" and "/_/key" (relay()'s rewrite of "//key") have no bucket: "" is used.
     */
    private void oss(HttpExchange ex, String hostBucket) throws Exception {
        String raw = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        boolean noBucket = raw.startsWith("/_/");
        String whole = URLDecoder.decode(raw.substring(noBucket ? 3 : 1).replace("+", "%2B"), "UTF-8");
        String bucket = hostBucket, key = whole;
        if (bucket == null) {
            int slash = whole.indexOf('/');
            bucket = noBucket || slash < 0 ? "" : whole.substring(0, slash);
            if (!bucket.isEmpty()) key = whole.substring(slash + 1);
        }
        String expires = parse(ex.getRequestURI().getRawQuery()).get("Expires");
        if (expires != null && (!expires.matches("\\d{1,18}") || Long.parseLong(expires) < System.currentTimeMillis() / 1000)) {
            ossError(ex, 403, "AccessDenied", "Request has expired.", key);
        } else if (method.equals("PUT") && !key.isEmpty()) {
            // Content-MD5 is not checked here; OSS rejects a body that does not match it.
            byte[] body = readAll(ex.getRequestBody());
            File file = File.createTempFile("obj", "", tmpDir);
            Files.write(file.toPath(), body);
            File old = objects.put(bucket + "\n" + key, file);
            if (old != null) old.delete();
            ossHeaders(ex, body);
            send(ex, 200, null, null);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            File file = find(bucket, key, hostBucket == null ? whole : null);
            if (file == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            // Range is ignored: the whole object goes out with 200, where OSS answers a range with
            // 206.
            byte[] body = Files.readAllBytes(file.toPath());
            ossHeaders(ex, body);
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
            header(ex, "Last-Modified", rfc822.format(new Date(file.lastModified())));
            // Content-Type is always application/octet-stream, not the type stored at upload as in
            // OSS.
            send(ex, 200, "application/octet-stream", method.equals("HEAD") ? null : body);
        } else {
            // A PUT without key, which creates a bucket in OSS, and DELETE, POST and all other
            // methods give 405 here.
            ossError(ex, 405, "MethodNotAllowed", "Method not allowed.", key);
        }
    }

    /**
     * The object at (bucket, key), else one put without bucket; else, if anyKey is given (the
     * request did not name the bucket in Host, e.g. a presigned URL), one under anyKey in any bucket.
     */
    private File find(String bucket, String key, String anyKey) {
        File f = objects.get(bucket + "\n" + key);
        // Unlike OSS, where an object lives in one bucket only, an object put without bucket is
        // found whatever bucket is asked for.
        if (f == null) f = objects.get("\n" + (anyKey == null ? key : anyKey));
        if (anyKey != null) for (Map.Entry<String, File> e : objects.entrySet())
            if (f == null && e.getKey().endsWith("\n" + anyKey)) f = e.getValue();
        return f;
    }

    /** ETag (upper-case MD5) and the CRC-64 the SDK compares with its own (setCheckCRC64). */
    private static void ossHeaders(HttpExchange ex, byte[] body) throws Exception {
        header(ex, "ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        header(ex, "x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
    }

    private static void ossError(HttpExchange ex, int status, String code, String msg, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + msg
                + "</Message>\n  <RequestId>" + requestId(ex) + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <Key>"
                + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key>\n</Error>\n";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** CRC-64/ECMA-182 as OSS and the SDK's CRC64 class compute it (reflected, init and xorout ~0). */
    static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
        }
        return ~crc;
    }

    // ---- HTTP helpers

    /** Query parameters merged with a url-encoded form body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = parse(ex.getRequestURI().getRawQuery());
        m.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        return m;
    }

    private static Map<String, String> parse(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /**
     * Sets a header in this exact case, as the OSS SDK looks up "ETag", "x-oss-hash-crc64ecma"...
     * case-sensitively; Headers.set() would send "Etag". putAll() keeps the case up to JDK 17.
     */
    private static void header(HttpExchange ex, String name, String value) {
        ex.getResponseHeaders().putAll(Collections.singletonMap(name, Collections.singletonList(value)));
    }

    private static String requestId(HttpExchange ex) {
        for (Map.Entry<String, List<String>> e : ex.getResponseHeaders().entrySet())
            if (e.getKey().equalsIgnoreCase("x-oss-request-id")) return e.getValue().get(0);
        String id = hex(12);
        header(ex, "x-oss-request-id", id);
        return id;
    }

    /** A JSON object from name/value pairs; null values are left out of the output. */
    private static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String str(JsonElement o, String name) { return o.getAsJsonObject().get(name).getAsString(); }

    private static void sendJson(HttpExchange ex, int status, JsonObject r) throws IOException {
        send(ex, status, "application/json;charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the status, a request id and the body (null: none); HttpServer adds Date. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) header(ex, "Content-Type", type);
        if ("close".equals(ex.getRequestHeaders().getFirst("Connection"))) header(ex, "Connection", "close");
        requestId(ex);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return hex(b); }

    private static String hex(byte[] b) { return String.format("%0" + 2 * b.length + "X", new BigInteger(1, b)); }
}
