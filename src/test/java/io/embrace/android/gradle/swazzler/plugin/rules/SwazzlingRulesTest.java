/*
 * Checks the skip decision of the smart-swazzling rules and their file storage. A class is skipped
 * when its jar listed it as left unswazzled. A jar with no swazzled class is skipped whole. A jar
 * the rules do not know is never skipped. The storage ignores a rules file without a version and
 * returns a saved set unchanged on load.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlingRulesTest {

    /**
     * a.jar had X left alone and Z swazzled; b.jar had nothing swazzled.
     */
    private static SwazzlingRules rules() {
        // TreeMap and TreeSet are the types the SwazzlingRules constructor takes.
        TreeMap<String, TreeSet<String>> swazzled = new TreeMap<>();
        swazzled.put("a.jar", new TreeSet<>(List.of("Z")));
        TreeMap<String, TreeSet<String>> unswazzled = new TreeMap<>();
        unswazzled.put("a.jar", new TreeSet<>(List.of("X")));
        unswazzled.put("b.jar", new TreeSet<>(List.of("Y")));
        return new SwazzlingRules(swazzled, unswazzled);
    }

    private static void assertSkips(SwazzlingRules rules) {
        assertTrue(rules.shouldSkipClass("a.jar", "X"));
        assertFalse(rules.shouldSkipClass("a.jar", "Z"));
        // b.jar had nothing swazzled, so even a class never recorded for it is skipped.
        assertTrue(rules.shouldSkipClass("b.jar", "Other"));
        // An unknown jar is not skipped, so classes that were never seen are always processed.
        assertFalse(rules.shouldSkipClass("c.jar", "X"));
    }

    @Test
    void jarWithNoSwazzledClassIsSkippedWhole() {
        assertSkips(rules());
    }

    @Test
    void storageIgnoresUnversionedFilesAndRoundTrips(@TempDir File dir) throws Exception {
        SwazzlerRulesFileStorage storage = new SwazzlerRulesFileStorage(ProjectBuilder.builder()
                .withProjectDir(dir).withGradleUserHomeDir(new File(dir, "home")).build());
        storage.withLogger(Logger.newLogger(SwazzlingRulesTest.class));

        // This file has rules under "r" but no version, so loading it yields EmptySwazzlingRules.
        Files.writeString(new File(dir, "embrace-swazzling-rules.json").toPath(), "{\"r\": {\"b.jar\": [\"*\"]}}");
        assertTrue(storage.loadSwazzlingRules() instanceof EmptySwazzlingRules);

        // Saving then loading must reproduce every skip decision that the in-memory rules make.
        storage.saveSwazzlingRules(rules());
        assertSkips(storage.loadSwazzlingRules());
    }
}
