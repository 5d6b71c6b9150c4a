/*
 * Pairs a condition string with a list of ActionItem entries, exposed only through getters.
 */
package com.splunk.itsi.rule.engine.message.policy;

import java.util.ArrayList;

public class Action {
	
	private String condition;

    private ArrayList<ActionItem> items;

    public String getCondition() {
        return condition;
    }

    public ArrayList<ActionItem> getItems() {
        return items;
    }
}
