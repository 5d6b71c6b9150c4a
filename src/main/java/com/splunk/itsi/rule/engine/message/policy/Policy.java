/*
 * Represents a policy read from JSON. It holds filter and breaking clauses, group display fields,
 * its rules, and the ace and aice settings, whose on/off defaults are read from PropertyLoader
 * each time an instance is built. After the rules and criteria are loaded,
 * extractTimeLimitsForPolicy must be called to derive groupExistedTime, pausedTime and the
 * repeat-action flag. Until then these keep their no-limit and false starting values. Which
 * breaking clause that method reads depends on ace_enabled.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy {

    /**
     * Priority keeps this value when the JSON omits it, because the field initializer runs before
     * deserialization fills the fields.
     */
    private final int DEFAULT_PRIORITY = 5;
    /**
     * These are instance fields, so PropertyLoader is queried again for every Policy constructed,
     * and the flag fields below start from these values.
     */
    private final boolean DEFAULT_ACE_STATUS = PropertyLoader.getProperty("is_ace_enabled", false);
    private final boolean DEFAULT_AICE_STATUS = PropertyLoader.getProperty("is_aice_enabled", false);
    private final boolean DEFAULT_AICE_SMART_ANALYSIS_STATUS =
            PropertyLoader.getProperty("is_aice_smart_analysis_enabled", false);
    private final boolean DEFAULT_SERVICE_TOPOLOGY_STATUS =
            PropertyLoader.getProperty("is_service_topology_enabled", true);
    private final boolean DEFAULT_ENTITY_FACTOR_STATUS = PropertyLoader.getProperty("is_entity_factor_enabled", true);

    private int disabled;
    private int is_default;
    private int sub_group_limit;
    private String _key;
    private String title;
    private String description;
    private Clause filter_criteria;
    private String split_by_field;
    /**
     * Used by extractTimeLimitsForPolicy when ace is off. Its duration and pause items supply the
     * starting limits.
     */
    private Clause breaking_criteria;
    private int priority = DEFAULT_PRIORITY;
    /**
     * extractTimeLimitsForPolicy iterates over every rule, so this list must be non-null before
     * that call.
     */
    private ArrayList<Rule> rules;
    private Long mod_time;
    private String group_title;
    private String group_description;
    private String group_assignee;
    private String group_severity;
    private String group_status;
    private String group_instruction;
    private String group_custom_instruction;
    /**
     * Integer.MAX_VALUE stands for no duration limit. extractTimeLimitsForPolicy replaces it with
     * the derived limit.
     */
    private int groupExistedTime = Integer.MAX_VALUE;
    /**
     * Uses the same no-limit value for the pause limit.
     */
    private int pausedTime = Integer.MAX_VALUE;
    /**
     * extractTimeLimitsForPolicy sets this to whether any rule has repeatAction set.
     */
    private boolean containsRepeatAction = false;

    /**
     * policy extended properties for ace
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean ace_enabled = DEFAULT_ACE_STATUS;

    /**
     * Stays null unless the JSON supplies it. The NON_NULL setting leaves null lists out when
     * serializing.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<FactorWeight> ace_factor_weights;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<FactorField> ace_factor_fields;

    /**
     * Replaces breaking_criteria as the source of breaking items in extractTimeLimitsForPolicy
     * when ace_enabled is true.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Clause ace_breaking_criteria;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_title;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_description;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_assignee;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_severity;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_status;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_instruction;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_group_custom_instruction;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ace_split_by_field;

    /**
     * policy extended properties for service topology, entity factor
     */

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean service_topology_enabled = DEFAULT_SERVICE_TOPOLOGY_STATUS;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean entity_factor_enabled = DEFAULT_ENTITY_FACTOR_STATUS;

    /**
     * policy smart analysis properties
     */

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean aice_enabled = DEFAULT_AICE_STATUS;

    /**
     * Starts empty rather than null. areAiceFieldsChanged compares it with List.equals, so the
     * order of the inner lists and of their strings matters.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<List<String>> aice_fields_list = new ArrayList<>();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean aice_smart_analysis_enabled = DEFAULT_AICE_SMART_ANALYSIS_STATUS;

    /**
     * Starts empty. The getter returns this live map, and the setter replaces the whole map.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, List<String>> aice_generated_fields = new HashMap<>();

    // A map of additional aice settings
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> aice_settings = new HashMap<>();

    /**
     * Used by deserialization. All defaults come from field initializers, and _key stays null.
     */
    public Policy() {
    }

    public void setAce_enabled(boolean ace_enabled) {
        this.ace_enabled = ace_enabled;
    }

    public void setService_topology_enabled(boolean service_topology_enabled) {
        this.service_topology_enabled = service_topology_enabled;
    }

    public void setEntity_factor_enabled(boolean entity_factor_enabled) {
        this.entity_factor_enabled = entity_factor_enabled;
    }

    public void setAce_factor_weights(List<FactorWeight> ace_factor_weights) {
        this.ace_factor_weights = ace_factor_weights;
    }

    public void setAce_factor_fields(List<FactorField> ace_factor_fields) {
        this.ace_factor_fields = ace_factor_fields;
    }

    public void setAce_breaking_criteria(Clause ace_breaking_criteria) {
        this.ace_breaking_criteria = ace_breaking_criteria;
    }

    public void setAce_group_title(String ace_group_title) {
        this.ace_group_title = ace_group_title;
    }

    public void setAce_group_description(String ace_group_description) {
        this.ace_group_description = ace_group_description;
    }

    public void setAce_group_assignee(String ace_group_assignee) {
        this.ace_group_assignee = ace_group_assignee;
    }

    public void setAce_group_severity(String ace_group_severity) {
        this.ace_group_severity = ace_group_severity;
    }

    public void setAce_group_status(String ace_group_status) {
        this.ace_group_status = ace_group_status;
    }

    public void setAce_group_instruction(String ace_group_instruction) {
        this.ace_group_instruction = ace_group_instruction;
    }

    public void setAce_group_custom_instruction(String ace_group_custom_instruction) {
        this.ace_group_custom_instruction = ace_group_custom_instruction;
    }

    public void setAce_split_by_field(String ace_split_by_field) {
        this.ace_split_by_field = ace_split_by_field;
    }

    /**
     * Sets only the key. Other fields keep their initializer defaults, and rules stays null.
     */
    public Policy(String key) {
        this._key = key;
    }

    public String get_key() {
        return _key;
    }

    public void setMod_time(Long mod_time) {
        this.mod_time = mod_time;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Clause getFilter_criteria() {
        return this.filter_criteria;
    }

    public String getSplit_by_field() {
        return split_by_field;
    }

    public Clause getBreaking_criteria() {
        return breaking_criteria;
    }

    public int getPriority() {
        return priority;
    }

    public String getGroup_severity() {
        return group_severity;
    }

    public Long getMod_time() {
        return this.mod_time;
    }

    /**
     * Returns the live list, so changes a caller makes affect this policy.
     */
    public ArrayList<Rule> getRules() {
        return rules;
    }

    public int getIs_default() {
        return is_default;
    }

    public int getDisabled() {
        return disabled;
    }

    public String getGroup_title() {
        return group_title;
    }

    public String getGroup_description() {
        return group_description;
    }

    public int getSub_group_limit() {
        return sub_group_limit;
    }

    public String getGroup_status() {
        return group_status;
    }

    public String getGroup_assignee() {
        return group_assignee;
    }

    public String getGroup_instruction() {
        return group_instruction;
    }

    public String getGroup_custom_instruction() {
        return group_custom_instruction;
    }

    public boolean getAce_enabled() {
        return ace_enabled;
    }

    public boolean getService_topology_enabled() {
        return service_topology_enabled;
    }

    public boolean getEntity_factor_enabled() {
        return entity_factor_enabled;
    }

    public List<FactorWeight> getAce_factor_weights() {
        return ace_factor_weights;
    }

    public List<FactorField> getAce_factor_fields() {
        return ace_factor_fields;
    }

    public Clause getAce_breaking_criteria() {
        return ace_breaking_criteria;
    }

    public String getAce_group_title() {
        return ace_group_title;
    }

    public String getAce_group_description() {
        return ace_group_description;
    }

    public String getAce_group_assignee() {
        return ace_group_assignee;
    }

    public String getAce_group_severity() {
        return ace_group_severity;
    }

    public String getAce_group_status() {
        return ace_group_status;
    }

    public String getAce_group_instruction() {
        return ace_group_instruction;
    }

    public String getAce_group_custom_instruction() {
        return ace_group_custom_instruction;
    }

    public String getAce_split_by_field() {
        return ace_split_by_field;
    }

    public void set_key(String _key) {
        this._key = _key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    /**
     * Holds Integer.MAX_VALUE until extractTimeLimitsForPolicy has run, or when no duration limit
     * was found.
     */
    public int getGroupExistedTime() {
        return groupExistedTime;
    }

    public void setGroupExistedTime(int groupExistedTime) {
        this.groupExistedTime = groupExistedTime;
    }

    /**
     * False until extractTimeLimitsForPolicy runs.
     */
    public boolean getRepeatAction() {
        return containsRepeatAction;
    }

    public void setRepeatAction(boolean containsRepeatAction) {
        this.containsRepeatAction = containsRepeatAction;
    }

    public int getPausedTime() {
        return pausedTime;
    }

    public void setPausedTime(int pausedTime) {
        this.pausedTime = pausedTime;
    }

    public boolean isAice_enabled() {
        return aice_enabled;
    }

    public void setAice_enabled(boolean aice_enabled) {
        this.aice_enabled = aice_enabled;
    }

    public List<List<String>> getAice_fields_list() {
        return aice_fields_list;
    }

    public void setAice_fields_list(List<List<String>> aice_field_list) {
        this.aice_fields_list = aice_field_list;
    }

    public boolean isAice_smart_analysis_enabled() {
        return aice_smart_analysis_enabled;
    }

    public void setAice_smart_analysis_enabled(boolean aice_smart_analysis_enabled) {
        this.aice_smart_analysis_enabled = aice_smart_analysis_enabled;
    }

    public Map<String, List<String>> getAice_generated_fields() {
        return aice_generated_fields;
    }

    public void setAice_generated_fields(Map<String, List<String>> aice_generated_fields) {
        this.aice_generated_fields = aice_generated_fields;
    }

    public Map<String, String> getAice_settings() {
        return aice_settings;
    }

    public void setAice_settings(Map<String, String> aice_settings) {
        this.aice_settings = aice_settings;
    }

    /**
     * Prints only the key and title and leaves out the rules and criteria.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Policy(PolicyId=").append(_key).append(", title=").append(title).append(")");

        return buf.toString();
    }

    /**
     * Sets five group display fields at once. group_instruction and group_custom_instruction keep
     * their values.
     */
    public void setGroupInfoTest(String group_title,
                                 String group_description,
                                 String group_severity,
                                 String group_assignee,
                                 String group_status) {
        this.group_title = group_title;
        this.group_description = group_description;
        this.group_severity = group_severity;
        this.group_assignee = group_assignee;
        this.group_status = group_status;
    }

    /**
     * Derives the policy-wide duration and pause limits and the repeat-action flag, then stores
     * them. The breaking items set the starting minima, and each rule's activation items then add
     * their own duration and pause minima. Only items typed exactly duration or pause that have a
     * limit key count. Example: breaking items with duration 3600 and pause 600, plus an OR rule
     * with duration 1800 and pause 300, give groupExistedTime 1800 and pausedTime 300.
     */
    public void extractTimeLimitsForPolicy() {
        // Get duration and pause breaking criteria limits, if any.
        int groupExistedTime = Integer.MAX_VALUE;
        // These locals start at the no-limit value and are written back only at the end, so the
        // fields' earlier values never affect the result.
        int pausedTime = Integer.MAX_VALUE;
        ArrayList<Item> breakingItems;

        // With ace on, ace_breaking_criteria must be non-null; otherwise breaking_criteria must
        // be. A null clause here throws NullPointerException.
        if (this.getAce_enabled()) {
            breakingItems = this.getAce_breaking_criteria().getItems();
        } else {
            breakingItems = this.getBreaking_criteria().getItems();
        }
        // A clause without an items list goes straight to the rules.
        if (breakingItems != null) {
            for (Item item : breakingItems) {
                if (item == null) {
                    continue;
                }
                // Type matching is exact and case-sensitive, so items typed Duration or PAUSE are
                // ignored.
                if (!(item.getType().equals("duration") ||
                        item.getType().equals("pause"))) {
                    continue;
                }
                // Throws IllegalArgumentException for any type that Item treats as a clause.
                Map<String, Object> objectMap = item.getConfigAsMap();
                if (objectMap != null && objectMap.containsKey("limit")) {
                    // The limit goes through toString and then parseInt. So 600 or "600" parse,
                    // while 600.5 or a non-numeric string throws NumberFormatException.
                    int time = Integer.parseInt(objectMap.get("limit").toString());
                    if (item.getType().equals("duration")) {
                        // When there are several duration items, the smallest limit wins: 3600 and
                        // 1800 give 1800.
                        groupExistedTime = Math.min(time, groupExistedTime);
                    } else {
                        pausedTime = Math.min(time, pausedTime);
                    }
                }
            }
        }

        // Also get limits from rules that contain repetition action(s) or duration and pause items in their activation
        // criteria
        ArrayList<Rule> rules = this.getRules();
        // Becomes true at the first rule with repeatAction, after which the check skips further
        // reads.
        boolean policyContainsRepeatAction = false;
        for (Rule rule : rules) {
            // Track whether any rule repeats its actions
            if (!policyContainsRepeatAction && rule.getRepeatAction()) {
                policyContainsRepeatAction = true;
            }

            // Each rule needs non-null activation criteria with a non-null items list, because
            // both are used without checks.
            ArrayList<Item> ruleItems = rule.getActivation_criteria().getItems();
            // These minima are reset for every rule, so a rule's limits reach the policy values
            // only through the min steps below.
            int pause = Integer.MAX_VALUE, duration = Integer.MAX_VALUE;
            boolean isTimeCondition = false;

            // Uses the same filtering as the breaking items: null items and other types are
            // skipped.
            for (Item item : ruleItems) {
                if (item == null) {
                    continue;
                }
                if (!(item.getType().equals("duration") ||
                        item.getType().equals("pause"))) {
                    continue;
                }
                // Any duration or pause item marks the rule as time-based, even one without a
                // limit key.
                isTimeCondition = true;
                rule.setIsTimeBased(true);
                Map<String, Object> objectMap = item.getConfigAsMap();
                if (objectMap != null && objectMap.containsKey("limit")) {
                    int time = Integer.parseInt(objectMap.get("limit").toString());
                    if (item.getType().equals("pause")) {
                        pause = Math.min(time, pause);
                    } else {
                        duration = Math.min(time, duration);
                    }
                }
            }

            // With AND both conditions must hold, so only the longer of duration and pause applies.
            if (isTimeCondition && rule.getActivation_criteria().getCondition().equals("AND")) {
                // Example: breaking limits 3600 and 600, and an AND rule with duration 1800 and
                // pause 300. Duration is larger, so groupExistedTime becomes 1800 and the rule's
                // pause is dropped, leaving pausedTime at 600. The condition must equal AND
                // exactly. Equal duration and pause leave both in effect.
                if (duration > pause && duration != Integer.MAX_VALUE) {
                    groupExistedTime = Math.min(groupExistedTime, duration);
                    pause = Integer.MAX_VALUE;
                } else if (pause > duration && pause != Integer.MAX_VALUE) {
                    pausedTime = Math.min(pausedTime, pause);
                    duration = Integer.MAX_VALUE;
                }
            }

            // Setting the event group existed time be minimum of duration time
            groupExistedTime = Math.min(groupExistedTime, duration);
            // Setting the event group paused time be minimum of pause time from different rule. If there is no
            // different rule, it will be minimum of pause time from breaking criteria.
            pausedTime = Math.min(pausedTime, pause);
        }

        // Write the limits to the policy object
        this.setGroupExistedTime(groupExistedTime);
        this.setPausedTime(pausedTime);
        this.setRepeatAction(policyContainsRepeatAction);
    }

    /**
     * Returns true when the new policy's aice_fields_list equals this one's, so [["a","b"]]
     * against [["b","a"]] gives false. newPolicy's list must be non-null. A null list on this side
     * gives false.
     */
    public boolean areAiceFieldsChanged(Policy newPolicy) {
        return newPolicy.getAice_fields_list().equals(this.getAice_fields_list());
    }
}
