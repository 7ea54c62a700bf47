/*
 * Reads a YAML file as UTF-8 and hands the text to YamlConfigStoreSource, which does all parsing
 * and normalization; the map it builds is exposed unchanged.
 */
package io.embrace.android.gradle.swazzler.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@Deprecated
public class YamlFileConfigStoreSource implements IConfigStoreSource {
    final YamlConfigStoreSource config;

    public YamlFileConfigStoreSource (String path) throws ConfigStoreException {
        try {
            // Decodes the bytes as UTF-8. A read failure becomes a
            // ConfigStoreException that names the path.
            this.config = new YamlConfigStoreSource(
                    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)
            );
        } catch (IOException e) {
            throw new ConfigStoreException("Encountered IOException while attempting to access YAML config file: " + path, e);
        }
    }

    @Override
    public Map<String, Object> getConfig() {
        // Returns the wrapped source's map, which is built once in the constructor.
        return config.getConfig();
    }
}
