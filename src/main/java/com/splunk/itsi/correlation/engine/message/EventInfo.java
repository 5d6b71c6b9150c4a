/*
 * Carries one event through the correlation engine as a mutable bean holding string fields, the
 * raw Event, a map of extra dynamic fields, and factor metadata keyed by factor name. EventMatcher
 * reads the event id and pulls the TEXT and ATTRIBUTE entries from getFactorMetaData() to score
 * the event against a group template. convertToMap flattens the bean into snake_case string keys.
 * It always writes the core fields, writes optional ones only when set, and then lays the dynamic
 * fields over them. No constructor sets anything, so every field stays null, or false for the
 * flag, until its setter runs.
 */
package com.splunk.itsi.correlation.engine.message;

import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.message.Event;

import java.util.HashMap;
import java.util.Map;

public class EventInfo {
    private String eventId = null;
    /**
     * Keyed by the toString() names of SupportedFactors; EventMatcher and
     * getFactorMetaData(String) only look up the TEXT and ATTRIBUTE keys. It starts null, so
     * setFactorMetaData must run before either lookup, since both call get on this map.
     */
    private HashMap<String, MetaData> factorMetaData = null;
    private String title;
    private String description;
    /**
     * Kept as a string; getTimeInDouble parses it on each call, so it must hold a decimal number
     * such as "12.5", which gives 12.5.
     */
    private String time;
    private String status;
    private String severity;
    private String owner;
    private String itsiGroupId;
    /**
     * Primitive, so it defaults to false, and convertToMap always emits it as the text "true" or
     * "false" rather than leaving the key out.
     */
    private boolean isBreakGroupFlag;
    private String allServiceKpiIds;
    private String serviceIds;
    private String serviceId;
    private String isEntityDefined;
    private String isEntityInMaintenance;
    private String eventIdentifierHash;
    private String eventIdentifierString;
    private String eventIdentifierFields;
    private String entityTitle;
    private String entityKey;
    private String entityLookupField;
    private String source;
    private String bidirectionalTicketing;
    private String ticketSystem;
    private String drilldownUri;
    private String drilldownTitle;
    private String drilldownSearchTitle;
    private String drilldownSearchSearch;
    private String drilldownSearchLatestOffset;
    private String drilldownSearchEarliestOffset;
    private String instruction;
    private Event event;
    /**
     * Has no getter; only convertToMap, which merges its entries in last, and toString read it.
     */
    private Map<String, String> dynamicFields;


    public String getEntityTitle() {
        return entityTitle;
    }

