/*
 * Stores text metadata as string pairs for the MetaData interface. A later put for the same key
 * overwrites the earlier value, and setMetaData replaces the whole map with the caller's instance.
 */
package com.splunk.itsi.correlation.engine.metadata;

import java.util.HashMap;

public class TextMetaData implements MetaData<HashMap<String, String>> {

    private HashMap<String, String> textMetaData = new HashMap<>();

    public void addMetaData(String key, String value) {
        this.textMetaData.put(key, value);
    }


    @Override
    public void setMetaData(HashMap<String, String> metaData) {
        this.textMetaData = metaData;
    }

    @Override
    public HashMap<String, String> getMetaData() {
        return this.textMetaData;
    }

    @Override
    public String toString() {
        return "TextMetaData{" +
                "textMetaData=" + textMetaData +
                '}';
    }
}
