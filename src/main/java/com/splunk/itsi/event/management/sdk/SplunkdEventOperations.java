/*
 * Sends changes to notable events and episodes (groups) to the event management REST interface:
 * severity, status, owner, comments, episode state and named actions. Each update is either POSTed
 * inline through a Splunk SDK service or written as a job record to a KV store action queue
 * through a batching HTTP producer. Public methods build a field map, pick a REST path and a queue
 * type, and pass everything to updateNotableEventWithResponse, which validates, serializes and
 * reports a status. Queueing needs two things: the constructor flag must be set, and
 * setModularInputIds must have supplied a non-empty list. Jobs are then spread round-robin over
 * those ids. Success means a 200 or 201 status, and a queued job counts as success at once.
 */
package com.splunk.itsi.event.management.sdk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.HttpException;
import com.splunk.RequestMessage;
import com.splunk.Service;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.utils.HttpBatchIOService;
import com.splunk.itsi.utils.HttpResponseReader;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplunkdEventOperations implements EventOperations {
    /**
     * Pairs an HTTP status with a body stream, so inline SDK replies and the canned reply for
     * queued jobs can be checked the same way; callers in this class decide success from the
     * status, accepting 200 or 201.
     */
    private static class ResponseMessage {
        int status;
        InputStream content;

        ResponseMessage() { }

        ResponseMessage(int status) {
            this.status = status;
        }

        ResponseMessage(int status, InputStream content) {
            this.status = status;
            this.content = content;
        }

        public InputStream getContent() {
            return content;
        }

        public int getStatus() {
            return status;
        }
    }

    private final String instanceId;
    /**
     * When true, and modular input ids have been set, updates are written to the action queue
     * instead of being posted inline; it is set only by the constructor.
     */
    private boolean isPlacedInQueue = false;
    private final Service service;
    private static final Logger LOGGER = LogManager.getLogger(EventOperations.class.getName());
    /**
     * Base path for notable event objects; getNotableEventBaseUri appends the object type and,
     * except for comments, the id.
     */
    private final String NOTABLE_EVENT_REST = "/servicesNS/nobody/SA-ITOA/event_management_interface/";
    /**
     * Action endpoints are this prefix plus the action name, e.g. an action named "ping" gives
     * ".../notable_event_actions/ping".
     */
    private final String NOTABLE_EVENT_ACTION_REST = "/servicesNS/nobody/SA-ITOA/event_management_interface/notable_event_actions/";
    private final String NOTABLE_EVENT_OBJECT = "notable_event";
    private final String NOTABLE_EVENT_COMMENT_OBJECT = "notable_event_comment";
    private final String NOTABLE_EVENT_GROUP = "notable_event_group";
    /**
     * Endpoint for changing events inside an episode; updateStateOfGroupEvents posts to it with no
     * id in the path.
     */
    private final String NOTABLE_EVENT_GROUP_ACTION
        = "/servicesNS/nobody/SA-ITOA/event_management_interface/notable_event_group_action";
    private final String EVENT_ID = "event_id"; /** The id in the notable event record has the id field as "event_id"**/
    /**
     * Groups carry their id under "_key"; updateNotableEvent reads this key instead of EVENT_ID
     * when isGroup is true.
     */
    private final String GROUP_ID = "_key";

    /** Store list of modular input id on which operation need to be moved for execution **/
    private ArrayList<String> modularInputIds;

    /** Used to round-robin the modularInputIds **/
    private int moduleIdIndex;
    private final com.splunk.itsi.kvstore.Service kvStoreService;

    /**
     * Per-instance sequence number; each call to updateNotableEventWithResponse increments it and
     * joins it to instanceId to form the action id, so ids differ between calls on one instance.
     */
    private int counter = 0;

    private static final String QUEUE_NOTABLE_EVENT_CHANGE = "notable_event_change";
    private static final String QUEUE_NOTABLE_EVENT_ACTION = "notable_event_action";
    private static final String QUEUE_NOTABLE_EVENT_COMMENT = "notable_event_comment";
    private static final String QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE = "notable_event_group_state_change";
    private static final String QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP = "notable_event_change_in_group";

    /**
     * Change types accepted by updateNotableEventWithResponse; the chosen type is written into
     * queued jobs as both sub_object_type and action_name.
     */
    private static final String[] QUEUE_OBJECT_TYPES =
        new String[] {QUEUE_NOTABLE_EVENT_ACTION, QUEUE_NOTABLE_EVENT_CHANGE, QUEUE_NOTABLE_EVENT_COMMENT,
                      QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE, QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP };
    private MessageDigest messageDigest;
    private ObjectMapper mapper;
    private HttpBatchIOService httpActionBatchIOService;

    /**
     * Batch settings read from properties in the constructor and handed to the batch producer.
     */
    private int actionsBatchSize;
    private int actionsBatchConsumerCount;
    private int actionsBatchFlushPeriod;

    /**
     * Together with actionCollectionName this forms the relative path
     * storage/collections/data/itsi_notable_event_actions_queue/batch_save, where queued job
     * records are sent.
     */
    private final String baseCollectionPath = "storage/collections/data";
    private final String actionCollectionName = "itsi_notable_event_actions_queue";

    /**
     * Shared reply with status 200 and an empty body, returned for every queued job so that
     * callers treat enqueueing as success.
     */
    private final ResponseMessage responseMessage;

    public SplunkdEventOperations(String splunkdUri, String sessionKey, String user, String app)
            throws MalformedURLException {
        // Defaults to inline execution; queueing needs the five-argument constructor with true and
        // a later call to setModularInputIds.
        this(splunkdUri, sessionKey, user, app, false);
    }

    public SplunkdEventOperations(String splunkdUri, String sessionKey, String user, String app, boolean
                                  isUseQueue) throws MalformedURLException {

        // The SDK service carries the inline POSTs and the GET in createORUpdateGroupState.
        service = SplunkServiceUtils.getService(splunkdUri, sessionKey, user, app);
        URL url = new URL(splunkdUri);
        // The KV store service reuses the host, port and scheme of the same URI, with owner
        // "nobody" and app "SA-ITOA", and supplies the token and URL for the batch producer.
        kvStoreService = new com.splunk.itsi.kvstore.Service(url.getHost(), url.getPort(),
                                                             url.getProtocol(), sessionKey, "nobody", "SA-ITOA");
        isPlacedInQueue = isUseQueue;

        moduleIdIndex = 0;
        instanceId = LogHelper.generateRandomId(4);
        // If no SHA-256 provider exists, the error is logged and messageDigest is left null
        // instead of failing construction.
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(
                LogHelper.GenerateLogMessage(
                    "Status", "Failed",
                    "FunctionName", "SplunkdEventOperationsInitializing",
                    "ErrorMessage", e.getMessage(),
                    "StackTrace", Throwables.getStackTraceAsString(e)
                )
            );
            messageDigest = null;
        }

        JsonFactory factory = new JsonFactory();
        mapper = new ObjectMapper(factory);

        // Defaults apply when a property is absent: 5000 records per batch, 2 consumers and a
        // flush period of 100.
        actionsBatchSize = PropertyLoader.getProperty("action_batch_size", 5000);
        actionsBatchConsumerCount = PropertyLoader.getProperty("action_batch_consumer_count", 2);
        actionsBatchFlushPeriod = PropertyLoader.getProperty("action_batch_flush_period", 100);

        // Resolves the collection's batch_save endpoint to an absolute URL, which the producer is
        // given as its target.
        String actionBatchSavePath =
            kvStoreService.getHttpService().fullpath(baseCollectionPath + "/" + actionCollectionName + "/batch_save", null);
        URL actionBatchSaveUrl = kvStoreService.getHttpService().getUrl(actionBatchSavePath);

        // The Authorization header holds the KV store token read once here, while the map is
        // built; the producer is created with the batch settings and the name "ActionProducer".
        httpActionBatchIOService = new HttpBatchIOService(actionsBatchSize, actionsBatchFlushPeriod,
                                                          actionBatchSaveUrl.toExternalForm(), new HashMap<String, String>() {{
                put("Authorization", String.format("%s", kvStoreService.getHttpService().getToken()));
            }}, "application/json;charset=utf-8", actionsBatchConsumerCount, "ActionProducer");
        // The stream reports end of data on its first read, so the canned reply has status 200 and
        // no body.
        responseMessage = new ResponseMessage(200, new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        });
    }

    /**
     * Appends the name to NOTABLE_EVENT_ACTION_REST; a null or empty name is logged and throws,
     * and the private executeAction turns that into a null reply.
     */
    private String getExecuteActionsUri(String actionName) throws Exception {
        if(actionName == null || actionName.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "getExecuteActionsUri",
                                                      "ProblematicFieldName","actionName",
                                                      "ProblematicFieldValue",actionName));
            throw new Exception("actionName cannot be null.");
        }
        StringBuffer sb = new StringBuffer(NOTABLE_EVENT_ACTION_REST);
        sb.append(actionName);
        return sb.toString();
    }

    /**
     * The id must be non-empty for every type, even for comments, whose path leaves it out. E.g.
     * ("notable_event", "abc") yields ".../event_management_interface/notable_event/abc", while
     * ("notable_event_comment", "abc") yields
     * ".../event_management_interface/notable_event_comment".
     */
    private String getNotableEventBaseUri(String objectType, String id) throws Exception{
        if (objectType == null || objectType.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "getNotableEventBaseUri",
                                                      "ProblematicFieldName","objectType",
                                                      "ProblematicFieldValue",objectType));
            throw new Exception("objectType cannot be null or empty.");
        }
        if (id == null || id.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "getNotableEventBaseUri",
                                                      "ProblematicFieldName", "Id",
                                                      "ProblematicFieldValue", id));
            throw new Exception("Invalid ID in the map.");
        }
        StringBuilder builder =
            new StringBuilder().append(NOTABLE_EVENT_REST).append(objectType);
        String uri = builder.toString();
        // Checking with our model we can have uri with id or without id.
        // if objectType is comment then there no need to add id in uri.
        if(!objectType.equals(NOTABLE_EVENT_COMMENT_OBJECT)) {
            builder.append("/").append(id);
            uri = builder.toString();
        }
        return uri;
    }

    /**
     * Null-safe size, so a null map counts as empty.
     */
    private static int count(Map<String, Object> args) {
        return args == null ? 0 : args.size();
    }

    /**
     * Validates the input, serializes content to JSON, then either queues a job record or POSTs
     * inline. path must be non-null and change_type one of QUEUE_OBJECT_TYPES. action_name only
     * appears in the queue log lines, and batchId is stored on the job. Throws on invalid input or
     * on a non-2xx inline reply.
     */
    private ResponseMessage updateNotableEventWithResponse(Map<String, Object> content,
                                                     String path, String change_type,
                                                     String action_name, String batchId) throws Exception{
        if (content == null || count(content) == 0) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "updateNotableEventWithResponse",
                                                      "ProblematicFieldName","content",
                                                      "ProblematicFieldValue",content));
            throw new Exception("Content cannot be Null or empty");
        }
        if (path == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull",
                                                      "FunctionName", "updateNotableEventWithResponse",
                                                      "ProblematicFieldName","path"));
            throw new Exception("Invalid path.");
        }
        ResponseMessage resp;
        boolean isFound = false;
        // Matching ignores case; a null change_type matches nothing and is rejected below.
        for(String type: QUEUE_OBJECT_TYPES) {
            if(type.equalsIgnoreCase(change_type)) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "NotFound", "FunctionName",
                                                      "updateNotableEventWithResponse", "ErrorMessage",
                                                      "Queue ObjectType not found"));
            throw new Exception("Queue ObjectType not found");
        }
        // The JSON must be taken before the clear on the next line. That clear empties the
        // caller's map, so callers must not reuse it after this call.
        String data = mapper.writeValueAsString(content);
        content.clear();
        counter += 1;
        // E.g. with an instance id of "k3f9", the third call on this instance produces the action
        // id "k3f9-3".
        String actionId = instanceId + "-" + counter;

        // Queueing needs both the constructor flag and a non-empty id list; otherwise the update
        // runs inline.
        if (isPlacedInQueue && null != modularInputIds && modularInputIds.size() > 0) {
            Map<String, Object> actionQueue = new HashMap<String, Object>(16);
            actionQueue.put("content", data);
            actionQueue.put("uri", path);
            actionQueue.put("method", "POST");
            // Times are whole epoch seconds.
            long createTime = System.currentTimeMillis() / 1000;
            actionQueue.put("create_time", createTime);
            actionQueue.put("object_type", "action_queue_job");
            actionQueue.put("sub_object_type", change_type); /** Tells type of object that need to be updated **/
            actionQueue.put("action_id", actionId);
            actionQueue.put("action_name", change_type);
            actionQueue.put("batch_id", batchId);
            // Round-robin assignment: with three ids, successive jobs go to indexes 0, 1, 2, 0 and
            // so on; the modulo keeps the index inside the list.
            actionQueue.put("id", modularInputIds.get(moduleIdIndex));
            moduleIdIndex = (moduleIdIndex + 1) % modularInputIds.size();
            // The timeout defaults to two hours (7200 seconds) after creation; e.g. a create_time
            // of 1000 gives a timeout of 8200.
            actionQueue.put("timeout", createTime + (long)PropertyLoader.getProperty("action_queue_timeout", 2 * 60 * 60));
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "actionAddingToQueue",
                                                     "actionId", actionId,
                                                     "actionName", change_type,
                                                     "actionInternalName", action_name,
                                                     "Status", "Started"));
            // The job is converted to a JsonNode and handed to the batch producer; no server reply
            // is read here, so the shared 200 reply is returned.
            httpActionBatchIOService.produce(mapper.convertValue(actionQueue, JsonNode.class));
            actionQueue.clear();
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "actionAddingToQueue",
                                                     "actionId", actionId,
                                                     "actionName", change_type,
                                                     "actionInternalName", action_name,
                                                     "Status", "Completed"));
            return responseMessage;
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "actionInlineExecution",
                                                     "actionId", actionId,
                                                     "actionName", change_type,
                                                     "Status", "Started"));
            RequestMessage request = new RequestMessage("POST");
            // The body is the JSON string built above.
            request.getHeader().put("Content-Type", "application/json");
            if (data != null) {
                request.setContent(data);
                com.splunk.ResponseMessage splunkServiceResp = service.send(path, request);
                resp = new ResponseMessage(splunkServiceResp.getStatus(), splunkServiceResp.getContent());
                splunkServiceResp.getContent().close();
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull",
                                                          "FunctionName", "updateNotableEventWithResponse.actionInlineExecution",
                                                          "ProblematicFieldName","Content"));
                throw new Exception("Cannot make POST request with no content.");
            }
            // Only 200 and 201 count as success; any other status is logged with its body and
            // turned into an exception.
            if (null == resp || resp.getStatus() == 200 || resp.getStatus() == 201 ) {
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "actionInlineExecution",
                                                         "actionId", actionId,
                                                         "actionName", change_type,
                                                         "Status", "Completed"));
                return resp;
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "actionInlineExecution",
                                                          "actionId", actionId,
                                                          "actionName", change_type,
                                                          "Status", "Failed",
                                                          "ErrorMessage", resp.getContent(),
                                                          "StatusCode", resp.getStatus()));
                throw new Exception("Failed to update notable event configuration.");
            }
        }
    }

    /**
     * The batch id is the event or group id, and "itsi_event_action_comment" is passed as the
     * internal name for every object type. Returns true only for a 200 or 201 reply; errors from
     * the send path propagate as exceptions.
     */
    private boolean updateNotableEvent(Map<String, Object> updatedNotableEvent,
                                       String objectType, boolean isGroup) throws Exception{
        String id = isGroup ? (String) updatedNotableEvent.get(GROUP_ID) : (String) updatedNotableEvent.get(EVENT_ID);
        if(id == null || id.isEmpty()) {
            LOGGER.error("Invalid id={}", id);
            throw new Exception("Invalid ID in the map.");
        }
        String action;
        // Comment objects go to the comment queue type; all other objects go to the change type.
        action = !objectType.equals(NOTABLE_EVENT_COMMENT_OBJECT) ? QUEUE_NOTABLE_EVENT_CHANGE : QUEUE_NOTABLE_EVENT_COMMENT;
        ResponseMessage responseMessage = updateNotableEventWithResponse(updatedNotableEvent,
                                            getNotableEventBaseUri(objectType, id), action,
                                            "itsi_event_action_comment", id);
        return null != responseMessage ? (responseMessage.getStatus() == 200
                                            || responseMessage.getStatus() == 201)
                                       : false;
    }

    /**
     * For groups the id goes under both "_key" and "event_id"; updateNotableEvent finds it under
     * "_key", and the body still carries event_id.
     */
    private Map<String, Object> getNewMapWithEventId(String id, boolean isGroup) {
        Map<String, Object> map = new HashMap<String, Object>();
        if(isGroup) {
            map.put(GROUP_ID, id);
        }
        map.put(EVENT_ID, id);
        return map;
    }

    /**
     * Groups go to the notable_event_group object and single events to notable_event; both are
     * sent with the change queue type.
     */
    private boolean updateNotableEventOrGroup(Map<String, Object> fields,
                                              boolean isGroup) throws Exception {
        if(isGroup) {
            return updateNotableEvent(fields, NOTABLE_EVENT_GROUP, isGroup);
        }
        return updateNotableEvent(fields, NOTABLE_EVENT_OBJECT, isGroup);
    }

    /**
     * The body is the id key(s), "severity" and optional time bounds; the send path empties this
     * map.
     */
    public boolean updateSeverity(String id, String severity, boolean isGroup,
                                  String earliestTime, String latestTime) throws Exception {
        Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("severity", severity);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    /**
     * Null bounds are left out of the body rather than sent as null.
     */
    private void addEarliestAndLatestTime(Map<String, Object> fields,
                                          String earliestTime, String latestTime) {
        if (null != earliestTime) {
            fields.put("earliest_time", earliestTime);
        }
        if (null != latestTime) {
            fields.put("latest_time", latestTime);
        }
    }

    /**
     * Same flow as updateSeverity, with the value stored under "status".
     */
    public boolean updateStatus(String id, String status, boolean isGroup,
                                String earliestTime, String latestTime) throws Exception {
        Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("status", status);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    /**
     * Always sent as a comment object with isGroup false, so the id is read from event_id. Episode
     * comments are marked instead by "_is_group" true and a "filter_search" field in the body, and
     * the path is the comment endpoint without the id.
     */
    public boolean updateComment(String id, String policyId, String comment, boolean isGroup,
                                 String earliestTime, String latestTime, String filter_search) throws Exception{
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put(EVENT_ID, id);
        fields.put("comment", comment);
        fields.put("itsi_policy_id", policyId);
        if (isGroup) {
            fields.put("_is_group", true);
            fields.put("filter_search", filter_search);
        }
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEvent(fields, NOTABLE_EVENT_COMMENT_OBJECT, false);
    }

    /**
     * Same flow as updateSeverity, with the assignee stored under "owner".
     */
    public boolean updateAssignee(String id, String assignee, boolean isGroup,
                                  String earliestTime, String latestTime) throws Exception {
        Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("owner", assignee);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    /**
     * Sends the non-null fields together in one request. If status, severity and assignee are all
     * null, nothing is sent, a warning is logged and false is returned.
     */
    public boolean updateEvent(String id, String status, String severity,
                               String assignee, boolean isGroup, String earliestTime, String latestTime) throws Exception {

        if (null == assignee && null == status && null == severity) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed",
                                   "FunctionName", "updateEvent",
                                   "ErrorMessage", MessageFormat.format(
                                       "Cannot update event without status={0}, severity={1}, owner={2}.",
                                       status, severity, assignee)));
            return false;
        }
        Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        if (null != assignee) {
            fields.put("owner", assignee);
        }
        if (null != status) {
            fields.put("status", status);
        }
        if (null != severity) {
            fields.put("severity", severity);
        }
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    /**
     * Runs an action with _is_sync false and no group data. A null reply, from a validation
     * failure or a caught exception, becomes false.
     */
    public boolean executeAction(String id, String policyId, String actionName,
                                 Map<String, Object> params, boolean isGroup,
                                 String earliestTime, String latestTime) {
        ResponseMessage resp = executeAction(id, policyId, actionName, params,
                                             isGroup, null, false, earliestTime,
                                             latestTime);
        if (resp != null && (resp.getStatus() == 200 || resp.getStatus() == 201)) {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Success",
                                                      "FunctionName", "executeAction",
                                                      "actionName", actionName));
            return true;
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "executeAction",
                                                      "actionName", actionName));
            return false;
        }
    }

    /**
     * Always marks the action as a group action, with the event map, if any, nested under
     * "_group_data" as "event". With a null event the group data stays empty and is left out of
     * the body. Returns true only for 200 or 201, without logging.
     */
    public boolean executeActionOnGroupEvents(String id, String policyId, String actionName,
                                              Map<String, Object> params,
                                              Map<String, String> event,
                                              String earliestTime, String latestTime) {
        Map<String, Object> groupData = new HashMap<String, Object>();
        if (event != null) {
            groupData.put("event", event);
        }
        ResponseMessage resp = executeAction(id, policyId, actionName, params,
                                             true, groupData, false, earliestTime,
                                             latestTime);
        if (resp != null && (resp.getStatus() == 200 || resp.getStatus() == 201)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes fields of the events inside an episode that match eventFilter. Requires id,
     * eventFilter and at least one of status, severity or assignee; otherwise it throws
     * IllegalArgumentException. The body holds group_id, fields_to_update with only the supplied
     * fields, event_filter and optional time bounds, and is posted with the change-in-group queue
     * type.
     */
    public boolean
        updateStateOfGroupEvents(String id, String status, String severity,
                                 String assignee, String eventFilter,
                                 String earliestTime, String latestTime) throws Exception {
        if (id != null && (status != null || severity != null || assignee != null)
            && eventFilter != null) {
            Map<String, Object> content = new HashMap<String, Object>();
            content.put("group_id", id);

            @SuppressWarnings("rawtypes")
            Map<String, String> fields = new HashMap<String, String>(4);
            if (null != status) {
                fields.put("status", status);
            }
            if (null != severity) {
                fields.put("severity", severity);
            }
            if (null != assignee) {
                fields.put("owner", assignee);
            }
            content.put("fields_to_update", fields);
            content.put("event_filter", eventFilter);
            addEarliestAndLatestTime(content, earliestTime, latestTime);
            ResponseMessage responseMessage =
                updateNotableEventWithResponse(content, NOTABLE_EVENT_GROUP_ACTION,
                                               QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP,
                                               "itsi_event_action_state_change", id);
            if (responseMessage != null &&
                                   (responseMessage.getStatus() == 200 || responseMessage.getStatus() == 201)) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Success",
                                                          "FunctionName", "updateStateOfGroupEvents"));
                return true;
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                          "FunctionName", "updateStateOfGroupEvents",
                                                          "ErrorMessage",
                                                          MessageFormat.format(
                                                              "Failed to change episode state, id={0}, status={1},severity={2}, assignee={3}, eventFilter={4}.",
                                                              id, status, severity, assignee, eventFilter)));
                return false;
            }
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull",
                                                      "FunctionName", "updateStateOfGroupEvents",
                                                      "ErrorMessage",
                                                      MessageFormat.format(
                                                          "Invalid argument to change episode state, id={0}, status={1},severity={2}, assignee={3}, eventFilter={4}.",
                                                          id, status, severity, assignee, eventFilter)));
            throw new IllegalArgumentException("Invalid argument to change episode state.");
        }
    }

    /**
     * Creates or updates an episode's state. It first GETs the stored group; if one is found, the
     * id key is renamed to "_key". When fieldsToChange is non-empty, each body field not named in
     * it is replaced by its stored value, so only the listed fields change. A 404 on the GET
     * creates the group under "group_id"; other HTTP errors leave no reply and return false.
     */
    public boolean
        createORUpdateGroupState(String id, String policyId,
                                 String status, String severity,
                                 String assignee, String instruction,
                                 String title, String description, Set<String> fieldsToChange) throws Exception {
        // This check only logs; the body is still built and sent with whatever values were given.
        if (id == null || id.isEmpty() ||
            status == null || status.isEmpty() ||
            severity == null || severity.isEmpty() ||
            assignee == null || assignee.isEmpty() ||
            title == null || title.isEmpty() ||
            description == null || description.isEmpty()) {

            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "createORUpdateGroupState",
                                                      "GroupId", id,
                                                      "ErrorMessage", MessageFormat.format(
                                                          "One or more fields are missing to create episode state. status={0}, severity={1}, assignee={2}, title={3}, description={4}.",
                                                          status, severity, assignee, title, description)));
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("group_id", id);
        content.put("itsi_policy_id", policyId);
        content.put("status", status);
        content.put("severity", severity);
        content.put("owner", assignee);
        content.put("instruction", instruction);
        content.put("title", title);
        content.put("description", description);
        StringBuilder builder = new StringBuilder().append(NOTABLE_EVENT_REST).append(NOTABLE_EVENT_GROUP);
        String path = builder.toString();
        ResponseMessage responseMessageFromUpdate = null;
        try {
            RequestMessage request = new RequestMessage("GET");
            com.splunk.ResponseMessage responseMessage =
                service.send(path + "/" + id, request);
            Map<String, Object> object = HttpResponseReader.getObject(responseMessage.getContent());
            if (object != null && !object.isEmpty()) {
                // Moves the id from "group_id" to "_key" for an existing group; the loop below
                // then checks "_key" too.
                content.put(GROUP_ID, content.remove("group_id"));
                if(fieldsToChange != null && !fieldsToChange.isEmpty()) {
                    // Replacing the value of an existing key is not a structural change, so
                    // iterating the HashMap stays valid. E.g. with fieldsToChange {"status"} and a
                    // stored severity of 3, the body sends severity "3" and the new status; null
                    // stored values become "".
                    for(Map.Entry<String, Object> entry: content.entrySet()) {
                        if(!fieldsToChange.contains(entry.getKey()) && object.containsKey(entry.getKey())) {
                            Object value = object.get(entry.getKey());
                            content.put(entry.getKey(), value == null ? "" : value.toString());
                        }
                    }
                }
            }
            responseMessageFromUpdate = updateNotableEventWithResponse(content, path, QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE,
                                                                       "itsi_event_action_state_change", id);
        } catch (HttpException e) {
            // A missing group (404) leads to creation with the unmodified body, still keyed by
            // "group_id".
            if (e.getStatus() == 404) {
                responseMessageFromUpdate = updateNotableEventWithResponse(content, path,
                                                                           QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE,
                                                                           "itsi_event_action_state_change", id);
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                          "FunctionName", "createORUpdateGroupState",
                                                          "StackTrace", Throwables.getStackTraceAsString(e),
                                                          "GroupId", id,
                                                          "StatusCode", e.getStatus(),
                                                          "Content", content));
            }
        }
        // Success is a 200 or 201 reply; a queued job counts as success through the shared reply.
        if (responseMessageFromUpdate != null &&
            (responseMessageFromUpdate.getStatus() == 200 || responseMessageFromUpdate.getStatus() == 201)) {
            return true;
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "createORUpdateGroupState",
                                                      "GroupId", id,
                                                      "StatusCode", responseMessageFromUpdate != null ?
                                                      responseMessageFromUpdate.getStatus() : null));
            return false;
        }
    }

    /**
     * Returns null when id or actionName is null or empty, or when building the URI or sending
     * throws; the exception is logged, not rethrown. The body holds the id in a one-element "ids"
     * list, the policy id, params, "_is_sync", "_is_group" only when true, "_group_data" only when
     * non-empty, and optional time bounds.
     */
    private ResponseMessage executeAction(String id, String policyId, String actionName,
                               Map<String, Object> params, boolean isGroup,
                               Map<String, Object> groupData, boolean isSync, String earliestTime,
                               String latestTime) {

        Map<String, Object> map = new HashMap<String, Object>();
        if (id == null || id.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "executeAction",
                                                      "ProblematicFieldName", "Id",
                                                      "ProblematicFieldValue", id));
            return null;
        } else if(actionName == null || actionName.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullOrFoundEmpty",
                                                      "FunctionName", "executeAction",
                                                      "ProblematicFieldName","actionName",
                                                      "ProblematicFieldValue",actionName));
            return null;
        }
        ArrayList<String> ids = new ArrayList<String>(1);
        ids.add(0, id);
        map.put("ids", ids);
        map.put("itsi_policy_id", policyId);
        map.put("params", params);
        map.put("_is_sync", isSync);

        if (isGroup) {
            map.put("_is_group", isGroup);
        }
        if (null != groupData && count(groupData) != 0) {
            map.put("_group_data", groupData);
        }

        addEarliestAndLatestTime(map, earliestTime, latestTime);
        ResponseMessage resp = null;
        try {
            // The action name builds the endpoint and is also logged as the internal name; the id
            // doubles as the batch id.
            resp =
                updateNotableEventWithResponse(map, getExecuteActionsUri(actionName),
                                               QUEUE_NOTABLE_EVENT_ACTION, actionName, id);
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "executeAction",
                                                      "ErrorMessage", e.getMessage(),
                                                      "StackTrace", Throwables.getStackTraceAsString(e)));
        }
        return resp;
    }

    /**
     * Helper function used to set the Modular Input Ids for queue based execution.
     */
    public void setModularInputIds(ArrayList<String> modularInputIds) {
        // The list is stored as given; resetting the index restarts round-robin at the first id
        // and keeps the index inside the new list's bounds.
        this.modularInputIds = modularInputIds;
        moduleIdIndex = 0;
    }
}
