package com.splunk.itsi.correlation.engine.factor.entity;

import com.splunk.itsi.correlation.engine.factor.FactorMetaData;
import com.splunk.itsi.correlation.engine.metadata.EntityMetaData;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class extracts entity field values defined in notable events as metadata.
 */
public class EntityFactorMetaData implements FactorMetaData {
    private static final Logger LOGGER = LogManager.getLogger(EntityFactorMetaData.class.getName());
    private final String EVENTID = "event_id";
    private String[] listOfEntityFields;

    /**
     *
     * @param listOfEntityFields An array of entity fields whose values are extracted as metadata.
     */
    public EntityFactorMetaData(String[] listOfEntityFields) {
        this.listOfEntityFields = listOfEntityFields;
    }

    /**
     * @param eventMap A map of field names and their values for a notable event.
     * @return A list of metadata for all entity fields specified for an event.
     */
    @Override
    public EntityMetaData extractFactorMetaData(Map<String, String> eventMap) {
        return extractFactorMetaData(eventMap, false);
    }

    /**
     * @param eventMap A map of field names and their values for a notable event.
     * @param retailAllFields A boolean value indicating whether to return metadata even for
     *                        fields with no value. Defaults to false.
     * @return A list of metadata for all entity fields specified for an event.
     */
    public EntityMetaData extractFactorMetaData(Map<String, String> eventMap, boolean retailAllFields) {
        LOGGER.debug("Extracting entity metadata for event: {}", eventMap.get(EVENTID));
        EntityMetaData entityMetadata = new EntityMetaData();

        // Configured fields absent from the event are skipped entirely, even when retailAllFields
        // is true; only present fields with an invalid value get the "" placeholder.
        for(String entityField : this.listOfEntityFields) {
            if(eventMap.containsKey(entityField)) {
                String fieldValue = eventMap.get(entityField);

                if(!isInvalidValue(fieldValue)) {
                    entityMetadata.addMetaData(entityField, fieldValue);
                } else if (retailAllFields) {
                    entityMetadata.addMetaData(entityField, "");
                }
            }
        }

        // Returns null instead of an empty EntityMetaData when no field produced an entry, so
        // callers must check for null.
        if(!entityMetadata.getMetaData().isEmpty()) {
            return entityMetadata;
        }

        return null;
    }

    /**
     * Determines if the string is empty or contains "none" or "null" keywords.
     *
     */
    private boolean isInvalidValue(String value) {

        // Blank and quote-only checks ignore whitespace, so " '' " is invalid. The "none"/"null"
        // checks are case-insensitive but not trimmed, so "NULL" is rejected while " null " is
        // kept.
        if(value == null
                || value.replaceAll("\\s", "").equals("")
                || value.replaceAll("\\s", "").equals("''")
                || value.replaceAll("\\s", "").equals("\"\"")
                || value.toLowerCase().equals("none")
                || value.toLowerCase().equals("null")) {

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "EntityFactorMetaData{" +
                "EVENTID='" + EVENTID + '\'' +
                ", listOfEntityFields=" + Arrays.toString(listOfEntityFields) +
                '}';
    }

}
