/*
 * Polls the KV store's aggregation policy collection and turns each poll into a list of NEW,
 * UPDATED and DELETED policy messages. A map from policy key to last seen mod_time is kept between
 * calls, and it is the reference for classifying changes. The first call loads every enabled
 * policy. Later calls load only enabled policies changed since the last fetch time, and compare a
 * full key listing against the map to find deletions. Calls share mutable state and are not
 * synchronized, so they must come from one thread at a time.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.ResponseMessage;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.kvstore.KvHelper;
import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.rule.engine.core.utils.PolicyUtils;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KVStorePolicyFetcher implements PolicyFetcher {

	private static final Logger LOGGER = LogManager.getLogger(KVStorePolicyFetcher.class.getName());
	/**
	 * Holds one entry for each policy already reported as NEW or UPDATED and not yet reported as
	 * DELETED.
	 */
	private Map<String, Long> policiesCache;		// policy_key -> mod_time
	/**
	 * Epoch seconds. It stays null until a fetch returns at least one policy or change, so the
	 * first call's full load repeats until something is found.
	 */
	private Long lastFetchTime;
	private Service kvStore;
	private final String POLICY_COLLECTION = "itsi_notable_event_aggregation_policy";
	/**
	 * Holds the full key listing from the last deletion check, and is reset to null at the end of
	 * each successful poll.
	 */
	private List<Policy> currentPolicies;

	public KVStorePolicyFetcher(String splunkduri, String sessionKey, String user, String app)
			throws MalformedURLException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Connecting to Splunkd using parameters uri={}, user={}, app={}.", splunkduri, user,
						app);
			}
			this.kvStore = KVFetcherFactory.getKvStoreInstance(splunkduri, sessionKey, app, user);
			this.policiesCache = new HashMap<String, Long>();
			this.lastFetchTime = null;
		} catch (MalformedURLException ex) {
			throw ex;
		}
	}

	@Override
	public List<PolicyMessage> getPolicies() throws Exception {
		try {
			List<PolicyMessage> policyMsgs = new ArrayList<PolicyMessage>();
			// Deletions are only checked on later fetches, because on the first fetch the map
			// starts empty and there is nothing to compare against.
			if (null == lastFetchTime) // first fetch: get all policies
			{
				List<Policy> policies = getPolicies(0l);
				List<PolicyMessage> newPolicies = getNewPolicies(policies);
				policyMsgs.addAll(newPolicies);
				this.updatePoliciesCache(newPolicies, PolicyState.NEW);
				if (null != policies && policies.size() > 0)
					updateLastFetchTime();
			} else // later fetches: return (new policies, updated policies, deleted policies)
			{
				List<Policy> policies = getPolicies(this.lastFetchTime);
				List<PolicyMessage> newPolicies = getNewPolicies(policies);
				List<PolicyMessage> updatedPolicies = getUpdatedPolicies(policies);
				List<PolicyMessage> deletedPolicies = getDeletedPolicies();

				// NEW and UPDATED entries are written to the map before DELETED ones are removed,
				// so a key reported as deleted does not stay in the map.
				this.updatePoliciesCache(newPolicies, PolicyState.NEW);
				this.updatePoliciesCache(updatedPolicies, PolicyState.UPDATED);
				this.updatePoliciesCache(deletedPolicies, PolicyState.DELETED);

				policyMsgs.addAll(newPolicies);
				policyMsgs.addAll(updatedPolicies);
				policyMsgs.addAll(deletedPolicies);

				// The fetch time moves forward only when something changed. Otherwise the same
				// window is queried again on the next poll.
				if ((null != newPolicies && newPolicies.size() > 0)
						|| (null != updatedPolicies && updatedPolicies.size() > 0)
						|| (null != deletedPolicies && deletedPolicies.size() > 0))
					updateLastFetchTime();
			}
			currentPolicies = null; // clear the cache
			return policyMsgs;


		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getPolicies", "Status",
					"Failed", "ErrorMessage", e.getMessage()));
			throw new Exception("Failed to get policies from collection: " + POLICY_COLLECTION, e);
		}
	}

	/**
	 * The time is cut to seconds and moved 5 seconds back, so changes written just before the
	 * fetch fall inside the next window. For example, 10000 ms gives 10 − 5 = 5.
	 */
	private void updateLastFetchTime() {
		// Make sure the lastFetchTime is older than the previous policy changes. buffer = 5s
		this.lastFetchTime = System.currentTimeMillis() / 1000 - 5;
	}

	private List<PolicyMessage> getNewPolicies(List<Policy> policies) {
		List<PolicyMessage> newPolicyMsgs = new ArrayList<PolicyMessage>();
		for (Policy policy : policies) {
			// A policy counts as new only if its key is not in the map. A key seen before is never
			// reported as NEW again.
			if (!this.policiesCache.containsKey(policy.get_key())) {
				newPolicyMsgs.add(new PolicyMessage(PolicyState.NEW, policy));
			}
		}
		return newPolicyMsgs;
	}

	private List<PolicyMessage> getUpdatedPolicies(List<Policy> policies) {
		List<PolicyMessage> updatedPolicyMsgs = new ArrayList<PolicyMessage>();
		for (Policy policy : policies) {
			// A cached key counts as updated only if the fetched mod_time is strictly greater than
			// the cached one, so an equal mod_time from the 5-second overlap is ignored.
			if (this.policiesCache.containsKey(policy.get_key())
					&& policy.getMod_time() > this.policiesCache.get(policy.get_key())) {
				updatedPolicyMsgs.add(new PolicyMessage(PolicyState.UPDATED, policy));
			}
		}
		return updatedPolicyMsgs;
	}

	private List<PolicyMessage> getDeletedPolicies() throws Exception {
		List<PolicyMessage> deletedPolicyMsgs = new ArrayList<PolicyMessage>();

		// This listing has no query filter, so it also includes disabled policies.
		currentPolicies = getAllPoliciesBykeyAndModtime();
		Set<String> deletedPolicies = identifyDeletedPolicies(currentPolicies, this.policiesCache);

		if (null != deletedPolicies) {
			for (String key : deletedPolicies) {
				// A deleted policy is sent as a Policy built from its key only, because the store
				// no longer has its data.
				deletedPolicyMsgs.add(new PolicyMessage(PolicyState.DELETED, new Policy(key)));
			}
		}
		return deletedPolicyMsgs;
	}

	private Set<String> identifyDeletedPolicies(List<Policy> newPolicies, Map<String, Long> policyCache) {
		if (null != newPolicies && null != policyCache) {
			// Removing keys from a copy leaves the live map unchanged until updatePoliciesCache
			// applies the deletions.
			Map<String, Long> policyCacheCopy = new HashMap<String, Long>(policyCache); // create copy to modify the cache instead of modifying original one
			for (Policy policy : newPolicies) {
				// A disabled policy keeps its key in the copy, so disabling a policy is reported
				// as a deletion. For example, with cached {a,b,c}, where a is enabled and b is
				// disabled, the result is {b,c}.
				if (policyCacheCopy.containsKey(policy.get_key()) && policy.getDisabled() == 0) {  // do not consider the disabled policies
					policyCacheCopy.remove(policy.get_key());
				}
			}
			return policyCacheCopy.keySet();
		}

		// Returns null when either input is null. The caller then reports no deletions.
		return null;
	}

	private List<Policy> getPolicies(Long mod_time) throws Exception {
		KvHelper kvHelper = new KvHelper();
		String modQuery = kvHelper.getConditionalExpression(KvHelper.ConditionalOperator.GREATERTHAN, "mod_time", mod_time);
		String disabledQuery = kvHelper.getConditionalExpression(KvHelper.ConditionalOperator.NOTEQUAL, "disabled", 1);
		// Builds a query that matches records with mod_time greater than the argument and disabled
		// not equal to 1. An argument of 0 therefore selects every enabled policy.
		String queryString = String.format("{\"$and\":[%s, %s]}", modQuery, disabledQuery);
		return getPoliciesByIncrement(null, queryString, null);
	}

	private List<Policy> getPoliciesByIncrement(String fields, String queryString, String sort) throws Exception {
		List<Policy> allPolicies = new ArrayList<Policy>();
		PolicyUtils utils = new PolicyUtils();
		int skip = 0;
		boolean done = false;
		// Pages through the collection: skip grows by each page's size until a page comes back
		// empty. An interrupt ends the loop early and returns the pages read so far.
		while (!Thread.currentThread().isInterrupted() && !done) {
			ResponseMessage resp = kvStore.getCollectionByParam(POLICY_COLLECTION, fields, null, skip, sort,
					queryString);

			List<Policy> policies = utils.getPolicies(resp.getContent());
			int count = policies.size();
			skip = skip + count;
			allPolicies.addAll(policies);
			if (count == 0)
				done = true;
		}

		return allPolicies;
	}

	private List<Policy> getAllPoliciesBykeyAndModtime() throws Exception {
		// Only key, mod_time and disabled are requested, which is enough to detect deletions.
		List<Policy> policies = getPoliciesByIncrement("_key,mod_time,disabled", null, null);
		return policies;
	}

	private void updatePoliciesCache(List<PolicyMessage> policies, PolicyState state) {
		if (null == policies)
			return;

		// NEW and UPDATED both store the message's mod_time, so later comparisons use the newest
		// value seen.
		if (state == PolicyState.NEW || state == PolicyState.UPDATED) {
			for (PolicyMessage policyMsg : policies) {
				Policy policy = policyMsg.getData();
				this.policiesCache.put(policy.get_key(), policy.getMod_time());
			}
		}

		if (state == PolicyState.DELETED) {
			for (PolicyMessage policyMsg : policies) {
				Policy policy = policyMsg.getData();
				this.policiesCache.remove(policy.get_key());
			}
		}
	}

	public Map<String, Long> getPoliciesCache() {
		// Returns the live map, not a copy, so a caller's changes alter the classification of
		// later polls.
		return this.policiesCache;
	}
}
