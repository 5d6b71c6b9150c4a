/*
 * Pairs a factor name with a double weight, which stays 0.0 when never set.
 */
package com.splunk.itsi.rule.engine.message.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FactorWeight implements Comparable<FactorWeight>{
	private String factor_name;
	private double factor_weight;
	
	public String getFactorName() {
		return this.factor_name;
	}
	public double getFactorWeight() {
		return this.factor_weight;
	}
	
	/**
	 * Sorts by factor name alone and ignores weight: "a" at 0.2 and "a" at 0.9 compare as 0, while
	 * "a" sorts before "b".
	 */
	@Override
	public int compareTo(FactorWeight factorWeight) {
		return this.getFactorName().compareTo(factorWeight.getFactorName());
	}
	public void setFactor_name(String factor_name) {
		this.factor_name = factor_name;
	}
	
	public void setFactor_weight(double factor_weight) {
		this.factor_weight = factor_weight;
	}
}
