/*
 * Wraps one event as a message payload, together with a restored flag. The one-argument
 * constructor passes false for that flag, and both constructors go through the null check below.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.message.Event;

public class EventMessage extends AbstractMessage<Event> {
    private final Event event;
    private Boolean restoredEvent;

    public EventMessage(Event event) {
        this(event, false);
    }

    public EventMessage(Event event, Boolean restoredEvent) {
        // Rejecting a null event here lets getData, getEventId and toString rely on a present
        // event for every instance.
        if (event == null) { 
            throw new IllegalArgumentException("Event can't be null.");
        }
        
        this.event = event;
        this.restoredEvent = restoredEvent;
    }

    @Override
    public Event getData() {
        return event;
    }
    
    public String getEventId() {
    	// The constructor guarantees the event is present, so this returns the wrapped event's own
    	// id.
    	return event != null ? event.getEventId() : null;
    }
    
    public Boolean isRestoredEvent() {
        return restoredEvent;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("EventMessage(");
        buf.append("event=").append(event).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(", IsRestoredEvent=").append(restoredEvent).append(")");
        return buf.toString();
    }
}
