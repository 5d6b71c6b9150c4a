/*
 * Groups a batch of events into per-service and per-entity buckets and runs the correlation
 * algorithm on each bucket to produce seed groups. The constructor reads the management arguments
 * once to decide which factors are active and whether topology and entity routing are on. Callers
 * first feed events through extractEventMetadata, which fills the shared bag and metadata maps.
 * They then call correlateEvents, which turns each bucket's bag into factor values, runs
 * EventCorrelationAlgo on it, and stamps the resulting groups with their service or entity.
 * Finally convertSeedGroupsToMap attaches the policy and serializes each group.
 */
package com.splunk.itsi.correlation.engine.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Throwables;
import com.splunk.itsi.correlation.engine.algorithm.EventCorrelationAlgo;
import com.splunk.itsi.correlation.engine.algorithm.Group;
import com.splunk.itsi.correlation.engine.common.EventMetaDataExtractor;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.EntityMetaData;
import com.splunk.itsi.correlation.engine.metadata.EventMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.correlation.engine.metadata.TopologyMetaData;
import com.splunk.itsi.correlation.engine.utils.AttributeFactorValue;
import com.splunk.itsi.correlation.engine.utils.BagOfFactorValue;
import com.splunk.itsi.correlation.engine.utils.FactorValue;
import com.splunk.itsi.correlation.engine.utils.TextFactorValue;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.topology.common.Topology;
import com.splunk.itsi.topology.kvstore.ITSIServiceTemplate;
import com.splunk.itsi.utils.EventManagementArg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *         Batch Manager to handle Batch correlation of events with event's metadata
 *         of all active factors
 *
 */
public class BatchCorrelationManager {

    private static final Logger LOGGER = LogManager.getLogger(BatchCorrelationManager.class.getName());


    private EventMetaDataExtractor eventDataExtractor;
    /**
     * Keyed by service ID, or by the "DEFAULT" placeholder for events that reach neither a known
     * service nor an entity; each bag accumulates the text and attribute factor values of every
     * event routed to that key.
     */
    private HashMap<String, BagOfFactorValue> bagPerService;
    /**
     * Keyed by entity value taken from each event's entity metadata; filled only when entity
     * routing is enabled.
     */
    private HashMap<String, BagOfFactorValue> bagPerEntity;
    /**
     * Kept in step with bagPerService: both are written together in
     * extractEventMetadataPerService, so any key present in the bag map is also present here.
     */
    private HashMap<String, ArrayList<EventMetaData>> eventsMetadataPerService;
    /**
     * Kept in step with bagPerEntity in the same way, by extractEventMetadataPerEntity.
     */
    private HashMap<String, ArrayList<EventMetaData>> eventsMetadataPerEntity;
    /**
     * Filled only for service IDs that the topology manager resolved, and read back when labelling
     * seed groups; "DEFAULT" is never stored here.
     */
    private HashMap<String, String> serviceIdTitleMap;
    private EventManagementArg eventManagementArg;
    private String[] supportedFactors;
    private ArrayList<String> activeFactors; // Factors with a positive weight
                                                              // in the arguments.
    private TopologyManager topologyManager;
    private boolean entityFactor = false;
    /**
     * The same instance is set on every group in convertSeedGroupsToMap.
     */
    private Policy policy = null;

