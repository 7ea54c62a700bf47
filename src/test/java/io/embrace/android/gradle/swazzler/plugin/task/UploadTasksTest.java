/*
 * Starts one loopback HTTP server for all tests, sets the example app's embrace.uploadUrl to its
 * port, and builds the project once against that URL. Each test runs upload tasks through
 * HostDriver. Each multipart POST they send reaches record, which stores its path, plain fields
 * and file parts in uploads. The test then compares that list with expectations from upload, which
 * adds the fields every release upload carries. record appends from the server's thread while
 * tests read, so uploads is a synchronized list, and it is cleared before each test so each test
 * sees only its own requests.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import host.HostDriver;
import io.embrace.android.gradle.swazzler.ExampleApp;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mapping, native symbols (CMake and Unity) and React Native uploads of the release variant
 * of the example app, to an upload server on 127.0.0.1 that records each multipart POST.
 */
class UploadTasksTest {

    /**
     * Group 1 is the part's field name and group 2 its file name, or null for a plain field. For
     * example, `form-data; name="file"; filename="libfoo.so"` gives file and libfoo.so. The
     * leading space keeps " name=" from matching inside "filename=", where "name" follows an "e".
     */
    private static final Pattern PART = Pattern.compile(" name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    /** Each upload as [path, {field: value}, {field: "filename:content"}]. */
    private static final List<List<Object>> uploads = Collections.synchronizedList(new ArrayList<>());

    /**
     * Static, so one directory holds the shared example project for the whole class.
     */
    @TempDir
    static Path work;

    private static HttpServer server;
    private static Map<String, String> properties;
    private static Project project;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path, such as /mapping, /ndk or /sourcemap, goes to record.
        server.createContext("/", UploadTasksTest::record);
        server.start();
        // Reads the port actually bound, since 0 was requested.
        properties = Map.of("embrace.uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        // Built once and shared by every test below, except the Unity test, which builds its own
        // project with these same properties.
        project = ExampleApp.build(work.resolve("example"), ExampleApp.DIR, properties);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @BeforeEach
    void forget() {
        uploads.clear();
    }

    @Test
    void theMappingFileIsRequiredThenUploaded() throws Exception {
        // Runs before any mapping file exists, so the task must fail.
        TaskException missing = assertThrows(TaskException.class,
                () -> HostDriver.runTask(project, "deobfuscationArtifactUploadTaskRelease"));
        File mapping = HostDriver.writeR8Mappings(project).get(0);
        // The failure message must name the path where writeR8Mappings then puts the mapping,
        // which is why the mapping is written only after the failed run.
        assertTrue(missing.getMessage().contains(mapping.getPath()), missing.getMessage());
        // The failed run sent no request.
        assertEquals(List.of(), uploads);

        HostDriver.runTask(project, "deobfuscationArtifactUploadTaskRelease");
        // One POST to /mapping with no extra fields and a single file part named "file".
        assertEquals(List.of(upload(project, "/mapping", Map.of(), Map.of("file", file(mapping.toPath())))), uploads);
    }

    @Test
    void nativeSymbolsAreUploadedPerAbiAndTheirIdsWrittenAsAResource() throws Exception {
        // Produces the per-ABI libfoo.so outputs that ndkUploadTaskRelease reads, so it must run
        // first.
        HostDriver.runTask(project, "externalNativeBuildRelease");
        HostDriver.runTask(project, "ndkUploadTaskRelease");
        Path arm = project.file("tool-outputs/cmake/arm64-v8a/libfoo.so").toPath();
        Path x86 = project.file("tool-outputs/cmake/x86_64/libfoo.so").toPath();
        // The expected symbol_id is the lowercase hex SHA-1 of each library's bytes.
        String armId = digest("SHA-1", Files.readAllBytes(arm));
        String x86Id = digest("SHA-1", Files.readAllBytes(x86));
        // List equality also checks order: arm64-v8a is uploaded before x86_64.
        assertEquals(List.of(
                upload(project, "/ndk", Map.of("abi", "arm64-v8a", "symbol_id", armId), Map.of("file", file(arm))),
                upload(project, "/ndk", Map.of("abi", "x86_64", "symbol_id", x86Id), Map.of("file", file(x86)))), uploads);
        // The Java escapes yield backslash-quoted JSON, as the value appears inside the string
        // resource, e.g. {\"arm64-v8a\":{\"libfoo.so\":\"<sha1>\"},\"x86_64\":{...}}.
        String ids = "{\\\"arm64-v8a\\\":{\\\"libfoo.so\\\":\\\"" + armId
                + "\\\"},\\\"x86_64\\\":{\\\"libfoo.so\\\":\\\"" + x86Id + "\\\"}}";
        String resource = Files.readString(project.file("build/generated/embrace/ndk/release/values/embrace_ndk.xml").toPath());
        // Wrapping in > and < checks that the JSON is the element's whole text, not part of it.
        assertTrue(resource.contains(">" + ids + "<"), resource);
    }

    @Test
    void unitySymbolsBesideTheExportedProjectAreUploadedPerAbi(@TempDir Path dir) throws Exception {
        // A Unity export has the symbols archive beside the project folder; the host copies only
        // the app folder, so its build script puts the archive there as the build starts.
        File app = ExampleApp.copy(dir.resolve("app"), "copy { from 'unity'; into projectDir.parentFile }");
        // The archive holds one entry per ABI, <abi>/libx.so, whose content is "symbols of <abi>".
        Files.createDirectories(app.toPath().resolve("unity"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(app.toPath().resolve("unity/game.symbols.zip")))) {
            for (String abi : List.of("arm64-v8a", "x86_64")) {
                zip.putNextEntry(new ZipEntry(abi + "/libx.so"));
                zip.write(("symbols of " + abi).getBytes(ISO_8859_1));
            }
        }
        // A separate project from the copied app. It reports to the same server, so its uploads
        // land in the same list.
        Project unity = ExampleApp.build(work.resolve("unity"), app, properties);
        HostDriver.runTask(unity, "ndkUploadTaskRelease");
        List<List<Object>> expected = new ArrayList<>();
        for (String abi : List.of("arm64-v8a", "x86_64")) {
            String symbols = "symbols of " + abi;
            // The file part carries the entry's base name libx.so, not its ABI path, and symbol_id
            // is the SHA-1 of the entry's content.
            expected.add(upload(unity, "/ndk", Map.of("abi", abi, "symbol_id", digest("SHA-1", symbols.getBytes(ISO_8859_1))),
                    Map.of("file", "libx.so:" + symbols)));
        }
        assertEquals(expected, uploads);
    }

    @Test
    void theReactNativeBundleAndSourceMapAreUploadedWithTheBundleId() throws Exception {
        // Produces the bundle and its source map, which the generator task then uploads.
        HostDriver.runTask(project, "bundleReleaseJsAndAssets");
        HostDriver.runTask(project, "embraceRNSourcemapGeneratorForRelease");
        Path bundle = project.file("tool-outputs/react/index.android.bundle").toPath();
        Path map = project.file("tool-outputs/react/index.android.bundle.map").toPath();
        // bundle_id is the MD5 hex of the bundle's bytes, and the request carries two file parts,
        // "bundle" and "sourcemap".
        assertEquals(List.of(upload(project, "/sourcemap", Map.of("bundle_id", digest("MD5", Files.readAllBytes(bundle))),
                Map.of("bundle", file(bundle), "sourcemap", file(map)))), uploads);
    }

    /**
     * An upload as {@link #uploads} holds it, with the common fields of the release variant of the
     * project besides the given ones.
     */
    private static List<Object> upload(Project project, String path, Map<String, String> fields, Map<String, String> files)
            throws Exception {
        // Copies the given fields, which may be an immutable Map.of, so the common ones can be
        // added.
        Map<String, String> all = new TreeMap<>(fields);
        all.put("app", "rElz2");
        all.put("token", "22222222222222222222222222222222");
        all.put("variant", "release");
        // The build id the plugin context keeps for the release variant. orElseThrow fails the
        // test if the project has no such variant.
        all.put("id", HostDriver.pluginContext(project).getBuildInfo(HostDriver.variants(project).stream()
                .filter(v -> v.getName().equals("release")).findFirst().orElseThrow()).getBuildId());
        // Same [path, fields, files] shape that record stores, so List.equals compares them entry
        // by entry.
        return List.of(path, all, files);
    }

    private static String file(Path file) throws IOException {
        // Read as ISO-8859-1, as record decodes bodies, so binary file bytes compare one char per
        // byte.
        return file.getFileName() + ":" + Files.readString(file, ISO_8859_1);
    }

    private static String digest(String algorithm, byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(bytes);
        // BigInteger drops leading zero bytes, so the width is fixed at two digits per hash byte.
        // SHA-1's 20 bytes give "%040x" and MD5's 16 give "%032x".
        return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
    }

    private static void record(HttpExchange exchange) throws IOException {
        // ISO-8859-1 keeps every byte as one char, so binary parts survive the round trip.
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        // The greedy .* takes everything after the last "boundary=". The "--" prefix makes it the
        // delimiter as it appears in the body.
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        Map<String, String> fields = new TreeMap<>();
        Map<String, String> files = new TreeMap<>();
        // The preamble and the closing "--" piece have no header end or no name, so the check
        // below skips them.
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher names = PART.matcher(part);
            if (headersEnd < 0 || !names.find()) {
                continue;
            }
            // A part cut short (an upload that failed while sending) lacks the closing line break.
            String content = part.substring(headersEnd + 4).replaceFirst("\r\n\\z", "");
            // A null group 2 means the part has no filename, so it is stored as a plain field.
            if (names.group(2) != null) {
                files.put(names.group(1), names.group(2) + ":" + content);
            } else {
                fields.put(names.group(1), content);
            }
        }
        // Only the path is kept. The query string and headers other than Content-Type are not
        // compared.
        uploads.add(List.of(exchange.getRequestURI().getPath(), fields, files));
        // A length of -1 sends 200 with no response body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
