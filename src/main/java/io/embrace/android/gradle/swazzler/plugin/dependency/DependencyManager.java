/*
 * Adds the Embrace SDK and, when needed, its Volley and OkHttp wrapper libraries to a Gradle
 * project just before a configuration is resolved. The constructor builds each dependency from a
 * "group:artifact:version" notation read from the config store, and all of them share the single
 * "embrace" version. beforeResolve checks both the configuration being resolved and the
 * "implementation" configuration for each Embrace artifact by group and name. It adds any that are
 * missing to "implementation". A wrapper is added when the swazzler configuration forces it, or
 * when a matching library is detected in the resolving configuration. Failures in beforeResolve
 * are reported to Sentry and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.jetbrains.annotations.Nullable;

import static java.lang.String.format;

public class DependencyManager implements DependencyResolutionListener {

    private static final Logger logger = Logger.newLogger(DependencyManager.class);

    static final String VOLLEY_ARTIFACT_ID = "volley";
    static final String VOLLEY_GROUP_ID = "com.android.volley";

    static final String OKHTTP3_ARTIFACT_ID = "okhttp";
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String REACT_NATIVE_ARTIFACT_ID = "react-native";
    static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";

    /**
     * Matches versions 0.x, 1.x and 2.x, plus 3.0, 3.1 and 3.2 with any suffix, all of which count
     * as unsupported. For example "3.2.0" matches, but "3.12.0" does not: after "3.1" the next
     * character is "2", not ".". Likewise "10.0" does not match, because "1" must be followed by
     * "." or the end of the string.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
    /**
     * Marks 0.x, 1.x and 2.0 or 2.0.x as unsupported. "2.1.0" does not match, so it counts as
     * supported.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

    /**
     * Compared against the lowercased configuration name, so "debugCompileClasspath" also matches
     * and is skipped.
     */
    private static final String IGNORED_DEPENDENCY_SET = "compileclasspath";

    private static final String TARGET_DEPENDENCY_SET = "implementation";

    final Context context;
    final Dependency embraceSdk;
    final Dependency embraceSources;
    final Dependency embraceJavadoc;
    final Dependency embraceOkHttpSdk;
    final Dependency embraceVolleySdk;

    /**
     * Any exception, including a DependencyException from the inner blocks, is wrapped once more
     * by the outer catch. An inner failure therefore reaches the caller as the cause of the outer
     * exception.
     */
    public DependencyManager(Context context) throws DependencyException {
        try {
            Validate.notNull(context, "Context is null.");
            this.context = context;

            Project project = context.getProject();
            DependencyHandler dependencies = project.getDependencies();
            ConfigStore configStore = context.getConfigStore();
            // The notation has the form "group:artifact:version". The sources and javadoc
            // notations append a classifier, for example "g:a:1.0" becomes "g:a:1.0:sources".
            String embraceSdkNotation = "";
            try {
                embraceSdkNotation = format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "core", "group"),
                    configStore.get("embrace", "libraries", "core", "artifact"),
                    configStore.get("embrace", "version")
                );

                // Appending a classifier gives the sources and javadoc artifacts the same
                // coordinates and version as the core SDK.
                String sources = embraceSdkNotation + ":sources";
                String javadoc = embraceSdkNotation + ":javadoc";

                this.embraceSdk = dependencies.create(embraceSdkNotation);
                this.embraceSources = dependencies.create(sources);
                this.embraceJavadoc = dependencies.create(javadoc);
            } catch (ConfigStoreException ex) {
                throw new DependencyException("Error getting Embrace SDK Dependency from config.", ex);
            }

            try {
                String embraceVolleySdkNotation = format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "volley", "group"),
                    configStore.get("embrace", "libraries", "volley", "artifact"),
                    configStore.get("embrace", "version")
                );
                // Uses the same "embrace" version key as the core SDK, so the wrapper always
                // matches the core version.
                this.embraceVolleySdk = dependencies.create(embraceVolleySdkNotation);
            } catch (ConfigStoreException ex) {
                throw new DependencyException("Error getting Volley SDK Dependency from config.", ex);
            }

            try {
                String embraceOkHttp3SdkNotation = format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "okhttp3", "group"),
                    configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                    configStore.get("embrace", "version")
                );
                this.embraceOkHttpSdk = dependencies.create(embraceOkHttp3SdkNotation);
            } catch (ConfigStoreException ex) {
                throw new DependencyException("Error getting OkHttp SDK Dependency from config.", ex);
            }
        } catch (Exception e) {
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);
        }
    }

    @Override
    public void beforeResolve(ResolvableDependencies resolvableDependencies) {
        try {
           if(resolvableDependencies.getName().toLowerCase().contains(IGNORED_DEPENDENCY_SET)) {
               return;
           }

            DependencySet configurationDependencies = resolvableDependencies.getDependencies();
            // This may be null if the configuration cannot be found. hasDependency skips null
            // sets, and addDependency's catch absorbs the failed add.
            DependencySet implementationDependencies = tryGetDependencyProvider(TARGET_DEPENDENCY_SET);
            //Add embrace dependencies
            if(!hasDependency(embraceSdk, configurationDependencies, implementationDependencies)) {
                addDependency(configurationDependencies, implementationDependencies, embraceSdk);
                addDependency(configurationDependencies, implementationDependencies, embraceSources);
                addDependency(configurationDependencies, implementationDependencies, embraceJavadoc);
            }

            //Find out if the dependency may already be there
            if (!hasDependency(embraceVolleySdk, implementationDependencies, configurationDependencies)) {
                if (context.getSwazzlerConfiguration().isForceVolleyWrapperInjection()) {
                    logger.debug("Forcing Volley dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
                } else {
                    // Detection scans only the configuration being resolved, not "implementation".
                    // It matches on exact group and name, with any version.
                    boolean hasVolleyDependency = configurationDependencies.stream().anyMatch(DependencyManager::isVolleyDependency);
                    if (hasVolleyDependency) {
                        logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(embraceVolleySdk));
                        addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
                    } else {
                        logger.debug("Volley not detected in project. Skipping importing Embrace Volley dependency" + toString(embraceVolleySdk));
                    }
                }
            }

            if (!hasDependency(embraceOkHttpSdk, implementationDependencies, configurationDependencies)) {
                if (context.getSwazzlerConfiguration().isForceOkHttpWrapperInjection()) {
                    logger.debug("Forcing OkHttp dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
                } else {
                    // This check is also true for a supported Retrofit version or any versioned
                    // react-native dependency, not only for OkHttp itself.
                    boolean hasOkHttpDependency = configurationDependencies.stream().anyMatch(DependencyManager::isOkHttp3Library);
                    if (hasOkHttpDependency) {
                        logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk));
                        addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
                    } else {
                        logger.debug("OkHttp not detected in project. Skipping importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk));
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is reported and then rethrown, so dependency resolution still fails in
            // Gradle.
            SentryManager.getInstance(context).sendException(ex);
            throw ex;
        }
    }

    @Override
    public void afterResolve(ResolvableDependencies resolvableDependencies) { }

    private static boolean isVolleyDependency(Dependency dep) {
        return VOLLEY_GROUP_ID.equals(dep.getGroup()) && VOLLEY_ARTIFACT_ID.equals(dep.getName());
    }

    static boolean isSupportedOkHttp3Library(Dependency dep) {
        String version = dep.getVersion();

        // A null or blank version returns false, so an OkHttp declared without a version is never
        // detected as supported.
        return  !StringUtils.isBlank(version) &&
                OKHTTP3_GROUP_ID.equals(dep.getGroup()) &&
                OKHTTP3_ARTIFACT_ID.equals(dep.getName()) &&
                !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    /**
     * Groups the three libraries that cause the Embrace OkHttp wrapper to be injected.
     */
    private static boolean isOkHttp3Library(Dependency dep) {
        return isSupportedOkHttp3Library(dep) ||
                isSupportedRetrofitLibrary(dep) ||
                isReactNativeProject(dep);
    }

    static boolean isSupportedRetrofitLibrary(Dependency dep) {
        String version = dep.getVersion();
        // Same rule as for OkHttp. A blank version, the wrong coordinates, or a match on the
        // unsupported pattern all give false.
        return  !StringUtils.isBlank(version) &&
                RETROFIT_GROUP_ID.equals(dep.getGroup()) &&
                RETROFIT_ARTIFACT_ID.equals(dep.getName()) &&
                !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    /*
     * Returns true for react-native projects, so that the embrace okhttp3
     * dependency gets injected for them as well.
     */
    private static boolean isReactNativeProject(Dependency dep) {
        // Unlike OkHttp and Retrofit, no version range is checked here. Any non-blank version
        // qualifies.
        return !StringUtils.isBlank(dep.getVersion()) &&
            REACT_NATIVE_GROUP_ID.equals(dep.getGroup()) &&
            REACT_NATIVE_ARTIFACT_ID.equals(dep.getName());
    }

    /**
     * Matches on name and group only, not version. A project that already declares an Embrace
     * artifact at a different version therefore counts as having it, and no second copy is added.
     */
    private boolean hasDependency(Dependency target, DependencySet ... allDependencies) {
        for(DependencySet dependencies: allDependencies) {
            if(dependencies == null) continue;
            for(Dependency dependency: dependencies) {
                if(dependency == null) continue;
                // The target's getters are called first, so null names or groups on the project's
                // dependencies compare as unequal instead of throwing.
                if(!target.getName().equals(dependency.getName())) continue;
                if(!target.getGroup().equals(dependency.getGroup())) continue;
                return true;
            }
        }

        return false;
    }

    /**
     * Only the affected set is modified. A failed add, such as a rejected dependency or a null
     * set, is logged at info level and skipped rather than propagated.
     */
    private void addDependency(DependencySet existing, DependencySet affected, Dependency target) {
        logger.info("Importing dependency: " + toString(target));
        try {
            affected.add(target);
        } catch (Exception ex) {
            logger.info(String.format("Unable to add dependency %s: %s ", toString(target), ex.getMessage()));
            return;
        }

        logger.info("Successfully imported dependency: " + toString(target));
    }

    private static String toString(Dependency dep) {
        // A missing part prints as "null", for example "group:name:null" for a dependency without
        // a version.
        return dep.getGroup() + ":" + dep.getName() + ":" + dep.getVersion();
    }

    @Nullable
    private DependencySet tryGetDependencyProvider(String configurationName) {
        try {
            Project project = context.getProject();
            // get() throws when no configuration has this name. The catch then logs the error and
            // null is returned.
            Configuration configuration = project.getConfigurations().named(configurationName).get();
            return configuration.getDependencies();
        } catch (Exception ex) {
            logger.error(String.format("Unable to retrieve dependencies for configuration %s: %s", configurationName, ex.getMessage()));
        }

        return null;
    }
}
