/*
 * Lists the metadata factors an event can carry, each with a lowercase name. toString returns that
 * name so it can key EventMetaData's map, and names() returns all four in declaration order: text,
 * attribute, topology, entity.
 */
package com.splunk.itsi.correlation.engine.metadata;

public enum SupportedFactors {
    TEXT("text"),
    ATTRIBUTE("attribute"),
    TOPOLOGY("topology"),
    ENTITY("entity");


    private String factor;

    SupportedFactors(String factor) {
        this.factor = factor;
    }

    public static String[] names() {
        SupportedFactors[] supportedFactors = values();
        String[] names = new String[supportedFactors.length];

        for (int i = 0; i < supportedFactors.length; i++) {
            names[i] = supportedFactors[i].getFactor();
        }

        return names;
    }

    public String getFactor() { return this.factor; }


    @Override
    public String toString() {
        return this.getFactor();
    }
}
