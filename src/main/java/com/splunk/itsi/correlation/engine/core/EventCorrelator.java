/*
 * Correlates incoming events into episode groups for one policy inside a Pekko actor. An ordinary
 * event goes to a router of EventMatcher actors, one message per seed and active template.
 * GroupSelection replies are counted down per event id. At zero, the winners, or a new active
 * template, pass to handleGroupCreation, which updates that template's GroupInfo, runs the
 * policy's actions and sends the event to an EventPusher router. Break-group and ticketing events
 * skip matching. Changed groups wait in groupsToUpdate until a plain pulse writes them to the KV
 * store, while policy messages swap the policy and can rebuild templates.
 */
package com.splunk.itsi.correlation.engine.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.splunk.Service;
import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.kvstore.KvStoreGroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.message.GroupEventInfo;
import com.splunk.itsi.correlation.engine.message.GroupSelection;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.EventPusherMessage;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.rule.engine.actors.ActorUtils;
import com.splunk.itsi.rule.engine.actors.EventPusher;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;
import com.splunk.itsi.rule.engine.kvstore.KvStoreGroup;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.GroupTemplateUtils;
import com.splunk.itsi.utils.PropertyLoader;
import com.splunk.itsi.utils.PropertyService;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.IllegalActorStateException;
import org.apache.pekko.actor.OneForOneStrategy;
import org.apache.pekko.actor.Props;
import org.apache.pekko.actor.SupervisorStrategy;
import org.apache.pekko.japi.Creator;

import scala.concurrent.duration.Duration;

/**
 * Provides the facility to find event groups an event belongs to.
 * 
 */
public class EventCorrelator extends AbstractActor {
	/**
	 * Lower and upper sizes of the resizable round-robin router of EventPusher actors built in
	 * preStart, read from properties with defaults 1 and 4.
	 */
	private static final int MIN_NUMBER_OF_EVENT_PUSHERS = PropertyLoader.<Integer>getProperty(
            "min_event_pusher_actors", 1);

    private static final int MAX_NUMBER_OF_EVENT_PUSHERS = PropertyLoader.<Integer>getProperty(
            "max_event_pusher_actors", 4);
    /**
     * Created per instance with this actor as the name source, so log lines carry the runtime
     * class name.
     */
    private final Logger LOGGER = LogManager.getLogger(this);
    /**
     * Connection settings. The constructor rejects a null message or null data, and reads the URI,
     * session key, user name and app entries of the data map to build the KV store clients, the
     * action helper and the service handle.
     */
    private final MetaDataMessage metaData;
    /**
     * Current policy, set in the constructor and replaced by every PolicyMessage with non-null
     * data. Its data is read on most paths for the split-by field, the rules and the policy id
     * stamped onto groups. getPolicyKey and getPolicyTitle return null when it or its data is
     * null.
     */
    private PolicyMessage policyMessage;
    /**
     * Template store. handlePolicyMessage reads templates by policy key through it, promotion in
     * processWinningGroups stores the promoted template, and lifespan checks delete expired seed
     * templates from it.
     */
    private KvStoreGroupTemplate kvstore;
    /**
     * Router of EventMatcher actors. handleEvent sends it one GroupEventInfo per template, and
     * each matcher replies to this actor with a GroupSelection.
     */
    private ActorRef eventMatcherRouter;
    /**
     * Lower and upper sizes of the matcher router, defaults 10 and 100.
     */
    private static final int MIN_NUMBER_OF_EVENT_MATCHERS = PropertyLoader.<Integer>getProperty(
            "min_event_matcher_actors", 10);

    private static final int MAX_NUMBER_OF_EVENT_MATCHERS = PropertyLoader.<Integer>getProperty(
            "max_event_matcher_actors", 100);

    /**
     * Seed templates by key. Events are scored against them with the seed flag set. A winning seed
     * outranks winning active templates in filterActiveGroups, and expired seeds are also removed
     * from the KV store.
     */
    private Map<String, GroupTemplate> seedGroupIdMap;
    /**
     * Seed list handed to the constructor, possibly null. preStart turns it into seedGroupIdMap,
     * and a policy update can replace it.
     */
    private List<GroupTemplate> seedGroupTemplates;
    /**
     * Active templates by key, built in memory from events that no template claimed. They move to
     * seedGroupIdMap on promotion, and are otherwise dropped after the active retention period
     * without touching the KV store.
     */
    private Map<String, GroupTemplate> activeGroupIdMap;
    /**
     * GroupInfo per template key, holding that template's episode groups. It is created in
     * preStart, filled from the constructor's groupInfos and by handleGroupCreation, and replaced
     * by an empty map on a policy update that brings new seeds.
     */
    private Map<String, GroupInfo> groupIdGroupInfoMap;
    /**
     * Weight per factor name, used as the sensitivity of factors built or merged for active
     * templates.
     */
    private Map<String, Double> factorWeights;
    /**
     * Number of templates the current ordinary event is sent to, seeds plus actives. It is set
     * just before handleEvent runs and recorded as that event's expected reply count.
     */
    private long groupSelectionCounter;
    /**
     * Last sender of an EventInfo, and the target of sendDoneMessage. It also receives the
     * acknowledgements sent after GroupSelection replies, even though those replies come from
     * matchers.
     */
    private ActorRef acknowledgeRequester;
    /**
     * Router of EventPusher actors that receives each serialized event from indexEventToGroup.
     */
    private ActorRef eventPusherRouter;

    /**
     * Seed template that active templates are measured against for promotion, picked by
     * getBaseLineSeedGroup. It is null when there are no seeds, and then checkActiveGroupPromotion
     * refuses every promotion.
     */
    private GroupTemplate baseLineTemplate;

    /**
     * Level limit used to choose the baseline, and the starting threshold of new active templates.
     * It defaults to 3 and is lowered to the baseline's level whenever that is smaller, so a
     * baseline at level 2 turns 3 into 2. No code raises it again.
     */
    private int activeGrouplevelThreshold =
            PropertyLoader.<Integer>getProperty("realtime_active_group_threshold", 3);

    /**
     * Smallest event count among the seeds at the baseline's level, computed by
     * getBaseLineSeedGroup. An active template needs at least this many events to be promoted.
     */
    private long activeGroupBaseLineEventCount;
    /**
     * Largest event count seen among active templates, used as the denominator of membership
     * strength. It only grows as templates are updated, and resetMaxCount recomputes it from the
     * remaining active templates after a promotion.
     */
    private long maxActiveEventCount;
    /**
     * Runs the notable event change, comment and execute actions. It is built from the settings
     * when the caller passes null.
     */
    private CommonUtils.EventActionUtils eventActionUtils;
    /**
     * Group store that handlePulseMessage writes the staged groups to.
     */
    private KvStoreGroup kvGroupStore;
    /**
     * Groups staged for the next KV store write, keyed by group id. Staging the same group twice
     * keeps one entry holding the latest object. handlePulseMessage drains it.
     */
    private Map<String, Group> groupsToUpdate;
    private ObjectMapper objectMapper;
    /**
     * Short random id tagged onto log lines to tell actor instances apart.
     */
    private String actorInstanceId;
    private Service service;
    /**
     * Reads configuration through the service handle. The constructor uses it once to load the
     * notable event status conf.
     */
    private PropertyService configService;
    /**
     * Parsed notable event status configuration. It stays null if loading failed.
     */
    private Map<String, Object> itsiNotableEventStatusMap;
    /**
     * Statuses that count as closing, derived from the status configuration, or an empty list when
     * loading failed. They decide whether a set of actions closes a group and whether a restored
     * group is marked inactive.
     */
    private ArrayList<String> closingStatuses;
    /**
     * Delay in milliseconds, default 1000, slept on the actor's thread before the actions of a
     * ticketing event run.
     */
    private static final long ACTION_EXECUTION_DELAY = PropertyLoader.getProperty(
            "action_execution_delay", 1000);
    /**
     * Groups handed over at construction. preStart stages them through updateGroupsInKVStore and
     * then indexes them by template id, after which the field is set to null if the list was
     * non-empty.
     */
    private List<GroupInfo> groupInfos;
    /**
     * Logging context value put into the Log4j ThreadContext by the constructor and by
     * createReceive.
     */
    private String threadContextComponentName;
    /**
     * Set to the expected reply count when an event is dispatched, decremented per GroupSelection
     * in createReceive, and removed once handleGroupSelection sees zero.
     */
    private Map<String, Long> processedGroupSelectionMessagesPerEventIdMap; // map containing the number of group selection messages per event id received from the event matchers
    /**
     * Each winning reply appends its template id here. The entry is consumed and removed when the
     * event's reply count reaches zero.
     */
    private Map<String, List<String>> winningGroupTemplatesPerEventIdMap; // winning group templates per event id
    /**
     * Passed to GroupTemplateUtils.getUpdatedSeedGroups when a policy update reloads templates.
     */
    private String factor; // Keep a reference to factor to access policy-factor map.
    /**
     * False until the first PolicyMessage has been handled, so that first message never reloads
     * templates, even when its state is UPDATED.
     */
    private boolean isUpdatePolicyEnabled = false;

    /**
     * Key of the current policy, or null when the message or its data is missing. Used in logs and
     * as the policy id of promoted templates.
     */
    public String getPolicyKey() {
        return policyMessage == null ? null
                : (policyMessage.getData() == null ? null : policyMessage.getData().get_key());
    }

    /**
     * Title of the current policy, or null when the message or its data is missing.
     */
    public String getPolicyTitle() {
        return policyMessage == null ? null
                : (policyMessage.getData() == null ? null : policyMessage.getData().getTitle());
    }

