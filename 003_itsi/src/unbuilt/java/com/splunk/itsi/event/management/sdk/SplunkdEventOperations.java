/*
 * Sends notable event and event group changes to the SA-ITOA event management REST interface,
 * either as a direct splunkd POST or as a job row written to a KV store queue collection for
 * modular inputs to run later. Each public update or action method builds a field map and passes
 * it through updateNotableEvent or the private executeAction into updateNotableEventWithResponse,
 * which checks the change type, serializes the map to JSON and picks the route. The routing
 * depends on shared instance state: the queue flag fixed at construction, and the consumer id list
 * with its round-robin index. Queuing only happens once setModularInputIds has supplied a
 * non-empty list.
 */
package com.splunk.itsi.event.management.sdk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.HttpException;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.itsi.utils.HttpResponseReader;
import com.splunk.itsi.utils.PropertyLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to do all splunkd actions.
 */
public class SplunkdEventOperations implements EventOperations {
    /**
     * Set once by the constructor; queuing only happens when this is true and modularInputIds is
     * non-empty, and otherwise every update is POSTed directly.
     */
    private boolean isPlacedInQueue = false;
    /**
     * Map key that holds the group id; updateNotableEvent reads it when isGroup is true, and
     * createORUpdateGroupState renames group_id to it before updating an existing group.
     */
    private final String GROUP_ID = "_key";
    private final Service service;
    /**
     * The logger is named after the EventOperations interface rather than this class, so its
     * output appears under that logger's configuration.
     */
    private static final Logger LOGGER = LogManager.getLogger(EventOperations.class.getName());
    private final String NOTABLE_EVENT_REST =
        "/servicesNS/nobody/SA-ITOA/event_management_interface/";
    private final String NOTABLE_EVENT_ACTION_REST =
        "/servicesNS/nobody/SA-ITOA/event_management_interface/notable_event_actions/";
    private final String NOTABLE_EVENT_OBJECT = "notable_event";
    private final String NOTABLE_EVENT_COMMENT_OBJECT = "notable_event_comment";
    private final String NOTABLE_EVENT_GROUP = "notable_event_group";
    /**
     * Full path of the group action endpoint; updateStateOfGroupEvents posts here without adding
     * an id.
     */
    private final String NOTABLE_EVENT_GROUP_ACTION =
        NOTABLE_EVENT_REST + "notable_event_group_action";

    private final String EVENT_ID = "event_id";
    /**
     * Consumer ids for queued jobs, supplied through setModularInputIds; while null or empty,
     * updates bypass the queue.
     */
    private ArrayList<String> modularInputIds;
    /**
     * Position of the next consumer id in modularInputIds; it advances only when a queued action
     * or comment job takes an id.
     */
    private int moduleIdIndex;
    private final com.splunk.itsi.kvstore.Service kvStoreService;
    private static final String QUEUE_NOTABLE_EVENT_CHANGE = "notable_event_change";
    private static final String QUEUE_NOTABLE_EVENT_ACTION = "notable_event_action";
    private static final String QUEUE_NOTABLE_EVENT_COMMENT = "notable_event_comment";
    private static final String QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE =
        "notable_event_group_state_change";
    private static final String QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP =
        "notable_event_change_in_group";
    /**
     * Whitelist that updateNotableEventWithResponse checks case-insensitively; any other change
     * type is rejected before a request is built.
     */
    private static final String[] QUEUE_OBJECT_TYPES = {QUEUE_NOTABLE_EVENT_ACTION,
        QUEUE_NOTABLE_EVENT_CHANGE, QUEUE_NOTABLE_EVENT_COMMENT,
        QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE, QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP};
    /**
     * Hashes the serialized content into the transaction id of a queued job; it stays null if
     * SHA-256 is unavailable, and a random UUID is used instead.
     */
    private MessageDigest messageDigest;

