/*
 * Answers an event processing request by pairing the requesting message's id with a processing
 * status. It carries no payload, so getData always returns null. The request id is fixed at
 * construction, while the status can be replaced afterwards.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.rule.engine.types.MessageStatus;

/**
 * Contains status of the processed input.
 */
public class EventProcessingResponseMessage  extends AbstractMessage<Object>  {
    /** The request message id. */
    private String requestMessageId;
    
    /** The processing status. */
    private MessageStatus messageStatus; 
    
    public EventProcessingResponseMessage(String requestMessageId, MessageStatus messageStatus) {
        this.requestMessageId = requestMessageId;
        this.messageStatus = messageStatus;
    }

    public String getRequestMessageId() {
        return requestMessageId;
    }
    
    public MessageStatus getMessageStatus() {
        return messageStatus;
    }
    
    /**
     * Replaces only the status. The request id cannot change, so the response stays tied to the
     * same request.
     */
    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public Object getData() {
        return null;
    }
    
    @Override
    public String toString() {
        return String.format("EventProcessingResponseMessage( requestMessageId=%s,"
                             + "messageStatus=%s, %s=%s )", requestMessageId, messageStatus,
                             "msgId", getMessageId());
    }
}
