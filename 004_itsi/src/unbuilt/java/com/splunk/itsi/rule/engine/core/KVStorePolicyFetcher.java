package com.splunk.itsi.rule.engine.core;

import com.splunk.HttpException;
import com.splunk.ResponseMessage;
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

/**
 * PolicyFetcher implementation to connect and interact with KV Store itsi_notable_event_aggregation_policy
 * Unimplemented:
 * - Connection timeout, retry handling
 */
public class KVStorePolicyFetcher implements PolicyFetcher {
    private static final Logger LOGGER = LogManager.getLogger(KVStorePolicyFetcher.class.getName());
    /**
     * Maps each policy _key to the mod_time last seen. This map is the only record of which
     * policies have already been reported as NEW.
     */
    private Map<String, Long> policiesCache;  // a hashmap with _key as index, the value of each policy_id contains (mod_time)
    private Long lastFetchTime;

    private Service kvStore;

    private final String POLICY_COLLECTION = "itsi_notable_event_aggregation_policy";
    private List<Policy> currentPolicies;

    /**
     * Constructor to connect to Splunkd and initialize internal data structures
     * @param splunkduri Splunkd server's RestAPI URI, Ex: https://localhost:8089
     * @param sessionKey User token
     * @param user User
     * @param app App
     * @throws MalformedURLException
     */
    public KVStorePolicyFetcher(String splunkduri, String sessionKey, String user, String app) throws MalformedURLException {
        try {
            LOGGER.debug("Connecting to splunkd using parameters uri={}, user={}, app={}", splunkduri, user, app);
            this.kvStore = PolicyFetcherFactory.getKvStoreInstance(splunkduri, sessionKey, app, user);

            this.policiesCache = new HashMap<>();
            this.lastFetchTime = null;
        } catch (MalformedURLException ex) {
            throw ex;
        }
    }

    /**
     * Get new, udpated, and deleted policies from the aggregation policy collection
     * @return A list of policies with the state of the policy (NEW, UPDATED, DELETED)
     * @throws Exception
     */
    @Override
    public List<PolicyMessage> getPolicies() throws Exception {
        List<PolicyMessage> policyMsgs = new ArrayList<PolicyMessage>();

        if (lastFetchTime == null) { // Fetch all enabled policies and set last mod_time fetch
            List<Policy> policies = this.getPolicies(0L);
            List<PolicyMessage> newPolicies = this.getNewPolicies(policies);

            // Store new policies in cache
            policyMsgs.addAll(newPolicies);
            this.updatePoliciesCache(newPolicies, PolicyState.NEW);

            // Update the cache mod_time
            if (policies != null && policies.size() > 0) {
                this.updateLastFetchTime();
            }
        } else { // Fetch new and updated policies and set last mod_time fetch
            List<Policy> policies = this.getPolicies(lastFetchTime);

            // Process new policies
            List<PolicyMessage> newPolicies = this.getNewPolicies(policies);
            // Process updated policies
            List<PolicyMessage> updatedPolicies = this.getUpdatedPolicies(policies);
            // Process deleted policies
            List<PolicyMessage> deletedPolicies = this.getDeletedPolicies();

            // Update policy cache
            this.updatePoliciesCache(newPolicies, PolicyState.NEW);
            // Order matters: new and updated entries are stored before deleted keys are removed,
            // so each cache entry ends up with its latest state.
            this.updatePoliciesCache(updatedPolicies, PolicyState.UPDATED);
            this.updatePoliciesCache(deletedPolicies, PolicyState.DELETED);

            // Return policies
            policyMsgs.addAll(newPolicies);
            policyMsgs.addAll(updatedPolicies);
            policyMsgs.addAll(deletedPolicies);

            // Update the cache mod_time
            if ((newPolicies != null && newPolicies.size() > 0) ||
                    (updatedPolicies != null && updatedPolicies.size() > 0) ||
                    (deletedPolicies != null && deletedPolicies.size() > 0)) {
                this.updateLastFetchTime();
            }
        }

        // The full scan from the delete check is not kept after this call.
        this.currentPolicies = null;
        return policyMsgs;
    }

    private void updateLastFetchTime() {
        // Seconds, not milliseconds, since it is compared with the stored mod_time. The 5-second
        // step back makes the next query overlap slightly, so a policy saved just before this call
        // is still caught. Example: a clock of 1700000000123 ms gives 1699999995.
        this.lastFetchTime = System.currentTimeMillis() / 1000 - 5;
    }

    private List<PolicyMessage> getNewPolicies(List<Policy> policies) {
        List<PolicyMessage> newPolicyMsgs = new ArrayList<PolicyMessage>();

        for (Policy policy : policies) {
            // keep only the policies not yet in the policies cache
            if (!this.policiesCache.containsKey(policy.get_key())) {
                newPolicyMsgs.add(new PolicyMessage(PolicyState.NEW, policy));
            }
        }

        return newPolicyMsgs;
    }

