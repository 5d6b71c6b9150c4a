package com.splunk.itsi.correlation.engine.utils;

/**
 * A text factor: the value an event holds for one text field.
 */
public class TextFactorValue implements FactorValue {
    private final String key;
    private final String value;

    public TextFactorValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
