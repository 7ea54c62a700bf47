package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Responsible for swazzling input files.
 */
@Deprecated
public class SwazzleExecutor {

    /**
     * Swazzler configuration
     */
    final Context context;

    /**
     * The {@code ClassPool} instance used by this instance.
     */
    final ClassPool classPool;

    /**
     * The {@code Swazzler} instance used by this instance.
     */
    final Swazzler swazzler;

    /**
     * Initializes an instance of this class.
     *
     * @param context the context of this run
     * @param classPool the {@code ClassPool} instance to be used
     * @param swazzler the {@code Swazzler} instance to be used
     */
    public SwazzleExecutor(Context context, ClassPool classPool,
            Swazzler swazzler) {
        // The context is not checked here, although swazzleFile relies on it for every file.
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }

        this.context = context;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Swazzles the given input class file and writes the final contents to the given destination directory.
     *
     * @param classFile the input class file
     * @param destinationDirectory the directory to which the result class file will be written
     *
     * @return true if the input file was swazzled; false otherwise
     *
     * @throws SwazzlerException
     */
    public boolean swazzleFile(File classFile, File destinationDirectory) throws SwazzlerException {
        return swazzleFile(classFile, destinationDirectory, null);
    }

    /**
     * Swazzles the given input class file and writes the final contents to the given destination directory.
     *
     * @param classFile the input class file
     * @param destinationDirectory the directory to which the result class file will be written
     * @param artifact dependency identifier or empty string to indicate this project
     *
     * @return true if the input file was swazzled; false otherwise
     *
     * @throws SwazzlerException
     */
    public boolean swazzleFile(File classFile, File destinationDirectory, String artifact) throws SwazzlerException {
        // Stays false when no directive applies, so the caller can tell unchanged classes from
        // rewritten ones.
        boolean modifiedFile = false;

        if (destinationDirectory == null) {
            throw new IllegalArgumentException("Destination directory is null.");
        }

        if (classFile == null) {
            throw new IllegalArgumentException("Class file is null.");
        }

        // Output subdirectories are created below this one, but the directory itself must already
        // exist.
        if (!destinationDirectory.exists()) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destinationDirectory.getPath());
        }

        if (!classFile.exists()) {
            throw new SwazzlerException("Input file does not exist: " + classFile);
        }

        if (!FileUtils.isClassFile(classFile.getName())) {
            throw new SwazzlerException("Input file is not a Java class file: " + classFile);
        }

        try {
            CtClass clazz;
            try (InputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(classFile)))) {
                // The class is built from the file bytes, not looked up by name, so the pool copy
                // reflects this exact file.
                clazz = classPool.makeClass(in);
            }

            if (clazz == null) {
                throw new SwazzlerException("Class could not be loaded from file: " + classFile.getPath());
            }

            List<ClassDirective> classDirectives = swazzler.getClassDirectives(clazz);
            List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(clazz);
            // Classes with no directive are recorded as unswazzled and not written out; the caller
            // must copy them itself.
            if (classDirectives.isEmpty() && interfaceDirectives.isEmpty()) {
                context.getSmartSwazzlingManager().addUnswazzledClass(artifact, clazz.getName());
            } else {
                // A class frozen by an earlier write must be thawed before it can be changed
                // again.
                clazz.defrost();

                modifiedFile = true;

                // Must run before any directive, because the injected checks call $_getClassId and
                // read $_classId.
                swazzler.onPreSwazzleClass(clazz);

                for (ClassDirective classDirective : classDirectives) {
                    swazzler.swazzleClass(clazz, classDirective);
                }

                for (InterfaceDirective interfaceDirective : interfaceDirectives) {
                    swazzler.swazzleClass(clazz, interfaceDirective);
                }

                // Recorded as swazzled before the write, so a failed write still leaves this entry
                // behind.
                context.getSmartSwazzlingManager().addSwazzledClass(artifact, clazz.getName());

                // Encoding applies only when the config enables it and the input name is already
                // encoded, so outputs keep the naming of their inputs.
                final boolean encodeClassName = context.getSwazzlerConfiguration().shouldEncodeFileNames() &&
                        FileUtils.isEncodedClassFile(classFile.getName());

                try (OutputStream os = makeFileOutput(clazz.getName(), destinationDirectory.getPath(), encodeClassName)) {
                    // toBytecode freezes the class, hence the thaw below so later passes can still
                    // change it.
                    os.write(clazz.toBytecode());
                }

                clazz.defrost();
            }
            return modifiedFile;
        } catch (Exception ex) {
            throw new SwazzlerException("An exception was thrown while swazzling the class.", ex);
        }
    }

    private DataOutputStream makeFileOutput(String className, String directoryName, boolean encodeClassName)
            throws FileNotFoundException {
        // For example, com.a.B in /out gives /out/com/a/B.class on a system using a forward slash.
        String fileName = directoryName + File.separatorChar
                + className.replace('.', File.separatorChar) + ".class";

        if (encodeClassName) {
            fileName = FileUtils.encodeFileName(fileName);
        }

        // Parent folders for the package path are created before opening the stream, because
        // FileOutputStream does not create them.
        int pos = fileName.lastIndexOf(File.separatorChar);
        if (pos > 0) {
            String dir = fileName.substring(0, pos);
            if (!dir.equals("."))
                new File(dir).mkdirs();
        }

        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
    }

}
