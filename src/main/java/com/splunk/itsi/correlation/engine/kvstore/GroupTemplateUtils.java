/*
 * Converts GroupTemplate objects and lists of them to and from JSON with Jackson. The stream-based
 * methods first turn the content into a string with CommonUtils.formatContent and then reuse the
 * string parsers, so both paths share one parsing rule. No state is kept between calls.
 */
package com.splunk.itsi.correlation.engine.kvstore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GroupTemplateUtils {

    /**
     * A new mapper is built on every call, so calls share no configuration or cache.
     */
    private ObjectMapper getObjectMapper() {
        final JsonFactory factory = new JsonFactory();
        final ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;
    }

    public List<GroupTemplate> toListObject(final String jsonString) throws JsonParseException, JsonMappingException,
            IOException {
        final ObjectMapper mapper = getObjectMapper();
        // The TypeReference keeps the generic element type, so the elements come back as
        // GroupTemplate instances rather than generic maps.
        final List<GroupTemplate> result = mapper.readValue(jsonString, new TypeReference<List<GroupTemplate>>() {
        });
        return result;
    }

    public GroupTemplate toObject(final String jsonString) throws JsonParseException, JsonMappingException, IOException {
        final ObjectMapper mapper = getObjectMapper();
        final GroupTemplate result = mapper.readValue(jsonString, new TypeReference<GroupTemplate>() {
        });
        return result;
    }

    public List<GroupTemplate> getGroupTemplates(final InputStream content) throws IOException {
        // Reading and formatting the stream happens before parsing; a read failure surfaces as the
        // IOException this method declares.
        String jsonString = CommonUtils.formatContent(content);
        return toListObject(jsonString);
    }

    public GroupTemplate getGroupTemplate(final InputStream content) throws IOException {
        String jsonString = CommonUtils.formatContent(content);
        return toObject(jsonString);
    }

    public String convertObjectToString(final GroupTemplate groupTemplate) throws JsonProcessingException {
        final ObjectMapper mapper = getObjectMapper();
        return mapper.writeValueAsString(groupTemplate);
    }
}
