package com.splunk.itsi.rule.engine.core.utils;

import com.splunk.itsi.objects.Group;
import com.splunk.itsi.rule.engine.message.policy.Item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains ticket-related utils.
 *
 */
public abstract class TicketSystemUtils {
    private static final Logger LOGGER = LogManager.getLogger(TicketSystemUtils.class.getName());
    /**
     * Keys are ticket system names as they appear in an event's ticket_system field; values are
     * the action type names used for action items.
     */
    private static Map<String, String> TICKET_ACTION_MAP = new HashMap<>();
    public static Set<String> TICKET_ACTION_SET;
    private static String EVENT_GROUP_START_TIME = "event_group_start_time";
    private static String EVENT_GROUP_LAST_TIME = "event_group_last_time";
    private static String EVENT_GROUP_OWNER = "event_group_owner";
    private static String EVENT_GROUP_SEVERITY = "event_group_severity";
    private static String EVENT_GROUP_STATUS = "event_group_status";
    private static String EVENT_GROUP_TITLE = "event_group_title";
    private static String EVENT_GROUP_DESCRIPTION = "event_group_description";

    static {
        TICKET_ACTION_MAP.put("Service Now", "snow_incident");
        TICKET_ACTION_MAP.put("Remedy", "remedy_incident");
        TICKET_ACTION_MAP.put("Jira Cloud", "jira_cloud_issue");

        // Built from the map's values once, after every put, so a mapping added later would not
        // show up in this set.
        TICKET_ACTION_SET = new HashSet<>(TICKET_ACTION_MAP.values());
    }

    /**
     * Return true if the event has bidirectional_ticketing field turned on and ticket_system field is within config.
     * @param event
     * @return
     */
    public static boolean isTicketEvent(Map event) {
        // Comparing against the literal "1" means a missing or null flag counts as off. Any other
        // value, such as "true", also counts as off.
        return "1".equals(event.get("bidirectional_ticketing"))
                && event.containsKey("ticket_system")
                && TICKET_ACTION_MAP.containsKey(event.get("ticket_system"));
    }

    /**
     * Returns the corresponding ticket_system type for ITSI Event for action workers based on event. Only a hardcoded
     * string, listed in TICKET_ACTION_SET as action name, can be returned.
     * @param event
     * @return action name corresponding to the ticket system in event. Returns null if not a ticket event or not in the
     * TICKET_ACTION_SET.
     */
    public static String getActionTypeFromEvent(Map<String,String> event) {
        if (!isTicketEvent(event)) {
            return null;
        }
        // The result is always one of the values in TICKET_ACTION_SET, because isTicketEvent has
        // already checked the key.
        return TICKET_ACTION_MAP.get(event.get("ticket_system"));
    }

    /**
     * Given an Action Rule Item, returns if it is one of the ticket actions in TICKET_ACTION_SET
     * @param item
     * @return
     */
    public static boolean isTicketEventActionItem(Item item) {
        return TICKET_ACTION_SET.contains(item.getType());
    }

    /**
     * Given an Action Rule Item, returns if its type is one of the ticket actions in TICKET_ACTION_SET followed by "_field"
     * "snow_incident_field" -> "snow_incident"
     * @param item
     * @return
     */
    public static boolean isTicketEventFieldActionItem(Item item) {
        if (item == null || item.getType() == null) {
            return false;
        }
        // Only the text before the first "_field" is checked. For example, "remedy_incident_field"
        // gives the prefix "remedy_incident", which matches. A type with no "_field" gives -1 and
        // returns false.
        int fieldIndex = item.getType().indexOf("_field");
        return (fieldIndex >= 0) && TICKET_ACTION_SET.contains(item.getType().substring(0, fieldIndex));
    }

    /**
     * Sets required values on the triggering event, based on system group and user group responses.  Sets fields such as
     * owner, severity, status, etc.
     *
     * output fields in event:
     *     itsi_policy_id - policy id
     *     itsi_group_id - group id from the event
     *     event_group_start_time - earliest event time in group
     *     event_group_last_time - latest event time in group
     *     event_group_owner - owner of group
     *     event_group_severity - group severity
     *     event_group_status - group status
     *     event_group_title - group title
     *     event_group_description - group description
     *
     * @param event the event
     * @param systemGroup retrieved from system collection, must match group_id in event
     * @param userGroup retrieved from user collection
     */
    public static void setEventFieldsFromGroup(Map<String, String> event, Map<String, Object> systemGroup,
                                        Map<String, Object> userGroup) {

        // itsi_policy_id takes precedence over policy_id. If neither key is present, the value
        // becomes "". Every other lookup below must find a non-null value, or toString throws
        // NullPointerException.
        event.put("itsi_policy_id",
                ( systemGroup.containsKey("itsi_policy_id") ?
                        systemGroup.get("itsi_policy_id") : systemGroup.getOrDefault("policy_id", "")).toString());
        // Copied from the event unchanged, so it is null when the event has no group_id.
        event.put("itsi_group_id", event.get("group_id"));
        event.put(EVENT_GROUP_START_TIME, systemGroup.get("start_time").toString());
        event.put(EVENT_GROUP_LAST_TIME, systemGroup.get("last_time").toString());
        event.put(EVENT_GROUP_OWNER, userGroup.get("owner").toString());
        event.put(EVENT_GROUP_SEVERITY, userGroup.get("severity").toString());
        event.put(EVENT_GROUP_STATUS, userGroup.get("status").toString());
        event.put(EVENT_GROUP_TITLE, systemGroup.get("title").toString());
        event.put(EVENT_GROUP_DESCRIPTION, systemGroup.get("description").toString());
    }

    /**
     * create a Group with Group Id, start and last time, Title, Description, Severity, Assignee, and Status set,
     * marked inactive, rest are default values.
     * This is used for ticketing.
     *
     * @param event including group fields
     * @return a new Group
     */
    public static Group makeGroupForTicketEvent(Map<String, String> event) {
        Group group = new Group();
        group.setGroupId(event.get("group_id"));
        // Both time fields must hold numeric text, as setEventFieldsFromGroup writes it. Null
        // throws NullPointerException, and text that is not a number throws NumberFormatException.
        group.setFirstEventTime(Double.parseDouble(event.get(EVENT_GROUP_START_TIME)));
        group.setEventTime(Double.parseDouble(event.get(EVENT_GROUP_LAST_TIME)));
        group.setGroupAssignee(event.get(EVENT_GROUP_OWNER));
        group.setGroupSeverity(event.get(EVENT_GROUP_SEVERITY));
        group.setGroupStatus(event.get(EVENT_GROUP_STATUS));
        group.setGroupTitle(event.get(EVENT_GROUP_TITLE));
        group.setGroupDescription(event.get(EVENT_GROUP_DESCRIPTION));
        // Groups built from ticket events are always inactive. Fields not set here keep the
        // defaults of Group.
        group.setIsActive(false);
        return group;
    }


}
