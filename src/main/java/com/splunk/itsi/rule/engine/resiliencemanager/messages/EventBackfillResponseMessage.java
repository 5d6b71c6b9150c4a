/*
 * Reply from the backfill child that names the request it answers through requestMessageId. On
 * receipt, ResilienceManagerActor lowers its outstanding count and may arm the next timer, using
 * the id only for logging.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.messages;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.rule.engine.types.MessageStatus;

public class EventBackfillResponseMessage extends AbstractMessage<Object> {
	private String requestMessageId;
	private MessageStatus messageStatus;
	
	public EventBackfillResponseMessage(String requestMessageId, MessageStatus messageStatus) { 
		this.requestMessageId = requestMessageId;
		this.messageStatus = messageStatus;
	}
	
	public String getRequestMessageId() { return requestMessageId; }
	public MessageStatus getMessageStatus() { return messageStatus; }
	/**
	 * The status can be changed after construction, and getData returns null because all content
	 * lives in these fields.
	 */
	public void setMessageStatus(MessageStatus messageStatus) { this.messageStatus = messageStatus; }
	@Override public Object getData() { return null; }
	@Override public String toString() { return String.format("EventBackfillResponseMessage( requestMessageId=%s,messageStatus=%s, %s=%s )", requestMessageId, messageStatus, "msgId", getMessageId()); } 
}
