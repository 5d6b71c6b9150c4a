package com.splunk.itsi.search.chunk;

/**
 * Search types a command may announce in its getinfo reply; toString gives the protocol word.
 */
public enum SearchType {
    EVENTS, REPORTING, STATEFUL, STREAMING;

    @Override
    public String toString() { return name().toLowerCase(); }
}
