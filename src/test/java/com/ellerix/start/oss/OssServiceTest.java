/*
 * Runs the auto-configured OssService against an in-memory OssStandIn HTTP server on a loopback
 * port, then reads each object back over plain HTTP. Every upload, URL and read call is tried
 * twice: once relying on the default bucket from oss.bucket-name, and once with an explicit second
 * bucket. Around every test the SDK's idle-connection registry is counted, so any OSS client a
 * call opens must be shut down before the call returns.
 */
package com.ellerix.start.oss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.comm.IdleConnectionReaper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import standin.OssStandIn;

/**
 * The key id and secret must match those handed to OssStandIn in standIn(). Otherwise its
 * signature check rejects every signed URL with 403.
 */
@SpringBootTest(classes = OssServiceTest.App.class, properties = {"oss.access-key-id=test-id",
        "oss.access-key-secret=test-secret", "oss.bucket-name=default-bucket"})
class OssServiceTest {

    // The server keys objects by "/bucket/key". So the same key here and in default-bucket holds
    // separate content.
    static final String OTHER = "other-bucket";

    // Set once by standIn() and read by stored() to build path-style object URLs.
    static String endpoint;

    @SpringBootConfiguration
    @EnableOSSAutoConfiguration
    static class App {
    }

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS pick a free port. The server starts inside its constructor, so port()
        // is known before the context resolves oss.endpoint.
        endpoint = "http://127.0.0.1:" + new OssStandIn(0, "test-id", "test-secret").port();
        registry.add("oss.endpoint", () -> endpoint);
    }

    @Autowired
    OssService ossService;

    int clients;

    @BeforeEach
    void countClients() {
        // Taken after the context and its bean's OSSClient already exist. That client is therefore
        // part of the baseline, and only clients created during the test move the count.
        clients = IdleConnectionReaper.size();
    }

    @AfterEach
    void everyClientIsShutDown() {
        // An unchanged count means every connection manager registered with IdleConnectionReaper
        // during the test was removed again, which happens when its client is shut down.
        assertThat(IdleConnectionReaper.size()).isEqualTo(clients);
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String stored(String bucket, String key) throws IOException {
        // Plain GET with no signature parameters. OssStandIn checks a signature only when
        // OSSAccessKeyId, Expires or Signature is present, so this returns the raw stored bytes.
        return fetch(endpoint + "/" + bucket + "/" + key);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // Seconds left on a signed URL: the Expires epoch seconds minus the current time. For example,
    // Expires=1600 read at 1000 gives 600. Fails the test if the URL has no Expires parameter.
    static long expiresIn(String url) {
        Matcher matcher = Pattern.compile("Expires=(\\d+)").matcher(url);
        assertThat(matcher.find()).isTrue();
        return Long.parseLong(matcher.group(1)) - System.currentTimeMillis() / 1000;
    }

    @Test
    void uploadBase64StoresDecodedPayload() throws IOException {
        // The two-argument form must use oss.bucket-name, and the three-argument form the bucket
        // given last. Payloads go in Base64-encoded and must be stored decoded.
        ossService.uploadBase64(Base64.getEncoder().encodeToString(bytes("first")), "b64/one.txt");
        ossService.uploadBase64(Base64.getEncoder().encodeToString(bytes("second")), "b64/two.txt", OTHER);

        assertThat(stored("default-bucket", "b64/one.txt")).isEqualTo("first");
        assertThat(stored(OTHER, "b64/two.txt")).isEqualTo("second");
    }

    @Test
    void uploadsReadBackAsSent(@TempDir Path dir) throws IOException {
        File file = Files.writeString(dir.resolve("local.txt"), "from file").toFile();
        ossService.uploadFileStream(bytes("bytes default"), "up/bytes.txt");
        // Same key in two buckets: each must keep its own content.
        ossService.uploadFileStream(bytes("bytes named"), "up/bytes.txt", OTHER);
        ossService.uploadFile(file, "up/file.txt");
        ossService.uploadFile(file, "up/file2.txt", OTHER);
        ossService.uploadFile(new ByteArrayInputStream(bytes("stream default")), "up/stream.txt");
        ossService.uploadFile(new ByteArrayInputStream(bytes("stream named")), "up/stream.txt", OTHER);

        assertThat(stored("default-bucket", "up/bytes.txt")).isEqualTo("bytes default");
        assertThat(stored(OTHER, "up/bytes.txt")).isEqualTo("bytes named");
        assertThat(stored("default-bucket", "up/file.txt")).isEqualTo("from file");
        assertThat(stored(OTHER, "up/file2.txt")).isEqualTo("from file");
        assertThat(stored("default-bucket", "up/stream.txt")).isEqualTo("stream default");
        assertThat(stored(OTHER, "up/stream.txt")).isEqualTo("stream named");
    }

    @Test
    void signedUrlsOpenWithPlainGet() throws IOException {
        ossService.uploadFileStream(bytes("image one"), "img/one.png");
        ossService.uploadFileStream(bytes("image two"), "img/two.png");
        ossService.uploadFileStream(bytes("image named"), "img/one.png", OTHER);

        String url = ossService.getImageUrl("img/one.png");
        String timed = ossService.getImageUrlTime("img/two.png", 600L);
        String named = ossService.getImageUrl("img/one.png", OTHER);

        assertThat(fetch(url)).isEqualTo("image one");
        assertThat(fetch(timed)).isEqualTo("image two");
        assertThat(fetch(named)).isEqualTo("image named");
        // The expected default lifetime is 3600 seconds, and getImageUrlTime takes its lifetime in
        // seconds. The 10-second lower margin absorbs the time between signing and this check.
        assertThat(expiresIn(url)).isBetween(3590L, 3600L);
        assertThat(expiresIn(timed)).isBetween(590L, 600L);
        assertThat(expiresIn(named)).isBetween(3590L, 3600L);
    }

    @Test
    void inputStreamGivesContentAndMissingKeyThrows() throws IOException {
        ossService.uploadFileStream(bytes("read default"), "read/a.txt");
        ossService.uploadFileStream(bytes("read named"), "read/a.txt", OTHER);

        try (InputStream in = ossService.getOSS2InputStream("read/a.txt")) {
            assertThat(in.readAllBytes()).isEqualTo(bytes("read default"));
        }
        try (InputStream in = ossService.getOSS2InputStream("read/a.txt", OTHER)) {
            assertThat(in.readAllBytes()).isEqualTo(bytes("read named"));
        }
        // OssStandIn answers a missing key with 404 and an XML body whose Code is NoSuchKey. This
        // must surface as an OSSException carrying that error code.
        assertThatThrownBy(() -> ossService.getOSS2InputStream("read/missing.txt"))
                .isInstanceOfSatisfying(OSSException.class, e -> assertThat(e.getErrorCode()).isEqualTo("NoSuchKey"));
    }

    @Test
    void fileLandsUnderTempFileByLastSegment() throws IOException {
        ossService.uploadFileStream(bytes("file default"), "a/b/c.txt");
        ossService.uploadFileStream(bytes("file named"), "a/b/c.txt", OTHER);

        File file = ossService.getOSS2File("a/b/c.txt");
        // The file is expected at /home/work/tempFile/ plus the key's last path segment. Both
        // buckets' c.txt map to the same path, so the second call overwrites it; that is why
        // content is checked right after each call.
        assertThat(file).isEqualTo(new File("/home/work/tempFile/c.txt")).hasContent("file default");
        assertThat(ossService.getOSS2File("a/b/c.txt", OTHER)).isEqualTo(file).hasContent("file named");
    }

    @Test
    void existenceFollowsUploads() {
        ossService.uploadFileStream(bytes("here"), "exists/here.txt");

        // A key the server answers with 404 must give false, not an exception.
        assertThat(ossService.isExistFile("exists/here.txt")).isTrue();
        assertThat(ossService.isExistFile("exists/never.txt")).isFalse();
    }
}
