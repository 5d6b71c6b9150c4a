/*
 * Routes rule-engine messages to child actors: one executor per enabled non-default policy, a
 * single default executor, and an aggregator in preview mode. Policy messages create, update or
 * stop executors and keep actorsMap keyed by policy key. Each event is matched against every
 * executor's filter criteria and sent to all matches, falling back to the default executor when
 * none match. Bulk messages are split into single events, with event ids deduplicated across a
 * sliding window of recent chunks. Pulse, done and modular input id messages are broadcast to
 * executors, and the shutdown string stops the router and its children.
 */
package com.splunk.itsi.rule.engine.core;

import com.google.common.base.Throwables;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;
import com.splunk.itsi.rule.engine.kvstore.KvStoreGroup;
import com.splunk.itsi.rule.engine.message.BulkEventMessage;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.PreviewResultMessage;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.FactorField;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.rule.engine.resiliencemanager.actors.ResilienceManagerActor;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.ResilienceManagerInitializeMessage;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.PoisonPill;
import org.apache.pekko.actor.Props;
import org.apache.pekko.actor.Terminated;
import org.apache.pekko.japi.Creator;

/**
 * Runs as a Pekko actor, so its handlers process one message at a time, and the maps and fields
 * below are read and written only from those handlers and the constructor.
 */
public class Router extends AbstractActor {

    /**
     * Message that stops the router and all its child actors.
     */
    public static final String SHUTDOWN = "shutdown";

    /**
     * Defines the number of recently routed chunks whose event ids are kept to skip duplicates.
     * When this is 0, no history is kept and duplicates are only checked within a chunk.
     */
    public static final int GROUP_DEDUP_CHECK_SIZE = PropertyLoader.getProperty("event_grouping_dedup_period", 0);

    /**
     * Defines the Logger variable for Router Actor.
     */
    private final Logger LOGGER = LogManager.getLogger(this);

    /**
     * Defines the Metadata message holding the session key and splunkd URI.
     */
    private final MetaDataMessage metaData;

    /**
     * Defines the boolean variable for preview mode.
     */
    private final boolean isPreview;

    /**
     * Defines the Map of Policy and respective ActorRefs.
     */
    private final Map<Policy, ActorRef> actorsMap;

    /**
     * Defines the PreviewAggregator ActorRef.
     */
    private final ActorRef previewAggregator;

    /**
     * Defines the KvStoreGroup variable for fetching group.
     */
    private KvStoreGroup kvStore;

    /**
     * Defines the DefaultPolicy variable.
     */
    private PolicyMessage defaultPolicy;

    /**
     * Defines the DefaultActor reference.
     */
    private ActorRef defaultActor;

    /**
     * Defines the groups need to be restore to resume state when the PolicyExecutor Actor starts.
     */
    private Map<String, List<GroupInfo>> groupsToRestore;

    /**
     * Reused by every structured log call in this actor to build key/value lines. Since the actor
     * handles one message at a time, calls from different handlers never run at the same moment.
     */
    private StringBuilder logMessageBuilder = new StringBuilder();

    /**
     * Written as the aiId value in every structured log line, so lines from this router instance
     * can be grouped together. It is also exposed through getActorInstanceId.
     */
    private String actorInstanceId = LogHelper.generateRandomId(4);

    /**
     * Computed once in the constructor from the search instance id and the preview, modular input
     * and queue flags. It is put into the log4j ThreadContext in the constructor and again in
     * createReceive.
     */
    private String threadContextComponentName;

    /**
     * Defines the default actor to allow others to access it.
     */
    public ActorRef getDefaultActor() {
         // Null until the first default policy message creates the executor. It becomes null again
         // when the default policy is deleted, and is briefly null while getDefaultActor replaces
         // the executor.
         return defaultActor;
    }

    /**
     * Defines the ResilienceManagerActor instance.
     */
    private ActorRef resilienceManagerActor;

    /**
     * Defines the ResilienceManagerActor to allow others to access it.
     */
    public ActorRef getResilienceManagerActor() {
        // Null in preview mode, when the resilience manager feature is disabled, or when creating
        // the child threw in the constructor.
        return resilienceManagerActor;
    }

    /**
     * Defines the ActorInstanceId to allow others to access it.
     */
    public String getActorInstanceId() {
        return actorInstanceId;
    }

    /**
     * Defines the ArrayList holding the event ids of the most recently routed chunks.
     * Used to prevent the same event id being routed twice to the downstream actors.
     */
    private ArrayList<Set> dedupCheckChunkArray;

