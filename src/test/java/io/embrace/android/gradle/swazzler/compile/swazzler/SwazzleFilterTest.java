/*
 * Checks that skip-list entries are regular expressions matched anywhere in the name. For example,
 * "ok.ttp" matches "okhttp" because the dot matches any character. An empty list skips nothing.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SwazzleFilterTest {

    @Test
    void entriesAreRegexesFoundAnywhereInTheName() {
        SwazzleFilter filter = new SwazzleFilter(List.of("ok.ttp"), SwazzleFilter.Kind.JAR);
        assertTrue(filter.shouldSkip("com.squareup.okhttp3:okhttp:3.14.9"));
        assertFalse(filter.shouldSkip("com.android.volley:volley:1.2.1"));
        assertFalse(new SwazzleFilter(List.of(), SwazzleFilter.Kind.CLASS).shouldSkip("com.example.Foo"));
    }
}
