/*
 * Holds event-management arguments as a key/value map, built either directly or by splitting raw
 * argument strings. It looks up a named argument and splits its value into a list. When built from
 * strings with a null or empty separator or list, the map stays null, and later lookups return
 * null.
 */
package com.splunk.itsi.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventManagementArg {

    private static final Logger LOGGER = LogManager.getLogger(EventManagementArg.class.getName());

    private Map<String, String> eventMngArgs = null;

    public EventManagementArg(Map<String, String> eventMngArgs) {
        this.eventMngArgs = eventMngArgs;
    }

    public EventManagementArg(List<String> splunkArgs, String splitString, int splitLimit) {
        if (splitString != null && !splitString.isEmpty() && splunkArgs != null && !splunkArgs.isEmpty()) {
            this.eventMngArgs = new HashMap<>();
            for (String arg : splunkArgs) {
                if (arg != null && !arg.trim().isEmpty()) {
                    // The separator is a regex, and the limit caps the pieces. With "=" and limit
                    // 2, "a=b=c" gives key a and value b=c, while an arg with no separator is
                    // skipped. A repeated key keeps the last value.
                    final String[] tokens = arg.trim().split(splitString, splitLimit);
                    if (tokens != null && tokens.length >= 2) {
                        LOGGER.debug("Extracted arguments: key={}, value={}.", tokens[0], tokens[1]);
                        eventMngArgs.put(tokens[0], tokens[1]);
                    }
                }
            }
        }
    }

    public Map<String, String> getEventMngArgs() {
        return eventMngArgs;
    }

    public String[] getEventMngArgValue(String fieldName, String splitString) {
        String[] listOfFieldValue = null;
        // Returns null when the map, the key or its value is missing or empty. Otherwise it trims
        // and regex-splits the value, so "x,y" with "," gives [x, y].
        if (null != this.getEventMngArgs() && null != this.getEventMngArgs().get(fieldName) && !this.getEventMngArgs().get(fieldName).isEmpty()) {
            listOfFieldValue = this.getEventMngArgs().get(fieldName).trim().split(splitString);
        }
        return listOfFieldValue;
    }
}
