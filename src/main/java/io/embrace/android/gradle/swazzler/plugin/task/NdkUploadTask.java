/*
 * Gathers a variant's native .so files, uploads each one, and stores their ids in a generated
 * string resource. onInit must run first: it registers the generated res folder. onRun then fills
 * an ABI -> file name -> File map, chosen by the ndkType set through setNdkType. For NATIVE it
 * reads the CMake and ndk-build obj folders; for UNITY it extracts the symbols archive into the
 * task's temporary folder. Each file is hashed, then uploaded with its ABI and id, and the
 * resulting ABI -> file name -> id map is written as JSON into emb_ndk_symbols.
 * isUnitySymbolsFilePresent exposes the same archive lookup that onRun uses.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Uploads the native symbols (.so files) of the variant, one per file with its ABI and SHA-1 id,
 * from the CMake / ndk-build output (NATIVE) or the Unity symbols archive (UNITY), and writes the
 * JSON map ABI -> {file: id} as a string resource into a generated res folder of the variant.
 */
public class NdkUploadTask extends GradleTask<ApplicationVariant, AppExtension> {

    public enum NdkType { UNDEFINED, NATIVE, UNITY }

    private static final Logger logger = Logger.newLogger(NdkUploadTask.class);
    private static final String UNITY_SYMBOLS_SUFFIX = ".symbols.zip";

    /**
     * Stays UNDEFINED unless setNdkType is called; with UNDEFINED, onRun collects nothing and
     * returns before uploading or writing any resource.
     */
    private NdkType ndkType = NdkType.UNDEFINED;
    /**
     * Set in onInit to build/generated/embrace/ndk/<variant>; onRun writes values/embrace_ndk.xml
     * beneath it, so onInit must have run first.
     */
    private File resDir;

    public void setNdkType(NdkType ndkType) {
        this.ndkType = ndkType;
    }

    /**
     * Whether the Unity symbols archive is beside the exported project, i.e. in the project
     * directory's parent folder.
     */
    public static boolean isUnitySymbolsFilePresent(Context context, ApplicationVariant variant) {
        return findUnitySymbolsFile(context, variant) != null;
    }

    @Override
    public void onInit(Context context, AppExtension androidExtension, ApplicationVariant variant) {
        resDir = ResourceInjectionTask.registerGeneratedResDir(this, variant, "ndk");
    }

    @Override
    public void onRun() {
        // abi -> (file name -> file)
        Map<String, Map<String, File>> symbols = new TreeMap<>();
        // Both native outputs go into the same map; when one ABI has a file name in both cmake and
        // ndkBuild, the ndkBuild File replaces the cmake one because it is put second.
        if (ndkType == NdkType.NATIVE) {
            collectFromAbiDirs(symbols, new File(getProject().getBuildDir(), "intermediates/cmake/" + variant.getName() + "/obj"));
            collectFromAbiDirs(symbols, new File(getProject().getBuildDir(), "intermediates/ndkBuild/" + variant.getName() + "/obj/local"));
        } else if (ndkType == NdkType.UNITY) {
            collectFromUnityArchive(symbols, findUnitySymbolsFile(context, variant));
        }
        // Also reached when the folders or the archive are missing; then no upload happens and no
        // embrace_ndk.xml is written.
        if (symbols.isEmpty()) {
            logger.info(String.format("No native symbols found for variant %s (NDK type %s); nothing to upload.",
                variant.getName(), ndkType));
            return;
        }

        MultipartUploader uploader = new MultipartUploader(context, variant);
        Map<String, Map<String, String>> ids = new TreeMap<>();
        // The TreeMaps make uploads go in ABI order, then file name order, e.g.
        // arm64-v8a/libfoo.so before x86/libfoo.so.
        for (Map.Entry<String, Map<String, File>> abi : symbols.entrySet()) {
            for (Map.Entry<String, File> so : abi.getValue().entrySet()) {
                String id = MultipartUploader.hexDigest(so.getValue(), "SHA-1");
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("abi", abi.getKey());
                fields.put("symbol_id", id);
                uploader.upload("ndk", fields, Collections.singletonMap("file", so.getValue()));
                // ids gets an entry only after its upload call has returned.
                ids.computeIfAbsent(abi.getKey(), k -> new TreeMap<>()).put(so.getKey(), id);
            }
        }
        // Gson turns the nested TreeMaps into a JSON object such as
        // {"arm64-v8a":{"libfoo.so":id}}, and stringResource then escapes each quote as \" for the
        // resource.
        ResourceInjectionTask.writeValuesFile(new File(resDir, "values/embrace_ndk.xml"),
            Collections.singletonList(ResourceInjectionTask.stringResource("emb_ndk_symbols", new Gson().toJson(ids))));
        logger.info(String.format("Uploaded native symbols of variant %s: %s", variant.getName(), ids));
    }

