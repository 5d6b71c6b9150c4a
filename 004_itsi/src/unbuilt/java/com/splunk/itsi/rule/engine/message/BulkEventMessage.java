/*
 * Wraps a list of events as one message, with a flag marking them as restored. The one-argument
 * constructor sets the flag to false; the two-argument one stores whatever it gets, null included.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.Message;

import java.util.List;

public class BulkEventMessage  implements Message<List<Event>> {

    private final List<Event> events;

    private Boolean restoredEvents;

    public BulkEventMessage(List<Event> events) {
        this(events, Boolean.FALSE);
    }

    public BulkEventMessage(List<Event> events, Boolean restoredEvents) {
        this.events = events;
        this.restoredEvents = restoredEvents;
    }

    @Override
    public List<Event> getData() {
        return events;
    }

    public Boolean isRestoredEvents() {
        return restoredEvents;
    }
}
