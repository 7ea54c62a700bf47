/*
 * Rules object that never skips a jar or class, used as the fallback whenever no stored rules are
 * available.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import java.util.TreeMap;

@Deprecated
class EmptySwazzlingRules extends SwazzlingRules {

    public EmptySwazzlingRules() {
        super(new TreeMap<>(), new TreeMap<>());
    }

    @Override
    public boolean shouldSkipClass(String jarPackage, String name) {
        return false;
    }

    @Override
    public boolean shouldSkipJar(String jarInput) {
        return false;
    }
}
