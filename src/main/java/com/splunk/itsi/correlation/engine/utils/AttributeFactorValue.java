package com.splunk.itsi.correlation.engine.utils;

/**
 * A attribute factor: the value an event holds for one attribute field.
 */
public class AttributeFactorValue implements FactorValue {
    private final String key;
    private final String value;

    public AttributeFactorValue(String key, String value) {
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
