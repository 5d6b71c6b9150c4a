/*
 * Loads a YAML config in two layers: the default file, then the local file whose top-level keys
 * replace the default ones. Either file may be missing; with neither, every field keeps the value
 * its class gives it.
 */
package com.splunk.alerts.alertCorrelation.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public abstract class BaseConfig {
    private static final Logger LOGGER = LogManager.getLogger(BaseConfig.class);

    public abstract Path getDefaultConfigPath();

    public abstract Path getLocalConfigPath();

    public abstract BaseConfig yamlToConfig(InputStream inputStream);

    /**
     * Returns a new config of the subclass's type; the instance this is called on is unchanged.
     * Merging is done on the YAML maps, so a key absent from the local file keeps its default.
     */
    public BaseConfig loadConfig() {
        Map<String, Object> merged = new LinkedHashMap<>();
        merged.putAll(readYaml(getDefaultConfigPath()));
        merged.putAll(readYaml(getLocalConfigPath()));
        String yamlText = new Yaml().dump(merged);
        return yamlToConfig(new ByteArrayInputStream(yamlText.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> readYaml(Path path) {
        if (!Files.isRegularFile(path)) {
            LOGGER.info("No config file at {}.", path);
            return new LinkedHashMap<>();
        }
        try (InputStream in = Files.newInputStream(path)) {
            Map<String, Object> map = new Yaml().load(in);
            LOGGER.info("Read config file {}.", path);
            return map == null ? new LinkedHashMap<>() : map;
        } catch (IOException | RuntimeException e) {
            // Also a YAML syntax error, or a file whose top level is not a mapping.
            LOGGER.error("Failed to read config file {}, so it is ignored.", path, e);
            return new LinkedHashMap<>();
        }
    }
}
