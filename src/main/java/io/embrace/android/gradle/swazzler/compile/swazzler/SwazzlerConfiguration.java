/*
 * Builds the immutable set of swazzling options for a Gradle project and answers per-variant,
 * per-flag and skip-list questions from it. buildFrom first computes the disabled variants. If the
 * legacy swazzler-config.json file exists, it takes its six flags from that file; otherwise it
 * reads the extension's properties. Any exception on either path yields ofDefault() instead. The
 * constructor builds the class and jar filters from the skip lists. Because flags parsed from JSON
 * may be absent and stay null, every flag getter substitutes the matching default for null.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.gradle.api.Project;

/**
 * The custom configuration for Swazzling associated with this project.
 */
@SuppressWarnings("FieldCanBeLocal") // we suppress this check since these fields are needed by
// ToStringBuilder.reflectionToString()
public class SwazzlerConfiguration {

    private static final String PROPERTY_KEY_ANDROID = "android";
    /**
     * All flag defaults are false and both skip-list defaults are empty, so a configuration built
     * from defaults forces no injection, disables nothing and skips nothing.
     */
    private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
    private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
    private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_DEPENDENCY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER = false;
    private static final Boolean DEFAULT_ENCODE_EXTRACTED_FILE_NAMES = false;
    private static final List<String> DEFAULT_JAR_SKIP_LIST = new ArrayList<>();
    private static final List<String> DEFAULT_CLASS_SKIP_LIST = new ArrayList<>();
    private static final Set<String> DEFAULT_DISABLED_SWAZZLING_VARIANTS = new HashSet<>();

    private static final Logger logger = Logger.newLogger(SwazzlerConfiguration.class);

    /**
     * Flags are boxed so the legacy JSON path can pass null for a key missing from the file; read
     * them through the getters below, which map null to the default, not directly.
     */
    private final Boolean forceIncrementalOverwrite;

    private final Boolean forceOkHttpWrapperInjection;

    private final Boolean forceVolleyWrapperInjection;

    private final Boolean disabledDependencyInjection;

    private final Boolean disabledRNBundleRetriever;

    private final Boolean encodeExtractedFileNames;

    /**
     * Kept as fields alongside the filters built from them so the reflective log line in the
     * constructor prints the raw lists too.
     */
    private final List<String> jarSkipList;

    private final List<String> classSkipList;

    /**
     * Both filters are built once in the constructor and never rebuilt, so the skip lists are only
     * read at construction time.
     */
    private final SwazzleFilter swazzleClassFilter;

    private final SwazzleFilter swazzleJarFilter;

    private final Set<String> disabledSwazzlingVariants;

    /**
     * Accepts null flag values, but the lists and the variant set are used directly: a null skip
     * list goes into the filter, and a null variant set would make isSwazzlingDisabledForVariant
     * throw.
     */
    public SwazzlerConfiguration(Boolean forceIncrementalOverwrite,
                                 Boolean forceOkHttpWrapperInjection,
                                 Boolean forceVolleyWrapperInjection,
                                 Boolean disabledDependencyInjection,
                                 Boolean disabledRNBundleRetriever,
                                 Boolean encodeExtractedFileNames,
                                 List<String> jarSkipList,
                                 List<String> classSkipList,
                                 Set<String> disabledSwazzlingVariants) {
        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
        this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
        this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        this.disabledDependencyInjection = disabledDependencyInjection;
        this.disabledRNBundleRetriever = disabledRNBundleRetriever;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
        this.jarSkipList = jarSkipList;
        this.classSkipList = classSkipList;
        this.disabledSwazzlingVariants = disabledSwazzlingVariants;
        this.swazzleClassFilter = new SwazzleFilter(classSkipList, SwazzleFilter.Kind.CLASS);
        this.swazzleJarFilter = new SwazzleFilter(jarSkipList, SwazzleFilter.Kind.JAR);

        // Runs after every field is assigned, so the log shows the complete configuration,
        // including both filters.
        logger.info("SwazzlerConfiguration values: " + ToStringBuilder.reflectionToString(this));
    }

