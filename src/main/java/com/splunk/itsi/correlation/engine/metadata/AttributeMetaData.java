/*
 * Holds string key/value attributes in a map behind the MetaData interface. addMetaData puts
 * single entries, while setMetaData swaps in the caller's map, so later additions write into that
 * map.
 */
package com.splunk.itsi.correlation.engine.metadata;

import java.util.HashMap;

public class AttributeMetaData implements MetaData<HashMap<String, String>> {
    private HashMap<String, String> attributeMetaData = new HashMap<>();


    @Override
    public void setMetaData(HashMap<String, String> metaData) {
        this.attributeMetaData = metaData;
    }


    public void addMetaData(String key, String value) {
        this.attributeMetaData.put(key, value);
    }

    @Override
    public HashMap<String, String> getMetaData() {
        return this.attributeMetaData;
    }

    @Override
    public String toString() {
        return "AttributeMetaData{" +
                "attributeMetaData=" + attributeMetaData +
                '}';
    }
}
