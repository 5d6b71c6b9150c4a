package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

/**
 * A request to process an individual event.
 */
public class EventProcessingRequestMessage extends AbstractMessage<Object> {
    /**
     * Prints only the message id; the request has no fields of its own.
     */
    @Override
    public String toString() {
        return String.format("EventProcessingRequestMessage( %s=%s )", "msgId", getMessageId());
    }
}
