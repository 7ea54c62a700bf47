package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

/**
 * Instances of this class hold all of the class and interface directives to be used during the process of swazzling.
 */
@Deprecated
public final class SwazzleManifest {

    // region CONSTANTS

    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    /**
     * Flag values that getDirectiveType ORs together, so class and interface must stay distinct
     * single bits; a directive that sets both yields 3 and is rejected.
     */
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    // endregion

    // region FIELDS

    /**
     * The {@code Logger} instance for this class.
     */
    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

    /**
     * Only the suffix and the directive maps are printed; the version is left out of toString.
     */
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * Appended to a renamed method's name before its index, so a renamed method reads as name,
     * suffix, index.
     */
    final String methodSuffix;

    final String version;

    /**
     * {@code Map} used to hold {@link ClassDirective} instances.
     */
    final Map<String, ClassDirective> classes = new HashMap<>();

    /**
     * {@code Map} used to hold {@link InterfaceDirective} instances.
     */
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    // endregion

    // region CONSTRUCTORS

    /**
     * Initializes a {@code SwazzleManifest} instance.
     *
     * @param configStore the {@code ConfigStore} instance from which the {@code methodSuffix} and {@code version}
     *                    values will be read
     * @throws SwazzleManifestException
     */
    public SwazzleManifest(final ConfigStore configStore) throws SwazzleManifestException {
        // Fails with a NullPointerException before any config lookup, so a missing store never
        // surfaces as a SwazzleManifestException.
        Validate.notNull(configStore, "ConfigStore is null.");

        try {
            // The cast fails with a ClassCastException, not a SwazzleManifestException, when the
            // stored value is not a String.
            methodSuffix = (String) configStore.get("swazzler", "method-suffix");
            version = (String) configStore.get("embrace", "version");

            // A null, empty or whitespace-only suffix is rejected, because swazzled method names
            // are built from it.
            if (StringUtils.isBlank(methodSuffix)) {
                throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            }

            if (StringUtils.isBlank(version)) {
                throw new SwazzleManifestException("Swazzle version is null or blank.");
            }
        } catch (ConfigStoreException ex) {
            throw new SwazzleManifestException(
                    "An exception was thrown while generating SwazzleManifest instance.", ex);
        }
    }

    // endregion

    /**
     * Builds a {@code SwazzleManifest} instance using the given {@code ConfigStore} instance.
     *
     * @param configStore the {@code ConfigStore} instance that will be used to load the manifest directories
     * @param disableSwazzlingRules the flag which when set will determine whether swazzling rules should be loaded
     *
     * @return the built manifest
     *
     * @throws SwazzleManifestException
     */
    @SuppressWarnings("unchecked")
    public static SwazzleManifest buildManifest(ConfigStore configStore,
            final boolean disableSwazzlingRules)
            throws SwazzleManifestException {

        final long startTime = System.currentTimeMillis();

        // The suffix and version are validated here, before any directive is loaded, so a bad
        // config fails even when rules are disabled.
        final SwazzleManifest manifest = new SwazzleManifest(configStore);

        try {
            if (!disableSwazzlingRules) {
                // Each resource under the configured manifest directory is parsed as one YAML map;
                // a file that is not a map fails the cast and aborts the whole build.
                for (final String resourceFile : FileUtils.getResourceFiles(
                        (String) configStore.get("swazzler", "manifest-dir"))) {
                    // A later file whose directive has the same name replaces the earlier entry,
                    // so file order decides which directive wins.
                    manifest.register(
                            (Map<String, Object>) new Yaml().load(FileUtils.readFileFromResources("/" + resourceFile)));
                }
                logger.debug("Loaded swazzling rules from yaml files.");
            } else {
                logger.debug("Skipped loading swazzling rules from yaml files, because it's not necessary.");
            }

            logger.debug(String.format("Swazzle manifest successfully built in %dms.",
                    System.currentTimeMillis() - startTime));
        } catch (ConfigStoreException | IOException ex) {
            throw new SwazzleManifestException(
                    "An exception was thrown while building the SwazzleManifest instance using the values in the " +
                            "ConfigStore", ex);
        }

        return manifest;
    }


    // region HELPER METHODS

    /**
     * Parses the String keys in the given directive to determine whether the directive is a class directive, or an
     * interface directive.
     *
     * @param directive the object map representing the directive
     *
     * @return the directive type, or {@link #DIRECTIVE_TYPE_UNKNOWN} if the directive type cannot be determined
     */
    static int getDirectiveType(Map<String, Object> directive) {
        // Each key present sets its own bit; exactly one bit means the type is known, so both keys
        // or neither give unknown.
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;
        if (directive.get(ClassDirective.KEY_CLASS) != null) {
            directiveType |= DIRECTIVE_TYPE_CLASS;
        }
        if (directive.get(InterfaceDirective.KEY_INTERFACE) != null) {
            directiveType |= DIRECTIVE_TYPE_INTERFACE;
        }
        // For example, a map with both keys gives 1|2 = 3, whose bit count is 2, so the result is
        // DIRECTIVE_TYPE_UNKNOWN.
        return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }

    // endregion

    /**
     * Processes an individual swazzle directive map, converting it into {@code ObjectTypeDirective} and storing it inside the {@code Map}
     * instances.
     *
     * @param directive the swazzle directive data
     *
     * @throws SwazzleManifestException
     */
    public void register(final Map<String, Object> directive) throws SwazzleManifestException {
        // A null map is a caller error, so it gets IllegalArgumentException rather than the
        // checked manifest exception.
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }
        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                ClassDirective clazz = new ClassDirective(this, directive);
                // Keyed by directive name; a duplicate name replaces the earlier directive without
                // warning.
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * @return the classes
     */
    public Map<String, ClassDirective> getClasses() {
        // The live map is returned, so callers that change it change this manifest.
        return classes;
    }

    /**
     * @return the interfaces
     */
    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    /**
     * @return the methodSuffix
     */
    public String getMethodSuffix() {
        return methodSuffix;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }
}
