/*
 * Carries an execute_on string and a raw JSON config, and keeps the config untyped until getClause
 * converts it.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionCriteria {

    private String execute_on;

    private JsonNode config;

    public String getExecute_on() {
        return this.execute_on;
    }

    public Clause getClause() {
        // A new mapper converts config on every call, and a null config gives a null Clause.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(this.config, Clause.class);
    }

    public JsonNode getConfig() {
        return config;
    }
}
