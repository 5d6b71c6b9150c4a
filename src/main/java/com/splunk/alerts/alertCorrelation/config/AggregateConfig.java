/*
 * Holds the tuning values for alert correlation read from alert_correlation_config.yaml, supplying
 * the default and local file locations and the YAML parsing step to BaseConfig. Fields are public
 * boxed types so SnakeYAML can set them directly and an absent key stays null; toString renders
 * only the values that are set, as a JSON object.
 */
package com.splunk.alerts.alertCorrelation.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.alerts.Constants;
import com.splunk.alerts.Utils;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class AggregateConfig extends BaseConfig {
    public Double delta;
    public Double similarityThreshold;
    public Double minAlertMatchSimilarity;
    public Integer maxValLimit;
    public Double minKeyOccurrence;
    public Double minValOccurrence;
    public Integer bagLimit;
    public Double alignmentWeight;
    public Boolean partial;
    /**
     * Keeps this constant when the YAML omits the key, since SnakeYAML starts from a newly
     * constructed instance.
     */
    public Integer maxGroupsPerMetaAlert = Constants.MAX_GROUPS_PER_META_ALERT;
    public Boolean monitoringNEsToCorrespondingEpisodes;
    public ObjectMapper mapper = new ObjectMapper();

    @Override
    public String toString() {
        // A HashMap, so the key order in the JSON text is not fixed.
        Map<String, Object> map = new HashMap<>();
        if (delta != null) {
            map.put("delta", delta);
        }
        if (similarityThreshold != null) {
            map.put("similarityThreshold", similarityThreshold);
        }
        if (minAlertMatchSimilarity != null) {
            map.put("minAlertMatchSimilarity", minAlertMatchSimilarity);
        }
        if (maxValLimit != null) {
            map.put("maxValLimit", maxValLimit);
        }
        if (minKeyOccurrence != null) {
            map.put("minKeyOccurrence", minKeyOccurrence);
        }
        if (minValOccurrence != null) {
            map.put("minValOccurrence", minValOccurrence);
        }
        if (bagLimit != null) {
            map.put("bagLimit", bagLimit);
        }
        if (alignmentWeight != null) {
            map.put("alignmentWeight", alignmentWeight);
        }
        if (partial != null) {
            map.put("partial", partial);
        }
        if (maxGroupsPerMetaAlert != null) {
            map.put("maxGroupsPerMetaAlert", maxGroupsPerMetaAlert);
        }
        if (monitoringNEsToCorrespondingEpisodes != null) {
            map.put("monitoringNEsToCorrespondingEpisodes", monitoringNEsToCorrespondingEpisodes);
        }
        try {
            return mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // A serialization failure degrades to an empty JSON object instead of throwing from
            // toString.
            return "{}";
        }
    }

    @Override
    public Path getDefaultConfigPath() {
        String splunkHome = Utils.getSplunkHome();
        // Resolves to <splunkHome>/<APP_BASE_PATH>/default/alert_correlation_config.yaml; the
        // local variant differs only in the "local" segment.
        return Paths.get(splunkHome, Constants.APP_BASE_PATH, "default", "alert_correlation_config.yaml");
    }

    @Override
    public Path getLocalConfigPath() {
        String splunkHome = Utils.getSplunkHome();
        return Paths.get(splunkHome, Constants.APP_BASE_PATH, "local", "alert_correlation_config.yaml");
    }

    @Override
    public BaseConfig yamlToConfig(InputStream inputStream) {
        Yaml yaml = new Yaml();
        // Builds and returns a new AggregateConfig from the stream; the instance this is called on
        // is left unchanged.
        return yaml.loadAs(inputStream, AggregateConfig.class);
    }

}
