/*
 * Collects, per jar, which classes were and were not swazzled during a build, then hands both maps
 * to the storage to save as rules for later builds. On construction it passes its logger to the
 * storage and loads any saved rules. Until that load completes, a never-skipping default is in
 * place. Skip queries are answered only from those loaded rules, never from the classes recorded
 * in this run.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SmartSwazzlingManager {

    private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

    /**
     * Keyed by jar package; the TreeSet drops duplicate class names, so recording the same class
     * twice has no effect.
     */
    private final TreeMap<String, TreeSet<String>> unswazzledElements = new TreeMap<>();
    private final TreeMap<String, TreeSet<String>> swazzledElements = new TreeMap<>();

    public final SwazzlerRulesStorage swazzlerRulesStorage;
    /**
     * Replaced in the constructor by whatever the storage loads; the empty default means nothing
     * is skipped.
     */
    public SwazzlingRules swazzlingRules = new EmptySwazzlingRules();

    public SmartSwazzlingManager(SwazzlerRulesStorage swazzlerRulesStorage) {
        this.swazzlerRulesStorage = swazzlerRulesStorage;
        // Must come before loading: the file storage logs through this logger while loading and
        // has no logger until it is set here.
        swazzlerRulesStorage.withLogger(logger);

        loadSwazzlingRules();
    }

    public void addUnswazzledClass(String jarPackage, String clazz) {
        // A null key is dropped here, since a naturally ordered TreeMap throws on a null key.
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", clazz));
            return;
        }

        try {
            if (unswazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                unswazzledElements.put(jarPackage, clazzes);
            } else {
                unswazzledElements.get(jarPackage)
                    .add(clazz);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating unswazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    public void addSwazzledClass(String jarPackage, String clazz) {
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; null artifact", clazz));
            return;
        }
        try {
            if (swazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                swazzledElements.put(jarPackage, clazzes);
            } else {
                swazzledElements.get(jarPackage)
                    .add(clazz);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating swazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    public void deleteSwazzlingRulesFile() {
        swazzlerRulesStorage.deleteSwazzlingRulesFile();
    }

    public void saveSwazzlingRules() {
        // The constructor rewrites entries of the unswazzled map in place, so after saving, this
        // manager's set for any jar with no swazzled class holds only the wildcard.
        SwazzlingRules swazzlingRules = new SwazzlingRules(swazzledElements, unswazzledElements);
        swazzlerRulesStorage.saveSwazzlingRules(swazzlingRules);
    }

    private void loadSwazzlingRules() {
        swazzlingRules = swazzlerRulesStorage.loadSwazzlingRules();
    }

    public boolean shouldSkipJar(String jarInput) {
        return swazzlingRules.shouldSkipJar(jarInput);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        return swazzlingRules.shouldSkipClass(jarPackage, name);
    }
}
