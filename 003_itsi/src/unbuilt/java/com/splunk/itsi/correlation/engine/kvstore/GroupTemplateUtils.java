/*
 * Converts group templates between JSON text and GroupTemplate objects with Jackson. The stream
 * methods first turn an InputStream into a string through CommonUtils.formatContent and then pass
 * it to the matching string parser. convertObjectToString goes the other way, producing JSON for
 * storage.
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
     * A new mapper is built on each call, so no parser configuration is shared between calls.
     */
    private ObjectMapper getObjectMapper(){
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;

    }

    public List<GroupTemplate> toListObject(String jsonString) throws JsonParseException,
            JsonMappingException, IOException {

        ObjectMapper mapper = getObjectMapper();
        // The anonymous TypeReference keeps the generic element type, so the list holds
        // GroupTemplate instances rather than plain maps.
        List<GroupTemplate> result = mapper.readValue(jsonString,
                new TypeReference<List<GroupTemplate>>(){});

        return result;
    }

    public GroupTemplate toObject(String jsonString) throws JsonParseException,
            JsonMappingException, IOException {

        ObjectMapper mapper = getObjectMapper();
        GroupTemplate result = mapper.readValue(jsonString,
                new TypeReference<GroupTemplate>(){});
        return result;
    }

    public List<GroupTemplate> getGroupTemplates(InputStream content) throws IOException{

        String jsonString = CommonUtils.formatContent(content);
        return this.toListObject(jsonString);
    }

    public GroupTemplate getGroupTemplate(InputStream content) throws IOException{

        String jsonString = CommonUtils.formatContent(content);
        return this.toObject(jsonString);
    }

    /**
     * Output field names follow the Jackson annotations on GroupTemplate and Factor, such as
     * event_count and policy_id.
     */
    public  String convertObjectToString(GroupTemplate groupTemplate)
            throws JsonProcessingException {

        ObjectMapper mapper = getObjectMapper();
        return mapper.writeValueAsString(groupTemplate);
    }
}
