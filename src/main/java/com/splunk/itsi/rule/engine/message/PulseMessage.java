/*
 * A pulse message whose getData always returns null. It has one mutable flag, false by default,
 * that marks it as a policy-check pulse, and toString prints that flag with the message id.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

public class PulseMessage extends AbstractMessage<Object> {

    boolean isPolicyCheckPulse = false;

    public boolean isPolicyCheckPulse() {
        return isPolicyCheckPulse;
    }

    public void setPolicyCheckPulse(boolean policyCheckPulse) {
        isPolicyCheckPulse = policyCheckPulse;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public String toString() {
        return String.format("PulseMessage( %s=%s , isPolicyCheckPulse=%s)", "msgId", getMessageId(),isPolicyCheckPulse);
    }
}
