/*
 * Holds a condition and a list of Item entries; ExecutionCriteria builds one from its config tree,
 * ignoring unknown JSON properties.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Clause {
	private String condition;

    private ArrayList<Item> items;

    public String getCondition() {
        return condition;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
