/*
 * Holds the running state of one event group: a random UUID id, a count of events, first, last and
 * latest event ids and times, and editable metadata (severity, status, assignee, instruction).
 * Events flow in through addEvent, which validates the id and time, bumps the count, keeps the
 * largest time seen, and records first-event and last-event details in that order. Side sets track
 * dirty user fields and last-event fields, and the copy constructor duplicates most state into
 * fresh containers. isLimitReached checks the count against the configurable "max_event_in_group"
 * property.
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
    //private variables
    private String groupId;
    private double firstEventTime;
    private double lastEventTime;
    private double earliestEventTime;
    private boolean isLastEvent;
    private long eventNumber;
    private String eventId;
    private double eventTime;
    private String firstEventId;
    private String lastEventId;
    private String parentGroupId;
    private String groupTitle;
    private String groupDescription;
    /**
     * Defaults that stay in place because the matching setters ignore null, empty and "NULL"
     * values.
     */
    private String groupSeverity = "2";
    private String groupStatus = "1";
    private String groupAssignee = "unassigned";
    private String groupInstruction;
    private Map<String, String> previousEvent;
    private boolean timeBasedReset = false;
    private boolean isActive = true;
    /**
     * Filled by addDirtyUserField and emptied by clearDirtyUserFields; the getter hands out this
     * same set, not a copy.
     */
    private Set<String> dirtyUserFelds = new HashSet<String>();
    private Set<String> lastEventFields = new HashSet<String>();
    private String policyId;
    private String groupTemplateId;
    private String splitByHash;
    /**
     * Only groupAddedToUserCollection() changes this, and only to true; nothing here resets it,
     * and the copy constructor carries it over.
     */
    private boolean groupAddedToUserCollection = false;
    private String actionRuleKeys;
    private HashSet<String> actionRuleKeysSet;

    public void groupAddedToUserCollection() {
        this.groupAddedToUserCollection = true;
    }

    public boolean isGroupAddedToUserCollection() {
        return this.groupAddedToUserCollection;
    }

    //validator for eventId
    private void validateEventId(String eventId) {
        // Shared by setEventId, setFirstEventId, setLastEventId and setParentGroupId, so each of
        // them rejects null or empty input by logging and throwing IllegalArgumentException.
        if (null == eventId || eventId.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status","FoundNullOrFoundEmpty","FunctionName","validateEventId","ProblematicFieldName","EventId","ProblematicFieldValue",eventId));
            throw new IllegalArgumentException("Invalid event ID.");
        }
    }
    
    //validator for eventTime
    private void validateEventTime(double eventTime) {
        // Only an exact 0 is rejected; negative times pass this check.
        if (0 == eventTime) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status","FoundZero","FunctionName","validateEventTime","ProblematicFieldName","eventTime"));
            throw new IllegalArgumentException("Invalid event time.");
        }
    }

    //validator for event
    private void validateEvent(String eventId, double eventTime) {
        validateEventId(eventId);
        validateEventTime(eventTime);
    }


    //constructor with parent group id
    public Group(String parentGroupId) {
        // Calling this() first gives the group its generated id, zero count and empty action-rule
        // keys before the parent id is checked; a null or empty parent id throws.
        this();
        this.setParentGroupId(parentGroupId);
    }

    private void addFirstEventSettings(String eventId, double eventTime) {
        this.setLastEvent(false);
        this.setFirstEventId(eventId);
        this.setFirstEventTime(eventTime);
    }

    /**
     * Each new group gets a fresh random UUID as its id, so two groups built this way get distinct
     * ids.
     */
    public Group() {
        this.groupId = getUUID();
        this.eventNumber = 0;
        this.actionRuleKeys = "";
        this.actionRuleKeysSet = new HashSet<String>();
    }

    public Group(String description, String title) {
        this();
        this.setGroupTitle(title);
        this.setGroupDescription(description);
    }
    
    /**
     * The copy keeps the source's groupId, so it names the same group. The previous-event map,
     * dirty-field set and last-event-field set are copied into new containers, so later changes to
     * either object's collections do not reach the other. A null source previousEvent becomes an
     * empty map.
     */
    public Group(Group source){
        this.groupId=source.groupId;
        this.firstEventTime=source.firstEventTime;
        this.lastEventTime=source.lastEventTime;
        this.earliestEventTime=source.earliestEventTime;
        this.isLastEvent=source.isLastEvent;
        this.eventNumber=source.eventNumber;
        this.eventId=source.eventId;
        this.eventTime=source.eventTime;
        this.firstEventId=source.firstEventId;
        this.lastEventId=source.lastEventId;
        this.parentGroupId=source.parentGroupId;
        this.groupTitle=source.groupTitle;        
        this.groupDescription=source.groupDescription;
        this.groupSeverity=source.groupSeverity;
        this.groupStatus=source.groupStatus;
        this.groupAssignee=source.groupAssignee;
        this.groupInstruction=source.groupInstruction;
       
        this.previousEvent=new HashMap<String,String> ();
        if(source.previousEvent!=null){
            this.previousEvent.putAll(source.previousEvent);
        }
        
        this.timeBasedReset=source.timeBasedReset;
        this.isActive=source.isActive;
        this.dirtyUserFelds=new HashSet<String>();
        this.dirtyUserFelds.addAll(source.dirtyUserFelds);
        this.policyId=source.policyId;
        this.groupTemplateId=source.groupTemplateId;
        this.splitByHash=source.splitByHash;
        this.groupAddedToUserCollection=source.groupAddedToUserCollection;

        // Action-rule keys are not copied; the new group starts with an empty string and an empty
        // set.
        this.actionRuleKeys = "";
        this.actionRuleKeysSet = new HashSet<>();

        this.lastEventFields=new HashSet<String>();
        this.lastEventFields.addAll(source.lastEventFields);

    }


    //getter setters for private fields
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public double getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(double lastEventTime) {
        // Unlike setFirstEventTime, this setter rejects a time of 0.
        this.validateEventTime(lastEventTime);
        this.lastEventTime = lastEventTime;
    }

    public boolean isLastEvent() {
        return isLastEvent;
    }

    public void setLastEvent(boolean lastEvent) {
        isLastEvent = lastEvent;
    }

    public long getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(long eventNumber) {
        this.eventNumber = eventNumber;
    }

    private void incrementEventNumber() {
        try {
            this.eventNumber++;
        } catch (NumberFormatException e) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status","MaxLimitReached","FunctionName","incrementEventNumber","Item","eventNumber","Value",eventNumber));
            this.eventNumber = 1;
        }
    }
    public void decrementEventNumber(){
    	// The count never drops below 0; decrementing a group at 0 leaves it at 0.
    	if(this.eventNumber>0){
    		this.eventNumber--;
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
        this.validateEventId(firstEventId);
        this.firstEventId = firstEventId;
    }


    public String getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(String lastEventId) {
        this.validateEventId(lastEventId);
        this.lastEventId = lastEventId;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.validateEventId(parentGroupId);
        this.parentGroupId = parentGroupId;
    }

    public String getGroupId() {
        return groupId;
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }

    public double getFirstEventTime() {
        return firstEventTime;
    }

    public void setFirstEventTime(double firstEventTime) {
        this.firstEventTime = firstEventTime;
    }

    /**
     * Example: on a new group, addEvent("a", 100, false) raises the count to 1, sets eventTime to
     * 100 and records "a"/100 as the first event. A following addEvent("b", 90, true) raises the
     * count to 2, leaves eventTime at 100 because 90 is smaller, then the last-event step sets
     * lastEventId "b", lastEventTime 90 and overwrites eventTime with 90.
     */
    public void addEvent(String eventId, double eventTime, boolean isLastEvent) {
        this.validateEvent(eventId, eventTime);
        this.setEventId(eventId);
        this.incrementEventNumber();
        // eventTime starts at 0, so the first valid positive time always replaces it; later events
        // only raise it.
        if(eventTime>this.eventTime) this.setEventTime(eventTime);


        // First-event details are recorded whenever the count is exactly 1 after incrementing, so
        // a count reset to 0 by setEventNumber or decrementEventNumber makes the next event count
        // as first again.
        if (this.getEventNumber() == 1) {
            this.addFirstEventSettings(eventId, eventTime);
        }

        // This runs after the first-event step, so a lone event flagged as last ends with
        // isLastEvent true even though addFirstEventSettings set it false.
        if (isLastEvent) {
            this.setLastEventSettings(eventId, eventTime);
        }
    }

    private void setLastEventSettings(String eventId, double evenTime) {
        this.setLastEvent(true);
        this.setLastEventId(eventId);
        this.setLastEventTime(evenTime);
        // eventTime is set to the last event's time even when an earlier event had a larger time.
        this.setEventTime(evenTime);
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

    public void setGroupSeverity(String severity){
		// A null, empty or "NULL" (any case) severity is ignored and the current value, "2" by
		// default, is kept. The status and assignee setters below follow the same rule.
		if(null != severity && !severity.isEmpty() && !severity.equalsIgnoreCase("NULL")){

			this.groupSeverity = severity;
		}
	}

    public String getGroupSeverity() {
        return groupSeverity;
    }

    public String getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(String groupStatus) {
		if(null != groupStatus && !groupStatus.isEmpty() && !groupStatus.equalsIgnoreCase("NULL")){

			this.groupStatus = groupStatus;
		}
	}

    public String getGroupAssignee() {
        return groupAssignee;
    }

    public void setGroupAssignee(String assignee) {
		if(null != assignee && !assignee.isEmpty() && !assignee.equalsIgnoreCase("NULL")){
			
			this.groupAssignee = assignee;
		}
	}

    public String getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(String groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    /**
     * With the default of 10000 the limit counts as reached once the count is 9999 or more,
     * because the property value is reduced by one before comparing.
     */
    public boolean isLimitReached() {
        // Max Event Count is a user configurable parameter
        if (this.getEventNumber() >= PropertyLoader.getProperty("max_event_in_group", 10000) - 1) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status","MaxLimitReached","FunctionName","isLimitReached","Item","GroupEventCount","PolicyId",this.policyId));
            return true;
        }
        return false;
    }

    public Map<String, String> getPreviousEvent() {
        return this.previousEvent;
    }

    public void setPreviousEvent(Map<String, String> previousEvent) {
        // Missing severity, status or owner entries are written into the caller's map itself, as
        // "1", "1" and "unassigned". The map is then stored by reference, so later changes by the
        // caller show through getPreviousEvent. A null map fails here on the first get call.
        if(previousEvent.get("severity")==null || previousEvent.get("status")==null || previousEvent.get("owner")==null){
            LOGGER.warn(MessageFormat.format("One or more fields from severity={0}, status={1} or owner={2} is missing in event. Reverting to default values for missing field(s)", previousEvent.get("severity"),previousEvent.get("status"),previousEvent.get("owner")));
            if(previousEvent.get("severity")==null) previousEvent.put("severity", "1");
            if(previousEvent.get("status")==null) previousEvent.put("status", "1");
            if(previousEvent.get("owner")==null) previousEvent.put("owner", "unassigned");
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

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void addDirtyUserField(String field){
        this.dirtyUserFelds.add(field);
    }

    public Set<String> getDirtyUserFields(){
        return this.dirtyUserFelds;
    }

    public void clearDirtyUserFields(){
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
        // Only the group id is included, so groups sharing an id, such as a copy and its source,
        // print the same.
        return "Group(GroupId=" + this.getGroupId() + ")";
    }

    public String getActionRuleKeys(){
        return this.actionRuleKeys;
    }

    public void setActionRuleKeys(String actionRuleKeys){
        this.actionRuleKeys = actionRuleKeys;
    }

    public HashSet<String> getActionRuleKeysSet() { return this.actionRuleKeysSet; }

    /**
     * Stores the given set by reference; the getter above also returns it directly.
     */
    public void setActionRuleKeysSet(HashSet<String> actionRuleKeysSet) {
        this.actionRuleKeysSet = actionRuleKeysSet;
    }

    public void addLastEventFields(String field) {
        this.lastEventFields.add(field);
    }

    /**
     * Returns the live set filled by addLastEventFields; callers can change it in place.
     */
    public Set<String> getLastEventFields(){
        return this.lastEventFields;
    }

}
