/*
 * A schedule message carrying a policy key alongside the inherited actor instance id. The key is
 * fixed at construction, exposed by getPolicyKey, and printed as PolicyId in toString.
 */
package com.splunk.itsi.rule.engine.message;

public class PolicyRulesCheckScheduleMessage extends ScheduleMessage {

    private String policyKey;
    
    public PolicyRulesCheckScheduleMessage(String policyKey, String actorInstanceId) {
        super(actorInstanceId);
        this.policyKey = policyKey;
    }
    
    public String getPolicyKey() {
        return policyKey;
    }
    
    @Override
    public String toString() {
        return String.format("PolicyRulesCheckScheduleMessage( %s=%s, %s=%s, %s=%s )",
                               "PolicyId", policyKey, "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : "");
    }
}
