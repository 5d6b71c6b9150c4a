/*
 * Pairs a policy with a PolicyState, both final and set at construction. getData returns the
 * policy and getPolicyState returns the state. The toString method prints both with the message
 * id. Neither argument is checked for null.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;

public class PolicyMessage extends AbstractMessage<Policy> {

    private final PolicyState policyState;

    private final Policy policy;

    public PolicyMessage(PolicyState state, Policy policy) {
        this.policyState = state;
        this.policy = policy;
    }

    @Override
    public Policy getData() {
        return policy;
    }

    public PolicyState getPolicyState() {
        return policyState;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PolicyMessage(");
        buf.append("policy=").append(policy).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(", policyState=").append(policyState);
        buf.append(")");
        return buf.toString();
    }
}