    /**
     * The order of steps matters: supportedFactors must be set before identifyActiveFactors reads
     * it, and activeFactors must exist before the extractor is built, because the extractor
     * receives that list.
     */
    public BatchCorrelationManager(EventManagementArg eventMgnArgs, MetaDataMessage metadata, Policy policy) throws Exception {
        bagPerService = new HashMap<>();
        bagPerEntity = new HashMap<>();
        eventsMetadataPerService = new HashMap<>();
        eventsMetadataPerEntity = new HashMap<>();
        serviceIdTitleMap = new HashMap<>();
        eventManagementArg = eventMgnArgs;
        supportedFactors = SupportedFactors.names();
        this.policy = policy;
        identifyActiveFactors();
        eventDataExtractor = new EventMetaDataExtractor(eventMgnArgs, activeFactors);
        // The feature flags are compared with the exact string "1", so values such as "true" or
        // "yes" leave the feature off; a null or empty argument map leaves both features off.
        if(eventMgnArgs != null && eventMgnArgs.getEventMngArgs() != null && !(eventMgnArgs.getEventMngArgs().isEmpty())) {
            if(eventMgnArgs.getEventMngArgs().containsKey("service_topology_enabled") &&
                    eventMgnArgs.getEventMngArgs().get("service_topology_enabled").equals("1")) {
                topologyManager = new ITSIServiceTopologyManager(metadata);
            }
            if(eventMgnArgs.getEventMngArgs().containsKey("entity_factor_enabled") &&
                    eventMgnArgs.getEventMngArgs().get("entity_factor_enabled").equals("1")) {
                entityFactor = true;
            }
        }
    }

    /**
     * 
     * Identify supported factors with a positive weight in the event management arguments
     * And stores it in activeFactors
     */
    private void identifyActiveFactors() {

        // Local list that shadows the field; it becomes the field's value only through
        // setActiveFactors at the end.
        ArrayList<String> activeFactors = new ArrayList<>(5);

        for (String factor : supportedFactors) {
            // A factor is active only when its name is a key in the argument map and its value
            // parses to a number strictly above zero; for example "0.5" activates it, while "0" or
            // "-2" do not. A non-numeric value makes parseDouble throw, which propagates out of
            // the constructor.
            if (eventManagementArg != null && eventManagementArg.getEventMngArgs() != null && !(eventManagementArg.getEventMngArgs().isEmpty())
                    && eventManagementArg.getEventMngArgs().containsKey(factor)
                    && Double.compare(Double.parseDouble(eventManagementArg.getEventMngArgs().get(factor)), 0) > 0) {
                activeFactors.add(factor);
            }
        }

        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing", new Object[]{"FunctionName", "identifyActiveFactors", "FunctionMessage", "Factors supported by correlation engine: " + activeFactors.toString()}));
        setActiveFactors(activeFactors);
    }

