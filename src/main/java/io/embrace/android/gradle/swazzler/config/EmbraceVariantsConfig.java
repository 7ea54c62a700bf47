/*
 * Resolves, for each Android application variant, the Embrace settings (app id, API token, NDK
 * flag, SDK config JSON and Unity options) and caches them by variant name. buildConfigForVariant
 * searches the project's src directories for an embrace-config.json. If it finds one, it
 * deserializes the file through VariantConfigurationDeserializer and validates it; otherwise it
 * falls back to the Gradle EmbraceExtension. In both paths an empty API token can be filled from
 * the EMBRACE_API_TOKEN environment variable, but a configured token takes precedence. Any failure
 * is rethrown as a TaskException; on success the result is stored and the app's Sentry tags are
 * set.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EmbraceVariantsConfig {
    public static final Boolean NDK_ENABLED_DEFAULT = false;
    public static final String EMBRACE_API_TOKEN_ENV_KEY = "EMBRACE_API_TOKEN";
    private static final String CONFIG_FILE_NAME = "embrace-config.json";
    private final static Logger logger = Logger.newLogger(EmbraceVariantsConfig.class);
    /**
     * Keyed by variant name, so a later build or setConfiguration for the same name replaces the
     * earlier entry; the concurrent map lets variants be stored from different threads.
     */
    private final ConcurrentHashMap<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

    /**
     * The config file is looked up relative to the project directory, and a null result from the
     * lookup selects the Gradle-extension path inside buildVariantConfig.
     */
    public void buildConfigForVariant(Context context, ApplicationVariant variant) {
        String configFileDirPath = context.getProject().getProjectDir().getPath();
        File configFile = retrieveConfigFile(variant, configFileDirPath);

        buildVariantConfig(context, variant, configFile);
    }

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        configurations.put(variant.getName(), configuration);
    }

    /**
     * Returns null for a variant that has not been built or set.
     */
    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        return configurations.get(variant.getName());
    }

    /**
     * Returns the first embrace-config.json found, in this order: src/<variant>, src/<flavor
     * name>, src/<each product flavor in list order>, src/<build type>, then src/main; returns
     * null if none exists. Example: variant paidProdRelease with product flavors paid and prod and
     * build type release checks src/paidProdRelease, src/paidProd, src/paid, src/prod, src/release
     * and then src/main.
     */
    private File retrieveConfigFile(ApplicationVariant variant,
                                    String fileDirPath) {

        // Default location, checked only after all variant-specific paths
        String defaultProjectDirPath = String.format("%s/src/main", fileDirPath);

        // Attempt to validate a config file for each applicable path
        logger.debug(String.format("Attempting to find the Embrace config file for variant: %s", variant.getName()));
        String projectDirPath = fullConfigFilePath(fileDirPath, variant.getName());
        if (configFileExists(projectDirPath)) {
            File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            String configFileSource = variant.getName() + " variant";

            logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(), projectDirPath));
        }

        // The flavor name is null or empty for a variant without flavors, and in that case this
        // step is skipped.
        String flavor = variant.getFlavorName();
        if (flavor != null && !flavor.isEmpty()) {
            logger.debug(String.format("Attempting to find the Embrace config file for flavor %s", variant.getFlavorName()));

            projectDirPath = fullConfigFilePath(fileDirPath, flavor);
            if (configFileExists(projectDirPath)) {
                File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                String configFileSource = flavor + " flavor";

                logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
                return configFile;
            } else {
                logger.debug(String.format("Did not find Embrace config file for flavor %s in %s", flavor, projectDirPath));
            }

        } else {
            logger.debug("Skipping looking for flavor config file since no flavors detected.");
        }

        // Each single product flavor is tried on its own, so a file placed in one flavor's
        // directory is found even when the combined-name directory has none.
        List<ProductFlavor> productFlavors = variant.getProductFlavors();
        if (productFlavors != null && !productFlavors.isEmpty()) {

            for (ProductFlavor pf : productFlavors) {
                flavor = pf.getName();
                logger.debug(String.format("Attempting to find the Embrace config file using product flavor %s from %s dimension",
                        pf.getName(), pf.getDimension()));

                if (flavor != null && !flavor.isEmpty()) {
                    projectDirPath = fullConfigFilePath(fileDirPath, flavor);
                    if (configFileExists(projectDirPath)) {
                        File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                        String configFileSource = flavor + " product flavor from " + pf.getDimension() + " dimension";

                        logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
                        return configFile;
                    } else {
                        logger.debug(String.format("Did not find Embrace config file for product flavor %s from %s dimension in %s",
                                flavor, pf.getDimension(), projectDirPath));
                    }
                }
            }

        } else {
            logger.debug("Skipping looking for product flavor config file since no product flavors detected.");
        }

        // The build type is checked only after all flavor paths, so a flavor-specific file wins
        // over a build-type one.
        String buildType = variant.getBuildType().getName();
        projectDirPath = fullConfigFilePath(fileDirPath, buildType);
        logger.debug(String.format("Attempting to find the Embrace config file for build type %s", buildType));

        if (configFileExists(projectDirPath)) {
            File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            String configFileSource = variant.getBuildType().getName() + " build type";

            logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for build type %s in %s", buildType, projectDirPath));
        }


        // If a config file was not found in any of the above paths
        // look through default path
        logger.debug("Attempting to find Embrace config file from default location.");
        // Reached only when every more specific directory lacked the file.
        if (configFileExists(defaultProjectDirPath)) {
            File configFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));

            logger.info(String.format("Default Embrace config file found in %s", configFile.getAbsolutePath()));
            return configFile;
        }

        // No config file was found
        logger.info("Did not find Embrace config file in default location.");
        // A null result tells buildVariantConfig to read settings from the Gradle extension
        // instead.
        return null;
    }

    /**
     * Example: project dir /app and path debug give /app/src/debug.
     */
    private String fullConfigFilePath(String configFileDirPath, String path) {
        return String.format("%s/src/%s", configFileDirPath, path);
    }

    /**
     * True only when both the directory and the embrace-config.json inside it exist; a missing
     * directory returns false without checking for the file.
     */
    private boolean configFileExists(String path) {
        if (new File(path).exists()) {
            File file = new File(String.format("%s/%s", path, CONFIG_FILE_NAME));
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Every exception from either build path is wrapped in a TaskException carrying the original
     * message, including the IllegalArgumentException and NullPointerException used for
     * validation. When building fails, nothing is stored for the variant.
     */
    private void buildVariantConfig(Context context, ApplicationVariant variant, File configFile) {
        try {

            // If a config file does not exist, use instances from the gradle config
            VariantConfiguration configuration;
            if (configFile != null) {
                configuration = buildVariantConfigurationFromConfigFile(context, configFile);
            } else {
                configuration = buildVariantConfigurationFromGradleExtension(context, variant);
            }

            // The configuration is stored before the Sentry tags are set, and the tags use the
            // token after any environment fallback has been applied.
            setConfiguration(variant, configuration);
            SwazzlerProjectEvaluationListener.setAppSentryTags(
                    configuration.getApiToken(),
                    configuration.getAppId(),
                    variant.getName());
        } catch (Exception ex) {
            throw new TaskException(String.format("An error occurred while loading the Embrace configuration: %s", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Try-with-resources closes the JsonReader, and the FileReader it wraps, on every exit,
     * including the validation throws below.
     */
    private VariantConfiguration buildVariantConfigurationFromConfigFile(Context context, File file) throws IOException {
        // Deserialize config file
        logger.info("Attempting to build config from Embrace config file.");
        try (JsonReader reader = new JsonReader(new FileReader(file, StandardCharsets.UTF_8))) {
            GsonBuilder builder = new GsonBuilder();
            // Registering the custom deserializer means the snake_case keys and the per-field
            // error messages come from VariantConfigurationDeserializer rather than from Gson's
            // reflective mapping.
            builder.registerTypeAdapter(VariantConfiguration.class, new VariantConfigurationDeserializer());

            VariantConfiguration configuration;
            try {
                configuration = builder.create().fromJson(reader, VariantConfiguration.class);
            } catch (JsonParseException e) {
                String jsonError;
                // Uses the cause's message when there is one, otherwise the exception's own.
                if (e.getCause() != null) {
                    jsonError = e.getCause().getLocalizedMessage();
                } else {
                    jsonError = e.getLocalizedMessage();
                }
                throw new IllegalArgumentException(String.format("Embrace config file %s contains invalid JSON: %s",
                        file.getAbsoluteFile(), jsonError));
            } catch (SwazzlerException e) {
                throw new IllegalArgumentException(String.format("Field could not be parsed in Embrace config file %s: %s",
                        file.getAbsoluteFile(), e.getLocalizedMessage()));
            }

            // Gson returns null when the input holds no JSON value, such as an empty file.
            if (configuration == null) {
                throw new IllegalArgumentException(String.format(
                        "Embrace config file %s exists but is empty.",
                        file.getAbsolutePath()));
            }

            // Validate app id
            if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                throw new IllegalArgumentException(String.format("app_id in %s is missing or empty.", file.getAbsoluteFile()));
            }

            // Validate api token
            String envApiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
            if (configuration.getApiToken() == null || configuration.getApiToken().isEmpty()) {
                if (envApiToken != null && !envApiToken.isEmpty()) {
                    logger.debug("Attempting to use the api token read from environment.");
                    configuration.setApiToken(envApiToken);
                } else {
                    throw new IllegalArgumentException(String.format(
                            "api_token in %s is missing or empty.",
                            file.getAbsoluteFile()));
                }
            } else {
                if (envApiToken != null && !envApiToken.isEmpty()) {
                    logger.warn("Warning: api token environment variable and a config value were set. Attempting to use the config api token.");
                }
            }

            return configuration;
        }
    }

    /**
     * Builds a configuration from the Gradle extension. The app id is resolved per variant through
     * VariantUtils, and the API token follows the same precedence as the file path, with the
     * extension value taking priority over the environment variable.
     */
    private VariantConfiguration buildVariantConfigurationFromGradleExtension(Context context, ApplicationVariant variant) {
        // Get instance from gradle configuration
        logger.info("Attempting to build Embrace config from gradle settings.");
        EmbraceExtension embraceExtension = context.getEmbraceExtension();
        if (embraceExtension == null) {
            throw new NullPointerException("Failed to find Embrace config. Must be declared in the Embrace config file or Gradle config settings.");
        }

        String appId = VariantUtils.getAppIdForVariant(embraceExtension, variant);
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // Starts as the environment value and is replaced below only when the extension supplies a
        // non-empty token, so an unset extension token leaves the environment value in place.
        String apiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
        // The extension token counts as missing when the property is null, has no value, or holds
        // an empty string.
        if (embraceExtension.getApiToken() == null
                || !embraceExtension.getApiToken().isPresent()
                || embraceExtension.getApiToken().get().isEmpty()) {
            if (apiToken != null && !apiToken.isEmpty()) {
                logger.debug("Attempting to use the api token read from environment.");
            } else {
                throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
            }
        } else {
            if (apiToken != null && !apiToken.isEmpty()) {
                logger.warn("Warning: api token environment variable and an embrace extension value were set. Attempting to use the embrace extension api token.");
            }
            apiToken = embraceExtension.getApiToken().get();
        }

        // Network settings count as used when a default capture limit is set or the domain list is
        // non-empty; either case logs a deprecation warning and sends a Sentry WARNING event.
        if (embraceExtension.getNetwork() != null
                && (embraceExtension.getNetwork().getDefaultCaptureLimit() != null
                || !embraceExtension.getNetwork().getDomains().isEmpty())) {
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set network configurations.");
            // The event carries the extension's own app id, read directly rather than the
            // variant-resolved appId above, plus the manifest version and the variant name.
            SentryManager.getInstance(context)
                    .sendEvent(SentryLevel.WARNING,
                            "Deprecated config detected. Using Networking configuration via the Embrace extension.",
                            embraceExtension.getAppId().get(),
                            context.getSwazzleManifest().getVersion(),
                            variant.getName());
        }

        // Same deprecation reporting as for network settings, triggered by a max session seconds
        // value.
        if (embraceExtension.getSession() != null
                && embraceExtension.getSession().getMaxSessionSeconds() != null) {
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set session configurations.");
            SentryManager.getInstance(context)
                    .sendEvent(SentryLevel.WARNING,
                            "Deprecated config detected. Using Session configuration via the Embrace extension.",
                            embraceExtension.getAppId().get(),
                            context.getSwazzleManifest().getVersion(),
                            variant.getName());
        }

        logger.info("Embrace config built from gradle config.");
        // Extension-based configs carry no NDK, SDK or Unity settings: NDK takes the false
        // default, and sdkConfig and unityConfig are null.
        return new VariantConfiguration(appId, apiToken, NDK_ENABLED_DEFAULT, null, null);
    }

    /**
     * Maps embrace-config.json keys to a VariantConfiguration. Each key is optional: an absent key
     * leaves the value null, or false for ndk_enabled. A present key whose value cannot be read as
     * the expected type raises a SwazzlerException naming that key.
     */
    public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {
        private static final String JSON_APP_ID_KEY = "app_id";
        private static final String JSON_API_TOKEN_KEY = "api_token";
        private static final String JSON_NDK_ENABLED_KEY = "ndk_enabled";
        private static final String JSON_SDK_CONFIG_KEY = "sdk_config";
        private static final String JSON_UNITY_KEY = "unity";
        private static final String JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY = "symbols_archive_name";

        @Override
        public VariantConfiguration deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {

            // The root must be a JSON object; getAsJsonObject throws otherwise.
            JsonObject jsonObject = json.getAsJsonObject();

            String appId = null;
            String apiToken = null;
            boolean ndkEnabled = NDK_ENABLED_DEFAULT;
            String sdkConfig = null;
            UnityConfig unityConfig = null;

            // App id
            try {
                if (jsonObject.has(JSON_APP_ID_KEY)) {
                    // A JSON number such as 123 is accepted and read as the text "123"; an object
                    // or array value throws, and the catch turns that into a key-specific
                    // SwazzlerException.
                    appId = jsonObject.get(JSON_APP_ID_KEY).getAsString();
                }
            } catch (Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_APP_ID_KEY, e.getLocalizedMessage()));
            }

            // API token
            try {
                if (jsonObject.has(JSON_API_TOKEN_KEY)) {
                    apiToken = jsonObject.get(JSON_API_TOKEN_KEY).getAsString();
                }
            } catch (Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_API_TOKEN_KEY, e.getLocalizedMessage()));
            }

            // NDK enabled
            try {
                if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                    // A JSON string value is parsed with Boolean.parseBoolean, so "true" gives
                    // true and any other text gives false.
                    ndkEnabled = jsonObject.get(JSON_NDK_ENABLED_KEY).getAsBoolean();
                }
            } catch (Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_NDK_ENABLED_KEY, e.getLocalizedMessage()));
            }

            // SDK Config flags
            try {
                if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                    // sdk_config must be a JSON object and is kept as its serialized JSON text
                    // rather than parsed into fields; for example {"a":1} is stored as the string
                    // {"a":1}.
                    sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString();
                }
            } catch (Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_SDK_CONFIG_KEY, e.getLocalizedMessage()));
            }

            // Unity parameters
            try {
                // Any unity object produces a UnityConfig, even an empty one, in which case the
                // builder is given no archive name.
                if (jsonObject.has(JSON_UNITY_KEY)) {
                    UnityConfig.Builder unityConfigBuilder = UnityConfig.newBuilder();
                    JsonObject config = jsonObject.getAsJsonObject(JSON_UNITY_KEY);

                    if (config.has(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY)) {
                        String archiveName = config.get(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY).getAsString();
                        // A present but empty symbols_archive_name is rejected; to leave the name
                        // unset, the key has to be removed.
                        if (archiveName == null || archiveName.isEmpty()) {
                            throw new SwazzlerException("Failed to read Unity config. " +
                                    "The " + JSON_UNITY_KEY + ":" + JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY + " " +
                                    "cannot be an empty string. Please set a valid value or remove the " +
                                    "key from your emrbace-config.json file.");
                        }
                        unityConfigBuilder.withSymbolsArchiveName(archiveName);
                    }

                    unityConfig = unityConfigBuilder.build();
                }
            } catch (Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s config: %s", JSON_UNITY_KEY, e.getLocalizedMessage()));
            }

            return new VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig, unityConfig);
        }
    }

    /**
     * Model class for the Embrace configuration
     */
    public static class VariantConfiguration implements Serializable {
        private String appId;
        private String apiToken;
        private boolean ndkEnabled;
        /**
         * Holds the raw JSON text of sdk_config, or null when the key is absent or the config was
         * built from the Gradle extension.
         */
        private String sdkConfig;
        private UnityConfig unityConfig;

        public VariantConfiguration(String appId, String apiToken, boolean ndkEnabled, String sdkConfig, UnityConfig unityConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
            this.unityConfig = unityConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public String getSdkConfig() {
            return sdkConfig;
        }

        public UnityConfig getUnityConfig() {
            return unityConfig;
        }

        /**
         * The only setter. It is used when the file omits api_token and the environment variable
         * supplies the token after deserialization.
         */
        public void setApiToken(String apiToken) {
            this.apiToken = apiToken;
        }
    }
}
