/*
 * Holds the running state of one event group: a random UUID identity, a count of events, first,
 * latest and last event ids and times, and editable attributes such as title, severity, status and
 * assignee. Callers feed events through addEvent, which validates the id and time, bumps the
 * count, tracks the latest time, and records first-event and last-event markers in that order.
 * isLimitReached compares the count against a configured cap. Dirty user fields, last-event
 * fields, previous-event data and action-rule bookkeeping are mutable collections handed out by
 * reference. The copy constructor keeps the identity and attributes but starts action-rule and
 * execution-time state empty.
 */
package com.splunk.itsi.objects;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.utils.PropertyLoader;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Group {

    private static final Logger LOGGER = LogManager.getLogger(Group.class.getName());

    private String groupId;
    /**
     * Set by addFirstEventSettings when the count first becomes 1. Unlike lastEventTime, its
     * setter does not reject zero.
     */
    private double firstEventTime;
    private double lastEventTime;
    private double earliestEventTime;
    private boolean isLastEvent;
    /**
     * Count of events taken in by addEvent. decrementEventNumber never takes it below zero.
     */
    private long eventNumber;
    private String eventId;
    /**
     * Largest time passed to addEvent, except that a last event overwrites it with that event's
     * own time.
     */
    private double eventTime;
    private String firstEventId;
    private String lastEventId;
    private String parentGroupId;
    private String groupTitle;
    private String groupDescription;
    /**
     * Defaults kept until a setter gets a usable value. The setters ignore null, empty and "NULL",
     * so these defaults survive such input.
     */
    private String groupSeverity = "2";
    private String groupStatus = "1";
    private String groupAssignee = "unassigned";
    private String groupInstruction;
    private Map<String, String> previousEvent;
    private boolean timeBasedReset = false;
    private boolean isActive = true;
    private String lastExecutionTime;
    private Map<String, Long> lastExecutionTimeMap;
    /**
     * Field names marked through addDirtyUserField. The getter returns this same set, so callers
     * see later additions and can change it; clearDirtyUserFields empties it.
     */
    private Set<String> dirtyUserFelds = new HashSet<String>();
    private Set<String> lastEventFields = new HashSet<String>();

    private String policyId;
    private String groupTemplateId;
    private String splitByHash;
    /**
     * Flipped to true by groupAddedToUserCollection; no method sets it back to false.
     */
    private boolean groupAddedToUserCollection = false;
    private String actionRuleKeys;
    private HashSet<String> actionRuleKeysSet;




    public void groupAddedToUserCollection() {
        groupAddedToUserCollection = true;
    }

    public boolean isGroupAddedToUserCollection(){
        return groupAddedToUserCollection;
    }

    /**
     * Logs and throws IllegalArgumentException on a null or empty id. The same check guards the
     * current, first, last and parent group ids.
     */
    private void validateEventId(String eventId) {
        if (null == eventId || eventId.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status",
                    "FoundNullOrFoundEmpty",
                    "FunctionName",
                    "validateEventId",
                    "ProblematicFieldName",
                    "EventId",
                    "ProblematicFieldValue",eventId));
            throw new IllegalArgumentException("Invalid event ID.");
        }
    }

    /**
     * Only exactly zero is rejected; negative and fractional times pass. addEvent and
     * setLastEventTime call it, but setFirstEventTime and setEventTime do not.
     */
    private void validateEventTime(double eventTime) {
        if (0 == eventTime) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status",
                    "FoundZero",
                    "FunctionName",
                    "validateEventTime",
                    "ProblematicFieldName",
                    "eventTime"));
            throw new IllegalArgumentException("Invalid event time.");
        }
    }

    private void validateEvent(String eventId, double eventTime) {
        validateEventId(eventId);
        validateEventTime(eventTime);
    }

    public void setFirstEventTime(double firstEventTime) {
        this.firstEventTime = firstEventTime;
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * setParentGroupId runs the event-id check, so a null or empty parent id throws here, after
     * this() has already assigned a new UUID.
     */
    public Group(String parentGroupId) {
        this();
        setParentGroupId(parentGroupId);
    }

    /**
     * Runs only when the count has just reached 1. It clears the last-event flag before storing
     * the first id and time.
     */
    private void addFirstEventSettings(String eventId, double eventTime) {
        setLastEvent(false);
        setFirstEventId(eventId);
        setFirstEventTime(eventTime);
    }

    /**
     * Every new group gets a fresh random UUID, zero events and empty action-rule state.
     * previousEvent and lastExecutionTimeMap stay null until set.
     */
    public Group() {
        this.groupId = getUUID();
        this.eventNumber = 0;
        this.actionRuleKeys = "";
        this.actionRuleKeysSet = new HashSet<String>();
    }

    /**
     * The description comes first and the title second, the reverse of the setter calls below.
     */
    public Group(String description, String title) {
        this();
        setGroupTitle(title);
        setGroupDescription(description);
    }

    //Copy constructor
    public Group(Group copyObject) {
        // Keeps the same groupId, so the copy and the source name the same group. previousEvent,
        // dirty fields and last-event fields go into new collections, so adding or removing
        // entries on the copy leaves the source untouched. The copy's previousEvent is an empty
        // map even when the source's is null.
        this.groupId = copyObject.groupId;
        this.firstEventTime = copyObject.firstEventTime;
        this.lastEventTime = copyObject.lastEventTime;
        this.earliestEventTime = copyObject.earliestEventTime;
        this.isLastEvent = copyObject.isLastEvent;
        this.eventNumber = copyObject.eventNumber;
        this.eventId = copyObject.eventId;
        this.eventTime = copyObject.eventTime;
        this.firstEventId = copyObject.firstEventId;
        this.lastEventId = copyObject.lastEventId;
        this.parentGroupId = copyObject.parentGroupId;
        this.groupTitle = copyObject.groupTitle;
        this.groupDescription = copyObject.groupDescription;
        this.groupSeverity = copyObject.groupSeverity;
        this.groupStatus = copyObject.groupStatus;
        this.groupAssignee = copyObject.groupAssignee;
        this.groupInstruction = copyObject.groupInstruction;
        this.previousEvent = new HashMap<String, String>();

        if (copyObject.previousEvent != null) {
            this.previousEvent.putAll(copyObject.previousEvent);
        }
        this.timeBasedReset = copyObject.timeBasedReset;
        this.isActive = copyObject.isActive;
        this.dirtyUserFelds = new HashSet<String>();
        this.dirtyUserFelds.addAll(copyObject.dirtyUserFelds);
        this.policyId = copyObject.policyId;
        this.groupTemplateId = copyObject.groupTemplateId;
        this.splitByHash = copyObject.splitByHash;
        this.groupAddedToUserCollection = copyObject.groupAddedToUserCollection;
        // Action-rule keys, the last execution time and its map are not carried over. The copy
        // starts them empty rather than null.
        this.actionRuleKeys = "";
        this.lastExecutionTime = "";
        this.lastExecutionTimeMap = new HashMap<String, Long>();
        this.actionRuleKeysSet = new HashSet<String>();
        this.lastEventFields = new HashSet<String>();
        this.lastEventFields.addAll(copyObject.lastEventFields);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public double getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(double lastEventTime) {
        // Rejects zero before storing, so a failed call leaves the old last time in place.
        validateEventTime(lastEventTime);
        this.lastEventTime = lastEventTime;
    }

    public boolean isLastEvent() {
        return isLastEvent;
    }

    public void setLastEvent(boolean isLastEvent) {
        this.isLastEvent = isLastEvent;
    }

    public long getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(long eventNumber) {
        this.eventNumber = eventNumber;
    }

    /**
     * addEvent calls this before its first-event check, so the check sees the new count.
     */
    private void incrementEventNumber() {
        try {
            this.eventNumber += 1;
        } catch (NumberFormatException e){
            LOGGER.warn(LogHelper.GenerateLogMessage("Status",
                    "MaxLimitReached",
                    "FunctionName",
                    "incrementEventNumber",
                    "Item", "eventNumber" ,
                    "Value", eventNumber));
            this.eventNumber = 1;
        }
    }

    public void decrementEventNumber() {
        // Stops at zero, so calling this on an empty group leaves the count at 0.
        if (this.eventNumber > 0) {
            this.eventNumber -= 1;
        }
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        validateEventId(eventId);
        this.eventId = eventId;
    }

    public String getFirstEventId() {
        return firstEventId;
    }

    public void setFirstEventId(String firstEventId) {
        validateEventId(firstEventId);
        this.firstEventId = firstEventId;
    }

    public String getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(String lastEventId) {
        validateEventId(lastEventId);
        this.lastEventId = lastEventId;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        validateEventId(parentGroupId);
        this.parentGroupId = parentGroupId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public double getFirstEventTime() {
        return firstEventTime;
    }

    /**
     * Validation runs before anything is stored, so a bad id or zero time changes no state. If
     * setEventNumber has preset a nonzero count, the count never equals 1 here and the first-event
     * settings are skipped. Example: on a new group, addEvent("a", 100, false) makes the count 1
     * and records "a" at 100 as the first event.
     */
    public void addEvent(String eventId, double eventTime, boolean isLastEvent) {
        validateEvent(eventId, eventTime);
        setEventId(eventId);
        incrementEventNumber();
        // Keeps the latest time seen, so out-of-order events do not move it back: times 100 then
        // 50 leave eventTime at 100.
        if (eventTime > this.eventTime) {
            setEventTime(eventTime);
        }

        if (getEventNumber() == 1) {
            addFirstEventSettings(eventId, eventTime);
        }
        // The last-event path sets eventTime unconditionally. After an event at 100, addEvent("b",
        // 50, true) leaves eventTime at 50 and lastEventTime at 50.
        if (isLastEvent) {
            setLastEventSettings(eventId, eventTime);
        }
    }

    /**
     * Sets the flag first, then the id and time. setLastEventTime throws on zero, but addEvent has
     * already rejected zero by then.
     */
    private void setLastEventSettings(String eventId, double eventTime) {
        setLastEvent(true);
        setLastEventId(eventId);
        setLastEventTime(eventTime);
        setEventTime(eventTime);
    }

    public double getEventTime() {
        return eventTime;
    }

    public void setEventTime(double eventTime) {
        this.eventTime = eventTime;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public void setGroupSeverity(String severity) {
        // Rejected values keep the current severity, which starts as "2". "NULL" is matched in any
        // letter case.
        if ((null != severity) && (!severity.isEmpty()) && (!severity.equalsIgnoreCase("NULL"))) {
            this.groupSeverity = severity;
        }
    }

    public String getGroupSeverity() {
        return this.groupSeverity;
    }

    public String getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(String groupStatus) {
        // Same filter as severity. Rejected input keeps the current status, which starts as "1".
        if ((null != groupStatus) && (!groupStatus.isEmpty()) && (!groupStatus.equalsIgnoreCase("NULL"))) {
            this.groupStatus = groupStatus;
        }
    }

    public String getGroupAssignee() {
        return groupAssignee;
    }

    public void setGroupAssignee(String assignee) {
        // Same filter. Rejected input keeps the current assignee, which starts as "unassigned".
        if ((null != assignee) && (!assignee.isEmpty()) && (!assignee.equalsIgnoreCase("NULL"))) {
            this.groupAssignee = assignee;
        }
    }

    public String getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(String groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    public boolean isLimitReached() {
        // The threshold is one below the max_event_in_group property, with 10000 passed as the
        // fallback. With 10000, this returns true once the count reaches 9999. It logs a warning
        // with the policy id on every true result.
        if (getEventNumber() >= PropertyLoader.getProperty("max_event_in_group", 10000) - 1) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status",
                    "MaxLimitReached",
                    "FunctionName",
                    "isLimitReached",
                    "Item", "GroupEventCount",
                    "PolicyId", policyId
            ));
            return true;
        }
        return false;
    }

    public Map<String, String> getPreviousEvent() {
        return previousEvent;
    }

    /**
     * Missing severity or status becomes "1" and missing owner becomes "unassigned". These
     * defaults are written into the caller's map, which is then stored as is, so caller and group
     * share it. A map with all three keys present is stored without logging. The severity default
     * here differs from the group's own "2".
     */
    public void setPreviousEvent(Map<String, String> previousEvent) {
        if ((previousEvent.get("severity") == null) ||
                (previousEvent.get("status") == null) ||
                (previousEvent.get("owner") == null) ){
            LOGGER.warn(MessageFormat.format("One or more fields from severity={0}, status={1} or owner={2} is missing in event. Reverting to default values for missing field(s)",
                    previousEvent.get("severity"), previousEvent.get("status"), previousEvent.get("owner")));

            if (previousEvent.get("severity") == null){
                previousEvent.put("severity", "1");
            }
            if (previousEvent.get("status") == null){
                previousEvent.put("status", "1");
            }
            if (previousEvent.get("owner") == null){
                previousEvent.put("owner", "unassigned");
            }
        }
        this.previousEvent = previousEvent;
    }

    public boolean getTimeBasedReset() {
        return this.timeBasedReset;
    }

    public void setTimeBasedReset(boolean reset) {
        this.timeBasedReset = reset;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    public void addDirtyUserField(String field) {
        // Being a set, repeated names are stored once.
        this.dirtyUserFelds.add(field);
    }

    /**
     * Returns the live set, not a copy. Anything added through it shows up in later reads, and
     * clearDirtyUserFields also empties what callers hold.
     */
    public Set<String> getDirtyUserFields() {
        return this.dirtyUserFelds;
    }

    public void clearDirtyUserFields() {
        this.dirtyUserFelds.clear();
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public double getEarliestEventTime() {
        return earliestEventTime;
    }

    public void setEarliestEventTime(double earliestEventTime) {
        this.earliestEventTime = earliestEventTime;
    }

    public String getGroupTemplateId() {
        return groupTemplateId;
    }

    public void setGroupTemplateId(String groupTemplateId) {
        this.groupTemplateId = groupTemplateId;
    }

    public String getSplitByHash() {
        return splitByHash;
    }

    public void setSplitByHash(String splitByHash) {
        this.splitByHash = splitByHash;
    }

    @Override
    public String toString() {
        // Only the id is printed, so two groups with equal ids print the same, including a copy
        // and its source.
        return "Group(GroupId=" + this.getGroupId() + ")";
    }

    public String getActionRuleKeys() {
        return actionRuleKeys;
    }

    public void setActionRuleKeys(String actionRuleKeys) {
        this.actionRuleKeys = actionRuleKeys;
    }

    public String getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(String lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    /**
     * Null on a freshly constructed group until set. The copy constructor gives an empty map
     * instead.
     */
    public Map<String, Long> getLastExecutionTimeMap(){
        return lastExecutionTimeMap;
    }

    public void setLastExecutionTimeMap(Map<String, Long> lastExecutionTimeMap) {
        this.lastExecutionTimeMap = lastExecutionTimeMap;
    }

    public HashSet<String> getActionRuleKeysSet() {
        return actionRuleKeysSet;
    }

    public void setActionRuleKeysSet(HashSet<String> actionRuleKeysSet) {
        // Stores the given set as is; later changes the caller makes to it are seen here.
        this.actionRuleKeysSet = actionRuleKeysSet;
    }
    
    /**
     * Adds to the same set getLastEventFields returns. The copy constructor copies it into a new
     * set.
     */
    public void addLastEventFields(String field) {
        this.lastEventFields.add(field);
    }

    public Set<String> getLastEventFields() {
        return this.lastEventFields;
    }
}
