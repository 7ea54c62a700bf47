package io.embrace.android.gradle.swazzler.util;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * File and resource helpers.
 */
public final class FileUtils {

    private static final String CLASS_FILE_EXTENSION = ".class";

    private FileUtils() {
    }

    /**
     * @return the text of the class path resource at the given absolute path.
     * @throws IOException when the resource is absent or cannot be read.
     */
    public static String readFileFromResources(String path) throws IOException {
        // Class.getResourceAsStream resolves a path without a leading slash against this class's
        // package. Callers therefore pass absolute paths such as "/config/default.yaml".
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + path);
            }
            // Decoded as UTF-8 whatever the platform default charset is.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the paths, relative to the class path root, of the resource files in the given
     *     folder, whether the resources lie in a jar or in a directory.
     */
    public static List<String> getResourceFiles(String dir) throws IOException {
        // The dir argument has no leading slash. The slash is added here, and below it is matched
        // against jar entry names as dir + "/".
        URL url = FileUtils.class.getResource("/" + dir);
        if (url == null) {
            throw new FileNotFoundException("Resource folder not found: " + dir);
        }
        List<String> files = new ArrayList<>();
        if ("jar".equals(url.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // Without this the connection may hand back a cached, shared JarFile. Closing it in
            // the try-with-resources could then close a jar that other connections still use.
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // The prefix also matches entries in nested folders. The jar branch therefore
                    // includes subfolder files, while the directory branch lists only direct
                    // children.
                    if (!entry.isDirectory() && entry.getName().startsWith(dir + "/")) {
                        files.add(entry.getName());
                    }
                }
            }
        } else {
            try {
                // listFiles returns null when the path is not a readable directory; that case is
                // treated as an empty folder.
                File[] children = new File(url.toURI()).listFiles(File::isFile);
                for (File child : children != null ? children : new File[0]) {
                    files.add(dir + "/" + child.getName());
                }
            } catch (URISyntaxException e) {
                throw new IOException("Invalid resource folder: " + url, e);
            }
        }
        // Sorted because neither jar entry order nor listFiles order is specified, and callers get
        // the same order from both branches.
        Collections.sort(files);
        return files;
    }

    /**
     * @return true for a class file name, encoded or not.
     */
    public static boolean isClassFile(String name) {
        return name.endsWith(CLASS_FILE_EXTENSION) || isEncodedClassFile(name);
    }

    public static boolean isEncodedClassFile(String name) {
        return name.endsWith(SwazzleConstants.FILE_EXTENSION_ENCODED_CLASS);
    }

    /**
     * Encodes the last segment of the path as the lower-case hex of its UTF-8 bytes, so that two
     * names differing only in case cannot collide on a case-insensitive file system.
     */
    public static String encodeFileName(String path) {
        // With no separator, lastIndexOf gives -1, so pos is 0 and the whole path is encoded.
        // Example: "a/Foo" becomes "a/466f6f" plus the encoded-class extension.
        int pos = path.lastIndexOf(File.separatorChar) + 1;
        StringBuilder encoded = new StringBuilder(path.substring(0, pos));
        for (byte b : path.substring(pos).getBytes(StandardCharsets.UTF_8)) {
            // A byte argument with %02x always yields two digits, even for negative (non-ASCII)
            // bytes. For example, (byte) 0xC3 gives "c3".
            encoded.append(String.format("%02x", b));
        }
        return encoded.append(SwazzleConstants.FILE_EXTENSION_ENCODED_CLASS).toString();
    }
}
