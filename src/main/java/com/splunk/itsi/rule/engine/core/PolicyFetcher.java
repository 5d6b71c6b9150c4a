package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.rule.engine.message.PolicyMessage;

import java.util.List;

/**
 * Defines interface to retrieve policies
 */
public interface PolicyFetcher {

	/**
	 * Returns list of policy
	 * 
	 * @return list of policy
	 * @throws Exception
	 *             In case of failure
	 */
	public List<PolicyMessage> getPolicies() throws Exception;

}
