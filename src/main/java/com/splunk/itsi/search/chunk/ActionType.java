package com.splunk.itsi.search.chunk;

/**
 * Actions the host sends in a chunk's metadata; toString gives the protocol word.
 */
public enum ActionType {
    GET_INFO("getinfo"), EXECUTE("execute");

    private final String action;

    ActionType(String action) { this.action = action; }

    @Override
    public String toString() { return this.action; }
}
