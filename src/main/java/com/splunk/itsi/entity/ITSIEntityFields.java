/*
 * Enumerates entity field names, each mapped to a snake_case string. toString returns that string,
 * and names() collects them in declaration order: entity_title, entity_key, entity_lookup_field.
 */
package com.splunk.itsi.entity;

public enum ITSIEntityFields {

    ENTITY_TITLE("entity_title"),
    ENTITY_KEY("entity_key"),

    /* Fields On Entity To match the entity to an event */
    ENTITY_LOOKUP_FIELD("entity_lookup_field");


    private String entityFields;

    ITSIEntityFields(String entityFields) {
        this.entityFields = entityFields;
    }

    /**
     * Builds a fresh array on each call, so callers may change it without affecting the enum.
     */
    public static String[] names() {
        ITSIEntityFields[] entityFields = ITSIEntityFields.values();
        String[] names = new String[entityFields.length];

        for (int i = 0; i < entityFields.length; i++) {
            names[i] = entityFields[i].getEntityFields();
        }

        return names;
    }

    public String getEntityFields() {
        return this.entityFields;
    }


    @Override
    public String toString() {
        return this.getEntityFields();
    }
}
