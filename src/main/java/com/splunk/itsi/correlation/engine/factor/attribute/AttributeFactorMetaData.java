package com.splunk.itsi.correlation.engine.factor.attribute;

import com.splunk.itsi.correlation.engine.factor.FactorMetaData;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeFactorMetaData implements FactorMetaData {

    private static final Logger LOGGER = LogManager.getLogger(AttributeFactorMetaData.class.getName());
    private final String EVENTID = "event_id";
    private String[] listOfAttributeFields;

    public AttributeFactorMetaData(final String[] listOfAttributeFields) {
        this.listOfAttributeFields = listOfAttributeFields;
    }

    @Override
    public AttributeMetaData extractFactorMetaData(Map<String, String> event) {
        // By default, fields with invalid values are dropped instead of being kept as empty
        // strings.
        return extractFactorMetaData(event, false);
    }

    /**
     * @param eventMap input event of type map
     * @param retailAllFields flag set to true if you want to collect all the field and their values with empty fields marked as ''. Default value false
     * @return attributeFactorMetaData event's attribute fields and their values.
     */
    public AttributeMetaData extractFactorMetaData(final Map<String, String> eventMap, boolean retailAllFields) {
        final AttributeMetaData attributeMetadata = new AttributeMetaData();

        for (String attributeField : listOfAttributeFields) {
            // Fields missing from the event are skipped even when retailAllFields is true. Only
            // present fields with invalid values are recorded as "".
            if(eventMap.containsKey(attributeField)) {
                String fieldValue = eventMap.get(attributeField);

                // Remove date time portion of the value
                fieldValue = CommonUtils.removeDateTime(fieldValue);
                if(!isInvalidValue(fieldValue)) {
                    attributeMetadata.addMetaData(attributeField, CommonUtils.removeDateTime(fieldValue));
                } else if(retailAllFields) {
                    attributeMetadata.addMetaData(attributeField, "");
                }
            }
        }

        // return null if no AttributeFields of interest found
        if(!attributeMetadata.getMetaData().isEmpty()) {
            return attributeMetadata;
        }
        return null;
    }

    /**
     * we want to filter values that are null or empty strings
     *
     * @param value field value to check
     * @return true if value, ignoring whitespace, is one of ["", "''", "\"\""] or is "null" in any case, else false
     */
    private boolean isInvalidValue(String value) {
        // Whitespace is stripped for the three empty forms, so " ' ' " counts as "''" and is
        // invalid. The "null" check does not strip whitespace, so " null " counts as a valid
        // value.
        if(value.replaceAll("\\s","").equals("") ||
                value.replaceAll("\\s","").equals("''") ||
                value.replaceAll("\\s","").equals("\"\"")||
                value.toLowerCase().equals("null")) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "AttributeFactorMetaData{" +
                "EVENTID='" + EVENTID + '\'' +
                ", listOfAttributeFields=" + Arrays.toString(listOfAttributeFields) +
                '}';
    }
}
