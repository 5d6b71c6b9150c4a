/*
 * Builds the field maps that describe an event group and wraps them as JSON envelopes for an HTTP
 * event writer. getEventToPush first updates the Group's title, description, severity, owner,
 * status and instruction from the policy templates and the incoming event. It then hands off to
 * createGroupEvent, which copies the event's eligible fields and adds the group's state as itsi_*
 * fields. getHecEvents and getHecEventMapToPush add time, host and source around that map and
 * serialize it; getHecEventsFromRawEvent does the same for a map built elsewhere. Group objects
 * are changed in place, so each call sees what earlier calls for the same group set.
 */
package com.splunk.itsi.objects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.HttpEventWriter;
import com.splunk.itsi.utils.PropertyLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class HecUtils {
    private HecUtils() {

    }
    private static final Logger LOGGER = LogManager.getLogger(HecUtils.class.getName());
    /**
     * The ".###" pattern keeps at most three fraction digits and no forced integer digit, so
     * 12.3456 becomes "12.346" and 0.5 becomes ".5"; it is used only for itsi_first_event_time.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(".###");
    /**
     * These five names are fixed once, at class load, from PropertyLoader with the literal shown
     * as the fallback for each key, and are shared by every writer and event built here.
     */
    private static final String INDEX_NAME;
    private static final String TOKEN_NAME;
    private static final String DEFAULT_SOURCE;
    private static final String DEFAULT_SOURCETYPE;
    private static final String SYNC_TOKEN;

    static {
        INDEX_NAME = PropertyLoader.getProperty("index_name", "itsi_grouped_alerts");
        TOKEN_NAME = PropertyLoader.getProperty("token_name", "itsi_group_alerts_token");
        DEFAULT_SOURCE = PropertyLoader.getProperty("default_source", "itsi_group_alerts");
        DEFAULT_SOURCETYPE = PropertyLoader.getProperty("default_sourcetype", "itsi_notable:group");
        SYNC_TOKEN = PropertyLoader.getProperty("sync_token_name", "itsi_group_alerts_sync_token");
    }

    public static HttpEventWriter getHttpEventWriter(String sessionKey, String app, String splunkdUri, boolean isSync,
                                                     String hecPort) throws Exception {
        // The map's host, port and scheme entries are cast to String, Integer and String below, so
        // an entry of another type throws ClassCastException when the writer is built.
        Map<String, Object> uriComponent = CommonUtils.getUriComponents(splunkdUri);
        String tokenName;
        // Sync writers use their own token name; index, source and sourcetype are the same for
        // both modes.
        if (isSync) {
            tokenName = SYNC_TOKEN;
        } else {
            tokenName = TOKEN_NAME;
        }
        return new HttpEventWriter(sessionKey, INDEX_NAME, DEFAULT_SOURCE, DEFAULT_SOURCETYPE,
                tokenName, (String) uriComponent.get("host"), (Integer) uriComponent.get("port"),
                (String) uriComponent.get("scheme"), app, isSync, hecPort);
    }

    public static String getTokenName() {
        return TOKEN_NAME;
    }

    public static String getSyncTokenName() {
        return SYNC_TOKEN;
    }

    /**
     * Rejects null, names starting with "_", "date_", "tag::", "info_" or "service_ids", and the
     * exact names in the map. Example: "_raw", "info_min_time", "host" and "service_ids_x" are
     * rejected, "hostname" is accepted. The map is rebuilt on every call and only its keys are
     * consulted.
     */
    public static boolean isValidFieldToAdd(String field) {
        Map<String, Boolean> avoidableFields = new HashMap<>();
        avoidableFields.put("index", true);
        avoidableFields.put("source", true);
        avoidableFields.put("sourcetype", true);
        avoidableFields.put("host", true);
        avoidableFields.put("punct", true);
        avoidableFields.put("linecount", true);
        avoidableFields.put("timeendpos", true);
        avoidableFields.put("timestartpos", true);
        avoidableFields.put("eventtype", true);
        avoidableFields.put("tag", true);
        avoidableFields.put("splunk_server", true);

        return (field != null && !(field.startsWith("_") || field.startsWith("date_") ||
                field.startsWith("tag::")) && !(field.startsWith("info_") || avoidableFields.containsKey(field)) && !field.startsWith("service_ids"));
    }

    /**
     * Generate group event based on policy.
     */
    public static Map<String, String> getEventToPush(Group group, Map<String, String> event, Policy policy,
                                                     boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce) {
        // Returns null rather than an empty map; getHecEventMapToPush treats both as nothing to
        // push.
        if (null == group || null == policy || null == event || event.size() == 0) {
            LOGGER.error("Group, policy or event is null, hence nothing to push.");
            return null;
        }

        // Policy templates apply only to regular events: neither break_group_flag nor
        // is_itsi_episode_event parses as true, event_id is present and lacks the
        // "Dummy-closing-event-" prefix, and isDummyFinishEvent is false. Boolean.parseBoolean
        // counts anything but a case-insensitive "true" as false.
        if ((!event.containsKey("break_group_flag") || !Boolean.parseBoolean(event.get("break_group_flag"))) &&
                (!event.containsKey("is_itsi_episode_event") || !Boolean.parseBoolean(event.get("is_itsi_episode_event"))) &&
                (event.get("event_id") != null && !event.get("event_id").startsWith("Dummy-closing-event-")) && !isDummyFinishEvent) {
            // Only the group's first event (event number 1) sets these starting values, with isAce
            // choosing the ACE template set; fieldReplacement fills each template from the event.
            // Severity, status, owner and instruction are then marked dirty.
            if (group.getEventNumber() == 1) {
                group.setGroupTitle(CommonUtils.fieldReplacement(isAce ? policy.getAce_group_title() : policy.getGroup_title(), event));
                // String.valueOf turns a null template into the text "null" before substitution;
                // the title template is passed as it is.
                group.setGroupDescription(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_description() : policy.getGroup_description()), event));
                group.setGroupSeverity(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_severity() : policy.getGroup_severity()), event));
                group.setGroupAssignee(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_assignee() : policy.getGroup_assignee()), event));
                group.setGroupStatus(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_status() : policy.getGroup_status()), event));
                String instructionType = String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction());
                // Three instruction modes: "%all_instruction%" stores the literal
                // "all_instruction" unsubstituted, "%custom_instruction%" uses the separate custom
                // template, and any other value is itself the template.
                if (instructionType.equals("%all_instruction%")) {
                    group.setGroupInstruction("all_instruction");
                } else if (instructionType.equals("%custom_instruction%")) {
                    group.setGroupInstruction(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_custom_instruction() : policy.getGroup_custom_instruction()), event));
                } else {
                    group.setGroupInstruction(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction()), event));
                }
                group.addDirtyUserField("severity");
                group.addDirtyUserField("status");
                group.addDirtyUserField("owner");
                group.addDirtyUserField("instruction");
            }
        }

        // take over "last event" fields when the event is not older than the group's last event
        double eventTime;
        // Prefers _time, then orig_time, else 0; a non-numeric value throws NumberFormatException
        // out of the method.
        if (event.containsKey("_time")) {
            eventTime = Double.parseDouble(event.get("_time"));
        } else if (event.containsKey("orig_time")) {
            eventTime = Double.parseDouble(event.get("orig_time"));
        } else {
            eventTime = 0;
        }

        // Events at or after the group's last event time, other than closing or dummy finish
        // events, refresh the fields whose policy asks for the last event's value. Equal times
        // pass, so with a last time of 100.0 an event at 100.0 applies and one at 99.5 does not.
        if (eventTime >= group.getLastEventTime() && event.get("event_id") != null &&
                !event.get("event_id").startsWith("Dummy-closing-event-") && !isDummyFinishEvent) {
            // Each check matches the ACE template when isAce is set, else the regular one. Title
            // and description are overwritten and recorded as last-event fields without comparing;
            // the four fields below are marked only when their value changes.
            if ((isAce && "%last_title%".equals(policy.getAce_group_title())) || (!isAce && "%last_title%".equals(policy.getGroup_title()))) {
                group.setGroupTitle(CommonUtils.fieldReplacement("%title%", event));
                group.addLastEventFields("title");
            }
            if ((isAce && "%last_description%".equals(policy.getAce_group_description())) || (!isAce && "%last_description%".equals(policy.getGroup_description()))) {
                group.setGroupDescription(CommonUtils.fieldReplacement("%description%", event));
                group.addLastEventFields("description");
            }
            if ((isAce && "%last_severity%".equals(policy.getAce_group_severity())) || (!isAce && "%last_severity%".equals(policy.getGroup_severity()))) {
                // A null current value is compared as the placeholder text, so the first
                // substitution normally counts as a change. Example: current "3", event severity
                // "5" gives "5" and marks severity dirty; event severity "3" marks nothing.
                String prevSeverity = group.getGroupSeverity() == null ? "%last_severity%" : group.getGroupSeverity();
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                if (!prevSeverity.equals(group.getGroupSeverity())) {
                    group.addDirtyUserField("severity");
                    group.addLastEventFields("severity");
                }
            }
            if ((isAce && "%last_owner%".equals(policy.getAce_group_assignee())) || (!isAce && "%last_owner%".equals(policy.getGroup_assignee()))) {
                String prevAssignee = group.getGroupAssignee() == null ? "%last_owner%" : group.getGroupAssignee();
                group.setGroupAssignee(CommonUtils.fieldReplacement("%owner%", event));
                if (!prevAssignee.equals(group.getGroupAssignee())) {
                    group.addDirtyUserField("owner");
                    group.addLastEventFields("owner");
                }
            }
            if ((isAce && "%last_status%".equals(policy.getAce_group_status())) || (!isAce && "%last_status%".equals(policy.getGroup_status()))) {
                String prevStatus = group.getGroupStatus() == null ? "%last_status%" : group.getGroupStatus();
                group.setGroupStatus(CommonUtils.fieldReplacement("%status%", event));
                if (!prevStatus.equals(group.getGroupStatus())) {
                    group.addDirtyUserField("status");
                    group.addLastEventFields("status");
                }
            }
            if ((isAce && "%last_instruction%".equals(policy.getAce_group_instruction())) || (!isAce && "%last_instruction%".equals(policy.getGroup_instruction()))) {
                String prevInstruction = group.getGroupInstruction() == null ? "%last_instruction%" : group.getGroupInstruction();
                // The instruction is read from the event's itsi_instruction field.
                group.setGroupInstruction(CommonUtils.fieldReplacement("%itsi_instruction%", event));
                if (!prevInstruction.equals(group.getGroupInstruction())) {
                    group.addDirtyUserField("instruction");
                    group.addLastEventFields("instruction");
                }
            }
        }

        // apply lowest/highest severity policy
        if (isAce && "%lowest_severity%".equals(policy.getAce_group_severity()) || !isAce && "%lowest_severity%".equals(policy.getGroup_severity())) {
            // When the group severity still equals the placeholder text, the event's severity is
            // taken; otherwise both are parsed as integers and the event wins only if lower (or,
            // below, higher). Example for lowest: group "4", event "2" gives "2"; event "5" leaves
            // "4". A null or non-numeric value throws NumberFormatException. Unlike the blocks
            // above, this runs for closing and dummy finish events too.
            if ("%lowest_severity%".equals(group.getGroupSeverity()) || (Integer.parseInt(group.getGroupSeverity()) > Integer.parseInt(event.get("severity")))) {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                group.addDirtyUserField("severity");
            }
        } else if ((isAce && "%highest_severity%".equals(policy.getAce_group_severity())) || (!isAce && "%highest_severity%".equals(policy.getGroup_severity()))) {
            if ("%highest_severity%".equals(group.getGroupSeverity()) || (Integer.parseInt(group.getGroupSeverity()) < Integer.parseInt(event.get("severity")))) {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                group.addDirtyUserField("severity");
            }
        }

        // The guard skips building the log message when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(),
                    "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                    "GroupStatus", group.getGroupStatus(), "FunctionName",
                    "getEventToPush",
                    "Status", "Completed"));
        }

        // get group event to push
        return HecUtils.createGroupEvent(group, event, policy, isDummyFinishEvent, isLastEvent);

    }

    /**
     * Builds the flat field map; returns an empty map, not null, on missing input.
     * getHecEventMapToPush calls it directly for ticket events, bypassing the policy updates.
     */
    public static Map<String, String> createGroupEvent(Group group, Map<String, String> event, Policy policy,
                                                       boolean isDummyFinishEvent, boolean isLastEvent) {
        Map<String, String> rawEvent = new HashMap<>();
        if (null == group || null == policy || null == event || event.size() == 0) {
            LOGGER.error("Group, policy or event is null, hence nothing to create.");
            return rawEvent;
        }

        // copy event fields unless this is a break-group, episode or dummy closing event
        if ((!event.containsKey("break_group_flag") || !Boolean.parseBoolean(event.get("break_group_flag"))) &&
                (!event.containsKey("is_itsi_episode_event") || !Boolean.parseBoolean(event.get("is_itsi_episode_event"))) &&
                (event.get("event_id") != null && !event.get("event_id").startsWith("Dummy-closing-event-"))) {
            // Only non-empty values whose names pass isValidFieldToAdd are copied. Break-group,
            // episode and closing events copy nothing here and carry only the fields set below;
            // isDummyFinishEvent alone does not block the copy.
            for (Map.Entry<String, String> entry: event.entrySet()) {
                if (HecUtils.isValidFieldToAdd(entry.getKey())) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        rawEvent.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // override service_ids
        if (event.get("service_ids") != null) {
            // isValidFieldToAdd drops service_ids, so it is published only as itsi_service_ids,
            // with an empty string written as the text "null". When absent, "null" is written
            // unless both flags are present and both parse as true.
            if (event.get("service_ids").equals("")) {
                rawEvent.put("itsi_service_ids", "null");
            } else {
                rawEvent.put("itsi_service_ids", event.get("service_ids"));
            }
        } else if (!event.containsKey("break_group_flag") || !event.containsKey("is_itsi_episode_event") ||
                (event.containsKey("break_group_flag") && !Boolean.parseBoolean(event.get("break_group_flag"))) ||
                (event.containsKey("is_itsi_episode_event") && !Boolean.parseBoolean(event.get("is_itsi_episode_event")))) {
            rawEvent.put("itsi_service_ids", "null");
        }

        // add group fields
        rawEvent.put("itsi_group_id", group.getGroupId());
        // Regular events get the group's event id; a dummy finish event instead gets
        // itsi_dummy_closing_flag "1" and keeps any event_id copied above. The break-group and
        // episode steps after this overwrite event_id with the event's own id, so they must stay
        // below.
        if (!isDummyFinishEvent) {
            rawEvent.put("event_id", group.getEventId());
        } else {
            rawEvent.put("itsi_dummy_closing_flag", "1");
        }

        if (event.containsKey("break_group_flag") && Boolean.parseBoolean(event.get("break_group_flag"))) {
            rawEvent.put("event_id", event.get("event_id"));
            rawEvent.put("break_group_flag", "true");
        }

        if (event.containsKey("is_itsi_episode_event") && Boolean.parseBoolean(event.get("is_itsi_episode_event"))) {
            rawEvent.put("event_id", event.get("event_id"));
            rawEvent.put("is_itsi_episode_event", "true");
        }

        // The count is the group's event number; parent group id and first event id are stored
        // even when null.
        rawEvent.put("itsi_group_count", String.valueOf(group.getEventNumber()));
        rawEvent.put("itsi_parent_group_id", group.getParentGroupId());
        rawEvent.put("itsi_first_event_id", group.getFirstEventId());

        // restrict event time in group only with _time
        if (event.containsKey("_time")) {
            // Falls back to the event's own itsi_last_event_time, not to orig_time as the time
            // check in getEventToPush does.
            rawEvent.put("itsi_last_event_time", event.get("_time"));
        } else {
            rawEvent.put("itsi_last_event_time", event.get("itsi_last_event_time"));
        }
        rawEvent.put("itsi_policy_id", policy.get_key());
        rawEvent.put("itsi_is_last_event", String.valueOf(isLastEvent));
        // The first event sets the earliest time from _time; later events lower it when their
        // _time is earlier, else the stored value is printed with two decimals, or the first event
        // time when the stored value is below 0.0001. Example: earliest 100.0, event "90.5" stores
        // "90.5"; event "120" gives "100.00". A missing or non-numeric _time is only logged, and
        // the remaining fields are still added.
        try {
            if (group.getEventNumber() == 1) {
                rawEvent.put("itsi_is_first_event", "true");
                rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
            } else {
                rawEvent.put("itsi_is_first_event", "false");
                if (Double.parseDouble(event.get("_time")) < group.getEarliestEventTime()) {
                    rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                    group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
                } else {
                    if (group.getEarliestEventTime() >= 0.0001) {
                        rawEvent.put("itsi_earliest_event_time", String.format("%.2f", group.getEarliestEventTime()));
                    } else {
                        group.setEarliestEventTime(group.getFirstEventTime());
                        rawEvent.put("itsi_earliest_event_time", String.format(("%.2f"), group.getFirstEventTime()));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot set itsi_earliest_event_time for event(id={}): {}", event.get("event_id"), e.getMessage());
        }

        // Example: a first event time of 1700000000.12345 is written as "1700000000.123".
        rawEvent.put("itsi_first_event_time", DECIMAL_FORMAT.format(group.getFirstEventTime()));
        // use default title
        if (null != group.getGroupTitle() && ! group.getGroupTitle().isEmpty()) {
            // A null or empty group title or description falls back to the policy's own title or
            // description.
            rawEvent.put("itsi_group_title", group.getGroupTitle());
        } else {
            rawEvent.put("itsi_group_title", policy.getTitle());
        }

        // use default description
        if (null != group.getGroupDescription() && ! group.getGroupDescription().isEmpty()) {
            rawEvent.put("itsi_group_description", group.getGroupDescription());
        } else {
            rawEvent.put("itsi_group_description", policy.getDescription());
        }

        // Severity, assignee, status and instruction are copied as they are, null included.
        rawEvent.put("itsi_group_severity", group.getGroupSeverity());

        rawEvent.put("itsi_group_assignee", group.getGroupAssignee());

        rawEvent.put("itsi_group_status", group.getGroupStatus());

        rawEvent.put("itsi_group_instruction", group.getGroupInstruction());

        // An empty action rule key string is written as the text "null".
        if (!group.getActionRuleKeys().isEmpty()) {
            rawEvent.put("itsi_action_rule_keys", group.getActionRuleKeys());
        } else {
            rawEvent.put("itsi_action_rule_keys", "null");
        }

        rawEvent.put("itsi_split_by_hash", group.getSplitByHash());

        return rawEvent;
    }

    /**
     * Generate group event based on policy.
     *
     * @return list of JSON events to push
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy policy,
                                            boolean isDummyFinishEvent, boolean isLastEvent) throws Exception {
        // non-ACE variant
        return getHecEvents(group, event, policy, isDummyFinishEvent, isLastEvent, false);
    }

    /**
     * Variant that supports ACE policies
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy policy,
                                            boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce) throws Exception {
        List<String> events = new ArrayList<>();
        // This path always goes through getEventToPush, since isTicketEvent is false. The list
        // holds at most one JSON string and is empty, never null, when there is nothing to push.
        Map <String, Object> eventToPush = getHecEventMapToPush(group, event, policy, isDummyFinishEvent, isLastEvent, false, isAce);
        ObjectMapper mapper = new ObjectMapper();
        if (eventToPush != null) {
            String eventJson = mapper.writeValueAsString(eventToPush);
            events.add(eventJson);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Pushing event with ID: {}.", group.getEventId());
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No event to push.");
            }
        }
        return events;
    }

    /**
     * Return the event object to be pushed
     */
    public static Map <String, Object> getHecEventMapToPush(Group group, Map<String, String> event, Policy policy,
                            boolean isDummyFinishEvent, boolean isLastEvent, boolean isTicketEvent, boolean isAce) throws Exception {
        // isTicketEvent calls createGroupEvent directly, leaving the group's fields untouched and
        // ignoring isAce. A null or empty result gives null here.
        Map<String, String> rawEvent = isTicketEvent ? HecUtils.createGroupEvent(group, event, policy, isDummyFinishEvent,
                            isLastEvent) : HecUtils.getEventToPush(group, event, policy, isDummyFinishEvent, isLastEvent, isAce);
        if (null == rawEvent || rawEvent.isEmpty()) {
            LOGGER.error("No event to push.");
            return null;
        }

        String host = event.get("host");
        String source = event.get("source");
        // Without _time the current epoch seconds are used, truncated: 1700000000999 ms gives
        // "1700000000". event is non-null here because a null event yields an empty map and
        // returned above.
        String timeInSec = event.get("_time") != null ? event.get("_time") :
                String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, Object> eventToPush = new HashMap<>();
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        // host and source are omitted when absent rather than written as null.
        if (host != null) eventToPush.put("host", host);
        if (source != null) eventToPush.put("source", source);
        return eventToPush;
    }

    /**
     * Wraps a map built elsewhere in the same envelope without group logic. A null rawEvent
     * returns null, but an empty one is still sent; event must be non-null.
     */
    public static List<String> getHecEventsFromRawEvent(Map<String, String> rawEvent, Map<String, String> event) throws Exception {
        if (null == rawEvent) {
            LOGGER.error("No event to push.");
            return null;
        }

        String host = event.get("host");
        String source = event.get("source");
        String timeInSec = event.get("_time") != null ? event.get("_time") :
                String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, Object> eventToPush = new HashMap<>(1);
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        if (host != null) eventToPush.put("host", host);
        if (source != null) eventToPush.put("source", source);

        List<String> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        String eventJson = mapper.writeValueAsString(eventToPush);
        events.add(eventJson);
        if (LOGGER.isDebugEnabled()) {
            // The logged id comes from the event, not from a group.
            LOGGER.debug("Pushing event with ID: {}.", event.get("event_id"));
        }
        return events;
    }
}
