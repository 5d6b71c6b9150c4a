/*
 * A schedule message that adds a policy key to the actor instance id held by ScheduleMessage. The
 * key is set at construction and has only a getter. The toString method prints it as PolicyId,
 * followed by the message id and aiId.
 */
package com.splunk.itsi.rule.engine.message;

public class PolicyGroupUpdatesKVStoreSyncScheduleMessage extends ScheduleMessage {

    private String policyKey;
    
    public PolicyGroupUpdatesKVStoreSyncScheduleMessage(String policyKey, String actorInstanceId) {
        super(actorInstanceId);
        this.policyKey = policyKey;
    }
    
    public String getPolicyKey() {
        return policyKey;
    }
    
    @Override
    public String toString() {
        return String.format("PolicyGroupUpdatesKVStoreSyncScheduleMessage( %s=%s, %s=%s, %s=%s )",
                               "PolicyId", policyKey, "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : "");
    }
}
