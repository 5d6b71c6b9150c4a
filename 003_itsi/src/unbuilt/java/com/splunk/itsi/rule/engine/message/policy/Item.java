/*
 * Holds one entry of a criteria list: its type string and its JSON config, which it hands out
 * either as a Clause or as a plain map depending on the type. An item counts as a clause when its
 * type is "clause" in any letter case or is in the ticket action set. The typed getters throw
 * IllegalArgumentException when asked for the other form.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {
	/*
	 * Item class to determine whether this item is criteria clause or
	 * field_config
	 */
	private String type;
	private Clause clause;
	private Map<String, Object> configMap;

	public void setClause(Clause clause) {
		this.clause = clause;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Converts the same node twice, once into a map and once into a Clause, so both forms are
	 * ready; the type given to setType decides which one the getters return.
	 */
	public void setConfig(JsonNode node) {
		ObjectMapper mapper = new ObjectMapper();
		this.configMap = mapper.convertValue(node, Map.class);
		this.clause = mapper.convertValue(node, Clause.class);
	}

	/*
	 * Return config as Clause if it's a clause type, return Map otherwise
	 */
	public Object getConfig() {
		if (this.isClause()) {
			return getClause();
		}
		if (this.isBreakingCriteria()) {
			// Breaking criteria items expose no config here
			return null;
		}
		return configMap;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getConfigAsMap() {
		if (this.isClause()) {
			throw new IllegalArgumentException("Config is clause type, use @getClause function");
		}
		return configMap;
	}

	public Clause getClause() {
		if (!this.isClause()) {
			throw new IllegalArgumentException("Config is not clause type, use @getConfigAsMap function");
		}
		return clause;
	}

	public boolean isClause() {
		return this.getType() != null && (this.getType().equalsIgnoreCase("clause") || TicketSystemUtils.TICKET_ACTION_SET.contains(this.getType()));
	}

	public boolean isBreakingCriteria() {
		return this.getType() != null && this.getType().equalsIgnoreCase("breaking_criteria");
	}
}
