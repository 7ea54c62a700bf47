/*
 * Rewrites every class the variant is built from, its own and its dependencies', through a
 * Javassist-based executor, and writes each input to its own output location. transform first
 * clears all outputs; when swazzling is disabled for the variant, the inputs are copied unchanged.
 * Otherwise one ClassPool is built from all inputs plus the boot classpath. Each directory input
 * then goes through swazzleDirectory and each jar through swazzleJar, sharing a temporary folder
 * that is removed at the end. For each class, configuration skip lists and smart swazzling rules
 * decide between copying and swazzling, and swazzleFile falls back to the original bytes when the
 * executor fails.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.NotFoundException;

/**
 * The legacy Transform API entry point: runs every class of the app and its dependencies through the Javassist
 * {@link SwazzleExecutor} and writes the result, swazzled or unchanged, to the transform outputs.
 */
@Deprecated
public class SwazzleTransform extends Transform {

    /**
     * AGP names the task after this: transformClassesWithSwazzleFor&lt;Variant&gt;.
     */
    private static final String TRANSFORM_NAME = "Swazzle";

    /**
     * Artifact name under which the smart swazzling rules record the classes of this project.
     */
    private static final String ARTIFACT_PROJECT = "";

    /**
     * Used both to recognise class entries and to strip the suffix in toClassName.
     */
    private static final String CLASS_FILE_EXTENSION = ".class";

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;

    private final AppExtension androidExtension;

