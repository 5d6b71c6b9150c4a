/*
 * Wraps a string map for one event; the ID is read from its "event_id" entry, which toString also
 * prints, and the map is stored and returned uncopied.
 */
package com.splunk.itsi.message;

import java.util.Map;

public class Event {

    private final Map<String, String> event;

    public Event(Map<String, String> event) {
        this.event = event;
    }

    public Map<String, String> getEvent() {
        return event;
    }


    public String getEventId() {
        return event.get("event_id");
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Event(EventId=")
                .append(event.get("event_id"))
                .append(")");

        return buf.toString();
    }

}
