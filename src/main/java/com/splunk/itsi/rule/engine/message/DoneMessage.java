/*
 * Signals completion with a text message and a done flag, both fixed at construction. getData
 * returns the text, isDone returns the flag, and toString prints both along with the message id.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

public class DoneMessage extends AbstractMessage<String> {

    private String message;
    /**
     * This is a primitive, so unlike the Boolean flags on the event messages it can never be null.
     */
    private boolean isDone;

    public DoneMessage(String message, boolean isDone) {
        this.isDone = isDone;
        this.message = message;
    }

    @Override
    public String getData() {
        return message;
    }

    public boolean isDone() {
        return isDone;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DoneMessage(");
        buf.append("message=").append(message).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(", isDone=").append(isDone);
        buf.append(")");
        return buf.toString();
    }
}
