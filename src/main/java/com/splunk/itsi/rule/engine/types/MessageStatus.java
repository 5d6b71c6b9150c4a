package com.splunk.itsi.rule.engine.types;

/**
 * State of a request handled by a worker actor, as reported in its response message.
 */
public enum MessageStatus {
    PROCESSING, PROCESS_COMPLETED, PROCESS_FAILED
}
