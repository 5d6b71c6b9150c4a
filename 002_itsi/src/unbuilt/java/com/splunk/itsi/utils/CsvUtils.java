/*
 * Turns search result chunks into validated event lists and turns lists of maps into CSV text.
 * getNextEventFromRaw reads one record from a chunk, keeping the required columns and merging the
 * parsed _raw JSON through doRawProcessing. convertChunkBodyToEventList repeats this until it has
 * enough valid events or the chunk is finished, drops records that fail validateRequiredFields,
 * and sorts by _time unless that feature is disabled. convertMapListToString writes CSV under a
 * header taken from the first map, and getMaxElementsInChunk uses it to shrink a list until its
 * CSV fits a byte budget.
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
  private static final String[] requiredEventField = {"event_id", "_time", "source", "sourcetype"};
  private static final String[] optionalFields = {"title", "owner",
          "description", "severity", "status"};
  private static final Logger LOGGER = LogManager.getLogger(CsvUtils.class.getName());
  /**
   * One shared mapper serves every call of getNextEventFromRaw.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Validate the event is valid or not.
   */
  private static boolean validateRequiredFields(Map<String, String> event) {
    // A null or empty map fails at once, with nothing logged.
    if (null == event || 0 == event.size()) {
      return false;
    }

    boolean isValid = true;
    List<String> missedRequiredFields = new ArrayList<String>();
    List<String> missedOptionalFields = new ArrayList<String>();
    // Iterate through required field to detect field like event_id, _time, source, sourcetype.
    for (String field : requiredEventField) {
      if (null == event.get(field) ||
          event.get(field).isEmpty()) {
        missedRequiredFields.add(field);
        isValid = false;
      }
    }

    // Iterate through optional fields to warn if any of the field is empty and will not be able to display
    // correct info in episode review.
    for (String field : optionalFields) {
      if (null == event.get(field) || event.get(field).isEmpty()) {
        missedOptionalFields.add(field);
      }
    }

    // The error is logged together with the missing optional fields, so one line shows everything
    // absent from a rejected event.
    if (!isValid) {
      // raise error if we are missing any of the event fields, and skipping that event.
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ValidateRequiredFields",
          "Status", "EventValidationFailed", "EventId", event != null ? event.get("event_id") :
              null, "MissedRequiredFields", missedRequiredFields, "MissedOptionalFields", missedOptionalFields,
          "FunctionMessage", "Required fields does not exist in the event."));
    } else if (missedOptionalFields.size() > 0) {
      // raise warning if optional fields are missing but still validation passed.
      LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "ValidateRequiredFields",
          "Status", "EventValidationPassed", "EventId", event != null ?
              event.get("event_id") : null, "MissedOptionalFields", missedOptionalFields,
          "FunctionMessage", "Optional fields does not exist in the event. " +
              "The episode UI might show incorrect values for this event."));
    } else if (LOGGER.isDebugEnabled()) {
      // raise debug if we are able to validate all required and optional fields.
      LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName",
          "ValidateRequiredFields", "Status",
          "EventValidationPassed", "EventId", event != null ?
              event.get("event_id") : null));
    }
    return isValid;
  }

  /**
   * Convert dynamic chunk to map of key:value pair.
   */
  public static Map<String, String> getNextEventFromRaw(Chunk chunk, Set<String> fieldWhiteList)
          throws IOException {
    List<String> keys = chunk.getKeys();
    Map<String, String> event = new HashMap<>();
    // iterating through each key for parsing _raw
    for (String key : keys) {
      // Exactly one field is read per key, in key order, so one pass of this loop consumes one
      // whole record; the field order must match the key order.
      String field = chunk.getNextField();
      // removing extra quotes added.
      if (field.startsWith("\"") && field.endsWith("\"")) {
        // Only one pair of surrounding quotes is removed, for example "\"abc\"" becomes abc, and
        // inner quotes are kept.
        field = field.substring(1, field.length() - 1);
      }
      //copying required fields into the event
      if (Arrays.asList(requiredEventField).contains(key)) {
        // Required columns go in first; when _raw comes later in the key order, its keys overwrite
        // these same names through putAll.
        event.put(key, field);
      }
      //object mapping the entire json stored in _raw
      if (key.equalsIgnoreCase("_raw")) {
        // if error then skipping
        if (!doRawProcessing(fieldWhiteList, field, objectMapper, event)) {
          // A bad _raw turns the whole record into null, and validateRequiredFields then rejects
          // it.
          return null;
        }
      }
    }
    return event;
  }

  /**
   * Processing the raw field
   */
  public static boolean doRawProcessing(Set<String> fieldWhiteList, String field,
                                        ObjectMapper objectMapper,
                                        Map<String, String> event)
          throws NullPointerException {
    Map<String, String> rawEvent;
    try {
      // Any parse failure, including input that is not a JSON object, is caught below, and the
      // method returns false.
      rawEvent = objectMapper.readValue(field, new TypeReference<Map<String, String>>() {
      });

    } catch (Exception e) {
      LOGGER.error("JSON parsing of raw field={} failed with the following error, " +
          "so skipping event: ", field, e);
      return false;
    }
    // With no whitelist, every raw key is copied; with a null event map, nothing is copied but
    // true is still returned.
    if (fieldWhiteList == null && event != null) {
      event.putAll(rawEvent);
    } else if (null != fieldWhiteList && event != null) {
      // The required fields are always kept, whatever the whitelist holds.
      for (int i = 0; i < requiredEventField.length; i++) {
        // The required names are added to the caller's own set, so that set must accept adds and
        // will still hold them after the call.
        fieldWhiteList.add(requiredEventField[i]);
      }
      // Removing keys from the keySet view also removes those entries from rawEvent, so with a
      // whitelist of {severity} only severity and the four required fields survive.
      rawEvent.keySet().retainAll(fieldWhiteList);
      event.putAll(rawEvent);
    }
    return true;
  }

  /**
   * Convert the resultset from the search into list of events.
   */
  public static List<Event> convertChunkBodyToEventList(Chunk chunk, int numEventsToReturn,
                                                        Set<String> fieldWhiteList)
          throws IOException {
    // A missing stream gives null rather than an empty list, so callers must check for both.
    if (chunk.getInputStream() == null) {
      return null;
    }
    List<Event> events = new ArrayList<>();
    // Rejected records do not count toward the limit, so reading goes on past them; a limit of
    // zero or less returns an empty list without reading.
    while (events.size() < numEventsToReturn) {
      Map<String, String> event = getNextEventFromRaw(chunk, fieldWhiteList);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(LogHelper.GenerateLogMessage("EventId", event != null ?
                event.get("event_id") : null, "Status",
            "EventReceived"));
      }
      // validating the required fields of event and if its valid then adding it into the list.
      if (validateRequiredFields(event)) {
        events.add(new Event(event));
      }
      // This check comes after validation, so the last record of the chunk is still added when it
      // is valid.
      if (chunk.isChunkReadingFinished()) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("EventId={},eventNumber={},Status={}",
              event != null ? event.get("event_id") : null, events.size(), "EventReceived");
        }
        break;
      }
    }
    // sorting the list in ascending order based on time whenever enabled by the config.
    try {
      // Events are sorted in place, ascending by _time read as a double, so "100.5" comes before
      // "101". If sorting throws, the error is logged and the events are still returned.
      if (!FeatureToggles.isFeatureDisabled(FeatureNames.SORT_NOTABLE_EVENTS)) {
        events.sort(new Comparator<Event>() {
          @Override
          public int compare(Event e1, Event e2) {
            double e1Time = Double.parseDouble((String) e1.getEvent().get("_time"));
            double e2Time = Double.parseDouble((String) e2.getEvent().get("_time"));
            return Double.compare(e1Time, e2Time);
          }
        });
      }
    } catch (Exception e) {
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ConvertChunkBodyToEventList",
          "Status", "Skipped", "FunctionMessage", "Error while sorting notable" +
              " events", "StackTrace", Throwables.getStackTraceAsString(e)));
    }
    return events;
  }

  public static List<Event> convertChunkBodyToEventList(Chunk chunk, int numEventsToReturn)
          throws IOException {
    // Passing no whitelist keeps every key found in _raw.
    return convertChunkBodyToEventList(chunk, numEventsToReturn, null);
  }

  public static String convertMapListToString(List<Map<String, Object>> listOfData) {
    if (listOfData == null || listOfData.size() == 0) {
      LOGGER.warn("List of data is either empty or null.");
      return null;
    }

    // The header follows the first map's key order, and every row is printed from its own values()
    // order, so all maps need the same keys in the same order for the columns to line up.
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
        csvPrinter.printRecord(data.values());
      }
      // Closing the printer flushes its buffered output into the writer before the writer's text
      // is read.
      csvPrinter.close();
      stringWriter.flush();
      stringWriter.close();
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("Successfully converted map to CSV format.");
      }
      return stringWriter.toString();
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    } catch (OutOfMemoryError e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Returns how many leading rows fit in maxChunkByteSize as CSV by dividing the size by 2, then
   * 3, then 4, and so on after each pass that is too large; 100 rows that never fit go 100, 50,
   * 16, 4, then 0. A size of 1 is returned without checking, an empty list gives 0, and a failed
   * conversion gives 0.
   */
  public static int getMaxElementsInChunk(List<Map<String, Object>> listOfData, long maxChunkByteSize) {

    int dataListSize = listOfData.size();
    int count = 1;
    while (dataListSize > 1) {
      // The prefix is copied, and listOfData is replaced by it, so each later pass slices the
      // already shortened list; this works because the new size is always smaller.
      listOfData = new ArrayList<Map<String, Object>>(listOfData.subList(0, dataListSize));
      String result = CsvUtils.convertMapListToString(listOfData);
      if (result == null) {
        return 0;
      }

      // The size is measured in bytes of the platform default charset, not in characters.
      if (result.getBytes().length <= maxChunkByteSize) {
        break;
      }
      dataListSize /= ++count;
    }

    return dataListSize;
  }
}
