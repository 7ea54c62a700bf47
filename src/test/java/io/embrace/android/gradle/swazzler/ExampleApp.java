package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.gradle.api.Project;

/**
 * What the job tests share: builds of the example app through the host driver, and a run of the
 * five hooked methods of an instrumented output.
 */
public final class ExampleApp {

    /**
     * Relative to the working directory, so tests must run from the project root.
     */
    public static final File DIR = new File("example/app");

    /**
     * What each hooked method printed when called: the hook stand-in's line, then the app body's
     * line or what the body threw (so a hook placed after the body would not show). Volley's body
     * first calls android.os.SystemClock, which has no stand-in.
     */
    public static final Map<String, List<String>> HOOKED_FIRST = Map.of(
            "onClick", List.of("[hook] ViewSwazzledHooks$OnClickListener._preOnClick(com.example.app.MainClickListener, View)",
                    "app: MainClickListener.onClick"),
            "onLongClick", List.of("[hook] ViewSwazzledHooks$OnLongClickListener._preOnLongClick(com.example.app.MainLongClickListener, View)",
                    "app: MainLongClickListener.onLongClick"),
            "onPageStarted", List.of("[hook] WebViewClientSwazzledHooks._preOnPageStarted(WebView, u, null)",
                    "app: MainWebViewClient.onPageStarted u"),
            "build", List.of("[hook] okhttp3.OkHttpClientSwazzledHooks$Builder._preBuild(okhttp3.OkHttpClient$Builder)",
                    "threw java.lang.IllegalStateException"),
            "performRequest", List.of("[hook] volley.BasicNetworkSwazzledHooks._prePerformRequest(com.android.volley.toolbox.BasicNetwork, null)",
                    "threw java.lang.NoClassDefFoundError"));

    private ExampleApp() {
    }

    /**
     * Builds the project as {@link HostDriver#createProject} does, with its work folder (app copy,
     * stand-in jars) in {@code work}.
     */
    public static Project build(Path work, File appDir, Map<String, String> properties) throws IOException {
        // Cleared in finally so this build's work folder does not carry over to a later build in
        // the same JVM.
        System.setProperty("host.work", work.toString());
        try {
            return HostDriver.createProject(appDir, properties);
        } finally {
            System.clearProperty("host.work");
        }
    }

