/*
 * Declares the contract for changing events and event groups: field updates such as severity,
 * status, comments and assignee, running actions on a single event or a whole group, and keeping a
 * group's recorded state in step with its events. Every method takes a session key and user and
 * reports a boolean result.
 */
package com.splunk.itsi.event.management.sdk;

import java.util.Map;
import java.util.Set;

public interface EventOperations {
    public boolean updateSeverity(String sessionKey, String user, boolean isUpdate, String comment, String severity) throws Exception;

    public boolean updateStatus(String sessionKey, String user, boolean isEvent, String eventId, String status) throws Exception;

    public boolean updateComment(String sessionKey, String user, String title, boolean isEvent, String eventId, String comment, String status) throws Exception;

    public boolean updateAssignee(String sessionKey, String user, boolean isEvent, String eventId, String assignee) throws Exception;

    public boolean updateEvent(String sessionKey, String user, String title, String eventId, boolean isEvent, String severity, String status) throws Exception;

    /**
     * Unlike the update methods, this and the group action method declare no checked exception.
     * Implementations can report failure only through the boolean or an unchecked exception.
     */
    public boolean executeAction(String sessionKey, String user, String app, Map<String, Object> actionArgs, boolean isIndividualEvent, String eventId, String ruleTitle);

    public boolean executeActionOnGroupEvents(String sessionKey, String user, String app, Map<String, Object> actionArgs, Map<String, String> userContext, String groupId, String ruleTitle);

    public boolean updateStateOfGroupEvents(String sessionKey, String user, String groupId, String eventId, String severity, String status, String assignee) throws Exception;

    public boolean createORUpdateGroupState(String sessionKey, String user, String groupId, String groupTitle, String eventId, String severity, String status, String assignee, Set<String> eventIds) throws Exception;

}
