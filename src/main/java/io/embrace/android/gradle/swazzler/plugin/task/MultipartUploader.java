/*
 * Builds a multipart/form-data request by hand and posts it over HttpURLConnection. The base URL
 * comes from a project property or, failing that, the embrace.upload-url config path. The form
 * starts with four common fields, followed by the caller's fields and then its files. Any I/O
 * error, or a status outside 200 to 299, becomes a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posts multipart/form-data uploads to the backend for one variant. Every upload carries the app
 * id, api token, build id and variant name besides the caller's own fields and files.
 */
final class MultipartUploader {

    private static final Logger logger = Logger.newLogger(MultipartUploader.class);

    private final Context context;
    private final ApplicationVariant variant;

    MultipartUploader(Context context, ApplicationVariant variant) {
        this.context = context;
        this.variant = variant;
    }

    /**
     * Posts the fields and files (form field name to file) to the base upload URL plus path.
     * Throws a {@link TaskException} on any failure or on a non-2xx status.
     */
    void upload(String path, Map<String, String> fields, Map<String, File> files) {
        // Strips trailing slashes from the base so exactly one separates it from the path: a base
        // ending in api// plus mapping gives api/mapping.
        String url = getBaseUrl().replaceAll("/+$", "") + "/" + path;
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        Map<String, String> allFields = new LinkedHashMap<>();
        allFields.put("app", config.getAppId());
        allFields.put("token", config.getApiToken());
        allFields.put("id", context.getBuildInfo(variant).getBuildId());
        allFields.put("variant", variant.getName());
        // Added last, so a caller field with one of the four common names replaces the common
        // value while keeping its early position in the map.
        allFields.putAll(fields);

        // A random boundary from a UUID without dashes, unlikely to appear inside the file bytes,
        // which are copied as they are.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        int status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body is sent as it is written
            // instead of being buffered whole to compute Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (Map.Entry<String, String> field : allFields.entrySet()) {
                    // Each part is a boundary line, a Content-Disposition header, a blank line,
                    // then the value and CRLF.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
                }
                for (Map.Entry<String, File> file : files.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    // Streams the file bytes straight into the body; the CRLF written next ends
                    // the part.
                    Files.copy(file.getValue().toPath(), out);
                    write(out, "\r\n");
                }
                write(out, "--" + boundary + "--\r\n");
            }
            // Reading the response code completes the exchange after the try block has closed the
            // body stream.
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            throw new TaskException("Upload to " + url + " failed: " + e.getMessage(), e);
        }
        if (status < 200 || status > 299) {
            throw new TaskException("Upload to " + url + " failed with HTTP status " + status + ".");
        }
        logger.debug(String.format("Uploaded %s to %s (HTTP %d).", files.keySet(), url, status));
    }

    /**
     * Hex digest of a file's bytes with the given algorithm (e.g. "SHA-1", "MD5"), used as upload ids.
     */
    static String hexDigest(File file, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            // Reads the whole file into memory and formats each digest byte as two lowercase hex
            // digits, so MD5's 16 bytes give 32 characters.
            for (byte b : MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new TaskException("Failed hashing " + file.getAbsolutePath(), e);
        }
    }

    private String getBaseUrl() {
        // A non-empty project property wins. Otherwise the config store is consulted, and a
        // missing key there is reported as no upload URL.
        String url = ProjectPropertiesKt.getUploadUrl(context.getProject());
        if (url == null || url.isEmpty()) {
            try {
                Object configured = context.getConfigStore().get("embrace", "upload-url");
                url = configured == null ? null : configured.toString();
            } catch (ConfigStoreException e) {
                throw new TaskException("No upload URL configured.", e);
            }
        }
        // Also rejects a config value that is null or converts to an empty string.
        if (url == null || url.isEmpty()) {
            throw new TaskException("No upload URL configured: set the embrace.uploadUrl Gradle property.");
        }
        return url;
    }

    /**
     * Field values and file names go out as UTF-8 bytes.
     */
    private static void write(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
