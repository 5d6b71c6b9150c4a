package com.splunk.itsi.correlation.engine.core;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;

import com.splunk.itsi.correlation.engine.common.EventMetaDataExtractor;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.metadata.EventMetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.FactorField;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.EventManagementArg;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actor responsible to extract event meta data including text/attribute factors.
 * Once extracted, it will transform them into EventInfo and send to the serviceCorrelator
 * child actor.
 **/
public class EventDataExtractor extends UntypedActor {

    private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);

    private EventMetaDataExtractor eventMetaDataExtractor;

    private ActorRef serviceCorrelator;

    ArrayList<String> activeFactors;

    EventManagementArg args;

    private List<String> dynamicFields;

    public EventDataExtractor(final MetaDataMessage metaData,
                              PolicyMessage policyMessage)
            throws MalformedURLException {

        if (metaData == null || metaData.getData() == null) {
            LOGGER.error("Required MetaDataMessage instance to initialized this policy executor");
            throw new IllegalArgumentException(
                    "Failed to initialized actor because of invalid meta data");
        }
        if (policyMessage == null) {
            LOGGER.error("Default policy required to initialized ACE actor");
            throw new IllegalArgumentException(
                    "Failed to initialized ACE actor because of invalid default message");
        }
        /**
         * Service correlator child actor receives the extracted events and performs the grouping.
         **/
        serviceCorrelator = getServiceCorrelator("itsi_service_correlator", metaData,
                policyMessage);

        // Identify active event factors, user wants to use for matching events
        activeFactors = identifyActiveFactors(policyMessage);

        // Fields which have to be extracted from event, grouped by factor type
        args = extractArgs(policyMessage);

        /**
         * EventMetaDataExtractor is responsible to evaluate
         * text and attribute factor(based on arg) return same.
         **/
        eventMetaDataExtractor = new EventMetaDataExtractor(args, activeFactors);

        // Starts empty; dynamic fields are only filled when a PolicyMessage arrives, so events
        // before that carry no dynamic fields.
        dynamicFields = new ArrayList<String>(1);

    }

    private ActorRef getServiceCorrelator(String name, MetaDataMessage metaData,
                                          PolicyMessage policyMessage) {
        Policy policy = policyMessage.getData();
        if (null == policy) {
            LOGGER.error("There is no valid policy");
            return null;
        }

        // The child name includes the policy key, so two extractors under one parent with the same
        // key would clash on the name.
        return getContext().actorOf(ServiceCorrelator.props(metaData, policyMessage),
                name + "-" + policy.get_key());

    }

    public static Props props(final MetaDataMessage metaData, final PolicyMessage policyMessage) {
        return Props.create(new Creator<EventDataExtractor>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EventDataExtractor create() throws MalformedURLException {
                return new EventDataExtractor(metaData, policyMessage);
            }
        });
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof EventMessage) {
            handleEvent((EventMessage) message);
        } else if (message instanceof PolicyMessage) {
            handlePolicyMessage((PolicyMessage) message);
        } else if (message instanceof PulseMessage) {
            handlePulseMessage((PulseMessage) message);
        } else {
            unhandled(message);
        }
    }

    /**
     * This method is responsible to receive events in EventMessage and sends to service correlator actor to match/assign group.
     */
    private void handleEvent(EventMessage message) throws Exception {

        if (null == message || message.getData() == null || message.getData().getEvent() == null) {
            LOGGER.error("EventMessage={}/EventData/Event is null", message);
            return;
        }

        /**
         * Extracts attribute and text factors from event message.
         */
        Map<String, String> event = message.getData().getEvent();
        // Extracts metadata from event Map, if metadata is not found then drop event
        EventMetaData eventMetaData = extractEventData(event);

        // Events whose metadata is null or has no content are reported as unhandled and never
        // reach the correlator.
        if (null == eventMetaData) {
            LOGGER.warning("Event={} does not have any feature, hence dropping this event",
                    event.get("event_id"));
            unhandled(message);
            return;
        }

        // Extracts event required field from event message to create EventInfo message
        EventInfo eventInfo = createEventInfoMessage(event, eventMetaData);

        LOGGER.debug("Processing event id {} for grouping", eventInfo.getEventId());
        if (serviceCorrelator != null) {
            serviceCorrelator.tell(eventInfo, getSelf());
        }

        LOGGER.debug("Successfully processed event {} by adding it to group",
                eventInfo.getEventId());
    }

    private void handlePulseMessage(PulseMessage message) throws Exception {
        if (serviceCorrelator != null) {
            serviceCorrelator.tell(message, getSelf());
        }
    }

    /**
     * It extracts metadata factors from event using configured
     * factors fields, returns null if there is no metadata found
     * for configured fields.
     */
    private EventMetaData extractEventData(Map<String, String> event) throws Exception {

        // Extract metadata from event and create EventMetaData object
        EventMetaData eventMetaData = eventMetaDataExtractor.extractMetadata(event, true);

        // A null result from the extractor is passed through as null, so both cases drop the
        // event.
        if (null != eventMetaData && !eventMetaData.containsEventContent()) {
            return null;
        }
        return eventMetaData;
    }

    /**
     * It reads policy configuration and identifies itsi active factors. for ex: text, attribute
     */
    private ArrayList<String> identifyActiveFactors(PolicyMessage policyMessage) {
        ArrayList<String> activeFactors = new ArrayList<String>();
        boolean isDefault = true;
        Policy policy = policyMessage.getData();

        // With no factor weights, every supported factor is active; with weights, only factors
        // whose weight is above 0.0 are active, so an all-zero list leaves none.
        if (policy != null && policy.getAce_factor_weights() != null) {
            isDefault = false;
        }
        /**
         * If policy has no factor weights then all supported factors are active.
         **/
        if (isDefault) {
            activeFactors = new ArrayList<String>(Arrays.asList(SupportedFactors.names()));
        } else {
            List<FactorWeight> policyFactorWeights = policy.getAce_factor_weights();

            // active factors will be added which have weight assigned .
            for (FactorWeight factorWeight : policyFactorWeights) {
                // Double.compare treats NaN as greater than 0.0, so a NaN weight counts as active.
                if (Double.compare(factorWeight.getFactorWeight(), 0.0) > 0) {
                    activeFactors.add(factorWeight.getFactorName());
                }
            }

        }

        return activeFactors;
    }

    /**
     * EventManagementArg holds all fields information each type of factor have.
     * for ex:
     * ....
     * 'attribute_fields'=>'status,title ...',
     * 'text_fields'=> 'description,title...',
     * ...
     */
    private EventManagementArg extractArgs(PolicyMessage policyMessage) {

        if (null == policyMessage || null == policyMessage.getData()) {
            LOGGER.error(
                    "Default policy/policy message={} is not defined hence could not extracts fields",
                    policyMessage);
            return null;
        }

        Policy policy = policyMessage.getData();
        Map<String, String> factorFields = new HashMap<String, String>(4);

        StringBuffer textFields = new StringBuffer();
        StringBuffer attributeFields = new StringBuffer();

        if (null == policy.getAce_factor_fields()) {
            LOGGER.error("Default policy does not have factor fields defined={}",
                    policy.getAce_factor_fields());
            return null;
        }

        /**
         * Iterate through policy factor fields and collect each type of field
         * in the appropriate string buffer
         **/
        for (FactorField factorField : policy.getAce_factor_fields()) {

            if (factorField.getField_type() == null || factorField.getField_name() == null) {
                LOGGER.warning("Either field type={} or name={} is not defined",
                        factorField.getField_type(), factorField.getField_name());
                continue;

            }

            // Type matching ignores case, so "Text" and "TEXT" both count as text fields.
            if (factorField.getField_type().equalsIgnoreCase(SupportedFactors.ATTRIBUTE
                    .toString())) {
                // Builds a comma-separated list, e.g. fields title then status give
                // "title,status"; the comma goes in only after the first name.
                attributeFields = attributeFields.length() == 0 ? attributeFields.append(factorField
                        .getField_name()) : attributeFields.append("," + factorField
                        .getField_name());
            } /** checks field type **/
            else if (factorField.getField_type().equalsIgnoreCase(SupportedFactors.TEXT
                    .toString())) {
                textFields = textFields.length() == 0 ? textFields.append(factorField
                        .getField_name()) : textFields.append("," + factorField
                        .getField_name());
            } else {
                LOGGER.warning("Invalid field type is found {}={}", factorField.getField_type(),
                        factorField.getField_name());
            }
        }

        // Empty lists are left out of the map, not stored as empty strings.
        if (textFields.length() != 0) {
            // Insert listed text fields into arg
            factorFields.put("text_fields", textFields.toString());
            LOGGER.debug("Added text fields={}", textFields);
        }

        if (attributeFields.length() != 0) {
            // Insert listed attribute fields into arg.
            factorFields.put("attribute_fields", attributeFields.toString());
            LOGGER.debug("Added attribute fields={}", attributeFields);

        }

        // Written as "1" or "0" so the arg map holds only strings.
        if (policy.getService_topology_enabled()) {
            factorFields.put("service_topology_enabled", "1");
        } else {
            factorFields.put("service_topology_enabled", "0");

        }

        return new EventManagementArg(factorFields);

    }

    /**
     * It extracts fields from event and creates EventInfo instance. Fields extracts are
     * title, status, severity, description etc.
     */
    private EventInfo createEventInfoMessage(Map<String, String> event,
                                             EventMetaData eventMetaData) {
        EventInfo eventInfo = new EventInfo();

        eventInfo.setEventId(eventMetaData.getEventId());
        eventInfo.setDescription(event.get("description"));
        eventInfo.setTitle(event.get("title"));
        eventInfo.setFactorMetaData(eventMetaData.getFactorMetaData());

        eventInfo.setTime(event.get("_time"));
        eventInfo.setOwner(event.get("owner"));
        eventInfo.setSeverity(event.get("severity"));
        eventInfo.setStatus(event.get("status"));
        eventInfo.setItsiGroupId(event.get("itsi_group_id"));
        // for stripping group correlation if any group is cleared/moved back
        eventInfo.setBreakGroupFlag(event.containsKey("break_group_flag"));

        // add dynamic field into EventInfo instance if event does have same field else log it.
        List<String> declaredFields = new ArrayList<String>(7);
        declaredFields.add("description");
        declaredFields.add("title");
        declaredFields.add("_time");
        declaredFields.add("owner");
        declaredFields.add("severity");
        declaredFields.add("status");

        if (dynamicFields != null && dynamicFields.size() > 0) {
            Map<String, String> fields = new HashMap<String, String>();

            for (String field : dynamicFields) {
                // Missing fields are skipped and logged at info level for each event, so a field
                // absent from many events logs once per event.
                if (!event.containsKey(field)) {
                    LOGGER.info("Field {} does not contain in the event={}", field,
                            event.get("event_id"));
                    continue;
                }
                if (declaredFields.contains(field)) {
                    LOGGER.debug("{} already exist as EventInfo declared field", field);
                    continue;
                }
                fields.put(field, event.get(field));
            }

            // The map is set only when it has entries, so EventInfo keeps its own default when
            // nothing matched.
            if (fields != null && fields.size() > 0) {
                eventInfo.setDynamicFields(fields);
            }

        }
        return eventInfo;
    }

    private void updateDynamicFields(String fieldHoldDynamicFields) {
        if (fieldHoldDynamicFields == null) {
            return;
        }

        // Extracts dynamic field names referenced in the field content
        List<String> temp = CommonUtils.getDynamicFieldNames(fieldHoldDynamicFields);

        // Names are appended without deduplication, so a field used by several group settings
        // appears more than once.
        if (temp != null && temp.size() > 0) {
            dynamicFields.addAll(temp);
            // Clears the list returned by CommonUtils after its contents are copied.
            temp.clear();
        }

    }

    private void updateDynamicFieldNameFromGroupInformation(Policy policy) {
        // update with dynamic field (description, severity etc.) usage from policy group table
        updateDynamicFields(policy.getAce_group_description());
        updateDynamicFields(policy.getAce_group_assignee());
        updateDynamicFields(policy.getAce_group_severity());
        updateDynamicFields(policy.getAce_group_status());
        updateDynamicFields(policy.getAce_group_title());

        // split by field processing
        String splitBy = policy.getAce_split_by_field();
        if (null != splitBy && 0 != splitBy.length()) {
            // For example "host,,app" gives host and app; empty pieces are skipped, but
            // surrounding spaces are kept as they are.
            String[] fields = splitBy.split(",");
            for (String field : fields) {
                if (null == field || 0 == field.length()) {
                    continue;
                }
                LOGGER.debug("[SplitBy] Adding split by field={} into event info", field);
                dynamicFields.add(field);
            }

        }

    }

    /**
     * Updates the dynamic field names (from policy group information and
     * split by fields) and forwards the policy message to the service correlator.
     */
    private void handlePolicyMessage(PolicyMessage message) {
        // Invalid policies leave the current dynamic field list unchanged and are not forwarded.
        if (null == message || null == message.getData()) {
            LOGGER.debug("Not a valid policy message");
            unhandled(message);
            return;
        }
        // Updates policy related field name which will be used to get
        // correspond field value from each event for updating or dropping group
        updateDynamicFields(message.getData());
        if (serviceCorrelator != null) {
            serviceCorrelator.tell(message, getSelf());
        }
    }

    private void updateDynamicFields(Policy policy) {

        if (dynamicFields != null) {
            // The list is cleared rather than appended to, so fields from an earlier policy don't
            // carry over.
            dynamicFields.clear();
        } else {
            dynamicFields = new ArrayList<String>(0);
        }

        updateDynamicFieldNameFromGroupInformation(policy);
    }

}
