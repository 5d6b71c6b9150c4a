/*
 * Reads and writes episode (group) records in two KV store collections: a user collection holding
 * owner, severity, status and instruction, and a system collection holding times, counts, title
 * and related ids. The constructor splits the splunkd URI into host, port and scheme and opens a
 * Service with them. The insert methods turn Group objects or ready JSON nodes into JSON arrays
 * and send them through batchInsert in batches of at most GROUP_BATCH_UPDATE_LIMIT records. The
 * getters fetch one record by key and parse its JSON body into a map. insertGroups may read each
 * user record before writing it, so that user fields the Group has not changed keep their stored
 * values.
 */
package com.splunk.itsi.rule.engine.kvstore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.splunk.HttpException;
import com.splunk.ResponseMessage;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KvStoreGroup
{

    private static final Logger LOGGER = LogManager.getLogger(KvStoreGroup.class.getName());
    /**
     * These values are read from properties once, when the class loads, with the second argument
     * used as the default.
     */
    public static final String GROUP_COLLECTION_USER = PropertyLoader.getProperty("group_collection_user", "itsi_notable_group_user");
    public static final String GROUP_COLLECTION_SYSTEM = PropertyLoader.getProperty("group_collection_system", "itsi_notable_group_system");
    /**
     * The flush test compares the counter with this limit for equality, so a limit of zero or
     * below is never reached and all records go out in one final batch.
     */
    public static final int GROUP_BATCH_UPDATE_LIMIT = PropertyLoader.getProperty("group_batch_update_limit", 20000);
    public static final String NOTABLE_GROUP_SYSTEM_OBJECT_TYPE = PropertyLoader.getProperty("notable_group_system_object_type", "notable_group_system");
    public static final String NOTABLE_GROUP_USER_OBJECT_TYPE = PropertyLoader.getProperty("notable_group_user_object_type", "notable_event_group");

    private Service kvStore;
    private ObjectMapper objectMapper;

    /**
     * Any MalformedURLException from parsing the URI is rethrown unchanged, so no Service is
     * created and the object is never built.
     */
    public KvStoreGroup(String splunkduri, String sessionKey, String user, String app) throws MalformedURLException {
        objectMapper = new ObjectMapper();
        // This shared mapper writes the BigDecimal start and last times in plain notation rather
        // than exponent form, for example 1700000000.5 and not 1.7000000005E9.
        objectMapper.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

        Map<String, Object> splunkUriComponents = null;
        try {
            splunkUriComponents = getUriComponents(splunkduri);
            LOGGER.info("Connecting to Splunkd using parameters host={}, port={}, scheme={}, user={}, app={}.", splunkUriComponents.get("host"), splunkUriComponents.get("port"), splunkUriComponents.get("scheme"), user, app);
            kvStore = new Service(
                    (String) splunkUriComponents.get("host"),
                    (int) splunkUriComponents.get("port"),
                    (String) splunkUriComponents.get("scheme"),
                    sessionKey, user, app);
        } catch (MalformedURLException ex) {
            throw ex;
        }
    }

    // batch all group into kv_store
    public void insertGroups(ArrayList<Group> groups) throws Exception {
        // Array for holding user updates
        ArrayNode user_collection_group_updates = objectMapper.createArrayNode();
        // Array for holding system updates
        ArrayNode system_collection_group_updates = objectMapper.createArrayNode();
        // Counts the records in the current batch, while index counts all groups seen, so the
        // final partial batch is flushed when index reaches groups.size().
        int batch_limit_counter = 0;
        // Holds groups whose user JSON sits in the unsent batch; their dirty flags are cleared
        // only after that batch's user insert returns without throwing.
        List<Group> queued_user_groups = new ArrayList<>();

        int index = 0;
        for (Group group : groups) {
            // user fields are only saved when some of them are dirty
            if(group.getDirtyUserFields()!=null && !group.getDirtyUserFields().isEmpty()) {
                // A network read for each dirty group; a null result (HTTP 404) or an empty map
                // leads to a full user record instead of a merged one.
                Map<String, Object> userGroup = getUserGroupById(group.getGroupId());
                if (userGroup != null && !userGroup.isEmpty()) {
                    user_collection_group_updates.add(mergeGroupToUserJson(group, userGroup));
                }
                else{
                    user_collection_group_updates.add(groupToUserJson(group));
                }
                // Cleared once the batch holding the record has been sent.
                queued_user_groups.add(group);
            }
            // The system record is always queued, whether or not any user fields changed.
            system_collection_group_updates.add(groupToSystemJson(group));

            batch_limit_counter++;
            index++;
            //Update KV store when the batch limit is reached or all groups are processed
            if (batch_limit_counter == GROUP_BATCH_UPDATE_LIMIT || index == groups.size()) {
                String userData = objectMapper.writeValueAsString(user_collection_group_updates);
                String systemData = objectMapper.writeValueAsString(system_collection_group_updates);

                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug("userData string={}", userData);
                    LOGGER.debug("systemData string={}", systemData);
                    LOGGER.debug("Pushing episode states to KV store...");
                }
                // send the data to KV Store
                if (userData !=null && (!userData.equals("[]"))) {
                    kvStore.batchInsert(GROUP_COLLECTION_USER, userData);
                    for (Group queued : queued_user_groups) {
                        queued.clearDirtyUserFields();
                    }
                    queued_user_groups.clear();
                }
                if (systemData !=null && (!systemData.equals("[]"))) {
                    kvStore.batchInsert(GROUP_COLLECTION_SYSTEM, systemData);
                }
                // New array nodes start the next batch, so records already sent are not sent
                // again.
                user_collection_group_updates = objectMapper.createArrayNode();
                system_collection_group_updates = objectMapper.createArrayNode();
                batch_limit_counter = 0;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "FunctionName", "InsertGroups", "Status", "GroupPushedToKVStore",
                        "GroupId", group.getGroupId(),"GroupStatus", group!=null ? group.getGroupStatus() : null));
            }
        }
    }

    public Map<String, Object> getUserGroupById(String groupId) throws Exception{
        return getGroupById(groupId, GROUP_COLLECTION_USER);
    }

    public Map<String, Object> getSystemGroupById(String groupId) throws Exception{
        return getGroupById(groupId, GROUP_COLLECTION_SYSTEM);
    }

    /**
     * Method to get episode records from KV store by group_id
     * @param groupId (single group_id)
     * @param collectionName collection to query
     * @return Map
     */
    public Map<String, Object> getGroupById(String groupId, String collectionName) throws Exception {
        // Returns the parsed map on status 200 and null for any other status that does not throw;
        // an HttpException with 404 also yields null, while other failures are logged and
        // rethrown.
        Map<String, Object> group = null;
        try {
            ResponseMessage resp = kvStore.getCollectionByKey(collectionName, groupId);
            if (resp.getStatus() == 200) {
                group = getGroupFromInputStream(resp.getContent());
            }
        }
        catch (HttpException e) {
            if (e.getStatus() == 404) {
                return null;
            }
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        catch (Exception e) {
            // Only the id and collection are logged here, without the stack trace, before the
            // exception is rethrown to the caller.
            LOGGER.error("Unexpected error while retrieving episode record for episode ID {} from {}.", groupId, collectionName);
            throw e;
        }
        return group;
    }

    /**
     * Builds a complete user record from the Group alone, using the group id as both _key and
     * event_identifier_hash, and mod_time in seconds with a fraction, for example 1700000000123 ms
     * becomes 1700000000.123.
     */
    private JsonNode groupToUserJson(Group group) {
        JsonNode rootNode = objectMapper.createObjectNode();
        ((ObjectNode) rootNode).put("_key", group.getGroupId());
        ((ObjectNode) rootNode).put("owner", group.getGroupAssignee());
        ((ObjectNode) rootNode).put("severity", group.getGroupSeverity());
        ((ObjectNode) rootNode).put("status", group.getGroupStatus());
        ((ObjectNode) rootNode).put("instruction", group.getGroupInstruction());
        ((ObjectNode) rootNode).put("event_identifier_hash", group.getGroupId());
        ((ObjectNode)rootNode).put("object_type", NOTABLE_GROUP_USER_OBJECT_TYPE);
        ((ObjectNode)rootNode).put("mod_time", System.currentTimeMillis() / 1000.0);
        return rootNode;
    }

    /**
     * Needs getDirtyUserFields() to be non-null. Each of owner, severity, status and instruction
     * comes from the Group when listed as dirty, and otherwise from the stored record cast to
     * String. Unlike groupToUserJson, this adds itsi_policy_id.
     */
    private JsonNode mergeGroupToUserJson(Group group, Map<String,Object> userGroup) {
        JsonNode rootNode = objectMapper.createObjectNode();
        ((ObjectNode) rootNode).put("_key", group.getGroupId());
        if(group.getDirtyUserFields().contains("owner")){
            ((ObjectNode) rootNode).put("owner", group.getGroupAssignee());
        }
        else {
            ((ObjectNode) rootNode).put("owner", (String) userGroup.get("owner"));
        }
        if(group.getDirtyUserFields().contains("severity")){
            ((ObjectNode) rootNode).put("severity", group.getGroupSeverity());
        }
        else {
            ((ObjectNode) rootNode).put("severity", (String) userGroup.get("severity"));
        }
        if(group.getDirtyUserFields().contains("status")){
            ((ObjectNode) rootNode).put("status", group.getGroupStatus());
        }
        else {
            ((ObjectNode) rootNode).put("status", (String) userGroup.get("status"));
        }
        if(group.getDirtyUserFields().contains("instruction")){
            ((ObjectNode) rootNode).put("instruction", group.getGroupInstruction());
        }
        else {
            ((ObjectNode) rootNode).put("instruction", (String) userGroup.get("instruction"));
        }
        ((ObjectNode) rootNode).put("event_identifier_hash", group.getGroupId());
        ((ObjectNode) rootNode).put("object_type", NOTABLE_GROUP_USER_OBJECT_TYPE);
        ((ObjectNode) rootNode).put("mod_time", System.currentTimeMillis() / 1000.0);
        ((ObjectNode) rootNode).put("itsi_policy_id", group.getPolicyId());
        return rootNode;
    }

    /**
     * Builds a system record from the Group, writing the times through BigDecimal.valueOf so the
     * shared mapper prints them in plain form, and is_active as 1 or 0 rather than a boolean.
     */
    public JsonNode groupToSystemJson(Group group) {
        JsonNode rootNode = objectMapper.createObjectNode();
        ((ObjectNode)rootNode).put("_key", group.getGroupId());
        ((ObjectNode)rootNode).put("event_count", group.getEventNumber());
        ((ObjectNode)rootNode).put("start_time", BigDecimal.valueOf(group.getFirstEventTime()));
        ((ObjectNode)rootNode).put("last_time", BigDecimal.valueOf(group.getLastEventTime()));
        ((ObjectNode)rootNode).put("is_active", group.getIsActive() ? 1:0);
        ((ObjectNode)rootNode).put("title", group.getGroupTitle());
        ((ObjectNode)rootNode).put("description", group.getGroupDescription());
        ((ObjectNode)rootNode).put("object_type", NOTABLE_GROUP_SYSTEM_OBJECT_TYPE);
        ((ObjectNode)rootNode).put("mod_time", System.currentTimeMillis() / 1000.0);
        ((ObjectNode)rootNode).put("itsi_policy_id", group.getPolicyId());
        ((ObjectNode)rootNode).put("parent_group_id", group.getParentGroupId());
        ((ObjectNode)rootNode).put("split_by_hash", group.getSplitByHash());
        ((ObjectNode)rootNode).put("first_event_id", group.getFirstEventId());
        ((ObjectNode)rootNode).put("group_template_id", group.getGroupTemplateId());
        ((ObjectNode)rootNode).put("action_rule_keys", group.getActionRuleKeys());
        return rootNode;
    }

    /** this functions will return a
     * hashmap with uri components host, port, scheme and we are going to use it to create
     * connection with server
     * http://<host>:<port>/<ui_appname>/report
     * @param uri
     * @return
     * @throws MalformedURLException
     */
    private Map<String, Object> getUriComponents(String uri) throws MalformedURLException {
        // Uses java.net.URL, whose getPort returns -1 when the URI has no explicit port; that -1
        // is passed on to Service unchanged.
        Map<String, Object> uriComponents = new HashMap<> ();

        try {
            URL u = new URL(uri);
            uriComponents.put("host",u.getHost());
            uriComponents.put("port",u.getPort());
            uriComponents.put("scheme",u.getProtocol());
            return uriComponents;
        } catch (MalformedURLException e) {
            // The exception is logged here and rethrown, and the constructor passes it on to its
            // caller.
            LOGGER.error("Not a valid Splunk server.");
            throw e;
        }
    }

    /**
     * Returns ObjectMapper instance
     * @return
     */
    private ObjectMapper getObjectMapper()
    {
        // A fresh default mapper for each parse, kept apart from the shared objectMapper field and
        // its plain-decimal write setting.
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;
    }

    /**
     * converts json content to an episode Map
     * @param content
     * @return Map
     * @throws IOException
     */
    public Map<String, Object> getGroupFromInputStream(InputStream content) throws IOException {
        // The response stream is turned into a string by CommonUtils.formatContent and then parsed
        // by toMap, so an empty body gives null rather than a parse error.
        String jsonString = CommonUtils.formatContent(content);

        return toMap(jsonString);
    }

    /**
     * convert json content to a list of user group maps
     * @param content
     * @return List of UserGroups
     * @throws IOException
     */
    public List<Map<String, Object>> getListUserGroup(InputStream content) throws IOException {
        // Same steps as getGroupFromInputStream, but the body must be a JSON array of objects.
        String jsonString = CommonUtils.formatContent(content);
        return toListMap(jsonString);
    }

    /**
     * converts json string to Map
     * @param str  episode as json string
     * @return {@link Map}
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private Map<String, Object> toMap(String str) throws JsonParseException, JsonMappingException, IOException {
        // A null or empty string returns null before Jackson is called, so callers must check for
        // null as well as for an empty map.
        if(str == null || str.length() == 0) {
            return null;
        }

        ObjectMapper mapper = getObjectMapper();
        // The anonymous TypeReference subclass keeps the generic map type at run time, so Jackson
        // builds a HashMap with String keys.
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
        Map<String, Object> result = mapper.readValue(str, typeRef);
        return result;
    }

    /**
     * converts json string to List<Map<String, Object>>
     * @param str  episodes as json string
     * @return List<Map<String, Object>>
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    private List<Map<String, Object>> toListMap(String str) throws JsonParseException, JsonMappingException, IOException {
        if(str == null || str.length() == 0) {
            return null;
        }

        ObjectMapper mapper = getObjectMapper();
        // Same as toMap, but the generic type tells Jackson to build a list of maps from a
        // top-level JSON array.
        TypeReference<List<Map<String, Object>>> typeRef = new TypeReference<List<Map<String, Object>>>() {};
        List<Map<String, Object>> result = mapper.readValue(str, typeRef);
        return result;
    }

    // batch user groups into user kv_store
    public synchronized void insertGroupsToUser(ArrayList<Group> groups) throws Exception {
        // Array for holding user updates
        ArrayNode user_collection_group_updates = objectMapper.createArrayNode();
        // The method is synchronized on this instance, so it does not interleave with
        // insertGroupsToSystem or another call of itself on the same object. Every group gets a
        // user record, whether or not any field is dirty.
        int batch_limit_counter = 0;
        int index = 0;
        for (Group group : groups) {
            // merge with the stored user group only if the group was already added to the user collection
            Map<String, Object> userGroup = null;
            // The stored record is read only for groups marked as already in the user collection;
            // others get a full record from groupToUserJson without a lookup.
            if (group.isGroupAddedToUserCollection()){
                userGroup =  getUserGroupById(group.getGroupId());
            }
            if (userGroup != null && !userGroup.isEmpty()) {
                user_collection_group_updates.add(mergeGroupToUserJson(group, userGroup));
            }
            else{
                user_collection_group_updates.add(groupToUserJson(group));
            }

            batch_limit_counter++;
            index++;
            //Update KV store when the batch limit is reached or all groups are processed
            if (batch_limit_counter == GROUP_BATCH_UPDATE_LIMIT || index == groups.size()) {
                String userData = objectMapper.writeValueAsString(user_collection_group_updates);
                ResponseMessage resp_user = null;
                // send the data to KV Store
                if (userData !=null && (!userData.equals("[]"))) {
                    resp_user = kvStore.batchInsert(GROUP_COLLECTION_USER, userData);
                }
                // A status other than 200 or 201 is only logged with the batch size; the method
                // goes on to the next batch and does not throw.
                if (null != resp_user && resp_user.getStatus() != 200 && resp_user.getStatus() != 201) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "insertGroupsToUser",
                            "Status", "Failed", "ErrorMessage",
                            resp_user.getContent(), "StatusCode", resp_user.getStatus(),"GroupCount",batch_limit_counter));
                }
                // Clear the array node for the next batch of writes
                user_collection_group_updates.removeAll();
                batch_limit_counter = 0;
            }
        }
        // The caller's list is emptied once every batch has been attempted, even batches whose
        // status was logged as failed; if an exception is thrown, the list is left as it was.
        groups.clear();
    }

    // batch system groups into system kv_store
    public synchronized void insertGroupsToSystem(ArrayList<JsonNode> groups) throws Exception {
        // Array for holding system updates
        ArrayNode system_collection_group_updates = objectMapper.createArrayNode();
        // Synchronized like insertGroupsToUser. The given JSON nodes are sent as they are, in
        // batches counted the same way, and failed statuses are logged without throwing.
        int batch_limit_counter = 0;
        int index = 0;
        for (JsonNode group : groups) {
            system_collection_group_updates.add(group);
            batch_limit_counter++;
            index++;
            //Update KV store when the batch limit is reached or all groups are processed
            if (batch_limit_counter == GROUP_BATCH_UPDATE_LIMIT || index == groups.size()) {
                String systemData = objectMapper.writeValueAsString(system_collection_group_updates);
                ResponseMessage resp_system = null;
                // send the data to KV Store
                if (systemData !=null && (!systemData.equals("[]"))) {
                    resp_system = kvStore.batchInsert(GROUP_COLLECTION_SYSTEM, systemData);
                }
                if (null != resp_system && resp_system.getStatus() != 200 && resp_system.getStatus() != 201) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "insertGroupsToSystem",
                            "Status", "Failed", "ErrorMessage",
                            resp_system.getContent(), "StatusCode", resp_system.getStatus(), "GroupCount", batch_limit_counter));
                }
                // Clear the array node for the next batch of writes
                system_collection_group_updates.removeAll();
                batch_limit_counter = 0;
            }
        }
        // Empties the caller's list after the last batch, the same as insertGroupsToUser does.
        groups.clear();
    }
}
