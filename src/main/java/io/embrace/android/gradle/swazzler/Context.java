/*
 * Keeps one project's plugin state in a single object that other parts read and update during the
 * build. The config store, project, rules flag and both extensions are fixed at construction. The
 * swazzler configuration stays null until its setter is called, and per-variant BuildInfo objects
 * are added and looked up by variant name in a concurrent map. The swazzle manifest and the smart
 * swazzling manager are built lazily inside synchronized getters, so concurrent first calls create
 * only one instance, and every caller gets that same instance.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.Project;

/**
 * State shared by the plugin's parts for one project: its configuration, extensions and the
 * per-variant build information.
 */
public class Context {

    private final ConfigStore configStore;
    private final Project project;
    private final boolean disableSwazzlingRules;
    private final SwazzlerExtension swazzlerExtension;
    private final EmbraceExtension embraceExtension;
    private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
    /**
     * Keyed by variant name, so a second BuildInfo registered under the same name replaces the
     * first; the concurrent map lets threads register and look up entries without extra locking.
     */
    private final Map<String, BuildInfo> buildInfos = new ConcurrentHashMap<>();
    /**
     * Null until setSwazzlerConfiguration runs; the getter returns whatever value was last set.
     */
    private SwazzlerConfiguration swazzlerConfiguration;
    /**
     * Assigned only inside its synchronized getter, so reads must go through that getter.
     */
    private SwazzleManifest swazzleManifest;
    private SmartSwazzlingManager smartSwazzlingManager;

    public Context(ConfigStore configStore,
                   Project project,
                   boolean disableSwazzlingRules,
                   SwazzlerExtension swazzlerExtension,
                   EmbraceExtension embraceExtension) {
        this.configStore = configStore;
        this.project = project;
        this.disableSwazzlingRules = disableSwazzlingRules;
        this.swazzlerExtension = swazzlerExtension;
        this.embraceExtension = embraceExtension;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public Project getProject() {
        return project;
    }

    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    public EmbraceExtension getEmbraceExtension() {
        return embraceExtension;
    }

    public SwazzlerConfiguration getSwazzlerConfiguration() {
        return swazzlerConfiguration;
    }

    public void setSwazzlerConfiguration(SwazzlerConfiguration swazzlerConfiguration) {
        this.swazzlerConfiguration = swazzlerConfiguration;
    }

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        // Only the variant's name is used as the key, so a different variant object with the same
        // name finds this entry later.
        buildInfos.put(buildInfo.getVariant().getName(), buildInfo);
    }

    public BuildInfo getBuildInfo(ApplicationVariant variant) {
        // Returns null when no BuildInfo was registered under this variant's name.
        return buildInfos.get(variant.getName());
    }

    /**
     * Built on first use; the directive files are only loaded when swazzling rules are enabled.
     */
    public synchronized SwazzleManifest getSwazzleManifest() {
        // The method is synchronized, so this check and the build run as one step and the manifest
        // is built only once.
        if (swazzleManifest == null) {
            swazzleManifest = SwazzleManifest.buildManifest(configStore, disableSwazzlingRules);
        }
        return swazzleManifest;
    }

    /**
     * Created on first use, so a rules file deleted earlier in the build is not already loaded.
     */
    public synchronized SmartSwazzlingManager getSmartSwazzlingManager() {
        if (smartSwazzlingManager == null) {
            smartSwazzlingManager = new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project));
        }
        return smartSwazzlingManager;
    }
}
