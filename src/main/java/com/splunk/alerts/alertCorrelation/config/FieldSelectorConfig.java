/*
 * Holds the field-selection rules read from field_selection_config.yaml (names, prefixes and
 * search terms to drop, AI-field options, a field cap), giving BaseConfig the default and local
 * file paths under the Splunk home and the YAML parsing step.
 */
package com.splunk.alerts.alertCorrelation.config;

import com.splunk.alerts.Constants;
import com.splunk.alerts.Utils;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.yaml.snakeyaml.Yaml;

public class FieldSelectorConfig extends BaseConfig {
    public List<String> namesToDrop;
    public List<String> prefixesToDrop;
    public List<String> searchTermsToDrop;
    public List<String> searchTermsForAiFields;
    public Boolean addAiFields;
    public Integer maxFields;

    @Override
    public Path getDefaultConfigPath() {
        String splunkHome = Utils.getSplunkHome();
        return Paths.get(splunkHome, Constants.APP_BASE_PATH, "default", "field_selection_config.yaml");
    }

    @Override
    public Path getLocalConfigPath() {
        String splunkHome = Utils.getSplunkHome();
        return Paths.get(splunkHome, Constants.APP_BASE_PATH, "local", "field_selection_config.yaml");
    }

    @Override
    public BaseConfig yamlToConfig(InputStream inputStream) {
        Yaml yaml = new Yaml();
        // Returns a new instance filled from the stream; keys absent from the YAML leave their
        // fields null.
        return yaml.loadAs(inputStream, FieldSelectorConfig.class);
    }

}
