/*
 * Turns chunked search results into validated Event objects and turns lists of maps back into CSV
 * text. For each event, one field per key is read from the chunk, surrounding quotes are stripped,
 * and only the required columns are kept. The _raw column is parsed as JSON and merged in,
 * optionally filtered by a whitelist. Events missing any required field are dropped, and the rest
 * are sorted by _time unless the SORT_NOTABLE_EVENTS feature is disabled. getMaxElementsInChunk
 * repeatedly renders shrinking prefixes of a list as CSV until the output fits a byte limit.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.search.chunk.Chunk;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvUtils {
    /**
     * An event lacking any of these is rejected. Missing optional fields only produce a warning,
     * because the event can still be processed.
     */
    private static final String[] requiredEventField = {"event_id", "_time", "source", "sourcetype", "host"};
    private static final String[] optionalFields = {"title", "owner", "description", "severity", "status"};

    private static final Logger LOGGER = LogManager.getLogger(CsvUtils.class.getName());
    private static ObjectMapper objectMapper = new ObjectMapper();

    private static boolean validateRequiredFields(final Map<String, String> event) {
        // A null or empty map is invalid and logs nothing, which also covers the null that
        // getNextEventFromRaw returns when _raw fails to parse.
        if (null != event && 0 != event.size()) {
            boolean isValid = true;

            List<String> missedRequiredFields = new ArrayList<>();
            List<String> missedOptionalFields = new ArrayList<>();

            for (String field : requiredEventField) {
                // Empty strings count as missing, the same as absent keys or null values.
                if (null == event.get(field) || event.get(field).isEmpty()) {
                    missedRequiredFields.add(field);
                    isValid = false;
                }
            }

            for (String field : optionalFields) {
                if (null == event.get(field) || event.get(field).isEmpty()) {
                    missedOptionalFields.add(field);
                }
            }

            // Missing some required fields, so it can't be processed
            if (!isValid) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ValidateRequiredFields", "Status", "EventValidationFailed",
                        "EventId", event != null ? event.get("event_id") : null, "MissedRequiredFields", missedRequiredFields,
                        "MissedOptionalFields", missedOptionalFields, "FunctionMessage", "Required fields does not exist in the event."));
            }
            // has all required fields, but missing some optional fields. So, it can be processed.
            else if (missedOptionalFields.size() > 0) {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "ValidateRequiredFields", "Status", "EventValidationPassed",
                        "EventId", event != null ? event.get("event_id") : null, "MissedOptionalFields", missedOptionalFields,
                        "FunctionMessage", "Optional fields does not exist in the event. The episode UI might show incorrect values for this event."));
            }
            // all fields exist
            else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "ValidateRequiredFields", "Status", "EventValidationPassed",
                            "EventId", event != null ? event.get("event_id") : null));
                }
            }

            return isValid;
        }
        return false;
    }

    public static Map<String, String> getNextEventFromRaw(final Chunk chunk, final Set<String> fieldWhiteList) throws IOException {
        final List<String> keys = chunk.getKeys();
        Map<String, String> event = new HashMap<String, String>();
        boolean rawParsed = true;

        for (String key : keys) {
            // Reads exactly one field per key in order, so the key list and the chunk's column
            // layout must line up.
            String field = chunk.getNextField();
            // Removes one pair of enclosing quotes, so "abc" becomes abc; a value quoted on one
            // side only is left as is.
            if (field.startsWith("\"") && field.endsWith("\"")) {
                field = field.substring(1, field.length() - 1);
            }

            // Only required columns are copied from the row; every other field reaches the event
            // solely through the _raw JSON.
            if (Arrays.asList(requiredEventField).contains(key)) {
                event.put(key, field);
            }

            // Later keys win: whichever of a column or the _raw JSON is processed later sets a
            // field they share. A failed parse marks the whole event as unusable.
            if (key.equalsIgnoreCase("_raw") && !doRawProcessing(fieldWhiteList, field, objectMapper, event)) {
                rawParsed = false;
            }
        }
        return rawParsed ? event : null;

    }

    /**
     * Processes the raw data.
     */
    public static boolean doRawProcessing(Set<String> fieldWhiteList, String field, ObjectMapper objectMapper, Map<String, String> event) throws NullPointerException{
        Map<String, String> rawEvent;
        try {
            rawEvent = objectMapper.readValue(field, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {
            LOGGER.error("JSON parsing of raw field={} failed with the following error, so skipping event: ", field, e);
            return false;
        }
        // do not apply whitelist on _raw
        if (fieldWhiteList == null && event != null) {
            event.putAll(rawEvent);
            // apply whitelist on _raw
        } else if (null != fieldWhiteList && event != null) {
            // Adds the required field names into the caller's whitelist set itself, so that set
            // must be mutable, and keeps those fields alongside the whitelisted ones. For example,
            // whitelist {severity} with _raw {"severity":"high","x":"1"} merges only severity.
            for (int i = 0; i < requiredEventField.length; i++) {
                fieldWhiteList.add(requiredEventField[i]);
            }
            rawEvent.keySet().retainAll(fieldWhiteList);
            event.putAll(rawEvent);
        }
        return true;
    }

    public static List<Event> convertChunkBodyToEventList(final Chunk chunk, final int numEventsToReturn, final Set<String> fieldWhiteList) throws IOException {

        // Returns null rather than an empty list when the chunk has no stream, so callers must
        // tell the two cases apart.
        if (chunk.getInputStream() == null) {
            return null;
        }

        List<Event> events = new ArrayList<Event>();
        // Counts only events that pass validation, so invalid rows are read and discarded without
        // using up the quota. A zero or negative count returns an empty list without reading.
        while (events.size() < numEventsToReturn) {

            Map<String, String> event = CsvUtils.getNextEventFromRaw(chunk, fieldWhiteList);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("EventId", event != null ? event.get("event_id") : null,
                        "Status", "EventReceived"));
            }
            if (validateRequiredFields(event)) {
                events.add(new Event(event));
            }
            // Stops at the chunk's end even if fewer than numEventsToReturn valid events were
            // found.
            if (chunk.isChunkReadingFinished()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("EventId={},eventNumber={},Status={}", event != null ? event.get("event_id") : null,
                            events.size(), "EventReceived");
                }
                break;
            }
        }
        // Sort by _time
        try {
            if (!FeatureToggles.isFeatureDisabled(FeatureNames.SORT_NOTABLE_EVENTS)) {
                events.sort(new Comparator<Event>() {
                    @Override
                    public int compare(final Event e1, final Event e2) {
                        // Every kept event has a non-empty _time, but a non-numeric one makes
                        // parseDouble throw. That lands in the catch below, which logs it and
                        // still returns the events.
                        double e1Time = Double.parseDouble(e1.getEvent().get("_time"));
                        double e2Time = Double.parseDouble(e2.getEvent().get("_time"));
                        return Double.compare(e1Time, e2Time);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ConvertChunkBodyToEventList", "Status", "Skipped",
                    "FunctionMessage", "Error while sorting notable events", "StackTrace", Throwables.getStackTraceAsString(e)));
        }
        return events;
    }

    public static List<Event> convertChunkBodyToEventList(Chunk chunk, int numEventsToReturn) throws IOException {
        return convertChunkBodyToEventList(chunk, numEventsToReturn, null);
    }

    public static String convertMapListToString(List<Map<String, Object>> listOfData) {
        if (listOfData == null || listOfData.size() == 0) {
            LOGGER.warn("List of data is either empty or null.");
            return null;
        }
        // The header order comes from the first map's key iteration. Each row writes its own
        // values() in that map's order, so rows need the same keys in the same order to line up
        // under the header.
        String[] header = new String[listOfData.get(0).keySet().size()];
        int index = 0;
        for (String key : listOfData.get(0).keySet()) {
            header[index] = key;
            index++;

        }
        CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader(header);
        StringWriter stringWriter = new StringWriter();

        try {
            CSVPrinter csvPrinter = new CSVPrinter(stringWriter, csvFormat);
            for (Map<String, Object> data : listOfData) {
                // Rows are buffered in memory. IO errors, runtime errors and running out of memory
                // are each logged and turned into a null result.
                csvPrinter.printRecord(data.values());
            }
            csvPrinter.close();
            stringWriter.flush();
            stringWriter.close();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Successfully converted map to CSV format.");
            }
            return stringWriter.toString();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }catch(OutOfMemoryError e){
            LOGGER.error(e.getMessage(), e);
            return null;
        } catch(RuntimeException e){
            LOGGER.error(e.getMessage(), e);
            return null;
        }

    }

    public static int getMaxElementsInChunk(List<Map<String, Object>> listOfData, long maxChunkByteSize) {

        int dataListSize = listOfData.size();
        int count = 1;
        // A list of zero or one element returns its own size without rendering; otherwise the
        // whole list is tried first.
        while (dataListSize > 1) {
            listOfData = new ArrayList<>(listOfData.subList(0, dataListSize));
            String result = convertMapListToString(listOfData);
            if (result == null) {
                return 0;
            }
            // stop once the CSV of the sublist fits into the chunk
            if (result.getBytes().length <= maxChunkByteSize) {
                break;
            }
            // The divisor grows each round. For 100 elements that doesn't fit, the tries go 100,
            // 100/2=50, 50/3=16, 16/4=4, 4/5=0, and the loop exits at 0 or when a prefix fits.
            dataListSize /= ++count;

        }
        // A conversion failure inside the loop returns 0 instead of a size.
        return dataListSize;
    }
}
