/*
 * Turns a JSON body read from a stream into plain Java maps, or a list of maps, building a new
 * Jackson mapper on each call.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponseReader {

    /**
     * Needs a top-level JSON object; an array or malformed input makes readValue throw
     * IOException.
     */
    public static Map<String, Object>  getObject(InputStream is ) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        try {
            // The anonymous subclass keeps the generic type at runtime so Jackson fills a HashMap
            // rather than guessing the type.
            TypeReference<HashMap<String, Object>> typeReference = new TypeReference<HashMap<String, Object>>() {};
            return mapper.readValue(is, typeReference);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Needs a top-level JSON array of objects, giving one map per element in document order.
     */
    public static List<Map<String, Object>> getObjects(InputStream is ) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        try {
            TypeReference<List<Map<String, Object>>> typeReference = new TypeReference<List<Map<String, Object>>>() {};
            return mapper.readValue(is, typeReference);
        } catch (IOException e) {
            throw e;
        }
    }
}
