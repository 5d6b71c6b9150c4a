/*
 * Adds no fields to ScheduleMessage. It overrides toString to name this type, printing an empty
 * aiId when the actor instance id is null.
 */
package com.splunk.itsi.rule.engine.message;

public class EventProcessingScheduleMessage extends ScheduleMessage {

    public EventProcessingScheduleMessage(String actorInstanceId) {
        super(actorInstanceId);
    }
    
    @Override
    public String toString() {
        return String.format("EventProcessingScheduleMessage( %s=%s, %s=%s )", "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : "");
    }
}
