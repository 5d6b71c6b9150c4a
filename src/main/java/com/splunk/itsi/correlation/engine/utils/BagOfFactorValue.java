/*
 * Collects string values per key in two separate bags, text and attributes. Each key maps to a
 * set, so a repeated value is kept once.
 */
package com.splunk.itsi.correlation.engine.utils;

import java.util.HashMap;
import java.util.HashSet;

public class BagOfFactorValue {
    private HashMap<String, HashSet<String>> bagOfText         = new HashMap<String, HashSet<String>>();
    private HashMap<String, HashSet<String>> bagOfAttributes   = new HashMap<String, HashSet<String>>();

    public BagOfFactorValue() {
    }

    public void addTextFactorValue(String key, String value) {
        // When the key exists, the existing set is reused, so adding ("host", "a") twice leaves
        // {"a"} and the put just stores the same set again.
        HashSet<String> values = new HashSet<String>();
        if(bagOfText.containsKey(key)) {
            values = getTextValues(key);
        }
        values.add(value);
        bagOfText.put(key, values);
    }

    public void addAttributeFactorValue(String key, String value) {
        HashSet<String> values = new HashSet<String>();
        if(bagOfAttributes.containsKey(key)) {
            values = getAttributeValues(key);
        }
        values.add(value);
        bagOfAttributes.put(key, values);
    }

    /**
     * Returns the live internal map, so changes a caller makes, and a later deInitialize, show
     * through it.
     */
    public HashMap<String, HashSet<String>> getBagOfText() {
        return bagOfText;
    }

    public HashMap<String, HashSet<String>> getBagOfAttribute() {
        return bagOfAttributes;
    }

    private HashSet<String> getAttributeValues(String key) {
        return bagOfAttributes.get(key);
    }

    private HashSet<String> getTextValues(String key) {
        return bagOfText.get(key);
    }

    /**
     * Empties both bags in place; maps obtained earlier from the getters become empty as well.
     */
    public void deInitialize() {
        bagOfText.clear();;
        bagOfAttributes.clear();;
    }
}
