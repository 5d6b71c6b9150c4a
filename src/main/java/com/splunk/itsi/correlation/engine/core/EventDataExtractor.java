/*
 * Pekko actor that turns incoming event maps for one policy into EventInfo messages and forwards
 * them to a child ServiceCorrelator actor. The constructor validates its inputs, creates that
 * child, derives the active factors and factor-field arguments from the policy, and opens a Splunk
 * service connection. For break-group or ticketing events, handleEvent first enriches the event
 * map in place from a search over the group index, then extracts factor metadata, builds the
 * EventInfo and sends it. Policy messages rebuild the derived state (dynamic fields, active
 * factors, args, extractor) in dependency order and are then forwarded; pulses are forwarded
 * unchanged. Pekko hands an actor one message at a time, so these fields are changed without
 * locking.
 */
package com.splunk.itsi.correlation.engine.core;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.itsi.commons.pagination.Paginator;
import com.splunk.itsi.commons.pagination.PaginatorImplWithOffset;
import com.splunk.itsi.correlation.engine.common.EventMetaDataExtractor;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.metadata.EventMetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.event.management.sdk.SplunkSearchPageFetcher;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.TaskManager;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.FactorField;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.EventManagementArg;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

/**
 * Purpose: extracts metadata from incoming events and forwards them to the service correlator.
 **/
public class EventDataExtractor extends AbstractActor {