    /**
     * Builds a new configuration for Swazzling based on the provided project.
     *
     * @param project the project for which to build the configuration.
     * @return the configuration associated with this project.
     */
    public static SwazzlerConfiguration buildFrom(Project project,
                                                  SwazzlerExtension extension) {


        try {
            // Disabled variants come from the extension on both paths below, so the legacy JSON
            // file cannot change them.
            Set<String> disabledSwazzlingVariants = VariantUtils.getDisabledVariants(project, extension, logger);

            // Use the old configuration method is a configuration exists in swazzler-config.json.
            SwazzleJsonConfiguration swazzleJsonConfiguration = SwazzleJsonConfiguration.getConfiguration(project);
            // Null means no config file was found under src/main or it could not be read; in that
            // case the extension is used instead.
            if (swazzleJsonConfiguration != null) {
                logger.info("Swazzler configuration using swazzler-config.json is deprecated.\n" +
                        "Visit embrace.io for more information.");
                // The legacy path takes only the six flags from the file; the skip lists are
                // always the empty defaults, so any jar or class skip lists set on the extension
                // are ignored here.
                return new SwazzlerConfiguration(
                        swazzleJsonConfiguration.forceIncrementalOverwrite,
                        swazzleJsonConfiguration.forceOkHttpWrapperInjection,
                        swazzleJsonConfiguration.forceVolleyWrapperInjection,
                        swazzleJsonConfiguration.disableDependencyInjection,
                        swazzleJsonConfiguration.disableRNBundleRetriever,
                        swazzleJsonConfiguration.encodeExtractedFileNames,
                        DEFAULT_JAR_SKIP_LIST,
                        DEFAULT_CLASS_SKIP_LIST,
                        disabledSwazzlingVariants);
            }

            // Each property falls back to its default when unset, so a build script that sets
            // only, for example, the OkHttp flag gets true for it and false for every other flag.
            return new SwazzlerConfiguration(
                    extension.getForceIncrementalOverwrite().getOrElse(DEFAULT_FORCE_INCREMENTAL_OVERWRITE),
                    extension.getForceOkHttpWrapperInjection().getOrElse(DEFAULT_FORCE_OKHTTP_INJECTION),
                    extension.getForceVolleyWrapperInjection().getOrElse(DEFAULT_FORCE_VOLLEY_INJECTION),
                    extension.getDisableDependencyInjection().getOrElse(DEFAULT_DISABLE_DEPENDENCY_INJECTION),
                    extension.getDisableRNBundleRetriever().getOrElse(DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER),
                    extension.getEncodeExtractedFileNames().getOrElse(DEFAULT_ENCODE_EXTRACTED_FILE_NAMES),
                    extension.getJarSkipList().getOrElse(DEFAULT_JAR_SKIP_LIST),
                    extension.getClassSkipList().getOrElse(DEFAULT_CLASS_SKIP_LIST),
                    disabledSwazzlingVariants);
        } catch (Exception ex) {
            // This catch also receives a SwazzlerException thrown while deserializing a bad JSON
            // value, so a malformed config file ends in defaults rather than a failed build.
            logger.error("There was an error loading the Swazzler configuration." +
                    "\nFalling back to default logic.", ex);
            return ofDefault();
        }

    }

    /**
     * Gets the default configuration for Swazzling.
     *
     * @return a SwazzlerConfiguration with default configuration settings
     */
    public static SwazzlerConfiguration ofDefault() {
        // Used by buildFrom's error path as well as by callers that need a configuration without a
        // project; the disabled-variant set is empty, so no variant is excluded.
        return new SwazzlerConfiguration(
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
                DEFAULT_FORCE_OKHTTP_INJECTION,
                DEFAULT_FORCE_VOLLEY_INJECTION,
                DEFAULT_DISABLE_DEPENDENCY_INJECTION,
                DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER,
                DEFAULT_ENCODE_EXTRACTED_FILE_NAMES,
                DEFAULT_JAR_SKIP_LIST,
                DEFAULT_CLASS_SKIP_LIST,
                DEFAULT_DISABLED_SWAZZLING_VARIANTS);
    }

    /**
     * The lookup lowercases the variant name first, so "ProdRelease" is checked as "prodrelease"
     * and matches only if the set holds lowercase names; a null variant throws
     * NullPointerException.
     */
    public boolean isSwazzlingDisabledForVariant(String variant) {
        return disabledSwazzlingVariants.contains(variant.toLowerCase());
    }

    public boolean isForceIncrementalOverwrite() {
        // Example: a JSON file containing only force_okhttp_wrapper_injection leaves this field
        // null, and the method then returns false.
        return forceIncrementalOverwrite != null ? forceIncrementalOverwrite : DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
    }

