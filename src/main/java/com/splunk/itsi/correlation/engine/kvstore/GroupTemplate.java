/*
 * Holds one episode template as kept in the key-value collection. Jackson maps it to and from
 * JSON, skipping unknown fields and using the snake_case names given in the annotations. The
 * engine updates its counts, strength, level and modification time through the setters. Each
 * template carries a list of Factor objects whose metadata describes what its events share.
 */
package com.splunk.itsi.correlation.engine.kvstore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupTemplate {
    /**
     * Record key; unless it is given through the one-argument constructor, a fresh random UUID
     * string is assigned on construction.
     */
    private String _key;
    private ArrayList<Factor> factors;
    @JsonProperty("event_count")
    private long eventCount;
    private int threshold;
    @JsonProperty("membership_strength")
    private double membershipStrength;
    private int level;
    @JsonProperty("policy_id")
    private String policyId;
    @JsonProperty("policy_name")
    private String policyName;
    @JsonProperty("object_type")
    private String objectType;
    /**
     * Modification time in epoch milliseconds, as returned by System.currentTimeMillis.
     */
    private long mod_time;

    /**
     * Jackson creates instances through this no-arg constructor, so any field missing from the
     * parsed JSON keeps the default set here; threshold is left at 0.
     */
    public GroupTemplate() {
        this.factors = new ArrayList<Factor>();
        this._key = UUID.randomUUID().toString();
        this.eventCount = 0;
        this.membershipStrength = 0.0d;
        this.level = 0;
        this.mod_time = System.currentTimeMillis();
        this.policyId = null;
        this.policyName = null;
        // Default type tag written with every template unless setObjectType replaces it.
        this.objectType = "notable_event_seed_group";
    }

    public GroupTemplate(String key){

        // Runs the no-arg constructor first so all other defaults are set, then replaces the
        // generated UUID with the given key.
        this();
        this._key = key;
    }

    public String get_key() {
        return _key;
    }

    public void setFactor(ArrayList<Factor> factors) {
        this.factors = factors;
    }

    public void addFactor(Factor factor){

        // The list can be null after setFactor(null), so it is created on the first add.
        if (this.factors == null){
            this.factors = new ArrayList<Factor>();
            this.factors.add(factor);
        }else{
            this.factors.add(factor);
        }
    }

    public ArrayList<Factor> getFactors() {
        return factors;
    }

    public long getEventCount() {
        return eventCount;
    }

    public int getThreshold() {
        return threshold;
    }

    public double getMembershipStrength() {
        return membershipStrength;
    }

    public void incrementEventCount() {
        try {
            this.eventCount += 1;
        } catch (IndexOutOfBoundsException e){
            this.eventCount = 0;
            this.membershipStrength = 0.0d;
        }
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setMembershipStrength(double membershipStrength) {
        this.membershipStrength = membershipStrength;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setEventCount(int eventCount){
        this.eventCount = eventCount;
    }

    public long getMod_time() {
        return mod_time;
    }

    public void updateModTime() {
        this.mod_time = System.currentTimeMillis();
    }

    public void setMod_time(long mod_time) {
        this.mod_time = mod_time;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String toString() {
        return "GroupTemplate{" +
                "_key='" + _key + '\'' +
                ", factors=" + factors +
                ", eventCount=" + eventCount +
                ", threshold=" + threshold +
                ", membershipStrength=" + membershipStrength +
                ", level=" + level +
                ", policyId='" + policyId + '\'' +
                ", policyName='" + policyName + '\'' +
                ", mod_time=" + mod_time +
                '}';
    }
}
