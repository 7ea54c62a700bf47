/*
 * Records build checkpoints (start, finish, task registration, configuration, execution and
 * exceptions) through one process-wide instance chosen by init: a no-op Stub by default, or a file
 * writer when the flag string is "true". The static helpers forward to that instance. The writer
 * keeps a map of string flags and string lists, and after every change it rewrites the whole map
 * as JSON to test_checkpoints.txt. getInstance(Map) instead wraps a given map so results can be
 * read back, and clear resets the map and deletes the file.
 */
package io.embrace.android.gradle.swazzler.constant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is used to record test outputs to a file.
 * We use this as a means to assert against task registration and execution.
 */
public abstract class TestCheckpoints {

    public static final String FILE_NAME = "test_checkpoints.txt";

    /**
     * Created per instance and named after the writer class, so both Stub and writer log under
     * that class's name.
     */
    protected Logger logger = Logger.newLogger(TestCheckpointsFileWriter.class);

    private static final String STARTED = "embrace_started";
    private static final String FINISHED = "embrace_finished";
    private static final String REGISTERED = "embrace_task_registered";
    private static final String CONFIGURED = "embrace_task_configured";
    private static final String EXECUTED = "embrace_task_executed";
    private static final String EXCEPTION = "embrace_exception";

    /**
     * Starts as a Stub, so calls made before init record nothing.
     */
    private static TestCheckpoints instance = new Stub();
    public static void init(String enabled) {
        // Only a case-insensitive "true" enables recording; null, "false" or any other text
        // installs a fresh Stub, discarding any earlier writer and its results.
        if (enabled != null && enabled.equalsIgnoreCase("true")) {
            instance = new TestCheckpointsFileWriter();
        } else {
            instance = new Stub();
        }
    }

    /**
     * Returns a new writer over the caller's map without touching the shared instance, so
     * checkpoints can be read from, or added to, an existing result map.
     */
    public static TestCheckpoints getInstance(Map<String, Object> result) {
        return new TestCheckpointsFileWriter(result);
    }

    public static TestCheckpoints getInstance() {
        // Guards against a null instance so the static helpers never dereference null.
        if (instance == null) {
            instance = new Stub();
        }
        return instance;
    }


    public static void started() {
        getInstance().setProperty(STARTED, "true");
    }

    public static void finished() {
        getInstance().setProperty(FINISHED, "true");
    }

    public static void registered(String taskName) {
        getInstance().addPropertyItem(REGISTERED, taskName);
    }

    public static void configured(String taskName) {
        getInstance().addPropertyItem(CONFIGURED, taskName);
    }

    public static void executed(String taskName) {
        getInstance().addPropertyItem(EXECUTED, taskName);
    }

    public static void exception(Exception e) {
        // Records only e.toString(), which is the class name plus the message, not the stack
        // trace.
        getInstance().addPropertyItem(EXCEPTION, e.toString());
    }

    public abstract void setProperty(String property,
                                     String value);

    public abstract void addPropertyItem(String property,
                                         String value);

    public abstract Boolean didStart();

    public abstract Boolean didFinish();

    public abstract List<String> getTasksRegistered();

    public abstract List<String> getTasksInitialized();

    public abstract List<String> getTasksRan();

    public abstract List<String> getExceptions();

    public abstract Map<String, Object> getResults();

    public abstract void clear();

    static class Stub extends TestCheckpoints {

        @Override
        public void setProperty(String property, String value) {

        }

        @Override
        public void addPropertyItem(String property, String value) {
        }

        @Override
        public Boolean didStart() {
            // Stub queries return null rather than false or empty lists, so callers must check for
            // null when recording is off.
            return null;
        }

        @Override
        public Boolean didFinish() {
            return null;
        }

        @Override
        public List<String> getTasksRegistered() {
            return null;
        }

        @Override
        public List<String> getTasksInitialized() {
            return null;
        }

        @Override
        public List<String> getTasksRan() {
            return null;
        }

        @Override
        public List<String> getExceptions() {
            return null;
        }

        @Override
        public Map<String, Object> getResults() {
            return null;
        }

        @Override
        public void clear() {
            //no-op
        }
    }

    static class TestCheckpointsFileWriter extends TestCheckpoints {

        private Map<String, Object> results = new HashMap<>();

        private TestCheckpointsFileWriter() {
            logger.warn("Recording Test Checkpoints");
        }

        private TestCheckpointsFileWriter(Map<String, Object> result) {
            // Keeps the given map itself, so later writes change the caller's map and are visible
            // through it.
            this.results = result;
        }

        @Override
        public void setProperty(String property, String value) {
            // Replaces any earlier value; each call rewrites the full file.
            results.put(property, value);
            writeToDisk();
        }

        @Override
        public void addPropertyItem(String property, String value) {
            // Reuses the stored list if present, so recording one task name twice appends a
            // duplicate, e.g. registered("a") twice gives ["a","a"].
            List<String> items = getList(property);
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(value);
            // The put is needed when the list came from getList's default, which is not stored in
            // the map.
            results.put(property, items);
            writeToDisk();
        }

        // Values are stored as "true" strings by setProperty, so parse instead of casting
        @Override
        public Boolean didStart() {
            // A missing key yields false → "false" → false; a stored "true" string parses to true.
            return Boolean.parseBoolean(String.valueOf(results.getOrDefault(STARTED, false)));
        }

        @Override
        public Boolean didFinish() {
            return Boolean.parseBoolean(String.valueOf(results.getOrDefault(FINISHED, false)));
        }

        @Override
        public List<String> getTasksRegistered() {
            return getList(REGISTERED);
        }

        @Override
        public List<String> getTasksInitialized() {
            return getList(CONFIGURED);
        }

        @Override
        public List<String> getTasksRan() {
            return getList(EXECUTED);
        }

        @Override
        public List<String> getExceptions() {
            return getList(EXCEPTION);
        }

        @Override
        public Map<String, Object> getResults() {
            return results;
        }

        @Override
        public void clear() {
            // Swaps in a new map rather than clearing the old one, so a map supplied through
            // getInstance(Map) keeps its contents.
            results = new HashMap<String, Object>();
            // The relative name resolves against the JVM working directory, the same path
            // writeToDisk uses.
            File checkpointsFile = new File(FILE_NAME);
            if (checkpointsFile.exists()) {
                checkpointsFile.delete();
            }
        }

        @SuppressWarnings("unchecked")
        private List<String> getList(final String property) {
            return (List<String>) results.getOrDefault(property, new ArrayList<String>());
        }

        private void writeToDisk() {
            // Serialises the whole map each time, with lists becoming JSON arrays, so the file
            // always holds the latest complete state.
            String content = new JSONObject(results).toString();
            File checkpointsFile = new File(FILE_NAME);

            // The writer truncates the file and is closed even if write throws; the error only
            // goes to stderr, so the build continues.
            try (FileWriter fileWriter = new FileWriter(checkpointsFile)) {
                fileWriter.write(content);
            } catch (IOException e) {
                System.err.println("Exception for file: " + checkpointsFile.getAbsolutePath());
                e.printStackTrace();
            }
        }
    }

}
