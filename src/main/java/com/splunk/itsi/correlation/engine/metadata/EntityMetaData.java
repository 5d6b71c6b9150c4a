/*
 * Keeps entity fields as a string-to-string map behind the MetaData interface and adds lookup by a
 * single key. setMetaData adopts the caller's map, so a later addMetaData writes into it.
 */
package com.splunk.itsi.correlation.engine.metadata;

import java.util.HashMap;

public class EntityMetaData implements MetaData<HashMap<String, String>> {
    private HashMap<String, String> entityMetaData = new HashMap<>();

    @Override
    public void setMetaData(HashMap<String, String> metaData) {
        this.entityMetaData = metaData;
    }

    public void addMetaData(String key, String value) {
        this.entityMetaData.put(key, value);
    }

    @Override
    public HashMap<String, String> getMetaData() {
        return this.entityMetaData;
    }

    /**
     * Yields null for a key that was never added, as HashMap.get does.
     */
    public String getMetaData(String key) {
        return this.entityMetaData.get(key);
    }

    @Override
    public String toString() {
        return "EntityMetaData{" +
                "entityMetaData=" + entityMetaData +
                '}';
    }
}
