/*
 * Models one typed entry of a clause, read from JSON with unknown properties ignored. setConfig
 * stores the same config twice, once as a generic map and once as a Clause. The type then decides
 * which view the getters return: clause-like types give the Clause, breaking_criteria gives no
 * config from getConfig, and every other type gives the map. Policy reads the map of duration and
 * pause items to get their limit.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {

    private String type;
    private Clause clause;
    private Map<String, Object> configMap;

    public void setClause(Clause clause) {
        this.clause = clause;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setConfig(JsonNode config) {
        ObjectMapper mapper = new ObjectMapper();
        // Both conversions run whatever the type is, so the type can be set before or after the
        // config.
        this.configMap = mapper.convertValue(config, Map.class);
        this.clause = mapper.convertValue(config, Clause.class);
    }

    public Object getConfig() {
        if (this.isClause()) {
            return this.getClause();
        }
        if (this.isBreakingCriteria()) {
            return null;
        }
        return this.configMap;
    }

    public String getType() {
        return type;
    }


    public Map<String, Object> getConfigAsMap() {
        if (this.isClause()) {
            throw new IllegalArgumentException("Config is clause type, use @getClause function");
        }
        return this.configMap;
    }

    public Clause getClause() {
        if (!this.isClause()) {
            throw new IllegalArgumentException("Config is not clause type, use @getConfigAsMap function");
        }
        return this.clause;
    }

    /**
     * True for "clause" in any letter case or for any type in TICKET_ACTION_SET. A null type is
     * never a clause.
     */
    public boolean isClause() {
        return this.getType() != null && (this.getType().equalsIgnoreCase("clause") ||
                TicketSystemUtils.TICKET_ACTION_SET.contains(this.getType()));
    }

    public boolean isBreakingCriteria() {
        return this.getType() != null && this.getType().equalsIgnoreCase("breaking_criteria");
    }
}
