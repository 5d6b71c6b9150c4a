/*
 * Wraps a single event as a message, with a flag marking it as restored. Both constructors reject
 * a null event with IllegalArgumentException; the one-argument form sets the flag false, while the
 * two-argument form accepts a null flag.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.Message;

public class EventMessage  implements Message<Event>{

    private final Event event;

    private Boolean restoredEvent;

    public EventMessage(Event event) {
        this(event, Boolean.FALSE);
    }

    public EventMessage(Event event, Boolean restoredEvent) {
        if (event == null){
            throw new IllegalArgumentException("Event can't be null.");
        }
        this.event = event;
        this.restoredEvent = restoredEvent;
    }

    @Override
    public Event getData() {
        return event;
    }

    public Boolean isRestoredEvent() {
        return restoredEvent;
    }
}
