// Replacement for the app server and for qiniu's upload service, which can't be had here:
// one HTTP server on 127.0.0.1, port chosen at start, storing uploads in a folder.
//   GET /upload/token?type=T  the app server's upload token for a type (bucket) it serves
//   POST /                    qiniu's form upload (multipart token, key, file); the SDK reaches it
//                             as http://upload.qiniu.com/ through the JVM's http proxy properties
//   GET /files/<key>          a stored file
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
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

public class AppServer {

    private static final String ACCESS_KEY = "local";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final byte[] secretKey = new byte[20];
    private final File dir;
    private final List<String> types;
    private final HttpServer http;

    /** Serves upload tokens for the given types, stores uploads in dir. */
    public AppServer(File dir, String... types) throws IOException {
        new SecureRandom().nextBytes(secretKey);
        this.dir = dir;
        this.types = Arrays.asList(types);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/upload/token", this::token);
        http.createContext("/files/", this::file);
        http.createContext("/", this::upload);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String type = query != null && query.startsWith("type=") ? query.substring(5) : "";
        JsonObject body = new JsonObject();
        if (!types.contains(type)) {
            body.addProperty("flag", "N");
            body.addProperty("msg", "不支持的上传类型：" + type);
        } else {
            JsonObject policy = new JsonObject();
            policy.addProperty("scope", type);
            policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
            String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject data = new JsonObject();
            data.addProperty("url", "http://" + http.getAddress().getHostString() + ":" + getPort() + "/files");
            data.addProperty("token", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded);
            body.addProperty("flag", "Y");
            body.addProperty("msg", "成功");
            body.add("data", data);
        }
        reply(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> form = b < 0 ? new HashMap<>() : multipart(ex.getRequestBody().readAllBytes(), type.substring(b + 9));
        byte[] key = form.get("key");
        byte[] file = form.get("file");
        if (!"POST".equals(ex.getRequestMethod()) || key == null || file == null) {
            reply(ex, 400, "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!validToken(new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8))) {
            reply(ex, 401, "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every type shares the one folder, and the token's scope is never read, so a key is
        // stored the same whatever bucket the token names, and an existing file under that key is
        // overwritten. qiniu keeps each bucket apart, and for a scope that names only the bucket
        // it refuses a key that already exists.
        Files.write(new File(dir, new String(key, StandardCharsets.UTF_8)).toPath(), file);
        JsonObject body = new JsonObject();
        body.addProperty("key", new String(key, StandardCharsets.UTF_8));
        body.addProperty("hash", etag(file));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
        if (f.isFile()) {
            reply(ex, 200, Files.readAllBytes(f.toPath()));
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    private boolean validToken(String token) {
        String[] parts = token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0])
                || !MessageDigest.isEqual(sign(parts[2]).getBytes(StandardCharsets.UTF_8), parts[1].getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        return new JsonParser().parse(policy).getAsJsonObject().get("deadline").getAsLong() > System.currentTimeMillis() / 1000;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** qiniu's hash of a file up to 4 MB: 0x16 followed by its SHA-1, url-safe base64. */
    private static String etag(byte[] data) {
        try {
            byte[] hash = new byte[21];
            hash[0] = 0x16;
            System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, hash, 1, 20);
            return b64(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0 && at + delimiter.length < all.length && all[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            at = indexOf(all, delimiter, head);
            if (at < 0) {
                break;
            }
            Matcher m = PART_NAME.matcher(new String(all, start, head - start, StandardCharsets.UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(all, head + 4, at));
            }
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
