/*
 * Tracks which consumer registrations in the itsi_notable_event_actions_queue KV store collection
 * are active and reports their keys when that set changes. Registrations are documents with
 * object_type consumer_registration; one is active when its mod_time in seconds is within
 * action_consumer_refresh_rate (default 900) of now, and older ones get deleted.
 * getModularInputIds fetches the active keys through request, compares them with the static
 * existingConsumers list, and prunes stale registrations when a known key has disappeared. It
 * returns a message only when the list was refreshed and is non-empty.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.ResponseMessage;
import com.splunk.itsi.kvlogging.LogHelper;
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
 * Action Queue Consumer's Ids Fetcher
 */
public class ActionQueueConsumerIdsFetcher {
    private final Service kvStore;
    private final static String COLLECTION_NAME = "itsi_notable_event_actions_queue";
    private final static String OBJECT_TYPE = "consumer_registration";
    /**
     * The list is static, so all instances share it, and each constructor replaces it with an
     * empty list. The first getModularInputIds call after construction therefore sees every active
     * key as new and refreshes.
     */
    private static List<String> existingConsumers;
    private static final Logger LOGGER = LogManager.getLogger(ActionQueueConsumerIdsFetcher.class.getName());

    /**
     * Constructor
     * @param kvStore
     */
    public ActionQueueConsumerIdsFetcher(Service kvStore){
        if(null == kvStore){
            LOGGER.error("Invalid kvstore argument");
            throw new IllegalArgumentException("Invalid kvstore instance");
        }
        this.kvStore = kvStore;
        existingConsumers = new ArrayList<>();
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "Initialized"));
    }

    /**
     * Delete Inactive Consumers
     * @throws Exception
     */
    public void deleteInActiveConsumers() throws Exception {
        KvHelper kvHelper = new KvHelper();
        String objectTypeQuery = kvHelper.getSimpleExpression("object_type", OBJECT_TYPE);
        KvHelper.ConditionalOperator operator = KvHelper.ConditionalOperator.LESSTHAN;
        // mod_time is in seconds. With the default 900, the same as for active consumers,
        // now=1000000 deletes registrations with mod_time below 999100.
        String modTimeQuery = kvHelper.getConditionalExpression(operator, "mod_time", (System.currentTimeMillis() / 1000L) - PropertyLoader.getProperty("action_consumer_refresh_rate", 900));
        // Joining both conditions with $and limits the delete to consumer registrations, leaving
        // other documents in the queue collection untouched.
        String query = String.format("{\"$and\":[%s, %s]}", modTimeQuery, objectTypeQuery);
        request(query, true);
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "DeleteInActiveConsumers", "Status", "Completed"));
    }

    /**
     * Get Active Modular Input Consumers
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> getActiveConsumers() throws Exception {
        KvHelper kvHelper = new KvHelper();
        String objectTypeQuery = kvHelper.getSimpleExpression("object_type", OBJECT_TYPE);
        // GREATERTHANEQUAL is the complement of the LESSTHAN used for deletion with the same
        // window, so a document exactly at the cutoff counts as active and is not deleted. Each
        // call computes its own "now", though, so the two cutoffs can differ by a second.
        KvHelper.ConditionalOperator operator = KvHelper.ConditionalOperator.GREATERTHANEQUAL;
        // With the property unset, active means modified within the last 900 s, matching the
        // delete window.
        String modTimeQuery = kvHelper.getConditionalExpression(operator, "mod_time", (System.currentTimeMillis() / 1000L) - PropertyLoader.getProperty("action_consumer_refresh_rate", 900));
        String query = String.format("{\"$and\":[%s, %s]}", modTimeQuery, objectTypeQuery);
        return request(query, false);
    }

    /**
     * Kv request to delete/get ids
     * @param query
     * @param isDelete
     * @return
     * @throws Exception
     */
    private List<Map<String, Object>> request(String query, boolean isDelete) throws Exception {
        ResponseMessage responseMessage;
        if(!isDelete) {
            responseMessage = this.kvStore.getCollectionByParam(COLLECTION_NAME, "_key", null, null, null, query);
            if (null == responseMessage || responseMessage.getStatus() != 200) {
                LOGGER.error("Error while getting modular input IDS. response={}", (null != responseMessage) ? responseMessage.getStatus(): null);
                throw new Exception("Failed to get modular input IDs.");
            }
        }else {
            // The delete response is not checked, and the delete path always returns null.
            responseMessage = this.kvStore.deleteData(COLLECTION_NAME, query);
        }
        // Null content on a successful get yields null, which getModularInputIds treats as a
        // failure and turns into an exception.
        return (!isDelete && null != responseMessage.getContent()) ? HttpResponseReader.getObjects(responseMessage.getContent()):null;
    }

    /**
     * Get Active Modular Input Ids
     * @param updateConsumerIds
     * @return ModularInputIdsMessage
     * @throws Exception
     */
    public ModularInputIdsMessage getModularInputIds(boolean updateConsumerIds) throws Exception {
        // isRefresh starts from the caller's flag, so passing true forces a message even when the
        // keys are unchanged, provided the list is non-empty.
        boolean isRefresh;
        List<Map<String, Object>> documents = getActiveConsumers();
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "GetModularInputIds", "Status", "Started", "ActiveModularInputConsumers", documents));
        if(null != documents) {
            isRefresh = updateConsumerIds;
            // tempCheck serves as the set of currently active keys, used to find known keys that
            // have gone stale.
            Map<String, Boolean> tempCheck = new HashMap<>();
            for (Map document : documents) {
                String id = (String) document.get("_key");
                if (!existingConsumers.contains(id)) {
                    isRefresh = true;
                }
                tempCheck.put(id, true);
            }
            // A known key missing from the active set means its registration aged out. One
            // deleteInActiveConsumers call removes all stale registrations at once, so the loop
            // stops at the first such key. For example, with existing [a, b] and active [b, c], c
            // triggers a refresh, a triggers the delete, and the list becomes [b, c].
            for (String id : existingConsumers) {
                if (!tempCheck.containsKey(id)) {
                    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "GetModularInputIds", "Status", "Processing",
                            "InactiveModularInputId", id, "FunctionMessage", "Deleting inactive ID from collection."));
                    deleteInActiveConsumers();
                    isRefresh = true;
                    break;
                }
            }
            if(isRefresh) {
                existingConsumers.clear();
                for (Map document : documents) {
                    String id = (String) document.get("_key");
                    existingConsumers.add(id);
                }
            }

            // An empty active set returns null even when the list was just cleared, the same
            // result as an unchanged set.
            if(isRefresh && existingConsumers.size() != 0){
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "GetModularInputIds", "Status", "Completed", "ModularInputIds", existingConsumers, "FunctionMessage", "Adding New Modular Input Ids."));
                return new ModularInputIdsMessage(existingConsumers);
            }else{
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "GetModularInputIds", "Status", "Completed", "ModularInputIds", existingConsumers));
                return null;
            }
        }else{
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "GetModularInputIds", "Status", "Failed", "ErrorMessage", "No Active Modular Input Consumers."));
            // This path runs only when request returned null, meaning the response had no content.
            throw new Exception("Invalid document from which to read modular input IDs.");
        }
    }
}
