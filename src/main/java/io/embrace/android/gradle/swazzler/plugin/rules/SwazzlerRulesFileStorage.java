/*
 * Saves swazzling rules as pretty-printed JSON in a file in the project directory, reads them back
 * through a custom deserializer, and deletes the file on request. If the file is missing,
 * unreadable or undecodable, loading falls back to an empty, never-skipping rules object, while a
 * failed write throws. The logger must be set through withLogger before delete or load, since both
 * log through it.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.gradle.api.Project;

@Deprecated
public class SwazzlerRulesFileStorage implements SwazzlerRulesStorage {
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";
    private final Project project;
    /**
     * Set only by withLogger and null until then.
     */
    private Logger logger;

    public SwazzlerRulesFileStorage(Project project) {
        this.project = project;
    }

    @Override
    public void deleteSwazzlingRulesFile() {
        try {
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException ignored) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    @Override
    public void saveSwazzlingRules(SwazzlingRules swazzlingRules) {
        File swazzlingRulesFile = new File(getSwazzlingRulesFilePath());
        try (FileWriter fileWriter = new FileWriter(swazzlingRulesFile)) {
            fileWriter.write(new GsonBuilder().setPrettyPrinting().create().toJson(swazzlingRules));
            fileWriter.flush();
        } catch (IOException e) {
            // Unlike loading and deleting, a write failure is fatal and wraps the IOException.
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    @Override
    public SwazzlingRules loadSwazzlingRules() {
        try (FileReader rulesFileReader = new FileReader(getSwazzlingRulesFilePath())) {
            GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(SwazzlingRules.class, new SwazzlingRules.SwazzlingRulesDeserializer());

            SwazzlingRules swazzlingRules = gsonBuilder.create().fromJson(rulesFileReader, SwazzlingRules.class);
            // A null result occurs, for instance, when the deserializer rejects a file that lacks
            // the version key.
            if (swazzlingRules != null) {
                logger.info("Smart swazzling rules found.");
            } else {
                logger.warn("Failed loading Smart swazzling rules.");
                return new EmptySwazzlingRules();
            }

            return swazzlingRules;
        } catch (JsonIOException | JsonSyntaxException e) {
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        } catch (IOException | NoClassDefFoundError ignored) {
            logger.info("Smart swazzling rules not found; skipping step.");
        }
        return new EmptySwazzlingRules();
    }

    @Override
    public void withLogger(Logger logger) {
        this.logger = logger;
    }

    private String getSwazzlingRulesFilePath() {
        // Example: a project directory /work/app gives /work/app/embrace-swazzling-rules.json.
        return String.format(SWAZZLING_RULES_PATH, project.getProjectDir().getAbsolutePath());
    }
}
