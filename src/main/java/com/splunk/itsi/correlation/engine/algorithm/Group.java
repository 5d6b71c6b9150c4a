/*
 * Holds one correlation group: a set of member event ids, sorted factor indexes, factor values,
 * and a topology, policy and entity, plus scalar scores and counts set by callers. Callers fill it
 * through the add and set methods, and convertToMap then flattens it into a string-keyed map of
 * lists, strings and numbers. Getters hand out the group's own collections, so changes made
 * through them alter the group.
 */
package com.splunk.itsi.correlation.engine.algorithm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.splunk.itsi.correlation.engine.utils.AttributeFactorValue;
import com.splunk.itsi.correlation.engine.utils.FactorValue;
import com.splunk.itsi.correlation.engine.utils.TextFactorValue;
import com.splunk.itsi.entity.ITSIEntityFields;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.topology.common.Topology;
import com.splunk.itsi.topology.common.TopologyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Group {
	/**
	 * Sorted and free of duplicates, so getFactorIndexLast yields the highest index added.
	 */
	private TreeSet<Integer> factorIndex;
	private ArrayList<FactorValue> factorValues;
	private HashSet<String> members;

	private Topology topology;
	/**
	 * Merit is never written by convertToMap.
	 */
	private double merit = 0;
	private String description;
	private int eventCount = 0;
	private double membershipStrength;
	private int threshold;
	private int level;
	private Policy policy;
	/**
	 * Title of the entity the group belongs to
	 */
	private String entity;

	/**
	 * Starting with empty collections and a new Topology lets the add methods and convertToMap run
	 * on a fresh group without setup.
	 */
	public Group() {
		factorIndex = new TreeSet<>();
		factorValues = new ArrayList<>();
		members = new HashSet<>();
		topology = new Topology();

	}

	public TreeSet<Integer> getFactorIndex() {
		return this.factorIndex;
	}

	public ArrayList<FactorValue> getFactorValues() {
		return this.factorValues;
	}

	public HashSet<String> getMembers() {
		return this.members;
	}

	/**
	 * Keeps the given set itself, so later addMember calls also change the caller's set.
	 */
	public void setMembers(HashSet<String> members) {
		this.members = members;
	}

	public void addFactorIndex(int index) {
		this.factorIndex.add(index);
	}

	public void addFactorIndexes(TreeSet<Integer> indexes) {
		for(Integer index : indexes) {
			this.addFactorIndex(index);
		}
	}

	/**
	 * TreeSet.last throws NoSuchElementException when no index has been added.
	 */
	public int getFactorIndexLast() {
		return this.factorIndex.last();
	}

	public void addFactorValue(FactorValue factorValue) {
		this.factorValues.add(factorValue);
	}

	public void addMember(String member) {
		this.members.add(member);
	}

	/**
	 * Members already present are ignored by the HashSet.
	 */
	public void addMembers(ArrayList<String> members) {
		for(String member : members) {
			this.addMember(member);
		}
	}

	public void addMembers(HashSet<String> members) {
		for(String member : members) {
			this.addMember(member);
		}
	}

	public void setTopology(Topology topology) {
		this.topology = topology;
	}

	public void setMerit(double merit) {
		this.merit = merit;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	public void setMembershipStrength(double membershipStrength) {
		this.membershipStrength = membershipStrength;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Topology getTopology() {
		return this.topology;
	}

	public String getDescription() {
		return this.description;
	}

	public double getMerit() {
		return this.merit;
	}

	public int getEventCount() {
		return this.eventCount;
	}

	public double getMembershipStrength() {
		return this.membershipStrength;
	}

	public int getThreshold() {
		return this.threshold;
	}

	public int getLevel() {
		return this.level;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * The throws clause lets checked JSON errors from the calls inside propagate to the caller.
	 * Factor indexes and merit are left out of the map.
	 */
	public Map<String, Object> convertToMap() throws JsonProcessingException {
		Map<String, Object> groupMap = new HashMap<>();
		List<String> eventsIds = new ArrayList<String>(this.getMembers());
		// Over 100 members, only the first 100 in set iteration order are written.
		if (this.getMembers().size() > 100) {
			// HashSet order is unspecified, so for 150 members which 100 ids appear is not fixed.
			eventsIds = (new ArrayList(this.getMembers())).subList(0, 100);
		}

		List<String> textFactors = new ArrayList<>();
		List<String> attributeFactors = new ArrayList<>();

		groupMap.put("event_ids", eventsIds);

		for(FactorValue factor : this.getFactorValues()) {
			// Factors of any other FactorValue type add nothing to either list; a text factor with
			// key host and value web01 becomes "host=web01".
			if (factor instanceof TextFactorValue) {
				TextFactorValue textFactor = (TextFactorValue)factor;
				String textFactorFormat = textFactor.getKey() + "=" + textFactor.getValue();
				textFactors.add(textFactorFormat);
			}

			if (factor instanceof AttributeFactorValue) {
				AttributeFactorValue attributeFactor = (AttributeFactorValue)factor;
				String attributeFactorFormat = attributeFactor.getKey() + "=" + attributeFactor.getValue();
				attributeFactors.add(attributeFactorFormat);
			}
		}

		// These defaults are written when no policy has been set.
		String policy_id = "itsi_default_policy";
		String policy_name = "Default Policy";
		if (this.getPolicy() != null) {
			policy_id = this.getPolicy().get_key();
			policy_name = this.getPolicy().getTitle();
		}

		groupMap.put("text_factors", textFactors);
		groupMap.put("attribute_factors", attributeFactors);

		// When the name is null, topology_factors is left out entirely, not set to an empty list;
		// otherwise it holds one string made from the whole topology.
		if (this.getTopology().getName() == null) {
			groupMap.put("topology_name", "DEFAULT");
		} else if (this.getTopology().getName() != null) {
			groupMap.put("topology_name", this.getTopology().getName());
			groupMap.put("topology_factors", new ArrayList<>(Arrays.asList(TopologyUtils.convertObjectToString(this.getTopology()))));
		}

		groupMap.put("description", this.getDescription());
		// Written from the stored count, not from the number of members.
		groupMap.put("event_count", this.getEventCount());
		groupMap.put("level", this.getLevel());
		groupMap.put("membership_strength", this.getMembershipStrength());
		groupMap.put("threshold", this.getThreshold());
		groupMap.put("policy_id", policy_id);
		groupMap.put("policy_name", policy_name);

		// Entity handling follows the topology pattern: "DEFAULT" and no entity_factors when
		// unset.
		if (this.getEntity() == null) {
			groupMap.put("entity", "DEFAULT");
		}

		if (this.getEntity() != null) {
			groupMap.put("entity", this.getEntity());
			// For entity db01 this is a one-element list of the entity title field name joined to
			// "=db01".
			groupMap.put("entity_factors", new ArrayList<>(Arrays.asList(ITSIEntityFields.ENTITY_TITLE.toString() + "=" + this.getEntity())));
		}

		return groupMap;
	}
}
