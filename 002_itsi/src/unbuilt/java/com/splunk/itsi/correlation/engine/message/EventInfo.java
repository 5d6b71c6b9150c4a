package com.splunk.itsi.correlation.engine.message;

import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.message.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that contains event information like event id, time and meta data
 */
public class EventInfo {

    private String eventId = null;
    /**
     * Null until setFactorMetaData is called. Until then getFactorMetaData(String) throws
     * NullPointerException.
     */
    private HashMap<String, MetaData> factorMetaData = null;

    private String title;
    private String description;
    private String time;
    private String status;
    private String severity;
    private String owner;
    private String itsiGroupId;
    private boolean isBreakGroupFlag;
    private String allServiceKpiIds;
    private String serviceIds;
    private String serviceId;
    private String isEntityDefined;
    private String isEntityInMaintenance;
    private String eventIdentifierHash;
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
     * Extra fields merged into the convertToMap output; may be null.
     */
    private Map<String, String> dynamicFields;

    /**
     * Returns the entity title.
     * @return entityTitle
     */
    public String getEntityTitle() {
        return entityTitle;
    }

    /**
     * Sets the entity title.
     * @param entityTitle entityTitle.
     */
    public void setEntityTitle(String entityTitle) {
        this.entityTitle = entityTitle;
    }

    /**
     * Returns the entity key.
     * @return entityKey
     */
    public String getEntityKey() {
        return entityKey;
    }

    /**
     * Sets the entity key.
     * @param entityKey entityKey.
     */
    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * Returns the entity lookup field.
     * @return entityLookupField
     */
    public String getEntityLookupField() {
        return entityLookupField;
    }

    /**
     * Sets the entity lookup field.
     * @param entityLookupField entityLookupField.
     */
    public void setEntityLookupField(String entityLookupField) {
        this.entityLookupField = entityLookupField;
    }

    /**
     * Sets the additional fields that convertToMap adds to its map
     * @param dynamicFields Dynamic KVStore fields
     */
    public void setDynamicFields(Map<String, String> dynamicFields) {
        // Keeps the given map, not a copy, so later changes to it show up in convertToMap.
        this.dynamicFields = dynamicFields;
    }

    /**
     * Gets event id of this class
     *
     * @return eventId
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * Gets factor meta-data of this class
     *
     * @return factorMetaData
     */
    public HashMap<String, MetaData> getFactorMetaData() {
        // Returns the stored map itself, so changes made by the caller change this event.
        return factorMetaData;
    }

    /**
     * Gets title for the event info, if it exists, null if it doesn't
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the description for the event
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the time of the event
     *
     * @return time
     */
    public String getTime() {
        return time;
    }


    /**
     * Set event id
     *
     * @param eventId
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * set factor Meta Data
     * @param factorMetaData
     */
    public void setFactorMetaData(HashMap<String, MetaData> factorMetaData) {
        // Keeps the given map, not a copy.
        this.factorMetaData = factorMetaData;
    }