    private static void collectFromAbiDirs(Map<String, Map<String, File>> symbols, File objDir) {
        // listFiles returns null when objDir does not exist or cannot be listed, and that build
        // system then contributes nothing.
        File[] abiDirs = objDir.listFiles(File::isDirectory);
        if (abiDirs == null) {
            return;
        }
        for (File abiDir : abiDirs) {
            File[] soFiles = new GetNativeSoFilesInDirectory().invoke(abiDir);
            if (soFiles != null) {
                for (File so : soFiles) {
                    // The ABI is the folder name, e.g. obj/arm64-v8a/libfoo.so gives arm64-v8a ->
                    // libfoo.so.
                    symbols.computeIfAbsent(abiDir.getName(), k -> new TreeMap<>()).put(so.getName(), so);
                }
            }
        }
    }

    /**
     * Extracts the entries <abi>/<name>.so of the archive into the task's temporary folder.
     */
    private void collectFromUnityArchive(Map<String, Map<String, File>> symbols, File archive) {
        if (archive == null) {
            return;
        }
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only the last two path segments count: symbols/arm64-v8a/libmain.so gives ABI
                // arm64-v8a and name libmain.so, while a root-level libmain.so has one segment and
                // is skipped.
                String[] path = entry.getName().split("/");
                if (entry.isDirectory() || path.length < 2 || !entry.getName().endsWith(".so")) {
                    continue;
                }
                String abi = path[path.length - 2];
                String name = path[path.length - 1];
                // Extracted to a file so that hashing and the multipart upload can read it; two
                // entries with the same ABI folder and name under different parents overwrite each
                // other, and the later one wins.
                File target = new File(getTemporaryDir(), abi + "/" + name);
                Files.createDirectories(target.getParentFile().toPath());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                symbols.computeIfAbsent(abi, k -> new TreeMap<>()).put(name, target);
            }
        } catch (IOException e) {
            // A read or extraction failure fails the task, naming the archive path; this happens
            // during collection, before any upload starts.
            throw new TaskException("Failed reading Unity symbols archive " + archive.getAbsolutePath(), e);
        }
    }

    /**
     * The archive named by unity.symbols_archive_name in the variant config, else the first
     * *.symbols.zip, in the project directory's parent folder; null when absent.
     */
    private static File findUnitySymbolsFile(Context context, ApplicationVariant variant) {
        File exportDir = context.getProject().getProjectDir().getParentFile();
        // getParentFile is null when the project directory has no parent, and then no archive can
        // be found.
        if (exportDir == null) {
            return null;
        }
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        // A configured name is looked up on its own: if that file is missing, null is returned
        // without falling back to the *.symbols.zip search.
        if (config != null && config.getUnityConfig() != null
            && config.getUnityConfig().getSymbolsArchiveName() != null) {
            File archive = new File(exportDir, config.getUnityConfig().getSymbolsArchiveName());
            return archive.isFile() ? archive : null;
        }
        File[] archives = exportDir.listFiles((dir, name) -> name.endsWith(UNITY_SYMBOLS_SUFFIX));
        if (archives == null || archives.length == 0) {
            return null;
        }
        // Sorting by path makes the choice stable when several archives exist, e.g. a.symbols.zip
        // wins over b.symbols.zip.
        Arrays.sort(archives);
        return archives[0];
    }
}