    public SwazzleTransform(Context context, AppExtension androidExtension) {
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return TRANSFORM_NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // Full project scope gives the transform the app's own classes together with those of
        // subprojects and external libraries, so dependencies are swazzled too.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Returning false means every run sees all inputs as new, which the deleteAll below relies
        // on.
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException, InterruptedException,
            IOException {
        final String variant = invocation.getContext().getVariantName();
        final SwazzlerConfiguration configuration = context.getSwazzlerConfiguration();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();

        // Not incremental: every run rewrites all outputs.
        outputProvider.deleteAll();

        // The inputs are still copied, since later tasks read the classes from this transform's
        // outputs.
        if (configuration.isSwazzlingDisabledForVariant(variant)) {
            logger.info(String.format("Swazzling is disabled for variant %s; copying classes unchanged.", variant));
            for (final TransformInput input : invocation.getInputs()) {
                for (final DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    copyDirectory(directoryInput.getFile(),
                            getOutput(outputProvider, directoryInput, Format.DIRECTORY));
                }
                for (final JarInput jarInput : input.getJarInputs()) {
                    copyFile(jarInput.getFile(), getOutput(outputProvider, jarInput, Format.JAR));
                }
            }
            return;
        }

        final long startTime = System.currentTimeMillis();
        logger.info(String.format("Swazzling classes of variant %s.", variant));

        // false leaves the JDK classes out for now; they are appended last, below.
        final ClassPool classPool = new ClassPool(false);
        try {
            // All inputs are added before any class is swazzled, so a class can be resolved
            // against types from any other directory or jar.
            for (final TransformInput input : invocation.getInputs()) {
                for (final DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    classPool.appendClassPath(directoryInput.getFile().getPath());
                }
                for (final JarInput jarInput : input.getJarInputs()) {
                    classPool.appendClassPath(jarInput.getFile().getPath());
                }
            }
            // The boot classpath supplies the Android platform classes that app classes extend.
            for (final File file : androidExtension.getBootClasspath()) {
                classPool.appendClassPath(file.getPath());
            }
        } catch (NotFoundException ex) {
            // A path the pool cannot add fails the whole transform.
            throw new TransformException(ex);
        }
        // Last, so that the JDK only resolves what the inputs and the boot classpath lack.
        classPool.appendSystemPath();

        final Swazzler swazzler = new Swazzler(context, classPool);
        final SwazzleExecutor executor = new SwazzleExecutor(context, classPool, swazzler);
        // Created inside the invocation's temporary folder and removed in the finally block, even
        // when swazzling throws.
        final File tempDir = Files.createTempDirectory(invocation.getContext().getTemporaryDir().toPath(), "swazzle")
                .toFile();

        try {
            for (final TransformInput input : invocation.getInputs()) {
                for (final DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    swazzleDirectory(executor, configuration, directoryInput.getFile(),
                            getOutput(outputProvider, directoryInput, Format.DIRECTORY));
                }
                for (final JarInput jarInput : input.getJarInputs()) {
                    swazzleJar(executor, configuration, jarInput.getName(), jarInput.getFile(),
                            getOutput(outputProvider, jarInput, Format.JAR), tempDir);
                }
            }
        } finally {
            deleteRecursively(tempDir);
        }

        logger.info(String.format("Swazzled classes of variant %s in %dms.", variant,
                System.currentTimeMillis() - startTime));
    }

    /**
     * Swazzles the classes of a directory of this project into the output directory and copies everything else.
     */
    private void swazzleDirectory(SwazzleExecutor executor, SwazzlerConfiguration configuration, File inputDir,
            File outputDir) throws IOException {
        final SmartSwazzlingManager manager = context.getSmartSwazzlingManager();

        for (final File file : listFiles(inputDir)) {
            // Separators are normalized to / so the checks and class names work on any platform:
            // a\b\C.class on Windows becomes a/b/C.class and then a.b.C.
            final String relativePath = inputDir.toPath().relativize(file.toPath()).toString()
                    .replace(File.separatorChar, '/');
            final File outputFile = new File(outputDir, relativePath);

            if (!isSwazzlableClass(relativePath)) {
                copyFile(file, outputFile);
                continue;
            }

            final String className = toClassName(relativePath);
            // Classes excluded by configuration are copied without being recorded, while classes
            // skipped by the smart rules are recorded as unswazzled.
            if (configuration.shouldSkipSwazzlingClass(className)) {
                copyFile(file, outputFile);
            } else if (manager.shouldSkipClass(ARTIFACT_PROJECT, className)) {
                manager.addUnswazzledClass(ARTIFACT_PROJECT, className);
                copyFile(file, outputFile);
            } else {
                // The executor receives the output directory root rather than outputFile, so the
                // root must exist before it writes.
                outputDir.mkdirs();
                // A false result means nothing was written, so the original class is copied in its
                // place.
                if (!swazzleFile(executor, file, outputDir, ARTIFACT_PROJECT, className)) {
                    copyFile(file, outputFile);
                }
            }
        }
    }

    /**
     * Swazzles the classes of a jar into the output jar, one extracted class at a time, and copies every other
     * entry unchanged; the artifact is the jar input's name.
     */
    private void swazzleJar(SwazzleExecutor executor, SwazzlerConfiguration configuration, String artifact,
            File inputJar, File outputJar, File tempDir) throws IOException {
        final SmartSwazzlingManager manager = context.getSmartSwazzlingManager();

        // A jar excluded by configuration is copied whole, and none of its classes are recorded.
        if (configuration.shouldSkipSwazzlingJar(artifact)) {
            copyFile(inputJar, outputJar);
            return;
        }

        if (manager.shouldSkipJar(artifact)) {
            logger.debug(String.format("Smart swazzling rules skip jar %s.", artifact));
            try (ZipFile zip = new ZipFile(inputJar)) {
                // Every entry that isSwazzlableClass accepts is recorded as unswazzled before the
                // jar is copied unchanged.
                for (final String name : zip.stream().map(ZipEntry::getName).collect(Collectors.toList())) {
                    if (isSwazzlableClass(name)) {
                        manager.addUnswazzledClass(artifact, toClassName(name));
                    }
                }
            }
            copyFile(inputJar, outputJar);
            return;
        }

        logger.debug(String.format("Swazzling jar %s.", artifact));
        final boolean encodeFileNames = configuration.shouldEncodeFileNames();
        // The in and out folders are reused for every jar; each extracted or swazzled file is
        // deleted once it is handled, so nothing from one jar is left over for the next.
        final File extractDir = new File(tempDir, "in");
        final File swazzleDir = new File(tempDir, "out");
        swazzleDir.mkdirs();
        outputJar.getParentFile().mkdirs();

        try (ZipFile zip = new ZipFile(inputJar);
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(outputJar.toPath()))) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                // Each entry is rebuilt with only the original name and time, so its size and CRC
                // are computed again for swazzled content.
                final ZipEntry outEntry = new ZipEntry(name);
                outEntry.setTime(entry.getTime());
                out.putNextEntry(outEntry);

                if (entry.isDirectory()) {
                    // Directory entries are kept as empty entries so the output jar has the same
                    // layout.
                    out.closeEntry();
                    continue;
                }

                File swazzled = null;
                if (isSwazzlableClass(name)) {
                    final String className = toClassName(name);
                    if (configuration.shouldSkipSwazzlingClass(className)) {
                        logger.debug(String.format("Skipping class %s of jar %s.", className, artifact));
                    } else if (manager.shouldSkipClass(artifact, className)) {
                        manager.addUnswazzledClass(artifact, className);
                    } else {
                        // Extracted class files get encoded names when asked, so that names differing only in
                        // case cannot collide; the executor then writes its output under the encoded name too.
                        File extracted = new File(extractDir, name);
                        File output = new File(swazzleDir, name);
                        if (encodeFileNames) {
                            extracted = new File(FileUtils.encodeFileName(extracted.getPath()));
                            output = new File(FileUtils.encodeFileName(output.getPath()));
                        }
                        extracted.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, extracted.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        if (swazzleFile(executor, extracted, swazzleDir, artifact, className)) {
                            swazzled = output;
                        }
                        // The extracted copy is removed whether or not swazzling succeeded.
                        Files.delete(extracted.toPath());
                    }
                }

                if (swazzled != null) {
                    // Re-jarred under the entry's own (decoded) name.
                    Files.copy(swazzled.toPath(), out);
                    Files.delete(swazzled.toPath());
                } else {
                    // Skipped classes, classes that failed and all non-class entries are streamed
                    // straight from the input jar, so they keep their original bytes.
                    try (InputStream in = zip.getInputStream(entry)) {
                        in.transferTo(out);
                    }
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Runs one class file through the executor; a class that cannot be swazzled (for instance because a parent type
     * is missing from the class pool) is reported and left unchanged.
     *
     * @return true if the class was swazzled and written to the output directory
     */
    private boolean swazzleFile(SwazzleExecutor executor, File classFile, File outputDir, String artifact,
            String className) {
        try {
            // Only SwazzlerException is turned into a warning; any other exception still fails the
            // transform.
            return executor.swazzleFile(classFile, outputDir, artifact);
        } catch (SwazzlerException ex) {
            // When there is a cause, the cause is logged instead of the wrapping exception.
            logger.warn(String.format("Could not swazzle %s of %s, leaving it unchanged: %s",
                    className, artifact.isEmpty() ? "this project" : artifact,
                    ex.getCause() != null ? ex.getCause() : ex));
            return false;
        }
    }

    // region HELPER METHODS

    private static File getOutput(TransformOutputProvider outputProvider, QualifiedContent content, Format format) {
        // Name, content types, scopes and format together select the location, so each input gets
        // its own output folder or jar.
        return outputProvider.getContentLocation(content.getName(), content.getContentTypes(), content.getScopes(),
                format);
    }

    /**
     * Class files swazzled by path; the versioned copies under META-INF and module descriptors are copied as they
     * are.
     */
    private static boolean isSwazzlableClass(String path) {
        // For example a/B.class is swazzled, while META-INF/versions/9/a/B.class and
        // module-info.class are copied.
        return path.endsWith(CLASS_FILE_EXTENSION) && !path.startsWith("META-INF/")
                && !path.endsWith("module-info" + CLASS_FILE_EXTENSION);
    }

    /**
     * For example, a/b/C$D.class gives a.b.C$D.
     */
    private static String toClassName(String path) {
        return path.substring(0, path.length() - CLASS_FILE_EXTENSION.length()).replace('/', '.');
    }

    private static List<File> listFiles(File dir) throws IOException {
        if (!dir.isDirectory()) {
            // A missing input directory yields no files instead of an exception from Files.walk.
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Only regular files are kept, so empty directories are not recreated in the output.
            return paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static void copyDirectory(File inputDir, File outputDir) throws IOException {
        for (final File file : listFiles(inputDir)) {
            // Files keep their relative layout, e.g. in/a/B.class goes to out/a/B.class.
            copyFile(file, new File(outputDir, inputDir.toPath().relativize(file.toPath()).toString()));
        }
    }

    private static void copyFile(File source, File destination) throws IOException {
        // Creates missing parent folders and overwrites any existing destination.
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deleteRecursively(File dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order puts deeper paths before their parents, so each directory is already
            // empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    // endregion

}
