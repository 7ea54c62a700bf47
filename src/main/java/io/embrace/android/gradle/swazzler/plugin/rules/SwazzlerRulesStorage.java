package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * This interface defines who will store the smart swazzling rules; it can be in a file, a Gradle Task, etc
 */
@Deprecated
public interface SwazzlerRulesStorage {
    /**
     * Implementations are given a logger through withLogger before the other methods are called.
     */
    void deleteSwazzlingRulesFile();

    void saveSwazzlingRules(SwazzlingRules swazzlingRules);

    SwazzlingRules loadSwazzlingRules();

    void withLogger(Logger logger);
}
