/*
 * Converts between JSON text and Topology objects with Jackson, building a new ObjectMapper on
 * each call so that no mapper state is shared between calls.
 */
package com.splunk.itsi.topology.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TopologyUtils {
	private static ObjectMapper getObjectMapper() {
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		return mapper;
	}

	public static Topology toTopologyObject(String jsonString)
			throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = getObjectMapper();
		// The anonymous TypeReference tells readValue the target type. Malformed JSON raises
		// JsonParseException, and JSON that does not fit Topology raises JsonMappingException.
		Topology result = mapper.readValue(jsonString, new TypeReference<Topology>() {
		});
		return result;
	}

	public static String convertObjectToString(Topology topology) throws JsonProcessingException {
		ObjectMapper mapper = getObjectMapper();
		// Any failure to serialize the topology surfaces as JsonProcessingException.
		return mapper.writeValueAsString(topology);
	}

}
