/*
 * Holds, per jar, the class names to skip during swazzling, and serializes to JSON as a version
 * number under "v" and the per-jar map under "r". A jar with no swazzled class at all is reduced
 * to a wildcard entry meaning the whole jar is skipped. The nested deserializer rejects JSON
 * without a version key, so rules written in an older format are ignored.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SwazzlingRules {
    private static final String RULES_VERSION_KEY = "v";
    private static final String RULES_KEY = "r";
    private static final String JAR_WILDCARD = "*";
    private static final Logger logger = Logger.newLogger(SwazzlingRules.class);

    @SerializedName(RULES_VERSION_KEY)
    private final int version = 2;

    @SerializedName(RULES_KEY)
    private final TreeMap<String, TreeSet<String>> swazzlingRules;

    public SwazzlingRules(TreeMap<String, TreeSet<String>> swazzledElements, TreeMap<String, TreeSet<String>> unswazzledElements) {

        /*
         * A jar with no swazzled classes gets its class set replaced by the wildcard, so the whole jar
         * is skipped on later runs.
         * */
        for (Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {

            // Example: unswazzled a.jar {X, Y}, with a.jar absent from the swazzled map, becomes
            // {*}; unswazzled b.jar {X}, with swazzled b.jar {Z}, stays {X}.
            if (!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }
        // Only the unswazzled map is kept; the swazzled map just decides which jars become
        // wildcards.
        swazzlingRules = unswazzledElements;
    }

    public boolean shouldSkipJar(String jarInput) {
        // True only when the set is exactly the wildcard, so a.jar above is skipped and b.jar is
        // not.
        return swazzlingRules.containsKey(jarInput) && swazzlingRules.get(jarInput).size() == 1 && swazzlingRules.get(jarInput).contains(JAR_WILDCARD);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        // Example: in b.jar, class X is skipped and Z is not; in a.jar every class is skipped
        // through the wildcard.
        return (swazzlingRules.containsKey(jarPackage) && swazzlingRules.get(jarPackage).contains(name)) || shouldSkipJar(jarPackage);
    }

    static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {
        @Override
        public SwazzlingRules deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject rules = json.getAsJsonObject();
            if (!rules.has(RULES_VERSION_KEY)) {
                /*
                 * Old JSON without rules version number; skipping Smart Swazzling
                 * */
                SwazzlingRules.logger.warn("Warning: deprecated swazzling rules detected. The smart swazzling is disabled. " +
                    "Please clean the current swazzling rules and generate new ones to align to the new api.");
                return null;
            }
            // Uses a plain Gson without the registered adapter, so this does not re-enter
            // deserialize.
            return new Gson().fromJson(rules, SwazzlingRules.class);
        }
    }

}
