// Stand-in for the SDK's upload backend: an HTTP server on 127.0.0.1 that reads each multipart
// POST and prints one line per upload (path, fields, file names and sizes), then answers 200.
// Run: java stubs/backend/UploadServer.java <port|0> [port-file]  (0 = any free port; the port
// in use is written to port-file).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", UploadServer::handle);
        server.start();
        int bound = server.getAddress().getPort();
        if (args.length > 1) {
            Files.write(Paths.get(args[1]), String.valueOf(bound).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[server] listening on http://127.0.0.1:" + bound);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (boundary != null && boundary.find()) {
            parseMultipart(body, boundary.group(1), fields, files);
        }
        System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " (" + body.length + " bytes) fields=" + fields + " files=" + files);
        System.out.flush();
        byte[] response = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, List<String> files) {
        // ISO-8859-1 maps each byte to one char, so indexes and sizes stay byte-exact.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = text.substring(start + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                String fieldName = name.find() ? name.group(1) : "?";
                if (filename.find()) {
                    files.add(fieldName + ":" + filename.group(1) + " (" + content.length() + " bytes)");
                } else {
                    fields.put(fieldName, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }
}
