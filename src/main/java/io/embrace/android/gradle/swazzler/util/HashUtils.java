/*
 * Computes a CRC-32 checksum of a string's UTF-8 bytes, held unsigned in a long between 0 and
 * 2^32-1.
 */
package io.embrace.android.gradle.swazzler.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Hashing helpers.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static long generateCrc32Hash(String value) {
        CRC32 crc32 = new CRC32();
        crc32.update(value.getBytes(StandardCharsets.UTF_8));
        return crc32.getValue();
    }
}