    /**
     * Constructor to EventCorrelator class.
     * 
     * @param metaData the metaData to set
     * @param policyMessage the policy message
     */
    public EventCorrelator(MetaDataMessage metaData, PolicyMessage policyMessage,
            ArrayList<GroupTemplate> seedTemplates, CommonUtils.EventActionUtils eventActionUtils,
            List<GroupInfo> groupInfos, String factor) throws MalformedURLException {
        // The constructor checks and stores its inputs, then builds the KV store clients, the
        // action helper and the closing statuses. A failure in any step other than the status
        // loading aborts creation with an exception. Routers and maps are left to preStart, which
        // runs once the actor context exists.
        this.actorInstanceId = LogHelper.generateRandomId(4);
        this.threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(
                RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview,
                RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
        // ThreadContext is per thread, so this tags only the log lines written on the thread
        // running the constructor.
        ThreadContext.put("component", this.threadContextComponentName);

        LOGGER.info((LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "FunctionName",
                "EventCorrelatorInitialization", "Status", "Started")));

        // Both the metadata and the policy message are required. The IllegalArgumentException
        // makes creation of the actor fail.
        if (metaData == null || metaData.getData() == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status", "Failed",
                    "FunctionName", "EventCorrelatorInitialization", "ErrorMessage",
                    "MetaDataMessage instance required to initialize this policy executor."));
            throw new IllegalArgumentException(
                    "Failed to initialize actor because of invalid metadata.");
        }

        this.metaData = metaData;
        this.policyMessage = policyMessage;

        if (this.policyMessage == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "ErrorMessage",
                    "PolicyMessage instance required to initialize this EventCorrelator."));
            throw new IllegalArgumentException(
                    "Failed to initialize EventCorrelator actor because of invalid PolicyMessage.");
        }

        // May be null. preStart then starts with an empty seed map, and the first event creates an
        // active template directly.
        this.seedGroupTemplates = seedTemplates;

        Map<String, String> settings = metaData.getData();
        // Both KV store clients use the owner nobody and the app SA-ITOA. A failure is logged with
        // its stack trace and turned into an IllegalArgumentException.
        try {
            this.kvstore = new KvStoreGroupTemplate(settings.get("splunkduri"),
                    settings.get("session_key"), "nobody", "SA-ITOA");

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "EventCorrelatorInitialization.KvStoreGroupTemplateInit", "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            throw new IllegalArgumentException(
                    "Failed to get HTTP token handler because of invalid metadata.");
        }

        // Same pattern for the group store that handlePulseMessage writes to.
        try {
            this.kvGroupStore = new KvStoreGroup(settings.get("splunkduri"),
                    settings.get("session_key"), "nobody", "SA-ITOA");

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "EventCorrelatorInitialization.KvStoreGroupInit", "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            throw new IllegalArgumentException(
                    "Failed to get HTTP token handler because of invalid metadata.");
        }

        this.eventActionUtils = eventActionUtils;
        this.groupInfos = groupInfos;

        // A helper supplied by the caller is kept. Otherwise one is built from the settings, and a
        // malformed URL is logged and rethrown as the constructor declares.
        try {
            if (eventActionUtils == null) {
                this.eventActionUtils =
                        new CommonUtils.EventActionUtils(settings.get("splunkduri"), settings.get("session_key"),
                                settings.get("username"), settings.get("app"));
            }
        } catch (MalformedURLException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "EventCorrelatorInitialization.EventActionUtilsInit", "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            throw e;
        }

        // A failure here is logged and not rethrown. The actor is still built, with
        // itsiNotableEventStatusMap left null and closingStatuses left empty, so later code that
        // reads closingStatuses finds no closing status.
        try {
            // Get the closing statuses.
            this.service = SplunkServiceUtils.getService(settings.get("splunkduri"),
                    settings.get("session_key"), settings.get("username"), settings.get("app"));
            this.configService = new PropertyService(service);

            // The conf text is parsed as JSON into a HashMap. The TypeReference keeps the generic
            // type for Jackson.
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            TypeReference<HashMap<String, Object>> typeRef =
                    new TypeReference<HashMap<String, Object>>() {};
            this.itsiNotableEventStatusMap =
                    mapper.readValue(configService.getConf(settings.get("app"), "itsi_notable_event_status"),
                            typeRef);

            this.closingStatuses = CommonUtils.getClosingStatuses(itsiNotableEventStatusMap);

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "EventCorrelatorInitialization.ClosingStatusInitialization", "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            this.closingStatuses = new ArrayList<String>();
        }

        // Both reply-tracking maps start empty; they are only filled once events start arriving.
        this.processedGroupSelectionMessagesPerEventIdMap = new HashMap<>();
        this.winningGroupTemplatesPerEventIdMap = new HashMap<>();
        this.factor = factor;

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "EventCorrelatorInitialization", "Factor", this.factor, "GroupInfos",
                this.groupInfos != null ? this.groupInfos.size() : null, "Status", "Completed"));
    }

    /**
     * Indexes the given groups by template id, a later group with the same id replacing an earlier
     * one. A null or empty list leaves both the map and the groupInfos field unchanged. preStart
     * calls this after updateGroupsInKVStore, which still needs the list.
     */
    private void initializeGroupIdGroupInfoMap(List<GroupInfo> groupInfos) {
        if (groupInfos != null && groupInfos.size() > 0) {
            for (GroupInfo groupInfo : groupInfos) {
                this.groupIdGroupInfoMap.put(groupInfo.getGroupTemplateId(), groupInfo);

                LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                        this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                        "EventCorrelator.initializeGroupIdGroupInfoMap", "Status", "Processing",
                        "TemplateId", groupInfo.getGroupTemplateId()));
            }

            // After initializing the GroupIdGroupInfoMap, set the objects to NULL so that we can GC them.
            this.groupInfos = null;
        }
    }

    /**
     * Builds the child routers and all in-memory state before the first message. The order
     * matters. The seed map must exist before getBaseLineSeedGroup reads it together with the
     * level limit. updateGroupsInKVStore must run before initializeGroupIdGroupInfoMap clears
     * groupInfos.
     */
    @Override
    public void preStart() throws Exception {
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "preStart",
                "FunctionMessage", "Setting up router holding pool of actors."));
        // A child that throws an Exception is restarted on its own, at most 5 times within one
        // minute. Beyond that limit the child is stopped.
        final SupervisorStrategy strategy = new OneForOneStrategy(5, Duration.create(1,
                TimeUnit.MINUTES), Collections.singletonList(Exception.class));

        // A random UUID suffix gives each router a distinct actor name. The matchers are created
        // without arguments, while the pushers below receive the metadata.
        this.eventMatcherRouter =
                ActorUtils.createResizableRoundRobinRouter(MIN_NUMBER_OF_EVENT_MATCHERS,
                        MAX_NUMBER_OF_EVENT_MATCHERS, "itsi_event_matcher_router-"
                                + UUID.randomUUID().toString(), strategy, this.getContext(), Props
                                .create(EventMatcher.class));

        this.eventPusherRouter =
                ActorUtils.createResizableRoundRobinRouter(MIN_NUMBER_OF_EVENT_PUSHERS,
                        MAX_NUMBER_OF_EVENT_PUSHERS, "itsi_event_pushers_router-"
                                + UUID.randomUUID().toString(), strategy, this.getContext(), Props
                                .create(EventPusher.class, this.metaData));

        // Created here rather than in the constructor. Later handlers that might see it before
        // this point check it for null.
        this.groupIdGroupInfoMap = new HashMap<>();

        // A null seed list yields an empty map, so the first event goes straight to a new active
        // template in handleEvent.
        if (this.seedGroupTemplates != null) {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status",
                    "Processing", "FunctionName", "preStart", "FunctionMessage",
                    "Initializing EventCorrelator actor with seed groups.", "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "NumberOfSeeds",
                    this.seedGroupTemplates.size()));

            this.seedGroupIdMap = mapSeedIdToSeedTemplate(this.seedGroupTemplates);
        } else {

            LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status",
                    "FoundNull",
                    "FunctionName",
                    "preStart",
                    "FunctionMessage",
                    "No seed group template available. Generating active episodes only for now."));

            this.seedGroupIdMap = new HashMap<String, GroupTemplate>();
        }

        this.groupsToUpdate = new HashMap<>();
        this.objectMapper = new ObjectMapper();
        this.objectMapper.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

        this.activeGroupIdMap = new HashMap<String, GroupTemplate>();
        this.maxActiveEventCount = 0;

        // Weights must exist before any active template is built. The baseline needs the seed map
        // above, and it also sets activeGroupBaseLineEventCount as a side effect.
        this.factorWeights = mapFactorToFactorWeight(this.policyMessage);
        this.baseLineTemplate = getBaseLineSeedGroup();

        // Lowers the level limit, and with it the threshold of new active templates, to the
        // baseline's level when that is smaller. Example: property 3 and a baseline at level 1
        // give 1.
        if (null != this.baseLineTemplate
                && this.activeGrouplevelThreshold > this.baseLineTemplate.getLevel()) {
            this.activeGrouplevelThreshold = this.baseLineTemplate.getLevel();
        }

        // A failure while staging restored groups is logged, and startup continues with whatever
        // was staged.
        try {
            updateGroupsInKVStore();
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "PolicyTitle",
                    getPolicyTitle(), "FunctionName", "preStart", "FunctionStep",
                    "UpdateGroupsInKVStore", "Status", "Failed", "ErrorMessage", e.getMessage(),
                    "StackTrace", Throwables.getStackTraceAsString(e)));
        }
        // Runs after the staging above, because this clears groupInfos once the list has been
        // indexed.
        initializeGroupIdGroupInfoMap(this.groupInfos);

        super.preStart();
    }

    /**
     * Keys each non-null template by its key, a later template with the same key replacing an
     * earlier one. A null list throws NullPointerException from the loop.
     */
    public HashMap<String, GroupTemplate> mapSeedIdToSeedTemplate(List<GroupTemplate> groupTemplates) {
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                "mapSeedIdToSeedTemplate"));

        HashMap<String, GroupTemplate> groupIdMap = new HashMap<String, GroupTemplate>();
        for (GroupTemplate group : groupTemplates) {
            if (group != null) {
                groupIdMap.put(group.get_key(), group);
            }
        }
        LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                "mapSeedIdToSeedTemplate"));
        return groupIdMap;
    }

    /**
     * Uses the policy's factor weight list whenever the policy has one; an empty list yields an
     * empty map. Otherwise each supported factor name is looked up as a property with default 0.5,
     * so with no properties set every factor weighs 0.5. In the list, a later entry with the same
     * factor name overrides an earlier one.
     */
    private HashMap<String, Double> mapFactorToFactorWeight(PolicyMessage policyMessage) {
        HashMap<String, Double> factorWeights = new HashMap<String, Double>();

        boolean isDefault = true;
        Policy policy = policyMessage.getData();
        if (policy != null && policy.getAce_factor_weights() != null) {
            isDefault = false;
        }

        if (isDefault) {
            for (String factor : SupportedFactors.names()) {
                double weight = PropertyLoader.<Double>getProperty(factor, 0.5);
                factorWeights.put(factor, weight);
            }
        } else {
            List<FactorWeight> policyFactorWeights = policy.getAce_factor_weights();
            for (FactorWeight factorWeight : policyFactorWeights) {
                factorWeights.put(factorWeight.getFactorName(), factorWeight.getFactorWeight());
            }
        }
        return factorWeights;
    }

    /**
     * Props factory for this actor. The Creator captures the arguments, so Pekko builds every
     * instance, restarts included, from the same inputs. Creator is serializable, hence the
     * serialVersionUID.
     */
    public static Props props(final MetaDataMessage metaData, final PolicyMessage defaultPolicy,
            final ArrayList<GroupTemplate> seedTemplates, final CommonUtils.EventActionUtils eventActionUtils,
            final List<GroupInfo> groupInfos, final String factor) {
        return Props.create(EventCorrelator.class, new Creator<EventCorrelator>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EventCorrelator create() throws MalformedURLException {
                return new EventCorrelator(metaData, defaultPolicy, seedTemplates, eventActionUtils, groupInfos, factor);
            }
        });

    }

    /**
     * Answers the last event sender with the string Done. It requires an EventInfo to have arrived
     * first, so that acknowledgeRequester is set.
     */
    private void sendDoneMessage() {
        // Acknowledge the message sender.
        this.acknowledgeRequester.tell("Done", this.getSelf());
    }

    /**
     * Builds the message behaviour once, so the ThreadContext put here tags only the thread that
     * builds it. Each handler logs its exceptions and does not rethrow them, so the actor keeps
     * running. Only the event and selection paths send Done acknowledgements.
     */
    @Override
    public Receive createReceive() {
        ThreadContext.put("component", this.threadContextComponentName);
        return receiveBuilder()
                .match(EventInfo.class, message -> {
                    // The sender is saved before processing. That way sendDoneMessage reaches it
                    // from the finally block and from early exits inside the handlers, even when
                    // processing throws.
                    try {
                        // Save the originating actor in order to acknowledge once we receive scoring results.
                        this.acknowledgeRequester = getSender();
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "EventId", message.getEventId(), "Status", "Received"));

                        this.handleEventMetaData(message);
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "EventId", message.getEventId(), "Status", "Processed"));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle",
                                this.getPolicyTitle(), "EventId", message.getEventId(), "Status",
                                "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    } finally {
                        sendDoneMessage();
                    }
                })
                .match(GroupSelection.class, message -> {
                    // Messages from individual EventMatchers (scoring of events, etc.)
                    try {
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "EventId", (message != null && message.getEventInfo() != null ? message.getEventInfo().getEventId() : null),
                                "TemplateId", (message != null ? message.getTemplateId() : null),
                                "isWinningGroupTemplate", (message != null && message.isWinner()),
                                "ActorMsg", message, "Status", "Received"));
                        // A reply without an event id is ignored but still acknowledged. The
                        // counter is decremented before handleGroupSelection so the last reply
                        // reads zero there: with five templates the counts go 4, 3, 2, 1, 0, and
                        // only the fifth reply completes the event. A reply for an id with no
                        // counter entry can still be recorded as a winner, but it cannot complete
                        // the event.
                        if (message != null && message.getEventInfo() != null && message.getEventInfo().getEventId() != null) {
                            String eventId = message.getEventInfo().getEventId();
                            // Decrease number of selection messages from this event
                            if (this.processedGroupSelectionMessagesPerEventIdMap.containsKey(eventId)) {
                                this.processedGroupSelectionMessagesPerEventIdMap.put(eventId,
                                        (this.processedGroupSelectionMessagesPerEventIdMap.get(eventId) - 1));
                            }

                            handleGroupSelection(message);
                        }
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "EventId", (message != null && message.getEventInfo() != null ? message.getEventInfo().getEventId() : null),
                                "TemplateId", (message != null ? message.getTemplateId() : null),
                                "ActorMsg", message, "Status", "Processed"));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "EventId", (message != null && message.getEventInfo() != null ? message.getEventInfo().getEventId() : null),
                                "TemplateId", (message != null ? message.getTemplateId() : null),
                                "ActorMsg", message, "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    } finally {
                        sendDoneMessage();
                    }
                })
                .match(PolicyMessage.class, message -> {
                    // Policy messages with null data are dropped, and no Done is sent for any
                    // policy message.
                    try {
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Received"));
                        if (message.getData() != null) {
                            handlePolicyMessage(message);
                        }
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Processed"));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                }).match(PulseMessage.class, message -> {
                    // A policy-check pulse re-runs time-based rules on existing groups. Any other
                    // pulse writes the staged groups to the KV store. Neither kind is
                    // acknowledged.
                    try {
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Received"));
                        if (message.isPolicyCheckPulse()) {
                            handlePolicyRulesCheck();
                        } else {
                            handlePulseMessage();
                        }
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Processed"));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId",
                                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                                "ActorMsg", message, "Status", "Failed",
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                }).matchAny(message -> {
                    // Unknown messages are logged and passed to unhandled, which publishes them on
                    // the actor system's event stream.
                    LOGGER.info(LogHelper.GenerateLogMessage(
                            "aiId", actorInstanceId,
                            "ActorMsg", message,
                            "Status", "Received"));
                    LOGGER.warn(LogHelper.GenerateLogMessage(
                            "Status", "Failed",
                            "FunctionName", "PekkoMessageMatching",
                            "PekkoMessage", message));
                    unhandled(message);
                })
                .build();
    }

    /**
     * For each template whose GroupInfo has events, gets the groups due for time-based processing
     * with each group's last event, and evaluates the policy against that event as if it arrived
     * now. Each such group is first staged as active. processPulseMessage may then stage it as
     * inactive, which replaces the entry because the key is the group id.
     */
    private void handlePolicyRulesCheck() throws Exception {
        if(null == this.groupIdGroupInfoMap) {
            return;
        }
        for (Entry<String, GroupInfo> entry : this.groupIdGroupInfoMap.entrySet()) {
            String groupTemplateId = entry.getKey();
            GroupInfo groupInfo = entry.getValue();

            // A GroupInfo with a count of zero or less has no events to re-evaluate.
            if (groupInfo.getCount() <= 0) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Skipped", "FunctionName",
                        "handlePolicyRulesCheck.groupInfo.getCount", "FunctionMessage",
                        MessageFormat.format(
                                "No GroupInfo events in episode for template {0} for policy {1}, so skipping pulse message.",
                                groupTemplateId, this.policyMessage.getData().getTitle()),
                        "TemplateId", groupTemplateId, "PolicyTitle",
                        this.policyMessage.getData().getTitle()));
                continue;
            }
            Map<Group, Map<String, String>> groups = groupInfo
                    .getGroupsForTimeBasedProcessing(this.policyMessage.getData());

            for (Entry<Group, Map<String, String>> groupLastEvent : groups.entrySet()) {
                Group group = groupLastEvent.getKey();
                // Groups without a stored last event are skipped. For the rest, the event's _time
                // is overwritten with the current time in whole seconds, so 12,345,678 ms becomes
                // "12345".
                Map<String, String> event = groupLastEvent.getValue();

                if (null == event) {
                    LOGGER.debug(
                            LogHelper.GenerateLogMessage(
                                    "Status",
                                    "FoundNull",
                                    "FunctionName",
                                    "handlePolicyRulesCheck.event",
                                    "FunctionMessage",
                                    MessageFormat
                                            .format("Could not get previous event from episode={0} of template={1} for policy={2}, hence skipping pulse message.",
                                                    group.getGroupId(), groupTemplateId,
                                                    this.policyMessage.getData().getTitle()),
                                    "GroupId", group.getGroupId(), "TemplateId", groupTemplateId,
                                    "PolicyTitle", this.policyMessage.getData().getTitle()));
                    continue;
                }

                // Set to current time since this is a pulse message.
                event.put("_time", String.valueOf(System.currentTimeMillis() / 1000L));

                LOGGER.debug(
                        LogHelper.GenerateLogMessage(
                                "Status",
                                "Processing",
                                "FunctionName",
                                "handlePolicyRulesCheck.addGroupToCreateUpdateList",
                                "FunctionMessage",
                                MessageFormat
                                        .format("Processing pulse message for episode={0} of template={1} for policy={2}.",
                                                group.getGroupId(), groupTemplateId,
                                                this.policyMessage.getData().getTitle()),
                                "GroupId", group.getGroupId(), "TemplateId", groupTemplateId,
                                "PolicyTitle", this.policyMessage.getData().getTitle()));
                /* Add the group into the groupsToUpdate list for processing on 
                 * the next time bucket regardless if we perform an action or not.
                 */
                this.addGroupToCreateUpdateList(group, true);

                processPulseMessage(event, this.policyMessage.getData(), group, groupInfo,
                        groupTemplateId);
            }
        }
    }

    /**
     * Writes all staged groups in one insertGroups call, and clears the staging map only after the
     * call returns. If the write throws, the groups stay staged for the next pulse.
     */
    private void handlePulseMessage() throws Exception {
        if (this.groupsToUpdate.size() > 0) {
            this.kvGroupStore.insertGroups(new ArrayList<Group>(this.groupsToUpdate.values()));
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName",
                    "handlePulseMessage.insertGroupsToKVStore", "FunctionMessage", MessageFormat
                            .format("Processing pulse message for for policy={0}.",
                                    this.getPolicyTitle()), "PolicyId", this.getPolicyKey(),
                    "PolicyTitle", this.getPolicyTitle(), "GroupsToBeUpdatedSize", this.groupsToUpdate.size()));
            this.groupsToUpdate.clear();
        }
    }
    
    /**
     * Runs the policy for one group on a pulse, passing true as the final flag to both decisions
     * where the event paths pass false. Breaking criteria on a group that still has events push a
     * closing event and stage the group inactive. Matched actions then run after the configured
     * delay against a group event built from the pulse event. Finally, met breaking criteria reset
     * the sub-group for that event.
     */
    private void processPulseMessage(Map<String, String> event, Policy policy, Group group,
            GroupInfo groupInfo, String groupTemplateId) throws Exception {
        boolean isBreakingCriteria = DecisionEngine.isAceMatchesBreakingCriteria(
                event, policy, group, true);
        
        Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(event,
                policy, group, true);
        // A group with no events gets no closing push, but is still reset below when the criteria
        // match.
        if (isBreakingCriteria && group.getEventNumber() > 0) {
            LOGGER.debug(LogHelper
                    .GenerateLogMessage(
                            "Status",
                            "GroupClosedByBreakEvent",
                            "FunctionName",
                            "processPulseMessage.isBreakingCriteriaAndEventCountGreaterthanZero",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Sending episode closing event for episode={0} of template={1}...",
                                            group.getGroupId(), groupTemplateId)),
                            "GroupId", group.getGroupId(), 
                            "TemplateId", groupTemplateId);
            
            // The flags mark the pushed event as a dummy last event that is not a ticket event.
            indexEventToGroup(group, event, true, true, false, getGroupDetails(groupTemplateId));
            // At this point add it in to the kvstore update list since we are going to update the kvstore with inactive events.
            addGroupToCreateUpdateList(group, false);
        }
        
        if (null != actions) {
            // The delay property is read on every call and slept on the actor thread, so every
            // other message waits that long; the default is 1000 ms.
            Thread.sleep(PropertyLoader.<Integer>getProperty("action_execution_delay", 1000));
            Map<String, String> groupEvent = HecUtils.createGroupEvent(group, event, policy, false, false);
            for (Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action, group, groupEvent);
            }
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                    "FunctionName", "processPulseMessage", "Status", "EventActionsDispatched",
                    "EventId", event.get("event_id"),
                    "GroupId", group.getGroupId(), "GroupStatus", (group != null ? group.getGroupStatus() : null),
                    "TemplateId", groupTemplateId, "DispatchedActionsCount", actions.size()));
            
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                    "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                    "FunctionName", "processPulseMessage", "Status", "GroupAddedToKVStoreUpdateList",
                    "EventId", event.get("event_id"),
                    "GroupId", group.getGroupId(), "GroupStatus", (group != null ? group.getGroupStatus() : null),
                    "TemplateId", groupTemplateId, "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
            
            // Staged inactive when the breaking criteria matched, otherwise staged as active.
            this.addGroupToCreateUpdateList(group, !isBreakingCriteria);
        }

        if(isBreakingCriteria) {
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status",
                    "MatchedBreakingCriteria",
                    "FunctionName",
                    "processPulseMessage.isBreakingCriteria",
                    "FunctionMessage",
                    MessageFormat.format(
                            "Policy={0} has met breaking criteria. Resetting episode={1} of template={2}.",
                            policy.getTitle(), group.getGroupId(), groupTemplateId),
                    "GroupId", group.getGroupId(), 
                    "TemplateId", groupTemplateId,
                    "PolicyTitle", policy.getTitle()));
            
            groupInfo.resetSubGroup(event, policy);
        }
    }

    /**
     * Resets every group when an episode field of the policy changed; the comparison needs the old
     * message, so it runs before replacement. For an UPDATED policy after the first message, it
     * reloads the policy's templates from the KV store and passes them, with this correlator's
     * factor, through GroupTemplateUtils. If any remain, it rebuilds seeds, weights and baseline,
     * discarding all active templates and GroupInfos. Load errors are logged and the new policy
     * stays in place.
     */
    private void handlePolicyMessage(PolicyMessage policyMessage) {
        if (this.isGroupInformationChanged(this.policyMessage, policyMessage)) {
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status",
                    "GroupStateChanged",
                    "FunctionName",
                    "handlePolicyMessage.isGroupInformationChanged.forceResetAllGroups",
                    "FunctionMessage",
                    "Episode information has changed, hence resetting episodes."));
            forceResetAllGroups(policyMessage.getData());
        }
        
        // Stored before the reload, so mapFactorToFactorWeight below reads the new policy's
        // weights.
        this.policyMessage = policyMessage;
        try {
            if (isUpdatePolicyEnabled && policyMessage.getPolicyState() == PolicyState.UPDATED) {
                List<GroupTemplate> seedGroupTemplates =
                        this.kvstore.retrieveGroupTemplateByPolicy(policyMessage.getData().get_key());

                if ((seedGroupTemplates != null) && (seedGroupTemplates.size() > 0)) {
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                            this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                            "FunctionName", "handlePolicyMessage", "Factor", this.factor,
                            "Status", "Started", "FunctionMessage", MessageFormat.format(
                                    "Complete list of seed groups {0} for the Policy.", 
                                    seedGroupTemplates)));
                    List<GroupTemplate> updatedSeedGroupTemplates =
                            GroupTemplateUtils.getUpdatedSeedGroups(seedGroupTemplates, this.factor);

                    if ((updatedSeedGroupTemplates != null) && (updatedSeedGroupTemplates.size() > 0)) {
                        this.seedGroupTemplates = updatedSeedGroupTemplates;
                        // Active templates and every GroupInfo are replaced by empty maps together
                        // with the old seeds, so existing episodes are no longer held in memory.
                        this.activeGroupIdMap = new HashMap<String, GroupTemplate>();
                        this.seedGroupIdMap = this.mapSeedIdToSeedTemplate(this.seedGroupTemplates);
                        this.groupIdGroupInfoMap = new HashMap<>();
                        this.factorWeights = this.mapFactorToFactorWeight(this.policyMessage);
                        this.baseLineTemplate = getBaseLineSeedGroup();

                        // As in preStart, the level limit can only fall here.
                        if (null != this.baseLineTemplate
                                && this.activeGrouplevelThreshold > this.baseLineTemplate.getLevel()) {
                            this.activeGrouplevelThreshold = this.baseLineTemplate.getLevel();
                        }

                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle",
                                this.getPolicyTitle(), "FunctionName", "handlePolicyMessage",
                                "Factor", this.factor, "Status", "Completed", "NumberOfSeeds",
                                this.seedGroupTemplates.size(), "FunctionMessage",
                                MessageFormat.format("Updated seed groups {0} for the event correlator.",
                                        updatedSeedGroupTemplates)));
                    } else {
                        LOGGER.warn(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId,
                                "PolicyId", this.getPolicyKey(), "PolicyTitle",
                                this.getPolicyTitle(), "FunctionName", "handlePolicyMessage",
                                "Factor", this.factor, "Status", "FoundEmpty", "ErrorMessage",
                                "No updated Seed Groups found for the event correlator."));
                    }
                } else {
                    LOGGER.warn(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                            this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                            "FunctionName", "handlePolicyMessage", "Factor", this.factor, "Status",
                            "FoundEmpty", "ErrorMessage",
                            "No updated Seed Groups found for the changed policy."));
                }

            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "handlePolicyMessage", "Status", "Failed", "Factor", this.factor,
                    "ErrorMessage",
                    "Failed to fetch & set updated Seed Groups for the policy change. Reason: "
                            + Throwables.getStackTraceAsString(e)));
        }

        // Enabled after the first message is handled, whatever the outcome.
        this.isUpdatePolicyEnabled = true;
    }
    
    /**
     * Reports a change when the old policy has a non-null title, description, severity, assignee,
     * status or instruction that differs from the new one. A field that was null before counts as
     * unchanged: old title null and new title "B" give false, old "A" and new "B" give true. Null
     * messages, null data or a DELETED new policy give false.
     */
    private boolean isGroupInformationChanged(PolicyMessage oldPolicyMessage, PolicyMessage newPolicyMessage) {
        if ((null == oldPolicyMessage) || (null == newPolicyMessage)) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status",
                    "FoundNull",
                    "FunctionName",
                    "isGroupInformationChanged",
                    "FunctionMessage",
                    "Old policy or new policy information is null. Cannot check episode state."));
            return false;
        }
        if (newPolicyMessage.getPolicyState() == PolicyState.DELETED) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status",
                    "Deleted",
                    "FunctionName",
                    "isGroupInformationChanged",
                    "FunctionMessage",
                    "Policy state is deleted. Cannot check episode information."));
            return false;
        }
        Policy oldPolicy = oldPolicyMessage.getData();
        Policy newPolicy = newPolicyMessage.getData();
        
        if ((null != oldPolicy) && (null != newPolicy)) {
            if ((oldPolicy.getAce_group_title() != null)
                    && !(oldPolicy.getAce_group_title().equals(newPolicy.getAce_group_title()))) {
                return true;
            }
            if ((oldPolicy.getAce_group_description() != null)
                    && !(oldPolicy.getAce_group_description().equals(newPolicy.getAce_group_description()))) {
                return true;
            }
            if ((oldPolicy.getAce_group_severity() != null)
                    && !(oldPolicy.getAce_group_severity().equals(newPolicy.getAce_group_severity()))) {
                return true;
            }
            if ((oldPolicy.getAce_group_assignee() != null)
                    && !(oldPolicy.getAce_group_assignee().equals(newPolicy.getAce_group_assignee()))) {
                return true;
            }
            if ((oldPolicy.getAce_group_status() != null)
                    && !(oldPolicy.getAce_group_status().equals(newPolicy.getAce_group_status()))) {
                return true;
            }
            if ((oldPolicy.getAce_group_instruction() != null)
                    && !(oldPolicy.getAce_group_instruction().equals(newPolicy.getAce_group_instruction()))) {
                return true;
            }
        } else {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status",
                    "FoundNull",
                    "FunctionName",
                    "isGroupInformationChanged",
                    "FunctionMessage",
                    "Old policy or new policy is null. Cannot check episode state."));
            return false;
        }
        return false;
    }

    /**
     * Resets every GroupInfo, treating the policy as split-by when its split-by field is non-null
     * and non-empty. A null map means preStart has not run yet.
     */
    private void forceResetAllGroups(Policy policy) {
        if(null == this.groupIdGroupInfoMap) {
            return;
        }
        String splitByField = policy.getAce_split_by_field();
        boolean splitByFlag = (splitByField != null && !splitByField.isEmpty());

        for (Entry<String, GroupInfo> entry : this.groupIdGroupInfoMap.entrySet()) {
            GroupInfo groupInfo = entry.getValue();
            groupInfo.reset(splitByFlag);
        }
    }
    
    /**
     * Routes one event. A break_group_flag equal to "true" closes the named group; the comparison
     * is case-sensitive, so "TRUE" is not a break. A ticketing event acts on its existing group.
     * Any other event goes through matching, after which expired templates are dropped, so expiry
     * is checked only when ordinary events arrive.
     */
    private void handleEventMetaData(EventInfo eventInfo) throws Exception {
        Map<String, String> event = eventInfo.convertToMap();

        // Treat the event as breaking event only if explicitly tagged.
        String breakGroupEvent = "false";
        if (event.containsKey("break_group_flag")) {
            breakGroupEvent = event.get("break_group_flag");
        }

        // Check whether this is a ticketing event.
        boolean ticketingEvent = TicketSystemUtils.isTicketEvent(event);
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "handleEventMetaData", "Status", "Started", "EventId", eventInfo.getEventId(),
                		"IsBreakingEvent", breakGroupEvent, "IsTicketingEvent", ticketingEvent,
                		"SeedGroupMapSize", this.seedGroupIdMap.size(), "ActiveGroupIdMapSize", this.activeGroupIdMap.size()));
        
        this.acknowledgeRequester = this.getSender();
        if (breakGroupEvent.equals("true")) {
            this.handleBreakGroupEvent(event);
        } else if (ticketingEvent) {
            this.handleTicketingEvent(eventInfo);
        } else {
            // Fixes the expected reply count before dispatch: two seeds and three active templates
            // give 5.
            this.groupSelectionCounter = this.seedGroupIdMap.size() + this.activeGroupIdMap.size();
            this.handleEvent(eventInfo);
            this.validateGroupTemplateLifeSpan();
        }
    }

    /**
     * Handles a ticketing event for an existing group found through itsi_group_id. The policy's
     * rules run against that group. If the resulting actions close it, the group's previous event
     * is pushed as its last event before the actions run. Afterwards the group is staged inactive
     * and its sub-group reset. The ticketing event itself is then pushed as a ticket event. Each
     * early exit sends Done.
     */
    private void handleTicketingEvent(EventInfo eventInfo) throws Exception {
        // The nested event map is used when the EventInfo carries one, otherwise the flattened map
        // from convertToMap.
        Map<String, String> event = eventInfo.getEvent() != null ? eventInfo
                .getEvent().getEvent() : eventInfo.convertToMap();

        String groupId = event.get("itsi_group_id");
        String eventId = event.get("event_id");
        
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "HandleTicketEvent", "Status", "Started", "EventId", eventId, 
                "EventGroupId", groupId));

        // A group id that no GroupInfo knows yields null, and the event is dropped.
        String groupTemplateId = findGroupTemplateIdForGroupId(groupId);

        if (Strings.isNullOrEmpty(groupTemplateId)) {
            LOGGER.warn(LogHelper
                    .GenerateLogMessage(
                            "aiId",
                            this.actorInstanceId,
                            "Status",
                            "FoundNull",
                            "FunctionName",
                            "handleTicketingEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Could not find group template ID={0} for group ID={1}, hence dropping the event(ID={2})",
                                    		groupTemplateId, groupId, eventId),
                            "GroupId", groupId, "EventId", eventId, "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        GroupInfo groupInfo = this.groupIdGroupInfoMap.get(groupTemplateId);

        if (groupInfo == null) {
            LOGGER.warn(LogHelper
                    .GenerateLogMessage(
                            "aiId",
                            this.actorInstanceId,
                            "Status",
                            "FoundNull",
                            "FunctionName",
                            "handleTicketingEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Could not find episode with group template ID={0}, group ID={1}, hence dropping the event(ID={2})",
                                            groupTemplateId, groupId, eventId),
                            "GroupId", groupId, "EventId", eventId, "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        Policy policy = this.policyMessage.getData();

        if (policy == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status",
                    "FoundNull", "FunctionName", "handleTicketingEvent", "FunctionMessage",
                    "No policy exists to validate against, hence dropping event.", "GroupId", groupId,
                    "EventId", eventId, "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        // The group is chosen from the event and the whole policy here, not from the split-by
        // field alone as in handleGroupCreation.
        Group group = groupInfo.getGroup(event, policy);

        if (group == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status",
                    "FoundNull", "FunctionName", "handleTicketingEvent", "FunctionMessage",
                    "No group found, hence dropping event.", "GroupId", groupId,
                    "EventId", eventId, "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(
        		event, policy, group, false);

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "handleTicketingEvent", "Status", "Processing", "EventId", eventId,
                "EventGroupId", groupId, "TicketGroupId", group.getGroupId(), 
                "GroupStatus", group.getGroupStatus(),
                "ActionsCount", (actions != null ? actions.size() : null),
                ACTION_EXECUTION_DELAY, ACTION_EXECUTION_DELAY));

        // Decides from the actions and closingStatuses whether this event closes the group.
        boolean isClosingAction = CommonUtils.hasClosingAction(actions, this.closingStatuses);
        if(isClosingAction) {
        	Map<String, String> previousEvent = group.getPreviousEvent();
        	if (previousEvent != null) {
	            // The flags mark this push as a real last event, not a dummy one and not a ticket
	            // event.
	            indexEventToGroup(group, previousEvent, false, true, false, getGroupDetails(groupTemplateId));
	            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
	                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
	                    "handleTicketingEvent", "Status", "EventGroupedPushedToHEC", 
	                    "EventId", eventId, "EventGroupId", groupId,
	                    "PreviousEventId", previousEvent.get("event_id"),
	                    "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), 
	                    "FunctionMessage", "Bidirectional Ticketing event triggered closing action. Pushed group closing previous Event."));
        	} else {
        		LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                        this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                        "handleTicketingEvent", "Status", "Failed",
                        "EventId", eventId, "EventGroupId", groupId, "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), 
                        "ErrorMessage", "Bidirectional Ticketing event triggered closing action but previous Event is null...hence unable to push group closing previous Event."));
        	}
        }

        if(actions != null) {
            // Uses the class constant instead of reading the property again as runAction does. The
            // sleep blocks the actor thread.
            Thread.sleep(ACTION_EXECUTION_DELAY);
            for (Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action, group, event);
            }
        }

        // At this case, we would like to remove older group once a new group is opened.
        //  Because we have added previous event before processing trigger actions, it won't block pushing previous event.
        if (isClosingAction) {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "handleTicketingEvent", "Status", "GroupAddedToKVStoreUpdateList",
                    "EventId", eventId, "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), 
                    "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
            this.addGroupToCreateUpdateList(group, false);
        	groupInfo.resetSubGroup(group.getPreviousEvent(), policy, group);
        }

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "handleTicketingEvent", "Status", "Completed", "EventId", eventId,
                "EventGroupId", groupId, "TicketGroupId", group.getGroupId(), 
                "GroupStatus", group.getGroupStatus(),
                "SmartMode", "EventsForTicketingActions"));
        
        // send ticketing event to rules engine index.
        event.put("itsi_bdt_event", "1");
        // The itsi_bdt_event key set just above makes indexEventToGroup copy this event's event_id
        // into the pushed record.
        indexEventToGroup(group, event, false, false, true, getGroupDetails(groupTemplateId));
        this.sendDoneMessage();
    }

    /**
     * Closes every group that the GroupInfo returns for the given itsi_group_id. Each group is
     * pushed the break event as a last event and given status "5", with the status field forced
     * dirty. Its last event time is set to its previous event's _time, it is staged inactive, and
     * its split-by slot is reset through the list entry's key.
     */
    private void handleBreakGroupEvent(Map<String, String> event) throws Exception {
        String groupId = event.get("itsi_group_id");
        String groupTemplateId = this.findGroupTemplateIdForGroupId(groupId);

        if (Strings.isNullOrEmpty(groupTemplateId)) {
            LOGGER.info(LogHelper
                    .GenerateLogMessage(
                            "Status",
                            "FoundNull",
                            "FunctionName",
                            "handleBreakGroupEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Could not find group template ID={0} for group ID={1}, hence dropping the event(ID={2})",
                                    		groupTemplateId, groupId, event.get("event_id")),
                            "GroupId", groupId, "EventId", event.get("event_id"), "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        GroupInfo groupInfo = this.groupIdGroupInfoMap.get(groupTemplateId);

        if (groupInfo == null) {
            LOGGER.info(LogHelper
                    .GenerateLogMessage(
                            "Status",
                            "FoundNull",
                            "FunctionName",
                            "handleBreakGroupEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Could not find episode with group template ID={0}, group ID={1}, hence dropping the event(ID={2})",
                                    		groupTemplateId, groupId, event.get("event_id")),
                            "GroupId", groupId, "EventId", event.get("event_id"), "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        // Each entry pairs a split-by key with a group. A null or empty list drops the event.
        List<Map.Entry<String, Group>> groups = groupInfo.getGroupsToBreakById(groupId);

        if (groups == null || groups.size() == 0) {
            LOGGER.info(LogHelper
                    .GenerateLogMessage(
                            "Status",
                            "FoundNullOrZero",
                            "FunctionName",
                            "handleBreakGroupEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Could not find episode with group ID={0} for group template ID={1}, hence dropping the event(ID={2})",
                                    		groupId, groupTemplateId, event.get("event_id")),
                            "GroupId", groupId, "EventId", event.get("event_id"), "TemplateId", groupTemplateId));
            this.sendDoneMessage();
            return;
        }

        // Every group in the list is handled the same way, so a break event can close several
        // split-by groups at once.
        for (Entry<String, Group> entry : groups) {
            Group group = entry.getValue();

            indexEventToGroup(group, event, false, true, false, getGroupDetails(groupTemplateId));
            LOGGER.debug(LogHelper
                    .GenerateLogMessage(
                            "Status",
                            "Processing",
                            "FunctionName",
                            "handleBreakGroupEvent",
                            "FunctionMessage",
                            MessageFormat
                                    .format("Successfully pushed event {0} to episode {1} for group template id {2}. Broke episode from manual break episode event.",
                                    		event.get("event_id"),
                                            group.getGroupId(), groupTemplateId),
                            "GroupId", group.getGroupId(), "EventId", event.get("event_id"), "TemplateId", groupTemplateId));
            
            // Manually close group
            group.setGroupStatus("5");
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "handleBreakGroupEvent",
                    "Status", "GroupClosedByBreakEvent",
                    "EventId", event.get("event_id"),
                    "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus()));
            // Force update the status
            group.addDirtyUserField("status");
            // Switch last event time to group lastEventTime.
            if (group.getPreviousEvent() != null) {
                // Parsed as a double, so a _time of "1500.25" becomes 1500.25.
                group.setLastEventTime(Double.parseDouble(group.getPreviousEvent().get("_time")));
            }
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "handleBreakGroupEvent", "Status", "GroupAddedToKVStoreUpdateList",
                    "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", 
                    (group != null ? group.getGroupStatus() : null), 
                    "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
            this.addGroupToCreateUpdateList(group, false);
            groupInfo.resetSubGroupWithSplitByHash(entry.getKey(), group);
        }
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "handleBreakGroupEvent", "Status", "Completed", "EventId", event.get("event_id"),
                "GroupId", groupId, "SmartMode", "EventsForBreakingGroup"));
        this.sendDoneMessage();
    }

    /**
     * Scans every GroupInfo and returns the template key of the last one, in map iteration order,
     * that holds the group id; returns null if none does. With sub-groups it looks the id up among
     * them. Without them it compares the parent group's id, ignoring case.
     */
    private String findGroupTemplateIdForGroupId(String groupId) {
        String groupTemplateId = null;

        for (Entry<String, GroupInfo> entry : this.groupIdGroupInfoMap.entrySet()) {
            GroupInfo groupInfo = entry.getValue();
            if (groupInfo.getSubGroups() != null) {
                Group group = groupInfo.getGroupByGroupId(groupId);
                if (group != null) {
                    groupTemplateId = entry.getKey();
                }
            } else {
                if (groupInfo.getParentGroup().getGroupId().equalsIgnoreCase(groupId)) {
                    groupTemplateId = entry.getKey();
                }
            }
        }
        return groupTemplateId;
    }

    private void handleEvent(EventInfo eventInfo) throws Exception {
        // With no seed or active templates, matching is skipped entirely. The event opens a new
        // active template and is grouped immediately. No GroupSelection replies are expected, so
        // Done is sent here.
        if ((this.seedGroupIdMap == null || this.seedGroupIdMap.size() == 0) && this.activeGroupIdMap.isEmpty()) {

            // Create an active group and create the group
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "handleEvent", "Status", "Started", "EventId", eventInfo.getEventId(),
                    "FunctionMessage", "No existing episodes. Creating a new episode for event."));
            // The new template is registered in activeGroupIdMap. Because null is passed,
            // handleGroupCreation makes a fresh GroupInfo for it.
            GroupTemplate newGroupTemplate = this.createNewActiveGroup(eventInfo);
            this.handleGroupCreation(eventInfo, newGroupTemplate.get_key(), null);

            LOGGER.info(LogHelper
                    .GenerateLogMessage(
                            "aiId",
                            this.actorInstanceId,
                            "PolicyId",
                            this.getPolicyKey(),
                            "PolicyTitle",
                            this.getPolicyTitle(),
                            "FunctionName",
                            "handleEvent",
                            "Status",
                            "Completed",
                            "EventId",
                            eventInfo.getEventId(),
                            "FunctionMessage",
                            "Cannot run event matcher because this is the first event in the new active episode. Sending done message."));
            this.sendDoneMessage();
        } else {
            // Let the event go through the standard processing path
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status", 
                    "Processing", 
                    "FunctionName", 
                    "handleEventSendToEventMatcher", 
                    "FunctionMessage", MessageFormat.format("Send event ID {0} to a total of {1} event matchers for scoring.",
                    									eventInfo.getEventId(), groupSelectionCounter),
                    "EventId", eventInfo.getEventId(), "SmartMode", "EventsSentToEventMatcher"));
            // The stored count equals the number of messages sent below, because neither map has
            // changed since handleEventMetaData computed it. A second event with the same id
            // overwrites the count if it arrives before the first event completes. Seeds are sent
            // with the seed flag true and active templates with false, and each matcher answers
            // this actor with a GroupSelection.
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status", 
                    "Processing", 
                    "FunctionName", 
                    "handleEventSendToEventMatcher", 
                    "PolicyId", this.getPolicyKey(), 
                    "PolicyTitle", this.getPolicyTitle(), 
                    "FunctionMessage", MessageFormat.format("Sending event to {0} seed group event matchers.",
                    									this.seedGroupIdMap.size())));            
            // Store the number of event matcher messages we expect as responses
            processedGroupSelectionMessagesPerEventIdMap.put(eventInfo.getEventId(), groupSelectionCounter);
                
            for (GroupTemplate seedGroup : this.seedGroupIdMap.values()) {
                this.eventMatcherRouter.tell(
                        new GroupEventInfo(seedGroup, eventInfo, true), this.getSelf());
            }

            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status",
                    "Processing",
                    "FunctionName",
                    "handleEvent",
                    "FunctionMessage",
                    MessageFormat.format("Sending event to {0} active episode event matchers.",
                            this.activeGroupIdMap.size())));

            for (GroupTemplate activeGroup : this.activeGroupIdMap.values()) {
                this.eventMatcherRouter.tell(new GroupEventInfo(activeGroup, eventInfo, false),
                        this.getSelf());
            }
        }
    }

    /**
     * True only for a policy whose split-by field is non-null and non-empty.
     */
    private boolean isSplitBy () {
        return (null != this.policyMessage && null != this.policyMessage.getData()
                && null != this.policyMessage.getData().getAce_split_by_field()
                && (!this.policyMessage.getData().getAce_split_by_field().isEmpty()));
    }
    
    /**
     * Builds a GroupInfo in split-by mode when the policy has a split-by field.
     */
    private GroupInfo createGroupInfo () {
        if (isSplitBy()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "createGroupInfo", "FunctionMessage", MessageFormat
                    .format("Splitby Creating groupInfo with SplitBy={0}.", this.policyMessage.getData().getAce_split_by_field())));
            return new GroupInfo(true);
        } else {
            return new GroupInfo();
        }
    }

    /**
     * Adds one event to a template's episode and carries out what the policy decides. In split-by
     * mode, a met breaking criterion on the event's group closes it with a dummy event and resets
     * its sub-group. The parent group gets the same check, and a match resets the whole GroupInfo.
     * The event is then added, pushed, staged and its actions run, and the previous event is
     * updated when this event is newer. A closing action ends the group. A null policy returns at
     * once.
     */
    public void handleGroupCreation(EventInfo eventInfo, String templateId, GroupInfo groupInfo) throws Exception {
        Map<String, String> event = eventInfo.convertToMap();
        boolean isBreakingCriteria = false;
        Map<String, ArrayList<ActionItem>> actions = null;
        Group group = null;
        Policy policy = this.policyMessage.getData();

        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName",
                    "handleGroupCreation", "ErrorMessage", "Default policy is null, hence cannot push the event."));
            return;
        }

        // A missing GroupInfo is created and registered under this template, so a template seen
        // for the first time gets one.
        if (null == groupInfo) {
            groupInfo = this.createGroupInfo();
            this.groupIdGroupInfoMap.put(templateId, groupInfo);
        }

        group = groupInfo.getGroup(event, policy.getAce_split_by_field());

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", "Status", "Processed", "FunctionName",
                "handleGroupCreation.getGroup", "FunctionMessage",
                MessageFormat.format("Got group from GroupInfo with groupId={0} for template ID={1}.",
                        (group != null ? group.getGroupId() : null), templateId),
                "PolicyId", this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                "TemplateId", templateId,
                "GroupId", (group != null ? group.getGroupId() : null)));

        LOGGER.debug(LogHelper
                .GenerateLogMessage("Status",
                        "Started",
                        "FunctionName",
                        "DecisionEngine.isRulesMet_actions"));
        // Actions are decided for the group before the event is added. The same result later
        // drives the closing check and the actions run after the push.
        actions = DecisionEngine.isRulesMet(event, policy, group, false);
        LOGGER.debug(LogHelper
                .GenerateLogMessage("Status",
                        "Completed",
                        "FunctionName",
                        "DecisionEngine.isRulesMet_actions"));

        if (this.isSplitBy() && (group != null)) {
            isBreakingCriteria = DecisionEngine.isAceMatchesBreakingCriteria(
                    event, policy, group, false);
            if (isBreakingCriteria) {
                LOGGER.info(LogHelper
                        .GenerateLogMessage(
                                "aiId",
                                "Status",
                                "MatchedBreakingCriteria",
                                "FunctionName",
                                "handleGroupCreation.splitBy.isBreakingCriteria","FunctionMessage",
                                MessageFormat
                                        .format("Breaking criteria met for template ID={0}, episode ID={1}.",
                                                templateId, group.getGroupId()),
                                "TemplateId", templateId, "GroupId", group.getGroupId()));
                
                // Adding missing closing actions
                Map<String, String> closingEvent = getClosingDummyEvent(group.getGroupId());
                // Trigger dummy dropping group event
                sendDummyClosingEvent(group, closingEvent, templateId);
                // The actions decided above run against the dummy closing event. The group is then
                // staged inactive, since !isBreakingCriteria is false here.
                runAction(actions, group, closingEvent);
                this.addGroupToCreateUpdateList(group, !isBreakingCriteria);

                groupInfo.resetSubGroup(event, policy);
            }
        }

        // Parent group is group which will be updated
        group = groupInfo.getParentGroup();

        if (group != null) {
            LOGGER.debug(LogHelper
                    .GenerateLogMessage("aiId",
                            "Status",
                            "Started",
                            "FunctionName",
                            "isAceMatchesBreakingCriteria"));

            // The parent group gets its own breaking check and its own actions, which run only
            // against its dummy closing event.
            isBreakingCriteria = DecisionEngine.isAceMatchesBreakingCriteria(
                    event, policy, group, false);
            
            LOGGER.debug(LogHelper
                    .GenerateLogMessage("aiId",
                            "Status",
                            "Completed",
                            "FunctionName",
                            "isAceMatchesBreakingCriteria"));
            
            LOGGER.debug(LogHelper
                    .GenerateLogMessage("aiId",
                            "Status",
                            "Started",
                            "FunctionName",
                            "DecisionEngine.isRulesMet_parentActions"));
            
            Map<String, ArrayList<ActionItem>> parentActions = DecisionEngine.isRulesMet(
                    event, policy, group, false);
            
            LOGGER.debug(LogHelper
                    .GenerateLogMessage("Status",
                            "Completed",
                            "FunctionName",
                            "DecisionEngine.isRulesMet_parentActions"));

            if (isBreakingCriteria) {
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", "Status",
                        "MatchedBreakingCriteria",
                        "FunctionName", "handleGroupCreation",
                        "FunctionMessage",
                        MessageFormat.format(
                                "Breaking criteria met for template ID={0}, episode ID={1}.",
                                templateId,
                                groupInfo.getParentGroup().getGroupId()),
                        "TemplateId", templateId, "GroupId",
                        groupInfo.getParentGroup().getGroupId()));

                // Adding missing closing actions
                Map<String, String> closingEvent = getClosingDummyEvent(group.getGroupId());
                // Trigger dummy dropping group event
                sendDummyClosingEvent(group, closingEvent, templateId);
                runAction(parentActions, group, closingEvent);
                this.addGroupToCreateUpdateList(group, !isBreakingCriteria);

                // Resets the whole GroupInfo, sub-groups included when split-by is on, before the
                // event is added.
                groupInfo.reset(this.isSplitBy());
            }
        }

        boolean isClosingAction = CommonUtils.hasClosingAction(actions,
                this.closingStatuses);

        // addEvent is told whether a closing action applies, and returns the group that received
        // the event.
        group = groupInfo.addEvent(event, policy.getAce_split_by_field(), isClosingAction);
        
        LOGGER.info(LogHelper.GenerateLogMessage(
                "aiId", this.actorInstanceId,
                "PolicyId", this.getPolicyKey(),
                "PolicyTitle", this.getPolicyTitle(),
                "FunctionName", "handleGroupCreation",
                "GroupId", (group != null ? group.getGroupId() : null),
        		"TemplateId", templateId,
        		"isClosingAction", isClosingAction,
        		"Number of Actions", (actions != null ? actions.size() : null)));
        
        // The template id is set on every call, since the group returned may be newly created.
        if (group != null) {
	    	// Set template ID onto the selected GroupTemplate
	    	group.setGroupTemplateId(templateId); 
        }
        
        // Attempt to push event into the Rules Engine index
        indexEventToGroup(group, event, false, isClosingAction, false, getGroupDetails(templateId));

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "handleGroupCreation", "Status", "GroupAddedToKVStoreUpdateList",
                "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", 
                (group != null ? group.getGroupStatus() : null), 
                "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
        // Staged as active. A closing action stages the group again below as inactive, replacing
        // this entry.
        this.addGroupToCreateUpdateList(group, true);

        // Attempt to run actions
        Map<String, String> groupEvent = HecUtils.createGroupEvent(group, event, policy, false, false);
        // Actions receive a group event built from the updated group and the current event, not
        // the raw event.
        runAction(actions, group, groupEvent);

        LOGGER.debug(LogHelper.GenerateLogMessage("aiId", "Status", "Processing", "FunctionName",
                "handleGroupCreation", "FunctionMessage", MessageFormat.format(
                        "Storing reference of old event for policy={0}.", this.policyMessage.getData().getTitle()),
                "PolicyTitle", this.policyMessage.getData().getTitle()));

        // Event time comes from _time, else orig_time, else 0. Example: _time "1500.5" against a
        // group last time of 1400 stores this event as the previous one and moves the time to
        // 1500.5. An event with neither field gives 0 and does not replace the previous event once
        // the group has a positive time.
        double eventTime;
        if (event.containsKey("_time")) {
        	eventTime = Double
                    .parseDouble(event.get("_time"));
        } else if (event.containsKey("orig_time")) {
        	eventTime = Double
                    .parseDouble(event.get("orig_time"));
        } else {
        	eventTime = 0;
        }

        if (eventTime > group.getLastEventTime()) {
        	groupInfo.setPreviousEvent(event, group);
            group.setLastEventTime(eventTime);
        }
        
        // Reset event group after pushing the event and running actions
        if (isClosingAction) {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "handleGroupCreation", "Status", "GroupAddedToKVStoreUpdateList",
                    "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", 
                    (group != null ? group.getGroupStatus() : null), 
                    "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
            this.addGroupToCreateUpdateList(group, false);
            groupInfo.resetSubGroup(event, policy, group);
        }
    }

    /**
     * Runs every action type in the map after sleeping for the delay property, default 1000 ms. A
     * null map skips both the sleep and the actions.
     */
    private void runAction(Map<String, ArrayList<ActionItem>> actions, Group group,
            Map<String, String> event) throws Exception {
        if(null != actions) {
            Thread.sleep(PropertyLoader.<Integer>getProperty("action_execution_delay", 1000));
            for (Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action, group, event);
            }
        }
    }

    private void runAction(Map.Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
        // Unless the feature is disabled, each action runs on the common ForkJoinPool and this
        // method returns before the action finishes, so it gets copies of the group and the event
        // that the actor goes on changing.
        if (!FeatureToggles.isFeatureDisabled(FeatureNames.RUN_ACTION_ASYNC)) {
            final Group copyGroup = new Group(group);
            final Map<String, String> copyEvent = new HashMap<>(event);
            CompletableFuture.runAsync(() -> runActionLogic(action, copyGroup, copyEvent));
        } else {
            // With the feature disabled, the action runs synchronously on the actor thread against
            // the live group and event.
            runActionLogic(action, group, event);
        }
    }

    /**
     * Dispatches on the action type, matched ignoring case, to the batch change, comment or
     * execute call. Any other type leaves isSuccess false and is logged as a failure. Exceptions
     * are logged and not rethrown, so neither the actor nor the async future sees them.
     */
    private void runActionLogic(Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
        try {
            String type = action.getKey();
            ArrayList<ActionItem> actionItems = action.getValue();
            boolean isSuccess = false;
            if ("notable_event_change".equalsIgnoreCase(type)) {
                isSuccess = this.eventActionUtils.batchNotableEventChangeAction(
                        actionItems, event, group, this.closingStatuses);
            } else if ("notable_event_comment"
                    .equalsIgnoreCase(type)) {
                isSuccess = this.eventActionUtils.batchNotableEventCommentAction(
                        actionItems, event, group);
            } else if ("notable_event_execute_action"
                    .equalsIgnoreCase(type)) {
                isSuccess = this.eventActionUtils.batchNotableEventExecuteAction(
                                actionItems, event, group);
            }
            if (isSuccess) {
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "runAction", "Status", "Completed",
                        "EventId", event.get("event_id"), 
                        "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), 
                        "PolicyId", ((this.policyMessage != null && this.policyMessage.getData() != null)? 
                        						this.policyMessage.getData().get_key(): null),
                        "PolicyTitle", ((this.policyMessage != null && this.policyMessage.getData() != null)? 
                        								this.policyMessage.getData().getTitle(): null),
                        "Action Type", type));
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "runAction", "Status", "Failed",
                        "EventId", event.get("event_id"),
                        "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), 
                        "PolicyId", ((this.policyMessage != null && this.policyMessage.getData() != null)? 
                        						this.policyMessage.getData().get_key(): null),
                        "PolicyTitle", ((this.policyMessage != null && this.policyMessage.getData() != null)? 
                        								this.policyMessage.getData().getTitle(): null),
                        "Action Type", type));
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName",
                "runAction", "ErrorMessage", Throwables.getStackTraceAsString(e)));
        }
    }

    /**
     * Collects the values that indexEventToGroup attaches to each pushed event: the template's
     * ATTRIBUTE and TEXT factor metadata, looked up among seeds first and then among active
     * templates, plus the template id. For an unknown template only the id is present, and the two
     * value fields are later written as null.
     */
    private Map<String, String> getGroupDetails(String groupTemplateId) {
        Map<String, String> groupDetails = new HashMap<String, String>();
        GroupTemplate groupTemplate = null;
        
        if(this.seedGroupIdMap.containsKey(groupTemplateId)) {
            groupTemplate = this.seedGroupIdMap.get(groupTemplateId);
        } else if ( this.activeGroupIdMap.containsKey(groupTemplateId)) {
            groupTemplate = this.activeGroupIdMap.get(groupTemplateId);
        }
        
        if(null != groupTemplate) { 
            for (Factor factor : groupTemplate.getFactors()) {
                if (factor.getFactorName().equals(SupportedFactors.ATTRIBUTE.toString())) {
                    groupDetails.put("itsi_group_ace_category_values", factor.constructMetaDataString());
                } else if (factor.getFactorName().equals(SupportedFactors.TEXT.toString())) {
                    groupDetails.put("itsi_group_ace_text_values", factor.constructMetaDataString());
                }
            }
        }
        
        groupDetails.put("itsi_group_ace_template_id", groupTemplateId);
        return groupDetails;
    }

    /**
     * Records a winning reply under its event id. Once the caller has counted the event's replies
     * down to zero, it finishes the event. The winning templates are processed together or, when
     * none won, a new active template is created and the event is grouped into it. The event's
     * tracking entries are removed at that point.
     */
    private void handleGroupSelection(GroupSelection groupSelection) throws Exception {
        String eventId = groupSelection.getEventInfo().getEventId();
        LOGGER.debug(LogHelper.GenerateLogMessage(
            "Status", "Started", 
            "EventId", eventId,
            "FunctionName", "handleGroupSelection",
            "FunctionMessage", MessageFormat.format("Received acknowledgement from event matcher for episode {0}.",
            										groupSelection.getTemplateId()),
            "TemplateId", groupSelection.getTemplateId()));
        		
        if (groupSelection.isWinner()) {
            if (this.winningGroupTemplatesPerEventIdMap.containsKey(eventId)) {
                this.winningGroupTemplatesPerEventIdMap.get(eventId).add(groupSelection.getTemplateId());
            } else {
                List<String> winningGroupTemplates = new ArrayList<>();
                winningGroupTemplates.add(groupSelection.getTemplateId());
                this.winningGroupTemplatesPerEventIdMap.put(eventId, winningGroupTemplates);
            }
        }
        
        // Completion is checked on every reply, winning or not, because the last reply to arrive
        // may be a losing one.
        if (this.processedGroupSelectionMessagesPerEventIdMap.containsKey(eventId) &&
            this.processedGroupSelectionMessagesPerEventIdMap.get(eventId) == 0) {
            LOGGER.info(LogHelper.GenerateLogMessage(
                "Status", "Processing", 
                "EventId", eventId,
                "FunctionName", "handleGroupSelection",
                "FunctionMessage", MessageFormat.format("Finished scoring event {0} with all episodes.", eventId),
                "TemplateId", groupSelection.getTemplateId()));
            
            // All event matchers are complete with this event at this point.
            if(this.winningGroupTemplatesPerEventIdMap.size() > 0 && this.winningGroupTemplatesPerEventIdMap.containsKey(eventId)) {
                List<String> winningGroupTemplates = this.winningGroupTemplatesPerEventIdMap.get(eventId);
                LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status", "Processing", 
                    "FunctionName", "handleGroupSelection",
                    "FunctionMessage", MessageFormat.format("Number of matched episodes: {0}", winningGroupTemplates.size()),
                    "EventId", eventId,
                    "TemplateId", groupSelection.getTemplateId()));
                                    
                // We may receive multiple winners while we wait so process them all at once per event id.
                processWinningGroups(winningGroupTemplates, groupSelection.getEventInfo());
                this.winningGroupTemplatesPerEventIdMap.remove(eventId);
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status", "Processing", 
                    "FunctionName", "handleGroupSelection",
                    "FunctionMessage", MessageFormat.format("No winning group found for event: {0}. Create a new groupTemplate.", eventId),
                    "EventId", eventId,
                    "TemplateId", groupSelection.getTemplateId()));
            	GroupTemplate newGroupTemplate = this.createNewActiveGroup(groupSelection.getEventInfo());
                this.handleGroupCreation(groupSelection.getEventInfo(), newGroupTemplate.get_key(), null);
            }
            // The counter entry is removed only on completion. An event whose replies never all
            // arrive keeps its entries in both maps.
            this.processedGroupSelectionMessagesPerEventIdMap.remove(eventId);
        }
    }

    /**
     * Registers an active template and raises the maximum event count when its count is larger. A
     * null template is ignored.
     */
    private void putAndUpdateMaxCount(GroupTemplate activeGroupTemplate) {
        if (null == activeGroupTemplate) {
            return;
        }
        this.activeGroupIdMap.put(activeGroupTemplate.get_key(), activeGroupTemplate);
        this.updateMaxActiveEventCount(activeGroupTemplate);
    }

    /**
     * Raises maxActiveEventCount to the template's count when that is larger; this method never
     * lowers it.
     */
    private void updateMaxActiveEventCount(GroupTemplate activeGroupTemplate) {
        if (null != activeGroupTemplate) {
            if (this.maxActiveEventCount < activeGroupTemplate.getEventCount()) {
                this.maxActiveEventCount = activeGroupTemplate.getEventCount();
            }
        }
    }

    /**
     * Builds an active template from the event's factor metadata and registers it. A null event
     * throws IllegalActorStateException, which the calling handler logs.
     */
    private GroupTemplate createNewActiveGroup(EventInfo eventInfo) {
        if (null == eventInfo) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "createNewActiveGroup", "Status", "Failed", "EventId",
                    null, "ErrorMessage", "Null event information: "));
            throw new IllegalActorStateException("Null event information found.");
        }

        GroupTemplate newGroupTemplate = this.createNewActiveGroupTemplate(eventInfo);
        this.putAndUpdateMaxCount(newGroupTemplate);

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "TemplateId",
                newGroupTemplate.get_key(), "FunctionName", "createNewActiveGroup", "Status", "Completed",
                "EventId", eventInfo.getEventId()));
        return newGroupTemplate;
    }

    /**
     * Method to process the winning groups of an event.
     * @param winningGroupIds containing the winning groups for the last processed event
     * @param eventInfo the event details to which the groups belong
     * @throws Exception thrown if there's an issue updating group
     */
    private void processWinningGroups(List<String> winningGroupIds, EventInfo eventInfo)
            throws Exception {
        // When any winner is a seed, only the seeds are processed; otherwise every winner is an
        // active template. An active winner gains one event and gets membership strength count /
        // max, so 4 events against a max of 8 give 0.5. The max is raised first, which keeps the
        // ratio at most 1. While the template has more factors than its threshold, its metadata is
        // narrowed to what this event shares. Once it does not, promotion is checked. Each winner
        // then receives the event.
        winningGroupIds = this.filterActiveGroups(winningGroupIds);
        for (String templateId : winningGroupIds) {
            // We need to check if this is a seed group or an active group
            GroupTemplate groupTemplate = null;
            if (activeGroupIdMap.get(templateId) != null) {
                LOGGER.info(LogHelper.GenerateLogMessage(
                                "aiId", this.actorInstanceId,
                                "Status", "Processing",
                                "FunctionName", "processWinningGroups",
                                "FunctionMessage", MessageFormat
                                    .format("The event {0} belongs to active episode {1}.",
                                        eventInfo.getEventId(), templateId), 
                                "EventId", eventInfo.getEventId(),
                                "TemplateId", templateId));

                GroupTemplate activeGroup = activeGroupIdMap.get(templateId);
                activeGroup.updateModTime();
                // Update event count and membership strength for qualified active group. 
                // Note: there is no need to update level threshold metrics.
                activeGroup.incrementEventCount();
                this.updateMaxActiveEventCount(activeGroup);
                activeGroup.setMembershipStrength(Double.valueOf(activeGroup.getEventCount()) / this.maxActiveEventCount);
                if (activeGroup.getFactors().size() > activeGroup.getThreshold()) {
                    ArrayList<Factor> updateGroupMetadata = updateGroupMetadata(activeGroup, eventInfo.getFactorMetaData());
                    activeGroup.setFactor(updateGroupMetadata);
                    this.updateMaxActiveEventCount(activeGroup);
                }

                //Check whether metrics met for active group promotion
                if ((activeGroup.getFactors().size() <= activeGroup.getThreshold())
                        && (this.checkActiveGroupPromotion(activeGroup))) {
                    LOGGER.info(LogHelper.GenerateLogMessage(
                                    "aiId", this.actorInstanceId, 
                                    "Status", "Started", 
                                    "FunctionName", "processWinningGroups", 
                                    "FunctionMessage", MessageFormat
                                        .format("Promoting active episode {0} to seed group.",
                                                activeGroup.get_key())));
                    // Promotion sets level 3 and stamps the policy and copied factors onto the
                    // template. It then moves the template from the active map to the seed map,
                    // recomputes the maximum over the remaining active templates, and stores the
                    // template in the KV store.
                    activeGroup.setLevel(3);
                    this.updateActiveGroupTemplate(activeGroup);
                    this.seedGroupIdMap.put(activeGroup.get_key(), activeGroup);
                    this.activeGroupIdMap.remove(activeGroup.get_key());
                    this.resetMaxCount();
                    this.kvstore.storeGroupTemplate(activeGroup);
                } else {
                    this.updateMaxActiveEventCount(activeGroup);
                }

            } else {
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status",
                        "FoundNull", "FunctionName", "processWinningGroups.activeGroupIdMap.get",
                        "FunctionMessage", MessageFormat.format(
                                "The event {0} belongs to seed group {1}.", eventInfo.getEventId(),
                                templateId),
                        "TemplateId", templateId, "EventId", eventInfo.getEventId()));
                // A seed winner only has its modification time refreshed; its counts are left
                // unchanged.
                groupTemplate = seedGroupIdMap.get(templateId);
                if (groupTemplate != null) {
                    groupTemplate.updateModTime();
                }
            }

            // Update the group in the staging area
            GroupInfo groupInfo = groupIdGroupInfoMap.get(templateId);
            // The GroupInfo may be null for a template with no episodes yet; handleGroupCreation
            // then creates one.
            this.handleGroupCreation(eventInfo, templateId, groupInfo);

            LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "TemplateId",
                    templateId, "FunctionName", "processWinningGroups", "Status", "Completed",
                    "EventId", eventInfo.getEventId(), "SmartMode", "ProcessedWinningGroupsForEvents"));
        }
    }

    /**
     * Prepares a promoted template for storage. It stamps the current policy's id and title,
     * copies factors from one seed, and recomputes the threshold. The seed is the first entry in
     * the seed HashMap's iteration order. Its TOPOLOGY and ENTITY factors are added whenever
     * present, and its TEXT and ATTRIBUTE factors only when the template lacks one of that name.
     * With no seeds, a single TOPOLOGY factor with a DEFAULT service entry is added instead.
     */
    private void updateActiveGroupTemplate(GroupTemplate activeGroupTemplate) {
        activeGroupTemplate.setPolicyId(this.getPolicyKey());
        activeGroupTemplate.setPolicyName(this.getPolicyTitle());

        ArrayList<Factor> factors = activeGroupTemplate.getFactors();
        Set<String> factorNames = new HashSet<String>();
        if (factors != null && factors.size() > 0) {
            for (Factor factor : factors) {
                factorNames.add(factor.getFactorName());
            }
        }

        if (seedGroupIdMap != null && seedGroupIdMap.size() > 0) {
            Map.Entry<String, GroupTemplate> entry = seedGroupIdMap.entrySet().iterator().next();
            GroupTemplate seedGroup = entry.getValue();
            if (seedGroup != null) {
                // update topology info to new active group
                ArrayList<Factor> seedFactors = seedGroup.getFactors();
                if (seedFactors != null && seedFactors.size() > 0) {
                    for (Factor factor : seedFactors) {
                        // Copy Topology Metadata
                        if (factor.getFactorName() != null
                                && factor.getFactorName().equalsIgnoreCase(
                                        SupportedFactors.TOPOLOGY.toString())) {
                            activeGroupTemplate.addFactor(factor);
                        }
                        
                        // Copy Entity Metadata
                        if (factor.getFactorName() != null
                                && factor.getFactorName().equalsIgnoreCase(
                                        SupportedFactors.ENTITY.toString())) {
                            activeGroupTemplate.addFactor(factor);
                        }

                        // Copy Text Metadata
                        if (factor.getFactorName() != null
                                && factor.getFactorName().equalsIgnoreCase(
                                        SupportedFactors.TEXT.toString())
                                && !factorNames.contains(SupportedFactors.TEXT.toString())) {
                            activeGroupTemplate.addFactor(factor);
                        }

                        // Copy Attribute Metadata
                        if (factor.getFactorName() != null
                                && factor.getFactorName().equalsIgnoreCase(
                                        SupportedFactors.ATTRIBUTE.toString())
                                && !factorNames
                                        .contains(SupportedFactors.ATTRIBUTE.toString())) {
                            activeGroupTemplate.addFactor(factor);
                        }
                    }
                }
            }
        } else {

            // There are no seeds, use the default topology policy.
            Factor factor = new Factor();
            factor.setFactorName(SupportedFactors.TOPOLOGY.toString());
            ArrayList<String> ls = new ArrayList<String>();
            ls.add("{\"serviceId\":\"DEFAULT\",\"name\":\"DEFAULT\",\"dependingOnMe\":[],\"dependsOn\":[]}");
            factor.setMetaData(ls);
            activeGroupTemplate.addFactor(factor);
        }

        this.updateActiveGroupTemplateThreshold(activeGroupTemplate);

        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "Status",
                "Completed", "FunctionName", "updateActiveGroupTemplate",
                "ActiveGroupThreshold", activeGroupTemplate.getThreshold(), 
                "TemplateId", activeGroupTemplate.get_key(), "FunctionMessage", MessageFormat
                        .format("Updated active groupTemplate={0} with policy_id={1} and factors={2}.",
                                activeGroupTemplate.get_key(), this.getPolicyKey(),
                                activeGroupTemplate.getFactors())));
    }

    /**
     * The threshold is the total number of metadata entries in ATTRIBUTE and TEXT factors, names
     * compared ignoring case; other factors add nothing. Example: an ATTRIBUTE factor with 2
     * entries and a TEXT factor with 1 give 3.
     */
    private void updateActiveGroupTemplateThreshold(GroupTemplate activeGroupTemplate) {
        ArrayList<Factor> factors = activeGroupTemplate.getFactors();
        int threshold = 0;
        for (Factor factor : factors) {
            if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.ATTRIBUTE.toString())
                    || factor.getFactorName().equalsIgnoreCase(SupportedFactors.TEXT.toString())) {
                ArrayList<String> factorMetadata = factor.getMetaData();
                if (factorMetadata != null && factorMetadata.size() > 0) {
                    threshold += factorMetadata.size();
                }
            }
        }
        activeGroupTemplate.setThreshold(threshold);
    }

    /**
     * Recomputes the maximum from scratch over the remaining active templates, giving zero when
     * none remain.
     */
    private void resetMaxCount() {
        this.maxActiveEventCount = 0;
        for (GroupTemplate groupTemplate : this.activeGroupIdMap.values()) {
            this.updateMaxActiveEventCount(groupTemplate);
        }
    }

    /**
     * Returns only the winners that are seeds when at least one is, and otherwise returns the list
     * unchanged. Example: [A, S] with S a seed gives [S]; [A, B] with both active gives [A, B]. A
     * null list gives null.
     */
    private List<String> filterActiveGroups(List<String> winningGroupIds) {
        if (null == winningGroupIds) {
            return null;
        }

        boolean isSeedGroup = false;
        List<String> winningSeedGroups = new ArrayList<String>();
        for (String id : winningGroupIds) {
            if (this.seedGroupIdMap.containsKey(id)) {
                isSeedGroup = true;
                winningSeedGroups.add(id);
            }
        }

        if (!isSeedGroup) {
            return winningGroupIds;
        }

        return winningSeedGroups;
    }

    /**
     * Promotion needs a membership strength at least the baseline's and an event count at least
     * activeGroupBaseLineEventCount. Example: with a baseline at strength 0.4 and count 10, an
     * active template at 0.5 with 12 events qualifies, while one at 0.5 with 9 does not. Without a
     * baseline nothing is promoted.
     */
    private boolean checkActiveGroupPromotion(GroupTemplate activeGroup) {
        GroupTemplate existingLevelThreeTemplate = this.baseLineTemplate;

        if (null == activeGroup || null == existingLevelThreeTemplate) {
            return false;
        }

        return ((activeGroup.getMembershipStrength() >= existingLevelThreeTemplate
                .getMembershipStrength()) && (activeGroup.getEventCount() >= this.activeGroupBaseLineEventCount));
    }

    /**
     * Helper method to get the baseline seed group that active groups are compared against.
     * 
     * @return the seed group to be used for comparison with active groups in order to decide whether or not an active group should be promoted to a seed.
     */
    private GroupTemplate getBaseLineSeedGroup() {
        // No seeds means no baseline, and activeGroupBaseLineEventCount is left unchanged.
        if (this.seedGroupIdMap == null || this.seedGroupIdMap.size() == 0) {
            return null;
        }

        // Templates with highest level come first, then by membershipStrength asc and event count desc.
        PriorityQueue<GroupTemplate> priorityTemplates = new PriorityQueue<GroupTemplate>(11,
                new Comparator<GroupTemplate>() {
                    @Override
                    public int compare(GroupTemplate o1, GroupTemplate o2) {
                        // Orders by level descending, then membership strength ascending, then
                        // event count descending. The head is therefore the highest-level template
                        // with the lowest strength.
                        if (Integer.compare(o2.getLevel(), o1.getLevel()) == 0) {
                            // Check membership strength.
                            if (Double.compare(o2.getMembershipStrength(), o1.getMembershipStrength()) == 0) {
                                return Long.compare(o2.getEventCount(), o1.getEventCount());
                            } else {
                                return Double.compare(o1.getMembershipStrength(), o2.getMembershipStrength());
                            }
                        }
                        return Integer.compare(o2.getLevel(), o1.getLevel());
                    }
                });
        
        for (GroupTemplate groupTemplate : this.seedGroupIdMap.values()) {
            priorityTemplates.add(groupTemplate);
        }
        
        // Templates above the level limit are dropped from the queue. template ends up as the last
        // one dropped, or as the head when none is dropped. With a limit of 3: levels 5, 3, 2 drop
        // the 5 and pick the level-3 head; levels 5 and 4 drop both and pick the last level-4
        // template; levels 2 and 1 drop nothing and, with no level-3 head, fall back to the
        // level-2 head.
        GroupTemplate template = priorityTemplates.peek();
        
        // Remove template levels that are bigger than active grouping threshold.
        while (null != priorityTemplates.peek() && priorityTemplates.peek().getLevel() > this.activeGrouplevelThreshold) {
            template = priorityTemplates.poll();
        }
        
        GroupTemplate baselLineTemp = (priorityTemplates.peek() != null)
                && (priorityTemplates.peek().getLevel() == this.activeGrouplevelThreshold) ? priorityTemplates.peek()
                : template;
        
        // The minimum event count is taken over the chosen level's templates still in the queue,
        // starting from the baseline's own count. When the baseline was among the dropped
        // templates, no template of its level remains, and its own count stands.
        long minEventCount = null != baselLineTemp ? baselLineTemp.getEventCount() : 0;
        
        // Remove templates of the selected template level, keeping the minimum event count.
        while (null != priorityTemplates.peek()
                && (null != baselLineTemp && priorityTemplates.peek().getLevel() == baselLineTemp.getLevel())) {
            template = priorityTemplates.poll();
            if (minEventCount > template.getEventCount()) {
                minEventCount = template.getEventCount();
            }
        }
        // Set active event count.
        this.activeGroupBaseLineEventCount = minEventCount;
        
        if (null != baselLineTemp) {
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "getBaseLineSeedGroup.baselLineTemp",
                    "FunctionMessage",MessageFormat.format(
                            "Baseline template to compare active episodes, level={0}, membership_strength={1}.",
                            baselLineTemp.getLevel(), baselLineTemp.getMembershipStrength())));
        }

        return baselLineTemp;
    }

    /**
     * Builds an active template with a random UUID key from the event's TEXT and ATTRIBUTE
     * metadata, skipping other factors and null entries. Its threshold is the current level limit,
     * and its event count is incremented once for this event.
     */
    private GroupTemplate createNewActiveGroupTemplate(EventInfo eventInfo) {
        GroupTemplate groupTemplate = new GroupTemplate(UUID.randomUUID().toString());
        HashMap<String, MetaData> eventFactorMetadata = eventInfo.getFactorMetaData();

        for (Entry<String, MetaData> factorValues : eventFactorMetadata.entrySet()) {
            MetaData eventMetadata = eventInfo.getFactorMetaData(factorValues.getKey());
            if (factorValues.getKey().equals(SupportedFactors.TEXT.toString())
                    && eventMetadata != null) {
                Factor factor = createTextFactorTemplate((TextMetaData) eventMetadata);
                groupTemplate.addFactor(factor);
            }
            if (factorValues.getKey().equals(SupportedFactors.ATTRIBUTE.toString())
                    && eventMetadata != null) {
                Factor factor = createAttributeFactorTemplate((AttributeMetaData) eventMetadata);
                groupTemplate.addFactor(factor);
            }
        }
        groupTemplate.setThreshold(this.activeGrouplevelThreshold);
        groupTemplate.incrementEventCount();
        return groupTemplate;
    }

    /**
     * Formats a metadata pair as key=value; host and web1 give "host=web1".
     */
    private String getMetaData(Entry<String, String> eventEntry) {
        String key = eventEntry.getKey();
        String value = eventEntry.getValue();
        return key + "=" + value;
    }

    /**
     * Each text pair becomes one key=value entry, and the sensitivity comes from the TEXT weight.
     */
    private Factor createTextFactorTemplate(TextMetaData textMetadata) {
        Factor factor = new Factor();
        factor.setFactorName(SupportedFactors.TEXT.toString());
        factor.setSensitivity(this.factorWeights.get(SupportedFactors.TEXT.toString()));
        HashMap<String, String> eventTextValues = textMetadata.getMetaData();
        for (Entry<String, String> eventText : eventTextValues.entrySet()) {
            factor.addMetaData(getMetaData(eventText));
        }
        return factor;
    }

    /**
     * Each attribute pair becomes one key=value entry, and the sensitivity comes from the
     * ATTRIBUTE weight.
     */
    private Factor createAttributeFactorTemplate(AttributeMetaData attributeMetadata) {
        Factor factor = new Factor();
        factor.setFactorName(SupportedFactors.ATTRIBUTE.toString());
        factor.setSensitivity(this.factorWeights.get(SupportedFactors.ATTRIBUTE.toString()));
        HashMap<String, String> eventAttributeValues = attributeMetadata.getMetaData();
        for (Entry<String, String> eventAttribute : eventAttributeValues.entrySet()) {
            factor.addMetaData(getMetaData(eventAttribute));
        }
        return factor;
    }

    /**
     * Rebuilds each of the template's factors from its own metadata and the event's metadata of
     * the same name. A factor that the event lacks keeps its metadata.
     */
    private ArrayList<Factor> updateGroupMetadata(GroupTemplate activeGroupTemplate,
            HashMap<String, MetaData> eventMetaData) {
        ArrayList<Factor> updatedGroupFactors = new ArrayList<Factor>();

        for (Factor groupFactor : activeGroupTemplate.getFactors()) {
            String factorName = groupFactor.getFactorName();

            Factor newFactor = mergeFactorMetaData(factorName, groupFactor.getMetaData(),
                    eventMetaData.get(factorName));
            updatedGroupFactors.add(newFactor);
        }

        return updatedGroupFactors;
    }

    /**
     * Copies the name and weight. Keeps the template's metadata when the event has none for this
     * factor, and intersects TEXT and ATTRIBUTE metadata with the event's.
     */
    private Factor mergeFactorMetaData(String factorName, ArrayList<String> groupFactorMetadata,
            MetaData eventFactorMetadata) {
        Factor updateFactor = new Factor();
        updateFactor.setFactorName(factorName);
        ArrayList<String> commonMetadata = null;
        updateFactor.setSensitivity(this.factorWeights.get(factorName));

        if (eventFactorMetadata == null) {
            commonMetadata = groupFactorMetadata;
        } else if (factorName.equals(SupportedFactors.TEXT.toString())) {
            TextMetaData eventTextMetadata = (TextMetaData) eventFactorMetadata;
            commonMetadata = mergeTextFactorMetaData(groupFactorMetadata, eventTextMetadata);

        } else if (factorName.equals(SupportedFactors.ATTRIBUTE.toString())) {
            AttributeMetaData attributeMetaData = (AttributeMetaData) eventFactorMetadata;
            commonMetadata = mergeAttributeFactorMetaData(groupFactorMetadata, attributeMetaData);
        }

        updateFactor.setMetaData(commonMetadata);
        return updateFactor;
    }

    private ArrayList<String> mergeTextFactorMetaData(ArrayList<String> groupFactorMetadata,
            TextMetaData eventTextMetadata) {
        Map<String, String> eventTexts = eventTextMetadata.getMetaData();
        return mergeFactorMetadata(groupFactorMetadata, eventTexts);
    }

    private ArrayList<String> mergeAttributeFactorMetaData(ArrayList<String> groupFactorMetadata,
            AttributeMetaData eventAttributeMetaData) {
        Map<String, String> eventAttributes = eventAttributeMetaData.getMetaData();

        ArrayList<String> commonMetadata = mergeFactorMetadata(groupFactorMetadata,
                									eventAttributes);
        return commonMetadata;
    }

    /**
     * Keeps the template entries the event agrees with. Each entry is split at its first '=', so
     * entries without one are dropped and values may contain '='. A key missing from the event, or
     * mapped to null, drops the entry. An empty template value takes the event's value, an empty
     * event value keeps the template's, and otherwise the two values must be equal. Example:
     * [host=a, env=, os=x] against {host=a, env=prod, os=y} gives [host=a, env=prod].
     */
    private ArrayList<String> mergeFactorMetadata(ArrayList<String> groupFactorMetadata,
            Map<String, String> eventMetadata) {
        String[] tokens;
        ArrayList<String> commonMetadata = new ArrayList<String>();

        for (String keyValue : groupFactorMetadata) {
            tokens = keyValue.trim().split("=", 2);
            if (tokens != null && tokens.length >= 2) {

                String key = tokens[0];
                String value = tokens[1];
                if (eventMetadata.containsKey(key) && eventMetadata.get(key) != null) {
                    if ("".equals(value)) {
                        keyValue = key + "=" + eventMetadata.get(key);
                        commonMetadata.add(keyValue);
                    } else if ("".equals(eventMetadata.get(key))) {
                        keyValue = key + "=" + value;
                        commonMetadata.add(keyValue);
                    } else if (eventMetadata.get(key).equals(value)) {
                        commonMetadata.add(keyValue);
                    }
                }

            }

        }
        return commonMetadata;
    }

    /**
     * Builds the pushed record with HecUtils from the group, the event and the current policy, and
     * adds the template details to its event map. It then serializes the record to JSON and sends
     * it to the pusher router. A message is sent even when no record was built, carrying an empty
     * list.
     */
    private void indexEventToGroup(Group group, Map<String, String> event, boolean isDummyLastEvent, 
            boolean isLastEvent, boolean isTicketEvent, Map<String, String> groupDetails) 
            throws Exception {
        List<String> events = new ArrayList<String>();
        
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                "GroupId", group.getGroupId(), "FunctionName", "indexEventToGroup", "Status", "EventAddedToGroup",
                "EventId", event.get("event_id"), "GroupStatus", (group != null ? group.getGroupStatus() : null)));
        
        Map<String, Object> eventToPush = HecUtils.getHecEventMapToPush(group,
                event, this.policyMessage.getData(), isDummyLastEvent, isLastEvent, isTicketEvent, true);

        // Send group information along with original splunk event
        if (eventToPush != null && eventToPush.get("event")!= null) {
            // NOTE: The group values are computed once for the entire group. 
            @SuppressWarnings("unchecked")
            Map<String, String> eventMap = (Map<String, String>) eventToPush.get("event");
            // Details missing from groupDetails are written as null values.
            eventMap.put("itsi_group_ace_category_values", groupDetails.get("itsi_group_ace_category_values"));
            eventMap.put("itsi_group_ace_text_values", groupDetails.get("itsi_group_ace_text_values"));
            // We should passthru the break_group_flag since it needs to visualize for understanding all group shapes.
            if (event.containsKey("break_group_flag")
                    && (event.get("break_group_flag").equalsIgnoreCase("true"))) {
                eventMap.put("break_group_flag", "true");
            }
            if(event.containsKey("itsi_bdt_event")) {
            	eventMap.put("event_id", event.get("event_id"));
            }
            eventMap.put("itsi_group_ace_template_id", groupDetails.get("itsi_group_ace_template_id"));
            eventToPush.put("event", eventMap);

            ObjectMapper mapper = new ObjectMapper();
            String eventJson = mapper.writeValueAsString(eventToPush);

            events.add(eventJson);
        }
            
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName", "indexEventToGroup", 
                "Status", "EventGroupedPushedToHEC", "EventId", event.get("event_id"),
                "GroupId", group.getGroupId(), 
                "GroupStatus", (group != null ? group.getGroupStatus() : null),
                "TemplateId", groupDetails.get("itsi_group_ace_template_id"),
                "FunctionMessage", "Push Events with EventPusher Started.", "SmartMode", "EventsSentToHEC"));

        this.eventPusherRouter.tell(new EventPusherMessage(events), getSelf());
    }

    /**
     * Returns the live map, so callers see, and can change, the actor's state.
     */
    public Map<String, GroupTemplate> getSeedGroupIdMap() {
        return this.seedGroupIdMap;
    }

    /**
     * Returns the live map of active templates.
     */
    public Map<String, GroupTemplate> getActiveGroupIdMap() {
        return this.activeGroupIdMap;
    }
    
    /**
     * Returns the live map of GroupInfos.
     */
    public Map<String, GroupInfo> getGroupIdGroupInfoMap() {
        return this.groupIdGroupInfoMap;
    }
    
    /**
     * Hours an active template may go unchanged before it is dropped; default 24.
     */
    private long getDefaultActiveGroupTemplateInActiveLifeSpan() {
        return PropertyLoader.<Integer>getProperty("active_seeds_inactive_retention_time", 24);
    }

    /**
     * Hours a seed template may go unchanged before it is dropped; default 720, which is 30 days.
     */
    private long getDefaultSeedGroupTemplateInActiveLifeSpan() {
        return PropertyLoader.<Integer>getProperty("seeds_group_inactive_retention_time", 720);
    }
    
    /**
     * Seeds are checked before active templates, both through deleteNonActiveGroupTemplate.
     */
    private void validateGroupTemplateLifeSpan() throws Exception {
        // validate seeds groups lifespan
        this.validateSeedsGroupTemplateLifeSpan(this.getDefaultSeedGroupTemplateInActiveLifeSpan());

        // validate active seeds group lifespan
        this.validateActiveSeedsGroupTemplate(this.getDefaultActiveGroupTemplateInActiveLifeSpan());
    }

    private void validateActiveSeedsGroupTemplate(long activeSeedsGroupLifeSpan) throws Exception {
        this.deleteNonActiveGroupTemplate(activeSeedsGroupLifeSpan, this.activeGroupIdMap, false);
    }
    
    private void validateSeedsGroupTemplateLifeSpan(long seedsGroupLifeSpan) throws Exception {
        this.deleteNonActiveGroupTemplate(seedsGroupLifeSpan, this.seedGroupIdMap, true);
    }

    /**
     * Drops templates whose mod_time is at least the lifespan old. A zero lifespan is replaced by
     * the active default for both maps. Hours become milliseconds, so 24 gives 86,400,000.
     * Templates with a mod_time of 0 are skipped. Expired templates are collected first and
     * removed afterwards, so the map is not changed while its values are iterated. Their groups
     * receive dummy closing events, and seeds are also deleted from the KV store.
     */
    private void deleteNonActiveGroupTemplate (long lifeSpan, Map<String, GroupTemplate> seedMap, boolean isRemoveFromKV) throws Exception {
        if (lifeSpan == 0) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundZero", "FunctionName",
                    "deleteNonActiveGroupTemplate",
                    "FunctionMessage",
                    "Active episode lifespan is zero. Switching to default lifespan verification to avoid memory growth."));
            
            lifeSpan = this.getDefaultActiveGroupTemplateInActiveLifeSpan();
        }
        // convert hours to milliseconds
        lifeSpan = lifeSpan * 3600000;
        List<GroupTemplate> deleteActiveGroups = new ArrayList<GroupTemplate>();

        long currentTime = System.currentTimeMillis();
        for (GroupTemplate groupTemplate : seedMap.values()) {
            if (null != groupTemplate && groupTemplate.getMod_time() != 0) {
                if (currentTime - groupTemplate.getMod_time() >= lifeSpan) {
                    LOGGER.info(LogHelper
                            .GenerateLogMessage(
                                    "Status",
                                    "Processing",
                                    "FunctionName",
                                    "deleteNonActiveGroupTemplate",
                                    "FunctionMessage",
                                    MessageFormat
                                            .format(" Episode template={0} has not been updated in the last {1} milliseconds, hence dropping this active episode.",
                                                    groupTemplate.get_key(), lifeSpan)));
                    deleteActiveGroups.add(groupTemplate);
                }

            } else {
                LOGGER.warn(LogHelper
                        .GenerateLogMessage(
                                "Status",
                                "FoundNullOrZero",
                                "FunctionName",
                                "deleteNonActiveGroupTemplate",
                                "FunctionMessage",
                                MessageFormat
                                        .format("Found episode template={0} or a mod_time of zero, hence skipping lifespan verification.",
                                        		groupTemplate)));
            }
        }

        for (GroupTemplate groupTemplate : deleteActiveGroups) {
            seedMap.remove(groupTemplate.get_key());
            // A template without a GroupInfo has no groups to close. In split-by mode every group
            // in every sub-group stack is closed; otherwise only the parent group is.
            if (this.groupIdGroupInfoMap.get(groupTemplate.get_key()) != null) {
                // If we are splitby on this group then we need to process all
                // sub-groups.            
                if (this.isSplitBy() && this.groupIdGroupInfoMap.get(groupTemplate.get_key()).getSubGroups() != null) {
                    for (Stack<Group> groups : this.groupIdGroupInfoMap.get(groupTemplate.get_key()).getSubGroups().values()) {
                        for (Group subGroup : groups) {
                            Map<String, String> closingEvent = getClosingDummyEvent(subGroup.getGroupId());
                            
                            sendDummyClosingEvent(subGroup, closingEvent, groupTemplate.get_key());
                        }
                    }
                } else {
                    Group group = this.groupIdGroupInfoMap.get(groupTemplate.get_key()).getParentGroup();
                    Map<String, String> closingEvent = getClosingDummyEvent(group.getGroupId());
                    
                    sendDummyClosingEvent(group, closingEvent, groupTemplate.get_key());
                }
            }
            if (isRemoveFromKV) {
                this.kvstore.deleteGroupTemplate(groupTemplate.get_key());
            }
            groupTemplate = null;
        }
    }
        
    /**
     * Pushes a dummy closing event for a group and stages the group inactive. A null group is
     * logged and skipped.
     */
    private void sendDummyClosingEvent (Group group, Map<String, String> event, String groupTemplateId) throws Exception {
        // Make sure that the group is valid
        if (null == group) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "sendDummyClosingEvent",
            		"TemplateId", groupTemplateId,
                    "FunctionMessage", "Could not send dummy closing event because the episode is null."));
            return;
        }
        // indexing group in case of any new events are skipped in the group
        indexEventToGroup(group, event, true, true, false, getGroupDetails(groupTemplateId));
        LOGGER.warn(LogHelper.GenerateLogMessage("Status", "DummyEventSent", "FunctionName", "sendDummyClosingEvent"));
        // ADD TO KV STORE UPDATE LIST
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName", "sendDummyClosingEvent",
                "Status", "GroupAddedToKVStoreUpdateList",
                "EventId", event.get("event_id"), "GroupId", group.getGroupId(), 
                "GroupStatus", (group != null ? group.getGroupStatus() : null), 
                "TemplateId", groupTemplateId,
                "CountOfGroupsToUpdateToKVStore", this.groupsToUpdate.size()));
        this.addGroupToCreateUpdateList(group, false);
    }
    
    /**
     * A two-entry event holding the current time in seconds and an id built from the group id;
     * group g1 gives Dummy-closing-event-g1.
     */
    private Map<String, String> getClosingDummyEvent(String groupId) {
        Map<String, String> event = new HashMap<>(2);
        event.put("_time", String.valueOf(System.currentTimeMillis() / 1000));
        event.put("event_id", "Dummy-closing-event-"+groupId);
        return event;
    }

    /**
     * Stages a group for the next KV store write under its id, replacing any earlier entry. false
     * marks the group inactive; true leaves its flag as it was and does not reactivate it. The
     * current policy's id is stamped on, so the policy data must be non-null.
     */
    private void addGroupToCreateUpdateList(Group group, boolean isActive) {
        if (!isActive) {
            group.setIsActive(false);
        }
        String group_id = group.getGroupId();

        // We will be setting it in the addEvent but there is a chance that we can add a null group from the 
        // parent group when a new event comes in and has a different value for a breaking criteria such 
        // as drop_group_event : false.
        group.setPolicyId(this.policyMessage.getData().get_key());
        this.groupsToUpdate.put(group_id, group);
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName", "addGroupToCreateUpdateList",
                "FunctionMessage", MessageFormat.format("Added episode={0} with ID={1} to groupsToUpdate list.",
                		group.getGroupTitle(), group.getGroupId()),
                "GroupId", group.getGroupId(),
                "GroupStatus", (group != null ? group.getGroupStatus() : null)));
    }
    
    /**
     * Returns true when the group ends up inactive. An active group whose status is in
     * closingStatuses is switched to inactive, and a group already inactive stays so. An active
     * group with any other status returns false.
     */
    private boolean updateGroupStatusToInactive(Group group) {
        if(this.closingStatuses.contains(group.getGroupStatus()) && group.getIsActive()) {
            group.setIsActive(false);
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                    "GroupId", group.getGroupId(), "FunctionName",
                    "UpdateGroupsInKVStore",
                    "Status", "Skipped",
                    "FunctionMessage",
                    "Group is already been closed. Group state is changed to inactive in rules engine and no events will be processed into this group. Any pending or new events matching this policy will be processed into a new group."));
            return true;
        } else if(!group.getIsActive()) {
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(),
                    "GroupId", group.getGroupId(), "FunctionName",
                    "UpdateGroupsInKVStore",
                    "Status", "Skipped",
                    "FunctionMessage",
                    "Group is inactive so no new events will be processed into this group. Any pending or new events matching this policy will be processed into a new group."));
            return true;
        }
        return false;
    }

    /**
     * Resets one GroupInfo. Split-by is assumed whenever the policy's split_by_field is non-null,
     * even when empty. A null policy is logged and nothing is reset.
     */
    private void forceReset(Policy policy, GroupInfo groupInfo) {
        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                    this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                    "ForceResetGroupInfo", "Status", "Failed",
                    "ErrorMessage", "Cannot force reset because policy is null."));
            return;
        }

        String splitByField = policy.getSplit_by_field();
        boolean splitByFlag = (splitByField != null);

        groupInfo.reset(splitByFlag);
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "ForceResetGroupInfo", "Status", "Completed"));
    }
    
    /**
     * Method to update current groups in the kvstore
     */
    private void updateGroupsInKVStore() {
        // Runs from preStart on the groups passed at construction and only stages them into
        // groupsToUpdate. The KV store write happens on the next plain pulse.
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId",
                this.getPolicyKey(), "PolicyTitle", this.getPolicyTitle(), "FunctionName",
                "UpdateGroupsInKVStore", "Status", "Started"));

        // Update group status for non-action group
        if (this.groupInfos != null) {
            for (GroupInfo groupInfo : this.groupInfos) {
                if (groupInfo != null) {
                    // With sub-groups, every group is staged, and the inactive ones are remembered
                    // with their split-by key. Their slots are reset after the loop, so the
                    // sub-group map is not modified while it is being iterated.
                    if ((groupInfo.getSubGroups() != null) && (groupInfo.getSubGroups().size() > 0)) {
                        // Add all group into update list
                        Map<String, Stack<Group>> subGroups = groupInfo.getSubGroups();
                        ArrayList<String> tempSplitByKeyList = new ArrayList<String>();
                        ArrayList<Group> tempGroupList = new ArrayList<Group>();
                        // Mark any closing status as inactive.
                        for (Entry<String, Stack<Group>> entry : subGroups.entrySet()) {
                            for(Group group: entry.getValue()) {
                                if(updateGroupStatusToInactive(group)) {
                                    tempSplitByKeyList.add(entry.getKey());
                                    tempGroupList.add(group);
                                }
                                this.groupsToUpdate.put(group.getGroupId(), group);
                            }
                        }
                        for(int i=0; i<tempSplitByKeyList.size(); i++) {
                            // updateGroupStatusToInactive setIsActive(false), it means that group.getIsActive() is always false.
                            groupInfo.resetSubGroupWithSplitByHash(tempSplitByKeyList.get(i), tempGroupList.get(i));
                        }
                    } else {
                        // Without sub-groups, only a parent that already has events is staged. If
                        // it is inactive, the whole GroupInfo is reset first.
                        Group group = groupInfo.getParentGroup();
                        if (group.getEventNumber() > 0) {
                            if(updateGroupStatusToInactive(group)) {
                                forceReset(this.policyMessage.getData(), groupInfo);
                            }
                            this.groupsToUpdate.put(group.getGroupId(), group);
                        }
                    }
                }
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", this.actorInstanceId, "PolicyId", this.getPolicyKey(),
                "PolicyTitle", this.getPolicyTitle(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Completed",
                "GroupsToUpdateToKVStoreCount", this.groupsToUpdate.size()));
    }
    
}
