/*
 * Holds one policy read from JSON: its filter and breaking criteria, its rules, the group-level
 * action settings, and a parallel set of ACE settings. Defaults for the ACE, service topology and
 * entity factor switches come from PropertyLoader. extractTimeLimitsForPolicy walks the breaking
 * criteria, choosing the ACE version when ACE is enabled, and then each rule's activation
 * criteria. It collects duration and pause limits, marks rules that carry them as time based, and
 * stores the merged limits in groupExistedTime and pausedTime. Rules and criteria must be
 * populated before it runs, and the two limits are read through their getters afterwards.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are skipped during deserialization instead of failing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy {

	/**
	 * Priority starts at 5 through its field initialiser unless it is overwritten later.
	 */
	private final int DEFAULT_PRIORITY = 5;

	/**
	 * These defaults are instance fields, so PropertyLoader is asked again for each new Policy.
	 * They must stay declared above the fields they initialise, because Java runs field
	 * initialisers in textual order.
	 */
	private final boolean DEFAULT_ACE_STATUS = PropertyLoader.getProperty("is_ace_enabled", false);
	private final boolean DEFAULT_SERVICE_TOPOLOGY_STATUS = PropertyLoader.getProperty("is_service_topology_enabled", true);
	// Default entity factor status falls back to true when the property is not set
	private final boolean DEFAULT_ENTITY_FACTOR_STATUS = PropertyLoader.getProperty("is_entity_factor_enabled", true);


	private String _key;

	private String title;
	private String description;

	private Clause filter_criteria;
	private String split_by_field;
	private Clause breaking_criteria;

	private int priority = DEFAULT_PRIORITY;

	private ArrayList<Rule> rules;

	private int disabled;
	private int is_default;

	private int sub_group_limit;

	// policy existed time default instance max value
	private int groupExistedTime = Integer.MAX_VALUE;
	/**
	 * Integer.MAX_VALUE in either limit means no duration or pause limit was found.
	 * extractTimeLimitsForPolicy overwrites both fields.
	 */
	private int pausedTime = Integer.MAX_VALUE;

	private boolean run_time_based_actions_once; // defaults to false

	// The section contains the action details of the policy
	private String group_title;
	private String group_description;
	private String group_assignee;
	private String group_severity;
	private String group_status;
	private String group_instruction;
	private String group_custom_instruction;

	private Long mod_time;

	// ACE policy params
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean ace_enabled = DEFAULT_ACE_STATUS;
	/**
	 * The ace_ fields mirror the plain group settings and breaking criteria.
	 * extractTimeLimitsForPolicy reads ace_breaking_criteria instead of breaking_criteria while
	 * ace_enabled is true.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<FactorWeight> ace_factor_weights;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<FactorField> ace_factor_fields;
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

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean service_topology_enabled = DEFAULT_SERVICE_TOPOLOGY_STATUS;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean entity_factor_enabled = DEFAULT_ENTITY_FACTOR_STATUS;

	// this is used to check if ACE should be enabled for the policy
	public void setAce_enabled(boolean ace_enabled){
		this.ace_enabled = ace_enabled;
	}

	// service_topology_enabled tells whether service topology is enabled for the policy
	public void setService_topology_enabled(boolean service_topology_enabled){
		this.service_topology_enabled = service_topology_enabled;
	}

	// entity_factor_enabled tells whether entity factor is enabled for the policy
	public void setEntity_factor_enabled(boolean entity_factor_enabled){
		this.entity_factor_enabled = entity_factor_enabled;
	}

	public void setAce_factor_weights(List<FactorWeight> ace_factor_weights){
		this.ace_factor_weights = ace_factor_weights;
	}

	public void setAce_factor_fields(List<FactorField> ace_factor_fields){
		this.ace_factor_fields = ace_factor_fields;
	}

	public void setAce_breaking_criteria(Clause ace_breaking_criteria){
		this.ace_breaking_criteria = ace_breaking_criteria;
	}

	public void setAce_group_title(String ace_group_title){
		this.ace_group_title = ace_group_title;
	}

	public void setAce_group_description(String ace_group_description){
		this.ace_group_description = ace_group_description;
	}

	public void setAce_group_assignee(String ace_group_assignee){
		this.ace_group_assignee = ace_group_assignee;
	}

	public void setAce_group_severity(String ace_group_severity){
		this.ace_group_severity = ace_group_severity;
	}

	public void setAce_group_status(String ace_group_status){
		this.ace_group_status = ace_group_status;
	}

	public void setAce_group_instruction(String ace_group_instruction){
		this.ace_group_instruction = ace_group_instruction;
	}

	public void setAce_group_custom_instruction(String ace_group_custom_instruction){
		this.ace_group_custom_instruction = ace_group_custom_instruction;
	}

	public void setAce_split_by_field(String ace_split_by_field){
		this.ace_split_by_field = ace_split_by_field;
	}


	/**
	 * A no-argument constructor lets Jackson instantiate the policy before filling its properties.
	 */
	public Policy() {
	}

	public Policy(String key) {
		this._key = key;
	}


	public String get_key() { return _key; }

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
		return filter_criteria;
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
		return this.group_severity;
	}

	public Long getMod_time() {
		return mod_time;
	}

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
		return this.group_title;
	}

	public String getGroup_description() {
		return this.group_description;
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

	// ACE policy params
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

	public int getGroupExistedTime(){
		return this.groupExistedTime;
	}

	public void setGroupExistedTime(int groupExistedTime) {
		this.groupExistedTime = groupExistedTime;
	}

	public int getPausedTime() {
		return this.pausedTime;
	}

	public void setPausedTime(int pausedTime){
		this.pausedTime = pausedTime;
	}

	public void setRun_time_based_actions_once(boolean run_time_based_actions_once) { this.run_time_based_actions_once = run_time_based_actions_once; }

	public boolean getRun_time_based_actions_once() { return this.run_time_based_actions_once; }

	/**
	 * Only the key and the title appear, so two policies with equal keys and titles print the
	 * same.
	 */
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("Policy(PolicyId=").append(this._key).append(", title=").append(this.title).append(")");
		return buf.toString();
	}

	/**
	 * Sets five group fields at once; the instruction and custom instruction fields are left as
	 * they were.
	 */
	public void setGroupInfoTest(String group_title, String group_description, String group_severity, String group_assignee, String group_status) {

		this.group_title = group_title;
		this.group_description = group_description;
		this.group_severity = group_severity;
		this.group_assignee = group_assignee;
		this.group_status = group_status;
	}


	/*
	This method is intended to load the time condition. It covers breaking criteria and rule items.
	In rule items, it will check duration and pause condition.
	In the case of an 'AND' condition in a rule's activation criteria, it makes a last decision to set duration and pause, and it also marks the rule itself as time based.
     */
	public void extractTimeLimitsForPolicy(){
		// These locals shadow the fields of the same name. The fields are written only through the
		// setters at the end, so an exception part-way leaves the previous limits in place.
		int groupExistedTime = Integer.MAX_VALUE;
		int pausedTime =  Integer.MAX_VALUE;
		// cover breaking criteria
		ArrayList<Item> breakingItems = null;
		// Only one of the two breaking criteria is read: the ACE one when ACE is enabled, the
		// plain one otherwise.
		if(this.getAce_enabled()){
			breakingItems = this.getAce_breaking_criteria().getItems();
		}else{
			breakingItems = this.getBreaking_criteria().getItems();
		}
		if (breakingItems != null) {
			for (Item item : breakingItems) {
				// keep the smallest limit of each kind
				if (item != null && (item.getType().equals("duration") || item.getType().equals("pause"))) {
					Map<String, Object> objectMap = item.getConfigAsMap();
					if (objectMap != null && objectMap.containsKey("limit")) {
						// The limit may arrive as a number or as text, since toString followed by
						// parseInt accepts both. Text that is not an integer, such as "1.5",
						// throws NumberFormatException. Breaking items with durations 900 and 600
						// leave groupExistedTime at 600.
						int time = Integer.parseInt(objectMap.get("limit").toString());
						if (item.getType().equals("duration")) {
							groupExistedTime = Math.min(time,groupExistedTime);
						} else {
							pausedTime = Math.min(time,pausedTime);
						}
					}
				}
			}
		}

		// cover rule items
		ArrayList<Rule> rules = this.getRules();
		// Each rule's limits are first gathered into its own pause and duration. This lets the AND
		// step below compare that rule's pair before it is merged into the policy-wide values.
		for (Rule rule : rules) {
			ArrayList<Item> ruleItems = rule.getActivation_criteria().getItems();
			int pause = Integer.MAX_VALUE;
			int duration = Integer.MAX_VALUE;
			boolean isTimeCondition = false;
			for (Item item : ruleItems) {
				if (item != null && (item.getType().equals("duration") || item.getType().equals("pause"))) {
					isTimeCondition = true;
					// A rule is marked time based as soon as it has a duration or pause item, even
					// if that item carries no limit.
					rule.setIsTimeBased(true);
					Map<String, Object> objectMap = item.getConfigAsMap();
					if (objectMap != null && objectMap.containsKey("limit")) {
						int time = Integer.parseInt(objectMap.get("limit").toString());
						if (item.getType().equals("pause")) {
							pause = Math.min(time,pause);
						} else {
							duration = Math.min(time,duration);
						}
					}
				}
			}
			if(isTimeCondition) {
				// For an AND rule that has both limits, only the larger one is kept. Duration 600
				// with pause 300 sets groupExistedTime to 600 outright, replacing any smaller
				// value gathered earlier, and drops the pause; pause 600 with duration 300 does
				// the reverse. When only one kind is present, the other stays at MAX_VALUE, so
				// neither branch fires. Equal values also skip both branches. The match on "AND"
				// is case-sensitive.
				if( rule.getActivation_criteria().getCondition().equals("AND") ){
					if (duration > pause && duration != Integer.MAX_VALUE) {
						groupExistedTime = duration;
						pause = Integer.MAX_VALUE;
					} else if (pause > duration && pause != Integer.MAX_VALUE) {
						pausedTime = pause;
						duration = Integer.MAX_VALUE;
					}
				}
			}
			// Every other case joins by minimum, so across rules the tightest limit wins: rule
			// durations of 1200 and 300 give 300.
			groupExistedTime = Math.min(groupExistedTime, duration);
			pausedTime = Math.min(pausedTime, pause);
		}
		this.setGroupExistedTime(groupExistedTime);
		this.setPausedTime(pausedTime);
	}

}
