/*
 * Generates the variant's embrace.xml values resource, and provides the helpers that NdkUploadTask
 * reuses for its own resource. onInit registers build/generated/embrace/res/<variant> with the
 * variant as a folder built by this task. onRun reads the variant's configuration and writes the
 * app id, the build id, the NDK flag and, when present, the SDK config. Each string value goes
 * through stringResource, which escapes it, and writeValuesFile wraps the entries in a resources
 * document and overwrites the file.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Task;

/**
 * Writes the variant's SDK configuration (app id, build id, ndk flag, sdk config) as Android
 * resources into a generated res folder registered with the variant, so mergeResources merges it.
 */
public class ResourceInjectionTask extends GradleTask<ApplicationVariant, AppExtension> {

    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    /**
     * Set through initializeBuildId before the task runs; stringResource needs a non-null value
     * because escape calls replace on it.
     */
    private String buildId;
    private File resDir;

    public void initializeBuildId(String buildId) {
        this.buildId = buildId;
    }

    @Override
    public void onInit(Context context, AppExtension androidExtension, ApplicationVariant variant) {
        resDir = registerGeneratedResDir(this, variant, "res");
    }

    @Override
    public void onRun() {
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        List<String> resources = new ArrayList<>();
        resources.add(stringResource("emb_app_id", config.getAppId()));
        resources.add(stringResource("emb_build_id", buildId));
        // The boolean is formatted as true or false, which needs no escaping.
        resources.add(String.format("<bool name=\"emb_ndk_enabled\">%s</bool>", config.isNdkEnabled()));
        if (config.getSdkConfig() != null) {
            resources.add(stringResource("emb_sdk_config", config.getSdkConfig()));
        }
        File file = new File(resDir, "values/embrace.xml");
        writeValuesFile(file, resources);
        logger.info(String.format("SDK resources written to %s.", file.getAbsolutePath()));
    }

    /**
     * Registers build/generated/embrace/{kind}/{variant} as a generated res folder of the variant,
     * built by the given task, and returns it.
     */
    static File registerGeneratedResDir(Task task, ApplicationVariant variant, String kind) {
        File dir = new File(task.getProject().getBuildDir(), "generated/embrace/" + kind + "/" + variant.getName());
        // builtBy ties the folder to the task, so Gradle runs the task before any task that
        // consumes the variant's generated res folders.
        variant.registerGeneratedResFolders(task.getProject().files(dir).builtBy(task));
        return dir;
    }

    static String stringResource(String name, String value) {
        // translatable="false" marks the value as one that is not to be localized.
        return String.format("<string name=\"%s\" translatable=\"false\">%s</string>", name, escape(value));
    }

    static void writeValuesFile(File file, List<String> resources) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String resource : resources) {
            xml.append("    ").append(resource).append('\n');
        }
        xml.append("</resources>\n");
        try {
            // Parent folders are created first because values/ does not exist on a clean build;
            // Files.write replaces any earlier content.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TaskException("Failed writing resource file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Escapes a value for an Android string resource: XML special characters, and the quotes,
     * apostrophes, backslashes and leading @/? that aapt would otherwise interpret.
     */
    private static String escape(String value) {
        // Backslashes are doubled first so that the ones added for quotes are not doubled again:
        // a"b becomes a\"b, not a\\\"b. Likewise & is replaced before < and > so their entities
        // keep a single &.
        String escaped = value.replace("\\", "\\\\")
                              .replace("\"", "\\\"")
                              .replace("'", "\\'")
                              .replace("&", "&amp;")
                              .replace("<", "&lt;")
                              .replace(">", "&gt;");
        // None of the replacements adds a leading @ or ?, so this only applies when the value
        // itself starts with one: @foo becomes \@foo.
        if (escaped.startsWith("@") || escaped.startsWith("?")) {
            escaped = "\\" + escaped;
        }
        return escaped;
    }
}
