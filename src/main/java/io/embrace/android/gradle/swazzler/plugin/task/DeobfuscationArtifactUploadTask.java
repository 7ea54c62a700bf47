/*
 * Finds the variant's mapping file through its mapping file provider and posts it under the form
 * field file to the upload path mapping. It fails the task when no file was produced or the file
 * is not a regular file.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Uploads the variant's R8/ProGuard mapping file once obfuscation has run.
 */
public class DeobfuscationArtifactUploadTask extends GradleTask<ApplicationVariant, AppExtension> {

    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onRun() {
        Set<File> files = variant.getMappingFileProvider().get().getFiles();
        if (files.isEmpty()) {
            throw new TaskException("No mapping file produced for variant " + variant.getName() + ".");
        }
        // Takes whichever file the set's iterator yields first and uploads only that one.
        File mappingFile = files.iterator().next();
        if (!mappingFile.isFile()) {
            throw new TaskException("Mapping file not found: " + mappingFile.getAbsolutePath());
        }
        // No extra fields are passed, since the uploader itself adds the app id, token, build id
        // and variant name.
        new MultipartUploader(context, variant).upload("mapping",
            Collections.emptyMap(),
            Collections.singletonMap("file", mappingFile));
        logger.info(String.format("Uploaded mapping file %s.", mappingFile.getAbsolutePath()));
    }
}
