/*
 * Looks for the variant's React Native bundle and source map under the build directory, in the
 * variant's dir-name subfolder, and uploads both to the sourcemap path. A missing file is not an
 * error: the task logs and returns. The bundle's MD5 hex digest is sent as bundle_id.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the variant's React Native JS bundle and its source map, where the React Native Gradle
 * plugin writes them, with the bundle id (MD5 of the bundle).
 */
public class EmbraceRNSourcemapGeneratorTask extends GradleTask<ApplicationVariant, AppExtension> {

    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);
    private static final String BUNDLE_NAME = "index.android.bundle";

    @Override
    public void onRun() {
        File buildDir = getProject().getBuildDir();
        // For a variant whose dir name is release, this resolves to
        // generated/assets/react/release/index.android.bundle under the build directory.
        File bundle = new File(buildDir, "generated/assets/react/" + variant.getDirName() + "/" + BUNDLE_NAME);
        File sourcemap = new File(buildDir, "generated/sourcemaps/react/" + variant.getDirName() + "/" + BUNDLE_NAME + ".map");
        if (!bundle.isFile() || !sourcemap.isFile()) {
            logger.info(String.format("No React Native bundle and source map found at %s and %s; nothing to upload.",
                bundle.getAbsolutePath(), sourcemap.getAbsolutePath()));
            return;
        }
        // Computed from the bundle bytes alone, so an identical bundle always yields the same id.
        String bundleId = MultipartUploader.hexDigest(bundle, "MD5");
        // Insertion order puts the bundle part before the source map part in the request body.
        Map<String, File> files = new LinkedHashMap<>();
        files.put("bundle", bundle);
        files.put("sourcemap", sourcemap);
        new MultipartUploader(context, variant).upload("sourcemap",
            Collections.singletonMap("bundle_id", bundleId), files);
        logger.info(String.format("Uploaded React Native bundle %s with id %s.", bundle.getAbsolutePath(), bundleId));
    }
}
