package com.splunk.itsi.correlation.engine.core;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.itsi.correlation.engine.algorithm.Group;
import com.splunk.itsi.correlation.engine.utils.Conversions;
import com.splunk.itsi.entity.ITSIEntityFields;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.message.policy.Item;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.Chunk;
import com.splunk.itsi.search.chunk.ChunkIO;
import com.splunk.itsi.search.chunk.ChunkSearch;
import com.splunk.itsi.search.chunk.SearchType;
import com.splunk.itsi.search.chunk.Streaming;
import com.splunk.itsi.topology.common.ITSIServiceFields;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.EventManagementArg;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads events from Splunk over the chunked protocol, passes them through the aggregation policy
 * filter and the batch correlation manager, and writes the seed groups back as CSV chunks.
 */
public class CorrelationEngineManager {

    private static final Logger LOGGER = LogManager.getLogger(CorrelationEngineManager.class
            .getName());
    private BatchCorrelationManager batchManager;
    private Streaming chunkStreaming;
    private MetaDataMessage metaData;
    /**
     * Stays null until initialization() runs, so addToWhiteList() must not be called before then.
     */
    private Set<String> eventFieldWhiteList = null;
    private EventManagementArg splunkArgs;
    /**
     * Maximum number of events read from a chunk body in one call, so a large chunk is processed
     * in batches of this size.
     */
    private Integer numberOfEventsToExtract = 100; // default value
    /**
     * Null when no policy argument was given, which behaves like the default policy.
     */
    private Policy policy = null;