    /**
     * Extracts metadata from events and segregates it by factor.
     * 
     * @param events
     * @return false if more than half of the events failed, true otherwise
     */
    public boolean extractEventMetadata(List<Event> events) {
        // The size is captured up front because it is the base for the failure threshold checked
        // after the loop.
        int totalEventCount = events.size();
        int eventWithErrors = 0;

        // For Loop to extract metadata from batch of events
        for (Event event : events) {

            Map<String, String> eventMap = event.getEvent();
            try {
                EventMetaData eventMetaData = eventDataExtractor.extractMetadata(eventMap, false);
                // Events whose extraction returns null or has no content are skipped without being
                // counted as errors.
                if(eventMetaData != null && eventMetaData.containsEventContent()) {
                    segregateEventsByFactor(eventMetaData);
                }
            } catch (Exception e) {
                // The event ID is looked up only if the map exists, so the log line itself cannot
                // fail on a null event map.
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", new Object[]{"FunctionName", "extractEventMetadata", "ErrorMessage", Throwables.getStackTraceAsString(e), "CustomErrorMessage", "Error extracting metadata for event " + (eventMap != null ? eventMap.get("event_id") : null)}));
                eventWithErrors++;
            }
        }
        // Integer division sets the threshold: with 5 events, 5/2 is 2, so 3 failures return
        // false; with a single event the threshold is 0, so one failure is enough to return false.
        if(eventWithErrors > (totalEventCount/2)) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", new Object[]{"FunctionName", "extractEventMetadata", "CustomErrorMessage", "Error extracting event metadata from more than half of the events in a chunk, hence sending quit signal."}));
            return false;
        }
        return true;
    }

    /**
     * Routes an event by priority: to every known topology service if at least one exists,
     * otherwise to its entities when entity routing is on, otherwise to the "DEFAULT" bucket.
     * Exactly one of these three routes is taken per event.
     */
    private void segregateEventsByFactor(EventMetaData eventMetaData) throws Exception {

        // Topology is priority factor
        if(topologyManager != null) {
            MetaData topologyMetadata = eventMetaData.getFactorMetaData(SupportedFactors.TOPOLOGY.toString());
            if(topologyMetadata != null) {
                boolean foundValidService = segregateEventsPerService(topologyMetadata, eventMetaData);
                // Returning here keeps an event that matched a service out of the entity and
                // default buckets; an event whose services are all unknown falls through to the
                // entity check.
                if(foundValidService)
                    return;
            }
        }

        // Entity factor is second priority
        if(entityFactor) {
            MetaData entityMetadata = eventMetaData.getFactorMetaData(SupportedFactors.ENTITY.toString());
            if(entityMetadata != null) {
                // With entity metadata present, the event goes only to its entities and never to
                // "DEFAULT".
                segregateEventsPerEntity(entityMetadata, eventMetaData);
            } else {
                // Other factor defaulted to "DEFAULT" placeholder value
                extractEventMetadataPerService("DEFAULT", eventMetaData);
            }
        } else {
            // Other factor defaulted to "DEFAULT" placeholder value
            extractEventMetadataPerService("DEFAULT", eventMetaData);
        }

    }

    /**
     * Adds the event to every known service of its topology metadata.
     *
     * @return true if at least one service was found
     */
    private boolean segregateEventsPerService(MetaData topologyMetadata, EventMetaData eventMetaData) throws Exception {
        // The cast relies on the topology factor's metadata being a TopologyMetaData. The outer
        // map keys are not used; every service ID in every value set is looked up, and the event
        // is added to each one that resolves, so a single event can appear in several service
        // buckets.
        TopologyMetaData topologyData = (TopologyMetaData) topologyMetadata;
        boolean eventWithValidService = false;
        for(Map.Entry<String, Set<String >> service: topologyData.getMetaData().entrySet()) {

            for(String serviceID : service.getValue()) {
                ITSIServiceTemplate serviceTemplate = topologyManager.getITSIService(serviceID);
                if(serviceTemplate != null) {
                    // The title is cached here because only this path has the service template;
                    // getAllServiceSeedGroups reads it back later.
                    serviceIdTitleMap.put(serviceID, serviceTemplate.getTitle());
                    eventWithValidService = true;
                    extractEventMetadataPerService(serviceID, eventMetaData);
                }
            }
        }
        return eventWithValidService;
    }

    private void segregateEventsPerEntity(MetaData entityMetadata, EventMetaData eventMetaData) {
        // Only the map values are used as bucket keys; the event is added once per entry.
        EntityMetaData entityData = (EntityMetaData) entityMetadata;

        for(Map.Entry<String, String> entity : entityData.getMetaData().entrySet()) {
            extractEventMetadataPerEntity(entity.getValue(), eventMetaData);
        }
    }

    private void extractEventMetadataPerService (String service, EventMetaData eventMetaData) {
        // Get-or-create: addToBagOfWords returns the same bag it is given, so re-putting an
        // existing bag is harmless and is what stores a newly created one.
        BagOfFactorValue bagOfWords = bagPerService.get(service) == null ? new BagOfFactorValue() : bagPerService.get(service);
        bagOfWords = addToBagOfWords(eventMetaData, activeFactors, bagOfWords);
        bagPerService.put(service, bagOfWords);
        // The event list for the key grows alongside its bag, so the algorithm later sees exactly
        // the events whose values built that bag.
        ArrayList<EventMetaData> eventMetadataGroup = eventsMetadataPerService.get(service) == null ? new ArrayList<>() : eventsMetadataPerService.get(service);
        eventMetadataGroup.add(eventMetaData);
        eventsMetadataPerService.put(service, eventMetadataGroup);
    }

    private void extractEventMetadataPerEntity (String entity, EventMetaData eventMetaData) {
        // Same get-or-create pattern as the service path, applied to the entity maps.
        BagOfFactorValue bagOfWords = bagPerEntity.get(entity) == null ? new BagOfFactorValue() : bagPerEntity.get(entity);
        bagOfWords = addToBagOfWords(eventMetaData, activeFactors, bagOfWords);
        bagPerEntity.put(entity, bagOfWords);
        ArrayList<EventMetaData> eventMetadataGroup = eventsMetadataPerEntity.get(entity) == null ? new ArrayList<>() : eventsMetadataPerEntity.get(entity);
        eventMetadataGroup.add(eventMetaData);
        eventsMetadataPerEntity.put(entity, eventMetadataGroup);
    }

    /**
     * 
     * Creates bag Of Words object out of extracted meta data Of Event
     * 
     * @param eventMetaData meta data Of event
     * @param activeFactors active factors
     * @param bagOfWords object to hold factor value pair
     * @return updated bag of factor values
     */
    private BagOfFactorValue addToBagOfWords(EventMetaData eventMetaData, ArrayList<String> activeFactors,
            BagOfFactorValue bagOfWords) {
        // Only the text and attribute factors add values to the bag; other active factors, such as
        // topology or entity, shape routing only and are ignored here.
        for (String factor : activeFactors) {
            if (factor.equals(SupportedFactors.TEXT.toString())) {
                MetaData metadata = eventMetaData.getFactorMetaData(factor);
                if (metadata != null) {
                    TextMetaData textMetadata = (TextMetaData) metadata;
                    HashMap<String, String> textValues = textMetadata.getMetaData();
                    for (Map.Entry<String, String> text : textValues.entrySet()) {
                        bagOfWords.addTextFactorValue(text.getKey(), text.getValue());
                    }
                }
            }

            if (factor.equals(SupportedFactors.ATTRIBUTE.toString())) {
                MetaData metadata = eventMetaData.getFactorMetaData(factor);
                if (metadata != null) {
                    AttributeMetaData attributeMetadata = (AttributeMetaData) metadata;
                    HashMap<String, String> attributeValues = attributeMetadata.getMetaData();
                    for (Map.Entry<String, String> attribute : attributeValues.entrySet()) {
                        bagOfWords.addAttributeFactorValue(attribute.getKey(), attribute.getValue());
                    }
                }
            }
        }
        return bagOfWords;
    }

    /**
     * Correlate events use stored meta data of events for each
     * factor value pair present in bag of words
     *
     * @return seed groups of all services and entities
     */
    public ArrayList<Group> correlateEvents() throws Exception {

        // Service groups are added before entity groups; within each kind the order follows
        // HashMap iteration and is not fixed.
        ArrayList<Group> seedGroups = new ArrayList<>();

        HashMap<String, ArrayList<Group>> seedGroupsPerService = correlateEventsPerFactor(bagPerService, eventsMetadataPerService);
        HashMap<String, ArrayList<Group>> seedGroupsPerEntity = correlateEventsPerFactor(bagPerEntity, eventsMetadataPerEntity);

        ArrayList<Group> serviceSeedGroups = getAllServiceSeedGroups(seedGroupsPerService);
        ArrayList<Group> entitySeedGroups = getAllEntitySeedGroups(seedGroupsPerEntity);

        if(serviceSeedGroups != null && !serviceSeedGroups.isEmpty()) {
            seedGroups.addAll(serviceSeedGroups);
        }

        if(entitySeedGroups != null && !entitySeedGroups.isEmpty()) {
            seedGroups.addAll(entitySeedGroups);
        }

        return seedGroups;
    }

    private ArrayList<Group> getAllServiceSeedGroups(HashMap<String, ArrayList<Group>> seedGroupsPerService) throws Exception {
        ArrayList<Group> seedGroupsWithService = new ArrayList<>();
        for(Map.Entry<String, ArrayList<Group>> seedGroupPerService: seedGroupsPerService.entrySet()) {
            String serviceID = seedGroupPerService.getKey();
            ArrayList<Group> serviceSeedGroups = seedGroupPerService.getValue();
            // Keys other than "DEFAULT" come only from segregateEventsPerService, which always
            // stores a title first, so the lookup finds an entry for them.
            String serviceName = "DEFAULT";
            if(!(serviceID.equals("DEFAULT"))) {
                serviceName = serviceIdTitleMap.get(serviceID);
            }

            // Services from the topology get their title
            // For other factor default placeholder value is passed
            serviceSeedGroups = setServiceInfoToGroup(serviceID, serviceName, serviceSeedGroups);

            if(serviceSeedGroups != null && !serviceSeedGroups.isEmpty()) {
                seedGroupsWithService.addAll(serviceSeedGroups);
            }
        }

        return seedGroupsWithService;
    }

    private ArrayList<Group> getAllEntitySeedGroups(HashMap<String, ArrayList<Group>> seedGroupsPerEntity) {
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "Started", new Object[]{"FunctionName", "getAllEntitySeedGroups", "FunctionMessage", "Setting entity information to seed groups."}));
        ArrayList<Group> seedGroupsWithEntity = new ArrayList<>();
        for(Map.Entry<String, ArrayList<Group>> seedGroupPerEntity: seedGroupsPerEntity.entrySet()) {
            String entity = seedGroupPerEntity.getKey();
            ArrayList<Group> entitySeedGroups = seedGroupPerEntity.getValue();
            entitySeedGroups = setEntityInfoToGroup(entity, entitySeedGroups);
            if(entitySeedGroups != null && !entitySeedGroups.isEmpty()) {
                seedGroupsWithEntity.addAll(entitySeedGroups);
            }
        }

        return seedGroupsWithEntity;
    }

    private ArrayList<Group> setServiceInfoToGroup(String serviceId, String serviceName, ArrayList<Group> seedGroups) {
        // One Topology instance is shared by every seed group of this service.
        Topology topology = new Topology(serviceId, serviceName);
        if(seedGroups != null) {
            for(Group seedGroup: seedGroups) {
                seedGroup.setTopology(topology);
            }
        }
        return seedGroups;
    }

    /**
     * Every seed group from an entity bucket is tagged with that entity value; a null list is
     * passed back unchanged.
     */
    private ArrayList<Group> setEntityInfoToGroup(String entity, ArrayList<Group> seedGroups) {
        if(seedGroups != null) {
            for(Group seedGroup: seedGroups) {
                seedGroup.setEntity(entity);
            }
        }
        return seedGroups;
    }

    /**
     * Correlate events use stored meta data of events for each
     * factor value pair present in bag of words
     *
     * @return mapping of factor value to seedGroups
     */
    private HashMap<String, ArrayList<Group>> correlateEventsPerFactor(HashMap<String, BagOfFactorValue> bagPerFactor,
                                                                         HashMap<String, ArrayList<EventMetaData>> eventsMetadataPerFactor) throws Exception {

        // Iterates the bags rather than the metadata lists; because the two maps share keys, the
        // metadata lookup below finds a list for every bag.
        HashMap<String, ArrayList<Group>> seedGroupsPerFactor = new HashMap<>();
        for (Map.Entry<String, BagOfFactorValue> eachBagOfWords : bagPerFactor.entrySet()) {

            BagOfFactorValue bagOfWords = eachBagOfWords.getValue();
            String factorValue = eachBagOfWords.getKey();

            // Extract notable metadata for factor value
            ArrayList<EventMetaData> eventsMetadata = eventsMetadataPerFactor.get(eachBagOfWords.getKey());


            // Other has 'DEFAULT' value, this happens when events are not associated with any service or entities
            if(factorValue.equals("DEFAULT")) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "DefaultFactorValue", new Object[]{"FunctionName", "correlateEventsPerFactor", "FunctionMessage", "Determine seed group for events that are not associated with any service or entity factors."}));
            } else {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "NonDefaultFactorValue", new Object[]{"FunctionName", "correlateEventsPerFactor", "FunctionMessage", "Determine seed group for events associated with factor value: " + eachBagOfWords.getKey()}));
            }


            // Once all meta data are extracted, then run correlation algorithm to
            // determine seed groups
            ArrayList<Group> seedGroups = determineSeedGroups(bagOfWords, eventsMetadata);


            if (seedGroups != null && !seedGroups.isEmpty()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing", new Object[]{"FunctionName", "correlateEventsPerFactor", "FunctionMessage", "Identified " + seedGroups.size() + " seed groups for " + eachBagOfWords.getKey() + " factor value."}));
            }

            // The result is stored even when null or empty; getAllServiceSeedGroups and
            // getAllEntitySeedGroups filter such entries out.
            seedGroupsPerFactor.put(eachBagOfWords.getKey(), seedGroups);
        }

        return seedGroupsPerFactor;
    }

    /**
     * Determine seed group for each factor value
     * 
     * @param bag factor values of the events
     * @param eventsMetadata meta data of the events, used by the correlation
     *                                         algorithm
     * @return seed groups
     */
    private ArrayList<Group> determineSeedGroups(BagOfFactorValue bag, ArrayList<EventMetaData> eventsMetadata)
            throws Exception {

        // Flattens the bag so that each distinct key/value pair becomes one FactorValue, then runs
        // a fresh algorithm instance built from the same management arguments for this bucket
        // alone.
        ArrayList<FactorValue> bagOfWords = createBagOfFactorValues(bag.getBagOfText(), bag.getBagOfAttribute());
        EventCorrelationAlgo correlationAlgo = new EventCorrelationAlgo(eventManagementArg);
        return correlationAlgo.findGrouping(bagOfWords, eventsMetadata);
    }

    /**
     * This method will create list of FactorValues out text and attribute
     * factor value map available in BagOfFactorValue
     * 
     * @param bagOfText all text factor value in form of hashmap of hashset
     * @param bagOfAttribute all attribute factor value in form of hashmap of
     *        hashset
     */
    private ArrayList<FactorValue> createBagOfFactorValues(HashMap<String, HashSet<String>> bagOfText, HashMap<String, HashSet<String>> bagOfAttribute) {

        // Text values come first, then attribute values; within each, order follows HashMap and
        // HashSet iteration. For example, text {"title": {"disk", "cpu"}} plus attribute {"host":
        // {"h1"}} yields three entries: two TextFactorValues and one AttributeFactorValue.
        ArrayList<FactorValue> bagOfWords = new ArrayList<>();
        for (Map.Entry<String, HashSet<String>> text : bagOfText.entrySet()) {
            String textKey = text.getKey();
            HashSet<String> textValues = text.getValue();
            for (String value : textValues) {
                bagOfWords.add(new TextFactorValue(textKey, value));
            }
        }

        for (Map.Entry<String, HashSet<String>> attribute : bagOfAttribute.entrySet()) {
            String attributeKey = attribute.getKey();
            HashSet<String> attributeValues = attribute.getValue();
            for (String value : attributeValues) {
                bagOfWords.add(new AttributeFactorValue(attributeKey, value));
            }
        }

        return bagOfWords;
    }

    /**
     * Sets the policy on each seed group and converts it to a map
     *
     * @throws JsonProcessingException
     */
    public ArrayList<Map<String, Object>> convertSeedGroupsToMap(ArrayList<Group> seedGroups)
            throws JsonProcessingException {
        // Mutates each input group by setting the policy before converting it, so the policy is
        // already on the group when convertToMap runs; the output list keeps the input order.
        ArrayList<Map<String, Object>> seedGroupsMap = new ArrayList<>();
        for (Group seedGroup : seedGroups) {
            seedGroup.setPolicy(policy);
            Map<String, Object> seedGroupMap = seedGroup.convertToMap();
            seedGroupsMap.add(seedGroupMap);
        }

        return seedGroupsMap;
    }

    private void setActiveFactors(ArrayList<String> activeFactors) {
        this.activeFactors = activeFactors;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<String> getActiveFactors() {
        return activeFactors;
    }

    /**
     * Returns the live internal map; changes made by callers affect later correlation.
     */
    public HashMap<String, BagOfFactorValue> getBagPerService() {
        return bagPerService;
    }

    /**
     * Returns the live internal map, which holds the same keys as the service bag map.
     */
    public HashMap<String, ArrayList<EventMetaData>> getEventsMetadataPerService() {
        return eventsMetadataPerService;
    }

}