    //Instance Variables
    private final Logger LOGGER = LogManager.getLogger(this);
    /**
     * Child actor that receives EventInfo, policy and pulse messages. It is null when the initial
     * policy carried no data, and every send checks for that before telling it.
     */
    private ActorRef serviceCorrelator;
    /**
     * Built from args and activeFactors, so it is replaced whenever either of them changes on a
     * policy message.
     */
    private EventMetaDataExtractor eventMetaDataExtractor;
    /**
     * Factor names whose policy weight is above zero, or every supported factor when the policy
     * defines no weight list at all.
     */
    private ArrayList<String> activeFactors;
    /**
     * Wraps text_fields, attribute_fields and the "1"/"0" topology and entity flags. It is null
     * when the policy lacks data or factor fields, and updateAceServiceEntityDetails then returns
     * early.
     */
    private EventManagementArg args;
    /**
     * Starts empty and is filled only when a policy message arrives. Names may repeat, which does
     * no harm because createEventInfoMessage writes them into a map.
     */
    private List<String> dynamicFields; //used to hold the names of fields which contain dynamic values.
    /**
     * Short random id added to each log line so that lines from different actor instances can be
     * told apart.
     */
    private String actorInstanceId = LogHelper.generateRandomId(4);
    /**
     * Connection used by the enrichment search. It stays null if setup throws in the constructor,
     * because that failure is logged and not rethrown.
     */
    private Service service;
    /**
     * Latest accepted policy. Its key and title label the log lines, and policy messages replace
     * it.
     */
    private PolicyMessage policyMessage;
    /**
     * Computed once from static RulesEngineSearch flags. It is put into the logging ThreadContext
     * again on each message because handlers may run on a different dispatcher thread than the
     * constructor.
     */
    private String threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);


    /**
     * Walks the chain without dereferencing null, so log calls can use it before the field is
     * assigned or when the policy has no data. It returns null in those cases.
     */
    public String getPolicyKey() {
        return policyMessage == null ? null : policyMessage.getData() == null ? null : policyMessage.getData().get_key();
    }

    /**
     * Same null-tolerant chain as getPolicyKey, returning the title instead of the key.
     */
    public String getPolicyTitle() {
        return policyMessage == null ? null : policyMessage.getData() == null ? null : policyMessage.getData().getTitle();
    }

    /**
     * Constructor - validates the metadata and default policy, and sets up the service correlator and splunkd service.
     */
    public EventDataExtractor(MetaDataMessage metaData, PolicyMessage policyMessage, CommonUtils.EventActionUtils eventActionUtils, List<GroupInfo> groupInfos) throws MalformedURLException {
        // Set before the first log call so that even the constructor's start and error lines carry
        // the component tag.
        ThreadContext.put("component", this.threadContextComponentName);
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                "FunctionName", "EventDataExtractorInitialization",
                "Status", "Started"));

        /** Ensure metadata is not null **/
        if (metaData == null || metaData.getData() == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "EventDataExtractor",
                    "ErrorMessage", "MetaDataMessage instance required to initialize this policy executor."));
            // Throwing from the constructor fails actor creation, so no instance runs without
            // settings.
            throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
        }

        /** Ensure default policy is not null **/
        if (policyMessage == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "EventDataExtractor",
                    "ErrorMessage", "Default policy required to initialize Smart Mode actor."));
            throw new IllegalArgumentException("Failed to initialize Smart Mode actor because of invalid default message.");
        }

        // Uses the constructor argument rather than the field, which is not assigned until later.
        // The child is created before the derived state, but it does not depend on that state.
        this.serviceCorrelator = getServiceCorrelator("itsi_service_correlator", metaData, policyMessage,
                eventActionUtils, groupInfos);

        /** Initialize active factors **/
        this.activeFactors = identifyActiveFactors(policyMessage);

        /** Extract event management actor eventMngArgs **/
        this.args = extractArgs(policyMessage);

        /** Create new instance of event metadata extractor **/
        this.eventMetaDataExtractor = new EventMetaDataExtractor(this.args, this.activeFactors);

        /** Initialize dynamic fields **/
        this.dynamicFields = new ArrayList<String>(1);

        /** Update  default policy **/
        this.policyMessage = policyMessage;

        // A failure here is logged and swallowed so the actor still starts. Enrichment searches
        // attempted later run inside a catch, so their failure only leaves events unenriched.
        try {
            Map<String, String> settings = metaData.getData();
            /** Initialize the splunkd service **/
            this.service = SplunkServiceUtils.getService(settings.get("splunkduri"), settings.get("session_key"), settings.get("username"), settings.get("app"));
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "FunctionName", "EventDataExtractor" ,
                    "FunctionStep", "SplunkdServiceInitialization",
                    "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
        }

        // Logged after the policy field is set, so the key and title appear in this line.
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                "PolicyId", getPolicyKey(),
                "PolicyTitle", getPolicyTitle(),
                "FunctionName", "EventDataExtractorInitialization",
                "Status", "Completed"));
    }

    /**
     * Create an instance of ServiceCorrelator message processors.
     */
    private ActorRef getServiceCorrelator(String name, MetaDataMessage metaData, PolicyMessage policyMessage, CommonUtils.EventActionUtils eventActionUtils,
                                          List<GroupInfo> groupInfos) {
        // The same policy object supplies the key used in the child's name.
        Policy policy = policyMessage.getData();

        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "getServiceCorrelator",
                    "FunctionMessage", "There is no valid policy."));
            // Returning null leaves serviceCorrelator unset. Handlers test it before each tell, so
            // events are processed but not forwarded.
            return null;
        }
        //name MUST be unique, hence append it with KEY.
        return getContext().actorOf(ServiceCorrelator.props(metaData, policyMessage, eventActionUtils, groupInfos), name + "-" + policy.get_key());
    }

    /**
     * An instance of actor configuration
     */
    public static Props props(MetaDataMessage metaData, PolicyMessage policyMessage, CommonUtils.EventActionUtils eventActionUtils,
                              List<GroupInfo> groupInfos) {
        // A Creator lets Pekko construct the actor itself, and build it again on restart, from the
        // captured arguments. Each construction re-runs the validation and creates a fresh child.
        return Props.create(EventDataExtractor.class, new Creator<EventDataExtractor>() {

            // Creator is Serializable, hence the explicit version id.
            private static final long serialVersionUID = 1L;

            @Override
            public EventDataExtractor create() throws MalformedURLException {
                return new EventDataExtractor(metaData, policyMessage, eventActionUtils, groupInfos);
            }
        });
    }

    /**
     * (non-Javadoc)
     *
     * @see org.apache.pekko.actor.AbstractActor#createReceive()
     */
    @Override
    public Receive createReceive() {
        // Each of the three typed handlers follows the same steps: tag the thread's log context,
        // log receipt, delegate, and log completion. Any exception is caught and logged, so it
        // does not reach the supervisor and the actor keeps its current state.
        return receiveBuilder()
                //Handle event
                .match(EventMessage.class, message -> {
                    try {

                        ThreadContext.put("component", this.threadContextComponentName);
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Received"));

                        // Errors thrown inside handleEvent end up in the catch below, so a bad
                        // event does not stop later events.
                        handleEvent(message);

                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Processed"));

                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                //Handle Policy Message.
                .match(PolicyMessage.class, message -> {
                    try {
                        ThreadContext.put("component", this.threadContextComponentName);
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Received"));

                        // A policy update that throws midway can leave some derived fields updated
                        // and others not; the catch only logs.
                        handlePolicyMessage(message);

                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Processed"));

                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })

                .match(PulseMessage.class, message -> {
                    try {
                        ThreadContext.put("component", this.threadContextComponentName);
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Received"));

                        // Pulses need no local handling, but they go through the same logging
                        // wrapper.
                        handlePulseMessage(message);

                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Processed"));

                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", getPolicyKey(),
                                "PolicyTitle", getPolicyTitle(),
                                "ActorMsg", message,
                                "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })

                //for unhandled messages.
                .matchAny(message -> {
                    // Tagged here too because this branch has no try block but still logs.
                    ThreadContext.put("component", this.threadContextComponentName);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                            "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(),
                            "ActorMsg", message,
                            "Status", "Received"));
                    LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed",
                            "aiId", this.actorInstanceId,
                            "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "PekkoMessageMatching",
                            "PekkoMessage", message));
                    // Passes the message to Pekko's unhandled processing, which reports it on the
                    // system event stream.
                    unhandled(message);
                }).build();
    }


    /**
     * Handle Event messages
     *
     * @param message
     */
    private void handleEvent(EventMessage message) throws Exception {

        // A null message, null data or null event map ends processing with only a log line;
        // nothing is sent to the correlator.
        if (null == message || message.getData() == null || message.getData().getEvent() == null) {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "Status", "FoundNull",
                    "FunctionName", "handleEvent",
                    "Status", "Failed",
                    "FunctionMessage", MessageFormat.format("EventMessage={0}/EventData/Event is null", message)));
            return;
        }


        // The map is modified in place by enrichment, so later steps and any other holder of this
        // map see the added keys.
        Map<String, String> event = message.getData().getEvent();

        // update entity details directly in event map, we are not storing these event values anywhere.
        boolean isBreakGroupEvent = event.containsKey("break_group_flag") &&  Boolean.parseBoolean(event.get("break_group_flag"));
        boolean isTicketingEvent = TicketSystemUtils.isTicketEvent(event);
        if (isBreakGroupEvent || isTicketingEvent){
            // Enrichment runs before metadata extraction so that the values written into the map
            // (entity, service and ACE fields) are visible both to the extractor and to
            // createEventInfoMessage.
            this.updateAceServiceEntityDetails(event, isBreakGroupEvent, isTicketingEvent);
        }

        /** Ensure any metadata is contained in the event **/
        EventMetaData eventMetaData = extractEventData(event);

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                "PolicyId", getPolicyKey(),
                "PolicyTitle", getPolicyTitle(),
                "FunctionName", "handleEvent",
                "Status", "Started",
                "EventId", event != null ? event.get("event_id") : null));


        /** Drop the event if no metadata is contained, and it's not a break group event (only break group events won't have meta data) **/
        if (null == eventMetaData & !isBreakGroupEvent) {
            // Break-group events continue even without metadata. createEventInfoMessage then takes
            // the id from the event's event_id and leaves the factor metadata unset.
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "handleEvent.extractEventData",
                    "FunctionMessage", MessageFormat.format("Event={0} does not contain any metadata, hence dropping this event.", event.get("event_id")),
                    "EventId", event.get("event_id")));

            // The dropped event is reported as unhandled, and nothing is sent to the correlator.
            unhandled(message);
            return;
        }

        // Built from the possibly enriched map, so looked-up entity_key, service_ids and similar
        // fields reach the correlator.
        EventInfo eventInfo = createEventInfoMessage(event, eventMetaData);

        if (isTicketingEvent){
            // Ticketing events also carry the whole event map wrapped in an Event. It is built
            // after enrichment, so the searched fields are included.
            eventInfo.setEvent(new Event(event));
        }

        /** Send the extracted message to meta data correlator **/
        if (null != this.serviceCorrelator) {
            // Sent with self as the sender, so any reply from the correlator comes back to this
            // actor.
            this.serviceCorrelator.tell(eventInfo, self());
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "PolicyId", getPolicyKey(),
                    "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handleEvent",
                    "Status", "Sent",
                    "ActorMsg", message,
                    "FromActor", self(),
                    "ToActor", this.serviceCorrelator));
        }

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                "PolicyId", getPolicyKey(),
                "PolicyTitle", getPolicyTitle(),
                "FunctionName", "handleEvent",
                "Status", "Completed",
                "EventId", event != null ? event.get("event_id") : null));
    }

    /**
     * Looks up the most recent entity and service values recorded for the event's group and writes
     * them into the event map. It then unpacks the ACE "name=value;;" lists into separate keys.
     * Any exception is logged and swallowed, so the caller continues with whatever was written
     * before the failure.
     */
    private void updateAceServiceEntityDetails(Map<String, String> event, boolean isBreakGroupEvent, boolean isTicketingEvent) {
        try{
            // args is null when extractArgs rejected the policy, and in that case neither the
            // search nor the ACE unpacking runs.
            if (this.args == null || this.args.getEventMngArgs() == null || event == null){
                // we already log error in the start while we set these values.
                LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                        "FunctionName", "updateAceServiceEntityDetails",
                        "FunctionStep", "ACE_SERVICE_ENTITY_RETRIEVAL",
                        "Status", "Failed",
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", event != null ? event.get("itsi_group_id") : null,
                        "ErrorMessage", "Event Management Args are null."));
                return;
            }

            Map<String, String> eventMngArgs = this.args.getEventMngArgs();
            // Compared with "1" because extractArgs stores these flags as "1" or "0" strings. A
            // missing key counts as false.
            boolean isSplitByService = eventMngArgs.containsKey("service_topology_enabled") && eventMngArgs.get("service_topology_enabled").equalsIgnoreCase("1");
            boolean isSplitByEntity = eventMngArgs.containsKey("entity_factor_enabled") && eventMngArgs.get("entity_factor_enabled").equalsIgnoreCase("1");

            // Break-group events run the search only when service or entity splitting is on, while
            // ticketing events always run it.
            if (isSplitByService || isSplitByEntity || isTicketingEvent){
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                        "FunctionName", "updateAceServiceEntityDetails",
                        "Status", "Started",
                        "EventId", event.get("event_id"),
                        "GroupId", event.get("itsi_group_id"),
                        "IsBreakingEvent", isBreakGroupEvent,
                        "IsTicketingEvent", isTicketingEvent,
                        "isSplitByService", isSplitByService,
                        "isSplitByEntity", isSplitByEntity));

                // A local map of job arguments. It shadows the args field only within this block.
                Map<String, String> args = new HashMap<String, String>();

                // The search covers the last 24 hours up to now, so group records older than that
                // are not found.
                args.put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
                args.put("earliest_time","-24h");
                args.put("latest_time", "now");

                String searchString;
                if (isTicketingEvent){
                    // The ticketing variant also fetches the ACE category and text values. stats
                    // latest(...) collapses the group's records into one row holding the newest
                    // value of each field. The group id goes through quoteSearchValue so that
                    // quotes inside it stay part of the value.
                    searchString = "search `itsi_event_management_group_index` itsi_group_id="+quoteSearchValue(event.get("itsi_group_id"))+
                            "| stats latest(entity_key) as entity_key\n" +
                            "  latest(entity_title) as entity_title\n" +
                            "  latest(entity_lookup_field) as entity_lookup_field\n" +
                            "  latest(itsi_service_ids) as itsi_service_ids\n" +
                            "  latest(serviceid) as serviceid\n" +
                            "  latest(itsi_group_ace_category_values) as itsi_group_ace_category_values\n" +
                            "  latest(itsi_group_ace_text_values) as itsi_group_ace_text_values";
                }else{
                    // Same search without the ACE value fields, because only ticketing events
                    // unpack those.
                    searchString = "search `itsi_event_management_group_index` itsi_group_id="+quoteSearchValue(event.get("itsi_group_id"))+
                            "| stats latest(entity_key) as entity_key\n" +
                            "  latest(entity_title) as entity_title\n" +
                            "  latest(entity_lookup_field) as entity_lookup_field\n" +
                            "  latest(itsi_service_ids) as itsi_service_ids\n" +
                            "  latest(serviceid) as serviceid";
                }

                Job job = SplunkServiceUtils.createSearchJob(this.service, searchString, args);
                // The SID is kept only for the log lines below.
                String sid = job.getSid();

                // Only the failed and done states are handled. A job that is in neither state when
                // checked leaves the event unchanged.
                if (job.isFailed()) {
                    LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                            "FunctionName", "RunSplunkSearch",
                            "SearchName", "ACE_SERVICE_ENTITY_RETRIEVAL",
                            "FunctionStep", "RunSplunkSearchJob",
                            "Status", "Failed",
                            "JobSID", sid,
                            "ResultsCount", job.getResultCount(),
                            "EventCount", job.getEventCount(),
                            "TTL", job.getTtl(),
                            "SearchDuration", job.getRunDuration(),
                            "EventId", event.get("event_id"),
                            "GroupId", event.get("itsi_group_id")));

                } else if (job.isDone()) {

                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                            "FunctionName", "RunSplunkSearch",
                            "SearchName", "ACE_SERVICE_ENTITY_RETRIEVAL",
                            "FunctionStep", "RunSplunkSearchJob",
                            "Status", "Completed",
                            "JobSID", sid,
                            "ResultsCount", job.getResultCount(),
                            "EventCount", job.getEventCount(),
                            "TTL", job.getTtl(),
                            "SearchDuration", job.getRunDuration(),
                            "PaginationPageSize", TaskManager.PAGE_SIZE,
                            "EventId", event.get("event_id"),
                            "GroupId", event.get("itsi_group_id")));
                    // The pager is sized from the job's result count and TaskManager.PAGE_SIZE.
                    // Only the first page is read below, since the stats search yields a single
                    // row.
                    Paginator<InputStream> splunkSearchPaginator = new PaginatorImplWithOffset<>(new SplunkSearchPageFetcher(job, null),
                            new PaginatorImplWithOffset.NumberOfEntries(job.getResultCount()),
                            new PaginatorImplWithOffset.PageSize(TaskManager.PAGE_SIZE));
                    /** Iterate the returned results, there should be only one event returned **/
                    if(splunkSearchPaginator.hasNext()) {
                        InputStream inputStream = splunkSearchPaginator.next();
                        // Reads the whole page into memory, and that call closes the stream.
                        List<Map<String, String>> events = getEvents(inputStream);

                        if (events.size() > 0) {

                            // Only the first row is used. A key missing from the row leaves any
                            // existing event value untouched.
                            Map<String, String> keyVal = events.get(0);
                            if (keyVal.containsKey("entity_key")) {
                                event.put("entity_key", keyVal.get("entity_key"));
                            }
                            if (keyVal.containsKey("entity_title")) {
                                event.put("entity_title", keyVal.get("entity_title"));
                            }
                            if (keyVal.containsKey("entity_lookup_field")) {
                                event.put("entity_lookup_field", keyVal.get("entity_lookup_field"));
                            }
                            if (keyVal.containsKey("itsi_service_ids")) {
                                // Stored under service_ids rather than itsi_service_ids, because
                                // that is the key createEventInfoMessage reads for setServiceIds.
                                event.put("service_ids", keyVal.get("itsi_service_ids"));
                            }
                            if (keyVal.containsKey("serviceid")) {
                                event.put("serviceid", keyVal.get("serviceid"));
                            }
                            if (isTicketingEvent){
                                if (keyVal.containsKey("itsi_group_ace_category_values")) {
                                    event.put("itsi_group_ace_category_values", keyVal.get("itsi_group_ace_category_values"));
                                }
                                if (keyVal.containsKey("itsi_group_ace_text_values")) {
                                    event.put("itsi_group_ace_text_values", keyVal.get("itsi_group_ace_text_values"));
                                }
                            }
                        }
                    }
                }
            }

            // We must have come through all services, entity, and ACE category value fields for ticket system event.
            // Split the values and store them with proper names
            // We always have ;; after each value so our delimiter is default

            if (event.containsKey("itsi_group_ace_category_values")) {
                // Runs even when the search was skipped, so ACE values that arrived on the event
                // are unpacked as well. For example "a=1;;b=2;;" splits to ["a=1","b=2"], since
                // String.split drops trailing empty strings, and puts a=1 and b=2 into the event.
                String[] catValues = event.get("itsi_group_ace_category_values").split(";;");
                extractAceServiceAndTextValues(catValues, event);
            }

            if (event.containsKey("itsi_group_ace_text_values")) {
                String[] textValues = event.get("itsi_group_ace_text_values").split(";;");
                // Runs after the category values, so a name present in both lists ends up with the
                // text list's value.
                extractAceServiceAndTextValues(textValues, event);
            }

        }catch (Exception e){
            // The event id and group id are logged null-tolerantly because the failure may have
            // happened at any step.
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "FunctionName", "updateAceServiceEntityDetails",
                    "FunctionStep", "ACE_SERVICE_ENTITY_RETRIEVAL",
                    "Status", "Failed",
                    "EventId", event != null ? event.get("event_id") : null,
                    "GroupId", event != null ? event.get("itsi_group_id") : null,
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
        }
    }

    // Wraps a value in double quotes for use in a search, escaping backslashes and quotes.
    private static String quoteSearchValue(String value) {
        // String.valueOf turns a null id into the text "null" rather than throwing.
        String text = String.valueOf(value);
        // Backslashes are escaped before quotes; the other order would double the backslashes just
        // added for the quotes. For example, a"b\c becomes "a\"b\\c".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Read the events from search job
    private List<Map<String, String>> getEvents(InputStream eventsContent) throws IOException {
        // Reads every result in the stream into memory; the stream is closed afterwards.
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        try {
            // Each com.splunk.Event returned by the reader is a map of field name to value, so
            // rows are added to the list directly.
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(eventsContent);
            com.splunk.Event nextEvent;
            while((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {
                events.add(nextEvent);
            }
        } finally {
            // Closed in finally so the stream is released even when parsing throws partway
            // through.
            eventsContent.close();
        }
        return events;
    }

    /**
     * Keeps only entries that split into exactly two parts on "=". For example "k=v" stores k→v,
     * "k=v=w" (three parts) is ignored, and "k=" is ignored because split drops the trailing empty
     * part. Existing keys with the same name are overwritten.
     */
    private void extractAceServiceAndTextValues(String[] values, Map<String, String> event){
        for (String value: values){
            if (!Strings.isNullOrEmpty(value)){
                String[] singleValues = value.split("=");
                if (singleValues.length == 2){
                    event.put(singleValues[0], singleValues[1]);
                }
            }
        }
    }

    private void handlePulseMessage(PulseMessage message) throws Exception {
        //Forward the pulse to service correlator;
        if (null != this.serviceCorrelator) {
            // The pulse is not inspected here; it is passed through only when the correlator
            // exists.
            this.serviceCorrelator.tell(message, self());
        }
    }

    /**
     * Extracts different metadata from a given event
     *
     * @param event
     * @return null if no metadata was extracted.
     * @throws Exception
     */
    private EventMetaData extractEventData(Map<String, String> event) throws Exception {
        // Runs the extractor built from the current args and active factors, so results change
        // after a policy message.
        EventMetaData eventMetaData = this.eventMetaDataExtractor.extractMetadata(event, true);

        // Metadata without any text or attribute content is treated as no metadata, so handleEvent
        // drops the event unless it is a break-group event.
        if (null != eventMetaData && !eventMetaData.containsEventContent()) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Invalid", "FunctionName", "extractMetadata",
                    "EventId", event != null ? event.get("event_id") : null,
                    "ErrorMessage", "TEXT & ATTRIBUTE factors are null"));
            return null;
        }
        return eventMetaData;
    }


    /**
     * Determines if the given factors are in use (weight is greater than zero)
     *
     * @param policyMessage
     */
    private ArrayList<String> identifyActiveFactors(PolicyMessage policyMessage) {
        ArrayList<String> activeFactors = new ArrayList<String>();

        // The all-factors default applies only when the policy or its weight list is absent.
        boolean isDefault = true;
        Policy policy = policyMessage.getData();

        // A non-null weight list turns the default off even when it is empty, and an empty list
        // then yields no active factors.
        if (policy != null && policy.getAce_factor_weights() != null) {
            isDefault = false;
        }

        if (isDefault) {
            //All factors are activated by default.
            activeFactors = new ArrayList<String>(Arrays.asList(SupportedFactors.names()));
        } else {
            //loop over all factors and add only the tokens with weights greater than zero
            List<FactorWeight> policyFactorWeights = policy.getAce_factor_weights();
            for (FactorWeight factorWeight : policyFactorWeights) {
                // Only strictly positive weights count, so zero and negative weights are excluded.
                // For example, weights text=0.5 and attribute=0 give [text].
                if (Double.compare(factorWeight.getFactorWeight(), 0) > 0) {
                    activeFactors.add(factorWeight.getFactorName());
                }
            }
        }

        return activeFactors;
    }

    /**
     * Extracts Event Management actor eventMngArgs from default Policy Message
     *
     * @param policyMessage
     * @return EventManagementArgs Object
     */
    private EventManagementArg extractArgs(PolicyMessage policyMessage) {
        // Returns null when the policy or its data is missing. Callers store the null, and the
        // extractor is built from it.
        if (null == policyMessage || null == policyMessage.getData()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "extractArgs.policyMessage.getData",
                    "ErrorMessage", MessageFormat.format("Unable to extract fields because Default policy/policy message={0} is not defined.", policyMessage)));
            return null;
        }

        Policy policy = policyMessage.getData();
        Map<String, String> factorFields = new HashMap<String, String>(4);

        //Comma separated field names collected per factor type.
        StringBuffer textFields = new StringBuffer();
        StringBuffer attributeFields = new StringBuffer();

        //extract fields from policy
        if (null == policy.getAce_factor_fields()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "extractArgs.getAce_factor_fields",
                    "ErrorMessage", "Default policy does not have the following ACE factor fields defined"));
            // A policy with no factor-field list also gets no topology or entity flags, because
            // this return comes before they are set.
            return null;
        }

        // Entries missing a type or a name are skipped. Types are matched case-insensitively
        // against the ATTRIBUTE and TEXT factor names, and other types are logged and ignored. For
        // example, ATTRIBUTE host, TEXT msg and attribute src give attribute_fields "host,src" and
        // text_fields "msg".
        for (FactorField factorField : policy.getAce_factor_fields()) {
            if (factorField.getField_type() == null || factorField.getField_name() == null) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "extractArgs.getField_type_name",
                        "ErrorMessage", MessageFormat.format("Either field type={0} or name={1} is not defined.", factorField.getField_type(), factorField.getField_name())));
                continue;
            }

            if (factorField.getField_type().equalsIgnoreCase(SupportedFactors.ATTRIBUTE.toString())) {
                // append returns the same buffer, so the assignment keeps the same object. Only
                // the first name is added without a leading comma.
                attributeFields = (attributeFields.length() == 0 ?
                        attributeFields.append(factorField.getField_name()) :
                        attributeFields.append("," + factorField.getField_name()));
            } else if (factorField.getField_type().equalsIgnoreCase(SupportedFactors.TEXT.toString())) {
                textFields = (textFields.length() == 0 ? textFields.append(factorField.getField_name()) : textFields.append("," + factorField.getField_name()));
            } else {
                LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Invalid", "FunctionName", "extractArgs.getField_type",
                        "FunctionMessage", MessageFormat.format("Invalid field type found: {0}={1}", factorField.getField_type(), factorField.getField_name())));
            }
        }

        //if text mapping fields were found, add them to eventManagementArg
        if (textFields.length() != 0) {
            // The key is written only when at least one field was found, so a missing field list
            // leaves the key absent rather than empty.
            factorFields.put("text_fields", textFields.toString());
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "extractArgs.factorFields.putTextFields",
                    "FunctionMessage", MessageFormat.format("Added the following text fields: {0}", textFields)));
        }

        //if attribute mapping fields were found, add them to eventManagementArg
        if (attributeFields.length() != 0) {
            factorFields.put("attribute_fields", attributeFields.toString());
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "extractArgs.factorFields.putAttributeFields",
                    "FunctionMessage", MessageFormat.format("Added the following attribute fields: {0}", attributeFields)));
        }

        // Each flag is written as "1" or "0" whichever way it goes; updateAceServiceEntityDetails
        // reads exactly these strings.
        if(policy.getService_topology_enabled()){
            factorFields.put("service_topology_enabled", "1");
        }else{
            factorFields.put("service_topology_enabled", "0");
        }

        if(policy.getEntity_factor_enabled()){
            factorFields.put("entity_factor_enabled", "1");
        }else{
            factorFields.put("entity_factor_enabled", "0");
        }

        // Passes the four-entry map as the args read by the metadata extractor and by enrichment.
        return new EventManagementArg(factorFields);
    }


    /**
     * Creates an event information message.
     *
     * @param event
     * @param eventMetaData
     */
    private EventInfo createEventInfoMessage(Map<String, String> event, EventMetaData eventMetaData) {
        EventInfo eventInfo = new EventInfo();

        if (eventMetaData != null) {
            // The metadata id is preferred. The event_id fallback covers break-group events that
            // were let through without metadata.
            eventInfo.setEventId(eventMetaData.getEventId());

        } else {
            eventInfo.setEventId(event.get("event_id"));
        }

        eventInfo.setDescription(event.get("description"));
        eventInfo.setTitle(event.get("title"));

        if (eventMetaData != null) {
            // Left unset for metadata-less break-group events.
            eventInfo.setFactorMetaData(eventMetaData.getFactorMetaData());
        }

        eventInfo.setTime(event.get("_time"));
        eventInfo.setOwner(event.get("owner"));
        eventInfo.setSeverity(event.get("severity"));
        eventInfo.setStatus(event.get("status"));
        eventInfo.setItsiGroupId(event.get("itsi_group_id"));
        // Parsed the same way as in handleEvent, so the flag in the message agrees with the branch
        // taken there.
        boolean breakEvent = event.containsKey("break_group_flag") && Boolean.parseBoolean(event.get("break_group_flag"));
        eventInfo.setBreakGroupFlag(breakEvent);

        eventInfo.setAllServiceKpiIds(event.get("all_service_kpi_ids"));
        // May hold the value that enrichment copied from itsi_service_ids.
        eventInfo.setServiceIds(event.get("service_ids"));
        eventInfo.setServiceId(event.get("serviceid"));


        eventInfo.setIsEntityDefined(event.get("is_entity_defined"));
        eventInfo.setIsEntityInMaintenance(event.get("is_entity_in_maintenance"));

        eventInfo.setEventIdentifierHash(event.get("event_identifier_hash"));
        eventInfo.setEventIdentifierString(event.get("event_identifier_string"));
        eventInfo.setEventIdentifierFields(event.get("event_identifier_fields"));

        eventInfo.setEntityKey(event.get("entity_key"));
        eventInfo.setEntityTitle(event.get("entity_title"));
        eventInfo.setEntityLookupField(event.get("entity_lookup_field"));
        eventInfo.setSource(event.get("source"));
        eventInfo.setBidirectionalTicketing(event.get("bidirectional_ticketing"));
        eventInfo.setTicketSystem(event.get("ticket_system"));

        eventInfo.setDrilldownUri(event.get("drilldown_uri"));
        eventInfo.setDrilldownTitle(event.get("drilldown_title"));
        eventInfo.setDrilldownSearchTitle(event.get("drilldown_search_title"));
        eventInfo.setDrilldownSearchSearch(event.get("drilldown_search_search"));
        eventInfo.setDrilldownSearchLatestOffset(event.get("drilldown_search_latest_offset"));
        eventInfo.setDrilldownSearchEarliestOffset(event.get("drilldown_search_earliest_offset"));

        eventInfo.setInstruction(event.get("itsi_instruction"));

        // These six fields are already EventInfo properties, so dynamic fields with the same names
        // are skipped to avoid carrying them twice.
        List<String> declaredFields = new ArrayList<String>(7);
        declaredFields.add("description");
        declaredFields.add("title");
        declaredFields.add("_time");
        declaredFields.add("owner");
        declaredFields.add("severity");
        declaredFields.add("status");
        // For example, with dynamic fields [host, title, region] and an event holding host=web1
        // and title=x but no region, region is logged as missing, title is skipped as declared,
        // and the result is {host=web1}.
        if (this.dynamicFields != null && this.dynamicFields.size() > 0) {
            Map<String, String> fields = new HashMap<String, String>();
            for (String field : this.dynamicFields) {
                // we are ignoring null check here as it was done before.
                if (!event.containsKey(field)) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "createEventInfoMessage",
                            "FunctionMessage", MessageFormat.format("Field {0} is not contained in the  event {1}", field, event.get("event_id")),
                            "EventId", event.get("event_id")));
                    continue;
                }

                //We should not add any field that present in event info message.
                if (declaredFields.contains(field)) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "createEventInfoMessage",
                            "FunctionMessage", MessageFormat.format("Field {0} already exists as EventInfo declared field.", field)));
                    continue;
                }

                fields.put(field, event.get(field));
            }

            //update the eventInfo with list of fields.
            if (fields.size() > 0) {
                // Set only when at least one field was found; otherwise EventInfo keeps whatever
                // it holds by default.
                eventInfo.setDynamicFields(fields);
            }
        }

        return eventInfo;
    }

    //adds the dynamic field names referenced by the given value.
    private void updateDynamicFields(String fieldHoldDynamicFields) {

        // A policy value that is null adds nothing.
        if (fieldHoldDynamicFields == null) {
            return;
        }
        List<String> temp = com.splunk.itsi.utils.CommonUtils.getDynamicFieldNames(fieldHoldDynamicFields);

        if (temp != null && temp.size() > 0) {
            this.dynamicFields.addAll(temp);
            // addAll has already copied the elements into dynamicFields, so clearing temp
            // afterwards does not affect the collected names.
            temp.clear();
        }
    }

    /**
     * Collects the field names referenced by the group description, assignee, severity, status,
     * title and instruction values, then adds each split-by field name.
     */
    private void updateDynamicFieldNameFromGroupInformation(Policy policy) {

        //This can be description, severity, owner, instruction
        //$$title$$
        updateDynamicFields(policy.getAce_group_description());
        updateDynamicFields(policy.getAce_group_assignee());
        updateDynamicFields(policy.getAce_group_severity());
        updateDynamicFields(policy.getAce_group_status());
        updateDynamicFields(policy.getAce_group_title());
        updateDynamicFields(policy.getAce_group_instruction());

        String splitBy = policy.getAce_split_by_field();
        //comma separated fields.
        if (null != splitBy && 0 != splitBy.length()) {
            // For example "host,,source" yields host and source, and the empty piece is skipped.
            // Names are not trimmed, so " source" keeps its leading space.
            String[] fields = splitBy.split(",");
            for (String field : fields) {
                if (null == field || (0 == field.length())) {
                    continue;
                }
                LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "updateDynamicFieldNameFromGroupInformation",
                        "FunctionMessage", MessageFormat.format("Adding Split By field {0} to event info.", field)));
                // A split-by field is added even if a template already referenced it; the
                // duplicate collapses in createEventInfoMessage's map.
                dynamicFields.add(field);
            }
        }
    }

    /**
     * Handles the updated/deleted default policy notifications.
     *
     * @param message
     */
    private void handlePolicyMessage(PolicyMessage message) {
        // A message without data is logged at debug level and passed to unhandled, and the current
        // state stays as it was.
        if (null != message && null != message.getData()) {
            // The order matters: dynamic fields and the policy first, then factors and args, and
            // the extractor last because it is built from both.
            updateDynamicFields(message.getData());
            this.policyMessage = message;
            this.activeFactors = identifyActiveFactors(this.policyMessage);
            this.args = extractArgs(this.policyMessage);
            this.eventMetaDataExtractor = new EventMetaDataExtractor(this.args, this.activeFactors);

            //Forward this to service correlator.
            if (null != this.serviceCorrelator) {
                // Forwarded only after local state is updated, so events processed after this
                // message use the new policy on both actors.
                this.serviceCorrelator.tell(message, self());
            }
        } else {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "handlePolicyMessage",
                    "FunctionMessage", "Not a valid policy message."));
            unhandled(message);
        }
    }


    /**
     * Handles dynamic fields population / updating
     *
     * @param policy
     */
    private void updateDynamicFields(Policy policy) {
        // Cleared rather than appended to so that fields from a previous policy do not linger.
        if (this.dynamicFields != null) {
            this.dynamicFields.clear();
        } else {
            dynamicFields = new ArrayList<String>(0);
        }

        updateDynamicFieldNameFromGroupInformation(policy);
    }

}
