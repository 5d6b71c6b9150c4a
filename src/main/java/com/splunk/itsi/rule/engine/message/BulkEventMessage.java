/*
 * Wraps a list of events as one message payload, with a flag saying whether they were restored.
 * The one-argument constructor passes false for that flag. The toString method reports the list
 * size rather than the events themselves.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.message.Event;

import java.util.List;

public class BulkEventMessage  extends AbstractMessage<List<Event>>  {
    private final List<Event> events;
    private Boolean restoredEvents;

    public BulkEventMessage(List<Event> events) {
        this(events, false);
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
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("BulkEventMessage(");
        // The constructor does not check for null, so a null list makes this size() call throw
        // NullPointerException.
        buf.append("size=").append(events.size());
        buf.append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(", isRestored=").append(restoredEvents).append(")");
        return buf.toString();
     }
}
