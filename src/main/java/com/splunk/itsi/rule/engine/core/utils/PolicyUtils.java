/*
 * Turns JSON text or streams into Policy objects, and one Policy back into JSON text. Stream input
 * is first read fully into a single string and then handed to the string parsers. Each conversion
 * builds its own mapper, so instances hold no state and calls can come in any order.
 */
package com.splunk.itsi.rule.engine.core.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PolicyUtils {
	
	public PolicyUtils() {
	}
	
	/**
	 * Decodes as UTF-8 and joins the lines with their terminators dropped, which leaves valid JSON
	 * intact. Closing the reader also closes the caller's stream.
	 */
	private String formatContent(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String read = "";
		while ((read = br.readLine()) != null) {
			sb.append(read);
		}
		br.close();
		return sb.toString();
	}
	
	private ObjectMapper getObjectMapper() {
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		return mapper;
	}
	
	public List<Policy> toListObject(String jsonString) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = getObjectMapper();
		// The anonymous TypeReference keeps the generic element type, so each array element
		// becomes a Policy rather than a map.
		List<Policy> result = mapper.readValue(jsonString, new TypeReference<List<Policy>>(){});
		return result;
	}
	
	public Policy toObject(String jsonString) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = getObjectMapper();
		Policy result = mapper.readValue(jsonString, new TypeReference<Policy>(){});
		return result;
	}
	
	/**
	 * Expects the stream to hold a JSON array; a single object should go through getPolicy
	 * instead.
	 */
	public List<Policy> getPolicies(InputStream content) throws IOException {
		String jsonString = formatContent(content);
		return toListObject(jsonString);
	}
	
	public Policy getPolicy(InputStream content) throws IOException {
		String jsonString = formatContent(content);
		return toObject(jsonString);
	}
	
	public String convertObjectToString(Policy policy) throws JsonProcessingException {
		ObjectMapper mapper = getObjectMapper();
		return mapper.writeValueAsString(policy);
	}
}
