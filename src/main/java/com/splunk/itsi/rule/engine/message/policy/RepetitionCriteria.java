/*
 * Holds repetition settings read from JSON. duration is 0 unless the JSON supplies it, and the
 * JSON key execute_on fills executeOn.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RepetitionCriteria {

    private Long duration = 0L;
    @JsonProperty("execute_on")
    private String executeOn;

    public Long getDuration() {
        return duration;
    }

    public String getExecuteOn() {
        return executeOn;
    }
}