    public CorrelationEngineManager(InputStream in, OutputStream out) throws Exception {
        chunkStreaming = new ChunkSearch(in, out);
        try {
            // The search metadata is read only after the handshake has started, and the
            // acknowledgement is sent only after setup() succeeds. A missing or invalid policy
            // therefore aborts the run before Splunk is acknowledged.
            chunkStreaming.startHandShake();
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                    "StartHandShake", "ErrorMessage", Throwables.getStackTraceAsString(e),
                    "CustomErrorMessage", "Failed to read get info action."));
            throw e;
        }

        try {
            this.setup(((ChunkSearch) chunkStreaming).getMetaData());
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                    "getMetaData", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
            throw ex;
        }
        try {
            chunkStreaming.completeHandShake(SearchType.EVENTS.toString());
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                    "completeHandShake", "ErrorMessage", Throwables.getStackTraceAsString(e),
                    "CustomErrorMessage", "Failed to send get info acknowledge message."));
            throw e;
        }
    }

    public void setup(Map<String, Object> map) throws Exception {
        // Throws NullPointerException when "searchinfo" is absent; every value below is cast
        // without a type check.
        Map<String, Object> searchInfo = (Map<String, Object>) map.get("searchinfo");
        String splunkduri = (String) searchInfo.get("splunkd_uri");
        String sessionKey = (String) searchInfo.get("session_key");
        String app = (String) searchInfo.get("app");
        String username = (String) searchInfo.get("username");
        metaData = new MetaDataMessage(splunkduri, sessionKey, app, username);
        List<String> splunkArgs = (List<String>) searchInfo.get("args");
        // construct a map of the arguments sent by the search command
        this.splunkArgs = new EventManagementArg(splunkArgs, "=", 2);
        // Needs this.splunkArgs to be set first, because the policy is read from the parsed search
        // arguments.
        createCustomPolicyObject();
    }

    /**
     * Build the aggregation policy object from the "policy" search argument, if present.
     * 
     * @throws Exception
     */
    private void createCustomPolicyObject() throws Exception {
        String policyString = splunkArgs.getEventMngArgs().get("policy");
        if (policyString != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                policy = objectMapper.readValue(policyString, Policy.class); // Convert String POLICY
                                                                             // to POLICY object.
                if (policy == null) {
                    LOGGER.error(LogHelper
                            .GenerateLogMessage(
                                    "Status",
                                    "Failed",
                                    "FunctionName",
                                    "createCustomPolicyObject",
                                    "CustomErrorMessage",
                                    MessageFormat
                                            .format("Could not convert data={0} to aggregation policy object.",
                                                    policyString)));
                    throw new IllegalArgumentException(
                            "Invalid aggregation policy data, "
                                    + "so failed to convert to policy object.");
                } else {
                    LOGGER.info(LogHelper
                            .GenerateLogMessage("Status", "Completed", "FunctionName",
                                    "createCustomPolicyObject", "CustomErrorMessage", MessageFormat
                                            .format("Aggregation policy object created for={0}",
                                                    policy.getTitle())));
                }
            } catch (JsonParseException ex) {
                // Like a JSON shape that does not match Policy, JSON that cannot be parsed ends the
                // run rather than grouping every event unfiltered.
                LOGGER.warn(LogHelper.GenerateLogMessage(
                        "Status",
                        "Failed",
                        "FunctionName",
                        "createCustomPolicyObject",
                        "CustomErrorMessage",
                        "Invalid aggregation policy JSON data, "
                                + "so failed to convert to policy object.", "ErrorMessage",
                        Throwables.getStackTraceAsString(ex)));
                throw ex;
            }
        } else {
            LOGGER.warn(LogHelper
                    .GenerateLogMessage("Status", "Completed", "FunctionName",
                            "createCustomPolicyObject", "CustomErrorMessage",
                            "No aggregation policy parameter passed, assuming Default Policy."));
        }
    }

    /**
     * Collect the field names used by the policy's filter criteria.
     * 
     * @return the filter field names, or null for a missing or default policy
     */
    private String[] getPolicyFilterFields() {
        // Must stay in step with the same check in filterEventsAgainstPolicy(). Fields the filter
        // matches on are whitelisted only here, so events would reach the filter without them
        // otherwise. A policy with a null key throws here.
        if (policy != null && !policy.get_key().equals("itsi_default_policy")) {
            List<String> filterFieldList = new ArrayList<String>();
            ArrayList<Item> filterItems = policy.getFilter_criteria().getItems();
            if (!filterItems.isEmpty()) {
                // The clauses of all filter-criteria items are read, so every field they use is
                // whitelisted.
                for (Item filterItem : filterItems) {
                    ArrayList<Item> clauseItems = filterItem.getClause().getItems();
                    for (Item clauseItem : clauseItems) {
                        Map<String, Object> configMap = clauseItem.getConfigAsMap();
                        filterFieldList.add((String) configMap.get("field"));
                    }
                }
                LOGGER.info(LogHelper
                        .GenerateLogMessage(
                                "Status",
                                "Completed",
                                "FunctionName",
                                "getPolicyFilterFields",
                                "CustomErrorMessage",
                                MessageFormat
                                        .format("Fields extracted from aggregation policy for filter criteria: {0}",
                                                filterFieldList.toString())));
            }
            // A custom policy with no filter items yields an empty array, not null.
            String[] filterFieldArray = filterFieldList.toArray(new String[filterFieldList.size()]);
            return filterFieldArray;
        } else {
            /*
             * No policy or the default aggregation policy: no filter criteria fields.
             */
            return null;
        }
    }

    /**
     * Add a list of fields to the whitelist if they are not null.
     * 
     * @param fieldList
     */
    private void addToWhiteList(String[] fieldList) {
        if (fieldList != null) {
            for (String field : fieldList) {
                eventFieldWhiteList.add(field);
            }
        }
    }

    /**
     * Initiate all required entities for CorrelationEngine execution.
     * 
     * @throws Exception
     */
    private void initialization() throws Exception {
        // The whitelist must be complete before the first chunk is read, because CsvUtils keeps
        // only these fields when building events.
        eventFieldWhiteList = new HashSet<String>();
        // First add fields that would be needed for correlation logic.
        addToWhiteList(splunkArgs
                .getEventMngArgValue("text_fields", ","));
        addToWhiteList(splunkArgs
                .getEventMngArgValue("attribute_fields", ","));
        // Add service and entity fields.
        addToWhiteList(ITSIServiceFields.names());
        addToWhiteList(ITSIEntityFields.names());
        addToWhiteList(getPolicyFilterFields());
        // Initiate correlation engine.
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                "BatchCorrelationManagerInit"));
        // Created after the policy is parsed; extractEventMetaData() and initiateGrouping() throw
        // NullPointerException if this has not run.
        batchManager = new BatchCorrelationManager(splunkArgs, metaData, policy);
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                "BatchCorrelationManagerInit"));
    }

    /**
     * Close read, write communication pipeline.
     */
    public void closePipes() {
        try {
            chunkStreaming.getInputStream().close();
            chunkStreaming.getOutputStream().close();
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                    "closePipes", "ErrorMessage", Throwables.getStackTraceAsString(e)));
        }
    }

    public boolean extractEventMetaData(List<Event> events) {
        boolean correlationStatus = false;
        // Null or empty input is not forwarded to the batch manager and reports false.
        if (events == null || events.size() == 0) {
            return correlationStatus;
        }
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                "extractEventMetaData", "FunctionMessage", MessageFormat.format(
                        "Extracting event metadata for {0} events.", events.size())));
        correlationStatus = batchManager.extractEventMetadata(events);
        return correlationStatus;
    }

    /**
     * Get seed group and send it to Splunk search results.
     * 
     * @throws Exception
     */
    public void initiateGrouping() throws Exception {
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                "findSeedGroups", "FunctionMessage", "ACE algorithm to identify seed groups"));
        ArrayList<Group> seedGroups = batchManager.correlateEvents();
        if (seedGroups != null && seedGroups.size() > 0) {
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                    "findSeedGroups", "FunctionMessage", MessageFormat.format(
                            "Identified {0} seed groups.", seedGroups.size())));
            ArrayList<Map<String, Object>> seedGroupsMap = batchManager
                    .convertSeedGroupsToMap(seedGroups);
            List<Map<String, Object>> splunkResultList = getSplunkResult(seedGroupsMap);
            sendResultInChunk(splunkResultList);
        } else {
            // Nothing to group: a single finished chunk with an empty body ends the search.
            writeToSplunk(null, true); // last signal for empty results
        }
    }

    /**
     * Get splunk result list using list of seed map.
     * 
     * @param seedGroupsMap
     * @return
     * @throws JsonProcessingException
     */
    private List<Map<String, Object>> getSplunkResult(ArrayList<Map<String, Object>> seedGroupsMap)
            throws JsonProcessingException {
        ArrayList<String> seedGroupStrings = Conversions.convertListOfMapToListOfString(seedGroupsMap);
        return getSplunkSeedGroupResult(seedGroupStrings);
    }

    /**
     * Wrap each non-empty seed group string as a result row under the "_raw" field.
     * 
     * @param seedGroupStrings
     * @return
     */
    private List<Map<String, Object>> getSplunkSeedGroupResult(
            ArrayList<String> seedGroupStrings) {
        ArrayList<Map<String, Object>> splunkResultList = new ArrayList<Map<String, Object>>();
        for (String seedGroupStr : seedGroupStrings) {
            // Null or empty strings are dropped, so the row count can be smaller than the seed
            // group count.
            if (seedGroupStr != null && !seedGroupStr.isEmpty()) {
                HashMap<String, Object> splunkSeedGroup = new HashMap<String, Object>(1);
                splunkSeedGroup.put("_raw", seedGroupStr);
                splunkResultList.add(splunkSeedGroup);
            }
        }
        return splunkResultList;
    }

    /**
     * Send seed groups to splunk in chunk.
     * 
     * @param seedGroupsMap
     * @throws Exception
     */
    private void sendResultInChunk(List<Map<String, Object>> seedGroupsMap) throws Exception {
        // Given in megabytes; -1 (also the default) means no limit, so every row goes in one
        // chunk.
        int splunkMaxChunkSize = PropertyLoader
                .getProperty("splunk_result_chunk_size", -1);
        // Get result chunk size in Mb. Convert to byte.
        long maxChunkByteSize = splunkMaxChunkSize * 1024 * 1024;
        int maxDataElementsInChunk = seedGroupsMap.size();
        int index = 0, lastDataSizeIndex = 0;
        // Identify maximum data elements that can fit in chunk.
        if (splunkMaxChunkSize != -1) {
            maxDataElementsInChunk = CsvUtils.getMaxElementsInChunk(seedGroupsMap, maxChunkByteSize);
            // Fail-semi-safe condition if CsvUtils.getMaxElementsInChunk() returns a zero
            // element size
            // which means overall rendered data size in chunk exceed the allowed limit of
            // maxChunkByteSize.
            if (maxDataElementsInChunk == 0) {
                // Get max elements size based on EM mod_alert chunk size parameter.
                int eventManagementMaxChunkSize = PropertyLoader.getProperty(
                        "event_management_chunk_size",
                        50);
                maxDataElementsInChunk = CsvUtils.getMaxElementsInChunk(seedGroupsMap,
                        (long) eventManagementMaxChunkSize * 1024 * 1024);
                if (maxDataElementsInChunk == 0) {
                    // Reports the error on a separate ChunkIO over the process's standard streams
                    // rather than on chunkStreaming.
                    ChunkIO chunkIO = ChunkIO.getInstance(System.in, System.out);
                    chunkIO.sendErrorMessage("itsicorreltionengine search failed to send results. "
                            + "error=Failure in converting search results to CSV.");
                    return;
                }
            }
        }
        lastDataSizeIndex = maxDataElementsInChunk - 1;
        // Sends full chunks of maxDataElementsInChunk rows. With 10 rows and 4 per chunk, it sends
        // rows [0,4) and [4,8), then stops when lastDataSizeIndex reaches 11.
        while (maxDataElementsInChunk > 0 && lastDataSizeIndex <= seedGroupsMap.size() - 1) {
            List listOfData = seedGroupsMap.subList(index, lastDataSizeIndex + 1);
            // send chunk to splunk
            writeToSplunk(listOfData, false);
            index = lastDataSizeIndex + 1;
            // Advances the end index by exactly maxDataElementsInChunk.
            lastDataSizeIndex += (maxDataElementsInChunk - 1) + 1;
        }
        // If there is some data was left to be sent then send them to splunk as last
        // chunk.
        if (index <= seedGroupsMap.size() - 1) {
            List listOfData = seedGroupsMap.subList(index, seedGroupsMap.size());
            // send remaining data as last chunk.
            writeToSplunk(listOfData, false);
        }
        // last signal search finish.
        writeToSplunk(null, true);
    }

    /**
     * Write the given rows as CSV to Splunk along with the finished flag.
     * 
     * @param listOfData
     * @param finish
     * @throws Exception
     */
    private void writeToSplunk(List listOfData, boolean finish) throws Exception {
        String resultString = "";
        // A null list produces an empty CSV body, which is how pure finish signals are sent.
        if (listOfData != null) {
            resultString = CsvUtils.convertMapListToString(listOfData);
        }
        String metaData = "{\"finished\":" + finish + "}";
        chunkStreaming.writeChunk(metaData, resultString);
    }

    /**
     * Apply filter criterion if exists to filter events based on aggregation policy
     * configuration.
     * 
     * @param eventsToFilter
     * @return
     */
    private List<Event> filterEventsAgainstPolicy(List<Event> eventsToFilter) {
        if (policy != null && !policy.get_key().equals("itsi_default_policy")) {
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName",
                    "filterEventsAgainstPolicy", "FunctionMessage",
                    "Filtering events based on aggregation policy..."));
            // Returns the input unchanged, which may be null, rather than an empty list.
            if (eventsToFilter == null || eventsToFilter.isEmpty()) {
                LOGGER.info(LogHelper
                        .GenerateLogMessage(
                                "Status",
                                "Completed",
                                "FunctionName",
                                "filterEventsAgainstPolicy",
                                "FunctionMessage",
                                MessageFormat
                                        .format("No events found for the aggregation policy \"{0}\"  "
                                                + "Either the filtering criteria doesn\u2019t match "
                                                + "any events in the time slot, or the time slot doesn\u2019t generate any events.",
                                                policy.get_key())));
                return eventsToFilter;
            }
            List<Event> filteredEvents = new ArrayList<Event>();
            for (Event event : eventsToFilter) {
                if (DecisionEngine
                        .isEventMatchesFilterCriteria(event.getEvent(), policy, null, false)) {
                    filteredEvents.add(event);
                }
            }
            return filteredEvents;
        }
        // No policy or the default policy: no event filtering.
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "FoundNullFoundDefault", "FunctionName",
                "filterEventsAgainstPolicy", "FunctionMessage",
                "Using Default Policy, no event filtering needed."));
        return eventsToFilter;
    }

    /**
     * Send last signal for the scheduled search to finish.
     * 
     * @param isFinished
     *            is true if search to finish else false.
     * @throws IOException
     */
    public void sendFinishedSignalSplunk(boolean isFinished) throws IOException {
        String metaData = "{\"finished\":" + isFinished + "}";
        // Sends no body at all, unlike writeToSplunk(), which always sends a string.
        chunkStreaming.writeChunk(metaData, null);
    }

    /**
     * Read chunk data from the splunk.
     * 
     * @throws Exception
     */
    public boolean startCollectingChunk() throws Exception {
        boolean isEventExtracted = false;
        long numEvents = 0;
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                "chunkCollection"));
        // Must run before reading, since the CSV conversion needs the whitelist and extraction
        // needs the batch manager.
        initialization();
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                "EngineManagerInit"));
        // Receive chunk till thread is interrupted or splunk finishes chunking
        // request.
        while (!Thread.currentThread().isInterrupted() && !chunkStreaming.isFinished()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                    "chunkReading"));
            Chunk chunk = chunkStreaming.readExecuteChunk();
            if (chunk != null && chunk.getInputStream() != null) {
                List<Event> events = null;
                while (!chunk.isChunkReadingFinished()) {
                    // Read the next batch of events from the chunk's CSV body.
                    events = CsvUtils.convertChunkBodyToEventList(chunk, numberOfEventsToExtract,
                            eventFieldWhiteList);
                    if (events != null && !events.isEmpty()) {
                        events = filterEventsAgainstPolicy(events);
                        // Counts events after policy filtering, so the logged total excludes
                        // filtered-out events.
                        numEvents += events.size();
                        extractEventMetaData(events);
                    }
                }
                // Set for any chunk that has a body, even if every event was filtered out. The
                // caller then runs grouping, which sends an empty finished chunk.
                isEventExtracted = true;
                LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                        "chunkReading", "FunctionMessage",
                        MessageFormat.format("Processed {0} events.", numEvents)));
            }
            if (chunkStreaming.isFinished()) {
                // Time to run correlation and grouping engine and send results back to Splunk.
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                        "chunkCollection", "FunctionMessage",
                        "Finished receiving events. Continue with event analysis logic."));
                // No not-finished reply here: the final reply is left to initiateGrouping() or
                // sendFinishedSignalSplunk(true).
                break;
            }
            // Send a not-finished signal so Splunk sends the next chunk.
            sendFinishedSignalSplunk(false);
        }
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                "chunkCollection"));
        return isEventExtracted;
    }

}
