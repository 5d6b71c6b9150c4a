// Stand-in for the host SDK's ResultsReaderJson: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads JSON search results {"results":[{field: value, ...}, ...]}. An array value is joined
 * with ","; other non-text values come as their JSON text; null values are left out.
 */
public class ResultsReaderJson {
    private final Iterator<JsonNode> results;

    public ResultsReaderJson(InputStream stream) throws IOException {
        JsonNode root = new ObjectMapper().readTree(stream);
        JsonNode array = root == null ? null : root.get("results");
        results = array != null && array.isArray() ? array.elements() : Collections.emptyIterator();
    }

    /** The next result, or null after the last. */
    public Event getNextEvent() throws IOException {
        if (!results.hasNext()) {
            return null;
        }
        Event event = new Event();
        for (Map.Entry<String, JsonNode> field : results.next().properties()) {
            JsonNode value = field.getValue();
            if (value.isArray()) {
                StringBuilder joined = new StringBuilder();
                for (JsonNode one : value) {
                    joined.append(joined.length() > 0 ? "," : "").append(text(one));
                }
                event.put(field.getKey(), joined.toString());
            } else if (!value.isNull()) {
                event.put(field.getKey(), text(value));
            }
        }
        return event;
    }

    private static String text(JsonNode node) {
        return node.isValueNode() ? node.asText() : node.toString();
    }
}
