package com.splunk.itsi.rule.engine.core.utils;

import com.splunk.itsi.objects.Group;
import com.splunk.itsi.rule.engine.message.policy.Item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TicketSystemUtils {

  private static final Logger LOGGER = LogManager.getLogger(TicketSystemUtils.class.getName());

  /**
   * Ticket action map from ticket system name to action name.
   */
  private static Map<String, String> TICKET_ACTION_MAP = new HashMap<>();

  /**
   * Ticket action set
   */
  public static Set<String> TICKET_ACTION_SET;

  /**
   * Ticket options to create new incidents and to link them correctly to things.
   * <p>
   * These event fields include:
   * <ul>
   * <li>'itsi_policy_id' corresponding to the policy_id where the notable event comes from</li>
   * <li>'itsi_group_id' corresponding to the group_id attribute. We replicate this field for the ticketing event
   * to make it easier to matchup with the originating notable.</li>
   * <li>'event_group_start_time' corresponding to original notable 'start_time'</li>
   * <li>'event_group_last_time' corresponding to original notable 'last_time'</li>
   * <li>'event_group_owner' corresponding to original notable 'owner' user group field</li>
   * <li>'event_group_severity' corresponding to original notable 'severity' user group field</li>
   * <li>'event_group_status' corresponding to original notable 'status' user group field</li>
   * <li>'event_group_title' corresponding to original notable 'title' system group field</li>
   * <li>'event_group_description' corresponding to original notable 'description' system group field</li>
   * </ul>
   */
  private static String EVENT_GROUP_START_TIME = "event_group_start_time";
  private static String EVENT_GROUP_LAST_TIME = "event_group_last_time";
  private static String EVENT_GROUP_OWNER = "event_group_owner";
  private static String EVENT_GROUP_SEVERITY = "event_group_severity";
  private static String EVENT_GROUP_STATUS = "event_group_status";
  private static String EVENT_GROUP_TITLE = "event_group_title";
  private static String EVENT_GROUP_DESCRIPTION = "event_group_description";

  static {
    // Initialize TICKET_ACTION_MAP at startup
    TICKET_ACTION_MAP.put("Service Now", "snow_incident");
    TICKET_ACTION_MAP.put("Remedy", "remedy_incident");
    // Initialize Ticket Action Set
    TICKET_ACTION_SET = new HashSet<>(TICKET_ACTION_MAP.values());
  }

  /**
   * Check if the event is a Ticketing Event
   */
  public static boolean isTicketEvent(Map event) {
    // The literal goes first, so a missing flag gives false rather than an exception. Only the
    // String "1" passes; a numeric 1 does not.
    return "1".equals(event.get("bidirectional_ticketing")) &&
        event.containsKey("ticket_system") &&
        TicketSystemUtils.TICKET_ACTION_MAP.containsKey(event.get("ticket_system"));
  }

  /**
   * Get action type from event if it is not a ticket system event then return null
   *
   * @param event
   * @return action name
   */
  public static String getActionTypeFromEvent(Map<String, String> event) {
    // A non-ticket event yields null, so callers must check before using the action name.
    if (!isTicketEvent(event)) {
      return null;
    }
    return TicketSystemUtils.TICKET_ACTION_MAP.get(event.get("ticket_system"));
  }

  /**
   * Check if the action type belongs to ticket action set
   *
   * @param item
   * @return true if action type is in TICKET_ACTION_SET
   */
  public static boolean isTicketEventActionItem(Item item) {
    // Unlike isTicketEventFieldActionItem, a null item is not handled here.
    return TICKET_ACTION_SET.contains(item.getType());
  }

  /**
   * Check if action item is ticket action's field suffixed field item
   *
   * @param item
   * @return true if the item is ticket action field item
   */
  public static boolean isTicketEventFieldActionItem(Item item) {
    if (item != null && item.getType() != null) {
      // Only the first "_field" counts, and the text before it must be an action name exactly. For
      // example, "snow_incident_field_x" gives "snow_incident", which matches.
      int fieldIndex = item.getType().indexOf("_field");
      return fieldIndex >= 0 && TICKET_ACTION_SET.contains(item.getType().substring(0, fieldIndex));
    } else {
      return false;
    }
  }

  /**
   * Sets many useful group fields into event data fields as the group fields aren't present
   * in the ticketing action data.
   *
   * @param event
   * @param systemGroup
   * @param userGroup
   */
  public static void setEventFieldsFromGroup(Map<String, String> event, Map<String, Object> systemGroup,
                                             Map<String, Object> userGroup) {
    // Prefers "itsi_policy_id", then "policy_id", then an empty string, so this field never fails
    // when both keys are absent.
    event.put("itsi_policy_id", (systemGroup.containsKey("itsi_policy_id") ? systemGroup.get("itsi_policy_id") :
                                       systemGroup.getOrDefault("policy_id", "")).toString());
    // Copied from the event itself, not from either group map, so it stays null when the event
    // lacks "group_id".
    event.put("itsi_group_id", event.get("group_id"));
    // Each of these group keys must be present and non-null, or toString() throws
    // NullPointerException.
    event.put(EVENT_GROUP_START_TIME, systemGroup.get("start_time").toString());
    event.put(EVENT_GROUP_LAST_TIME, systemGroup.get("last_time").toString());
    event.put(EVENT_GROUP_OWNER, userGroup.get("owner").toString());
    event.put(EVENT_GROUP_SEVERITY, userGroup.get("severity").toString());
    event.put(EVENT_GROUP_STATUS, userGroup.get("status").toString());
    event.put(EVENT_GROUP_TITLE, systemGroup.get("title").toString());
    event.put(EVENT_GROUP_DESCRIPTION, systemGroup.get("description").toString());
  }

  /**
   * Convenience to take in the event payload and return a Group object that can be used where the
   * group object is required.
   *
   * @param event
   * @return group built from the event's group fields
   */
  public static Group makeGroupForTicketEvent(Map<String, String> event) {
    Group group = new Group();

    group.setGroupId(event.get("group_id"));
    // Reads the fields written by setEventFieldsFromGroup. A missing time throws
    // NullPointerException, and non-numeric text throws NumberFormatException.
    group.setFirstEventTime(Double.parseDouble(event.get(EVENT_GROUP_START_TIME)));
    group.setEventTime(Double.parseDouble(event.get(EVENT_GROUP_LAST_TIME)));
    group.setGroupAssignee(event.get(EVENT_GROUP_OWNER));
    group.setGroupSeverity(event.get(EVENT_GROUP_SEVERITY));
    group.setGroupStatus(event.get(EVENT_GROUP_STATUS));
    group.setGroupTitle(event.get(EVENT_GROUP_TITLE));
    group.setGroupDescription(event.get(EVENT_GROUP_DESCRIPTION));

    return group;
  }
}
