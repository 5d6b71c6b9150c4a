/*
 * Converts between JSON text and Java maps with Jackson, and each method builds a new ObjectMapper
 * through getObjectMapper on every call, so no mapper state is shared between calls.
 */
package com.splunk.itsi.correlation.engine.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Conversions {

  private static ObjectMapper getObjectMapper() {
    JsonFactory factory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper(factory);
    return mapper;
  }

  /**
   * Parses a JSON object into a HashMap of strings, and returns null without parsing when the
   * input is null or empty.
   */
  public static Map<String, String> convertTextFieldToMap(String str)
      throws JsonParseException, JsonMappingException, IOException {
    if (str != null && !str.equals("")) {
      ObjectMapper mapper = getObjectMapper();
      // The anonymous TypeReference subclass keeps the generic type, so Jackson builds a
      // HashMap<String, String> and not an untyped map.
      TypeReference<HashMap<String, String>> typeRef
          = new TypeReference<HashMap<String, String>>() {
      };

      return mapper.readValue(str, typeRef);
    }
    return null;
  }

  public static String convertMapToString(Map<String, String> data) throws JsonProcessingException {
    ObjectMapper mapper = getObjectMapper();
    return mapper.writeValueAsString(data);
  }

  public static ArrayList<String> convertListOfMapToListOfString(List<Map<String, Object>> data)
      throws JsonProcessingException {
    ArrayList<String> returnData = new ArrayList<>();
    // Null maps are skipped, so the result can be shorter than the input: for example, [m1, null,
    // m2] gives two JSON strings.
    for (Map eachData : data) {
      if (eachData != null) {
        returnData.add(convertMapToString(eachData));
      }
    }
    return returnData;
  }
}
