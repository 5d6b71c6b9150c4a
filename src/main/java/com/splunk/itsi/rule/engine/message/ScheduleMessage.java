/*
 * Abstract base for schedule messages that stores an actor instance id and returns null from
 * getData. Its toString prints an empty aiId when that id is null rather than the word null.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

public abstract class ScheduleMessage extends AbstractMessage<Object> {

    private String actorInstanceId;
    
    public ScheduleMessage(String actorInstanceId) {
        this.actorInstanceId = actorInstanceId;
    }
    
    public String getActorInstanceId() {
        return actorInstanceId;
    }
    
    @Override
    public Object getData() {
        return null;
    }
    
    @Override
    public String toString() {
        return String.format("ScheduleMessage( %s=%s, %s=%s )", "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : "");
    }

}
