/*
 * Turns grouped-alert events into HTTP Event Collector (HEC) payloads and creates the writer that
 * sends them. getHecEvents calls getHecEventMapToPush, which uses getEventToPush to update the
 * passed Group's title, description, severity, owner, status and instruction from the policy
 * templates. getEventToPush then calls createGroupEvent to flatten the event and group state into
 * a string map. That map is wrapped in an envelope with event, time, host and source, and Jackson
 * serialises the envelope to JSON. The Group object is the shared, mutable state: these methods
 * read its counters and times and write its summary fields and earliest event time, so callers
 * must pass the same Group for every event of that group.
 */
package com.splunk.itsi.objects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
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
     * The pattern has no required integer or fraction digits and at most three decimals, so
     * 1700000000.12345 formats as "1700000000.123", 1700000000.5 as "1700000000.5", and 0.5 as
     * ".5".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(".###");

    /**
     * These static finals are looked up once when the class initialises, so later property changes
     * are not seen by these values.
     */
    private static final String INDEX_NAME        = PropertyLoader.getProperty("index_name", "itsi_grouped_alerts");
    private static final String TOKEN_NAME        = PropertyLoader.getProperty("token_name", "itsi_group_alerts_token");
    private static final String DEFAULT_SOURCE    = PropertyLoader.getProperty("default_source", "itsi_group_alerts");
    private static final String DEFAULT_SOURCETYPE =
        PropertyLoader.getProperty("default_sourcetype", "itsi_notable:group");
    private static final String SYNC_TOKEN        = PropertyLoader.getProperty("sync_token_name", "itsi_group_alerts_sync_token");

    /**
     * Splits splunkdUri into host, port and scheme and passes them to the writer. The port entry
     * is cast to Integer, so the map from getUriComponents must hold an Integer there or a
     * ClassCastException is thrown. The sync and async writers differ only in the token name;
     * index, source and sourcetype are shared.
     */
    public static HttpEventWriter getHttpEventWriter(String sessionKey, String app, String splunkdUri, boolean isSync,
        String hecPort) throws Exception {
        Map<String, Object> uriComponent = CommonUtils.getUriComponents(splunkdUri);

        String tokenName;
        if (isSync) {
            tokenName = SYNC_TOKEN;
        } else {
            tokenName = TOKEN_NAME;
        }

        return new HttpEventWriter(sessionKey, INDEX_NAME, DEFAULT_SOURCE, DEFAULT_SOURCETYPE, tokenName,
            (String) uriComponent.get("host"), (Integer) uriComponent.get("port"), (String) uriComponent.get("scheme"),
            app, isSync, hecPort);
    }

    public static String getTokenName() {
        return TOKEN_NAME;
    }

    public static String getSyncTokenName() {
        return SYNC_TOKEN;
    }

    /**
     * Decides whether an event field is copied into the group event body. The blocklist map is
     * rebuilt on every call. Null is rejected, and so is any field with a blocked prefix or an
     * exact blocked name. For example "tag::eventtype", "_raw" and "host" return false and
     * "severity" returns true. The "service_ids" prefix check also drops "service_ids" itself,
     * because createGroupEvent writes that value separately as itsi_service_ids.
     */
    public static boolean isValidFieldToAdd(String field) {

        // fields that are never copied into the group event
        Map<String, Boolean> avoidableFields = new HashMap<String, Boolean>();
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
        // those fields start with "_"
        // "date_" - those fields are time fields
        // "tag::" - those fields are tag fields
        // "info_" - those fields are info field from search
        if ((null != field && !field.startsWith("_") && !field.startsWith("date_") && !field.startsWith("tag::")
                && !field.startsWith("info_") && !avoidableFields.containsKey(field)
                && !field.startsWith("service_ids"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the group, policy or event is missing or the event is empty. Otherwise it
     * updates the Group in place from the policy templates and returns createGroupEvent's map.
     * When isAce is true, every template is read from the Ace_ getters instead of the regular
     * ones.
     */
    public static Map<String, String> getEventToPush(Group group, Map<String, String> event, Policy  policy,
        boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce) {

        if (null == group || null == policy || null == event || event.size() == 0) {
            LOGGER.error("Group, policy or event is null, hence nothing to push.");
            return null;
        }

        // Literal template tokens. When a policy template equals one of them, the group field
        // follows the newest event ("last") or the extreme severity ("lowest"/"highest") instead
        // of being fixed by the first event.
        String lastTitle = "%last_title%";
        String lastDescription = "%last_description%";
        String lastSeverity = "%last_severity%";
        String lastOwner = "%last_owner%";
        String lastStatus = "%last_status%";
        String lastInstruction = "%last_instruction%";

        String lowestSeverity = "%lowest_severity%";
        String highestSeverity = "%highest_severity%";

        // Static fields are filled only for a normal event. Events with break_group_flag "true", a
        // missing event_id, an id starting with "Dummy-closing-event-", or isDummyFinishEvent set
        // are all skipped.
        if ((!event.containsKey("break_group_flag") || !Boolean.parseBoolean(event.get("break_group_flag")))
            && event.get("event_id") != null
            && !(event.get("event_id").startsWith("Dummy-closing-event-"))
            && !isDummyFinishEvent) {
            // Runs only while the group's count is exactly one, so the static fields are set once
            // and later events leave them unchanged.
            if (group.getEventNumber() == 1) {
                // for those static fields, use first event as the group fields
                group.setGroupTitle(CommonUtils
                    .fieldReplacement(isAce ? policy.getAce_group_title() : policy.getGroup_title(), event));

                // String.valueOf turns a null template into the string "null" before replacement,
                // while the title above passes its template as is.
                group.setGroupDescription(CommonUtils.
                    fieldReplacement(String.valueOf(isAce ? policy.getAce_group_description() : policy.getGroup_description()),
                    event));

                group.setGroupSeverity(CommonUtils.
                    fieldReplacement(String.valueOf(isAce ? policy.getAce_group_severity() : policy.getGroup_severity()),
                    event));

                group.setGroupAssignee(CommonUtils
                    .fieldReplacement(String.valueOf(isAce ? policy.getAce_group_assignee() : policy.getGroup_assignee()),
                    event));

                group.setGroupStatus(CommonUtils.
                    fieldReplacement(String.valueOf(isAce ? policy.getAce_group_status() : policy.getGroup_status()),
                    event));
                // There are three instruction cases. "%all_instruction%" stores the bare marker
                // "all_instruction" with no field replacement. "%custom_instruction%" switches to
                // the custom template. Any other value is itself treated as the template.
                String instructionType = String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction());
                if (instructionType.equals("%all_instruction%")) {
                    group.setGroupInstruction("all_instruction");
                } else if (instructionType.equals("%custom_instruction%")){
                    group.setGroupInstruction(CommonUtils
                        .fieldReplacement(String.valueOf(isAce ? policy.getAce_group_custom_instruction() : policy.getGroup_custom_instruction()),
                        event));
                } else {
                    group.setGroupInstruction(CommonUtils
                            .fieldReplacement(String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction()),
                        event));
                }

                // these fields can be updated by users, so mark them as dirty
                group.addDirtyUserField("severity");
                group.addDirtyUserField("status");
                group.addDirtyUserField("owner");
                group.addDirtyUserField("instruction");
            }
        }

        // for those dynamic fields, we need to compare with last bigger event time
        double eventTime;

        // The event time comes from _time, then orig_time, else 0. Double.parseDouble throws on a
        // non-numeric value, and nothing here catches it.
        if (event.containsKey("_time")) {
            eventTime = Double.parseDouble(event.get("_time"));
        } else if (event.containsKey("orig_time")) {
            eventTime = Double.parseDouble(event.get("orig_time"));
        } else {
            eventTime = 0;
        }

        // The "last" templates apply only when this event is not older than the group's last event
        // time. Equal times pass, so a second event with the same timestamp overrides. This method
        // never advances getLastEventTime itself. With eventTime 0, the check passes only if the
        // stored last time is 0 or less.
        if (eventTime >= group.getLastEventTime()
        && event.get("event_id") != null
        && !(event.get("event_id").startsWith("Dummy-closing-event-"))
        && !isDummyFinishEvent) {
            // Each "%last_*%" template copies the matching field from this event and records the
            // field name via addLastEventFields. Severity, owner, status and instruction are also
            // marked as user-dirty.
            if ((isAce && lastTitle.equals(policy.getAce_group_title()))
                || (!isAce && lastTitle.equals(policy.getGroup_title()))) {
                group.setGroupTitle(CommonUtils.fieldReplacement("%title%",
                    event));
                group.addLastEventFields("title");
            }

            if ((isAce && lastDescription.equals(policy.getAce_group_description()))
                || (!isAce && lastDescription.equals(policy.getGroup_description()))) {
                group.setGroupDescription(CommonUtils.fieldReplacement("%description%",
                    event));
                group.addLastEventFields("description");
            }

            if ((isAce && lastSeverity.equals(policy.getAce_group_severity()))
                || (!isAce && lastSeverity.equals(policy.getGroup_severity()))) {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%",
                    event));
                group.addDirtyUserField("severity");
                group.addLastEventFields("severity");
            }

            if ((isAce && lastOwner.equals(policy.getAce_group_assignee()))
                || (!isAce && lastOwner.equals(policy.getGroup_assignee()))) {
                group.setGroupAssignee(CommonUtils.fieldReplacement("%owner%",
                    event));
                group.addDirtyUserField("owner");
                group.addLastEventFields("owner");
            }

            if ((isAce && lastStatus.equals(policy.getAce_group_status()))
                || (!isAce && lastStatus.equals(policy.getGroup_status()))) {
                group.setGroupStatus(CommonUtils.fieldReplacement("%status%",
                    event));
                group.addDirtyUserField("status");
                group.addLastEventFields("status");
            }

            if ((isAce && lastInstruction.equals(policy.getAce_group_instruction()))
                || (!isAce && lastInstruction.equals(policy.getGroup_instruction()))) {
                // The instruction follows the event's itsi_instruction field, not a field named
                // instruction.
                group.setGroupInstruction(CommonUtils.fieldReplacement("%itsi_instruction%",
                    event));
                group.addDirtyUserField("instruction");
                group.addLastEventFields("instruction");
            }
        }

        // for those fields with min or max mode, need to consider all the events in the group instead of last one
        if ((isAce && lowestSeverity.equals(policy.getAce_group_severity()))
            || (!isAce && lowestSeverity.equals(policy.getGroup_severity()))) {
            // check if the severity is smaller than severity of current event, reset to current one
            if (lowestSeverity.equals(group.getGroupSeverity())
                || Integer.parseInt(group.getGroupSeverity()) > Integer.parseInt(event.get("severity"))) {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%",
                    event));
                group.addDirtyUserField("severity");
            }
        } else if ((isAce && highestSeverity.equals(policy.getAce_group_severity()))
            || (!isAce && highestSeverity.equals(policy.getGroup_severity()))) {
            // check if the severity is bigger than severity of current event, reset to current one
            if (highestSeverity.equals(group.getGroupSeverity())
                || Integer.parseInt(group.getGroupSeverity()) < Integer.parseInt(event.get("severity"))) {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%",
                    event));
                group.addDirtyUserField("severity");
            }
        }

        // The guard keeps the LogHelper message from being built unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(), "EventId", event.get("event_id"),
                "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), "FunctionName", "getEventToPush",
                "Status", "Completed"));
        }
        return createGroupEvent(group, event, policy, isDummyFinishEvent, isLastEvent);
    }

    /**
     * Builds the flat string map that becomes the HEC event body. It returns an empty map, not
     * null, on missing input, and getHecEventMapToPush treats both the same. It reads the group's
     * summary fields without recomputing them, but it does write the group's earliest event time.
     */
    public static Map<String, String> createGroupEvent(Group group, Map<String, String> event, Policy  policy,
        boolean isDummyFinishEvent, boolean isLastEvent) {
        Map<String, String> rawEvent = new HashMap<String, String>();
        if (null == group || null == policy || null == event || event.size() == 0) {
            LOGGER.error("Group, policy or event is null, hence nothing to create.");
            return rawEvent;
        }

        // add default body for the group notable event
        if (!(event.containsKey("break_group_flag")
            && Boolean.parseBoolean(event.get("break_group_flag")))
            && event.get("event_id") != null
            && !event.get("event_id").startsWith("Dummy-closing-event-")) {
            for (Map.Entry<String, String> entry : event.entrySet()) {
                if (HecUtils.isValidFieldToAdd(entry.getKey())
                    && entry.getValue() != null
                    && !entry.getValue().isEmpty()) {
                    rawEvent.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // There are three outcomes. A non-empty service_ids is copied. An empty one becomes the
        // string "null". An absent one also becomes "null", unless break_group_flag is "true", in
        // which case the key is left out.
        if (event.get("service_ids") != null) {
            if (event.get("service_ids").equals("")) {
                rawEvent.put("itsi_service_ids", "null");
            } else {
                rawEvent.put("itsi_service_ids", event.get("service_ids"));
            }
        } else if (!event.containsKey("break_group_flag")
            || (event.containsKey("break_group_flag")
            && !Boolean.parseBoolean(event.get("break_group_flag")))) {
            rawEvent.put("itsi_service_ids", "null");
        }
        rawEvent.put("itsi_group_id", group.getGroupId());
        // A dummy finish event carries itsi_dummy_closing_flag "1" instead of the group's
        // event_id.
        if (!isDummyFinishEvent) {
            rawEvent.put("event_id", group.getEventId());
        } else {
            rawEvent.put("itsi_dummy_closing_flag", "1");
        }
        rawEvent.put("itsi_group_count", String.valueOf(group.getEventNumber()));
        rawEvent.put("itsi_parent_group_id", group.getParentGroupId());
        rawEvent.put("itsi_first_event_id", group.getFirstEventId());
        // Without _time, this falls back to an itsi_last_event_time already on the event. The
        // value stored may be null if neither field is present.
        if (event.containsKey("_time")) {
            rawEvent.put("itsi_last_event_time", event.get("_time"));
        } else {
            rawEvent.put("itsi_last_event_time", event.get("itsi_last_event_time"));
        }
        rawEvent.put("itsi_policy_id", policy.get_key());
        rawEvent.put("itsi_is_last_event", String.valueOf(isLastEvent));

        // add itsi_is_first_event and itsi_earliest_event_time
        try {
            if (group.getEventNumber() == 1) {
                // the first event logic
                rawEvent.put("itsi_is_first_event", "true");
                rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
            } else {
                // other event logic
                rawEvent.put("itsi_is_first_event", "false");
                // A later event earlier than the stored earliest time replaces it. For example,
                // stored 1700000100.0 and _time "1700000050" gives the event's own string
                // "1700000050".
                if (Double.parseDouble(event.get("_time")) < group.getEarliestEventTime()) {
                    // if _time is earliest, set to _time
                    rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                    group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
                } else {
                    // A stored value below 1e-4 is treated as unset, for example the default 0.
                    // The first event time is then used and saved. Stored values print with two
                    // decimals, so 1700000000.5 appears as "1700000000.50".
                    if (group.getEarliestEventTime() >= 1e-4) {
                        rawEvent.put("itsi_earliest_event_time", String.format("%.2f",
                            group.getEarliestEventTime()));
                    } else {
                        // no earliest time recorded yet, fall back to the first event time
                        group.setEarliestEventTime(group.getFirstEventTime());
                        rawEvent.put("itsi_earliest_event_time", String.format("%.2f",
                            group.getFirstEventTime()));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot set itsi_earliest_event_time for event(id={}): {}", event.get("event_id"), e.getMessage());
        }

        // This uses DECIMAL_FORMAT rather than "%.2f", so the same time 1700000000.5 appears here
        // as "1700000000.5".
        rawEvent.put("itsi_first_event_time", DECIMAL_FORMAT.format(group.getFirstEventTime()));

        // A null or empty group title or description falls back to the policy's own title or
        // description.
        if (null != group.getGroupTitle() && !group.getGroupTitle().isEmpty()) {
            rawEvent.put("itsi_group_title", group.getGroupTitle());
        } else {
            // use the policy title instead
            rawEvent.put("itsi_group_title", policy.getTitle());
        }
        if (null != group.getGroupDescription() && !group.getGroupDescription().isEmpty()) {
            rawEvent.put("itsi_group_description", group.getGroupDescription());
        } else {
            // use the policy description instead
            rawEvent.put("itsi_group_description", policy.getDescription());
        }

        rawEvent.put("itsi_group_severity", group.getGroupSeverity());
        rawEvent.put("itsi_group_assignee", group.getGroupAssignee());
        rawEvent.put("itsi_group_status", group.getGroupStatus());

        rawEvent.put("itsi_group_instruction", group.getGroupInstruction());
        // Empty action rule keys are written as the string "null" rather than left out.
        if (!group.getActionRuleKeys().isEmpty()) {
            rawEvent.put("itsi_action_rule_keys", group.getActionRuleKeys());
        } else {
            rawEvent.put("itsi_action_rule_keys", "null");
        }
        // The split-by hash is recomputed from this event and policy by DecisionEngine on every
        // call.
        rawEvent.put("itsi_split_by_hash", DecisionEngine.getSplitByHash(event, policy));

        return rawEvent;
    }

    /**
     * Get HecEvents to push.
     *
     * @param group
     *            for which hec events need to create
     * @param event
     *            for which hec events need to push
     * @param policy
     *            policy for group which hec events need to push.
     * @param isDummyFinishEvent
     *            is dummy finish event
     * @param isLastEvent
     *            is last event for group.
     * @throws Exception
     *            if the event cannot be serialized.
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy  policy,
        boolean isDummyFinishEvent, boolean isLastEvent) throws Exception {
        // This overload is equivalent to the six-argument form with isAce false, so the regular
        // group_* policy templates are used.
        return getHecEvents(group, event, policy, isDummyFinishEvent, isLastEvent, false);
    }

    /**
     * isTicketEvent is always false here, so getEventToPush runs and updates the Group before
     * serialising. The result holds one JSON string, or none when there is nothing to push. It
     * never returns null. A new ObjectMapper is built on every call.
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy  policy,
        boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce) throws Exception {
        List<String> events = new ArrayList<String>();

        Map<String, Object> eventToPush = getHecEventMapToPush(group, event, policy, isDummyFinishEvent, isLastEvent,
            false, isAce);

        ObjectMapper mapper = new ObjectMapper();
        if (eventToPush != null) {
            String eventJson = mapper.writeValueAsString(eventToPush);
            events.add(eventJson);
            LOGGER.debug("Pushing event with ID: {}.", group.getEventId());
        } else {
            LOGGER.debug("No event to push.");
        }

        return events;
    }

    /**
     * With isTicketEvent true, getEventToPush is skipped. The group fields are then emitted as
     * they stand, with no policy template or severity updates. Either way, the raw map is wrapped
     * in an envelope with the keys event, time, host and source.
     */
    public static Map<String, Object> getHecEventMapToPush(Group group, Map<String, String> event, Policy  policy,
        boolean isDummyFinishEvent, boolean isLastEvent, boolean isTicketEvent, boolean isAce) throws Exception {
        Map<String, String> rawEvent;
        if (isTicketEvent) {
            rawEvent = createGroupEvent(group, event, policy, isDummyFinishEvent, isLastEvent);
        } else {
            rawEvent = getEventToPush(group, event, policy, isDummyFinishEvent, isLastEvent, isAce);
        }
        // A null map from getEventToPush and an empty map from createGroupEvent both mean nothing
        // to send. A null event always ends here, so event is non-null below.
        if (null == rawEvent || rawEvent.isEmpty()) {
            LOGGER.error("No event to push.");
            return null;
        }
        // host and source are read from the input event because isValidFieldToAdd filters them out
        // of the raw map.
        String host = event.get("host");
        String source = event.get("source");
        // Without _time, the current time is used in whole seconds. For example, 1700000000123 ms
        // becomes "1700000000".
        String timeInSec = event.get("_time") != null ? event.get("_time")
            : String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, Object> eventToPush = new HashMap<String, Object>();
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        if (host != null) {
            eventToPush.put("host", host);
        }
        if (source != null) {
            eventToPush.put("source", source);
        }
        return eventToPush;
    }

    /**
     * Wraps a prebuilt raw event in the same envelope as getHecEventMapToPush, with no group or
     * policy processing. It returns null, not an empty list, when rawEvent is null. The event must
     * be non-null because it is read for host, source and _time.
     */
    public static List<String> getHecEventsFromRawEvent(Map<String, String> rawEvent,
        Map<String, String> event) throws Exception {
        if (null == rawEvent) {
            LOGGER.error("No event to push.");
            return null;
        }
        String host = event.get("host");
        String source = event.get("source");
        String timeInSec = event.get("_time") != null ? event.get("_time")
            : String.valueOf(System.currentTimeMillis() / 1000);

        // The initial capacity is only a sizing hint, and the map grows to hold up to four
        // entries.
        Map<String, Object> eventToPush = new HashMap<String, Object>(1);
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        if (host != null) {
            eventToPush.put("host", host);
        }
        if (source != null) {
            eventToPush.put("source", source);
        }

        List<String> events = new ArrayList<String>();
        ObjectMapper mapper = new ObjectMapper();
        String eventJson = mapper.writeValueAsString(eventToPush);
        events.add(eventJson);
        // The logged id comes from the input event, not from the raw event being sent.
        LOGGER.debug("Pushing event with ID: {}.", event.get("event_id"));
        return events;
    }
}
