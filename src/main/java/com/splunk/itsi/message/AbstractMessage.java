/*
 * Base for messages: each instance takes an ID from LogHelper.generateRandomId(6) when created,
 * and getData returns null unless a subclass overrides it.
 */
package com.splunk.itsi.message;

import com.splunk.itsi.kvlogging.LogHelper;

public abstract class AbstractMessage<E> implements Message<E> {
    private String MessageId = LogHelper.generateRandomId(6);

    @Override
    public E getData() {
        return null;
    }

    @Override
    public String getMessageId() {
        return MessageId;
    }

    @Override
    public String toString() {
        return String.format("Message( %s=%s )", "msgId", MessageId);
    }
}
