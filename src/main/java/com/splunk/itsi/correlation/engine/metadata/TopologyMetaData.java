/*
 * Maps each topology key to a set of string values, so values can build up per key behind the
 * MetaData interface.
 */
package com.splunk.itsi.correlation.engine.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TopologyMetaData implements MetaData<HashMap<String, Set<String>>> {

    private HashMap<String, Set<String>> topologyMetaData = new HashMap<>();

    @Override
    public void setMetaData(HashMap<String, Set<String>> metaData) {
        this.topologyMetaData = metaData;
    }

    /**
     * Stores topoInfo by reference only when the key is new. For an existing key the current set
     * stays and topoInfo is not merged in. For a new key, later value adds land in the caller's
     * set.
     */
    public void addMetaData(String key, Set<String> topoInfo) {
        Set<String> metadata;
        if (!this.topologyMetaData.containsKey(key))
            metadata = topoInfo;
        else
            metadata = this.topologyMetaData.get(key);

        this.topologyMetaData.put(key, metadata);
    }

    /**
     * Creates the set on first use, and duplicates collapse: adding x, x, y under "a" leaves {x,
     * y}.
     */
    public void addMetaData(String key, String value) {
        Set<String> metadata;
        if (!this.topologyMetaData.containsKey(key))
            metadata = new HashSet<>();
        else
            metadata = this.topologyMetaData.get(key);

        metadata.add(value);
        this.topologyMetaData.put(key, metadata);
    }

    @Override
    public HashMap<String, Set<String>> getMetaData() {
        return this.topologyMetaData;
    }

    public Set<String> getMetaData(String key) {
        return this.topologyMetaData.get(key);
    }

    @Override
    public String toString() {
        return "TopologyMetaData{" +
                "topologyMetaData=" + topologyMetaData +
                '}';
    }
}
