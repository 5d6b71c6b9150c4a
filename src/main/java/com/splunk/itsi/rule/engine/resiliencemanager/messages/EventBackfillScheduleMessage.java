/*
 * Timer tick that ResilienceManagerActor sends itself, carrying the sender's instance id; toString
 * prints an empty string when that id is null.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.messages;

import com.splunk.itsi.rule.engine.message.ScheduleMessage;

public class EventBackfillScheduleMessage extends ScheduleMessage {
	public EventBackfillScheduleMessage(String actorInstanceId) { super(actorInstanceId); }
	@Override 
	public String toString() { return String.format("EventBackfillScheduleMessage( %s=%s, %s=%s )", "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : ""); } 
}