    private List<PolicyMessage> getUpdatedPolicies(List<Policy> policies) {
        List<PolicyMessage> updatedPolicyMsgs = new ArrayList<PolicyMessage>();

        // keep only the cached policies with a newer mod_time
        for (Policy policy : policies) {
            if (this.policiesCache.containsKey(policy.get_key())) {
                // Only a strictly greater mod_time counts as an update. The 5-second overlap
                // re-fetches unchanged rows, and this check drops them.
                if (policy.getMod_time() > this.policiesCache.get(policy.get_key())) {
                    updatedPolicyMsgs.add(new PolicyMessage(PolicyState.UPDATED, policy));
                }
            }
        }

        return updatedPolicyMsgs;
    }

    private List<PolicyMessage> getDeletedPolicies() throws Exception {
        List<PolicyMessage> deletedPolicyMsgs = new ArrayList<PolicyMessage>();

        // Needs a second, full scan without the mod_time filter, because a deletion leaves no
        // newer row behind. The result is kept in currentPolicies only until getPolicies clears
        // it.
        this.currentPolicies = this.getAllPoliciesBykeyAndModtime();
        Set<String> deletedPolicies = this.identifyDeletedPolicies(this.currentPolicies, this.policiesCache);

        if (deletedPolicies != null) {
            for (String key : deletedPolicies) {
                deletedPolicyMsgs.add(new PolicyMessage(PolicyState.DELETED, new Policy(key)));
            }
        }

        return deletedPolicyMsgs;
    }

    // Compares local hashmap (cache) to the new policies fetch to determine which policies have been deleted
    private Set<String> identifyDeletedPolicies(List<Policy> newPolicies, Map<String, Long> policyCache) {
        // A null return means nothing is deleted; getDeletedPolicies then yields an empty list.
        if (newPolicies == null || policyCache == null) {
            return null;
        } else {
            // The scan method takes a hashMap and finds the matching policies between
            // the old mapping of policies and newly fetched policies (new mapping).
            // The cache removes all the matching enabled policies that exist in the new mapping.
            // Whatever remains in the old mapping is deleted (or disabled) policies.
            Map<String, Long> policyCacheCopy = new HashMap<String, Long>(policyCache);
            for (Policy p : newPolicies) {
                // A cached policy that is now disabled is left in the copy, so it is reported as
                // DELETED and later removed from the cache.
                if (policyCacheCopy.containsKey(p.get_key()) && p.getDisabled() == 0) {
                    policyCacheCopy.remove(p.get_key());
                }
            }

            // Return the deleted elements in the old mapping
            return policyCacheCopy.keySet();
        }
    }

    //
    // Get the list of non-disabled policies whose modification time is after the given time
    //
    private List<Policy> getPolicies(Long mod_time) throws Exception {
        // Configure query parameters
        KvHelper kvHelper = new KvHelper();
        // A mod_time of 0 on the first fetch makes this filter match any policy with a positive
        // mod_time.
        String modQuery = kvHelper.getConditionalExpression(KvHelper.ConditionalOperator.GREATERTHAN, "mod_time", mod_time);
        String disabledQuery = kvHelper.getConditionalExpression(KvHelper.ConditionalOperator.NOTEQUAL, "disabled", 1);
        String queryString = String.format("{\"$and\":[%s, %s]}", modQuery, disabledQuery);

        return this.getPoliciesByIncrement(null, queryString, null);
    }

    //
    // using incremental pagination to get the list of policies fit the queryStrings
    //
    private List<Policy> getPoliciesByIncrement(String fields, String queryString, String sort) throws Exception {
        List<Policy> allPolicies = new ArrayList<Policy>();
        PolicyUtils utils = new PolicyUtils();

        try {
            int skip = 0; // start from 0
            boolean done = false;

            // Pages are read until one comes back empty; skip grows by the number of rows each
            // page returned. If the thread is interrupted, the rows gathered so far are returned
            // with no error.
            while (!Thread.currentThread().isInterrupted() && !done) {
                ResponseMessage resp = kvStore.getCollectionByParam(POLICY_COLLECTION, fields, null, skip, sort, queryString);
                List<Policy> policies = utils.getPolicies(resp.getContent()); // process the response - extract policies
                int count = policies.size();
                skip += count;  // setup next data fetch start point
                allPolicies.addAll(policies); // append extracted policies

                if (count == 0) {  // no more policies, we are done
                    done = true;
                }
            }

            return allPolicies;
        } catch (HttpException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Something when wrong while retrieving policy items from " + POLICY_COLLECTION);
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    private List<Policy> getAllPoliciesBykeyAndModtime() throws Exception {
        String fields = "_key,mod_time,disabled";
        return this.getPoliciesByIncrement(fields, null, null);
    }

    //
    // Updates cache with the new data fetch
    //
    private void updatePoliciesCache(List<PolicyMessage> policies, PolicyState state) {
        if (policies != null) {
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
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Long> getPoliciesCache() {
        return this.policiesCache;
    }
}
