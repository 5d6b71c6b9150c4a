/*
 * Names a field and its type, read from JSON with unknown properties ignored.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FactorField implements Comparable<FactorField>{
	private String field_name;
	private String field_type;
	
	public String getField_name() {
		return this.field_name;
	}
	public String getField_type() {
		return this.field_type;
	}
	
	/**
	 * Orders by field name only, so equal names with different types compare as 0; a null name on
	 * either side throws.
	 */
	@Override
	public int compareTo(FactorField factorField) {
		return this.getField_name().compareTo(factorField.getField_name());
	}
	public void setField_name(String field_name) {
		this.field_name = field_name;
	}
	
	public void setField_type(String field_type) {
		this.field_type = field_type;
	}
}
