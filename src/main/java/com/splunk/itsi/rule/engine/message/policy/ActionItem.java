/*
 * Extends Item with an execution criteria object; unknown JSON properties are ignored when it is
 * read.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionItem extends Item{
	private ExecutionCriteria execution_criteria;

    public ExecutionCriteria getExecution_criteria() {
        return execution_criteria;
    }
}