    /**
     * Set the title
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set description
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Set time
     * @param time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Gets factor meta-data for a requested factor
     *
     * @param factor
     *
     * @return factor meta-data
     */
    public MetaData getFactorMetaData(String factor) {
        // Only the TEXT and ATTRIBUTE names are looked up, compared case-sensitively. Any other
        // name returns null even if the map holds it. This throws NullPointerException when factor
        // or the factor map is null.
        if (factor.equals(SupportedFactors.TEXT.toString())) {
            return factorMetaData.get(factor);
        } else if (factor.equals(SupportedFactors.ATTRIBUTE.toString())) {
            return factorMetaData.get(factor);
        }
        return null;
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

    public double getTimeInDouble(){
        // Throws NumberFormatException if time is not numeric and NullPointerException if it is
        // null. For example, "1500000000.5" gives 1.5000000005E9.
        return Double.valueOf(getTime());
    }

    /**
     * Returns ITSI group identifier.
     * @return itsiGroupId itsiGroupId.
     */
    public String getItsiGroupId() {
        return itsiGroupId;
    }

    /**
     * Set ITSI group identifier.
     * @param itsiGroupId itsiGroupId.
     */
    public void setItsiGroupId(String itsiGroupId) {
        this.itsiGroupId = itsiGroupId;
    }

    /**
     * Returns break group flag value.
     * @return isBreakGroupFlag isBreakGroupFlag.
     */
    public boolean isBreakGroupFlag() {
        return isBreakGroupFlag;
    }

    /**
     * Set break group flag with given value.
     * @param breakGroupFlag breakGroupFlag boolean value.
     */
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

    public void setEventIdentifierHash(String eventIdentifierHash) {
        this.eventIdentifierHash = eventIdentifierHash;
    }

    public String getSource() {
        return source;
    }

    /**
     * Set source.
     * @param source source.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the bidirectional ticketing field value.
     * @return bidirectionalTicketing
     */
    public String getBidirectionalTicketing() {
        return bidirectionalTicketing;
    }

    /**
     * Set the bidirectional ticketing field value
     * @param bidirectionalTicketing bidirectionalTicketing.
     */
    public void setBidirectionalTicketing(String bidirectionalTicketing) {
        this.bidirectionalTicketing = bidirectionalTicketing;
    }

    /**
     * Returns the ticket system
     * @return ticketSystem
     */
    public String getTicketSystem() {
        return ticketSystem;
    }

    /**
     * Set the ticket system value.
     * @param ticketSystem ticketSystem.
     */
    public void setTicketSystem(String ticketSystem) {
        this.ticketSystem = ticketSystem;
    }

    /**
     * Get drill down URI.
     * @return drilldownUri.
     */
    public String getDrilldownUri() {
        return drilldownUri;
    }

    /**
     * Set drill down URI.
     * @param drilldownUri
     */
    public void setDrilldownUri(String drilldownUri) {
        this.drilldownUri = drilldownUri;
    }

    /**
     * Returns the drill down title.
     * @return drilldownTitle
     */
    public String getDrilldownTitle() {
        return drilldownTitle;
    }

    /**
     * Set the drill title.
     * @param drilldownTitle drilldownTitle.
     */
    public void setDrilldownTitle(String drilldownTitle) {
        this.drilldownTitle = drilldownTitle;
    }

    /**
     * Get the drill search title.
     * @return drilldownSearchTitle.
     */
    public String getDrilldownSearchTitle() {
        return drilldownSearchTitle;
    }

    /**
     * Set the drill search title.
     * @param drilldownSearchTitle drilldownSearchTitle.
     */
    public void setDrilldownSearchTitle(String drilldownSearchTitle) {
        this.drilldownSearchTitle = drilldownSearchTitle;
    }

    /**
     * Returns drill search search value.
     * @return drilldownSearchSearch.
     */
    public String getDrilldownSearchSearch() {
        return drilldownSearchSearch;
    }

    /**
     * Set drill search search value..
     * @param drilldownSearchSearch drilldownSearchSearch.
     */
    public void setDrilldownSearchSearch(String drilldownSearchSearch) {
        this.drilldownSearchSearch = drilldownSearchSearch;
    }

    /**
     * Returns drilldownSearchLatestOffset value.
     * @return drilldownSearchLatestOffset.
     */
    public String getDrilldownSearchLatestOffset() {
        return drilldownSearchLatestOffset;
    }

    /**
     * Set drill down search latest offset value.
     * @param drilldownSearchLatestOffset drilldownSearchLatestOffset.
     */
    public void setDrilldownSearchLatestOffset(String drilldownSearchLatestOffset) {
        this.drilldownSearchLatestOffset = drilldownSearchLatestOffset;
    }

    /**
     * Returns drilldownSearchEarliestOffset.
     * @return drilldownSearchEarliestOffset.
     */
    public String getDrilldownSearchEarliestOffset() {
        return drilldownSearchEarliestOffset;
    }

    /**
     * Set drill search earliest offset value.
     * @param drilldownSearchEarliestOffset drilldownSearchEarliestOffset value.
     */
    public void setDrilldownSearchEarliestOffset(String drilldownSearchEarliestOffset) {
        this.drilldownSearchEarliestOffset = drilldownSearchEarliestOffset;
    }

    /**
     * Get ITSI instruction.
     * @return instruction.
     */
    public String getInstruction() {
        return instruction;
    }

    /**
     * Set instruction.
     * @param instruction instruction.
     */
    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    /**
     * Get event.
     * @return event.
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Set event.
     * @param event event from splunk.
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Convert EventInfo attributes to map.
     * @return EventInfo attributes as a map.
     */
    public Map<String, String> convertToMap() {
        // The first ten keys are always written, with null values when the field is unset. The
        // remaining keys appear only when their field is non-null. A new map is built on each
        // call.
        Map<String, String> map = new HashMap<>();
        map.put("event_id", this.getEventId());
        // The time is stored under "_time".
        map.put("_time", this.getTime());
        map.put("title", this.getTitle());
        map.put("description", this.getDescription());
        map.put("status", this.getStatus());
        map.put("severity", this.getSeverity());
        map.put("owner", this.getOwner());
        map.put("itsi_group_id", this.getItsiGroupId());
        // Always "true" or "false", since the flag defaults to false.
        map.put("break_group_flag", String.valueOf(this.isBreakGroupFlag()));
        map.put("source", this.getSource());
        if (this.getAllServiceKpiIds() != null) {
            map.put("all_service_kpi_ids", this.getAllServiceKpiIds());
        }
        if (this.getServiceIds() != null) {
            map.put("service_ids", this.getServiceIds());
        }
        if (this.getServiceId() != null) {
            // This key has no underscore, unlike service_ids.
            map.put("serviceid", this.getServiceId());
        }
        if (this.getIsEntityDefined() != null) {
            map.put("is_entity_defined", this.getIsEntityDefined());
        }
        if (this.getIsEntityInMaintenance() != null) {
            map.put("is_entity_in_maintenance", this.getIsEntityInMaintenance());
        }
        if (this.getEventIdentifierHash() != null) {
            map.put("event_identifier_hash", this.getEventIdentifierHash());
        }
        if (this.getEntityTitle() != null) {
            map.put("entity_title", this.getEntityTitle());
        }
        if (this.getEntityKey() != null) {
            map.put("entity_key", this.getEntityKey());
        }
        if (this.getEntityLookupField() != null) {
            map.put("entity_lookup_field", this.getEntityLookupField());
        }
        if (this.getBidirectionalTicketing() != null) {
            map.put("bidirectional_ticketing", this.getBidirectionalTicketing());
        }
        if (this.getTicketSystem() != null) {
            map.put("ticket_system", this.getTicketSystem());
        }
        if (this.getDrilldownUri() != null) {
            map.put("drilldown_uri", this.getDrilldownUri());
        }
        if (this.getDrilldownTitle() != null) {
            map.put("drilldown_title", this.getDrilldownTitle());
        }
        if (this.getDrilldownSearchTitle() != null) {
            map.put("drilldown_search_title", this.getDrilldownSearchTitle());
        }
        if (this.getDrilldownSearchSearch() != null) {
            map.put("drilldown_search_search", this.getDrilldownSearchSearch());
        }
        if (this.getDrilldownSearchLatestOffset() != null) {
            map.put("drilldown_search_latest_offset", this.getDrilldownSearchLatestOffset());
        }
        if (this.getDrilldownSearchEarliestOffset() != null) {
            map.put("drilldown_search_earliest_offset", this.getDrilldownSearchEarliestOffset());
        }
        if (this.getInstruction() != null) {
            // Stored under itsi_instruction, not instruction.
            map.put("itsi_instruction", this.getInstruction());
        }
        // Dynamic fields go in last, so a dynamic key such as "status" replaces the value set
        // above. An empty map adds nothing.
        if (dynamicFields != null && dynamicFields.size() > 0) {
            map.putAll(dynamicFields);
        }
        return map;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole factor map, the nested event and the dynamic
        // fields.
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