    public boolean isForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection != null ? forceOkHttpWrapperInjection : DEFAULT_FORCE_OKHTTP_INJECTION;
    }

    public boolean isForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection != null ? forceVolleyWrapperInjection : DEFAULT_FORCE_VOLLEY_INJECTION;
    }

    public boolean isDependencyInjectionDisabled() {
        return disabledDependencyInjection != null ? disabledDependencyInjection : DEFAULT_DISABLE_DEPENDENCY_INJECTION;
    }

    public Boolean isRNBundleRetrieverDisabled() {
        // Returns a boxed Boolean, unlike its siblings, but the result is never null because the
        // default it falls back to is non-null.
        return disabledRNBundleRetriever != null ? disabledRNBundleRetriever : DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER;
    }

    public boolean shouldEncodeFileNames() {
        return encodeExtractedFileNames != null ? encodeExtractedFileNames : DEFAULT_ENCODE_EXTRACTED_FILE_NAMES;
    }

    @Deprecated
    public boolean shouldSkipSwazzlingJar(String jar) {
        // Delegates matching entirely to the jar filter built from jarSkipList.
        return swazzleJarFilter.shouldSkip(jar);
    }

    /**
     * Exposes the same filter instance that shouldSkipSwazzlingClass consults, so both give
     * identical answers for a class name.
     */
    public SwazzleFilter getSwazzleClassFilter() {
        return swazzleClassFilter;
    }

    public boolean shouldSkipSwazzlingClass(String clazz) {
        return swazzleClassFilter.shouldSkip(clazz);
    }

    /**
     * Model for swazzle configuration contents.
     */
    @Deprecated
    private static class SwazzleJsonConfiguration {

        private static final String SWAZZLER_CONFIG_FILE_NAME = "swazzler-config.json";
        private static final Logger logger = Logger.newLogger(SwazzleJsonConfiguration.class);
        /**
         * Each flag stays null when its key is absent from the file; SwazzlerConfiguration's
         * getters later turn that null into false.
         */
        private final Boolean forceIncrementalOverwrite;
        private final Boolean forceOkHttpWrapperInjection;
        private final Boolean forceVolleyWrapperInjection;
        private final Boolean disableDependencyInjection;
        private final Boolean disableRNBundleRetriever;
        private final Boolean encodeExtractedFileNames;


        /**
         * Only the custom deserializer constructs instances, because the snake_case JSON keys do
         * not match these field names.
         */
        private SwazzleJsonConfiguration(Boolean forceIncrementalOverwrite,
                                         Boolean forceOkHttpWrapperInjection,
                                         Boolean forceVolleyWrapperInjection,
                                         Boolean disableDependencyInjection,
                                         Boolean disableRNBundleRetriever,
                                         Boolean encodeExtractedFileNames) {
            this.forceIncrementalOverwrite = forceIncrementalOverwrite;
            this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
            this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
            this.disableDependencyInjection = disableDependencyInjection;
            this.disableRNBundleRetriever = disableRNBundleRetriever;
            this.encodeExtractedFileNames = encodeExtractedFileNames;
        }

        /**
         * Gets the app-defined configuration for Swazzling.
         *
         * @param project gradle project to access configuration.
         * @return a swazzle configuration object from the configuration file or null if error occurs
         */
        public static SwazzleJsonConfiguration getConfiguration(
                Project project) {
            // Fails fast with a NullPointerException carrying this message before any file access.
            Validate.notNull(project, "Project is null.");

            // A null result means either that src/main or the config file inside it does not
            // exist.
            File configFile = getConfigFile(project);
            if (configFile != null) {
                // Try-with-resources closes the reader and the underlying FileReader on both
                // success and failure.
                try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
                    SwazzleJsonConfiguration swazzleConfiguration;
                    // A fresh Gson is built on each call with the custom deserializer registered,
                    // so fromJson routes through it instead of reflective field binding.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(SwazzleJsonConfiguration.class,
                                    new SwazzleJsonConfigurationDeserializer())
                            .create();
                    swazzleConfiguration = gson
                            .fromJson(reader, SwazzleJsonConfiguration.class);
                    logger.info(String.format("Custom Swazzle configuration found at {%s}.",
                            configFile.getPath()));
                    return swazzleConfiguration;
                } catch (IOException | NullPointerException exception) {
                    // Only IOException and NullPointerException are handled here: the path is
                    // logged and null is returned. Other exceptions from parsing, such as the
                    // SwazzlerException thrown by the deserializer, propagate to buildFrom.
                    logger.error(String.format("Failed to build swazzle configuration from file {%s}.",
                            configFile.getPath()), exception);
                }
            }
            // Reached when there is no config file or reading it failed; buildFrom then falls back
            // to the extension.
            return null;
        }

        /**
         * Gets the configuration file for Swazzling.
         *
         * @param project gradle project to access configuration.
         * @return the configuration file location or returns null not found.
         */
        private static File getConfigFile(Project project) {
            // The path is built as <projectDir>/src/main with a forward slash, so the file is only
            // looked for at <projectDir>/src/main/swazzler-config.json.
            String defaultProjectDirPath = String.format("%s/src/main",
                    project.getProjectDir().getPath());

            // The directory is checked before the file. If either is missing, null is returned and
            // no reader is opened.
            if (new File(defaultProjectDirPath).exists()) {
                File file =
                        new File(String.format("%s/%s", defaultProjectDirPath, SWAZZLER_CONFIG_FILE_NAME));
                if (file.exists()) {
                    return file;
                }
            }
            return null;
        }

        /**
         * Maps each optional snake_case key to its boxed flag. Each key is read in its own try
         * block, so an error names the exact key that failed.
         */
        public static class SwazzleJsonConfigurationDeserializer
                implements JsonDeserializer<SwazzleJsonConfiguration> {

            /**
             * These key strings are the file format. Renaming one makes existing files silently
             * leave that flag null, which means false.
             */
            private static final String FORCE_INCREMENTAL_OVERWRITE_KEY = "force_incremental_overwrite";
            private static final String FORCE_OKHTTP_WRAPPER_INJECTION = "force_okhttp_wrapper_injection";
            private static final String FORCE_VOLLEY_WRAPPER_INJECTION = "force_volley_wrapper_injection";
            private static final String DISABLE_DEPENDENCY_INJECTION = "disable_dependency_injection";
            private static final String DISABLE_RN_BUNDLE_RETRIEVER = "disable_rn_bundle_retriever";
            private static final String ENCODE_EXTRACTED_FILE_NAMES = "encode_extracted_file_names";


            @Override
            public SwazzleJsonConfiguration deserialize(JsonElement json, Type typeOfT,
                                                        JsonDeserializationContext context) throws JsonParseException {
                // A top-level value that is not a JSON object makes this call throw before any key
                // is read. That exception is not wrapped in SwazzlerException.
                JsonObject jsonObject = json.getAsJsonObject();

                // Null means that key was not in the file, as distinct from an explicit false.
                Boolean forceIncrementalOverwrite = null;
                Boolean forceOkHttpWrapperInjection = null;
                Boolean forceVolleyWrapperInjection = null;
                Boolean disableDependencyInjection = null;
                Boolean disableRNBundleRetriever = null;
                Boolean encodeExtractedFileNames = null;

                try {
                    // A missing key leaves the flag null. A present value that cannot be read as a
                    // boolean, such as a nested object or JSON null, makes getAsBoolean throw,
                    // which is rethrown with the key name.
                    if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY)) {
                        forceIncrementalOverwrite = jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY).getAsBoolean();
                    }
                } catch (Exception ex) {
                    // Rethrowing on the first bad key aborts the whole parse, so one bad value
                    // discards every flag in the file and buildFrom ends up using defaults.
                    throw new SwazzlerException(
                            String.format("An error occurred when reading %s: %s", FORCE_INCREMENTAL_OVERWRITE_KEY,
                                    ex.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION)) {
                        forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION).getAsBoolean();
                    }
                } catch (Exception ex) {
                    throw new SwazzlerException(
                            String.format("An error occurred when reading %s: %s", FORCE_OKHTTP_WRAPPER_INJECTION,
                                    ex.getLocalizedMessage()));

                }

                try {
                    if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION)) {
                        forceVolleyWrapperInjection = jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION).getAsBoolean();
                    }
                } catch (Exception ex) {
                    throw new SwazzlerException(
                            String.format("An error occurred when reading %s: %s", FORCE_VOLLEY_WRAPPER_INJECTION,
                                    ex.getLocalizedMessage()));

                }

                try {
                    if (jsonObject.has(DISABLE_DEPENDENCY_INJECTION)) {
                        disableDependencyInjection = jsonObject.get(DISABLE_DEPENDENCY_INJECTION).getAsBoolean();
                    }
                } catch (Exception ex) {
                    throw new SwazzlerException(
                            String.format("An error occurred when reading %s: %s", DISABLE_DEPENDENCY_INJECTION,
                                    ex.getLocalizedMessage()));

                }

                try {
                    if (jsonObject.has(DISABLE_RN_BUNDLE_RETRIEVER)) {
                        disableRNBundleRetriever = jsonObject.get(DISABLE_RN_BUNDLE_RETRIEVER).getAsBoolean();
                    }
                } catch (Exception ex) {
                    throw new SwazzlerException(
                            String.format("An error occurred when reading %s: %s", DISABLE_RN_BUNDLE_RETRIEVER,
                                    ex.getLocalizedMessage()));
                }

                try {
                    if(jsonObject.has(ENCODE_EXTRACTED_FILE_NAMES)){
                        encodeExtractedFileNames = jsonObject.get(ENCODE_EXTRACTED_FILE_NAMES).getAsBoolean();
                    }
                } catch (Exception ex) {
                   throw new SwazzlerException(
                    String.format("An error occurred when reading %s: %s", ENCODE_EXTRACTED_FILE_NAMES,
                           ex.getLocalizedMessage()));
                }

                // All six flags are passed through as read, nulls included. Substituting defaults
                // is left to SwazzlerConfiguration's getters.
                return new SwazzleJsonConfiguration(
                        forceIncrementalOverwrite,
                        forceOkHttpWrapperInjection,
                        forceVolleyWrapperInjection,
                        disableDependencyInjection,
                        disableRNBundleRetriever,
                        encodeExtractedFileNames);
            }
        }
    }
}
