/*
 * Describes one policy rule read from JSON: its activation Clause, its actions and several flags.
 * Policy.extractTimeLimitsForPolicy reads repeatAction and the activation items. It marks the rule
 * as time-based through setIsTimeBased when a duration or pause item is present.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {

    private static final int DEFAULT_PRIORITY = 5;

    private String _key;

    private String title;

    private String description;

    /**
     * Used when the JSON gives no priority.
     */
    private int priority = DEFAULT_PRIORITY;

    private Clause activation_criteria;

    private boolean runOnce = false;

    private boolean repeatAction = false;

    private ArrayList<Action> actions;
    /**
     * Stays false until Policy's limit extraction finds a duration or pause item in this rule's
     * activation criteria.
     */
    private boolean isTimeBased = false;

    @JsonProperty("repetition_criteria")
    private RepetitionCriteria repetitionCriteria;

    public String get_key() {
        return _key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return priority;
    }

    public boolean getRunOnce() {
        return runOnce;
    }

    public boolean getRepeatAction() {
        return repeatAction;
    }

    public RepetitionCriteria getRepetitionCriteria() {
        return repetitionCriteria;
    }

    public Clause getActivation_criteria() {
        return this.activation_criteria;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public void setIsTimeBased(boolean isTimeBased) {
        this.isTimeBased = isTimeBased;
    }

    public boolean isTimeBased() {
        return isTimeBased;
    }
}
