/*
 * Stand-in for the Aliyun OSS service, which can't be had here (JDK only). It listens on
 * 127.0.0.1, keeps objects in memory by bucket and key, and answers the path-style requests the
 * OSS SDK sends: PUT /bucket/key, GET /bucket/key (also through a signed URL) and
 * HEAD /bucket/key?objectMeta.
 * Run: java stubs/oss/standin/OssStandIn.java PORT ACCESS_KEY_ID ACCESS_KEY_SECRET
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssStandIn {

    private record StoredObject(byte[] data, String etag, String lastModified) {
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final String accessKeyId;
    private final String accessKeySecret;
    private final HttpServer server;

    public OssStandIn(int port, String accessKeyId, String accessKeySecret) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        OssStandIn standIn = new OssStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OSS stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The path is "/bucket/key", decoded, which is also the resource a signature covers.
            String resource = exchange.getRequestURI().getPath();
            StoredObject object = objects.get(resource);
            switch (exchange.getRequestMethod()) {
                // Any PUT is stored without checking credentials and under any bucket name. OSS,
                // by contrast, rejects unsigned writes and answers NoSuchBucket for a bucket that
                // does not exist.
                case "PUT" -> {
                    byte[] data = exchange.getRequestBody().readAllBytes();
                    String etag = "\"" + HexFormat.of().withUpperCase().formatHex(md5(data)) + "\"";
                    String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
                    objects.put(resource, new StoredObject(data, etag, lastModified));
                    exchange.getResponseHeaders().set("ETag", etag);
                    exchange.sendResponseHeaders(200, -1);
                }
                case "HEAD" -> {
                    if (object != null) {
                        exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
                        exchange.getResponseHeaders().set("ETag", object.etag());
                        exchange.getResponseHeaders().set("Last-Modified", object.lastModified());
                    }
                    exchange.sendResponseHeaders(object == null ? 404 : 200, -1);
                }
                case "GET" -> {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    // A GET without these parameters is served to anyone, and an Authorization
                    // header is never checked. OSS, by contrast, denies anonymous reads of private
                    // objects and verifies header signatures.
                    boolean signed = query.containsKey("OSSAccessKeyId") || query.containsKey("Expires")
                            || query.containsKey("Signature");
                    if (signed && !validSignature(resource, query)) {
                        error(exchange, 403, "AccessDenied", "The signed URL is not valid or has expired.");
                    } else if (object == null) {
                        error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    } else {
                        exchange.getResponseHeaders().set("ETag", object.etag());
                        exchange.getResponseHeaders().set("Last-Modified", object.lastModified());
                        exchange.sendResponseHeaders(200, object.data().length == 0 ? -1 : object.data().length);
                        exchange.getResponseBody().write(object.data());
                    }
                }
                // DELETE, POST and other methods get 405 here, while OSS supports DELETE on
                // objects.
                default -> error(exchange, 405, "MethodNotAllowed", "The method is not allowed.");
            }
        }
    }

    private boolean validSignature(String resource, Map<String, String> query) {
        String expires = query.getOrDefault("Expires", "");
        if (!accessKeyId.equals(query.get("OSSAccessKeyId")) || !expires.matches("\\d+")
                || Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(("GET\n\n\n" + expires + "\n" + resource).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(expected).equals(query.get("Signature"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