    /**
     * Define the behavior of actor during shutdown.
     * @return
     */
    private Receive shuttingDown() {
        // Installed by the shutdown handler through become, so every later message other than
        // Terminated goes to unhandled. Pekko delivers Terminated only for actors this one
        // watches; receiving one stops the router. The PoisonPill the router sends to itself also
        // stops it, and stopping a parent also stops any children still alive.
        return receiveBuilder()
                .match(Terminated.class, message -> {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"FunctionName", "ShuttingDownActor",
                                    "ToActor", getSelf()}));
                    getContext().stop(getSelf());
                })
                .matchAny(message -> unhandled(message))
                .build();
    }

    /**
     * Constructor for Router Actor.
     * @param metaData, Metadata Message having session key and splunkd URI.
     */
    public Router(MetaDataMessage metaData, boolean isPreview, boolean runOnNoah) {
        // Initialise the REMS component name in ThreadContext
        this.threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
                isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
        // ThreadContext is per thread, so this tags only the log lines written on the thread that
        // runs the constructor.
        ThreadContext.put("component", this.threadContextComponentName);

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "RouterInitialization", "Status", "Started"}));

        // A null metadata makes construction throw. In Pekko, an exception in an actor constructor
        // fails the creation of that actor, and the parent's supervisor handles it.
        if (metaData == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouterInitialization", "Status", "Failed",
                            "ErrorMessage", "Invalid Metadata."}));
            throw new IllegalArgumentException("Failed to initialize router.");
        }

        actorsMap = new HashMap<>();
        this.metaData = metaData;
        this.isPreview = isPreview;
        // Starts empty, so the first bulk message is deduplicated only within itself. Later
        // messages are also checked against the chunks kept here.
        dedupCheckChunkArray = new ArrayList();

        // Only preview mode gets an aggregator. It uses the mailbox configured under
        // preview-priority-mailbox, and its child name "aggregator" must be unique under this
        // router.
        if (isPreview) {
            previewAggregator = getContext().actorOf(PreviewAggregator.props().
                    withMailbox("preview-priority-mailbox"), "aggregator");
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouterInitialization", "FunctionStep", "PreviewAggregatorInitialization",
                            "Status", "Initialized"}));
        } else {
            previewAggregator = null;
        }

        // Both the KV store client and the resilience manager read their settings from this map.
        Map<String, String> settings = metaData.getData();

        try {
            // The client is built from the splunkduri and session_key entries for the nobody owner
            // and the SA-ITOA app. Any exception is rethrown as IllegalArgumentException, so
            // construction fails instead of leaving kvStore unset. matchAndSendEvent reads groups
            // through this client.
            kvStore = new KvStoreGroup(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouterInitialization", "FunctionStep", "KVStoreInitialization",
                            "Status", "Initialized"}));
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouterInitialization", "FunctionStep", "KVStoreInitialization",
                            "Status", "Failed", "ErrorMessage", "KVStore initialization failed. Exception=" + e.getMessage()}));
            throw new IllegalArgumentException("Failed to Initialize KVStore because of invalid metadata.");
        }

        // Turn-On the new Resilience Manager with Periodic Backfill.
        if (!FeatureToggles.isFeatureDisabled(FeatureNames.RESILIENCE_MANAGER) && !this.isPreview) {
            try {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "ResilienceManagerActorInitialization", "Status", "Started",
                                "FeatureTogglesFeatureName", FeatureNames.RESILIENCE_MANAGER, "FeatureTogglesFeatureDisabled", false,
                                "FunctionMessage", "Turn-On the new Resilience Manager with Periodic Backfill."}));
                // The resilience manager gets this router as its first props argument. The
                // initialize message is sent right after creation, and messages from one sender to
                // one actor arrive in send order, so it is the first message that child receives
                // from the router.
                resilienceManagerActor = getContext().actorOf(ResilienceManagerActor.props(self(), settings, runOnNoah), "ResilienceManagerActor");
                ResilienceManagerInitializeMessage resilienceManagerInitializeMessage = new ResilienceManagerInitializeMessage();
                resilienceManagerActor.tell(resilienceManagerInitializeMessage, self());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "ResilienceManagerActorInitialization", "Status", "Completed",
                                "FeatureTogglesFeatureName", FeatureNames.RESILIENCE_MANAGER, "FeatureTogglesFeatureDisabled", false}));
            } catch (Exception ex) {
                // Unlike a KV store failure, a failure here is only logged. The field is set to
                // null and the router keeps working without a resilience manager.
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "ResilienceManagerActorInitialization", "Status", "Failed",
                                "FeatureTogglesFeatureName", FeatureNames.RESILIENCE_MANAGER, "FeatureTogglesFeatureDisabled", false,
                                "ErrorMessage", ex.getMessage()}));
                resilienceManagerActor = null;
            }
        }else{
            // Preview runs always take this branch, as do runs with the feature disabled. The log
            // records the actual toggle value, so the two cases can be told apart.
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "ResilienceManagerActorInitialization", "Status", "Skipped",
                            "FeatureTogglesFeatureName", FeatureNames.RESILIENCE_MANAGER, "FeatureTogglesFeatureDisabled", FeatureToggles.isFeatureDisabled(FeatureNames.RESILIENCE_MANAGER),
                            "FunctionMessage", "Turn-Off the new Resilience Manager with Periodic Backfill."}));
            resilienceManagerActor = null;
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "RouterInitialization", "Status", "Completed"}));
    }

    /**
     * Constructor to initialize the Router Actor.
     * @param groupsToRestore, Groups to restore the state of executor
     * @param metaData, Metadata Message having session key and splunkd URI.
     */
    public Router(Map<String, List<GroupInfo>> groupsToRestore, MetaDataMessage metaData, boolean isPreview, boolean runOnNoah) {
        // Delegates to the main constructor first, so all its validation runs before
        // groupsToRestore is stored. The field refers to the caller's map itself, so the removals
        // made by getPolicyExecutorActor also show in that map.
        this(metaData, isPreview, runOnNoah);
        this.groupsToRestore = groupsToRestore;
        // The count is logged as null when no restore map was given.
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "RouterInitialization", "Status", "Completed",
                        "GroupsToRestoreCount", groupsToRestore != null ? groupsToRestore.size() : null}));
    }

    /**
     * Initialize the Props for Create Actor.
     * @param metaData, Metadata Message having session key and splunkd URI.
     * @return
     */
    static public Props props(MetaDataMessage metaData, boolean isPreview, boolean runOnNoah) {
        // The Creator is an anonymous class built in a static method, so it captures only these
        // arguments and no enclosing actor. Pekko calls create whenever it needs an instance,
        // including on restart, and each call builds a new Router from the same arguments.
        return Props.create(Router.class, new Creator<Router>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Router create() {
                return new Router(metaData, isPreview, runOnNoah);
            }
        });
    }

    /**
     * Initialize the Props for Create Actor.
     * @param groupsToRestore, Groups to restore the state of actors.
     * @param metaData, Metadata Message having session key and splunkd URI.
     * @return
     */
    static public Props props(Map<String, List<GroupInfo>> groupsToRestore, MetaDataMessage metaData,
                              boolean isPreview, boolean runOnNoah) {
        // A restart reuses the same groupsToRestore map. Executors created before the restart may
        // already have removed their entries from it, so those entries are not restored again.
        return Props.create(Router.class, new Creator<Router>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Router create() {
                return new Router(groupsToRestore, metaData, isPreview, runOnNoah);
            }
        });
    }

    /**
     * Create a PolicyExecutor ActorRef.
     * @param name, Name of the actor.
     * @return
     */
    private ActorRef getPolicyExecutorActor(String name, PolicyMessage policyMessage) {
        // Restore groups are looked up by policy key and removed once taken, so only the first
        // executor created for a given key receives them. A later executor for the same key, for
        // example after a delete and re-create, starts with null groups. The name must be unique
        // among this router's children or actorOf throws, which is why every caller appends a
        // random UUID.
        List<GroupInfo> groupInfos = null;
        String policy_id = policyMessage.getData().get_key();
        if (groupsToRestore != null && groupsToRestore.containsKey(policy_id)) {
            groupInfos = groupsToRestore.get(policy_id);
            groupsToRestore.remove(policy_id);
        }
        return getContext().actorOf(PolicyExecutor.props(metaData, policyMessage, isPreview, groupInfos), name);
    }

    /**
     * Terminate the PolicyExecutor ActorRef.
     * @param actorRef, ActorRef object.
     */
    private void terminatePolicyExecutor(ActorRef actorRef) {
        // PoisonPill is queued behind the messages already in the executor's mailbox, so the
        // executor handles those before it stops. The router is given as the sender.
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "SendPoisonPill", "FromActor", getSelf(), "ToActor", actorRef}));
        actorRef.tell(PoisonPill.getInstance(), getSelf());
    }

    /**
     * Terminate all the actors.
     */
    private void terminateAllActors() {
        // Policy executors, the default actor and the aggregator each get a PoisonPill and drain
        // their queued messages first. The resilience manager is stopped through context.stop
        // instead, which ends it after its current message. actorsMap, defaultActor and
        // defaultPolicy are left unchanged.
        for (ActorRef actorRef : actorsMap.values()) {
            terminatePolicyExecutor(actorRef);
        }

        if (null != defaultActor) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "SendPoisonPill", "FromActor", getSelf(), "ToActor", defaultActor}));
            defaultActor.tell(PoisonPill.getInstance(), getSelf());
        }

        if (null != previewAggregator) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "SendPoisonPill", "FromActor", getSelf(), "ToActor", previewAggregator}));
            previewAggregator.tell(PoisonPill.getInstance(), getSelf());
        }

        if (this.resilienceManagerActor != null) {
            LOGGER.info("Actor={}, Status={}", "ResilienceManagerActor", "StopInitiated");
            getContext().stop(resilienceManagerActor);
        }
    }

    /**
     * Handles the PreviewEventMessage and forward it to Aggregator Actor of the Router actor.
     * @param previewEventMessage, Message Object having event data.
     */
    private void handlePreviewEventMessage(PreviewEventMessage previewEventMessage) {
        // The aggregator receives the event with this router as sender. Outside preview mode the
        // message is logged as an error and passed to unhandled, which publishes it on the event
        // stream as an unhandled message.
        if (previewAggregator != null && isPreview) {
            previewAggregator.tell(previewEventMessage, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePreviewEventMessage", "Status", "Sent",
                            "ActorMsg", previewEventMessage, "FromActor", getSelf(), "ToActor", previewAggregator}));
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePreviewEventMessage", "Status", "Failed",
                            "ActorMsg", previewEventMessage, "FromActor", getSelf(), "ToActor", previewAggregator,
                            "ErrorMessage", "Could not handle PreviewEventMessage because previewAggregator is not defined"}));
            unhandled(previewEventMessage);
        }
    }

    /**
     * Handles the PreviewResultMessage and forward it to Aggregator Actor of the Router actor.
     * @param previewResultMessage, Message Object for preview window.
     */
    private void handlePreviewResult(PreviewResultMessage previewResultMessage) {
        // forward keeps the original sender, so the aggregator replies directly to whoever asked
        // for the preview result rather than to this router. This differs from
        // handlePreviewEventMessage, which uses tell.
        if (previewAggregator != null && isPreview) {
            previewAggregator.forward(previewResultMessage, getContext());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePreviewResultMessage", "Status", "Sent",
                            "ActorMsg", previewResultMessage, "ActorContext", getContext(), "ToActor", previewAggregator}));
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePreviewResultMessage", "Status", "Failed",
                            "ActorMsg", previewResultMessage, "ActorContext", getContext(), "ToActor", previewAggregator,
                            "ErrorMessage", "Could not handle PreviewEventMessage because previewAggregator is not defined"}));
            unhandled(previewResultMessage);
        }
    }

    /**
     * Define the behavior of the Actor.
     * @return
     */
    @Override
    public Receive createReceive() {

        // createReceive runs once when the actor starts, so this sets the component name on the
        // thread building the behaviour. ThreadContext is thread-local, and handlers may later run
        // on other dispatcher threads.
        ThreadContext.put("component", this.threadContextComponentName);
        return receiveBuilder()
                .match(PulseMessage.class, message -> handlePulseMessage(message))
                .match(PolicyMessage.class, message -> handlePolicyMessage(message))
                .match(EventMessage.class, message -> handleEventMessage(message))
                .match(BulkEventMessage.class, message -> handleBulkEventMessage(message))
                .match(ModularInputIdsMessage.class, message -> handleModuleIdsMessage(message)) // Update ModularInput Id should with PolicyActors.
                .match(String.class, message -> {
                    // Any string other than the shutdown constant is ignored, because this branch
                    // has no else. The order matters: become comes first, so messages arriving
                    // before the stop go to shuttingDown. The PoisonPill to self is queued after
                    // messages already waiting, and the children are then sent their own stop
                    // signals.
                    if (message.equals(Router.SHUTDOWN)) {
                        LOGGER.info("Stopping router...");
                        getContext().become(shuttingDown());
                        // send PoisonPill to ourself
                        LOGGER.info("Sending PoisonPill to {}...", getSelf());
                        getSelf().tell(PoisonPill.getInstance(), ActorRef.noSender());
                        terminateAllActors();
                    }
                })
                .match(PreviewEventMessage.class, message -> handlePreviewEventMessage(message))
                .match(PreviewResultMessage.class, message -> handlePreviewResult(message))
                .match(DoneMessage.class, message -> handleDoneMessage(message))
                .matchAny(message -> {
                    // unhandled publishes the message on the event stream, and the warning also
                    // records it in the router's own log.
                    unhandled(message);
                    LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"ActorMsg", message, "Status", "Skipped",
                                    "ErrorMessage", "Invalid message received by router."}));
                })
                .build();
    }

    /**
     * Handles the DoneMessage and forward it to Aggregator Actor of the Router actor.
     * @param message, Done Message Object.
     */
    private void handleDoneMessage(DoneMessage message) {
        // Done messages are dropped outside preview mode. When isDone is true the message goes to
        // the aggregator, which always exists in preview mode because the constructor created it.
        // Any other done message is broadcast to every policy executor and to the default actor,
        // if one exists.
        if (!isPreview) {
            return;
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "HandleDoneMessage", "Status", "Started",
                        "ActorsCount", actorsMap.size()}));
        if (message.isDone()) {
            previewAggregator.tell(message, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "handleDoneMessage", "Status", "Sent",
                            "ActorMsg", message, "FromActor", getSelf(), "ToActor", previewAggregator}));
        } else {

            for (ActorRef actorRef : actorsMap.values()) {
                actorRef.tell(message, getSelf());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "handleDoneMessage", "Status", "Sent",
                                "ActorMsg", message, "FromActor", getSelf(), "ToActor", actorRef}));
            }

            if (defaultActor != null) {
                defaultActor.tell(message, getSelf());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "handleDoneMessage", "Status", "Sent",
                                "ActorMsg", message, "FromActor", getSelf(), "ToActor", defaultActor}));
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "HandleDoneMessage", "Status", "Completed"}));

    }

    /**
     * Handle ModularInput Ids. This need to be forwarded to PolicyActors.
     *
     * @param message
     */
    private void handleModuleIdsMessage(ModularInputIdsMessage message) {
        // Broadcasts the same message object to every executor in actorsMap and to the default
        // actor. With no executors and no default actor, nothing is sent.
        if (null == message) {
            return;
        }

        for (ActorRef actorRef : actorsMap.values()) {
            actorRef.tell(message, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "handleModuleIdsMessage", "Status", "Sent",
                            "ActorMsg", message, "FromActor", getSelf(), "ToActor", actorRef}));
        }
        if (defaultActor != null) {
            defaultActor.tell(message, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "handleModuleIdsMessage", "Status", "Sent",
                            "ActorMsg", message, "FromActor", getSelf(), "ToActor", defaultActor}));
        }
    }

    /**
     * Handle Pulse Message and forward it to the respective Actors.
     * @param pulseMessage, Pulse message object.
     */
    private void handlePulseMessage(PulseMessage pulseMessage) {
        if (null == pulseMessage) {
            return;
        }

        // The default target is chosen by whether defaultPolicy is set, not by defaultActor.
        // handleDefaultPolicyModification sets the two together, and a delete clears them
        // together. Entries with a null policy or a null actor are skipped in the loop below.
        if (null != defaultPolicy) {
            defaultActor.tell(pulseMessage, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "handlePulseMessage", "Status", "Sent",
                            "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", defaultActor}));
        }

        for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {

            Policy existingPolicy = entry.getKey();
            if (null == existingPolicy) {
                continue;
            }
            ActorRef actorRef = entry.getValue();
            if (null == actorRef) {
                continue;
            }
            actorRef.tell(pulseMessage, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "handlePulseMessage", "Status", "Sent",
                            "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", actorRef,
                            "PolicyId", existingPolicy.get_key()}));
        }
    }

    /**
     * Get the Policy from PolicyMessage.
     * @param policyMessage, PolicyMessage Object.
     * @return
     */
    private Policy getPolicy(PolicyMessage policyMessage) {
        // Shared null guard for the helpers below. A null message yields null and a warning. A
        // non-null message returns its data, which may itself be null; each caller checks for
        // that.
        if (policyMessage == null) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"Status", "Failed",
                            "ErrorMessage", "Policy message is null. Could not get policy ID."}));
            return null;
        }
        return policyMessage.getData();
    }

    /**
     * Get the title of policy.
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private String getPolicyTitle(PolicyMessage policyMessage) {
        // Returns null, with an error log, when the message or its policy is missing. Otherwise it
        // returns the policy title as stored.
        Policy policy = getPolicy(policyMessage);
        if (policy == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"Status", "Failed", "ActorMsg", policyMessage,
                            "ErrorMessage", "Policy is null. Could not get policy title."}));
            return null;
        } else {
            return policy.getTitle();
        }
    }

    /**
     * Get the ID of Policy
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private String getPolicyId(PolicyMessage policyMessage) {
        // Used to build the default executor's actor name. String concatenation turns a null
        // result into the text "null" at the start of that name.
        Policy policy = getPolicy(policyMessage);
        if (policy == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"Status", "Failed", "ActorMsg", policyMessage,
                            "ErrorMessage", "Policy is null. Could not get policy Id."}));
            return null;
        } else {
            return policy.get_key();
        }
    }
    /**
     * Updates the Cache.
     * Remove the entry from actorsMap.
     * @param policyMessage, PolicyMessage Object.
     * @param isUpdate
     */
    private void updateCache(PolicyMessage policyMessage, boolean isUpdate) {
        // Entries are matched by get_key, not by map-key equality, so a new Policy object with the
        // same key finds the old entry. With isUpdate true, the old key object is replaced by the
        // new policy while the same executor is kept. Example: {P(key "a", old filter) → A1}
        // becomes {P'(key "a") → A1}, and matchAndSendEvent then tests P' criteria. Each removal
        // inside the loop is followed at once by break, so the iterator never advances after the
        // map changes. A null policy makes the loop skip every entry.
        Policy policy = getPolicy(policyMessage);
        if (policy == null) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "UpdatePolicyActorCache", "Status", "NotFound",
                            "FunctionMessage", "No policy message to remove from cache."}));
        }
        for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {
            Policy existingPolicy = entry.getKey();
            if (existingPolicy == null || policy == null) {
                continue;
            }
            else if (existingPolicy.get_key().equals(policy.get_key())) {
                ActorRef actorRef = entry.getValue();
                actorsMap.remove(existingPolicy);
                LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "UpdatePolicyActorCache", "Status", "Removed",
                                "PolicyId", existingPolicy.get_key(),
                                "FunctionMessage", "Successfully removed policy from cache."}));
                if (isUpdate) {
                    actorsMap.put(policy, actorRef);
                    LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"FunctionName", "UpdatePolicyActorCache", "Status", "Removed",
                                    "OldPolicy",  existingPolicy, "NewPolicy", policy,
                                    "FunctionMessage", "Removed old entry from cache and add new." +
                            "Successfully added new policy from cache."}));
                }
                break;
            }
        }
    }

    /**
     * Get the ActorRef for Policy if present.
     * @param policyMessage, PolicyMessage Object.
     * @return
     */
    private ActorRef getExistingActor(PolicyMessage policyMessage) {
        // Scans every entry instead of looking up by map key, because the stored Policy object may
        // differ from the one in the message. If two entries shared a key, the last one visited
        // would win. Returns null for the default policy, which is never put into actorsMap.
        ActorRef actorRef = null;
        Policy policy = getPolicy(policyMessage);
        if (policy != null) {
            for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {
                Policy existingPolicy = entry.getKey();
                if (existingPolicy != null && existingPolicy.get_key().equals(policy.get_key())) {
                    actorRef = entry.getValue();
                }
            }
        } else {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "getExistingActor", "Status", "NotFound",
                            "PolicyActor", actorRef, "ActorMsg", policyMessage,
                            "FunctionMessage", "Either actor does not exist or policy ID is not present."}));
        }
        return actorRef;
    }

    /**
     * Handle the actor for default policy.
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private ActorRef handleDefaultPolicyModification(PolicyMessage policyMessage) {
        // Only policies with is_default equal to 1 are handled here. getDefaultActor runs before
        // defaultPolicy is overwritten, because it reads defaultPolicy as the old policy. Swapping
        // these lines would compare the new policy with itself, and the executor would never be
        // replaced on a Smart Mode change.
        if (null != policyMessage && null != getPolicy(policyMessage) && getPolicy(policyMessage).getIs_default() == 1) {
            ActorRef actorRef = getDefaultActor(policyMessage);
            defaultPolicy = policyMessage;
            return actorRef;
        } else {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Not a default policy, hence no action on default actor.");
            }
            return null;
        }
    }

    /**
     * Handle the new policy.
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private ActorRef handleNewPolicy(PolicyMessage policyMessage) {
        // A NEW message for a key that already has an executor returns that executor, so the
        // caller simply forwards the message to it. Default policies go to the single default
        // executor and are not added to actorsMap. Every other policy gets a fresh executor stored
        // under its Policy object.
        ActorRef actorRef = null;
        Policy policy = getPolicy(policyMessage);

        if (policy == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "CreateNewPolicyExecutor", "Status", "NotFound",
                            "ErrorMessage", "New policy does not have ID. No actor created."}));
            return actorRef;
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "CreateNewPolicyExecutor", "Status", "Started",
                            "PolicyId", policy.get_key()}));
        }

        actorRef = getExistingActor(policyMessage);

        if (actorRef != null) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "CreateNewPolicyExecutor", "Status", "Exist",
                            "PolicyId", policy.get_key()}));
            return actorRef;
        } else if (policy.getIs_default() == 1) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "CreateNewPolicyExecutor", "Status", "Created",
                            "IsDefaultPolicy", true, "PolicyId", policy.get_key()}));
            actorRef = handleDefaultPolicyModification(policyMessage);
        } else {
            // The actor name starts with the policy key. A random suffix lets a new executor be
            // created while a stopped one for the same key still holds its name.
            actorRef = getPolicyExecutorActor(policy.get_key() + "-" + UUID.randomUUID().toString(), policyMessage);
            // The map key is this Policy object itself. updateCache later swaps it for the updated
            // object with the same key.
            actorsMap.put(policy, actorRef);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "CreateNewPolicyExecutor", "Status", "Created",
                            "PolicyId", policy.get_key()}));
        }
        return actorRef;
    }

    /**
     * Handles an updated policy.
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private ActorRef handleUpdatePolicy(PolicyMessage policyMessage) {
        // For a non-default policy no executor is created here. An UPDATED message for a key with
        // no executor returns null, and handlePolicyMessage skips it. The default policy goes
        // through getDefaultActor instead, which may stop and recreate its executor when Smart
        // Mode settings change.
        ActorRef actorRef = null;
        Policy policy = getPolicy(policyMessage);
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "handleUpdatePolicy", "Status", "Started",
                        "NewPolicy", policy}));

        if (policy != null && policy.getIs_default() == 1) {
            actorRef = handleDefaultPolicyModification(policyMessage);
        } else {
            actorRef = getExistingActor(policyMessage);
        }
        return actorRef;
    }

    /**
     * Match the critical ace configuration (factor fields, factor weights and service topology) changed or not.
     * @param oldPolicy, old policy object.
     * @param newPolicy, new policy object.
     * @return
     */
    private boolean isAceCriticalConfigurationChanged(Policy oldPolicy, Policy newPolicy) {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "isAceCriticalConfigurationChanged",
                        "OldPolicy", oldPolicy, "NewPolicy", newPolicy}));
        // Returns false when either policy is missing or when Smart Mode is off in both, so factor
        // lists are compared only when at least one side has it on. A null factor list on either
        // side then counts as a change.
        if (null == oldPolicy || null == newPolicy || !(isAceEnabled(oldPolicy) || isAceEnabled(newPolicy))) {
            return false;
        }

        List<FactorWeight> newFactorWeights = newPolicy.getAce_factor_weights();
        List<FactorField> newFactorFields = newPolicy.getAce_factor_fields();

        List<FactorWeight> oldFactorWeights = oldPolicy.getAce_factor_weights();
        List<FactorField> oldFactorFields = oldPolicy.getAce_factor_fields();

        if (null == newFactorFields || null == newFactorWeights || null == oldFactorFields || null == oldFactorWeights) {
            return true;
        }

        // Sorting by natural order makes the comparison ignore list order. Old fields [b, a] and
        // new fields [a, b] both become [a, b] and compare equal. The sort is applied to the very
        // lists the getters returned.
        Collections.sort(newFactorWeights);
        Collections.sort(newFactorFields);
        Collections.sort(oldFactorWeights);
        Collections.sort(oldFactorFields);

        // Differing sizes mean a field or weight was added or removed, so the element loops below
        // run only on lists of equal length.
        if (newFactorFields.size() != oldFactorFields.size() || newFactorWeights.size() != oldFactorWeights.size()) {
            return true;
        }

        for (int index = 0; index < newFactorFields.size(); index++) {
            FactorField newFactorField = newFactorFields.get(index);
            FactorField oldFactorField = oldFactorFields.get(index);
            // Each pair must match both by compareTo and by field type, so changing a field's type
            // alone counts as a change.
            if (newFactorField.compareTo(oldFactorField) != 0 || newFactorField.getField_type().compareTo(oldFactorField.getField_type()) != 0) {
                return true;
            }
        }

        for (int index = 0; index < newFactorWeights.size(); index++) {
            FactorWeight newFactorWeight = newFactorWeights.get(index);
            FactorWeight oldFactorWeight = oldFactorWeights.get(index);
            // Weights are compared with Double.compare: 0.5 against 0.5 is no change, and 0.5
            // against 0.6 is a change. Double.compare treats two NaN values as equal and separates
            // 0.0 from -0.0.
            if (newFactorWeight.compareTo(oldFactorWeight) != 0 || Double.compare(newFactorWeight.getFactorWeight(), oldFactorWeight.getFactorWeight()) != 0) {
                return true;
            }
        }

        // Check whether the service topology setting was toggled

        if ((!oldPolicy.getService_topology_enabled() && newPolicy.getService_topology_enabled()) ||
                (oldPolicy.getService_topology_enabled() && !newPolicy.getService_topology_enabled())) {
            // The two-sided test is true exactly when the old and new topology flags differ, in
            // either direction.
            return true;
        }
        return false;
    }

    /**
     * Creates or removes the default actor.
     * @param policyMessage, PolicyMessage object.
     * @return
     */
    private ActorRef getDefaultActor(PolicyMessage policyMessage) {

        Policy policy = getPolicy(policyMessage);
        boolean isTerminate = false;
        // defaultPolicy still holds the previous default at this point, because
        // handleDefaultPolicyModification assigns it only after this method returns. It is null on
        // the first call, and isAceEnabled treats null as Smart Mode off.
        Policy oldPolicy = getPolicy(defaultPolicy);

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "SetDefaultActor", "Status", "Started",
                        "OldDefaultActor", defaultActor, "OldPolicy", oldPolicy, "NewPolicy", policy,
                        "SmartMode", isAceEnabled(policy)}));

        // Recreate the actor if any of the following applies:
        // 1. Smart Mode is disabled, or enabled with a valid configuration.
        // 2. Smart Mode stays enabled with a valid configuration and the policy's critical fields
        //    (factor fields, factor weights, service topology) changed.

        if ((isAceEnabled(oldPolicy) && !isAceEnabled(policy)) ||
                (!isAceEnabled(oldPolicy) && isAceEnabled(policy) && isValidateAceConfiguration(policy))) {
            // Worked cases: old Smart Mode on and new off recreates the executor. Old off and new
            // on with every required field recreates it; old off and new on with a field missing
            // keeps the current one. Both on and valid, with only a weight changed from 0.5 to
            // 0.6, recreates it. Both off keeps it, and the message is later forwarded to the
            // existing executor.
            isTerminate = true;
        } else if (isAceEnabled(oldPolicy) && isAceEnabled(policy) && isValidateAceConfiguration(policy)) {
            if (isAceCriticalConfigurationChanged(oldPolicy, policy)) {
                isTerminate = true;
            }
        }

        // The old executor gets a PoisonPill and is dropped from the field at once. The
        // replacement is created below under a new UUID name, so both may exist briefly while the
        // old one drains its mailbox.
        if (defaultActor != null && isTerminate) {
            terminatePolicyExecutor(defaultActor);
            LOGGER.info("Terminating old default actor system={}.", defaultActor.path());
            defaultActor = null;
        }

        // Also covers the first default policy, when no executor exists yet. A null policyMessage
        // leaves defaultActor null, and the method returns null.
        if (defaultActor == null) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "SetDefaultActor", "Status", "Processing",
                            "SmartMode", isAceEnabled(policy),"FunctionMessage",
                            "Enabling rules engine default policy."}));
            if (null != policyMessage) {
                defaultActor = getPolicyExecutorActor(getPolicyId(policyMessage) + "-" + UUID.randomUUID().toString(), policyMessage);
            }
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "SetDefaultActor", "Status", "Processing",
                            "FunctionMessage", "No changes in default actor due to policy update."}));
        }

        if (null != defaultActor) {
            LOGGER.info("Default actor={}.", defaultActor.path().name());
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                new Object[]{"FunctionName", "SetDefaultActor", "Status", "Completed",
                        "defaultActor", defaultActor}));

        return defaultActor;
    }

    /**
     * Validate Ace Configuration.
     * @param policy, policy object to validate if it has required configurations.
     * @return
     */
    private boolean isValidateAceConfiguration(Policy policy) {
        // All nine Smart Mode settings must be non-null for the configuration to count as valid.
        // With Smart Mode off the result is false and nothing is logged. Only presence is checked,
        // not the content of each setting.
        if (!isAceEnabled(policy)) {
            return false;
        }
        if (null == policy.getAce_breaking_criteria() || null == policy.getAce_factor_weights() || null == policy.getAce_factor_fields()
                || null == policy.getAce_group_assignee() || null == policy.getAce_group_severity() || null == policy.getAce_group_description()
                || null == policy.getAce_group_title() || null == policy.getAce_group_status() || null == policy.getAce_group_instruction()) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "isValidateAceConfiguration", "Status", "Failed",
                            "ErrorMessage", "One or more required fields are not defined for the policy. Cannot enable Smart Mode."}));
            return false;
        }
        return true;
    }

    /**
     * Check if ace enabled for the existing policy.
     * @param policy, policy object to validate if smart mode is enabled or not
     * @return
     */
    private boolean isAceEnabled(Policy policy) {
        // A null policy counts as Smart Mode off. Callers can therefore pass the old default
        // policy, which is null before the first default arrives.
        return (null != policy && policy.getAce_enabled());
    }

    /**
     * Handle the PolicyMessage received over the mailbox.
     * Fetch existing actor and send message to it if found.
     * @param policyMessage, PolicyMessage object.
     */
    private void handlePolicyMessage(PolicyMessage policyMessage) {
        ActorRef actorRef = null;

        // A disabled policy is dropped unless the message is a delete, so deleting a disabled
        // policy still reaches the code that stops its executor. A null message or null policy is
        // dropped before its state is read.
        if (policyMessage == null || getPolicy(policyMessage) == null || (getPolicy(policyMessage).getDisabled() == 1 && policyMessage.getPolicyState() != PolicyState.DELETED)) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePolicyMessage", "Status", "Skipped",
                            "FunctionMessage", "Policy is either disabled or null, skipping it."}));
            return;
        } else if (policyMessage.getPolicyState() == PolicyState.NEW) {
            // For a new policy, the executor, whether just created or already present, is also
            // sent the message itself further below.
            actorRef = handleNewPolicy(policyMessage);
        } else if (policyMessage.getPolicyState() == PolicyState.UPDATED) {
            // handleUpdatePolicy finds the executor by key first. updateCache then replaces the
            // map key with the new Policy object, so routing uses the updated criteria from the
            // next event on. The default policy has no map entry, so for it updateCache changes
            // nothing.
            actorRef = handleUpdatePolicy(policyMessage);
            updateCache(policyMessage, true);
        } else if (policyMessage.getPolicyState() == PolicyState.DELETED) {
            // Only an actor already in memory for the deleted policy can be removed; for the
            // default policy that is the default actor.
            actorRef = getExistingActor(policyMessage);
            // defaultActor and defaultPolicy are cleared here, before the stop is sent below, so
            // later pulses and unmatched events no longer target the stopped executor.
            if (null == actorRef && getPolicy(policyMessage).getIs_default() == 1) {
                actorRef = defaultActor;
                defaultActor = null;
                defaultPolicy = null;
            }
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"Status", "Failed", "ActorMsg", policyMessage,
                            "ErrorMessage", "Invalid state found for the Policy."}));
            // An unknown state throws out of the message handler, and this router's supervisor
            // decides how to handle the failure.
            throw new IllegalArgumentException("Invalid state found for PolicyMessage.");
        }

        if (actorRef != null) {
            if (policyMessage.getPolicyState() == PolicyState.DELETED) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "HandlePolicyMessage", "Status", "Removed",
                                "PolicyActor", actorRef}));
                // The stop is sent first, then the entry is dropped so routing no longer selects
                // this executor. The default policy has no entry, so only its actor is stopped.
                terminatePolicyExecutor(actorRef);
                updateCache(policyMessage, false);
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "HandlePolicyMessage", "Status", "Sent",
                                "ActorMsg", policyMessage, "FromActor", getSelf(), "ToActor", actorRef}));
                // This message is how the executor learns of the new or changed policy. For an
                // executor created while handling this same message, it is the first message the
                // executor gets from the router.
                actorRef.tell(policyMessage, getSelf());
            }
        } else {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandlePolicyMessage", "Status", "Skipped",
                            "FunctionMessage", "Could not find actor, Skipping it."}));
            // A null actor here means no executor exists for the key: an update for an unknown
            // non-default policy, a delete of a policy that was never started, or a new default
            // policy sent with a null message.
            unhandled(policyMessage);
        }
    }

    /**
     * Check the event matches the policy and filter criteria. For Sucessfuly matching forward it to respective actor.
     * If not, move the event to default actor.
     * @param eventMessage, EventMessage object.
     */
    private void matchAndSendEvent(EventMessage eventMessage) {
        Map<String, String> event = eventMessage.getData().getEvent();
        boolean isTicketEvent = TicketSystemUtils.isTicketEvent(event);
        // Ticket events must pass four gates before routing: general, Remedy and Jira
        // bidirectional ticketing must all be enabled, and the run must not be a preview. Failing
        // any gate drops the event without sending it anywhere, not even to the default actor.
        if (isTicketEvent) {
            if (!CommonUtils.isFeatureEnabled("itsi-bidirectional-ticketing")) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "EventSkipped",
                                "IsBidirectionalTicketingEnabled", false, "EventId", event.get("event_id"),
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "FunctionMessage", "Bidirectional Ticketing is disabled. Skipping event."}));
                return;
            }
            // If disabled for bmc remedy skip ticketing
            if (!CommonUtils.isFeatureEnabled("itsi-remedy-bidirectional-ticketing")) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "EventSkipped",
                                "IsBidirectionalTicketingEnabled", false, "EventId", event.get("event_id"),
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "FunctionMessage", "BMC Remedy Bidirectional Ticketing is disabled. Skipping event."}));
                return;
            }

            if (!CommonUtils.isFeatureEnabled("itsi-jira-bidirectional-ticketing")) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "EventSkipped",
                                "IsBidirectionalTicketingEnabled", false, "EventId", event.get("event_id"),
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "FunctionMessage", "Jira Bidirectional Ticketing is disabled. Skipping event."}));
                return;
            }
            if (isPreview) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                "Status", "EventSkipped", "EventId", event.get("event_id"),
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "FunctionMessage", "Preview Mode. Skipping event."}));
                return;
            }
        }

        boolean isMatchOnce = false;
        if (isTicketEvent) {
            // Ticket events belong to an existing group: both the system and the user group record
            // for group_id must be found in the KV store, or the event is dropped.
            // setEventFieldsFromGroup then fills fields of the event map from those records before
            // matching. A KV store exception is logged with its stack trace and also drops the
            // event.
            String groupId = event.get("group_id");
            try {
                Map<String, Object> systemGroup = kvStore.getSystemGroupById(groupId);
                Map<String, Object> userGroup = kvStore.getUserGroupById(groupId);

                if (systemGroup == null || userGroup == null) {
                    LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "Failed",
                                    "EventId", event.get("event_id"), "GroupId", groupId,
                                    "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                    "GroupId", groupId, "ErrorMessage", "Couldn't find group in system or user collection for the groupId."}));
                    return;
                }
                TicketSystemUtils.setEventFieldsFromGroup(event, systemGroup, userGroup);
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "Processed",
                                "EventId", event.get("event_id"), "GroupId", groupId,
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "GroupId", groupId, "FunctionMessage", "Add PolicyId."}));
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors", "Status", "Failed",
                                "EventId", event.get("event_id"), "GroupId", groupId,
                                "TicketId", event.get("ticket_id"), "TicketSystem", event.get("ticket_system"),
                                "GroupId", groupId, "ErrorMessage", Throwables.getStackTraceAsString(e)}));
                return;
            }
        }

        boolean breakGroupEvent = false;
        // Boolean.parseBoolean is true only for the text "true" in any letter case, so values such
        // as 1 or yes do not mark a break event.
        if (event.containsKey("break_group_flag") && (Boolean.parseBoolean(event.get("break_group_flag")))) {
            breakGroupEvent = true;
        }

        for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {
            Policy policy = entry.getKey();

            // An event without itsi_policy_id never has a key match, so it can reach executors
            // only through filter matching.
            boolean policyKeyMatch = (event.containsKey("itsi_policy_id") &&
                    event.get("itsi_policy_id").equals(policy.get_key()));

            boolean breakEventCheck = breakGroupEvent && policyKeyMatch;
            //Ensures that ticket event may only match against matching policies
            boolean isTicketMatch = !breakEventCheck && isTicketEvent && policyKeyMatch;
            // Per policy: a break event goes only to the executor whose key equals its
            // itsi_policy_id, with no filter matching. Any other event goes to every executor
            // whose filter criteria match, and a ticket event also goes to the executor named by
            // its itsi_policy_id. Example: a break event naming p2, with executors p1 and p2,
            // reaches only p2; a normal event matching the filters of both p1 and p2 reaches both.
            if (breakEventCheck || (!breakGroupEvent && (DecisionEngine.isEventMatchesFilterCriteria(event, policy, null, false) ||
                    isTicketMatch))) {
                isMatchOnce = true;
                ActorRef actorRef = entry.getValue();
                actorRef.tell(eventMessage, getSelf());
                // The guard skips building the log array for each matched executor when info
                // logging is off.
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                    "Status", "EventMatchedPolicy", "Status", "Sent", "PolicyId", policy.get_key(),
                                    "PolicyTitle", policy.getTitle(), "EventId", event.get("event_id"),
                                    "ActorMsg", eventMessage, "FromActor", getSelf(), "ToActor", actorRef}));
                }
            }
        }

        // Fallback when no executor took the event. A break event without itsi_policy_id is
        // dropped. A break event naming any policy other than the current default is dropped when
        // a default policy exists. Otherwise the default actor gets the event, except for ticket
        // events, which are dropped. Example: a break event naming the default policy key reaches
        // the default actor, because the default policy is never in actorsMap.
        if (!isMatchOnce) {

            if (breakGroupEvent && !event.containsKey("itsi_policy_id")) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                "Status", "EventSkipped", "IsBreakGroupEvent", true, "EventId", event.get("event_id"),
                                "FunctionMessage", "There is no itsi_policy_id specified for the break episode event. Skipping event."}));
                return;

            } else if (breakGroupEvent && null != defaultPolicy && (null != defaultPolicy.getData()) && !event.get("itsi_policy_id").equals(defaultPolicy.getData().get_key()) ) {
                LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                "Status", "EventSkipped", "IsBreakGroupEvent", true, "EventId", event.get("event_id"),
                                "PolicyId", event.get("itsi_policy_id"), "FunctionMessage", "Could not find the specified policy for the break episode event. Skipping event."}));
                return;

            } else if (defaultActor != null) {
                if (isTicketEvent) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                    "Status", "EventSkipped", "IsBidirectionalTicketingEnabled", false, "EventId", event.get("event_id"),
                                    "PolicyId", event.get("itsi_policy_id"), "TicketId", event.get("ticket_id"),
                                    "TicketSystem", event.get("ticket_system"),
                                    "FunctionMessage", "No matching Policy. Skipping event."}));
                    return;
                }
                defaultActor.tell(eventMessage, getSelf());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                "Status", "EventMatchedPolicy", "Status", "Sent", "PolicyId", "itsi_default_policy",
                                "PolicyTitle", "itsi_default_policy", "EventId", event.get("event_id"),
                                "ActorMsg", eventMessage, "FromActor", getSelf(), "ToActor", defaultActor,
                                "FunctionMessage", "Sent to DefaultActor"}));
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "SendEventToMatchedPolicyExecutors",
                                "Status", "EventSkipped", "PolicyId", "itsi_default_policy",
                                "PolicyTitle", "itsi_default_policy", "EventId", event.get("event_id"),
                                "ActorMsg", eventMessage, "FromActor", getSelf(), "ToActor", defaultActor,
                                "FunctionMessage", "No DefaultPolicy and No DefaultActor. Skipping Event."}));
            }
        }
        return;
    }

    /**
     * Handle the event in the eventMessage and forward it to matching Policy Executors if not then to default actor.
     *
     * @param eventMessage, EventMessage Object.
     */
    private void routeSingleEvent(EventMessage eventMessage) {
        // Null or empty event maps are dropped before matching. The log records whether the event
        // was a restored one.
        Map<String, String> event = eventMessage.getData().getEvent();
        if (event == null || event.size() == 0) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouteSingleEvent", "Status", "EventSkipped", "IsBackfilledEvent",
                            eventMessage.isRestoredEvent(), "FunctionMessage", "Event is Null or Empty. Skipping Event."}));
            return;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "RouteSingleEvent", "Status", "EventRouted",
                            "IsBackfilledEvent", eventMessage.isRestoredEvent(), "EventId", event.get("event_id")}));
        }
        matchAndSendEvent(eventMessage);
    }

    /**
     * Handles the EventMessage and routes its event.
     * @param eventMessage, EventMessage Object.
     */
    private void handleEventMessage(EventMessage eventMessage) {
        // Single events skip the event id dedup done for bulk messages, and their ids are not
        // added to the dedup window.
        routeSingleEvent(eventMessage);
    }

    /**
     * Handles the event id deduplication. Routes the events of the bulk message and skips
     * events whose ids were already routed in this chunk or in the recently kept chunks.
     *
     * @param bulkEventMessage, BulkEventMessage Object.
     */
    private void handleBulkEventMessage(BulkEventMessage bulkEventMessage) {
        // A null event list is dropped and leaves the window unchanged. An empty list routes
        // nothing, yet when the window is on it still adds an empty set as the newest chunk and
        // can push out the oldest.
        List<Event> events = bulkEventMessage.getData();
        if (events == null) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    new Object[]{"FunctionName", "HandleBulkEventMessage", "Status", "Skipped",
                            "FunctionMessage", "BulkEventMessage is Null. Skipping Event."}));
            return;
        }

        // Collect the event ids of all recently routed chunks
        Set<String> groupedEventIds = new HashSet<>();
        // The union is rebuilt from the kept chunks for every bulk message. The current chunk is
        // not in dedupCheckChunkArray yet, so duplicates within it are caught by chunkEventIds
        // instead.
        for (Set<String> chunkSet : dedupCheckChunkArray) {
            groupedEventIds.addAll(chunkSet);
        }

        Set<String> chunkEventIds = new HashSet<>();
        for (Event event : events) {
            Map<String, String> eventMap = event.getEvent();
            // Only the ids of routed events are recorded, so a skipped duplicate adds nothing. An
            // event without event_id gives a null id, and a HashSet holds null like any other
            // value, so a second such event in the window is skipped as a duplicate.
            String eventId = eventMap.get("event_id");
            // If the event id was seen in the same chunk or routed recently by a previous chunk
            // skip, else further route the event
            if (!chunkEventIds.contains(eventId) && !groupedEventIds.contains(eventId)) {
                // Each routed event gets its own EventMessage that carries the bulk message's
                // restored flag, so restored events stay marked as restored downstream.
                Event eventObject = new Event(eventMap);
                EventMessage eventMessage = new EventMessage(eventObject, bulkEventMessage.isRestoredEvents());
                routeSingleEvent(eventMessage);
                chunkEventIds.add(eventId);
            } else {
                LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        new Object[]{"FunctionName", "HandleBulkEventMessage", "Status", "Skipped",
                                "msgId", bulkEventMessage.getMessageId(), "EventId", eventId,
                                "FunctionMessage", "Duplicate grouping detected for event. Skipping Event."}));
            }
        }
        // Remove the oldest chunk and add the latest chunk
        if (GROUP_DEDUP_CHECK_SIZE > 0) {
            // Window example with GROUP_DEDUP_CHECK_SIZE 3: after chunks A, B and C the list is
            // [A, B, C]. For chunk D the loop removes A, then D is appended, giving [B, C, D]. D
            // itself was checked against A, B and C, so each chunk is compared with the previous
            // three. Using while instead of if also trims a longer list in one pass. With a size
            // of 0 or less, no chunk is kept.
            while (dedupCheckChunkArray.size() >= GROUP_DEDUP_CHECK_SIZE) {
                dedupCheckChunkArray.remove(0);
            }

            dedupCheckChunkArray.add(chunkEventIds);
        }
    }
}
