/*
 * Pairs a policy with a PolicyState saying whether it is new, updated or deleted; getData returns
 * the policy and getPolicyState the state, neither checked for null.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;
import com.splunk.itsi.rule.engine.message.policy.Policy;

public class PolicyMessage implements Message<Policy> {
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
}
