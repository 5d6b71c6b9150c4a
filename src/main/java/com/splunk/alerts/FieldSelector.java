/*
 * Reads a batch of alert events from standard input through an EventManager, chooses which fields
 * are worth keeping, ranks them and writes the result back on standard output. The handshake must
 * come before reading events, and exactly one final chunk is sent: the ranked fields as JSON, or a
 * null payload when no events arrived. In between, every event's field pairs are merged into one
 * name-to-values multimap that FieldFilter prunes by config rules and by duplicate columns before
 * FieldRanker orders what is left. Streams are closed in every outcome.
 */
package com.splunk.alerts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.splunk.alerts.alertCorrelation.config.FieldSelectorConfig;
import com.splunk.itsi.message.Event;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FieldSelector is responsible for processing input alert events, deciding on a
 * set of fields and their rankings to extract and send back for further processing.
 */
public class FieldSelector {
    private static final Logger LOGGER = LogManager.getLogger(FieldSelector.class);
    private final EventManager eventManager;

    /**
     * Constructs a FieldSelector with the specified EventManager.
     *
     * @param eventManager The EventManager used for handling data flow.
     */
    public FieldSelector(final EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Entry point wiring the process's own stdin and stdout into a single run; execute never
     * rethrows, so a failed run still exits normally after logging.
     */
    public static void main(String[] args) {
        FieldSelector fieldSelector = new FieldSelector(initializeEventManager());
        fieldSelector.execute();
    }

    private static EventManager initializeEventManager() {
        try {
            return new EventManager(System.in, System.out);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize EventManager: ", e);
            // Rethrown unchecked so main stops here instead of running execute without an
            // EventManager.
            throw new RuntimeException("EventManager initialization failed.", e);
        }
    }

    /**
     * Executes the main processing logic of the FieldSelector.
     */
    public void execute() {
        try {
            processAlerts();
        } catch (Exception e) {
            LOGGER.error("An error occurred during the execution: ", e);
        } finally {
            // The constructor accepts any value, so a null manager is skipped here rather than
            // failing while closing streams.
            Optional.ofNullable(eventManager).ifPresent(EventManager::closeStreams);
        }
    }

    /**
     * Processes the incoming alert events by performing a handshake and data extraction.
     *
     * @throws Exception If any issue occurs during processing.
     */
    private void processAlerts() throws Exception {
        eventManager.performHandshake();

        List<Event> alertEvents = eventManager.getEvents();
        if (alertEvents.isEmpty()) {
            LOGGER.warn("No events received for processing.");
            // Even with nothing to rank, a reply chunk with the same true flag as a normal reply
            // is still sent.
            eventManager.sendChunkToSplunk(null, true);
            return;
        }

        FieldSelectorResult fieldSelectionResult = selectAndRankFields(alertEvents);
        List<Map<String, Object>> jsonData = fieldSelectionResult.convertToJson();
        eventManager.sendChunkToSplunk(jsonData, true);
    }

    /**
     * Transforms a list of Event objects into a multimap of fields.
     *
     * @param events The list of events to be transformed.
     * @return A multimap where each field is associated with a collection of values found in the events.
     */
    private static ListMultimap<String, String> transformEventsToFields(List<Event> events) {
        ListMultimap<String, String> fields = ArrayListMultimap.create();
        for (Event event : events) {
            Map<String, String> eventMap = event.getEvent();
            // Every name/value pair is appended, repeats included: two events both carrying host=a
            // give host -> [a, a]. A field missing from some events gets fewer values than
            // events.size(), which is why the event count is passed on to the filter and ranker.
            eventMap.forEach(fields::put);
        }
        return fields;
    }

    /**
     * Analyzes a list of events, drops unwanted and duplicate fields and ranks the rest.
     *
     * @param events The list of events to analyze.
     * @return A {@link FieldSelectorResult} with the selected and ranked fields.
     */
    public static FieldSelectorResult selectAndRankFields(List<Event> events) {
        // The config is reloaded on every call; the cast is needed because the value comes back
        // typed as the base config.
        FieldSelectorConfig config = (FieldSelectorConfig) new FieldSelectorConfig().loadConfig();
        LOGGER.info("Processing {} events for field selection and ranking.", events.size());

        ListMultimap<String, String> fields = transformEventsToFields(events);

        // The result map is read by the literal keys "fieldsToDrop", "fieldsToDropBasedOnName" and
        // "fieldsForNER"; a key absent from the map yields null.
        Map<String, List<String>> fieldsToDropMap = FieldFilter.identifyFieldsToDrop(fields, config, events.size());
        List<String> fieldsToDrop = fieldsToDropMap.get("fieldsToDrop");
        List<String> fieldsToDropBasedOnName = fieldsToDropMap.get("fieldsToDropBasedOnName");
        ListMultimap<String, String> firstFieldNameToDuplicates = FieldFilter.identifyDuplicateColumns(fields);
        // fieldsToDrop is replaced by the list that also covers duplicate columns, and only this
        // merged list reaches the ranker.
        fieldsToDrop = FieldFilter.dropDuplicates(firstFieldNameToDuplicates, fieldsToDrop, fieldsToDropBasedOnName);

        return FieldRanker.getRanking(fieldsToDropMap.get("fieldsForNER"), fieldsToDrop, config, fields, events.size());
    }

}
