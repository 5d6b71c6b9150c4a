/*
 * Gathers metadata for one event: an event id plus one MetaData object per factor, keyed by factor
 * name strings such as "text" or "topology". Producers call addFactorMetaData once per factor.
 * Consumers read a factor back by name, or ask containsEventContent whether the event carries text
 * or attribute data.
 */
package com.splunk.itsi.correlation.engine.metadata;

import java.util.HashMap;

public class EventMetaData {

    private String eventId = null;
    /**
     * Keys are factor names as produced by SupportedFactors.toString. Values are held as raw
     * MetaData, so the concrete type is not checked here.
     */
    private HashMap<String, MetaData> factorMetaData = new HashMap<>();


    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }


    public void addFactorMetaData(String factorName, MetaData metaData) {
        if (this.factorMetaData == null) {
            this.factorMetaData = new HashMap<>();
        }
        this.factorMetaData.put(factorName, metaData);
    }


    public HashMap<String, MetaData> getFactorMetaData() {
        return this.factorMetaData;
    }

    /**
     * Only the four SupportedFactors names return a stored entry. Any other string, for example
     * "TEXT" in upper case, yields null, and a null factor throws NullPointerException.
     */
    public MetaData getFactorMetaData(String factor) {
        if(factor.equals(SupportedFactors.TEXT.toString()))
            return this.factorMetaData.get(factor);
        else if(factor.equals(SupportedFactors.ATTRIBUTE.toString()))
            return this.factorMetaData.get(factor);
        else if(factor.equals(SupportedFactors.TOPOLOGY.toString()))
            return this.factorMetaData.get(factor);
        else if(factor.equals(SupportedFactors.ENTITY.toString()))
            return this.factorMetaData.get(factor);
        else
            return null;
    }

    public boolean containsEventContent() {
        // If the content is not present in the event metadata then we can mark this
        // event as not a valid one
        if(this.factorMetaData.get(SupportedFactors.TEXT.toString()) == null
                && this.factorMetaData.get(SupportedFactors.ATTRIBUTE.toString()) == null){
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "EventMetaData{" +
                "eventId='" + eventId + '\'' +
                ", factorMetaData=" + factorMetaData +
                '}';
    }
}
