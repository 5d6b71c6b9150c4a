package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP response JSON object reader
 *
 */
public class HttpResponseReader {

    /**
     * Get json object
     * @param is
     * InputStream must formatted into this format content
     * {
     *     ...
     * }
     * @return map of json object
     * @exception IOException
     */
    public static Map<String, Object> getObject(InputStream is) throws IOException {
        // A new factory and mapper are built on every call, so no parser state is shared between
        // calls.
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        try {
            // The top-level value must be a JSON object; a top-level array or malformed JSON
            // reaches the caller as an IOException from Jackson.
            return mapper.readValue(is, new TypeReference<HashMap<String, Object>>() {});
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Get json array
     * @param is
     * InputStream must formatted into this format content
     * [
     *     {...},
     *     {...},
     *     ...
     * ]
     * @return list of map of json object
     * @exception IOException
     */
    public static List<Map<String, Object>> getObjects(InputStream is) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        try {
            // Each array element must be a JSON object, e.g. [{"a":1},{"b":2}] gives a list of two
            // maps.
            return mapper.readValue(is, new TypeReference<List<Map<String, Object>>>() {});
        } catch (IOException e) {
            throw e;
        }
    }
}
