/*
 * Runs one policy poll each time it is executed and puts the results on a shared deque for a
 * consumer. Each run asks the policy fetcher for changes, adds the policy messages to the deque,
 * and then adds a message of modular input ids from the consumer-id fetcher. On failure it adds an
 * ExceptionMessage to the deque in their place. There is a single process-wide instance, built on
 * the first getInstance call.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.rule.engine.message.ExceptionMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class PolicyManager implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger(PolicyManager.class.getName());
    /**
     * Being volatile lets the unsynchronized null check in getInstance see a fully built instance.
     */
    private static volatile PolicyManager instance = null;
    private ConcurrentLinkedDeque<Object> messageQueue;
    private PolicyFetcher policyFetcher;
    private ActionQueueConsumerIdsFetcher actionQueueConsumerIdsFetcher;

    private PolicyManager(ConcurrentLinkedDeque<Object> messageQueue, String splunkduri, String sessionKey, String app, String user)
            throws MalformedURLException {
        this.messageQueue = messageQueue;
        // The policy fetcher and the consumer-id fetcher are both built from the same connection
        // parameters.
        this.policyFetcher = KVFetcherFactory.getPolicyFetcher(splunkduri, sessionKey, app, user);
        Service kvStore = KVFetcherFactory.getKvStoreInstance(splunkduri, sessionKey, app, user);
        this.actionQueueConsumerIdsFetcher = new ActionQueueConsumerIdsFetcher(kvStore);
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "Initialized"));
    }

    /**
     * The arguments are used only by the first call that creates the instance. Later calls return
     * that instance and ignore them, including a different queue.
     */
    public static PolicyManager getInstance(ConcurrentLinkedDeque<Object> policiesQueue, String splunkduri, String sessionKey,
                                            String app, String user) throws MalformedURLException {
        if (null == instance) {
            synchronized (PolicyManager.class) {
                if (null == instance) {
                    instance = new PolicyManager(policiesQueue, splunkduri, sessionKey, app, user);
                }
            }
        }
        return instance;
    }

    private boolean isListEmpty(List<PolicyMessage> list){
        if(null == list || list.size()==0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * On failure the thread's interrupt flag is set before returning.
     */
    @Override
    public void run() {
        // add the componentName to thread-context
        ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
                RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
        if (LOGGER.isDebugEnabled()) LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started"));
        try {
            updatePolicyQueue();
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "ErrorMessage", e.getMessage()));
            Thread.currentThread().interrupt();
        }finally {
                if (LOGGER.isDebugEnabled()) LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Stopped"));
        }
    }

    /**
     * Errors are logged and queued as an ExceptionMessage, not rethrown, so a failed poll still
     * returns true. False means only that the fetch returned no changes.
     */
    private boolean updatePolicyQueue() throws Exception {
        boolean isQueueUpdated = true;
        try {
            List<PolicyMessage> policies = policyFetcher.getPolicies();
            // The flag is true only when at least one message is NEW. UPDATED or DELETED messages
            // alone give false.
            boolean updateConsumerIds = arePoliciesNewOrEnabled(policies);
            ModularInputIdsMessage modularInputIdsMessage = actionQueueConsumerIdsFetcher.getModularInputIds(updateConsumerIds);
            if (isListEmpty(policies)) {
                isQueueUpdated = false;
            }else{
                // Policy messages are appended in the fetcher's order: new, then updated, then
                // deleted.
                messageQueue.addAll(policies);
            }
            // The ids message is queued after the policies and even when no policy changed, as
            // long as the fetcher returned one.
            addModularInputIdsMessage(modularInputIdsMessage);
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "UpdatePolicyQueue",
                    "Status", "Completed", "UpdatedPolicies", policies));
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "UpdatePolicyQueue",
                    "Status", "Failed", "ErrorMessage", e.getMessage()));
            // Report the failure to the consumer of the queue
            messageQueue.add(new ExceptionMessage(e));
        }

        return isQueueUpdated;
    }

    public void addModularInputIdsMessage(ModularInputIdsMessage modularInputIdsMessage) throws Exception {
        if (null != modularInputIdsMessage) {
            messageQueue.add(modularInputIdsMessage);
        }
    }

    private boolean arePoliciesNewOrEnabled(List<PolicyMessage> policies) {
        // An empty list returns false before the loop.
        if (null != policies && 0 == policies.size()) {
            return false;
        }
        for (PolicyMessage pm : policies) {
            PolicyState state = pm.getPolicyState();
            if (state.equals(PolicyState.NEW)) {
                return true;
            }
        }
        return false;
    }
}