    /**
     * Constructor
     *
     * @param splunkdUri server uri
     * @param sessionKey session key
     * @param user Name of user
     * @param app Name of app
     */
    public SplunkdEventOperations(String splunkdUri, String sessionKey, String user, String app)
        throws MalformedURLException {
        // Delegates with queuing disabled, so every update from such an instance is a direct POST.
        this(splunkdUri, sessionKey, user, app, false);
    }

    /**
     * Constructor
     *
     * @param splunkdUri server uri
     * @param sessionKey session key
     * @param user user name
     * @param app app name
     * @param isUseQueue use queue for posting events or not
     */
    public SplunkdEventOperations(final String splunkdUri, final String sessionKey,
        final String user,
        final String app, boolean isUseQueue) throws MalformedURLException {
        new SplunkServiceUtils();
        // The REST service and the KV store client below share the same session key; new URL
        // throws MalformedURLException for a bad URI, which aborts construction.
        service = SplunkServiceUtils.getService(splunkdUri, sessionKey, user, app);
        final URL url = new URL(splunkdUri);
        // The KV store client reuses the host, port and protocol parsed from the splunkd URI,
        // acting as owner nobody in the SA-ITOA app.
        kvStoreService =
            new com.splunk.itsi.kvstore.Service(url.getHost(), url.getPort(), url.getProtocol(),
                sessionKey, "nobody", "SA-ITOA");
        this.isPlacedInQueue = isUseQueue;
        this.moduleIdIndex = 0;
        try {
            // A missing algorithm is only logged, so construction still succeeds and queued jobs
            // fall back to UUID transaction ids.
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage(), e);
            messageDigest = null;
        }
    }

    /**
     * Method to get rest api to execute action
     *
     * @param actionName name of action
     * @return url to post action update
     */
    private String getExecuteActionsUri(final String actionName) throws Exception {
        // The private executeAction validates the name before calling here, so this check guards
        // other callers.
        if (null == actionName || actionName.isEmpty()) {
            LOGGER.error("Action name can not be null");
            throw new Exception("Action name can't be null");
        }

        // Appends the action name to the actions base path, e.g. "email" gives
        // .../notable_event_actions/email.
        final StringBuffer sb = new StringBuffer(NOTABLE_EVENT_ACTION_REST);
        sb.append(actionName);

        return sb.toString();
    }

    /**
     * Method to get base rest api for updating event
     *
     * @param id id of the object
     * @param objectType type of event/comment
     * @return rest api for update notable event configuration
     */
    private String getNotableEventBaseUri(final String objectType, final String id)
        throws Exception {
        // Both arguments must be non-empty; each failure is logged and thrown as a plain Exception
        // that callers propagate.
        if (objectType == null || objectType.isEmpty()) {
            LOGGER.error("object type can't be null/empty");
            throw new Exception("Notable event can't be null/empty");
        } else if (id == null || id.isEmpty()) {
            LOGGER.error("Invalid event id={}", id);
            throw new Exception("Invalid id in the map");
        }
        final StringBuilder builder = new StringBuilder();
        String path = builder.append(NOTABLE_EVENT_REST).append(objectType).toString();
        // Comment updates post to the collection path without an id, while other types get "/id"
        // appended, e.g. notable_event and "abc" give
        // .../event_management_interface/notable_event/abc.
        if (objectType != NOTABLE_EVENT_COMMENT_OBJECT) {
            path = path + "/" + id;
        }
        return path;
    }

    /**
     * Get size of map supplied
     *
     * @param args input map
     * @return: size of map or 0 if Map = null
     */
    private static int count(final Map<String, Object> args) {
        // Lets callers treat a null map as empty without a separate null check.
        return (args == null) ? 0 : args.size();
    }

    /**
     * Helps to update notable events
     *
     * @param content: Key-value pair of field name and value to update
     * @param path: path of the rest api to post data
     * @param change_type: type of change for add it to queue
     * @param batchId : same id will be used for multiple events to make updates on same group
     * @return response from the post request
     */
    private ResponseMessage updateNotableEventWithResponse(final Map<String, Object> content,
        final String path,
        final String change_type,
        final String batchId) throws Exception {
        // Rejects empty content or a missing path before doing any serialization or network work.
        if (content == null || count(content) == 0) {
            LOGGER.error("Invalid map key, value");
            throw new Exception("Invalid map key value");
        } else if (path == null) {
            LOGGER.error("path can not be null");
            throw new Exception("Invalid path");
        }
        // change_type must be one of the valid QUEUE_OBJECT_TYPES
        boolean isFound = false;
        // The change type decides later routing (unclaimed versus round-robin), so an unknown type
        // is refused here rather than queued with an unknown claim.
        for (String type : QUEUE_OBJECT_TYPES) {
            if (type.equalsIgnoreCase(change_type)) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            LOGGER.error("Invalid queue object type");
            throw new Exception("Invalid queue object type");
        }

        // The content map becomes the JSON body; in queue mode the same string is nested as the
        // "content" field and hashed for the transaction id.
        final JsonFactory factory = new JsonFactory();
        final ObjectMapper mapper = new ObjectMapper(factory);
        final String data = mapper.writeValueAsString(content);

        ResponseMessage resp;

        // Queue route: a job row describing the POST (content, uri, method) is stored so a modular
        // input can replay it later.
        if (isPlacedInQueue && null != modularInputIds && modularInputIds.size() > 0) {
            // We are going to place this particular event in the KV store, this will be
            // picked up by the modular input and when the input will execute the operations
            final Map<String, Object> actionQueue = new HashMap<>(6);

            actionQueue.put("content", data);
            actionQueue.put("uri", path);
            actionQueue.put("method", "POST");

            // Times are in whole seconds, e.g. 1700000123456 ms gives 1700000123.
            final long createTime = System.currentTimeMillis() / 1000;

            actionQueue.put("create_time", createTime);
            actionQueue.put("object_type", "action_queue_job");
            actionQueue.put("sub_object_type", change_type);

            // Event changes, group state changes and in-group changes are left unclaimed for any
            // consumer and tagged with batchId, so updates to the same object share a batch id.
            if (change_type.equalsIgnoreCase(QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE)
                || change_type.equalsIgnoreCase(QUEUE_NOTABLE_EVENT_CHANGE)
                || change_type.equalsIgnoreCase(QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP)) {
                // assign task to the any inputs
                actionQueue.put("id", "unclaimed");
                // Callers pass the event or group id as batchId, so jobs for one object carry the
                // same value.
                actionQueue.put("batch_id", batchId);
            } else {
                // If we are running from some modular action then we will distribute it
                // asigning ids to each action invocation
                //Now assigning execution in round robin manner
                actionQueue.put("id", modularInputIds.get(moduleIdIndex));
                // Update counter for round robin
                moduleIdIndex = (moduleIdIndex + 1) % modularInputIds.size();
            }
            // Expiry is the creation time plus the action_queue_timeout property, with 7200 passed
            // as the default, e.g. created at 1000 with the default gives 8200.
            actionQueue.put("timeout",
                (createTime + PropertyLoader.getProperty("action_queue_timeout", 7200)));
            // A digest makes identical content produce the same transaction id, while the UUID
            // fallback makes each job unique.
            actionQueue.put("transaction_id",
                messageDigest != null ? messageDigest.digest(data.getBytes("UTF-8")) :
                    UUID.randomUUID());
            final String kvdata = mapper.writeValueAsString(actionQueue);

            // The KV store insert result stands in for the HTTP response, so the status check
            // below covers both routes.
            resp = kvStoreService
                .insertIntoCollection("itsi_notable_event_actions_queue", kvdata);
            LOGGER.debug("Added action={} to the action queue, resp={}", kvdata, resp);
        } else {
            // Direct route: the JSON is POSTed synchronously to the REST path with a JSON content
            // type.
            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/json");
            if (data == null) {
                LOGGER.error("No content to post");
                throw new Exception("Could not make post request with no content");
            }
            request.setContent(data);
            resp = service.send(path, request);
            LOGGER.debug("Added action={} for in-line execution", data);
        }
        // Any status other than 200 or 201 throws, so a non-null response returned from here
        // always carries one of those two statuses; a null response is passed back unchanged.
        if ((null != resp)
            && ((resp.getStatus() != 200) && (resp.getStatus() != 201))) {
            LOGGER.error("Failed notable event update operation error code={}, content={}",
                resp.getStatus(), resp.getContent());
            throw new Exception("Failed to update notable event configuration");
        }
        return resp;
    }

    /**
     * Updates notable events
     *
     * @param updatedNotableEvent map containing the key and value
     * @param objectType type of object to update
     * @return true in case of 200 or 201 and false in other case
     */
    private boolean updateNotableEvent(final Map<String, Object> updatedNotableEvent,
        final String objectType, boolean isGroup)
        throws Exception {
        String id;
        // Groups are addressed by _key and single events by event_id, matching the keys that
        // getNewMapWithEventId fills.
        if (isGroup) {
            id = (String) updatedNotableEvent.get(GROUP_ID);
        } else {
            id = (String) updatedNotableEvent.get(EVENT_ID);
        }
        if (id == null || id.isEmpty()) {
            LOGGER.error("Invalid id={}", id);
            throw new Exception("Invalid id in the map");
        }
        // Comment objects map to the comment queue type, and all other object types map to the
        // plain event change type; the id also serves as the batch id.
        final ResponseMessage responseMessage =
            updateNotableEventWithResponse(updatedNotableEvent,
                getNotableEventBaseUri(objectType, id),
                objectType == NOTABLE_EVENT_COMMENT_OBJECT ? QUEUE_NOTABLE_EVENT_COMMENT :
                    QUEUE_NOTABLE_EVENT_CHANGE, id);

        // Since the helper throws on other statuses, this yields false only when the response is
        // null.
        return (null != responseMessage) ? ((responseMessage.getStatus() == 200)
            || (responseMessage.getStatus() == 201)) : false;
    }

    /**
     * Creates a new map with event id
     *
     * @param id notable event id
     * @param isGroup event is group ?
     *
     * @return Map notable event id as key and newly supplied id
     */
    private Map<String, Object> getNewMapWithEventId(final String id, boolean isGroup) {
        final Map<String, Object> map = new HashMap<>();
        // For groups the id is stored under both _key and event_id, so updateNotableEvent finds it
        // under _key while the body still carries event_id.
        if (isGroup) {
            map.put(GROUP_ID, id);
        }
        map.put(EVENT_ID, id);
        return map;
    }

    private boolean updateNotableEventOrGroup(final Map<String, Object> fields, boolean isGroup)
        throws Exception
    {
        // Chooses the group or single event collection; the isGroup flag also tells
        // updateNotableEvent which key holds the id.
        if (isGroup) {
            return updateNotableEvent(fields, NOTABLE_EVENT_GROUP, isGroup);
        }
        return updateNotableEvent(fields, NOTABLE_EVENT_OBJECT, isGroup);
    }

    @Override
    public boolean updateSeverity(final String id, final String severity, boolean isGroup,
        final String earliestTime, final String latestTime)
        throws Exception
    {
        // The null-time checks in addEarliestAndLatestTime mean omitted bounds are simply left out
        // of the body.
        final Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("severity", severity);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    /**
     * Helper method to add earliest and latest time if present
     *
     * @param fields
     * @param earliestTime
     * @param latestTime
     */
    private void addEarliestAndLatestTime(Map<String, Object> fields, String earliestTime,
        String latestTime) {
        // Each bound is added only if non-null, so either may be sent alone; an empty string is
        // still sent.
        if (null != earliestTime) {
            fields.put("earliest_time", earliestTime);
        }
        if (null != latestTime) {
            fields.put("latest_time", latestTime);
        }
    }

    @Override
    public boolean updateStatus(final String id, final String status, boolean isGroup,
        final String earliestTime, final String latestTime)
        throws Exception
    {
        // Same flow as updateSeverity, but sets the status field instead.
        final Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("status", status);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    @Override
    public boolean updateComment(String id, String comment, boolean isGroup,
        String earliestTime, String latestTime, String filter_search) throws Exception {
        // Comments are always keyed by event_id, even for groups; group comments are marked by
        // _is_group and carry the filter_search used to pick the events.
        final Map<String, Object> fields = new HashMap<>();
        fields.put(EVENT_ID, id);
        fields.put("comment", comment);
        if (isGroup) {
            fields.put("_is_group", true);
            fields.put("filter_search", filter_search);
        }
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        // Clearing the flag makes updateNotableEvent read the id from event_id, which is the only
        // key this map has.
        isGroup = false;
        return updateNotableEvent(fields, NOTABLE_EVENT_COMMENT_OBJECT, isGroup);
    }

    @Override
    public boolean updateAssignee(final String id, final String assignee, boolean isGroup,
        final String earliestTime, final String latestTime)
        throws Exception
    {
        // The assignee is sent under the field name owner, the same name updateEvent and the group
        // methods use.
        final Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
        fields.put("owner", assignee);
        addEarliestAndLatestTime(fields, earliestTime, latestTime);
        return updateNotableEventOrGroup(fields, isGroup);
    }

    @Override
    public boolean updateEvent(final String id, final String status, final String severity,
        final String assignee, boolean isGroup, final String earliestTime,
        final String latestTime)
        throws Exception
    {
        // Returns false without sending anything when there is nothing to change; e.g. with only
        // severity given, the body holds the id, severity and any time bounds.
        if ((null == assignee) && (null == status) && (null == severity)) {
            LOGGER.warn("Can't update event without status={}, severity={}, owner={}", status,
                severity, assignee);
            return false;
        }
        final Map<String, Object> fields = getNewMapWithEventId(id, isGroup);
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

    @Override
    public boolean executeAction(final String id, final String actionName,
        final Map<String, Object> params, boolean isGroup,
        final String earliestTime, final String latestTime) {
        // Delegates as an asynchronous, non-group-data call; the private helper returns null on
        // any failure, which becomes false here.
        final ResponseMessage resp =
            executeAction(id, actionName, params, isGroup, null, false, earliestTime, latestTime);
        if ((resp != null) && ((resp.getStatus() == 200) || (resp
            .getStatus() == 201))) {
            return true;
        } else {
            LOGGER.error("Failed to run action={}", actionName);
            return false;
        }
    }

    @Override
    public boolean executeActionOnGroupEvents(final String id,
        final String actionName,
        final Map<String, Object> params,
        final ArrayList<String> eventIds,
        final String eventFilter,
        final String earliestTime,
        final String latestTime) {
        // At least one selector is required; an empty id list with a null filter passes this
        // check, but then yields empty group data that the helper leaves out.
        if ((null == eventIds) && (null == eventFilter)) {
            LOGGER.error(
                "Both event ids or filter is not passed to execute action on, event ids={}, "
                    + "action={}, filterString={}",
                eventIds, actionName, eventFilter);
            throw new IllegalArgumentException("Illegal argument exception");
        }

        final Map<String, Object> groupData = new HashMap<String, Object>();
        // An empty list is left out, so the filter alone then selects the events.
        if ((null != eventIds) && (eventIds.size() != 0)) {
            groupData.put("event_ids", eventIds);
        }
        if (null != eventFilter) {
            groupData.put("filter_search", eventFilter);
        }

        // Always flagged as a group action, with the selected events sent under _group_data.
        final ResponseMessage resp =
            executeAction(id, actionName, params, true, groupData, false, earliestTime, latestTime);

        if ((resp != null) && ((resp.getStatus() == 200) || (resp
            .getStatus() == 201))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean updateStateOfGroupEvents(final String id, final String status,
        final String severity, final String assignee,
        final String eventFilter, final String earliestTime, final String latestTime)
        throws Exception {
        // Requires a group id, an event filter and at least one of status, severity or assignee;
        // otherwise it throws IllegalArgumentException instead of returning false.
        if ((null == id) || (null == status && null == severity && null == assignee) 
            || (null == eventFilter)) {
            LOGGER.error(
                "Invalid argument to change group event state, id={}, "
                    + "status={},severity={}, assignee={},"
                    + " eventFilter={}",
                id, status, severity, assignee, eventFilter);
            throw new IllegalArgumentException("Invalid argument to change group events state");
        }

        final Map<String, Object> content = new HashMap<String, Object>();
        content.put("group_id", id);
        // Only the non-null fields are nested under fields_to_update, so the server is asked to
        // change just those.
        final Map<String, String> fields = new HashMap<String, String>(4);
        if (null != status) 
        {
            fields.put("status", status);
        }
        if (null != severity) 
        {
            fields.put("severity", severity);
        }
        if (null != assignee) 
        {
            fields.put("owner", assignee);
        }
        
        content.put("fields_to_update", fields);

        content.put("event_filter", eventFilter);

        addEarliestAndLatestTime(content, earliestTime, latestTime);

        // Posts to the group action endpoint using the change-of-group type, which stays unclaimed
        // in queue mode, and the group id as the batch id.
        final ResponseMessage responseMessage = updateNotableEventWithResponse(content,
            NOTABLE_EVENT_GROUP_ACTION,
            QUEUE_NOTABLE_EVENT_CHANGE_OF_GROUP, id);
        if ((responseMessage != null) && ((responseMessage.getStatus() == 200)
            || (responseMessage.getStatus() == 201))) {
            return true;
        }
        LOGGER.error(
            "Failed to change state of filter events of  id={}, "
                + "status={},severity={}, assignee={},"
                + " eventFilter={}",
            id, status, severity, assignee, eventFilter);
        return false;
    }

    @Override
    public boolean createORUpdateGroupState(final String id, final String status,
        final String severity, final String assignee,
        final String title, final String description, final Set<String> fieldsToChange)
        throws Exception {
        if (null == id || id.isEmpty() || status == null || status.isEmpty() || severity == null
            || severity.isEmpty() || assignee == null || assignee.isEmpty()
            || title == null || title.isEmpty() || description == null
            || description
            .isEmpty()) {
            // Missing fields are only logged; execution continues
            LOGGER.error(
                "One or more fields are missing to create group state. id={}, status={}, severity={},"
                    + " assignee={}, title={}, description={}", id,
                status, severity, assignee, title, description);
        }
        // The content is built under group_id for a create, and is renamed to _key below when the
        // group already exists.
        final Map<String, Object> content = new HashMap<String, Object>();
        content.put("group_id", id);
        content.put("status", status);
        content.put("severity", severity);
        content.put("owner", assignee);
        content.put("title", title);
        content.put("description", description);
        final StringBuilder builder = new StringBuilder();
        // XXX: Potential race condition between the following get and update statements.
        // A different handler could modify the state between them and cause inconsistency.
        final String path = builder.append(NOTABLE_EVENT_REST).append(NOTABLE_EVENT_GROUP).toString();
        ResponseMessage responseMessage = null;
        try {
            final RequestMessage request = new RequestMessage("GET");
            // A lookup of the existing group decides between create and update; a 404 raised as
            // HttpException is handled below as a create.
            responseMessage = service.send(path + "/" + id, request);
            final Map<String, Object> object = HttpResponseReader
                .getObject(responseMessage.getContent());
            // An empty or missing object also counts as absent, so the same create POST is sent.
            if (object == null || object.isEmpty()) {
                responseMessage =
                    updateNotableEventWithResponse(content, path, QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE, id);
            } else {
                // change the key to _key and remove group_id
                content.put(GROUP_ID, content.remove("group_id"));
                // Fields not named in fieldsToChange are overwritten with the stored values as
                // strings, so only the listed fields change; e.g. with fieldsToChange {status} and
                // a stored severity of high, severity stays high. Replacing values of existing
                // keys does not restructure the map during the loop.
                if (null != fieldsToChange && !fieldsToChange.isEmpty()) {
                    for (final Map.Entry<String, Object> entry : content.entrySet()) {
                        if (!fieldsToChange.contains(entry.getKey()) && object
                            .containsKey(entry.getKey())) {
                            content.put(entry.getKey(), object.get(entry.getKey()).toString());
                        }
                    }
                }
                responseMessage =
                    updateNotableEventWithResponse(content, path, QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE, id);
            }
        } catch (HttpException e) {
            // A 404 means the group does not exist yet, so it is created with group_id in the
            // body; other HTTP errors are only logged.
            if (e.getStatus() == 404) {
                responseMessage =
                    updateNotableEventWithResponse(content, path, QUEUE_NOTABLE_EVENT_GROUP_STATE_CHANGE, id);
            } else {
                LOGGER.error(
                    "Failed to update group_id={} state, content={}, response status={}, message={}", id,
                    content, e.getStatus(), e.getMessage());
            }
        }

        // Success is decided from whatever response was last assigned in the try block.
        if ((responseMessage != null) && ((responseMessage.getStatus() == 200)
            || (responseMessage.getStatus() == 201))) {
            return true;
        }
        LOGGER.error(
            "Failed to create state of group={}, severity={}, status={}, assignee={}, title={}, description={}",
            id, severity, status,
            assignee, title, description);
        return false;
    }

    /**
     * Helper method to make rest call
     *
     * @param id event id or event _key
     * @param actionName name of the action
     * @param params key, value map of parameters
     * @param isGroup event group or not
     * @param groupInfo json object having info about group events
     * @param isSync execute action synchronously or add to queue and process from queue
     * @param earliestTime range for actions
     * @param latestTime range for the actions
     */
    private ResponseMessage executeAction(final String id, final String actionName,
        final Map<String, Object> params, boolean isGroup,
        final Map<String, Object> groupInfo, boolean isSync,
        final String earliestTime, final String latestTime) {
        // The request body holds ids, params, a sync flag, optional group markers and time bounds;
        // params may be null and is sent as given.
        final Map<String, Object> map = new HashMap<String, Object>();

        // Validation failures return null rather than throwing, so the public wrappers simply
        // report false.
        if ((id == null) || (id.isEmpty())) {
            LOGGER.error("Invalid event id={}", id);
            return null;
        } else if ((actionName == null) || (actionName.isEmpty())) {
            LOGGER.error("Invalid action name");
            return null;
        }
        // The actions endpoint takes a list of ids, so the single id is wrapped in a one-element
        // list.
        final ArrayList ids = new ArrayList<String>(1);
        ids.add(0, id);
        map.put("ids", ids);
        map.put("params", params);
        map.put("_is_sync", isSync);
        if (isGroup) {
            map.put("_is_group", isGroup);
        }

        // Group data is attached only when non-empty, which is how an empty id list with no filter
        // ends up sending none.
        if ((null != groupInfo) && (count(groupInfo) != 0)) {
            map.put("_group_data", groupInfo);
        }
        addEarliestAndLatestTime(map, earliestTime, latestTime);
        try {
            // Actions use the action queue type, so in queue mode they are assigned round-robin to
            // a consumer; any exception is logged and turned into null.
            return updateNotableEventWithResponse(map, getExecuteActionsUri(actionName),
                QUEUE_NOTABLE_EVENT_ACTION, id);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * API to set what are the consumer ids used for load balancing
     *
     * @param modularInputIds
     */
    public void setModularInputIds(ArrayList<String> modularInputIds) {
        // Replacing the list restarts the round robin at the first id; passing null or an empty
        // list sends later updates directly again.
        LOGGER.info("Setting consumer ids={}", modularInputIds);
        this.modularInputIds = modularInputIds;
        moduleIdIndex = 0;
    }
}
