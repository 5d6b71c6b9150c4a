/*
 * Holds one rule of a policy: its key, title, description, priority (5 unless overwritten),
 * activation criteria clause and actions. isTimeBased starts false and is switched on by
 * Policy.extractTimeLimitsForPolicy when the activation criteria hold a duration or pause item.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {

    private final static int DEFAULT_PRIORITY = 5;

    private String _key;
    private String title;
    private String description;

    private  int priority = DEFAULT_PRIORITY;
    private Clause activation_criteria;
    private ArrayList<Action> actions;
    private boolean isTimeBased = false;

    public String get_key() { return _key; }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public int getPriority() {
        return priority;
    }
    public Clause getActivation_criteria() {
        return activation_criteria;
    }
    public ArrayList<Action> getActions() {
        return actions;
    }
    /**
     * Policy.extractTimeLimitsForPolicy only ever passes true here.
     */
    public  void setIsTimeBased( boolean isTimeBased){
        this.isTimeBased = isTimeBased;
    }
    public boolean isTimeBased(){
        return isTimeBased;
    }
}
