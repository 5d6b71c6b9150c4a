/*
 * Builds the JSON payloads that report a group of related events, and the HTTP event writer that
 * sends them. getHecEvents calls getHecEventMapToPush, which either updates the passed Group from
 * the policy's templates through getEventToPush and then createGroupEvent, or, for ticket events,
 * calls createGroupEvent directly. The resulting flat field map is wrapped with time, host and
 * source and serialized with Jackson. getEventToPush and createGroupEvent change the Group they
 * are given (title, severity, owner, status, instruction, changed-field lists, earliest time), so
 * calls for one group build on each other in the order they are made. Index, token, source and
 * sourcetype names are read once, when the class loads.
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

public class HecUtils
{
    private HecUtils()
    {
        //static utility class
    }

    private static final Logger LOGGER = LogManager.getLogger(HecUtils.class.getName());
    /**
     * The ".###" pattern keeps at most three fraction digits and no minimum integer digits, so
     * 1700000000.12345 prints as "1700000000.123" and 0.5 prints as ".5".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(".###");

    /**
     * These values are fixed at class initialization, and the second argument of each call is the
     * default given to PropertyLoader; property changes made later are not picked up.
     */
    private static final String INDEX_NAME = PropertyLoader.getProperty("index_name", "itsi_grouped_alerts");
    private static final String TOKEN_NAME = PropertyLoader.getProperty("token_name", "itsi_group_alerts_token");
    private static final String DEFAULT_SOURCE = PropertyLoader.getProperty("default_source", "itsi_group_alerts");
    private static final String DEFAULT_SOURCETYPE = PropertyLoader.getProperty("default_sourcetype", "itsi_notable:group");
    private static final String SYNC_TOKEN = PropertyLoader.getProperty("sync_token_name", "itsi_group_alerts_sync_token");

    /**
     * CommonUtils splits splunkdUri into host, port and scheme. The casts expect a String host and
     * scheme and an Integer port in that map, otherwise a ClassCastException is thrown. isSync
     * only chooses between the two token names; index, source and sourcetype are the same for both
     * writers.
     */
    public static HttpEventWriter getHttpEventWriter(String sessionKey, String app, String splunkdUri, boolean isSync, String hecPort) throws Exception
    {
        Map<String, Object> uriComponent = CommonUtils.getUriComponents(splunkdUri);
        String tokenName;
        if (isSync)
        {
            tokenName = SYNC_TOKEN;
        }
        else
        {
            tokenName = TOKEN_NAME;
        }
        return new HttpEventWriter(sessionKey, INDEX_NAME
                , DEFAULT_SOURCE
                , DEFAULT_SOURCETYPE
                , tokenName
                , (String) uriComponent.get("host")
                , (int) uriComponent.get("port")
                , (String) uriComponent.get("scheme")
                , app, isSync, hecPort);
    }

    public static String getTokenName()
    {
        return TOKEN_NAME;
    }

    public static String getSyncTokenName()
    {
        return SYNC_TOKEN;
    }
    
    /**
     * Decides whether an incoming event field is copied into the group event. Rejects null, any
     * name starting with "_", "date_", "tag::", "info_" or "service_ids", and the eleven exact
     * names in the map. For example "_raw" and "date_hour" are dropped and "severity" is kept.
     * service_ids is handled separately in createGroupEvent.
     */
    public static boolean isValidFieldToAdd(String field)
    {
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

        if (field != null
                && !field.startsWith("_")
                && !field.startsWith("date_")
                && !field.startsWith("tag::")
                && !field.startsWith("info_")
                && !avoidableFields.containsKey(field)
                && !field.startsWith("service_ids")
                )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null if any argument is null or the event is empty. Otherwise it updates the group's
     * display fields from the policy and this event, then builds the field map through
     * createGroupEvent. isAce selects the Ace_ variant of every policy getter.
     */
    public static Map<String, String> getEventToPush(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce)
    {
        if (null == group || null == policy || null == event || event.size() == 0)
        {
            LOGGER.error("Group, policy or event is null, hence nothing to push.");
            return null;
        }
        // Templates are applied once, on the group's first event: the event count must be 1, the
        // event must not be a break-group event, its event_id must exist and not start with the
        // dummy closing prefix, and isDummyFinishEvent must be false.
        if ((!event.containsKey("break_group_flag")
                || !Boolean.parseBoolean(event.get("break_group_flag")))
                && event.get("event_id") != null
                && !event.get("event_id").startsWith("Dummy-closing-event-")
                && !isDummyFinishEvent && group.getEventNumber() == 1)
        {

            group.setGroupTitle(CommonUtils.fieldReplacement(isAce ? policy.getAce_group_title() : policy.getGroup_title(), event));
            // From here on, String.valueOf turns a null template into the text "null" before
            // substitution. The title on the line above is passed as is.
            group.setGroupDescription(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_description() : policy.getGroup_description()), event));
            group.setGroupSeverity(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_severity() : policy.getGroup_severity()), event));
            group.setGroupAssignee(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_assignee() : policy.getGroup_assignee()), event));
            group.setGroupStatus(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_status() : policy.getGroup_status()), event));
            // The instruction has three modes. The marker %all_instruction% is stored as the plain
            // word "all_instruction". %custom_instruction% is replaced by the policy's custom
            // template filled from the event. Anything else is used as a template itself.
            String instructionType = String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction());
            if (instructionType.equals("%all_instruction%"))
            {
                group.setGroupInstruction("all_instruction");
            }
            else if (instructionType.equals("%custom_instruction%"))
            {
                group.setGroupInstruction(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_custom_instruction() : policy.getGroup_custom_instruction()), event));
            }
            else
            {
                group.setGroupInstruction(CommonUtils.fieldReplacement(String.valueOf(isAce ? policy.getAce_group_instruction() : policy.getGroup_instruction()), event));
            }
            // Severity, status, owner and instruction are flagged as changed on the group. Title
            // and description are set but not flagged.
            group.addDirtyUserField("severity");
            group.addDirtyUserField("status");
            group.addDirtyUserField("owner");
            group.addDirtyUserField("instruction");
        }

        // The event time comes from _time, then orig_time, then 0. Parsing is as a double, so
        // non-numeric text throws NumberFormatException out of this method.
        double eventTime;
        if (event.containsKey("_time"))
        {
            eventTime = Double.parseDouble(event.get("_time"));
        }
        else if (event.containsKey("orig_time"))
        {
            eventTime = Double.parseDouble(event.get("orig_time"));
        }
        else
        {
            eventTime = 0;
        }

        // The "last" modes let only an event at or after the group's last event time overwrite
        // values, and never a dummy event. An event with no time (0) passes only when the group's
        // last event time is 0 or less.
        if (eventTime >= group.getLastEventTime()
                && event.get("event_id") != null
                && !event.get("event_id").startsWith("Dummy-closing-event-")
                && !isDummyFinishEvent)
        {

            // Title and description are recorded in the last-event fields every time they are
            // taken, without a changed flag.
            if ((isAce && "%last_title%".equals(policy.getAce_group_title())) || (!isAce && "%last_title%".equals(policy.getGroup_title())))
            {
                group.setGroupTitle(CommonUtils.fieldReplacement("%title%", event));
                group.addLastEventFields("title");
            }
            if ((isAce && "%last_description%".equals(policy.getAce_group_description())) || (!isAce && "%last_description%".equals(policy.getGroup_description())))
            {
                group.setGroupDescription(CommonUtils.fieldReplacement("%description%", event));
                group.addLastEventFields("description");
            }
            if ((isAce && "%last_severity%".equals(policy.getAce_group_severity())) || (!isAce && "%last_severity%".equals(policy.getGroup_severity())))
            {
                // A null current value is compared as the marker text, so the first real severity
                // always counts as a change. The changed and last-event flags are added only when
                // the value differs; for example, a previous "3" followed by an event severity of
                // "3" adds nothing.
                String prevSeverity = group.getGroupSeverity() == null ? "%last_severity%" : group.getGroupSeverity();
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                if (!prevSeverity.equals(group.getGroupSeverity()))
                {
                    group.addDirtyUserField("severity");
                    group.addLastEventFields("severity");
                }

            }
            if ((isAce && "%last_owner%".equals(policy.getAce_group_assignee())) || (!isAce && "%last_owner%".equals(policy.getGroup_assignee())))
            {
                String prevAssignee = group.getGroupAssignee() == null ? "%last_owner%" : group.getGroupAssignee();
                group.setGroupAssignee(CommonUtils.fieldReplacement("%owner%", event));
                if (!prevAssignee.equals(group.getGroupAssignee()))
                {
                    group.addDirtyUserField("owner");
                    group.addLastEventFields("owner");
                }
            }
            if ((isAce && "%last_status%".equals(policy.getAce_group_status())) || (!isAce && "%last_status%".equals(policy.getGroup_status())))
            {

                String prevStatus = group.getGroupStatus() == null ? "%last_status%" : group.getGroupStatus();
                group.setGroupStatus(CommonUtils.fieldReplacement("%status%", event));
                if (!prevStatus.equals(group.getGroupStatus()))
                {
                    group.addDirtyUserField("status");
                    group.addLastEventFields("status");
                }
            }
            if ((isAce && "%last_instruction%".equals(policy.getAce_group_instruction())) || (!isAce && "%last_instruction%".equals(policy.getGroup_instruction())))
            {
                String prevInstruction = group.getGroupInstruction() == null ? "%last_instruction%" : group.getGroupInstruction();
                // The instruction value is taken from the event's itsi_instruction field, not from
                // a field named instruction.
                group.setGroupInstruction(CommonUtils.fieldReplacement("%itsi_instruction%", event));
                if (!prevInstruction.equals(group.getGroupInstruction()))
                {
                    group.addDirtyUserField("instruction");
                    group.addLastEventFields("instruction");
                }
            }
        }
        // Lowest and highest severity run for every event, including dummy and out-of-order ones.
        // While the group severity still equals the marker text, the event's severity is taken
        // unconditionally. After that the comparison is on parsed integers: with a group value of
        // "4" and an event value of "2", lowest mode moves to "2" and highest mode keeps "4".
        if ((isAce && "%lowest_severity%".equals(policy.getAce_group_severity()))
                || (!isAce && "%lowest_severity%".equals(policy.getGroup_severity())))
        {
            if ("%lowest_severity%".equals(group.getGroupSeverity()) || Integer.parseInt(group.getGroupSeverity()) > Integer.parseInt(event.get("severity")))
            {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                group.addDirtyUserField("severity");
            }
        }
        else if ((isAce && "%highest_severity%".equals(policy.getAce_group_severity()))
                || (!isAce && "%highest_severity%".equals(policy.getGroup_severity())))
        {

            if ("%highest_severity%".equals(group.getGroupSeverity())
                    || Integer.parseInt(group.getGroupSeverity()) < Integer.parseInt(event.get("severity")))
            {
                group.setGroupSeverity(CommonUtils.fieldReplacement("%severity%", event));
                group.addDirtyUserField("severity");
            }
        }

        // The guard skips building the log message when debug logging is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(), "EventId",
                    event.get("event_id"), "GroupId", group.getGroupId(),
                    "GroupStatus", group.getGroupStatus(), "FunctionName", "getEventToPush",
                    "Status", "Completed"));
        }
        // createGroupEvent reads the group values updated above.
        return createGroupEvent(group, event, policy, isDummyFinishEvent, isLastEvent);
    }

    /**
     * Returns an empty map, not null, for invalid input; getHecEventMapToPush treats an empty map
     * as nothing to push. It also moves the group's earliest event time.
     */
    public static Map<String, String> createGroupEvent(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent)
    {
        Map<String, String> rawEvent = new HashMap<>();

        if (null == group || null == policy || null == event || event.size() == 0)
        {
            LOGGER.error("Group, policy or event is null, hence nothing to create.");
            return rawEvent;
        }

        // Event fields are copied only for events that are not break-group events and whose
        // event_id exists and lacks the dummy closing prefix. Rejected names and null or empty
        // values are skipped.
        if (!event.containsKey("break_group_flag")
                || !Boolean.parseBoolean(event.get("break_group_flag")))
        {
            if (event.get("event_id") != null
                    && !event.get("event_id").startsWith("Dummy-closing-event-"))
            {
                for (Map.Entry<String, String> entry : event.entrySet())
                {
                    if (isValidFieldToAdd(entry.getKey())
                            && entry.getValue() != null
                            && !entry.getValue().isEmpty())
                    {
                        rawEvent.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // An empty service_ids becomes the text "null". A missing service_ids also becomes "null",
        // except on a break-group event, where the key is left out.
        if (event.get("service_ids") != null)
        {
            if (event.get("service_ids").equals(""))
            {
                rawEvent.put("itsi_service_ids", "null");
            }
            else
            {
                rawEvent.put("itsi_service_ids", event.get("service_ids"));
            }
        }
        else if (!event.containsKey("break_group_flag")
                || (event.containsKey("break_group_flag")
                && !Boolean.parseBoolean(event.get("break_group_flag"))))
        {
            rawEvent.put("itsi_service_ids", "null");
        }

        rawEvent.put("itsi_group_id", group.getGroupId());
        // A dummy finish event gets a closing flag instead of the group's event id.
        if (!isDummyFinishEvent)
        {
            rawEvent.put("event_id", group.getEventId());
        }
        else
        {
            rawEvent.put("itsi_dummy_closing_flag", "1");
        }

        // On a break-group event, the incoming event_id replaces the group's event id written
        // above.
        if (event.containsKey("break_group_flag")
                && Boolean.parseBoolean(event.get("break_group_flag")))
        {
            rawEvent.put("event_id", event.get("event_id"));
            rawEvent.put("break_group_flag", "true");
        }

        rawEvent.put("itsi_group_count", String.valueOf(group.getEventNumber()));
        rawEvent.put("itsi_parent_group_id", group.getParentGroupId());
        rawEvent.put("itsi_first_event_id", group.getFirstEventId());
        // Without _time, a carried itsi_last_event_time is reused; if that is also absent the
        // value is null.
        if (event.containsKey("_time"))
        {
            rawEvent.put("itsi_last_event_time", event.get("_time"));
        }
        else
        {
            rawEvent.put("itsi_last_event_time", event.get("itsi_last_event_time"));
        }

        rawEvent.put("itsi_policy_id", policy.get_key());

        rawEvent.put("itsi_is_last_event", String.valueOf(isLastEvent));

        // A missing or non-numeric _time makes Double.parseDouble throw. The exception is caught
        // and logged, and itsi_earliest_event_time is then left out for this event.
        try
        {
            // The first event sets the earliest time from its own _time. For later events, an
            // earlier _time replaces it: with a stored 1700000000.0 and a _time of "1699999990.5",
            // the raw string "1699999990.5" is written and stored.
            if (group.getEventNumber() == 1)
            {
                rawEvent.put("itsi_is_first_event", "true");
                rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
            }
            else
            {
                rawEvent.put("itsi_is_first_event", "false");

                if (Double.parseDouble(event.get("_time")) < group.getEarliestEventTime())
                {
                    rawEvent.put("itsi_earliest_event_time", event.get("_time"));
                    group.setEarliestEventTime(Double.parseDouble(event.get("_time")));
                }
                else
                {
                    // A stored value below 1e-4, such as an unset 0, is replaced by the group's
                    // first event time. Either stored value is written with two decimals.
                    if (group.getEarliestEventTime() >= 1e-4)
                    {
                        rawEvent.put("itsi_earliest_event_time", String.format("%.2f", group.getEarliestEventTime()));
                    }
                    else
                    {
                        group.setEarliestEventTime(group.getFirstEventTime());
                        rawEvent.put("itsi_earliest_event_time", String.format("%.2f", group.getFirstEventTime()));
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Cannot set itsi_earliest_event_time for event(id={}): {}", event.get("event_id"), e.getMessage());
        }
        // The first event time uses DECIMAL_FORMAT (up to three decimals), unlike the two-decimal
        // earliest time.
        rawEvent.put("itsi_first_event_time", DECIMAL_FORMAT.format(group.getFirstEventTime()));

        // A null or empty group title or description falls back to the policy's own title or
        // description.
        if (null != group.getGroupTitle() && !group.getGroupTitle().isEmpty())
        {
            rawEvent.put("itsi_group_title", group.getGroupTitle());
        }
        else
        {
            rawEvent.put("itsi_group_title", policy.getTitle());
        }

        if (null != group.getGroupDescription() && !group.getGroupDescription().isEmpty())
        {
            rawEvent.put("itsi_group_description", group.getGroupDescription());
        }
        else
        {
            rawEvent.put("itsi_group_description", policy.getDescription());
        }

        rawEvent.put("itsi_group_severity", group.getGroupSeverity());
        rawEvent.put("itsi_group_assignee", group.getGroupAssignee());
        rawEvent.put("itsi_group_status", group.getGroupStatus());
        rawEvent.put("itsi_group_instruction", group.getGroupInstruction());
        // An empty action rule key string is written as the text "null".
        if (!group.getActionRuleKeys().isEmpty())
        {
            rawEvent.put("itsi_action_rule_keys", group.getActionRuleKeys());
        }
        else
        {
            rawEvent.put("itsi_action_rule_keys", "null");
        }

        // The split-by hash is computed by DecisionEngine from this event and policy.
        rawEvent.put("itsi_split_by_hash", DecisionEngine.getSplitByHash(event, policy));
        return rawEvent;
    }

    /**
     * Same as the full overload, with isAce set to false.
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent) throws Exception
    {
        return getHecEvents(group, event, policy, isDummyFinishEvent, isLastEvent, false);
    }

    /**
     * Always takes the non-ticket path, so group templates and severity rules apply. Returns a
     * list holding zero or one JSON string; the list is empty when there is nothing to push.
     */
    public static List<String> getHecEvents(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent, boolean isAce) throws Exception
    {
        List<String> events = new ArrayList<>();
        Map<String, Object> eventToPush = getHecEventMapToPush(group, event, policy, isDummyFinishEvent, isLastEvent, false, isAce);

        ObjectMapper mapper = new ObjectMapper();
        if (eventToPush != null)
        {
            String eventJson = mapper.writeValueAsString(eventToPush);
            events.add(eventJson);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Pushing event with ID: {}.", group.getEventId());
            }
        }
        else if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("No event to push.");
        }
        return events;
    }

    /**
     * With isTicketEvent, the template and severity updates are skipped and only the field map is
     * built. The map is wrapped as "event", with "time" taken from _time or the current epoch
     * seconds by integer division (1700000000123 ms gives "1700000000"). Host and source are added
     * only when the event has them. Returns null when the field map is null or empty.
     */
    public static Map<String, Object> getHecEventMapToPush(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent, boolean isTicketEvent, boolean isAce) throws Exception
    {
        Map<String, String> rawEvent;

        if (isTicketEvent)
        {
            rawEvent = createGroupEvent(group, event, policy, isDummyFinishEvent, isLastEvent);
        }
        else
        {
            rawEvent = getEventToPush(group, event, policy, isDummyFinishEvent, isLastEvent, isAce);
        }

        if (null == rawEvent || rawEvent.isEmpty())
        {
            LOGGER.error("No event to push.");
            return null;
        }

        String host = event.get("host");
        String source = event.get("source");
        String timeInSec = event.get("_time") != null ? event.get("_time") : String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, Object> eventToPush;

        eventToPush = new HashMap<>();
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        if (host != null)
        {
            eventToPush.put("host", host);
        }
        if (source != null)
        {
            eventToPush.put("source", source);
        }

        return eventToPush;
    }

    /**
     * Wraps an already built field map in the same envelope as getHecEventMapToPush and serializes
     * it. It returns null only when rawEvent is null, while getHecEvents returns an empty list
     * instead. An empty rawEvent is still sent. event must not be null.
     */
    public static List<String> getHecEventsFromRawEvent(Map<String, String> rawEvent, Map<String, String> event) throws Exception
    {
        if (null == rawEvent)
        {
            LOGGER.error("No event to push.");
            return null;
        }
        String host = event.get("host");
        String source = event.get("source");
        String timeInSec = event.get("_time") != null ? event.get("_time") : String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, Object> eventToPush;

        eventToPush = new HashMap<>(1);
        eventToPush.put("event", rawEvent);
        eventToPush.put("time", timeInSec);
        if (host != null)
        {
            eventToPush.put("host", host);
        }
        if (source != null)
        {
            eventToPush.put("source", source);
        }

        List<String> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        String eventJson = mapper.writeValueAsString(eventToPush);
        events.add(eventJson);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Pushing event with ID: {}.", event.get("event_id"));
        }

        return events;
    }
}