    public void setEntityTitle(String entityTitle) {
        this.entityTitle = entityTitle;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityLookupField() {
        return entityLookupField;
    }

    public void setEntityLookupField(String entityLookupField) {
        this.entityLookupField = entityLookupField;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show up in
     * convertToMap and toString output.
     */
    public void setDynamicFields(Map<String, String> dynamicFields){
        this.dynamicFields = dynamicFields;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Returns the stored map itself, or null if none was set; callers index it with
     * SupportedFactors names.
     */
    public HashMap<String, MetaData> getFactorMetaData() {
        return factorMetaData;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTime() {
        return time;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setFactorMetaData(HashMap<String, MetaData> factorMetaData) {
        this.factorMetaData = factorMetaData;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Looks up only the exact, case-sensitive TEXT and ATTRIBUTE names; any other name yields null
     * even when the map holds an entry for it. The argument must be non-null because equals is
     * called on it, and the map must already be set.
     */
    public MetaData getFactorMetaData(String factor) {
        if (factor.equals(SupportedFactors.TEXT.toString())) {
            return this.factorMetaData.get(factor);
        } else if (factor.equals(SupportedFactors.ATTRIBUTE.toString())) {
            return this.factorMetaData.get(factor);
        } else {
            return null;
        }

    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Parses the time string on each call with Double.valueOf; a null time throws
     * NullPointerException and a non-numeric one throws NumberFormatException, so setTime must
     * have stored a number first.
     */
    public double getTimeInDouble() {
        return Double.valueOf(getTime());
    }

    public String getItsiGroupId() {
        return itsiGroupId;
    }

    public void setItsiGroupId(String itsiGroupId) {
        this.itsiGroupId = itsiGroupId;
    }

    public boolean isBreakGroupFlag() {
        return isBreakGroupFlag;
    }

    public void setBreakGroupFlag(boolean breakGroupFlag) {
        isBreakGroupFlag = breakGroupFlag;
    }

    public String getAllServiceKpiIds() {
        return allServiceKpiIds;
    }

    public void setAllServiceKpiIds(String allServiceKpiIds) {
        this.allServiceKpiIds = allServiceKpiIds;
    }

    public String getServiceIds() {
        return serviceIds;
    }

    public void setServiceIds(String serviceIds) {
        this.serviceIds = serviceIds;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getIsEntityDefined() {
        return isEntityDefined;
    }

    public void setIsEntityDefined(String isEntityDefined) {
        this.isEntityDefined = isEntityDefined;
    }

    public String getIsEntityInMaintenance() {
        return isEntityInMaintenance;
    }

    public void setIsEntityInMaintenance(String isEntityInMaintenance) {
        this.isEntityInMaintenance = isEntityInMaintenance;
    }

    public String getEventIdentifierHash() {
        return eventIdentifierHash;
    }

    public String getEventIdentifierString() {
        return eventIdentifierString;
    }

    public String getEventIdentifierFields() {
        return eventIdentifierFields;
    }

    public void setEventIdentifierHash(String eventIdentifierHash) {
        this.eventIdentifierHash = eventIdentifierHash;
    }

    public void setEventIdentifierString(String eventIdentifierString) {
        this.eventIdentifierString = eventIdentifierString;
    }

    public void setEventIdentifierFields(String eventIdentifierFields) {
        this.eventIdentifierFields = eventIdentifierFields;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBidirectionalTicketing() {
        return bidirectionalTicketing;
    }

    public void setBidirectionalTicketing(String bidirectionalTicketing) {
        this.bidirectionalTicketing = bidirectionalTicketing;
    }

    public String getTicketSystem() {
        return ticketSystem;
    }

    public void setTicketSystem(String ticketSystem) {
        this.ticketSystem = ticketSystem;
    }

    public String getDrilldownUri() {
        return drilldownUri;
    }

    public void setDrilldownUri(String drilldownUri) {
        this.drilldownUri = drilldownUri;
    }

    public String getDrilldownTitle() {
        return drilldownTitle;
    }

    public void setDrilldownTitle(String drilldownTitle) {
        this.drilldownTitle = drilldownTitle;
    }

    public String getDrilldownSearchTitle() {
        return drilldownSearchTitle;
    }

    public void setDrilldownSearchTitle(String drilldownSearchTitle) {
        this.drilldownSearchTitle = drilldownSearchTitle;
    }

    public String getDrilldownSearchSearch() {
        return drilldownSearchSearch;
    }

    public void setDrilldownSearchSearch(String drilldownSearchSearch) {
        this.drilldownSearchSearch = drilldownSearchSearch;
    }

    public String getDrilldownSearchLatestOffset() {
        return drilldownSearchLatestOffset;
    }

    public void setDrilldownSearchLatestOffset(String drilldownSearchLatestOffset) {
        this.drilldownSearchLatestOffset = drilldownSearchLatestOffset;
    }

    public String getDrilldownSearchEarliestOffset() {
        return drilldownSearchEarliestOffset;
    }

    public void setDrilldownSearchEarliestOffset(String drilldownSearchEarliestOffset) {
        this.drilldownSearchEarliestOffset = drilldownSearchEarliestOffset;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Return this event's fields as a map.
     * @return A map of the event's fields, including any dynamic fields.
     */
    public Map<String, String> convertToMap() {
        // Builds a new HashMap on each call, so callers may change the result without touching
        // this object.
        Map<String, String> map = new HashMap<>();
        // These ten keys are always written even when the value is null, which HashMap allows, so
        // a reader sees the key with a null value rather than a missing key; break_group_flag goes
        // through String.valueOf and is never null.
        map.put("event_id", getEventId());
        map.put("_time", getTime());
        map.put("title", getTitle());
        map.put("description", getDescription());
        map.put("status", getStatus());
        map.put("severity", getSeverity());
        map.put("owner", getOwner());
        map.put("itsi_group_id", getItsiGroupId());
        map.put("break_group_flag", String.valueOf(isBreakGroupFlag()));
        map.put("source", getSource());

        // From here on a key is added only when its field is non-null, so an unset optional field
        // leaves its key out entirely; for example, with serviceId unset, containsKey("serviceid")
        // is false.
        if (getAllServiceKpiIds() != null)
            map.put("all_service_kpi_ids", getAllServiceKpiIds());
        if (getServiceIds() != null)
            map.put("service_ids", getServiceIds());
        // The single service id goes under serviceid with no underscore, while the list above uses
        // service_ids; readers must use these exact keys.
        if (getServiceId() != null)
            map.put("serviceid", getServiceId());
        if (getIsEntityDefined() != null)
            map.put("is_entity_defined", getIsEntityDefined());
        if (getIsEntityInMaintenance() != null)
            map.put("is_entity_in_maintenance", getIsEntityInMaintenance());
        // The three event identifier fields are tested and written one by one, so any subset of
        // them can appear in the map.
        if (getEventIdentifierHash() != null)
            map.put("event_identifier_hash", getEventIdentifierHash());
        if (getEventIdentifierString() != null)
            map.put("event_identifier_string", getEventIdentifierString());
        if (getEventIdentifierFields() != null)
            map.put("event_identifier_fields", getEventIdentifierFields());
        if (getEntityTitle() != null)
            map.put("entity_title", getEntityTitle());
        if (getEntityKey() != null)
            map.put("entity_key", getEntityKey());
        if (getEntityLookupField() != null)
            map.put("entity_lookup_field", getEntityLookupField());
        if (getBidirectionalTicketing() != null)
            map.put("bidirectional_ticketing", getBidirectionalTicketing());
        if (getTicketSystem() != null)
            map.put("ticket_system", getTicketSystem());
        if (getDrilldownUri() != null)
            map.put("drilldown_uri", getDrilldownUri());
        if (getDrilldownTitle() != null)
            map.put("drilldown_title", getDrilldownTitle());
        if (getDrilldownSearchTitle() != null)
            map.put("drilldown_search_title", getDrilldownSearchTitle());
        if (getDrilldownSearchSearch() != null)
            map.put("drilldown_search_search", getDrilldownSearchSearch());
        if (getDrilldownSearchLatestOffset() != null)
            map.put("drilldown_search_latest_offset", getDrilldownSearchLatestOffset());
        if (getDrilldownSearchEarliestOffset() != null)
            map.put("drilldown_search_earliest_offset", getDrilldownSearchEarliestOffset());
        // The instruction field goes out under the itsi_instruction key, not under instruction.
        if (getInstruction() != null) {
            map.put("itsi_instruction", getInstruction());
        }

        // Dynamic fields are merged last, so an entry whose key matches a fixed key replaces that
        // value: a dynamic field title=db, with getTitle() returning cpu, leaves title=db in the
        // map. The size check only skips putAll for an empty map.
        if (dynamicFields != null && dynamicFields.size() > 0) {
            map.putAll(dynamicFields);
        }

        return map;
    }

    @Override
    public String toString() {
        // Joins the fields into one string for logging; null fields print as null, and the nested
        // objects (the factor map, the Event and the dynamic fields) print through their own
        // toString.
        return "EventInfo{" +
                "eventId='" + eventId + '\'' +
                ", factorMetaData=" + factorMetaData +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", time='" + time + '\'' +
                ", status='" + status + '\'' +
                ", severity='" + severity + '\'' +
                ", owner='" + owner + '\'' +
                ", itsiGroupId='" + itsiGroupId + '\'' +
                ", isBreakGroupFlag=" + isBreakGroupFlag +
                ", allServiceKpiIds='" + allServiceKpiIds + '\'' +
                ", serviceIds='" + serviceIds + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", isEntityDefined='" + isEntityDefined + '\'' +
                ", isEntityInMaintenance='" + isEntityInMaintenance + '\'' +
                ", eventIdentifierHash='" + eventIdentifierHash + '\'' +
                ", entityTitle='" + entityTitle + '\'' +
                ", entityKey='" + entityKey + '\'' +
                ", entityLookupField='" + entityLookupField + '\'' +
                ", source='" + source + '\'' +
                ", bidirectionalTicketing='" + bidirectionalTicketing + '\'' +
                ", ticketSystem='" + ticketSystem + '\'' +
                ", drilldownUri='" + drilldownUri + '\'' +
                ", drilldownTitle='" + drilldownTitle + '\'' +
                ", drilldownSearchTitle='" + drilldownSearchTitle + '\'' +
                ", drilldownSearchSearch='" + drilldownSearchSearch + '\'' +
                ", drilldownSearchLatestOffset='" + drilldownSearchLatestOffset + '\'' +
                ", drilldownSearchEarliestOffset='" + drilldownSearchEarliestOffset + '\'' +
                ", instruction='" + instruction + '\'' +
                ", event=" + event +
                ", dynamicFields=" + dynamicFields +
                '}';
    }
}
