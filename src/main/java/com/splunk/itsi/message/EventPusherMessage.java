/*
 * Message whose data is a list of event strings, kept by reference and returned by getData, with
 * its ID from AbstractMessage.
 */
package com.splunk.itsi.message;

import java.util.List;

/**
 * Message for EventPusher module
 */
public class EventPusherMessage extends AbstractMessage<List<String>> {

    private final List<String> events;

    public EventPusherMessage(List<String> events) {
        this.events = events;
    }

    @Override
    public List<String> getData() {
        return events;
    }
}
