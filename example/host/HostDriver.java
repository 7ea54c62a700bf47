/*
 * Sets up and drives a Gradle project around a build plugin outside a real Gradle run, then
 * reports what the plugin did. run parses the arguments and calls createProject. It then works in
 * a fixed order: it lists the plugin's tasks and registrations, prints each variant's config,
 * resolves releaseRuntimeClasspath, leaves the other tools' files, instruments each variant and
 * finally runs the requested tasks. Around the file-writing steps it diffs the project folder with
 * snapshot and printWritten. instrument returns an Instrumented whose outputs map, keyed by input
 * name, is what hookCalls reads and callApp loads. Two things are shared across calls: the fake
 * SDK in sharedSdk, made once per JVM, and the jars cached under deps/ in the work folder, which
 * instrument finds as the parent of the project folder that createProject made.
 */
package host;

import com.android.build.api.component.impl.ComponentImpl;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.SecondaryInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager;
import com.android.build.gradle.internal.instrumentation.ClassesDataCache;
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver;
import com.android.build.gradle.internal.plugins.BasePlugin;
import com.android.build.gradle.internal.variant.ComponentInfo;
import com.android.repository.Revision;
import com.android.sdklib.BuildToolInfo;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.net.URI;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyArtifact;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolvedDependencyResult;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.logging.LoggingManager;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Host for the example: does what Gradle and the Android Gradle Plugin (AGP) do around the plugin
 * and nothing of the plugin's own work. It copies an app folder, makes the fake Android SDK/NDK
 * folder AGP needs, builds a real Gradle project with ProjectBuilder, evaluates the app's
 * build.gradle and drives the evaluation lifecycle, registers the tasks other tools would create,
 * resolves the runtime classpath, compiles the app's sources as AGP's javac would, passes them
 * with the dependency jars through the instrumentation the plugin registered (the Transform API
 * transform, or the ASM factories kept in AGP's registry), loads the result and calls the app's
 * listeners, and runs tasks by executing their actions.
 *
 * <p>Usage: {@code HostDriver <appDir> [-Pname=value ...] [task ...]}. The JVM needs
 * {@code --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED}.
 * The system property {@code host.stubs} names the stubs/ folder (default: ./stubs), {@code host.work}
 * the work folder (default: a new temporary folder).
 *
 * <p>The app folder holds, under tool-outputs/, what other tools would have left: R8's
 * mapping.txt (r8/), CMake's .so files per ABI (cmake/&lt;abi&gt;/) and React Native's bundle and
 * source map (react/); the tasks and steps below copy them where each tool writes.
 */
public final class HostDriver {

    /**
     * Resolved with project.file, so it is relative to the copied project folder rather than to
     * the app folder passed on the command line.
     */
    private static final String TOOL_OUTPUTS = "tool-outputs";
    /**
     * Internal-name prefix, with slashes and a trailing slash, that marks a hook class;
     * hookCallsIn compares ASM owner names against it and strips it from the printed names.
     */
    private static final String HOOK_PACKAGE = "io/embrace/android/embracesdk/";
    /**
     * Maven coordinates in group:name:version form; mavenFile splits them on ':' to build the
     * local repository path, and dependencyJars also uses them as output keys.
     */
    private static final String OKHTTP = "com.squareup.okhttp3:okhttp:3.14.9";
    private static final String OKIO = "com.squareup.okio:okio:1.17.2";
    /**
     * Fetched as an AAR, from which dependencyJars takes out classes.jar.
     */
    private static final String VOLLEY = "com.android.volley:volley:1.2.1";
    /**
     * Used both in the platform folder name and in the API level written to source.properties and
     * build.prop, so the folder and its metadata always agree.
     */
    private static final String API_LEVEL = "30";
    private static final String NDK_VERSION = "21.4.7075529";
    /**
     * Names the build-tools folder and is parsed into the Revision that decides which tool paths
     * createFakeSdk has to fill in.
     */
    private static final String BUILD_TOOLS_VERSION = "30.0.2";
    /**
     * Cap on the lines printWritten echoes for each written text file.
     */
    private static final int MAX_LINES = 30;

    /**
     * Set by the first fakeSdk call and reused for the rest of the JVM; only read or written under
     * fakeSdk's lock.
     */
    private static File sharedSdk;

    /**
     * No instances: every member is static.
     */
    private HostDriver() {
    }

    /**
     * Copies the app folder into a fresh work folder that uses the fake SDK/NDK, builds the project
     * and evaluates it as Gradle would: gradle.properties then {@code extraProps} (like -P) as
     * project properties, build.gradle in the evaluation window, then the afterEvaluate listeners
     * (AGP creates the variants and its tasks, the plugin registers its own).
     */
    public static Project createProject(File appDir, Map<String, String> extraProps) throws IOException {
        // Runs before anything else, so nothing below, AGP's setup during evaluation included, can
        // reach the network.
        blockInternet();
        // Either a new temporary folder or the emptied host.work folder; the project goes into its
        // app/ subfolder, which instrument later relies on to find this folder again.
        Path work = workDir();
        File projectDir = work.resolve("app").toFile();
        // copyTree leaves out build/, .gradle/ and local.properties, so the copy starts without
        // old outputs and the next step writes its own SDK location.
        copyTree(appDir.toPath(), projectDir.toPath());
        // The same SDK folder for every project built in this JVM.
        File sdkDir = fakeSdk();
        Files.writeString(projectDir.toPath().resolve("local.properties"),
                "sdk.dir=" + sdkDir.getAbsolutePath() + "\n");

        // The Gradle user home lives inside the work folder, so caches made in one work folder are
        // not shared with another.
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withGradleUserHomeDir(work.resolve("gradle-home").toFile())
                .withName("app")
                .build();
        // As `gradle --offline`: AGP then never tries to download SDK parts.
        project.getGradle().getStartParameter().setOffline(true);

        // gradle.properties keys come first in alphabetical order, then the -P values; putAll
        // replaces a key found in both, so -P wins, as on Gradle's command line.
        Map<String, String> properties = new LinkedHashMap<>(readProperties(new File(projectDir, "gradle.properties")));
        properties.putAll(extraProps);
        // Each pair becomes an extra property, which findProperty in run later reads back.
        properties.forEach((name, value) -> project.getExtensions().getExtraProperties().set(name, value));

        // The calls below walk the project through the lifecycle states in the order Gradle uses:
        // before evaluate, evaluate, after evaluate, configured.
        ProjectStateInternal state = ((ProjectInternal) project).getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        // Runs the app's build script inside the evaluate window, so the plugins it applies see a
        // project that is being evaluated.
        project.apply(Map.of("from", "build.gradle"));
        // Registered before the afterEvaluate broadcast: the all() callback inside also fires for
        // variants added later, so each variant gets these tasks as soon as it exists.
        registerOtherToolsTasks(project);
        state.toAfterEvaluate();
        ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, state);
        state.configured();
        return project;
    }

    /**
     * Executes the task's actions, as Gradle does for that task; its dependencies are not run.
     */
    public static void runTask(Project project, String name) {
        // getByName throws on an unknown name; run checks with findByName first for the task names
        // given on the command line.
        Task task = project.getTasks().getByName(name);
        // Actions run on this thread in their stored order; an action that throws stops the rest.
        task.getActions().forEach(action -> action.execute(task));
    }

    /**
     * Resolves {@code <variant>RuntimeClasspath}, which fires the dependency resolution listeners
     * as Gradle does before resolving. No repository is declared, so nothing is downloaded.
     */
    public static List<DependencyResult> resolveRuntimeClasspath(Project project, String variant) {
        // For example, variant release gives releaseRuntimeClasspath; getByName throws if there is
        // no such configuration.
        Configuration configuration = project.getConfigurations().getByName(variant + "RuntimeClasspath");
        // Only the root's direct dependencies are returned, each either resolved or unresolved;
        // run tells them apart by their type.
        return new ArrayList<>(configuration.getIncoming().getResolutionResult().getRoot().getDependencies());
    }

    /** The dependencies declared on {@code implementation}, as group:name:version[:classifier]. */
    public static List<String> implementationDependencies(Project project) {
        List<String> result = new ArrayList<>();
        for (Dependency dependency : project.getConfigurations().getByName("implementation").getDependencies()) {
            // A dependency without group or version prints those parts as "null", e.g.
            // null:foo:null; a normal one reads like com.squareup.okhttp3:okhttp:3.14.9.
            StringBuilder notation = new StringBuilder(dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion());
            if (dependency instanceof ModuleDependency) {
                for (DependencyArtifact artifact : ((ModuleDependency) dependency).getArtifacts()) {
                    // Each declared artifact adds its classifier, so two artifacts add two
                    // segments and one without a classifier adds ":null".
                    notation.append(':').append(artifact.getClassifier());
                }
            }
            result.add(notation.toString());
        }
        return result;
    }

    /** The application variants AGP created. */
    public static List<ApplicationVariant> variants(Project project) {
        // A copy, so the caller can keep or change the list without touching AGP's live
        // collection.
        return new ArrayList<>(project.getExtensions().getByType(AppExtension.class).getApplicationVariants());
    }

    /**
     * Leaves R8's mapping file where AGP's mapping file provider of each minified variant points,
     * as minifyReleaseWithR8 would (R8 itself is not run here). Returns the files written.
     */
    public static List<File> writeR8Mappings(Project project) throws IOException {
        List<File> written = new ArrayList<>();
        for (ApplicationVariant variant : variants(project)) {
            // Only variants whose build type has minification on get a mapping file.
            if (!variant.getBuildType().isMinifyEnabled()) {
                continue;
            }
            // The provider's files are the paths AGP expects for the mapping; each gets the same
            // mapping.txt, and copy creates their parent folders.
            for (File mapping : variant.getMappingFileProvider().get().getFiles()) {
                copy(project.file(TOOL_OUTPUTS + "/r8/mapping.txt"), mapping);
                written.add(mapping);
            }
        }
        return written;
    }

    /**
     * Registers what CMake (through AGP) and React Native would create for each variant:
     * externalNativeBuild&lt;V&gt; leaves the .so files per ABI, bundle&lt;V&gt;JsAndAssets the JS
     * bundle and its source map, copy&lt;V&gt;BundledJs copies the bundle into the assets.
     */
    private static void registerOtherToolsTasks(Project project) {
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // all() runs the action for every variant already present and again for every one added
        // later.
        android.getApplicationVariants().all(variant -> {
            String name = variant.getName();
            // For example, release becomes Release, giving externalNativeBuildRelease,
            // bundleReleaseJsAndAssets and copyReleaseBundledJs.
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // Only a doLast action is set, so running this task copies the per-ABI folders from
            // tool-outputs/cmake into build/intermediates/cmake/<variant>/obj.
            project.getTasks().register("externalNativeBuild" + cap, task -> task.doLast(t ->
                    copyTreeUnchecked(project.file(TOOL_OUTPUTS + "/cmake").toPath(),
                            project.file("build/intermediates/cmake/" + name + "/obj").toPath())));
            // Writes the bundle and its source map into the variant's generated folders, each copy
            // creating its parent folders.
            project.getTasks().register("bundle" + cap + "JsAndAssets", task -> task.doLast(t -> {
                copyUnchecked(project.file(TOOL_OUTPUTS + "/react/index.android.bundle"),
                        project.file("build/generated/assets/react/" + name + "/index.android.bundle"));
                copyUnchecked(project.file(TOOL_OUTPUTS + "/react/index.android.bundle.map"),
                        project.file("build/generated/sourcemaps/react/" + name + "/index.android.bundle.map"));
            }));
            project.getTasks().register("copy" + cap + "BundledJs", task -> {
                // dependsOn only matters to a real Gradle run; runTask ignores it, which is why
                // run calls the bundle task before this one.
                task.dependsOn("bundle" + cap + "JsAndAssets");
                // Reads the bundle from where the bundle task wrote it, so it throws
                // IllegalStateException if that task has not run.
                task.doLast(t -> copyUnchecked(
                        project.file("build/generated/assets/react/" + name + "/index.android.bundle"),
                        project.file("build/intermediates/assets/" + name + "/index.android.bundle")));
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // Compiling and instrumenting

    /** Where the instrumented classes of one variant went, and the app's own class names. */
    public static final class Instrumented {
        /**
         * Text naming the path instrument took, Transform API or ASM factories, which run prints.
         */
        public final String mode;
        /** Each output (class folder or jar) by the name of the input it came from. */
        public final Map<String, File> outputs;
        /**
         * Sorted binary names of the compiled app classes, e.g. com.example.app.Greeter; callApp
         * loads them in this order.
         */
        public final List<String> appClasses;
        /**
         * android.jar of the fake SDK; callApp puts it on the class loader after the outputs.
         */
        public final File androidJar;

        Instrumented(String mode, Map<String, File> outputs, List<String> appClasses, File androidJar) {
            this.mode = mode;
            this.outputs = outputs;
            this.appClasses = appClasses;
            this.androidJar = androidJar;
        }
    }

    /**
     * Compiles the app's Java sources as AGP's javac would (Java 8 bytecode, against android.jar
     * and the dependency jars), then passes the classes and the dependency jars through what the
     * plugin registered for the variant: the {@code Swazzle} transform when android.getTransforms()
     * has it, else the ASM class visitor factories AGP keeps for the variant.
     */
    public static Instrumented instrument(Project project, String variantName) throws Exception {
        // The project folder is work/app, so its parent is the work folder, where dependency jars
        // are cached under deps/.
        File work = project.getProjectDir().getParentFile();
        File androidJar = androidJar(fakeSdk());
        // Keyed by coordinates, or by a label for the hook jar, in insertion order; each key
        // becomes the name of that jar's output.
        Map<String, File> jars = dependencyJars(work, androidJar);
        // The same place AGP's javac writes for the variant; javac empties it before compiling.
        File classes = project.file("build/intermediates/javac/" + variantName + "/classes");
        List<String> appClasses = compileApp(project, variantName, classes, androidJar, jars.values());

        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // The Transform API path is taken when a transform named Swazzle is registered; otherwise
        // the ASM path runs, so only one of the two ever instruments a variant.
        Transform swazzle = android.getTransforms().stream()
                .filter(t -> "Swazzle".equals(t.getName())).findFirst().orElse(null);
        if (swazzle != null) {
            File out = project.file("build/intermediates/transforms/Swazzle/" + variantName);
            Map<String, File> outputs = runTransform(project, swazzle, variantName, classes, jars, out);
            return new Instrumented("Transform API (Swazzle transform)", outputs, appClasses, androidJar);
        }
        File out = project.file("build/intermediates/asm_instrumented/" + variantName);
        Map<String, File> outputs = new LinkedHashMap<>();
        // runAsmFactories fills outputs itself and returns only the mode text.
        String mode = runAsmFactories(project, variantName, classes, jars, androidJar, out, outputs);
        return new Instrumented(mode, outputs, appClasses, androidJar);
    }

    private static Map<String, File> runTransform(Project project, Transform transform, String variantName, File classes,
                                                  Map<String, File> jars, File out) throws Exception {
        // For example, transform Swazzle and variant release give
        // transformClassesWithSwazzleForRelease; findByName returns null when no such task is
        // registered.
        String taskName = "transformClassesWith" + transform.getName() + "For" + capitalize(variantName);
        Task task = project.getTasks().findByName(taskName);
        // Created up front, since getTemporaryDir hands it out without checking that it exists.
        File temp = project.file("build/tmp/" + taskName);
        Files.createDirectories(temp.toPath());
        // Context the transform sees; every answer is fixed from the arguments of this call.
        Context context = new Context() {
            @Override
            public LoggingManager getLogging() {
                // With no such task the transform gets null for logging.
                return task != null ? task.getLogging() : null;
            }

            @Override
            public File getTemporaryDir() {
                return temp;
            }

            @Override
            public String getPath() {
                return ":" + taskName;
            }

            @Override
            public String getProjectName() {
                return project.getName();
            }

            @Override
            public String getVariantName() {
                return variantName;
            }

            @Override
            public WorkerExecutor getWorkerExecutor() {
                // No worker executor is offered; a transform that asks for one gets null.
                return null;
            }
        };
        // The single directory input is the javac class folder, named by its last path element,
        // classes.
        List<DirectoryInput> directories = List.of(new Content(classes.getName(), classes,
                EnumSet.of(QualifiedContent.Scope.PROJECT)));
        List<JarInput> jarInputs = new ArrayList<>();
        // Each jar becomes one JarInput in EXTERNAL_LIBRARIES scope, named by its map key, so the
        // outputs map keeps those names.
        jars.forEach((name, jar) -> jarInputs.add(new Content(name, jar,
                EnumSet.of(QualifiedContent.Scope.EXTERNAL_LIBRARIES))));
        // One TransformInput holding the class folder and every jar.
        TransformInput input = new TransformInput() {
            @Override
            public Collection<JarInput> getJarInputs() {
                return jarInputs;
            }

            @Override
            public Collection<DirectoryInput> getDirectoryInputs() {
                return directories;
            }
        };
        // Input name to output file, filled by getContentLocation and returned as the Instrumented
        // outputs.
        Map<String, File> locations = new LinkedHashMap<>();
        TransformOutputProvider outputProvider = new TransformOutputProvider() {
            @Override
            public void deleteAll() throws IOException {
                // Empties the whole output folder and forgets every location, so the numbering
                // below starts again at 0.
                deleteTree(out.toPath());
                locations.clear();
            }

            @Override
            public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                           Set<? super QualifiedContent.Scope> scopes, Format format) {
                // Files are numbered by first request: the size is read before the new entry is
                // added, so the first name gets out/0 (or out/0.jar for Format.JAR), the second
                // out/1 or out/1.jar; asking again for a name returns its first file.
                return locations.computeIfAbsent(name, k -> new File(out,
                        locations.size() + (format == Format.JAR ? ".jar" : "")));
            }
        };
        // One full call with all inputs in one TransformInput and no referenced or secondary
        // inputs; the outputs are read from locations once it returns.
        transform.transform(new TransformInvocation() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Collection<TransformInput> getInputs() {
                return List.of(input);
            }

            @Override
            public Collection<TransformInput> getReferencedInputs() {
                return List.of();
            }

            @Override
            public Collection<SecondaryInput> getSecondaryInputs() {
                return List.of();
            }

            @Override
            public TransformOutputProvider getOutputProvider() {
                return outputProvider;
            }

            @Override
            public boolean isIncremental() {
                // Never incremental, so the transform has to process every input in full.
                return false;
            }
        });
        return locations;
    }

    /** A transform input: the app's class folder or one dependency jar, not changed since no build. */
    private static final class Content implements JarInput, DirectoryInput {
        /**
         * One class serves as both JarInput and DirectoryInput, since both need only a name, a
         * file and scopes.
         */
        private final String name;
        private final File file;
        /**
         * PROJECT for the class folder, EXTERNAL_LIBRARIES for each jar.
         */
        private final Set<QualifiedContent.Scope> scopes;

        Content(String name, File file, Set<QualifiedContent.Scope> scopes) {
            this.name = name;
            this.file = file;
            this.scopes = scopes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<QualifiedContent.ContentType> getContentTypes() {
            // Every input is offered as class files only; no resources.
            return Set.of(QualifiedContent.DefaultContentType.CLASSES);
        }

        @Override
        public Set<? super QualifiedContent.Scope> getScopes() {
            return scopes;
        }

        @Override
        public Status getStatus() {
            // Every input reports NOTCHANGED and no changed files, which fits a call that is never
            // incremental.
            return Status.NOTCHANGED;
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return Map.of();
        }
    }

    /**
     * Does what AGP's transformClassesWithAsm task does: takes the factories AGP instantiated and
     * configured for the variant (with the parameters the plugin's lambda set), and runs the
     * project classes and the dependency jars through AGP's own instrumentation manager.
     */
    private static String runAsmFactories(Project project, String variantName, File classes, Map<String, File> jars,
                                          File androidJar, File out, Map<String, File> outputs) throws IOException {
        // Throws IllegalStateException if AGP has no variant of that name.
        ComponentImpl component = component(project, variantName);
        // Factories for the app's own classes and, separately, for dependency classes; either list
        // may be empty.
        List<AsmClassVisitorFactory<?>> projectVisitors = component.getRegisteredProjectClassesVisitors();
        List<AsmClassVisitorFactory<?>> dependencyVisitors = component.getRegisteredDependenciesClassesVisitors();
        // A copy of the jar paths, so adding android.jar and the java.base jar leaves the jars
        // map, and thus the outputs, unchanged.
        List<File> dependencySources = new ArrayList<>(jars.values());
        dependencySources.add(androidJar);
        // The real android.jar carries the java.* classes that frame computation looks up.
        dependencySources.add(javaBaseJar(new File(out, "java-base.jar")));
        // The cache and the resolver built on it serve every manager below, so this block spans
        // both the class folder and all the jars.
        try (ClassesDataCache cache = new ClassesDataCache()) {
            // The resolver answers superclass and interface lookups for frame computation, from
            // the app classes and every dependency source.
            ClassesHierarchyResolver resolver = new ClassesHierarchyResolver.Builder(cache)
                    .addProjectSources(classes)
                    .addDependenciesSources(dependencySources)
                    .build();
            // Each manager is closed before the next opens; the ASM API level and frame mode come
            // from the variant as AGP configured it.
            try (AsmInstrumentationManager manager = new AsmInstrumentationManager(projectVisitors,
                    component.getAsmApiVersion(), resolver, component.getAsmFramesComputationMode(), List.of())) {
                // Instruments the javac folder into out/classes.
                manager.instrumentClassesFromDirectoryToDirectory(classes, new File(out, "classes"));
            }
            // Keyed by the class folder's name, classes, as the Transform API path does, so
            // hookCalls prints the same names either way.
            outputs.put(classes.getName(), new File(out, "classes"));
            for (Map.Entry<String, File> jar : jars.entrySet()) {
                // For example, okhttp-3.14.9.jar is written to out/jars/okhttp-3.14.9.jar.
                File target = new File(out, "jars/" + jar.getValue().getName());
                Files.createDirectories(target.getParentFile().toPath());
                outputs.put(jar.getKey(), target);
                // With no dependency factories each jar is copied unchanged, so outputs still
                // lists every jar and callApp can load them.
                if (dependencyVisitors.isEmpty()) {
                    copy(jar.getValue(), target);
                    continue;
                }
                try (AsmInstrumentationManager manager = new AsmInstrumentationManager(dependencyVisitors,
                        component.getAsmApiVersion(), resolver, component.getAsmFramesComputationMode(), List.of())) {
                    manager.instrumentClassesFromJarToJar(jar.getValue(), target);
                }
            }
        }
        // Built from names() of both factory lists plus the variant's ASM API level and frame
        // mode, for run to print.
        return "ASM API (" + names(projectVisitors) + " for project classes, " + names(dependencyVisitors)
                + " for dependencies; api " + component.getAsmApiVersion() + ", "
                + component.getAsmFramesComputationMode() + ")";
    }

    /** The variant object AGP itself works with (its registry holds the ASM factories). */
    public static ComponentImpl component(Project project, String variantName) {
        // Walks each applied AGP plugin's main components and returns the first whose variant has
        // the name.
        for (BasePlugin<?, ?, ?> plugin : project.getPlugins().withType(BasePlugin.class)) {
            for (ComponentInfo<?, ?> info : plugin.getVariantManager().getMainComponents()) {
                if (info.getVariant().getName().equals(variantName)) {
                    return info.getVariant();
                }
            }
        }
        throw new IllegalStateException("AGP has no variant " + variantName);
    }

    private static String names(List<?> objects) {
        // Gradle's generated subclasses carry a _Decorated suffix; dropping it gives e.g.
        // [MyFactory] from MyFactory_Decorated.
        return objects.stream().map(o -> o.getClass().getSimpleName().replace("_Decorated", ""))
                .collect(Collectors.toList()).toString();
    }

    /**
     * Returns the app's class names after compiling, so callApp knows what to load.
     */
    private static List<String> compileApp(Project project, String variantName, File classes, File androidJar,
                                           Collection<File> jars) throws IOException {
        List<File> sources = new ArrayList<>();
        // Sources come from src/main/java and the variant's own set, e.g. src/release/java; a
        // missing folder is skipped.
        for (String set : List.of("main", variantName)) {
            Path dir = project.file("src/" + set + "/java").toPath();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toFile()));
                }
            }
        }
        List<File> classpath = new ArrayList<>(jars);
        // android.jar goes first, so javac takes its android.* classes ahead of any same-named
        // class in a dependency jar.
        classpath.add(0, androidJar);
        // javac empties the class folder first, so the listing below holds only the classes of
        // this compile.
        javac(sources, classpath, classes);
        try (Stream<Path> files = Files.walk(classes.toPath())) {
            // Each path becomes a binary name: com/example/app/Greeter.class gives
            // com.example.app.Greeter; nested classes keep their $, as loadClass expects.
            return files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> classes.toPath().relativize(p).toString().replace(File.separatorChar, '.')
                            .replaceAll("\\.class$", ""))
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * The dependency jars of the app's runtime classpath, by name: OkHttp and Okio, Volley's
     * classes.jar from its AAR, and the SDK hook stand-ins (what the SDK dependencies the plugin
     * adds would bring), all from the local Maven repository or compiled from stubs/.
     */
    private static Map<String, File> dependencyJars(File work, File androidJar) throws IOException {
        // Insertion order fixes the output order: OkHttp, Okio, Volley, then the hook jar.
        Map<String, File> jars = new LinkedHashMap<>();
        jars.put(OKHTTP, mavenFile(OKHTTP, "jar"));
        jars.put(OKIO, mavenFile(OKIO, "jar"));
        // Extracted once per work folder; later variants in the same run reuse the file.
        File volley = new File(work, "deps/volley-1.2.1.jar");
        if (!volley.exists()) {
            try (ZipFile aar = new ZipFile(mavenFile(VOLLEY, "aar"))) {
                Files.createDirectories(volley.getParentFile().toPath());
                try (InputStream in = aar.getInputStream(aar.getEntry("classes.jar"))) {
                    Files.copy(in, volley.toPath());
                }
            }
        }
        jars.put(VOLLEY, volley);
        File sdk = new File(work, "deps/sdk-hooks-stubs.jar");
        // Built once per work folder: the sources under stubs/io are compiled against android.jar,
        // OkHttp and Volley, then jarred.
        if (!sdk.exists()) {
            File classes = new File(work, "deps/sdk-hooks-classes");
            javac(stubSources("io"), List.of(androidJar, jars.get(OKHTTP), volley), classes);
            jar(classes, sdk);
        }
        // A label rather than coordinates, since this jar is built from local sources.
        jars.put("SDK hooks (stubs/io)", sdk);
        return jars;
    }

    /**
     * Finds an artifact in the local Maven repository; nothing is ever downloaded.
     */
    private static File mavenFile(String coordinates, String type) {
        // For example, com.squareup.okhttp3:okhttp:3.14.9 with type jar gives
        // com/squareup/okhttp3/okhttp/3.14.9/okhttp-3.14.9.jar under the repository; only the
        // first three parts are used.
        String[] gav = coordinates.split(":");
        // Maven's maven.repo.local property overrides the default ~/.m2/repository.
        String repository = System.getProperty("maven.repo.local",
                System.getProperty("user.home") + "/.m2/repository");
        File file = new File(repository, gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2] + "/"
                + gav[1] + "-" + gav[2] + "." + type);
        // A missing file stops the run with a hint instead of going online.
        if (!file.exists()) {
            throw new IllegalStateException("Missing " + file + " (run mvn test-compile once online)");
        }
        return file;
    }

    private static File stubsDir() {
        // The relative default resolves against the JVM's working folder.
        return new File(System.getProperty("host.stubs", "stubs")).getAbsoluteFile();
    }

    private static List<File> stubSources(String topPackage) throws IOException {
        // Walks the whole subtree, so nested packages are included; Files.walk throws if the
        // folder is missing.
        try (Stream<Path> files = Files.walk(new File(stubsDir(), topPackage).toPath())) {
            return files.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static void javac(List<File> sources, List<File> classpath, File out) throws IOException {
        // Emptied first, so classes from an earlier compile into the same folder never survive.
        deleteTree(out.toPath());
        Files.createDirectories(out.toPath());
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // --release 8 compiles against the Java 8 API and emits Java 8 class files;
            // -Xlint:-options silences the warning newer JDKs give for that release.
            List<String> options = List.of("--release", "8", "-nowarn", "-Xlint:-options", "-d", out.getPath(),
                    "-classpath", classpath.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
            // With no writer or listener given, errors go to standard error; any compile error
            // makes call() return false.
            if (!compiler.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
                throw new IllegalStateException("javac failed for " + sources);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Looking at and running the instrumented classes

    /**
     * Lists, per output (class folder or jar), each method that calls a hook class
     * (io/embrace/android/embracesdk/...), read from the bytecode.
     */
    public static Map<String, List<String>> hookCalls(Instrumented instrumented) throws IOException {
        // Keeps the outputs' order, so the printout follows input order.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, File> output : instrumented.outputs.entrySet()) {
            List<String> calls = new ArrayList<>();
            for (byte[] bytes : classFiles(output.getValue())) {
                calls.addAll(hookCallsIn(bytes));
            }
            result.put(output.getKey(), calls);
        }
        return result;
    }

    /**
     * Reads one class file and lists its calls into the hook package.
     */
    private static List<String> hookCallsIn(byte[] bytes) {
        List<String> calls = new ArrayList<>();
        ClassReader reader = new ClassReader(bytes);
        String owner = reader.getClassName();
        // Classes inside the hook package are skipped, so calls among the hooks themselves are not
        // listed.
        if (owner.startsWith(HOOK_PACKAGE)) {
            return calls;
        }
        // Only invoke instructions matter here, so debug info and frames are skipped while
        // reading.
        reader.accept(new ClassVisitor(Opcodes.ASM7) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM7) {
                    @Override
                    public void visitMethodInsn(int opcode, String hookOwner, String hookName, String hookDescriptor,
                                                boolean isInterface) {
                        // Matched on the owner of the called method whatever the opcode, so
                        // static, virtual, interface and special calls all count.
                        if (hookOwner.startsWith(HOOK_PACKAGE)) {
                            // Printed as caller class and method, then the hook class with the
                            // prefix removed and slashes turned to dots, then the hook method.
                            calls.add(owner.replace('/', '.') + "." + name + " -> "
                                    + hookOwner.substring(HOOK_PACKAGE.length()).replace('/', '.') + "." + hookName);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return calls;
    }

    /**
     * Raw class file bytes from one output, whether a class folder or a jar.
     */
    private static List<byte[]> classFiles(File output) throws IOException {
        List<byte[]> result = new ArrayList<>();
        // A class folder is read in sorted path order, a jar in entry order.
        if (output.isDirectory()) {
            try (Stream<Path> files = Files.walk(output.toPath())) {
                for (Path path : files.filter(HostDriver::isClassFile).sorted().collect(Collectors.toList())) {
                    result.add(Files.readAllBytes(path));
                }
            }
        } else {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(output.toPath()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().endsWith(".class")) {
                        // Reads the current entry only, up to its end.
                        result.add(zip.readAllBytes());
                    }
                }
            }
        }
        return result;
    }

    private static boolean isClassFile(Path path) {
        return Files.isRegularFile(path) && path.toString().endsWith(".class");
    }

    /**
     * Loads the instrumented output with the android stubs in a fresh class loader and calls each
     * app class as Android would: onClick / onLongClick on listeners, onPageStarted on WebViewClient
     * subclasses, and the public static no-argument methods of the other classes. The hook stubs
     * print their calls as they happen.
     */
    public static void callApp(Instrumented instrumented) throws Exception {
        List<URL> urls = new ArrayList<>();
        // Outputs first, android.jar last: URLClassLoader searches its URLs in this order.
        for (File output : instrumented.outputs.values()) {
            // File.toURI ends a folder's URI with a slash, which URLClassLoader needs in order to
            // treat it as a class folder rather than a jar.
            urls.add(output.toURI().toURL());
        }
        urls.add(instrumented.androidJar.toURI().toURL());
        // The parent is the platform loader rather than the host's class path, so app, library and
        // android.* classes come only from these URLs and the JDK.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> view = loader.loadClass("android.view.View");
            Class<?> onClick = loader.loadClass("android.view.View$OnClickListener");
            Class<?> onLongClick = loader.loadClass("android.view.View$OnLongClickListener");
            Class<?> webView = loader.loadClass("android.webkit.WebView");
            Class<?> webViewClient = loader.loadClass("android.webkit.WebViewClient");
            Class<?> bitmap = loader.loadClass("android.graphics.Bitmap");
            for (String name : instrumented.appClasses) {
                Class<?> type = loader.loadClass(name);
                // Interfaces and abstract classes are skipped entirely, their static methods
                // included.
                if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                    continue;
                }
                // Checked in this order, so a class that is both a click and a long-click listener
                // only gets onClick.
                if (onClick.isAssignableFrom(type)) {
                    // A new View from its public no-argument constructor, which the android stubs
                    // must provide.
                    call(type, "onClick", new Class<?>[]{view}, view.getConstructor().newInstance());
                } else if (onLongClick.isAssignableFrom(type)) {
                    call(type, "onLongClick", new Class<?>[]{view}, view.getConstructor().newInstance());
                } else if (webViewClient.isAssignableFrom(type)) {
                    // The favicon Bitmap is passed as null along with a fixed example URL.
                    call(type, "onPageStarted", new Class<?>[]{webView, String.class, bitmap},
                            webView.getConstructor().newInstance(), "https://example.com/", null);
                } else {
                    // getDeclaredMethods has no set order, so several static methods run in any
                    // order; inherited ones are not called.
                    for (Method method : type.getDeclaredMethods()) {
                        if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())
                                && method.getParameterCount() == 0) {
                            System.out.println("call " + name + "." + method.getName() + "()");
                            // For example, Greeter.greet returns "hello", printed as ->
                            // java.lang.String; NetworkClient.create prints its client's class
                            // name.
                            Object result = method.invoke(null);
                            System.out.println("  -> " + (result == null ? "null" : result.getClass().getName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints the call with its parameter types, then invokes it on a new instance.
     */
    private static void call(Class<?> type, String method, Class<?>[] parameters, Object... args) throws Exception {
        System.out.println("call " + type.getName() + "." + method + "("
                + Arrays.stream(parameters).map(Class::getSimpleName).collect(Collectors.joining(", ")) + ")");
        // getMethod also finds inherited public methods; each call uses a new instance from the
        // class's public no-argument constructor.
        Object result = type.getMethod(method, parameters).invoke(type.getConstructor().newInstance(), args);
        // A void method gives null and prints nothing; onLongClick's true prints -> true.
        if (result != null) {
            System.out.println("  -> " + result);
        }
    }

    // ---------------------------------------------------------------------------------------
    // What the plugin registered

    /** The plugin's tasks (all are GradleTask subclasses), by name. */
    public static Map<String, Task> pluginTasks(Project project) {
        // A TreeMap, so the tasks come back sorted by name.
        Map<String, Task> result = new TreeMap<>();
        for (GradleTask<?, ?> task : project.getTasks().withType(GradleTask.class)) {
            result.put(task.getName(), task);
        }
        return result;
    }

    /** The names of the tasks the given task depends on. */
    public static List<String> dependencyNames(Task task) {
        // Direct dependencies only; for some AGP tasks this throws, which run catches.
        return task.getTaskDependencies().getDependencies(task).stream().map(Task::getName).sorted()
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------------------------------
    // The fake SDK and file helpers

    /**
     * Points HTTP(S) at a closed loopback port, so a stray attempt to reach the internet fails at
     * once; loopback addresses (the upload server) stay direct through the default nonProxyHosts.
     */
    private static void blockInternet() {
        for (String scheme : List.of("http", "https")) {
            // A proxy already set for a scheme is left as is.
            if (System.getProperty(scheme + ".proxyHost") == null) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            }
        }
    }

    /**
     * The folder for the app copy, the fake SDK and the stand-in jars: the {@code host.work}
     * system property (emptied first) or else a new temporary folder.
     */
    private static Path workDir() throws IOException {
        String configured = System.getProperty("host.work");
        if (configured == null) {
            return Files.createTempDirectory("swazzler-example");
        }
        Path work = Paths.get(configured).toAbsolutePath();
        // An existing host.work folder is emptied first, so nothing from an earlier run remains.
        deleteTree(work);
        Files.createDirectories(work);
        return work;
    }

    /**
     * The fake SDK, made once per JVM: AGP keeps a single SDK location and its platform per JVM
     * (Gradle daemon), so every project built here must name the same one.
     */
    private static synchronized File fakeSdk() throws IOException {
        // The lock makes concurrent first calls create only one SDK.
        if (sharedSdk == null) {
            sharedSdk = createFakeSdk(Files.createTempDirectory("swazzler-sdk"));
        }
        return sharedSdk;
    }

    private static File createFakeSdk(Path sdk) throws IOException {
        Path platform = sdk.resolve("platforms/android-" + API_LEVEL);
        Files.createDirectories(platform);
        File classes = sdk.resolve("android-stubs-classes").toFile();
        // The android stubs compile with no extra class path, only the JDK's Java 8 API.
        javac(stubSources("android"), List.of(), classes);
        jar(classes, platform.resolve("android.jar").toFile());
        // Package metadata for the platform in source.properties' key=value form; its API level
        // matches the folder name.
        Files.writeString(platform.resolve("source.properties"), String.join("\n",
                "Pkg.Desc=Android SDK Platform " + API_LEVEL + " (stand-in: stubs/android)",
                "Pkg.Revision=3",
                "AndroidVersion.ApiLevel=" + API_LEVEL,
                "Platform.Version=11",
                "Layoutlib.Api=15",
                "Layoutlib.Revision=1",
                "Platform.MinToolsRev=22", ""));
        Files.writeString(platform.resolve("build.prop"),
                "ro.build.version.sdk=" + API_LEVEL + "\nro.build.version.release=11\n");
        Path buildTools = sdk.resolve("build-tools/" + BUILD_TOOLS_VERSION);
        Files.createDirectories(buildTools);
        Files.writeString(buildTools.resolve("source.properties"),
                "Pkg.Desc=Android SDK Build-Tools " + BUILD_TOOLS_VERSION + "\nPkg.Revision=" + BUILD_TOOLS_VERSION + "\n");
        // AGP loads the boot classpath only once every tool of the build-tools layout is there;
        // empty stand-ins do, since none of them runs here.
        Revision revision = Revision.parseRevision(BUILD_TOOLS_VERSION);
        // Asks for every tool path of the standard layout at this revision, so the loop can create
        // whichever is missing.
        BuildToolInfo layout = BuildToolInfo.fromStandardDirectoryLayout(revision, buildTools);
        for (BuildToolInfo.PathId id : BuildToolInfo.PathId.values()) {
            // Tools this revision doesn't have are left out.
            if (!id.isPresentIn(revision)) {
                continue;
            }
            Path tool = Paths.get(layout.getPath(id));
            // Skips a path already made, e.g. when two ids share one; Files.createFile would throw
            // on an existing file.
            if (Files.exists(tool)) {
                continue;
            }
            // Ids whose name starts with ANDROID_RS are made as folders.
            if (id.name().startsWith("ANDROID_RS")) {
                Files.createDirectories(tool);
            } else if (tool.toString().endsWith(".jar")) {
                // An empty but valid jar, so opening it as a zip succeeds, which a zero-byte file
                // would not.
                new JarOutputStream(Files.newOutputStream(tool)).close();
            } else {
                Files.createDirectories(tool.getParent());
                // Every other tool becomes an empty file, with its parent folders.
                Files.createFile(tool);
            }
        }
        Path platformTools = sdk.resolve("platform-tools");
        Files.createDirectories(platformTools);
        Files.writeString(platformTools.resolve("source.properties"),
                "Pkg.Desc=Android SDK Platform-Tools\nPkg.Revision=31.0.3\n");
        // The NDK goes under ndk/<version>, with that version in its source.properties.
        Path ndk = sdk.resolve("ndk/" + NDK_VERSION);
        Files.createDirectories(ndk);
        Files.writeString(ndk.resolve("source.properties"),
                "Pkg.Desc = Android NDK\nPkg.Revision = " + NDK_VERSION + "\n");
        return sdk.toFile();
    }

    private static File androidJar(File sdk) {
        return new File(sdk, "platforms/android-" + API_LEVEL + "/android.jar");
    }

    private static Map<String, String> readProperties(File file) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        // A missing file gives an empty map.
        if (file.exists()) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
            // Names are sorted, so the LinkedHashMap holds them alphabetically.
            for (String name : new TreeSet<>(properties.stringPropertyNames())) {
                result.put(name, properties.getProperty(name));
            }
        }
        return result;
    }

    /** The JDK's java.base classes, read from the jrt file system into a jar, as android.jar holds them. */
    private static File javaBaseJar(File jar) throws IOException {
        // The JDK's runtime image, read through the built-in jrt file system; java.base's classes
        // live under modules/java.base.
        Path base = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", "java.base");
        Files.createDirectories(jar.getParentFile().toPath());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.walk(base)) {
            // Path.endsWith compares the last name element, so only the module-info.class file
            // itself is left out.
            for (Path path : files.filter(p -> p.toString().endsWith(".class")
                    && !p.endsWith("module-info.class")).collect(Collectors.toList())) {
                // Marked as Java 8 class files so that AGP's ASM (7.0) reads their hierarchy.
                byte[] bytes = Files.readAllBytes(path);
                // Bytes 6 and 7 of a class file hold its big-endian major version; 0 and 52 make
                // it major version 52.
                bytes[6] = 0;
                bytes[7] = 52;
                // Entry names are relative to the module root, e.g. java/lang/Object.class.
                out.putNextEntry(new JarEntry(base.relativize(path).toString()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        return jar;
    }

    private static void jar(File classes, File jar) throws IOException {
        Files.createDirectories(jar.getParentFile().toPath());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.walk(classes.toPath())) {
            // Only regular files, sorted, so the same class folder always gives the same entry
            // order; folders get no entries of their own.
            for (Path path : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Jar entry names use '/', so the platform separator is replaced.
                out.putNextEntry(new JarEntry(classes.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        Files.createDirectories(to.getParentFile().toPath());
        // Overwrites an existing target after making its parent folders.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copyUnchecked(File from, File to) {
        try {
            copy(from, to);
        } catch (IOException e) {
            // Wraps the checked exception, since a task action cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // The walk is collected first; it lists the start folder first, as an empty relative
            // path, so the target root is made before its children.
            for (Path path : files.collect(Collectors.toList())) {
                Path relative = from.relativize(path);
                // Path.startsWith compares whole name elements, so build/ and .gradle/ are left
                // out but a folder such as buildSrc is copied.
                if (relative.startsWith("build") || relative.startsWith(".gradle")
                        || relative.toString().equals("local.properties")) {
                    continue;
                }
                // Resolved from the string form, so the relative path need not come from the
                // target's file system.
                Path target = to.resolve(relative.toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files already in the target are replaced.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copyTreeUnchecked(Path from, Path to) {
        try {
            copyTree(from, to);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse sorted order lists each child before its folder, e.g. a/b/c, a/b, a, so
            // every folder is empty when it is deleted.
            for (Path p : files.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    private static String capitalize(String s) {
        // For example, release gives Release; an empty string makes charAt throw.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Each file under the folder with its size, time and content hash, to tell what a step wrote. */
    private static Map<Path, String> snapshot(Path dir) throws IOException {
        // Sorted by path relative to the folder.
        Map<Path, String> result = new TreeMap<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path path : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // A value looks like 1200@<mtime millis>#<hash>; a change in size, modification
                // time or content hash marks the file as written.
                result.put(dir.relativize(path), Files.size(path) + "@" + Files.getLastModifiedTime(path).toMillis()
                        + "#" + Arrays.hashCode(Files.readAllBytes(path)));
            }
        }
        return result;
    }

    private static void printWritten(Path dir, Map<Path, String> before) throws IOException {
        Map<Path, String> after = snapshot(dir);
        for (Map.Entry<Path, String> entry : after.entrySet()) {
            // A new file has no earlier value and so counts as written; deleted files are not
            // reported.
            if (entry.getValue().equals(before.get(entry.getKey()))) {
                continue;
            }
            Path file = dir.resolve(entry.getKey());
            System.out.println("  wrote " + entry.getKey() + " (" + Files.size(file) + " bytes)");
            String name = file.getFileName().toString();
            // Only .xml, .json and .txt files have their text shown.
            if (name.endsWith(".xml") || name.endsWith(".json") || name.endsWith(".txt")) {
                List<String> lines = Files.readAllLines(file);
                lines.stream().limit(MAX_LINES).forEach(line -> System.out.println("    | " + line));
                // For example, a file of 45 lines prints 30 of them, then ... (15 more lines).
                if (lines.size() > MAX_LINES) {
                    System.out.println("    | ... (" + (lines.size() - MAX_LINES) + " more lines)");
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The command line

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // Gradle's services leave non-daemon threads behind.
        System.out.flush();
        System.exit(status);
    }

    private static void run(String[] args) throws Exception {
        if (args.length < 1) {
            // Without an app folder the run ends at once with status 2.
            System.err.println("usage: HostDriver <appDir> [-Pname=value ...] [task ...]");
            System.exit(2);
        }
        File appDir = new File(args[0]).getAbsoluteFile();
        Map<String, String> extraProps = new LinkedHashMap<>();
        List<String> tasks = new ArrayList<>();
        // Arguments after the app folder: those starting with -P are properties, all others task
        // names, kept in the given order.
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.startsWith("-P")) {
                // Split at the first '=' only: -Pa=b=c gives a and b=c, and -Pflag without '='
                // gives flag with an empty value.
                String[] pair = arg.substring(2).split("=", 2);
                extraProps.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                tasks.add(arg);
            }
        }

        section("Project " + appDir);
        Project project = createProject(appDir, extraProps);
        System.out.println("project dir: " + project.getProjectDir());
        // Names come from the gradle.properties of the app folder given on the command line,
        // values from the project, where a -P value has replaced them.
        for (String name : new TreeSet<>(readProperties(new File(appDir, "gradle.properties")).keySet())) {
            System.out.println("property " + name + "=" + project.findProperty(name));
        }
        extraProps.forEach((name, value) -> System.out.println("property " + name + "=" + project.findProperty(name) + " (-P)"));

        section("Tasks the plugin registered, per variant");
        Map<String, Task> pluginTasks = pluginTasks(project);
        for (ApplicationVariant variant : variants(project)) {
            System.out.println(variant.getName() + ":");
            for (Task task : pluginTasks.values()) {
                // A task counts for a variant when its name ends with the capitalized variant
                // name, e.g. a name ending in Release for release.
                if (task.getName().endsWith(capitalize(variant.getName()))) {
                    System.out.println("  " + task.getName() + " (" + task.getClass().getSimpleName().replace("_Decorated", "")
                            + ") dependsOn " + dependencyNames(task));
                }
            }
        }
        System.out.println("other tasks wired to them:");
        // Iterates a copy of the task container, so tasks added while dependencies are read do not
        // change the loop.
        for (Task task : new ArrayList<>(project.getTasks())) {
            if (pluginTasks.containsValue(task)) {
                continue;
            }
            List<String> dependsOn;
            List<String> finalizedBy;
            try {
                dependsOn = dependencyNames(task);
                finalizedBy = task.getFinalizedBy().getDependencies(task).stream()
                        .map(Task::getName).sorted().collect(Collectors.toList());
            } catch (RuntimeException e) {
                // Some AGP tasks can only tell their inputs once AGP has run (no SDK parts here).
                continue;
            }
            // Only edges to the plugin's tasks are kept, so unrelated wiring is not printed.
            dependsOn.retainAll(pluginTasks.keySet());
            finalizedBy.retainAll(pluginTasks.keySet());
            if (!dependsOn.isEmpty()) {
                System.out.println("  " + task.getName() + " dependsOn " + dependsOn);
            }
            if (!finalizedBy.isEmpty()) {
                System.out.println("  " + task.getName() + " finalizedBy " + finalizedBy);
            }
        }
        // Transforms registered through the Transform API, listed by name.
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        System.out.println("transforms registered with android: "
                + android.getTransforms().stream().map(Transform::getName).collect(Collectors.toList()));
        // The ASM factories for project classes that AGP holds for each variant.
        for (ApplicationVariant variant : variants(project)) {
            System.out.println("ASM factories registered for " + variant.getName() + ": "
                    + names(component(project, variant.getName()).getRegisteredProjectClassesVisitors()));
        }

        section("Config each variant got");
        printVariantConfigs(project);

        section("Resolving releaseRuntimeClasspath (SDK dependencies added to implementation)");
        List<String> declared = implementationDependencies(project);
        System.out.println("implementation before: " + declared);
        // Resolving runs the dependency resolution listeners, so what they add shows up in the
        // list below; a release variant must exist.
        for (DependencyResult result : resolveRuntimeClasspath(project, "release")) {
            System.out.println("  " + result.getRequested().getDisplayName() + " -> "
                    + (result instanceof ResolvedDependencyResult ? "resolved" : "not resolved (no repository here)"));
        }
        List<String> added = implementationDependencies(project);
        // What remains are dependencies declared after resolution but not before.
        added.removeAll(declared);
        System.out.println("added to implementation: " + added);

        section("Files other tools would leave (R8, CMake, React Native)");
        // One snapshot of the whole project folder before the steps below, so everything they
        // write is reported together.
        Map<Path, String> before = snapshot(project.getProjectDir().toPath());
        writeR8Mappings(project);
        for (ApplicationVariant variant : variants(project)) {
            String cap = capitalize(variant.getName());
            // Bundle runs before copy, since runTask does not follow dependsOn and the copy task
            // reads the bundle's output.
            for (String name : List.of("externalNativeBuild" + cap, "bundle" + cap + "JsAndAssets", "copy" + cap + "BundledJs")) {
                runTask(project, name);
            }
        }
        printWritten(project.getProjectDir().toPath(), before);

        for (ApplicationVariant variant : variants(project)) {
            section("Instrumentation of " + variant.getName());
            // Each variant compiles and instruments into its own folders; the dependency jars made
            // for the first variant are reused.
            Instrumented instrumented = instrument(project, variant.getName());
            System.out.println("mode: " + instrumented.mode);
            for (Map.Entry<String, List<String>> entry : hookCalls(instrumented).entrySet()) {
                // Prints none for an output without hook calls, else each call on its own line.
                System.out.println("hook calls in " + entry.getKey() + ": " + (entry.getValue().isEmpty() ? "none" : ""));
                entry.getValue().forEach(call -> System.out.println("  " + call));
            }
            System.out.println("running the app's classes:");
            callApp(instrumented);
        }

        for (String name : tasks) {
            section("Task " + name);
            // Unknown names are reported and skipped rather than failing the run.
            if (project.getTasks().findByName(name) == null) {
                System.out.println("not registered");
                continue;
            }
            // A new snapshot per task, so each section shows only that task's writes.
            before = snapshot(project.getProjectDir().toPath());
            runTask(project, name);
            printWritten(project.getProjectDir().toPath(), before);
        }
    }

    /**
     * The plugin's context, read from one of its tasks: GradleTask keeps it in a protected field
     * and the plugin offers no public getter.
     */
    public static io.embrace.android.gradle.swazzler.Context pluginContext(Project project) throws ReflectiveOperationException {
        // Read through reflection from the field GradleTask declares.
        Field field = GradleTask.class.getDeclaredField("context");
        field.setAccessible(true);
        // Returns on the first task in name order, since pluginTasks sorts; with no tasks the loop
        // ends and the method throws.
        for (Task task : pluginTasks(project).values()) {
            return (io.embrace.android.gradle.swazzler.Context) field.get(task);
        }
        throw new IllegalStateException("the plugin registered no task");
    }

    private static void printVariantConfigs(Project project) throws ReflectiveOperationException {
        // Reads the context once, then asks it for each variant's config.
        io.embrace.android.gradle.swazzler.Context context = pluginContext(project);
        for (ApplicationVariant variant : variants(project)) {
            EmbraceVariantsConfig.VariantConfiguration config =
                    context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
            System.out.println(variant.getName() + ": app_id=" + config.getAppId() + " api_token=" + config.getApiToken()
                    + " ndk_enabled=" + config.isNdkEnabled() + " sdk_config=" + config.getSdkConfig()
                    + " unity=" + config.getUnityConfig()
                    + " swazzling disabled=" + context.getSwazzlerConfiguration().isSwazzlingDisabledForVariant(variant.getName()));
        }
    }

    private static void section(String title) {
        // A blank line, then the heading, e.g. == Task name ==.
        System.out.println();
        System.out.println("== " + title + " ==");
    }
}
