/*
 * Lifecycle of a policy as carried by PolicyMessage: new, updated or deleted.
 */
package com.splunk.itsi.rule.engine.message;

public enum PolicyState {
    NEW,
    UPDATED,
    DELETED
}