    /** A copy of the example app in {@code dir} whose build.gradle ends with {@code buildScriptTail}. */
    public static File copy(Path dir, String buildScriptTail) throws IOException {
        // Files.walk visits a folder before its contents, so target folders exist before files are
        // copied in. Files.copy fails if a target file already exists, so dir must not hold these
        // files yet.
        try (Stream<Path> files = Files.walk(DIR.toPath())) {
            for (Path path : files.collect(Collectors.toList())) {
                // The root relativizes to an empty path, which resolves to dir itself.
                Path target = dir.resolve(DIR.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // The leading newline keeps the tail off the last line of the copied script.
        Files.writeString(dir.resolve("build.gradle"), "\n" + buildScriptTail + "\n", StandardOpenOption.APPEND);
        return dir.toFile();
    }

    /**
     * Builds a copy of the example app in {@code dir} with the given files (path, content; deleted
     * when the content is empty) written.
     */
    public static Project withFiles(Path dir, String... files) throws IOException {
        // Files come in path, content pairs. An odd count throws at files[i + 1]. Writing
        // "build.gradle" replaces the copied script, because writeString truncates.
        Path app = copy(dir.resolve("app"), "").toPath();
        for (int i = 0; i < files.length; i += 2) {
            if (files[i + 1].isEmpty()) {
                // Files.delete throws when the file is absent from the copy.
                Files.delete(app.resolve(files[i]));
            } else {
                Files.writeString(app.resolve(files[i]), files[i + 1]);
            }
        }
        // The work folder sits beside app under dir.
        return build(dir.resolve("work"), app.toFile(), Map.of());
    }

    /** Asserts that the class skip list's class of the example came out of release unchanged. */
    public static void assertSkippedClassUnchanged(Project project, HostDriver.Instrumented release) throws IOException {
        String skipped = "com/example/app/SkippedClickListener.class";
        assertArrayEquals(Files.readAllBytes(project.file("build/intermediates/javac/release/classes/" + skipped).toPath()),
                Files.readAllBytes(new File(release.outputs.get("classes"), skipped).toPath()));
    }

    /** Asserts that debug, whose swazzling the example turns off, came out unchanged and without hook calls. */
    public static void assertDebugUnchanged(Project project, HostDriver.Instrumented debug) throws IOException {
        // ByteBuffer equality compares content, so this checks both paths and bytes of every class
        // file.
        assertEquals(entries(project.file("build/intermediates/javac/debug/classes")), entries(debug.outputs.get("classes")));
        for (List<String> calls : HostDriver.hookCalls(debug).values()) {
            assertEquals(List.of(), calls);
        }
    }

    /** A jar of the local Maven repository, as the host driver finds it. */
    public static Path mavenJar(String path) {
        // maven.repo.local overrides Maven's default repository under the user's home.
        return Path.of(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"), path);
    }

    /** The files of a class folder or the entries of a jar, by path, with their bytes. */
    public static Map<String, ByteBuffer> entries(File output) throws IOException {
        // A TreeMap keeps entries in path order, so assertion failures list them sorted.
        Map<String, ByteBuffer> result = new TreeMap<>();
        if (output.isDirectory()) {
            try (Stream<Path> files = Files.walk(output.toPath())) {
                for (Path path : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    result.put(output.toPath().relativize(path).toString(), ByteBuffer.wrap(Files.readAllBytes(path)));
                }
            }
            return result;
        }
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(output.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // On a ZipInputStream, readAllBytes stops at the end of the current entry.
                result.put(entry.getName(), ByteBuffer.wrap(zip.readAllBytes()));
            }
        }
        return result;
    }

    /**
     * Loads the instrumented output with the android stand-ins and calls the app's onClick,
     * onLongClick and onPageStarted, OkHttp's Builder.build() with a null interceptor and Volley's
     * BasicNetwork.performRequest(null), as {@link #HOOKED_FIRST} describes.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> callHookedMethods(HostDriver.Instrumented instrumented) throws Throwable {
        List<URL> urls = new ArrayList<>();
        for (File output : instrumented.outputs.values()) {
            urls.add(output.toURI().toURL());
        }
        urls.add(instrumented.androidJar.toURI().toURL());
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Object view = create(loader, "android.view.View");
            Object webView = create(loader, "android.webkit.WebView");
            // A null interceptor makes build() throw the IllegalStateException that HOOKED_FIRST
            // expects, after the hook has printed.
            Object builder = create(loader, "okhttp3.OkHttpClient$Builder");
            ((List<Object>) call(builder, "interceptors")).add(null);
            // Through method handles and with no HTTP stack: reflection on Volley's classes, or
            // linking its stacks, would load the Apache HTTP types Android no longer ships.
            Class<?> network = loader.loadClass("com.android.volley.toolbox.BasicNetwork");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // The cast makes null the single BaseHttpStack argument rather than a null argument
            // array.
            Object basicNetwork = lookup.findConstructor(network,
                    MethodType.methodType(void.class, loader.loadClass("com.android.volley.toolbox.BaseHttpStack")))
                    .invoke((Object) null);
            MethodHandle performRequest = lookup.findVirtual(network, "performRequest", MethodType.methodType(
                    loader.loadClass("com.android.volley.NetworkResponse"), loader.loadClass("com.android.volley.Request")));
            // A TreeMap so the result's key order does not depend on call order.
            Map<String, List<String>> printed = new TreeMap<>();
            printed.put("onClick", printed(() -> call(create(loader, "com.example.app.MainClickListener"), "onClick", view)));
            printed.put("onLongClick", printed(() -> call(create(loader, "com.example.app.MainLongClickListener"), "onLongClick", view)));
            printed.put("onPageStarted", printed(() -> call(create(loader, "com.example.app.MainWebViewClient"),
                    "onPageStarted", webView, "u", null)));
            printed.put("build", printed(() -> call(builder, "build")));
            printed.put("performRequest", printed(() -> performRequest.invoke(basicNetwork, (Object) null)));
            return printed;
        }
    }

    private static Object create(ClassLoader loader, String type) throws Throwable {
        // publicLookup finds only public no-argument constructors of public classes.
        return MethodHandles.publicLookup().findConstructor(loader.loadClass(type), MethodType.methodType(void.class)).invoke();
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // The first public method, inherited ones included, with this name and argument count
        // wins. Overloads with equal counts are not told apart.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static List<String> printed(Call call) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>();
        // Autoflush so nothing printed stays in the stream when System.out is restored.
        System.setOut(new PrintStream(buffer, true));
        try {
            call.call();
        } catch (Throwable e) {
            // Reflective calls wrap the thrown exception in InvocationTargetException, while
            // method handle calls throw it directly. Both cases record the thrown class itself.
            lines.add("threw " + (e instanceof InvocationTargetException ? e.getCause() : e).getClass().getName());
        } finally {
            System.setOut(out);
        }
        // Printed lines go before the "threw" line, in the order HOOKED_FIRST lists them.
        lines.addAll(0, buffer.toString().lines().collect(Collectors.toList()));
        return lines;
    }

    /**
     * Unlike Runnable or Callable, this can throw any Throwable, which method handle invocation
     * needs.
     */
    private interface Call {
        Object call() throws Throwable;
    }
}
