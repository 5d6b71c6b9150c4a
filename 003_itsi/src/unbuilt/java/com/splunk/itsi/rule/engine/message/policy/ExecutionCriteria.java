/*
 * Binds an execution target string and a raw JSON config that is turned into a Clause on demand.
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
        return execute_on;
    }

    /**
     * Converts the config tree into a new Clause on each call, with a fresh mapper, and caches
     * nothing.
     */
    public Clause getClause() {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(config, Clause.class);
    }

    public JsonNode getConfig() {
        return config;
    }
}
