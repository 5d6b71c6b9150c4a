/*
 * Builds one metadata extractor per enabled correlation factor from search-command arguments, then
 * applies them to events. The constructor decides which of the four extractor fields get set: text
 * and attribute depend on the active-factor list plus a field list from the arguments, and
 * topology and entity depend on flags in the argument map. extractMetadata reads those fields as
 * the switch for each factor. It runs every non-null extractor on one event map and collects each
 * non-null result into an EventMetaData, keyed by the factor's name.
 */
package com.splunk.itsi.correlation.engine.common;

import com.google.common.base.Throwables;
import com.splunk.itsi.correlation.engine.factor.FactorMetaData;
import com.splunk.itsi.correlation.engine.factor.attribute.AttributeFactorMetaData;
import com.splunk.itsi.correlation.engine.factor.entity.EntityFactorMetaData;
import com.splunk.itsi.correlation.engine.factor.text.TextFactorMetaData;
import com.splunk.itsi.correlation.engine.factor.topology.ITSIServiceTopologyFactorMetaData;
import com.splunk.itsi.correlation.engine.metadata.EventMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.entity.ITSIEntityFields;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.topology.common.ITSIServiceFields;
import com.splunk.itsi.utils.EventManagementArg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventMetaDataExtractor {
    private static final Logger LOGGER = LogManager.getLogger(EventMetaDataExtractor.class.getName());
    /**
     * Each of these four extractor fields stays null unless the constructor enabled its factor,
     * and extractMetadata skips a factor whose field is null.
     */
    private TextFactorMetaData textFactorMetadata;
    private AttributeFactorMetaData attributeFactorMetadata;
    /**
     * Topology and entity are held as the FactorMetaData interface, so only the single-argument
     * extractFactorMetaData is called on them and they never receive retailAllFields.
     */
    private FactorMetaData topologyFactorMetadata;
    private FactorMetaData entityFactorMetadata;

    /**
     * Key under which the event map carries the event id; it is used for EventMetaData's id and
     * for every log line about an event.
     */
    private final String EVENTID = "event_id";


    /**
     * @param splunkArgs argument from searchcommand
     * @param activeFactors names of the active factors
     */
    public EventMetaDataExtractor(final EventManagementArg splunkArgs, final ArrayList<String> activeFactors) {
        // With no arguments the constructor returns before the initialization log and leaves all
        // four extractors null, so extractMetadata then returns metadata holding only the event
        // id.
        if (splunkArgs == null) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull",
                    "FunctionName", "EventMetaDataExtractorInit.splunkArgs",
                    "FunctionMessage", "There is no Splunk arguments to process"));
            return;
        }

        // This map is consulted only for the topology and entity flags; text and attribute fields
        // come through getEventMngArgValue instead.
        final Map<String, String> correlationEngArgs = splunkArgs.getEventMngArgs();


        // check if TextFactor is active
        if (activeFactors.contains(SupportedFactors.TEXT.toString())) {
            // A null result leaves the text factor disabled even when TEXT is listed as active.
            final String[] listOfTextFields = splunkArgs.getEventMngArgValue("text_fields", ",");
            if (listOfTextFields != null) {
                textFactorMetadata = new TextFactorMetaData(listOfTextFields);
            }
        }

        // check if AttributeFactor is active
        if (activeFactors.contains(SupportedFactors.ATTRIBUTE.toString())) {
            // Same rule as for text: ATTRIBUTE must be active and attribute_fields must yield a
            // non-null array.
            final String[] listOfAttributeFields = splunkArgs.getEventMngArgValue("attribute_fields", ",");
            if (listOfAttributeFields != null) {
                attributeFactorMetadata = new AttributeFactorMetaData(listOfAttributeFields);
            }
        }

        // check if Topology is active
        if (correlationEngArgs != null && !correlationEngArgs.isEmpty() && correlationEngArgs.containsKey("service_topology_enabled") &&
                correlationEngArgs.get("service_topology_enabled").equals("1")) {
            // Reached only when service_topology_enabled is exactly "1", so a value such as "true"
            // leaves topology disabled; the field list comes from ITSIServiceFields rather than
            // from the arguments.
            final String[] listOfTopologyFields = ITSIServiceFields.names();

            if(listOfTopologyFields != null) {
                topologyFactorMetadata = new ITSIServiceTopologyFactorMetaData(listOfTopologyFields);
            }
        }

        // check if Entity is active
        if (correlationEngArgs != null && !correlationEngArgs.isEmpty() && correlationEngArgs.containsKey("entity_factor_enabled") &&
                correlationEngArgs.get("entity_factor_enabled").equals("1")) {
            // Entity follows the topology rule, with the entity_factor_enabled flag and the field
            // names from ITSIEntityFields.
            final String[] listOfEntityFields = ITSIEntityFields.names();

            if(listOfEntityFields != null) {
                entityFactorMetadata = new EntityFactorMetaData(listOfEntityFields);
            }
        }
        // Disabled factors appear in this log as null, which shows which extractors this instance
        // will run.
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventMetaDataExtractor",
                "Status", "Initialized",
                "TextFactorMetadata", textFactorMetadata,
                "AttributeFactorMetadata", attributeFactorMetadata,
                "TopologyFactorMetadata", topologyFactorMetadata,
                "EntityFactorMetadata", entityFactorMetadata));
    }

    /**
     * @param eventMap input event of type map
     * @param retailAllFields flag to retain empty fields with ''
     * @return eventMetaData
     * @throws Exception
     */
    public EventMetaData extractMetadata(final Map<String, String> eventMap, boolean retailAllFields) throws Exception {
        EventMetaData eventMetaData;
        // metaData is reused, first for each factor's result and then for the debug logging after
        // the try block.
        MetaData metaData = null;


        // A null or empty event returns null rather than an empty EventMetaData.
        if (eventMap != null && !eventMap.isEmpty()) {
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Started",
                    "FunctionName", "extractMetadata",
                    "EventId", eventMap.get(EVENTID)));

            eventMetaData = new EventMetaData();
            try {
                // If the event has no event_id key, the id is set to null and extraction still
                // proceeds.
                eventMetaData.setEventId(eventMap.get(EVENTID));

                // if TextFactor is active then extract metadata
                if (textFactorMetadata != null) {
                    metaData = getTextFactorMetaData(eventMap, retailAllFields);
                    if (metaData != null) {
                        // A factor whose extractor returns null gets no entry, so absent keys mean
                        // either a disabled factor or no usable fields.
                        eventMetaData.addFactorMetaData(SupportedFactors.TEXT.toString(), metaData);
                    }
                }

                // if AttributeFactor is active then extract metadata
                if (attributeFactorMetadata != null) {
                    // Given attribute fields [severity, owner] and an event whose only match is
                    // severity="null", the attribute extractor returns null with retailAllFields
                    // false, so no ATTRIBUTE entry is added; with true it returns {severity: ""}.
                    metaData = getAttributeFactorMetaData(eventMap, retailAllFields);
                    if (metaData != null) {
                        eventMetaData.addFactorMetaData(SupportedFactors.ATTRIBUTE.toString(), metaData);
                    }
                }


                // if TopologyFactor is active then extract metadata
                if (topologyFactorMetadata != null) {
                    metaData = getTopologyFactorMetaData(eventMap);
                    if (metaData != null) {
                        eventMetaData.addFactorMetaData(SupportedFactors.TOPOLOGY.toString(), metaData);
                    }
                }

                // if EntityFactor is active then extract metadata
                if (entityFactorMetadata != null) {
                    metaData = getEntityFactorMetaData(eventMap);
                    if (metaData != null) {
                        eventMetaData.addFactorMetaData(SupportedFactors.ENTITY.toString(), metaData);
                    }
                }
            } catch (final Exception ex) {
                // Logs the full stack trace with the event id, then rethrows the same exception,
                // so the caller never receives a partly filled EventMetaData.
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                        "FunctionName", "extractMetadata",
                        "EventId", eventMap.get(EVENTID),
                        "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                throw ex;
            }

            // The debug output reads results back from eventMetaData and covers text, attribute
            // and entity, but not topology.
            metaData = eventMetaData.getFactorMetaData(SupportedFactors.TEXT.toString());
            if (metaData != null) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing",
                        "FunctionName", "extractMetadata",
                        "FunctionMessage", MessageFormat.format("SupportedFactors.TEXT - {0}.", metaData.getMetaData())));
            }

            metaData = eventMetaData.getFactorMetaData(SupportedFactors.ATTRIBUTE.toString());
            if (metaData != null) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing",
                        "FunctionName", "extractMetadata",
                        "FunctionMessage", MessageFormat.format("SupportedFactors.ATTRIBUTE - {0}", metaData.getMetaData())));
            }

            metaData = eventMetaData.getFactorMetaData(SupportedFactors.ENTITY.toString());
            if (metaData != null) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing",
                        "FunctionName", "extractMetadata",
                        "FunctionMessage", MessageFormat.format("SupportedFactors.ENTITY - {0}", metaData.getMetaData())));
            }


            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed",
                    "FunctionName", "extractMetadata",
                    "EventId", eventMap.get(EVENTID),
                    "SmartMode", "EventsMetadataExtracted",
                    "EventMetaData", eventMetaData));

            return eventMetaData;
        }

        // Returned only for a null or empty event map.
        return null;
    }

    /**
     * @param eventMap input event of type Map
     * @param retailAllFields flag to retain empty fields with ''
     * @return textFactorMetaData
     * @throws Exception
     */
    private MetaData getTextFactorMetaData(final Map<String, String> eventMap, boolean retailAllFields) throws Exception {
        // Called only when textFactorMetadata is non-null, so the field is never dereferenced
        // while null.
        return textFactorMetadata.extractFactorMetaData(eventMap, retailAllFields);
    }

    /**
     * @param eventMap input event of type Map
     * @param retailAllFields flag to retain empty fields with ''
     * @return attributeFactorMetaData
     * @throws Exception
     */
    private MetaData getAttributeFactorMetaData(final Map<String, String> eventMap, boolean retailAllFields) throws Exception {
        // Called only when attributeFactorMetadata is non-null; it may return null when none of
        // the configured fields holds a usable value.
        return attributeFactorMetadata.extractFactorMetaData(eventMap, retailAllFields);
    }

    /**
     * @param eventMap input event of type Map
     * @return topologyFactorMetaData
     * @throws Exception
     */
    private MetaData getTopologyFactorMetaData(final Map<String, String> eventMap) throws Exception {
        // Called only when topology is enabled; the single-argument call means empty values are
        // never kept for this factor.
        return topologyFactorMetadata.extractFactorMetaData(eventMap);
    }

    /**
     * @param eventMap input event of type Map
     * @return entityFactorMetaData
     * @throws Exception
     */
    private MetaData getEntityFactorMetaData(final Map<String, String> eventMap) throws Exception {
        // Called only when entity is enabled; as with topology, no retailAllFields flag reaches
        // this extractor.
        return entityFactorMetadata.extractFactorMetaData(eventMap);
    }

}
