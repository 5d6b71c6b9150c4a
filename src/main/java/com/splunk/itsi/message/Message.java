package com.splunk.itsi.message;

/**
 * E is the payload type that getData returns.
 */
public interface Message<E> {
    /**
     * Returns message data.
     *
     * @return message data
     */
    E getData();


    /**
     * Returns message's ID.
     *
     * @return id of the message
     */
    String getMessageId();
}
