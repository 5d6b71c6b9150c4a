/*
 * Holds a raw field map as its payload and, at construction, builds an Event by parsing the text
 * stored under the _raw key. getData returns the original map, while toString prints the parsed
 * event instead.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.correlation.engine.utils.Conversions;
import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.message.Event;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviewEventMessage extends AbstractMessage<Map<String, Object>> {
    private Map<String, Object> data;
    private Event event;
    private static final Logger LOGGER = LogManager.getLogger(PreviewEventMessage.class.getName());

    public PreviewEventMessage(Map<String, Object> data) {
        this.data = data;
        
        // Build the event from the raw JSON text
        try {
            // Any failure is caught and logged, leaving event null so toString prints event=null.
            // That includes a null map, a missing _raw key that throws NullPointerException, or
            // text that cannot be parsed.
            event = new Event(Conversions.convertTextFieldToMap(data.get("_raw").toString()));
        } catch (Exception e) {
            LOGGER.error("Cannot parse the JSON string from raw data:", e);
        }
        
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PreviewEventMessage(");
        buf.append("event=").append(event).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(")");
        return buf.toString();
    }
}
