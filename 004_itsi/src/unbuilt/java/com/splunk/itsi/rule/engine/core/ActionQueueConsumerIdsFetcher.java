/*
 * Reads consumer registration records from a KV store collection and reports when the set of
 * active consumer ids changes. getModularInputIds calls getActiveConsumers and compares the
 * returned _key values with the ids remembered from the previous call. A new or vanished id
 * refreshes that memory and yields a message carrying the ids, and a vanished id also triggers
 * deleteInActiveConsumers to remove stale registrations. Both queries go through request, which
 * reads for lookups and deletes otherwise.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.ResponseMessage;
import com.splunk.itsi.kvstore.KvHelper;
import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.utils.HttpResponseReader;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to get Ids of all running consumers
 */
public class ActionQueueConsumerIdsFetcher {

	private final Service kvStore;
	private static final String COLLECTION_NAME = "itsi_notable_event_actions_queue";
	private static final String OBJECT_TYPE = "consumer_registration";
	// Consumer ids seen on the previous fetch, used to detect changes
	private static List<String> existingConsumers;
	private static final Logger LOGGER = LogManager
			.getLogger(ActionQueueConsumerIdsFetcher.class.getName());

	public ActionQueueConsumerIdsFetcher(Service kvStore) {
		if (null == kvStore) {
			LOGGER.error("Invalid kvstore argument");
			throw new IllegalArgumentException("Invalid kvstore instance");
		}
		this.kvStore = kvStore;
		// existingConsumers is static, so all instances share one list, and each construction
		// discards the ids remembered so far.
		existingConsumers = new ArrayList<String>();
	}

	public void deleteInActiveConsumers() throws Exception {
		KvHelper kvHelper = new KvHelper();
		String objectTypeQuery = kvHelper.getSimpleExpression("object_type",
				OBJECT_TYPE);
		// Removes registrations whose mod_time is older than now minus the refresh rate in
		// seconds; defaults to 900, the same as used for active consumers.
		String modTimeQuery = kvHelper
				.getConditionalExpression(
						KvHelper.ConditionalOperator.LESSTHAN,
						"mod_time",
						(System.currentTimeMillis() / 1000)
								- PropertyLoader.getProperty(
										"action_consumer_refresh_rate", 900));
		// Both conditions must hold. For example, at 10000 seconds since the epoch with the
		// default 900, records with mod_time below 9100 are deleted, while getActiveConsumers
		// keeps those at 9100 or later.
		String query = String.format("{\"$and\":[%s, %s]}", modTimeQuery,
				objectTypeQuery);
		request(query, true);
	}

	public List<Map<String, Object>> getActiveConsumers() throws Exception {
		KvHelper kvHelper = new KvHelper();
		String objectTypeQuery = kvHelper.getSimpleExpression("object_type",
				OBJECT_TYPE);
		// Active means mod_time is within the refresh rate; the default here is 900, the same as
		// used for deletion.
		String modTimeQuery = kvHelper
				.getConditionalExpression(
						KvHelper.ConditionalOperator.GREATERTHANEQUAL,
						"mod_time",
						(System.currentTimeMillis() / 1000)
								- PropertyLoader.getProperty(
										"action_consumer_refresh_rate", 900));
		String query = String.format("{\"$and\":[%s, %s]}", modTimeQuery,
				objectTypeQuery);
		return request(query, false);
	}

	private List<Map<String, Object>> request(String query, boolean isDelete)
			throws Exception {
		ResponseMessage responseMessage = null;
		// Reads fetch only the _key field of matching records; a missing response or any status
		// other than 200 becomes an exception.
		if (!isDelete) {
			responseMessage = kvStore.getCollectionByParam(COLLECTION_NAME,
					"_key", null, null, null, query);
			if (null == responseMessage || responseMessage.getStatus() != 200) {
				LOGGER.error("Error while getting modular input ids, response={}",
						null == responseMessage ? null : responseMessage.getStatus());
				throw new Exception("Failed to get modular input ids");
			}
		} else {
			responseMessage = kvStore.deleteData(COLLECTION_NAME, query);
		}
		// Deletes yield null; reads yield the parsed records, or null when the response has no
		// content, which getModularInputIds turns into an exception.
		return (!isDelete && responseMessage.getContent() != null) ? HttpResponseReader.getObjects(responseMessage.getContent()) : null;
	}

	public ModularInputIdsMessage getModularInputIds() throws Exception {
		List<Map<String, Object>> documents = getActiveConsumers();
		if (null != documents) {
			boolean isRefresh = false;
			// Ids of the current fetch, so the second loop can spot ids that have gone away.
			Map<String, Boolean> tempCheck = new HashMap<String, Boolean>();
			for (Map<String, Object> document : documents) {
				String id = (String) document.get("_key");
				// If any new id is found
				if (!existingConsumers.contains(id))
					isRefresh = true;
				tempCheck.put(id, true);
			}

			// Check existing ids are present in current ids or not
			for (String id : existingConsumers) {
				// One vanished id is enough: stale records are deleted once and the loop stops,
				// since the list is rebuilt below anyway.
				if (!tempCheck.containsKey(id)) {
					LOGGER.info(
							"Found some inactive modular input id={}, hence we are deleting in-active ids from collection",
							id);
					deleteInActiveConsumers();
					isRefresh = true;
					break;
				}
			}
			if (isRefresh) {
				existingConsumers.clear();
				for (Map<String, Object> document : documents) {
					String id = (String) document.get("_key");
					existingConsumers.add(id);
				}
			}
			// Example: previous ids [a, b], current [b, c]; c is new and a vanished, so stale
			// records are deleted and [b, c] is returned. An unchanged set, or a change to no
			// active consumers, returns null.
			if (isRefresh == true && existingConsumers.size() != 0) {
				LOGGER.info("Got new consumer ids={}", existingConsumers);
				return new ModularInputIdsMessage(existingConsumers);
			}
		} else {
			LOGGER.error("Invalid document=%s to read ids from it", documents);
			throw new Exception("Invalid document to read modular input ids");
		}
		return null;
	}
}
