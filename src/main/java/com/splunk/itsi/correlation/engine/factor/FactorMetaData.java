package com.splunk.itsi.correlation.engine.factor;

import com.splunk.itsi.correlation.engine.metadata.MetaData;

import java.util.Map;

/**
 * Interface of extractor classes.
 * Extractor knows how to extract information from an event
 */
public interface FactorMetaData {

    /**
     * returns the MetaData for a given fields/values pair of an event
     */
    MetaData extractFactorMetaData(Map<String,String> eventsFieldsMap) throws Exception;


}
