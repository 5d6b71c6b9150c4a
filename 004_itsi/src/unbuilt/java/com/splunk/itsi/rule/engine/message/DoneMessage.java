/*
 * Message carrying a text and a completion flag; getData returns the text and isDone the flag,
 * both fixed at construction.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;

public class DoneMessage implements Message<String> {

    private String message;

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
}
