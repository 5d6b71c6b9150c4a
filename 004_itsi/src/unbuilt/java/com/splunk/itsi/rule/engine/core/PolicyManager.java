package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.rule.engine.message.ExceptionMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task responsible to fetch defined policies and modular input ids and push them into queue.
 * Its singleton.
 */
public class PolicyManager implements Runnable {

	private static final Logger LOGGER = LogManager
			.getLogger(PolicyManager.class.getName());

	/**
	 * The instance of {@link PolicyManager}
	 */
	private static volatile PolicyManager instance = null;

	/**
	 * Holds event queue references
	 */
	private ConcurrentLinkedDeque<Object> messageQueue;

	/**
	 * Responsible to get policy information
	 */
	private PolicyFetcher policyFetcher;

	/**
	 * Fetches the modular input ids that are queued alongside policies on each run.
	 */
	private ActionQueueConsumerIdsFetcher actionQueueConsumerIdsFetcher;

	/**
	 * Constructs an instance of {@link PolicyManager}
	 * 
	 * @param messageQueue
	 *            {@link ConcurrentLinkedDeque} reference of queue containing
	 *            policy data
	 * @param splunkduri
	 *            Splunk uri
	 * @param sessionKey
	 *            Auth token
	 * @param app
	 *            Splunk app name
	 * @param user
	 *            Splunk user name
	 * @throws MalformedURLException
	 *             if uri is malformed or bad
	 */
	private PolicyManager(ConcurrentLinkedDeque<Object> messageQueue,
			String splunkduri, String sessionKey, String app, String user)
			throws MalformedURLException {
		this.messageQueue = messageQueue;
		this.policyFetcher = PolicyFetcherFactory.getPolicyFetcher(splunkduri,
				sessionKey, app, user);
		Service kvStore = PolicyFetcherFactory.getKvStoreInstance(splunkduri,
				sessionKey, app, user);
		this.actionQueueConsumerIdsFetcher = new ActionQueueConsumerIdsFetcher(kvStore);
	}

	/**
	 * Returns an instance of {@link PolicyManager}
	 * 
	 * @param messageQueue
	 *            {@link ConcurrentLinkedDeque} reference of queue containing
	 *            policy data
	 * @param splunkduri
	 *            Splunk uri
	 * @param sessionKey
	 *            Auth token
	 * @param app
	 *            Splunk app name
	 * @param user
	 *            Splunk user name
	 * @return an instance of {@link PolicyManager}
	 * @throws MalformedURLException
	 *             if uri is malformed or bad
	 */
	public static PolicyManager getInstance(
			ConcurrentLinkedDeque<Object> messageQueue, String splunkduri,
			String sessionKey, String app, String user)
			throws MalformedURLException {
		// Double-checked locking: only the first call's arguments are used; later calls return the
		// same instance whatever they pass. The field is volatile.
		if (instance == null) {
			synchronized (PolicyManager.class) {
				if (instance == null) {
					instance = new PolicyManager(messageQueue, splunkduri,
							sessionKey, app, user);
				}
			}
		}
		return instance;
	}

	/**
	 * Checks whether list is empty or not
	 * 
	 * @param list
	 *            list of policies
	 * @return true if list is null or empty otherwise false
	 */
	private boolean isListEmpty(List<PolicyMessage> list) {
		return (list == null || list.size() == 0);
	}

	/**
	 * Fetches updated configuration of policies and insert into queue. This job
	 * is responsible to discover added and removed policies
	 */
	@Override
	public void run() {
		try {
			updatePolicyQueue();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// The interrupt flag is set on the scheduling thread, and the exception is queued so
			// the queue consumer learns of the failure.
			Thread.currentThread().interrupt();
			// Report the failure to the consumer of the queue
			messageQueue.add(new ExceptionMessage(e));
		}
	}

	/**
	 * fetched updated policy information from kvstore and adds it queue
	 * 
	 * @return true if queue updated successfully otherwise false
	 * @throws Exception
	 *             In case of failure
	 */
	private boolean updatePolicyQueue() throws Exception {
		boolean isQueueUpdated = true;

		// Both fetches run before anything is queued, so a failure in either one queues nothing
		// from this run.
		List<PolicyMessage> policies = policyFetcher.getPolicies();
		ModularInputIdsMessage modularInputIdsMessage =
				actionQueueConsumerIdsFetcher.getModularInputIds();

		// An empty policy list still lets the modular input ids be queued; only the return value
		// reflects it.
		if (isListEmpty(policies)) {
			isQueueUpdated = false;
		} else {
			messageQueue.addAll(policies);
		}
		this.addModularInputIdsMessage(modularInputIdsMessage);
		return isQueueUpdated;
	}

	public void addModularInputIdsMessage(
			ModularInputIdsMessage modularInputIdsMessage) throws Exception {
		// A null message is skipped so the queue never holds null, which ConcurrentLinkedDeque
		// would reject.
		if (null != modularInputIdsMessage) {
			messageQueue.add(modularInputIdsMessage);
		}
	}

}
