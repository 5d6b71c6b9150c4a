/*
 * Message without payload whose receipt makes ResilienceManagerActor arm its first backfill timer;
 * toString shows only the message id.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.messages;

import com.splunk.itsi.message.AbstractMessage;

public class ResilienceManagerInitializeMessage extends AbstractMessage<Object>{
	@Override public Object getData() { return null; }
	@Override public String toString() { return String.format("ResilienceManagerInitializeMessage( %s=%s )", "msgId", getMessageId()); }
}
