package com.splunk.itsi.rule.engine.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.splunk.Service;
import com.splunk.alerts.AlertGrouper;
import com.splunk.itsi.correlation.engine.core.EventDataExtractor;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.core.utils.EventPusher;
import com.splunk.itsi.rule.engine.core.utils.TicketSystemUtils;
import com.splunk.itsi.rule.engine.kvstore.KvStoreGroup;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyGroupUpdatesKVStoreSyncScheduleMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyRulesCheckScheduleMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.RefreshSubGroupsScheduleMessage;
import com.splunk.itsi.rule.engine.message.ScheduleMessage;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.PropertyLoader;
import com.splunk.itsi.utils.PropertyService;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

public class PolicyExecutor extends AbstractActor {

    /**
     * Pause in milliseconds, default 1000, taken with Thread.sleep before actions run in the
     * break-group, episode and ticket paths. It blocks the calling thread for that long on every
     * such event, and once per broken group in handleBreakGroupEvent.
     */
    private static final long ACTION_EXECUTION_DELAY =
            PropertyLoader.getProperty("action_execution_delay", 1000);
    private final Logger LOGGER = LogManager.getLogger(PolicyExecutor.class);
    /**
     * Connection settings read in the constructor (splunkduri, session_key, username, app) and
     * later handed unchanged to the EventDataExtractor child when it is created.
     */
    private final MetaDataMessage metaData;
    /**
     * When true, ticket events are dropped, rules checks in handleEvent are skipped,
     * addGroupToCreateUpdateList does nothing and restoreMlStateMap is not run; events are still
     * pushed, with the preview flag passed to EventPusher.
     */
    private final boolean isPreview;
    /**
     * Current policy, replaced by handlePolicyMessage and read by nearly every handler, including
     * the jobs that run on the scheduler thread.
     */
    private PolicyMessage policyMessage;
    /**
     * Grouping state for non-ace policies: parent group, split-by sub-groups, event counts and
     * previous events. For ace policies it is a fresh placeholder that only carries the policy id
     * and title, and grouping is left to the EventDataExtractor child.
     */
    private GroupInfo groupInfo;
    /**
     * Only assigned for ace policies, where a null argument becomes an empty list; passed to the
     * EventDataExtractor child when it is created.
     */
    private List<GroupInfo> groupInfos;
    private EventPusher eventPusher;
    private CommonUtils.EventActionUtils eventActionUtils;
    private ActorRef eventDataExtractor;
    private KvStoreGroup kvStore;
    /**
     * Read and flushed to the KV store by processPulseMessage through kvStore.insertGroups, then
     * cleared.
     */
    private Map<String, Group> groupsToUpdate;
    /**
     * Pending user-collection snapshots keyed by group id. A later update for the same id replaces
     * the earlier copy, so each drain writes at most one snapshot per group; concurrent because
     * the actor thread fills it while scheduler jobs drain it.
     */
    private ConcurrentHashMap<String, Group> userCollectionGroupsToUpdate;
    /**
     * Counterpart of the user map holding the system-collection JSON from
     * kvStore.groupToSystemJson. Every queued group update lands here, whether or not the group
     * has dirty user fields.
     */
    private ConcurrentHashMap<String, JsonNode> systemCollectionGroupsToUpdate;
    /**
     * Log component name; ThreadContext is per thread, so it is put again on each thread that runs
     * this actor's code, including scheduler tasks.
     */
    private String threadContextComponentName;
    /**
     * Rules-check interval in milliseconds, default 60 * 1000 = 60000 (one minute); used as both
     * initial delay and repeat delay.
     */
    private Integer policyRulesCheckFrequency;
    private Integer refreshSubGroupsFrequency;
    /**
     * Random 4-character id from LogHelper, written into every log line and into each
     * self-schedule message; the scheduled handlers ignore messages carrying a different id.
     */
    private String actorInstanceId;
    private Service service;
    private PropertyService configService;
    /**
     * Parsed from the itsi_notable_event_status conf; closingStatuses is derived from it.
     */
    private Map<String, Object> itsiNotableEventStatusMap;
    private Map<String, Object> itsiNotableEventSeverityMap;
    /**
     * Statuses that count as closed; used by CommonUtils.hasClosingAction to spot closing actions
     * and by updateGroupStatusToInactive to spot closed groups.
     */
    private ArrayList<String> closingStatuses;
    /**
     * Ids of events already handled, checked in createReceive; entries expire after the configured
     * seconds or are evicted once the size cap is passed.
     */
    private LoadingCache<String, String> processedEventIdsCache;
    /**
     * Wall-clock milliseconds of the last move from the pending maps into the queues; compared
     * with kvStoreUpdatePeriodMillis in addGroupToCreateUpdateList and the rules-check job.
     */
    private long lastKVStoreStateUpdatedTime;
    /**
     * Groups ready to be written to the user collection; drained in batches of
     * KvStoreGroup.GROUP_BATCH_UPDATE_LIMIT by the KV store sync job.
     */
    private BlockingQueue<Group> userGroupQueue;
    /**
     * System-collection JSON ready to be written; drained in the same batch size as
     * userGroupQueue.
     */
    private BlockingQueue<JsonNode> systemGroupQueue;
    /**
     * Default 10000 ms; both the spacing of the KV store sync job and the minimum age before
     * pending maps are moved into the queues.
     */
    private int kvStoreUpdatePeriodMillis;
    private ScheduledExecutorService scheduledExecutorService;
    private int schedulerExecutorServiceThreadPoolSize;
    private final int splunkApiRetryCount;
    /**
     * Subtracted from GroupInfo.DEFAULT_SUB_GROUP_LIMIT to get the sub-group count that triggers
     * the UI warning; default 500.
     */
    private final int subgroupAlertLimitOffset;
    /**
     * Shared buffer handed to LogHelper.GenerateLogMessage by most log calls in this class.
     */
    private StringBuilder logMessageBuilder;
    /**
     * Assigns group ids for AICE policies in fetchGroup_smartPolicy; its internal state is cleared
     * by handlePolicyMessage when AICE fields change.
     */
    private AlertGrouper alertGrouper;
    /**
     * Per group id, the recent raw events that alertGrouper uses for AICE grouping. Seeded by
     * restoreMlStateMap and emptied for a group whenever that group closes or resets.
     */
    private Map<String, List<Map<String, String>>> mlStateMap;

    public String getActorInstanceId() {
        return actorInstanceId;
    }

    /**
     * Validates the messages, then builds collaborators in a fixed order: KV store client, maps
     * and queues, intervals, EventPusher, EventActionUtils, conf-derived maps, an initial KV store
     * sync of existing groups, ML state restore, the dedup cache and finally the self schedulers.
     * KvStoreGroup, EventPusher and EventActionUtils failures abort construction; conf, KV sync
     * and cache failures are only logged and construction goes on.
     */
    public PolicyExecutor(MetaDataMessage metaData, PolicyMessage policyMessage, boolean isPreview, List<GroupInfo> groupInfos) throws MalformedURLException {
        this.logMessageBuilder = new StringBuilder();
        this.alertGrouper = new AlertGrouper();
        this.mlStateMap = new HashMap<>();
        this.actorInstanceId = LogHelper.generateRandomId(4);
        this.threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
                isPreview, RulesEngineSearch.isModInput,
                RulesEngineSearch.isQueueMode);
        // Construction runs on whatever thread creates the actor, so the log component is set
        // here; handlers set it again on their own threads.
        ThreadContext.put("component", this.threadContextComponentName);

        if (null != metaData && null != metaData.getData()) {
            if (null != policyMessage && null != policyMessage.getData()) {
                this.policyMessage = policyMessage;
                this.metaData = metaData;
                // Derives the policy's time limits before any event is handled;
                // handlePolicyMessage repeats this for every replacement policy.
                this.policyMessage.getData().extractTimeLimitsForPolicy();

                // For ace policies the given list is kept for the EventDataExtractor child;
                // otherwise only its first GroupInfo is used, and a null list yields a new empty
                // one.
                if (this.policyMessage.getData().getAce_enabled()) {
                    this.groupInfos = null == groupInfos ? new ArrayList<>() : groupInfos;
                    this.groupInfo = new GroupInfo();
                } else {
                    this.groupInfo = null == groupInfos ? new GroupInfo() : groupInfos.get(0);
                }
                this.isPreview = isPreview;
                // Both branches above leave groupInfo non-null, so the policy id and title can be
                // stamped on it unconditionally.
                groupInfo.setPolicyId(getPolicyKey());
                groupInfo.setPolicyTitle(getPolicyTitle());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(),
                        "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "PolicyExecutorInitialization",
                        "Status", "Started",
                        "ActorMsg", policyMessage,
                        "ActiveGroupsCount", null != groupInfo.getSubGroups() ? groupInfo.getSubGroups().size() : null,
                        "AllGroupsCount", groupInfo.getSubGroupsSize(),
                        "EventCount", groupInfo.getCount()));

                Map<String, String> settings = metaData.getData();
                // The KV store client is bound to user "nobody" and app "SA-ITOA"; any failure is
                // rethrown as IllegalArgumentException, so the actor never starts without it.
                try {
                    this.kvStore = new KvStoreGroup(settings.get("splunkduri"),
                            settings.get("session_key"), "nobody", "SA-ITOA");
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "KVStore initialization failed. Exception=" + e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                    throw new IllegalArgumentException("Failed to Initialize KvStoreGroup because of invalid metadata.");
                }

                this.groupsToUpdate = new HashMap<>();
                this.userCollectionGroupsToUpdate = new ConcurrentHashMap<>();
                this.systemCollectionGroupsToUpdate = new ConcurrentHashMap<>();
                // Starting the clock now means the first move from the pending maps into the
                // queues happens only after one full update period, 10 seconds by default.
                this.lastKVStoreStateUpdatedTime = System.currentTimeMillis();
                this.userGroupQueue = new LinkedBlockingQueue<>();
                this.systemGroupQueue = new LinkedBlockingQueue<>();
                // With the default pool size of 1 the three scheduled jobs never overlap one
                // another, though they still run in parallel with the actor's message thread.
                schedulerExecutorServiceThreadPoolSize = PropertyLoader.getProperty("scheduler_thread_pool_size", 1);
                scheduledExecutorService = Executors.newScheduledThreadPool(schedulerExecutorServiceThreadPoolSize);
                kvStoreUpdatePeriodMillis = PropertyLoader.getProperty("kvstore_update_frequency_delay", 10000);
                policyRulesCheckFrequency = PropertyLoader.getProperty("policy_rules_check_frequency_delay", 60 * 1000);
                // Default 180 * 60 * 1000 = 10,800,000 ms, so sub-groups are refreshed every three
                // hours.
                refreshSubGroupsFrequency = PropertyLoader.getProperty("refresh_subgroups_frequency_delay", 180 * 60 * 1000);
                try {
                    eventPusher = new EventPusher(settings.get("session_key"), settings.get("splunkduri"), settings.get("app"));
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventPusherInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                    throw new IllegalArgumentException("Failed to Initialize EventPusher because of invalid metadata.");
                }
                try {
                    eventActionUtils = new CommonUtils.EventActionUtils(settings.get("splunkduri"), settings.get("session_key"), settings.get("username"), settings.get("app"));
                } catch (MalformedURLException e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventActionUtilsInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                    // Rethrown unchanged, which the constructor's throws clause allows; the
                    // Creator in props declares the same exception.
                    throw e;
                }
                try {
                    // Errors anywhere in this block are only logged, so construction continues
                    // with service, configService and the status and severity fields possibly
                    // unset, and no closing status known.
                    service = SplunkServiceUtils.getService(settings.get("splunkduri"), settings.get("session_key"), settings.get("username"), settings.get("app"));
                    configService = new PropertyService(service);
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
                    };
                    // Each conf is read as a JSON string and parsed into a String-to-Object map
                    // through the shared TypeReference.
                    itsiNotableEventStatusMap = (Map<String, Object>) mapper.readValue(configService.getConf(settings.get("app"), "itsi_notable_event_status"), typeRef);
                    itsiNotableEventSeverityMap = (Map<String, Object>) mapper.readValue(configService.getConf(settings.get("app"), "itsi_notable_event_severity"), typeRef);
                    closingStatuses = CommonUtils.getClosingStatuses(itsiNotableEventStatusMap);

                    // Hands both maps to CommonUtils so its helpers work with the same status and
                    // severity definitions.
                    CommonUtils.setStatusAndSeverity(itsiNotableEventStatusMap, itsiNotableEventSeverityMap);
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventActionUtilsInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                    closingStatuses = new ArrayList<String>();
                }
                try {
                    // Queues the state of groups already held in groupInfo for the KV store and
                    // resets those that are closed or inactive, so restored state stops taking
                    // events into them.
                    updateGroupsInKVStore();
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "UpdateGroupsInKVStore", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                }
                // Restoring ML state runs blocking searches; preview actors skip it, and
                // restoreMlStateMap itself returns early for non-AICE policies.
                if (!isPreview) {
                    restoreMlStateMap();
                }
                try {
                    // Defaults are 75 * 60 = 4500 seconds (75 minutes) before an id expires and
                    // 10,000,000 ids at most.
                    int cacheExpiryTime = PropertyLoader.getProperty("event_cache_expiry_time", 75 * 60);
                    int cacheSize = PropertyLoader.getProperty("event_cache_max_entries", 10000000);
                    // The loader just echoes the key; createReceive only uses getIfPresent and
                    // put, so it is never invoked there.
                    CacheLoader<String, String> cacheLoader = new CacheLoader<String, String>() {
                        @Override
                        public String load(String eventId) {
                            return eventId;
                        }
                    };
                    // A single concurrency segment is enough because entries are written from
                    // createReceive; expiry counts from the write, not the last read.
                    processedEventIdsCache = CacheBuilder.newBuilder()
                            .concurrencyLevel(1)
                            .expireAfterWrite(cacheExpiryTime, TimeUnit.SECONDS)
                            .maximumSize(cacheSize)
                            .build(cacheLoader);
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "ProcessedEventIdsCacheInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
                }
                // Scheduling starts only after kvStore, groupInfo, the maps and the queues exist,
                // since the jobs use all of them; each job's first run still waits for its initial
                // delay.
                initializeSelfSchedulers();
                // Final fields are assigned last; they are read by the refresh job, whose first
                // run comes hours after construction with the default delay.
                splunkApiRetryCount = PropertyLoader.getProperty("splunk_api_retry_count", 3);
                subgroupAlertLimitOffset = PropertyLoader.getProperty("subgroup_alert_limit_offset", 500);

                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Completed"));
            } else {
                // policyMessage is only assigned inside the valid branch, so this log and the one
                // for invalid metadata carry null policy id and title.
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "Invalid PolicyMessage."));
                throw new IllegalArgumentException("Failed to initialize actor because of invalid policyMessage.");
            }
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "Invalid Metadata."));
            throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
        }
    }

    /**
     * Runs the full constructor, which builds its own dedup cache, and then replaces that cache
     * with the one given. Passing null turns de-duplication off, because createReceive checks the
     * field for null before every lookup and put.
     */
    public PolicyExecutor(MetaDataMessage metaData, PolicyMessage policyMessage, boolean isPreview, List<GroupInfo> groupInfo, LoadingCache<String, String> processedEventIdsCache) throws MalformedURLException {
        this(metaData, policyMessage, isPreview, groupInfo);
        this.processedEventIdsCache = processedEventIdsCache;
    }

    /**
     * Uses an explicit Creator so the actor is built through the four-argument constructor; the
     * anonymous class captures the arguments and declares a serialVersionUID because Creator is
     * serializable.
     */
    public static Props props(MetaDataMessage metaData, PolicyMessage policyMessage, boolean isPreview,
                              List<GroupInfo> groupInfos) {
        return Props.create(PolicyExecutor.class,
                new Creator<PolicyExecutor>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public PolicyExecutor create() throws MalformedURLException {
                        return new PolicyExecutor(metaData, policyMessage, isPreview, groupInfos);
                    }
                });
    }

    /**
     * Starts the three periodic jobs unless the POLICY_EXECUTOR_SELF_SCHEDULERS feature is
     * disabled or this is a preview actor. Each job wraps a message stamped with this instance's
     * id, and each handler compares that id with actorInstanceId before doing anything.
     */
    private void initializeSelfSchedulers() {
        if (!FeatureToggles.isFeatureDisabled(FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS) && !isPreview) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "Status", "Started", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS,
                    "FeatureTogglesFeatureDisabled", false,
                    "FunctionMessage", "Turn-On the new PolicyExecutor self schedule messages - Policy Rules Check and Policy Group State Sync"));

            // Kick off Policy Rules Check Job
            PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage =
                    new PolicyRulesCheckScheduleMessage(getPolicyKey(), actorInstanceId);
            // Initial delay and repeat delay are the same value, so with the 60000 ms default the
            // first rules check runs one minute after start and then one minute after each run
            // ends.
            scheduleMessage(policyRulesCheckScheduleMessage, policyRulesCheckFrequency, policyRulesCheckFrequency);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "PolicyRulesCheckScheduler", "Status", "Initialized"));

            // Kick off KV Store sync Job
            PolicyGroupUpdatesKVStoreSyncScheduleMessage policyGroupUpdatesKVStoreSyncScheduleMessage =
                    new PolicyGroupUpdatesKVStoreSyncScheduleMessage(getPolicyKey(), actorInstanceId);
            // With the 10000 ms default, queued groups are written to the KV store at most every
            // ten seconds, one batch per queue per run.
            scheduleMessage(policyGroupUpdatesKVStoreSyncScheduleMessage, kvStoreUpdatePeriodMillis, kvStoreUpdatePeriodMillis);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "PolicyGroupUpdatesKVSyncScheduler", "Status", "Initialized"));

            // Kick off Refresh Subgroups Job
            RefreshSubGroupsScheduleMessage refreshSubGroupsScheduleMessage =
                    new RefreshSubGroupsScheduleMessage(getPolicyKey(), actorInstanceId);
            // Both delays are the refresh frequency, so no refresh happens in the first three
            // hours with the default setting.
            scheduleMessage(refreshSubGroupsScheduleMessage, refreshSubGroupsFrequency, refreshSubGroupsFrequency);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "RefreshSubGroupsScheduler", "Status", "Initialized"));

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "FunctionName", "InitializeSelfSchedulers", "Status", "Completed"));
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "InitializeSelfSchedulers", "Status", "Skipped", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS,
                    "FeatureTogglesFeatureDisabled", FeatureToggles.isFeatureDisabled(FeatureNames.RESILIENCE_MANAGER),
                    "FunctionMessage", "Turn-Off the new PolicyExecutor self schedule messages - Policy Rules Check and Policy Group State Sync"));
        }
    }

    /**
     * Registers a fixed-delay task: the third argument is the initial delay and the fourth the gap
     * between the end of one run and the start of the next. The task runs on the scheduler thread
     * and dispatches on the message's type.
     */
    protected void scheduleMessage(final ScheduleMessage message, Integer frequency, int delay) {
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            // Every exception is caught inside the task because a ScheduledExecutorService stops
            // repeating a task once a run throws.
            try {
                // Scheduler threads do not share the actor thread's ThreadContext, so the
                // component name is put on each run.
                ThreadContext.put("component", threadContextComponentName);
                // Any other ScheduleMessage type falls through all three checks and the run does
                // nothing.
                if (message instanceof PolicyRulesCheckScheduleMessage) {
                    handlePolicyRulesCheckScheduleMessage((PolicyRulesCheckScheduleMessage) message);
                } else if (message instanceof PolicyGroupUpdatesKVStoreSyncScheduleMessage) {
                    handlePolicyGroupUpdatesKVStoreSyncScheduleMessage((PolicyGroupUpdatesKVStoreSyncScheduleMessage) message);
                } else if (message instanceof RefreshSubGroupsScheduleMessage) {
                    handleRefreshSubGroupsScheduleMessage((RefreshSubGroupsScheduleMessage) message);
                }
            } catch (Exception ex) {
                LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "scheduleMessage", "Status", "Failed", "ScheduleFrequency", frequency, "ActorMsg", message, "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
            }
        }, frequency, delay, TimeUnit.MILLISECONDS);
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "scheduleMessage", "Status", "Scheduled", "ScheduleFrequency", frequency, "ActorMsg", message));
    }

    /**
     * Null-safe at both levels so log calls can use it even while policyMessage is still unset, as
     * in the constructor's failure branches.
     */
    public String getPolicyKey() {
        return policyMessage == null ? null : policyMessage.getData() == null ? null : policyMessage.getData().get_key();
    }

    public String getPolicyTitle() {
        return policyMessage == null ? null : policyMessage.getData() == null ? null : policyMessage.getData().getTitle();
    }

    /**
     * Decides whether a policy update changed the group-level settings that handlePolicyMessage
     * answers with a forced reset. Null messages, null policies and a DELETED new state all return
     * false, so those updates never reset groups.
     */
    private boolean isGroupInformationChanged(PolicyMessage oldPolicyMessage, PolicyMessage newPolicyMessage) {
        if (null == oldPolicyMessage || null == newPolicyMessage) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "IsGroupInformationChanged", "Status", "Skipped", "FunctionMessage", "Old or new policy message is null, so cannot check episode state. Return False"));
            }
            return false;
        }

        // policyMessage will be `deleted` while the policy itself is being deleted. Avoid extra reset.
        if (newPolicyMessage.getPolicyState() == PolicyState.DELETED) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "IsGroupInformationChanged", "Status", "Skipped", "FunctionMessage", "Policy is deleted, hence not performing episode information check. Return False"));
            }
            return false;
        }

        Policy oldPolicy = oldPolicyMessage.getData();
        Policy newPolicy = newPolicyMessage.getData();
        if (null == oldPolicy || null == newPolicy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "IsGroupInformationChanged", "Status", "Skipped", "FunctionMessage", "Old or new policy is null, so cannot check episode state. Return False"));
            }
            return false;
        }
        // A field only counts as changed when its old value is non-null: old title "A" and new "B"
        // returns true, while old null and new "B" returns false; the same holds for the other
        // five fields.
        if (oldPolicy.getGroup_title() != null && !oldPolicy.getGroup_title().equals(newPolicy.getGroup_title())) {
            return true;
        }
        if (oldPolicy.getGroup_description() != null && !oldPolicy.getGroup_description().equals(newPolicy.getGroup_description())) {
            return true;
        }
        if (oldPolicy.getGroup_severity() != null && !(oldPolicy.getGroup_severity().equals(newPolicy.getGroup_severity()))) {
            return true;
        }
        if (oldPolicy.getGroup_assignee() != null && !(oldPolicy.getGroup_assignee().equals(newPolicy.getGroup_assignee()))) {
            return true;
        }
        if (oldPolicy.getGroup_instruction() != null && !(oldPolicy.getGroup_instruction().equals(newPolicy.getGroup_instruction()))) {
            return true;
        }
        if (oldPolicy.getGroup_status() != null && !(oldPolicy.getGroup_status().equals(newPolicy.getGroup_status()))) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to groupInfo.resetSubGroup with the event that closes the group; a null groupInfo
     * is logged and nothing is reset.
     */
    private void resetGroup(Policy policy, Map<String, String> event, Group group) {
        if (null == groupInfo) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ResetGroup", "Status", "Failed", "ErrorMessage", "Cannot reset episode because groupInfo is null."));
        } else {
            groupInfo.resetSubGroup(event, policy, group);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ResetGroup", "Status", "Completed"));
            }
        }
    }

    /**
     * Resets the whole groupInfo rather than one sub-group; called when group settings change in
     * the policy and when a restored parent group is already closed.
     */
    private void forceReset(Policy policy) {
        if (null == policy || null == groupInfo) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ForceResetGroupInfo", "Status", "Failed", "ErrorMessage", "Cannot force reset because groupInfo or policy is null."));
            return;
        }
        String splitByField = policy.getSplit_by_field();
        // The flag is true whenever split_by_field is present at all, whatever its content.
        boolean splitByFlag = splitByField != null;

        groupInfo.reset(splitByFlag);
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ForceResetGroupInfo", "Status", "Completed"));
    }

    /**
     * Routes one event in a fixed order: ticket events first, then ace policies to the
     * EventDataExtractor child, then break-group events, then episode events, and everything else
     * to handleEvent. A null event or event map skips the break and episode checks and reaches
     * handleEvent, which returns at once.
     */
    public synchronized void handleEventMessage(EventMessage message) throws Exception {
        Event eventObject = message.getData();
        Map<String, String> event = eventObject != null ? eventObject.getEvent() : null;
        // Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "1" or
        // "yes" does not mark a break-group event.
        boolean breakGroupEvent = null != event && event.containsKey("break_group_flag") && Boolean.parseBoolean(event.get("break_group_flag"));
        // A missing is_itsi_episode_event field defaults to "false".
        boolean isEpisodeEvent = null != event && Boolean.parseBoolean(event.getOrDefault("is_itsi_episode_event", "false"));
        Policy policy = policyMessage.getData();
        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleEventMessage", "Status", "Failed",
                    "EventId", eventObject != null ? eventObject.getEventId() : null, "msgId", message.getMessageId(),
                    "ErrorMessage", "No policy exists to validate against, hence dropping event."));
            return;
        }

        // Ticket events are checked before the ace flag, so even for ace policies they go through
        // handleTicketEvent, which does its own forwarding.
        if (null != event && TicketSystemUtils.isTicketEvent(event)) {
            handleTicketEvent(message, event, policy);
        } else if (policy.getAce_enabled()) {
            // Send Event to EventDataExtractor
            createIfNotEventDataExtractor(policy.get_key(), policyMessage);
            // The child is created on first use; the message is forwarded with this actor as
            // sender, so replies come back here.
            eventDataExtractor.tell(message, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleEventMessage", "Status", "Sent",
                    "ActorMsg", message, "FromActor", getSelf(), "ToActor", eventDataExtractor,
                    "SmartMode", "EventsSentToEventDataExtractor"));
        } else if (breakGroupEvent) {
            handleBreakGroupEvent(event, policy);
        } else if (isEpisodeEvent) {
            handleEpisodeEvent(event, policy);
        } else {
            handleEvent(event, false, null);
        }
    }

    /**
     * Closes every group returned for the event's itsi_group_id: overrides the event's display
     * fields from the group, applies the event's status, owner and severity to the group, runs
     * matching actions, pushes a closing event, queues the group as inactive and resets its
     * sub-group slot. An empty list drops the event with an info log.
     */
    private void handleBreakGroupEvent(Map<String, String> event, Policy policy) throws Exception {
        String groupId = event.get("itsi_group_id");
        List<Map.Entry<String, Group>> groups = groupInfo.getGroupsToBreakById(groupId);
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "FunctionName", "HandleBreakGroupEvent", "Status", "Started",
                "EventId", event.get("event_id"), "EventGroupId", groupId,
                "SubGroupsCount", groups.size(), "EventTitle", event.get("title"),
                "EventDescription", event.get("description")));

        if (groups.size() == 0) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleBreakGroupEvent", "Status", "NotFound",
                    "EventId", event.get("event_id"), "EventGroupId", groupId,
                    "FunctionMessage", "Could not find episode with GroupId hence dropping the event"));
        } else {
            for (Map.Entry<String, Group> entry : groups) {
                Group group = entry.getValue();
                if (null != group) {
                    // override title, description, status, owner and severity
                    event.put("title", group.getGroupTitle());
                    if (!Strings.isNullOrEmpty(group.getGroupDescription())) {
                        event.put("description", group.getGroupDescription());
                    } else {
                        event.put("description", "None");
                    }
                    // Status, owner and severity are copied from the event without null checks, so
                    // an absent field passes null to the setter, unlike handleEpisodeEvent which
                    // skips absent fields.
                    group.setGroupStatus(event.get("status"));
                    group.setGroupAssignee(event.get("owner"));
                    group.setGroupSeverity(event.get("severity"));

                    // Rules are checked with the group already carrying the event's status, so
                    // rules on the new status can match here.
                    Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(event, policy, group, false);
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "HandleBreakGroupEvent", "Status", "Processing",
                            "EventId", event.get("event_id"), "GroupId", groupId,
                            "IsBreakingEvent", event.get("break_group_flag"),
                            "BreakingEventActionsCount", null != actions ? actions.size() : null));

                    if (null != actions) {
                        Thread.sleep(ACTION_EXECUTION_DELAY);
                        for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                            runAction(action, group, event);
                        }
                    }
                }
                // On a successful push the status field is marked dirty so the user-collection
                // copy is written too, and the group is queued as inactive, which moves it
                // straight into the write queues.
                if (eventPusher.pushEvent(group, event, policy, false, true, isPreview, getSender())) {
                    group.addDirtyUserField("status");
                    addGroupToCreateUpdateList(group, false);
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "HandleBreakGroupEvent", "Status", "GroupClosedByBreakEvent",
                            "EventId", event.get("event_id"), "EventGroupId", groupId,
                            "EventTitle", event.get("title"), "EventDescription", event.get("description"),
                            "SubGroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null,
                            "SubGroupEventNumber", group.getEventNumber(), "GroupHashKey", entry.getKey(),
                            "FunctionMessage", "Successfully pushed event. Broke episode from manual break episode event."));
                } else {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "HandleBreakGroupEvent", "Status", "Failed",
                            "EventId", event.get("event_id"), "EventGroupId", groupId,
                            "EventTitle", event.get("title"), "EventDescription", event.get("description"),
                            "SubGroupId", null != group ? group.getGroupId() : null, "SubGroupEventNumber", null != group ? group.getEventNumber() : null,
                            "GroupHashKey", entry.getKey(),
                            "ErrorMessage", "Unable to push event. Broke episode from manual break episode event."));
                }

                // Closed AICE groups drop their ML events so alertGrouper no longer has them for
                // that group id.
                if (policy.isAice_enabled() && (group.getGroupId() != null && mlStateMap.containsKey(group.getGroupId()))) {
                    mlStateMap.remove(group.getGroupId());
                }
                // Frees the slot under this split-by hash so the next matching event starts a new
                // group.
                groupInfo.resetSubGroupWithSplitByHash(entry.getKey(), group);
            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleBreakGroupEvent", "Status", "Completed",
                    "EventId", event.get("event_id"), "EventGroupId", groupId,
                    "SubGroupsCount", groups.size()));
        }
    }

    /**
     * Applies an episode-level event to the live group with the same id: overrides title and
     * description from the group, updates only the status, severity and owner the event carries,
     * runs the rules, and if an action closes the episode pushes the closing previous event,
     * queues the group inactive and resets it. The event itself is pushed last. An unknown group
     * id only logs an error.
     */
    private void handleEpisodeEvent(Map<String, String> event, Policy policy) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "FunctionName", "handleEpisodeEvent", "Status", "Started",
                "EventId", event != null ? event.get("event_id") : null,
                "EventGroupId", event != null ? event.get("itsi_group_id") : null));

        Map<String, ArrayList<ActionItem>> actions = null;
        String groupId = event.get("itsi_group_id");
        // The event map is non-null here because handleEventMessage only routes to this method
        // after reading is_itsi_episode_event from it.
        Group group = groupInfo.getGroupByGroupId(groupId);

        if (null != group) {
            String status = event.get("status");
            String severity = event.get("severity");
            String owner = event.get("owner");

            // override title/desc from group value
            event.put("title", group.getGroupTitle());
            if (!Strings.isNullOrEmpty(group.getGroupDescription())) {
                event.put("description", group.getGroupDescription());
            } else {
                event.put("description", "None");
            }

            // Only fields present in the event overwrite the group, so an event carrying just a
            // new severity leaves status and owner as they were.
            if (status != null) {
                group.setGroupStatus(status);
            }

            if (severity != null) {
                group.setGroupSeverity(severity);
            }

            if (owner != null) {
                group.setGroupAssignee(owner);
            }

            // If the rules check flips the time-based reset flag from false to true, the flag is
            // put back to false; true before and false after stays false, since only the
            // false-to-true change is undone.
            boolean oldTimeBasedReset = group.getTimeBasedReset();
            actions = DecisionEngine.isRulesMet(event, policy, group, false);

            if (!oldTimeBasedReset && oldTimeBasedReset != group.getTimeBasedReset()) {
                // Keep the time based reset flag as it was before the rules check.
                group.setTimeBasedReset(oldTimeBasedReset);
            }

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "handleEpisodeEvent", "Status", "Processing",
                            "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                            "GroupId", null != group ? group.getGroupId() : null, "GroupStatus", null != group ? group.getGroupStatus() : null,
                            "ActionsCount", null != actions ? actions.size() : null, "ActionExecutionDelay", ACTION_EXECUTION_DELAY));

            // A closing action is one whose target status is in closingStatuses;
            // CommonUtils.hasClosingAction makes that call on the actions map.
            boolean isClosingAction = CommonUtils.hasClosingAction(actions, closingStatuses);
            if (isClosingAction) {
                Map<String, String> previousEvent = group.getPreviousEvent();
                // The group's stored previous event, not the episode event, is pushed as the
                // closing event, before the actions run.
                if (eventPusher.pushEvent(group, previousEvent, policy, true, true, isPreview, getSender())) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status",
                            "EventGroupedPushedToHEC", "EventId", event.get("event_id"),
                            "PreviousEventId", null != previousEvent ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                            "GroupStatus", null != group ? group.getGroupStatus() : null,
                            "FunctionMessage", "Episode event triggered closing action. Pushed group closing previous Event."));
                } else {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "HandleTicketEvent", "Status", "Failed",
                            "EventId", event.get("event_id"),
                            "PreviousEventId", null != previousEvent ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                            "GroupStatus", null != group ? group.getGroupStatus() : null,
                            "ErrorMessage", "Episode event triggered closing action. Pushed group closing previous Event.. Unable to push group closing previous Event."));
                }
            }

            // Wait for the configured delay before triggering the actions.
            if (null != actions) {
                Thread.sleep(ACTION_EXECUTION_DELAY);
                event.put("itsi_group_id", event.get("itsi_group_id"));
                for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                    runAction(action, group, event);
                }
            }

            // Queueing, ML cleanup and reset come after the actions were dispatched; the reset
            // uses the previous event, matching the closing push above.
            if (isClosingAction) {
                addGroupToCreateUpdateList(group, false);
                if (policy.isAice_enabled() && (group.getGroupId() != null && mlStateMap.containsKey(group.getGroupId()))) {
                    mlStateMap.remove(group.getGroupId());
                }
                resetGroup(policy, group.getPreviousEvent(), group);
            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handleEpisodeEvent", "Status", "Completed",
                    "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                    "GroupId", null != group ? group.getGroupId() : null, "GroupStatus", null != group ? group.getGroupStatus() : null));

            // Push event to HEC
            if (eventPusher.pushEvent(group, event, policy, false, false, isPreview, getSender())) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleEpisodeEvent",
                        "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                        "GroupId", null != group ? group.getGroupId() : null, "GroupStatus", null != group ? group.getGroupStatus() : null, "FunctionMessage", "Successfully pushed episode evenvt"));
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleEpisodeEvent",
                        "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                        "GroupId", null != group ? group.getGroupId() : null, "GroupStatus", null != group ? group.getGroupStatus() : null, "ErrorMessage", "Failed to push episode event"));
            }
        } else {
            LOGGER.error("Group info not found in memory for group_id : " + event.get("itsi_group_id") +
                    "so, Not performing any action.");
        }
    }

    /**
     * Handles bidirectional ticketing events for non-ace policies; ace policies forward them to
     * the child and preview actors drop them. The ticket's group_id picks a live group, or a
     * synthetic group built from the ticket when none is live; rules may run, a closing action
     * closes the live group, and a grouped copy of the event is pushed flagged as a ticket event.
     */
    private void handleTicketEvent(EventMessage message, Map<String, String> event, Policy policy) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "FunctionName", "HandleTicketEvent", "Status", "Started",
                "EventId", event != null ? event.get("event_id") : null,
                "EventGroupId", event != null ? event.get("itsi_group_id") : null));
        // Preview actors do not act on ticket events at all, not even by forwarding.
        if (isPreview) {
            LOGGER.info("Ticket event (event_id={}) will be skipped in preview mode.", event != null ? event.get("event_id") : null);
            return;
        }
        if (policy.getAce_enabled()) {
            // Send Event to EventDataExtractor
            createIfNotEventDataExtractor(policy.get_key(), policyMessage);
            eventDataExtractor.tell(message, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleTicketEvent", "Status", "Sent",
                    "ActorMsg", message, "FromActor", getSelf(), "ToActor", eventDataExtractor, "SmartMode", true));
        } else {
            Map<String, ArrayList<ActionItem>> actions = null;
            // Ticket events carry the group under "group_id", not "itsi_group_id" as other events
            // do.
            Group group = groupInfo.getGroupByGroupId(event.get("group_id"));
            // When no live group matches, a group is built from the ticket event so actions and
            // the push still have a group to work with.
            Group actionGroup = null != group ? group : TicketSystemUtils.makeGroupForTicketEvent(event);
            // Three cases: no live group and SUPPORT_BDT_FOR_INACTIVE_GROUPS not disabled, rules
            // run against the synthetic group; a live group, rules run against it; no live group
            // with the feature disabled, actions stay null and nothing runs.
            if (group == null && !FeatureToggles.isFeatureDisabled(FeatureNames.SUPPORT_BDT_FOR_INACTIVE_GROUPS)) {
                actions = DecisionEngine.isRulesMet(event, policy, actionGroup, false);
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "HandleTicketEvent", "Status", "Processing",
                        "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                        "TicketGroupId", null != actionGroup ? actionGroup.getGroupId() : null, "GroupStatus", null != actionGroup ? actionGroup.getGroupStatus() : null,
                        "ActionsCount", null != actions ? actions.size() : null, "ActionExecutionDelay", ACTION_EXECUTION_DELAY,
                        "FunctionMessage", "Actions fetched successfully for inactive group."));
            } else if (group != null) {
                actions = DecisionEngine.isRulesMet(event, policy, actionGroup, false);
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "HandleTicketEvent", "Status", "Processing",
                        "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                        "TicketGroupId", null != actionGroup ? actionGroup.getGroupId() : null, "GroupStatus", null != actionGroup ? actionGroup.getGroupStatus() : null,
                        "ActionsCount", null != actions ? actions.size() : null, "ActionExecutionDelay", ACTION_EXECUTION_DELAY));
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "HandleTicketEvent", "Status", "Processing",
                        "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                        "TicketGroupId", null != actionGroup ? actionGroup.getGroupId() : null,
                        "FunctionMessage", "Actions will not be performed as the group is already inactive and the flag SUPPORT_BDT_FOR_INACTIVE_GROUPS is diasbled."));
            }

            // hasClosingAction is given null actions in the third case; closing is only acted on
            // for live groups anyway.
            boolean isClosingAction = CommonUtils.hasClosingAction(actions, closingStatuses);
            if (null != group && isClosingAction) {
                Map<String, String> previousEvent = group.getPreviousEvent();
                if (eventPusher.pushEvent(group, previousEvent, policy, true, true, isPreview, getSender())) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status",
                            "EventGroupedPushedToHEC", "EventId", event.get("event_id"),
                            "PreviousEventId", null != previousEvent ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                            "GroupStatus", null != group ? group.getGroupStatus() : null,
                            "FunctionMessage", "Bidirectional Ticketing event triggered closing action. Pushed group closing previous Event."));
                } else {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "HandleTicketEvent", "Status", "Failed",
                            "EventId", event.get("event_id"),
                            "PreviousEventId", null != previousEvent ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                            "GroupStatus", null != group ? group.getGroupStatus() : null,
                            "ErrorMessage", "Bidirectional Ticketing event triggered closing action. Pushed group closing previous Event.. Unable to push group closing previous Event."));
                }
            }

            if (null != actions) {
                Thread.sleep(ACTION_EXECUTION_DELAY);
                // Actions read itsi_group_id, so it is set from the ticket's group_id before they
                // run; the same map is used for the push below, so that push sees it too.
                event.put("itsi_group_id", event.get("group_id"));
                for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                    runAction(action, actionGroup, event);
                }
            }
            // Closing a live group mirrors handleEpisodeEvent: queued inactive, ML events dropped
            // for AICE policies, and reset with its previous event.
            if (null != group && isClosingAction) {
                addGroupToCreateUpdateList(group, false);
                if (policy.isAice_enabled()) {
                    mlStateMap.remove(group.getGroupId());
                }
                resetGroup(policy, group.getPreviousEvent(), group);
            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandleTicketEvent", "Status", "Completed",
                    "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"),
                    "TicketGroupId", null != group ? group.getGroupId() : null, "GroupStatus", null != group ? group.getGroupStatus() : null));

            // For a ticket on a group that is no longer live, the pushed event is also flagged
            // itsi_is_skipped_bdt_event, alongside the itsi_bdt_event flag both branches set.
            if (group == null && actionGroup != null) {
                // Create dummy group for bidirectional ticketing event of inactive groups
                Map<String, String> rawEventNew = HecUtils.createGroupEvent(actionGroup, event, policy, false, false);
                // An empty map from createGroupEvent means there is nothing to push; the event id
                // is copied in and itsi_is_first_event forced to "false" before the async push.
                if (false == rawEventNew.isEmpty()) {
                    rawEventNew.put("event_id", event.get("event_id"));
                    rawEventNew.put("itsi_is_first_event", "false");
                    rawEventNew.put("itsi_bdt_event", "1");
                    rawEventNew.put("itsi_is_skipped_bdt_event", "1");
                    eventPusher.pushRawEventAsync(rawEventNew, event, false, null, isPreview, getSender(), actionGroup, policy);
                    rawEventNew.clear();
                }
            } else {
                // Push event to HEC
                Map<String, String> rawEventNew = HecUtils.createGroupEvent(group, event, policy, false, false);

                if (false == rawEventNew.isEmpty()) {
                    rawEventNew.put("event_id", event.get("event_id"));
                    rawEventNew.put("itsi_is_first_event", "false");
                    rawEventNew.put("itsi_bdt_event", "1");
                    eventPusher.pushRawEventAsync(rawEventNew, event, false, null, isPreview, getSender(), group, policy);
                    rawEventNew.clear();
                }
            }
        }
    }

    /**
     * Runs one action type with its items, on the common ForkJoinPool through
     * CompletableFuture.runAsync unless RUN_ACTION_ASYNC is disabled, in which case it runs on the
     * calling thread.
     */
    private void runAction(final Map.Entry<String, ArrayList<ActionItem>> action, final Group group, final Map<String, String> event) {
        if (!FeatureToggles.isFeatureDisabled(FeatureNames.RUN_ACTION_ASYNC)) {
            // The async path works on a copy because callers clear or keep changing the event map
            // after this returns, as handleEvent does with groupEvent.
            final Map<String, String> copyEvent = new HashMap<>(event);
            CompletableFuture.runAsync(() -> runActionLogic(action, group, copyEvent));
        } else {
            runActionLogic(action, group, event);
        }
    }

    /**
     * Calls the eventActionUtils batch method that matches the action type, compared ignoring
     * case. An unknown type leaves isSuccess false and is logged as a failure; exceptions are
     * caught and logged, so nothing escapes to the async executor.
     */
    private void runActionLogic(Map.Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        try {
            String type = action.getKey();
            actionItems = action.getValue();
            boolean isSuccess = false;
            if ("notable_event_change".equalsIgnoreCase(type)) {
                    // Only the change action receives closingStatuses, since it alone can move a
                    // group to a closed status.
                    isSuccess = eventActionUtils.batchNotableEventChangeAction(actionItems, event, group, closingStatuses);
            } else if ("notable_event_comment".equalsIgnoreCase(type)) {
                    isSuccess = eventActionUtils.batchNotableEventCommentAction(actionItems, event, group);
            } else if ("notable_event_execute_action".equalsIgnoreCase(type)) {
                    isSuccess = eventActionUtils.batchNotableEventExecuteAction(actionItems, event, group);
            }
            if (isSuccess) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Success", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", group != null ? group.getGroupId() : null, "GroupStatus", group != null ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size()));
                }
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", group != null ? group.getGroupId() : null, "GroupStatus", group != null ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size()));
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", group != null ? group.getGroupId() : null, "GroupStatus", group != null ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size(), "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        }
    }

    /**
     * Synchronous part of an action: only notable_event_change items reach
     * eventActionUtils.setGroupStateForAction, on the live group, so any change it makes is in
     * place before the group is queued for the KV store and copied for the async actions. Other
     * types are ignored, and exceptions are logged rather than thrown.
     */
    private void setGroupStateForAction(Map.Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        try {
            String type = action.getKey();
            actionItems = action.getValue();
            boolean isSuccess = false;
            if ("notable_event_change".equalsIgnoreCase(type)) {
                isSuccess = eventActionUtils.setGroupStateForAction(actionItems, event, group);
            }

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", group != null ? group.getGroupId() : null, "GroupStatus", group != null ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size(), "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        }
    }

    /**
     * Pushes the raw event asynchronously, then runs the actions against the same group copy
     * unless in preview; a failure in either step is logged and swallowed.
     */
    void pushEventToHecWithActions(final Group copyGroup, final Map<String, String> rawEvent, final Map<String, String> event, final boolean isPreview, final ActorRef eventSender,
                                   final Map<String, ArrayList<ActionItem>> actions, Policy policy) {
        try {
            eventPusher.pushRawEventAsync(rawEvent, event, false, null, isPreview, eventSender, copyGroup, policy);
            if (null != actions && !isPreview) {
                for (final Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                    runAction(action, copyGroup, event);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "pushEventToHecWithActions", "Status", "Failed", "EventId", event.get("event_id"), "FunctionMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
    }

    /**
     * Runs each action type against the given group copy; does nothing for null actions or in
     * preview.
     */
    void runEventWithAction(final Group copyGroup, Map<String, String> event, final Map<String, ArrayList<ActionItem>> actions) {
        if (null != actions && !isPreview) {
            for (final Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action, copyGroup, event);
            }
        }
    }

    /**
     * Core grouping step shared by event messages (isPulseMessage false, group null) and
     * time-based checks from pulses and the rules-check job (isPulseMessage true, group given).
     * synchronized because the rules-check job calls it on the scheduler thread while the actor
     * thread may be handling an event or pulse. It finds the group, updates its previous event,
     * runs the rules, pushes the grouped event, dispatches actions and resets the group when a
     * breaking condition is met.
     */
    private synchronized void handleEvent(Map<String, String> event, boolean isPulseMessage, Group group) throws Exception {
        ThreadContext.put("component", threadContextComponentName);
        // Null or empty events end the call before any group lookup, so pulses whose group has no
        // previous event never get this far.
        if (null == event || 0 == event.size()) {
            return;
        }

        Policy policy = policyMessage.getData();
        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "NotFound", "EventId", event.get("event_id"), "IsPulseMessage", isPulseMessage, "ErrorMessage", "No policy exists to validate against, hence dropping the event."));
            return;
        }

        // is_default equal to 1 marks the default policy.
        boolean isDefaultPolicy = policy.getIs_default() == 1;
        if (null == group) { // Handle an event message
            // Event messages have no group yet; pulses arrive with the group they are checking.
            group = fetchGroup(event, policy);
        }

        // A null group means split-by grouping or alertGrouper gave no group, and the event is
        // skipped with an error log.
        if (null == group) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "Skipped", "EventId", event.get("event_id"), "IsPulseMessage", isPulseMessage, "ErrorMessage", "Failed to get group for event, hence skipping this event."));
            return;
        }

        if (null != group && group.getFirstEventId() == null && LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "GroupCreated", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));
        }

        boolean isEventMatchesFilterCriteria = true;

        boolean isPolicyTimeBased = DecisionEngine.isPolicyTimeBased(policy);
        boolean doesPolicyContainRepeatAction = DecisionEngine.doesPolicyContainRepeatAction(policy);
        // Breaking criteria are evaluated before the rules run; closing actions and the group
        // limit are added to the result further down.
        boolean isBreakingCriteria = DecisionEngine.isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, isPreview);

        if (!isPulseMessage && LOGGER.isInfoEnabled()) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "Started",
                    "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "IsPulseMessage", isPulseMessage,
                    "IsBreakingCriteriaMet", isBreakingCriteria, "IsEventMatchesFilterCriteria", isEventMatchesFilterCriteria, "IsPolicyTimeBased", isPolicyTimeBased));
        }

        if (isPulseMessage) {
            // A pulse queues its group as active up front, so its state is re-sent on the next
            // drain even when nothing else changes.
            addGroupToCreateUpdateList(group, true);
        }
        // Default policy will process the event unconditionally(without equality checks).
        if (!isDefaultPolicy) {
            // If the policy is not time based, process only the events matched with the filter criteria.
            if (!isEventMatchesFilterCriteria) {
                if (!isPulseMessage || (!isPolicyTimeBased && !doesPolicyContainRepeatAction)) {
                    return;
                }
            }
        }

        // Event time is in parts of seconds
        double eventTime;
        // Times are seconds with fractions: _time "1700000000.250" gives 1700000000.25. orig_time
        // is the fallback, and with neither the time is 0, which cannot replace a previous event
        // with a later time.
        if (event.containsKey("_time")) {
            eventTime = Double.parseDouble(event.get("_time"));
        } else if (event.containsKey("orig_time")) {
            eventTime = Double.parseDouble(event.get("orig_time"));
        } else {
            eventTime = 0;
        }

        // Changing previous event for non-time based policies, it can be useful when action is executed.
        if (!isPulseMessage && eventTime > group.getLastEventTime()) {
            // Out-of-order events do not replace the previous event: with lastEventTime 100.0, an
            // event at 99.0 leaves both the previous event and the time unchanged. Pulses never
            // update them.
            groupInfo.setPreviousEvent(new HashMap<>(event), group);
            group.setLastEventTime(eventTime);
        }

        Map<String, ArrayList<ActionItem>> actions = null;
        if (!isPreview) {
            // Preview actors skip the rules entirely, so actions stay null and no actions block or
            // closing action follows.
            boolean oldTimeBasedReset = group.getTimeBasedReset();
            actions = DecisionEngine.isRulesMet(event, policy, group, isPulseMessage);
            if (!oldTimeBasedReset && oldTimeBasedReset != group.getTimeBasedReset()) {
                // Keep the time based reset flag as it was before the rules check.
                group.setTimeBasedReset(oldTimeBasedReset);
            }
        }

        // Verify whether breaking criteria met or not.
        isBreakingCriteria = isBreakingCriteria || CommonUtils.hasClosingAction(actions, closingStatuses) || group.isLimitReached();

        // Breaking also holds when the rules produced a closing action or the group reached its
        // limit; the result marks this event as the group's last.
        boolean isLastEvent = isBreakingCriteria;
        // Handling for non-time based policy only
        if (!isPulseMessage && !group.getTimeBasedReset()) {
            // Plain path for real events while the group is not in time-based reset: the event is
            // added to the group and its grouped form pushed. When actions exist, queuing the
            // group is left to the actions block below, which first applies
            // setGroupStateForAction.
            groupInfo.addEvent(event.get("event_id"), eventTime, isLastEvent, group);
            Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup",
                        "EventId", event.get("event_id"), "IsLastEventInGroup", isLastEvent, "GroupId", group.getGroupId(),
                        "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "FunctionMessage", "Add Event to Actor GroupInfo State."));
            }

            if (null != eventToPush) {
                eventPusher.pushRawEventAsync(eventToPush, event, false, null, isPreview, getSender(), group, policy);
                // isActive is !isLastEvent, so a breaking event queues the group as inactive and
                // moves it straight into the write queues.
                if (null == actions || actions.isEmpty()) {
                    addGroupToCreateUpdateList(group, !isLastEvent);
                }
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(),
                        "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", isPreview ? "PreviewEventGroupedPushedToRouter" : "EventGroupedPushedToHEC",
                        "EventId", event.get("event_id"),
                        "GroupId", group != null ? group.getGroupId() : null,
                        "Actions", null != actions ? actions.size() : 0,
                        "FunctionMessage", "Async Pushed Grouped Event to Router(if Preview) or HEC."));
            }
            if (null != eventToPush) {
                eventToPush.clear();
            }
        } else {
            // A pulse that meets breaking criteria closes a group holding at least one event by
            // pushing a closing event built from the previous event the pulse carries; groups with
            // no events are not closed here.
            if (isBreakingCriteria && isPulseMessage && group.getEventNumber() > 0) { // Break group and push group events
                Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
                eventPusher.pushRawEventAsync(eventToPush, event, false, null, isPreview, getSender(), group, policy);
                if (null == actions || actions.isEmpty()) {
                    addGroupToCreateUpdateList(group, false);
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC",
                            "Status", "GroupAddedToKVStoreUpdateList",
                            "EventId", event.get("event_id"),
                            "GroupId", group.getGroupId(),
                            "GroupStatus", group != null ? group.getGroupStatus() : null,
                            "GroupEventNumber", group.getEventNumber(),
                            "IsPulseMessage", isPulseMessage,
                            "IsBreakingCriteriaMet", isBreakingCriteria,
                            "Actions", null != actions ? actions.size() : 0,
                            "FunctionMessage", "Met TimeBased BreakingCriteria. Async Pushed group closing Event to GroupedIndex HEC."));
                }
                eventToPush.clear();
            } else if (isBreakingCriteria && group.getTimeBasedReset()) {
                // A time-based reset closes the current episode using its stored previous event,
                // then starts a new group for the incoming event within the same call.
                Map<String, String> previousEvent = group.getPreviousEvent();
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup",
                        "EventId", event.get("event_id"), "PreviousEventId", previousEvent != null ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                        "GroupStatus", group != null ? group.getGroupStatus() : null, "IsBreakingCriteriaMet", isBreakingCriteria, "FunctionMessage", "Sending previous event to closed episode."));

                Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
                if (null != eventToPush) {
                    // State is set from the previous event before the group is queued inactive and
                    // copied, so the copy and the queued snapshot carry the same state.
                    if (null != actions && !isPreview) {
                        for (final Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                            setGroupStateForAction(action, group, previousEvent);
                        }
                    }

                    addGroupToCreateUpdateList(group, false);
                    // The copy goes to the async push and actions, so the resetGroup call below
                    // cannot change what they see.
                    final Group copyGroup = new Group(group);
                    pushEventToHecWithActions(copyGroup, eventToPush, previousEvent, isPreview, getSender(), actions, policy);

                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(),
                            "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC",
                            "Status", "GroupAddedToKVStoreUpdateList",
                            "EventId", event.get("event_id"),
                            "PreviousEventId", previousEvent != null ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(),
                            "GroupStatus", group != null ? group.getGroupStatus() : null,
                            "IsBreakingCriteriaMet", isBreakingCriteria,
                            "FunctionMessage", "Met TimeBased BreakingCriteria. Async Pushed group closing previous Event."));
                    eventToPush.clear();
                }

                if (policy.isAice_enabled()) {
                    mlStateMap.remove(group.getGroupId());
                }
                resetGroup(policy, previousEvent, group);
                // Both flags are cleared so the breaking block at the end of the method does not
                // reset the new group straight away.
                isLastEvent = false;
                isBreakingCriteria = false;

                // Looked up again after the reset, which yields the group the incoming event now
                // belongs to.
                group = fetchGroup(event, policy);
                if (null != group && group.getFirstEventId() == null) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "GroupCreated",
                            "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                            "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));
                }
                // The new group starts with the incoming event as its previous event and its time
                // as lastEventTime.
                groupInfo.setPreviousEvent(new HashMap<>(event), group);
                group.setLastEventTime(eventTime);

                if (!isPreview) {
                    boolean oldTimeBasedReset = group.getTimeBasedReset();
                    // Rules are rerun against the new group, replacing the closed group's actions,
                    // so the actions block below runs the new group's actions.
                    actions = DecisionEngine.isRulesMet(event, policy, group, isPulseMessage);
                    if (!oldTimeBasedReset && oldTimeBasedReset != group.getTimeBasedReset()) {
                        // Keep the time based reset flag as it was before the rules check.
                        group.setTimeBasedReset(oldTimeBasedReset);
                    }
                }

                // With isLastEvent now false, the event opens the new group without closing it.
                groupInfo.addEvent(event.get("event_id"), Double.parseDouble(event.get("_time")), isLastEvent, group);
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup",
                        "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                        "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));

                Map<String, String> rawEventNew = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);

                if (null != rawEventNew) {
                    eventPusher.pushRawEventAsync(rawEventNew, event, false, null, isPreview, getSender(), group, policy);
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC",
                            "Status", "GroupAddedToKVStoreUpdateList",
                            "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                            "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(),
                            "FunctionMessage", "Async Pushed event."));
                    rawEventNew.clear();
                    // The new group is queued as active after its first event is pushed.
                    addGroupToCreateUpdateList(group, true);

                }
            }
        }

        // Shared actions block: a group event is built, state applied to the live group, the group
        // queued (inactive when this was the last event), and the actions run against a copy. The
        // copy is taken before the breaking reset below, so async actions keep the state the group
        // had when they were dispatched.
        if (null != actions && !isPreview) {
            if (isPulseMessage && (null == event || event.size() == 0)) {
                // copy last event
                event = group.getPreviousEvent();
            }
            Map<String, String> groupEvent = HecUtils.createGroupEvent(group, event, policy, false, isLastEvent);

            for (final Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                setGroupStateForAction(action, group, groupEvent);
            }

            addGroupToCreateUpdateList(group, !isLastEvent);
            final Group copyGroup = new Group(group);
            runEventWithAction(copyGroup, groupEvent, actions);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "EventActionsDispatched",
                        "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                        "GroupStatus", group != null ? group.getGroupStatus() : null, "DispatchedActionsCount", actions.size()));
            }
            // runAction copies the event before going async and the synchronous path has already
            // finished, so clearing here does not affect dispatched actions.
            groupEvent.clear();
        }

        // Closing happens last, after the push and actions, so both used the group as it stood
        // before the reset; AICE groups also drop their ML events.
        if (isBreakingCriteria) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "FunctionStep", "ResetGroup", "Status", "GroupReset",
                        "EventId", event.get("event_id"), "GroupId", group.getGroupId(),
                        "GroupStatus", group.getGroupStatus(), "IsBreakingCriteriaMet", isBreakingCriteria, "FunctionMessage", "Policy met breaking criteria."));
            }
            if (policy.isAice_enabled()) {
                mlStateMap.remove(group.getGroupId());
            }
            resetGroup(policy, event, group);
        }

        if (!isPulseMessage && LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "HandleEvent", "Status", "Completed",
                    "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "IsPulseMessage", isPulseMessage));
        }
    }

    /**
     * Each handler catches its own exceptions so a bad message is logged instead of failing the
     * actor, which under Pekko's default supervision would restart it and rebuild all of this
     * state.
     */
    @Override
    public Receive createReceive() {
        ThreadContext.put("component", threadContextComponentName);
        return receiveBuilder()
                .match(PulseMessage.class, message -> {
                    try {
                        handlePulseMessage(message);
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .match(PolicyMessage.class, message -> {
                    try {
                        handlePolicyMessage(message);
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .match(EventMessage.class, message -> {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Received"));
                    }
                    try {
                        // An id still in the cache is skipped; ids expire after the configured
                        // time, so a much later redelivery is handled again.
                        if (processedEventIdsCache != null && processedEventIdsCache.getIfPresent(message.getEventId()) != null) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Skipped"));
                            }
                        } else {
                            handleEventMessage(message);
                            if (processedEventIdsCache != null) {
                                // The id is recorded only after handleEventMessage returns, so an
                                // event whose handling threw is not marked as processed and can be
                                // handled again if resent.
                                processedEventIdsCache.put(message.getEventId(), message.getEventId());
                            }
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Processed"));
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .match(ModularInputIdsMessage.class, message -> {
                    try {
                        handleModularInputMessage(message);
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .match(DoneMessage.class, message -> {
                    // Replies with a completion DoneMessage; the mailbox is handled one message at
                    // a time, so the reply goes out after the messages queued ahead of it, though
                    // async pushes and actions they started may still be running.
                    try {
                        DoneMessage doneMessage = new DoneMessage("Completed processing event.", true);
                        getSender().tell(doneMessage, getSelf());
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "Status", "Sent", "ActorMsg", doneMessage, "FromActor", getSelf(), "ToActor", getSender()));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .matchAny(message -> {
                    try {
                        // unhandled publishes the message to the actor system's event stream as an
                        // unhandled message before the warning is logged.
                        unhandled(message);
                        LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Skipped", "ErrorMessage", "Invalid message received by router."));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }
                })
                .build();
    }

    /**
     * Runs on the scheduler thread. It first moves stale pending snapshots into the write queues,
     * then, for time-based policies or those with repeat actions, either sends a rules-check pulse
     * to the EventDataExtractor child (ace) or evaluates the groups here through
     * processPolicyRulesCheck.
     */
    private void handlePolicyRulesCheckScheduleMessage(PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage) throws Exception {

        // Each message carries the id of the instance that scheduled it; one with any other id is
        // logged and ignored.
        if (!actorInstanceId.equals(policyRulesCheckScheduleMessage.getActorInstanceId())) {
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyRulesCheckScheduleMessage",
                    "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", policyRulesCheckScheduleMessage.getActorInstanceId()));
            return;
        }

        // Get Diff between last update and now
        long deltaUpdatedTime = System.currentTimeMillis() - lastKVStoreStateUpdatedTime;
        // With the 10000 ms default, a last drain 12 s ago gives 12000 > 10000, so pending
        // snapshots move into the queues and the clock restarts; at 8 s nothing moves. This covers
        // snapshots left in the maps after the last addGroupToCreateUpdateList call, which
        // otherwise would wait for the next group update.
        if (deltaUpdatedTime > kvStoreUpdatePeriodMillis) {
            // Push Latest Group State to KV Store Sync Queue
            if (userCollectionGroupsToUpdate.size() > 0) {
                CommonUtils.drainTo(userCollectionGroupsToUpdate, userGroupQueue);
            }
            if (systemCollectionGroupsToUpdate.size() > 0) {
                CommonUtils.drainTo(systemCollectionGroupsToUpdate, systemGroupQueue);
            }
            lastKVStoreStateUpdatedTime = System.currentTimeMillis();
        }

        try {
            Policy policy = policyMessage == null ? null : policyMessage.getData();
            if (null == policy) {
                LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "handlePolicyRulesCheckScheduleMessage",
                        "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is Null"));
                return;
            }

            boolean isPolicyTimeBased = DecisionEngine.isPolicyTimeBased(policy),
                    doesPolicyContainRepeatAction = DecisionEngine.doesPolicyContainRepeatAction(policy);

            // Groups of policies that are neither time-based nor repeating can only change through
            // events, so there is nothing to check on a timer.
            if (!(isPolicyTimeBased || doesPolicyContainRepeatAction)) {
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "handlePolicyRulesCheckScheduleMessage",
                        "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is not time-based"));
                return;
            }

            // For ace policies the pulse carries policyCheckPulse true, which marks it as a rules
            // check rather than the KV store sync pulse.
            if (policy.getAce_enabled()) {
                // Forward a pulse to EventDataExtractor
                PulseMessage pulseMessage = new PulseMessage();
                pulseMessage.setPolicyCheckPulse(true);
                // Sent to this actor, which creates and tells the child on its own thread.
                getSelf().tell(pulseMessage, getSelf());
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "handlePolicyRulesCheckScheduleMessage", "Status", "Sent",
                        "SmartMode", true, "FunctionStep", "SendPolicyMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
            } else {
                processPolicyRulesCheck(policyRulesCheckScheduleMessage);
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyRulesCheckScheduleMessage",
                    "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        } finally {
            // Logged in finally so every run, skipped or failed, leaves a record; the next run is
            // scheduled by the executor regardless.
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyRulesCheckScheduleMessage", "Status", "Scheduled",
                    "ScheduleFrequency", policyRulesCheckFrequency, "ActorMsg", policyRulesCheckScheduleMessage));
        }

    }

    /**
     * Feeds each group's stored event back through handleEvent as a pulse so time-based rules can
     * close groups or repeat actions without new events. Entries without an event are skipped with
     * a warning.
     */
    private void processPolicyRulesCheck(PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage) throws Exception {
        if (null != groupInfo) {
            // A count of zero or below means there are no grouped events to check.
            if (groupInfo.getCount() <= 0) {
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(),
                        "Status", "Skipped", "FunctionMessage", "Skipping processing. No events in policy groups or no groups need to be updated."));
                return;
            }

            Map<Group, Map<String, String>> groups = groupInfo.getGroupsForTimeBasedProcessing(policyMessage.getData());
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "processPolicyRulesCheck",
                    "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Processing",
                    "GroupCount", groupInfo.getCount(), "PolicyRulesCheckGroupsCount", groups.size()));

            int processedGroupCounter = 0;
            for (Map.Entry<Group, Map<String, String>> entry : groups.entrySet()) {
                Group group = entry.getKey();
                Map<String, String> event = entry.getValue();
                processedGroupCounter++;
                if (null == event || event.size() == 0) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(),
                            "ProcessedGroupCounter", processedGroupCounter, "GroupId", group.getGroupId(), "GroupEventNumber",
                            group.getEventNumber(), "GroupStatus", group != null ? group.getGroupStatus() : null, "Status", "NotFound",
                            "ErrorMessage", "Skipping Group processing. Could not get previous event from Group."));
                    continue;
                }
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(),
                        "Status", "Processing", "GroupCount", groupInfo.getCount(), "PolicyRulesCheckGroupsCount", groups.size()));
                // currentTimeMillis / 1000 is integer division, so 1700000000999 ms becomes
                // "1700000000"; the event is stamped with the check time before handleEvent treats
                // it as a pulse.
                event.put("_time", String.valueOf(System.currentTimeMillis() / 1000));
                handleEvent(event, true, group);
            }
        }
    }

    /**
     * Runs on the scheduler thread: writes pending snapshots straight to the KV store, refreshes
     * the sub-groups held in groupInfo, and posts a UI warning when the sub-group count nears the
     * limit. Failures are logged and the job keeps its schedule.
     */
    private void handleRefreshSubGroupsScheduleMessage(RefreshSubGroupsScheduleMessage refreshSubGroupsScheduleMessage) {

        if (!actorInstanceId.equals(refreshSubGroupsScheduleMessage.getActorInstanceId())) {
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handleRefreshSubGroupsScheduleMessage",
                    "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", refreshSubGroupsScheduleMessage.getActorInstanceId()));
            return;
        }

        try {
            if (null != groupInfo) {
                if (groupInfo.getCount() <= 0) {
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(),
                            "Status", "Skipped", "FunctionMessage", "Skipping processing. No events in policy groups or no groups need to be updated."));
                    return;
                }
                // Flush pending group updates to KV Store
                if (userCollectionGroupsToUpdate.size() > 0) {
                    // Pending snapshots are written directly, bypassing the queues, so the KV
                    // store holds current state before the refresh; once an insert returns, the
                    // written entries are removed unless a newer snapshot replaced them.
                    Map<String, Group> pendingUserGroups = new HashMap<>(userCollectionGroupsToUpdate);
                    kvStore.insertGroupsToUser(new ArrayList<>(pendingUserGroups.values()));
                    pendingUserGroups.forEach((id, g) -> userCollectionGroupsToUpdate.computeIfPresent(id, (key, cur) -> cur == g ? null : cur));
                }
                if (systemCollectionGroupsToUpdate.size() > 0) {
                    Map<String, JsonNode> pendingSystemGroups = new HashMap<>(systemCollectionGroupsToUpdate);
                    kvStore.insertGroupsToSystem(new ArrayList<>(pendingSystemGroups.values()));
                    pendingSystemGroups.forEach((id, n) -> systemCollectionGroupsToUpdate.computeIfPresent(id, (key, cur) -> cur == n ? null : cur));
                }
                synchronized (this) {
                    groupInfo.refreshSubGroups();
                }
                // With a limit of 10000 and the default offset of 500, the warning fires from 9500
                // sub-groups upward, on every refresh run while the count stays there.
                if (null != groupInfo.getSubGroups() && groupInfo.getSubGroups().size() >= (GroupInfo.DEFAULT_SUB_GROUP_LIMIT - subgroupAlertLimitOffset)) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(),
                            "Status", "Alerted", "FunctionMessage", "Send SubGroups limit alert to UI."));
                    // The message is posted through the Splunk service with splunkApiRetryCount
                    // attempts; the policy title is filled into the text.
                    com.splunk.itsi.utils.CommonUtils.postMessageToUI(service, "sub_group_limit_reaching",
                            String.format("You\u2019re approaching the sub-group limit for the %s aggregation policy. The Rules Engine periodically clears closed sub-groups to make room for new sub-groups. If you expect the limit to be reached, increase the sub_group_limit setting in $SPLUNK_HOME/etc/apps/SA-ITOA/local/itsi_rules_engine.properties.",
                                    getPolicyTitle()), "warn", splunkApiRetryCount);
                }
            }

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handleRefreshSubGroupsScheduleMessage",
                    "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        } finally {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handleRefreshSubGroupsScheduleMessage", "Status", "Scheduled",
                    "ScheduleFrequency", refreshSubGroupsFrequency, "ActorMsg", refreshSubGroupsScheduleMessage));
        }

    }

    /**
     * Runs on the scheduler thread every kvStoreUpdatePeriodMillis. For ace policies it sends a
     * pulse with policyCheckPulse false to the child; otherwise it writes one batch from each
     * queue to the KV store.
     */
    private void handlePolicyGroupUpdatesKVStoreSyncScheduleMessage(PolicyGroupUpdatesKVStoreSyncScheduleMessage policyGroupUpdatesKVStoreSyncScheduleMessage) throws Exception {
        if (!actorInstanceId.equals(policyGroupUpdatesKVStoreSyncScheduleMessage.getActorInstanceId())) {
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage",
                    "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", policyGroupUpdatesKVStoreSyncScheduleMessage.getActorInstanceId()));
            return;
        }

        try {
            Policy policy = policyMessage == null ? null : policyMessage.getData();
            if (null == policy) {
                LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage",
                        "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is Null"));
                return;
            }

            if (policy.getAce_enabled()) {
                // Forward a pulse to EventDataExtractor
                PulseMessage pulseMessage = new PulseMessage();
                pulseMessage.setPolicyCheckPulse(false);
                // Sent to this actor, which creates and tells the child on its own thread.
                getSelf().tell(pulseMessage, getSelf());
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "Status", "Sent",
                        "SmartMode", true, "FunctionStep", "SendPulseMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
            } else {
                // Read from KV Store Queue and populate KV Store
                if (userGroupQueue.size() > 0) {
                    ArrayList<Group> copyGroupArray = new ArrayList<>();
                    // At most GROUP_BATCH_UPDATE_LIMIT groups are written per run. They leave the
                    // queue only once the insert returns, so a failed batch is written again on
                    // the next run; the count logged below is what remains.
                    userGroupQueue.stream().limit(KvStoreGroup.GROUP_BATCH_UPDATE_LIMIT).forEach(copyGroupArray::add);
                    kvStore.insertGroupsToUser(copyGroupArray);
                    copyGroupArray.forEach(g -> userGroupQueue.poll());
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(),
                            "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage",
                            "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Completed", "UserGroupsToKVStoreCount", userGroupQueue.size()));
                }

                if (systemGroupQueue.size() > 0) {
                    ArrayList<JsonNode> groupsList = new ArrayList<>();
                    // System JSON is batched the same way and written with insertGroupsToSystem.
                    systemGroupQueue.stream().limit(KvStoreGroup.GROUP_BATCH_UPDATE_LIMIT).forEach(groupsList::add);
                    kvStore.insertGroupsToSystem(groupsList);
                    groupsList.forEach(n -> systemGroupQueue.poll());
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(),
                            "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage",
                            "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Completed", "SystemGroupsToKVStoreCount", systemGroupQueue.size()));
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage",
                    "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        } finally {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "Status", "Scheduled",
                    "ScheduleFrequency", kvStoreUpdatePeriodMillis, "ActorMsg", policyGroupUpdatesKVStoreSyncScheduleMessage));
        }
    }

    /**
     * Passes the modular input id list to eventActionUtils, cast as a raw ArrayList; a null
     * message is ignored.
     */
    private void handleModularInputMessage(ModularInputIdsMessage message) {
        if (null == message) return;

        eventActionUtils.setModularInputIds((ArrayList) message.getData());
    }

    /**
     * Applies a policy update. AICE policies clear alertGrouper's state when their AICE fields
     * change or no policy was held; ace policies forward the update to the child; other policies
     * force a full group reset when group settings changed. In every accepted case the new message
     * then replaces the old one.
     */
    private void handlePolicyMessage(PolicyMessage policyMessage) throws Exception {
        if (null == policyMessage || null == policyMessage.getData()) {
            return;
        }
        Policy policy = policyMessage.getData();
        // For AICE policies the forwarding and group-setting checks below are not made, even when
        // ace_enabled is also set.
        if (policy.isAice_enabled() ) {
            if (this.policyMessage != null) {
                Policy oldPolicy = this.policyMessage.getData();
                if (oldPolicy != null && oldPolicy.areAiceFieldsChanged(policy)) {
                    alertGrouper.clearInternalState();
                }
            } else {
                alertGrouper.clearInternalState();
            }
        } else if (policy.getAce_enabled()) {
            // Forward the policy to EventDataExtractor
            createIfNotEventDataExtractor(policy.get_key(), policyMessage);
            eventDataExtractor.tell(policyMessage, getSelf());
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandlePolicyMessage", "Status", "Sent",
                    "SmartMode", true, "FunctionStep", "SendPolicyMessageToEventDataExtractor", "ActorMsg", policyMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
        } else {
            // The old message is still in this.policyMessage here, so the comparison is old
            // against new; a reset runs only when a non-null old group field differs.
            if (isGroupInformationChanged(this.policyMessage, policyMessage)) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "HandlePolicyMessage", "FunctionStep", "ForceResetParentGroup",
                        "Status", "GroupReset",
                        "IsPolicyInfoChanged", true, "ParentGroupId", groupInfo.getParentGroup().getEventId(),
                        "FunctionMessage", "Policy and Group information changed. Resetting parent group and its subgroups."));
                forceReset(policyMessage.getData());
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "HandlePolicyMessage", "FunctionStep", "ForceResetParentGroup",
                        "Status", "Skipped",
                        "IsPolicyInfoChanged", false, "ParentGroupId", groupInfo.getParentGroup().getEventId(),
                        "FunctionMessage", "Policy and Group information change check returned false, hence skipping resetting parent group and its subgroups."));
            }
        }
        // Stored after the checks above so they could compare against the old message, which is
        // also why the logs above still show the old id and title.
        this.policyMessage = policyMessage;
        this.policyMessage.getData().extractTimeLimitsForPolicy();
    }

    /**
     * Forwards pulses to the EventDataExtractor child for ace policies; otherwise evaluates the
     * groups here. A missing policy drops the pulse silently.
     */
    private void handlePulseMessage(PulseMessage pulseMessage) throws Exception {
        if (null == policyMessage || null == policyMessage.getData()) {
            return;
        }
        Policy policy = policyMessage.getData();

        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandlePulseMessage", "Status", "Failed",
                    "PulseMessageId", pulseMessage.getMessageId(), "ErrorMessage", "No a valid policy, hence dropping event."));
            return;
        }
        if (policy.getAce_enabled()) {
            // Forward the pulse to EventDataExtractor
            createIfNotEventDataExtractor(policy.get_key(), policyMessage);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "HandlePulseMessage", "Status", "Sent",
                    "SmartMode", true, "PulseMessageId", pulseMessage.getMessageId(), "FunctionStep", "SendPulseMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
            eventDataExtractor.tell(pulseMessage, getSelf());
        } else {
            processPulseMessage(pulseMessage);
        }
    }

    /**
     * Feeds each group's stored event through handleEvent as a pulse, then flushes groupsToUpdate
     * to the KV store. It returns early only when there are no grouped events and nothing waits in
     * groupsToUpdate.
     */
    private void processPulseMessage(PulseMessage pulseMessage) throws Exception {
        if (null != groupInfo) {
            Map<Group, Map<String, String>> groups = groupInfo.getGroupsForPulseMessage();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "ProcessPulseMessage", "Status", "Started",
                    "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(),
                    "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size()));

            if (groupInfo.getCount() <= 0 && groupsToUpdate.size() == 0) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "ProcessPulseMessage", "Status", "Skipped",
                        "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(),
                        "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size(), "FunctionMessage", "No events in the group and no groups need to be updated to KV store."));
                return;
            }

            int processedCount = 0;

            for (Map.Entry<Group, Map<String, String>> entry : groups.entrySet()) {
                Group group = entry.getKey();
                Map<String, String> event = entry.getValue();

                if (null == event) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "ProcessPulseMessage", "FunctionStep", "CheckTimeBasedPolicyForSubGroup",
                            "PulseMessageId", pulseMessage.getMessageId(), "Status", "Skipped",
                            "GroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null,
                            "FunctionMessage", "Could not get previous event from Group."));
                    continue;
                }
                // Stamped with the current time in whole seconds so rules on elapsed time measure
                // against the pulse, not the original event time.
                event.put("_time", String.valueOf(System.currentTimeMillis() / 1000));
                handleEvent(event, true, group);
                processedCount++;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                            "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                            "FunctionName", "ProcessPulseMessage", "FunctionStep", "CheckTimeBasedPolicyForSubGroup",
                            "PulseMessageId", pulseMessage.getMessageId(), "Status", "Processed",
                            "GroupId", group.getGroupId(), "GroupStatus", group != null ? group.getGroupStatus() : null,
                            "PreviousEventId", event.get("event_id"), "ProcessedCount", processedCount));
                }
            }

            if (groupsToUpdate.size() > 0) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                        "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "FunctionName", "ProcessPulseMessage", "FunctionStep", "PushGroupsToUpdateToKVStore",
                        "PulseMessageId", pulseMessage.getMessageId(), "Status", "Processed",
                        "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size()));
                // Written to the KV store in one insertGroups call; the map is cleared only after
                // the call returns, so a throwing insert leaves the entries for the next pulse.
                kvStore.insertGroups(new ArrayList<>(groupsToUpdate.values()));
                groupsToUpdate.clear();
            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId,
                    "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "ProcessPulseMessage", "Status", "Completed",
                    "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(),
                    "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size(), "ProcessedCount", processedCount));
        }
    }

    /**
     * Returns the policy inside a message, logging and returning null when the message itself is
     * null.
     */
    private Policy getPolicy(PolicyMessage policyMessage) {
        if (policyMessage == null) {
            LOGGER.error("Policy message is null, no policy ID.");
            return null;
        }
        return policyMessage.getData();
    }

    /**
     * Creates the EventDataExtractor child once and reuses it; child names must be unique under
     * one parent, so a second actorOf with the same name would fail. The policy message given at
     * creation is used only then, and later updates reach the child through tell.
     */
    private void createIfNotEventDataExtractor(String policyKey, PolicyMessage message) {
        if (eventDataExtractor == null) {
            String name = "itsi_event_data_extractor-" + policyKey;
            eventDataExtractor = getContext().actorOf(EventDataExtractor.props(metaData, message, eventActionUtils, groupInfos), name);
        }
    }

    /**
     * Queues a group for the KV store. The latest snapshot per group id is kept in the pending
     * maps; inactive groups, closed or broken, skip the wait and go straight into the write
     * queues; and once kvStoreUpdatePeriodMillis has passed since the last drain, every pending
     * snapshot moves into the queues. Preview actors never queue anything.
     */
    private void addGroupToCreateUpdateList(Group group, boolean isActive) {
        if (isPreview) return;
        if (!isActive) {
            // Groups are only ever marked inactive here, never back to active; reactivation is not
            // done by this method.
            group.setIsActive(false);
        }
        String group_id = group.getGroupId();
        // Every snapshot is stamped with the current policy key before it is copied or serialized.
        group.setPolicyId(policyMessage.getData().get_key());
        // Without the self schedulers no job drains the queues below: the pulses write
        // groupsToUpdate to the KV store (processPulseMessage).
        if (FeatureToggles.isFeatureDisabled(FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS)) {
            groupsToUpdate.put(group_id, group);
            return;
        }
        // We know we want to update Group (System) at this point but sometimes, there are
        // no user group fields to update (i.e. changes from subgroups, deleted subgroups)
        if (group.getDirtyUserFields() != null && !group.getDirtyUserFields().isEmpty()) {
            // A copy goes into the map so later changes to the live group do not alter the queued
            // snapshot; clearing the dirty fields afterwards means the next update only writes
            // user fields if they change again.
            Group copyGroup = new Group(group);
            userCollectionGroupsToUpdate.put(group_id, copyGroup);
            group.clearDirtyUserFields();
            group.groupAddedToUserCollection();
        }
        // System JSON is produced for every update, so the system collection always receives the
        // latest group state.
        JsonNode groupJson = kvStore.groupToSystemJson(group);
        systemCollectionGroupsToUpdate.put(group_id, groupJson);
        // Removing and queuing immediately keeps a closing snapshot from being replaced in the map
        // by a later update for the same id before it is written.
        if (!isActive) {
            Group g = userCollectionGroupsToUpdate.remove(group_id);
            if (g != null) {
                userGroupQueue.add(g);
            }
            JsonNode n = systemCollectionGroupsToUpdate.remove(group_id);
            if (n != null) {
                systemGroupQueue.add(n);
            }
        }
        // Example with the 10000 ms default: a call 11 s after the last drain moves all pending
        // snapshots into the queues and restarts the clock.
        long deltaUpdatedTime = System.currentTimeMillis() - lastKVStoreStateUpdatedTime;
        if (deltaUpdatedTime > kvStoreUpdatePeriodMillis) {
            if (userCollectionGroupsToUpdate.size() > 0) {
                CommonUtils.drainTo(userCollectionGroupsToUpdate, userGroupQueue);
            }
            if (systemCollectionGroupsToUpdate.size() > 0) {
                CommonUtils.drainTo(systemCollectionGroupsToUpdate, systemGroupQueue);
            }
            lastKVStoreStateUpdatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true for groups that should take no more events: an active group whose status is a
     * closing status is marked inactive, and an already inactive group is reported as is. Both
     * cases are logged as warnings.
     */
    private boolean updateGroupStatusToInactive(Group group) {
        if (closingStatuses.contains(group.getGroupStatus()) && group.getIsActive()) {
            group.setIsActive(false);
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "GroupId", group.getGroupId(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Skipped", "FunctionMessage", "Group is already been closed. Group state is changed to inactive in rules engine and no events will be processed into this group. Any pending or new events matching this policy will be processed into a new group."));
            return true;
        } else if (!group.getIsActive()) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "GroupId", group.getGroupId(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Skipped", "FunctionMessage", "Group is inactive so no new events will be processed into this group. Any pending or new events matching this policy will be processed into a new group."));
            return true;
        }
        return false;
    }

    /**
     * Run once from the constructor to queue the state of groups already in groupInfo. Each
     * sub-group (or the parent when there are none and it has events) is checked for closure,
     * dirty user fields go to userGroupQueue, system JSON always goes to systemGroupQueue, and
     * closed groups are reset afterwards.
     */
    private void updateGroupsInKVStore() {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Started"));
        if (null != groupInfo) {
            if (groupInfo.getSubGroups() != null && groupInfo.getSubGroups().size() > 0) {
                Map<String, Stack<Group>> subGroups = groupInfo.getSubGroups();
                ArrayList<String> tempSplitByKeyList = new ArrayList<>();
                ArrayList<Group> tempGroupList = new ArrayList<>();
                for (Map.Entry<String, Stack<Group>> entry : subGroups.entrySet()) {
                    // Each split-by hash holds a stack of groups, and every group in it is queued,
                    // not only the top one.
                    for (Group group : entry.getValue()) {
                        if (updateGroupStatusToInactive(group)) {
                            // Inactive groups are reset once the loop is done.
                            tempSplitByKeyList.add(entry.getKey());
                            tempGroupList.add(group);
                        }
                        // Only send dirty user Groups to the userGroupQueue
                        if (group.getDirtyUserFields() != null && !group.getDirtyUserFields().isEmpty()) {
                            // Unlike addGroupToCreateUpdateList, the live group itself is queued
                            // here rather than a copy.
                            userGroupQueue.add(group);
                            group.clearDirtyUserFields();
                        }
                        JsonNode groupJson = kvStore.groupToSystemJson(group);
                        systemGroupQueue.add(groupJson);
                    }
                }
                // The two lists are filled together, so index i pairs a split-by hash with its
                // group for the reset.
                for (int i = 0; i < tempSplitByKeyList.size(); i++) {
                    groupInfo.resetSubGroupWithSplitByHash(tempSplitByKeyList.get(i), tempGroupList.get(i));
                }
            } else {
                // The parent path is taken only when there are no sub-groups, and only a parent
                // holding events is queued or reset.
                Group group = groupInfo.getParentGroup();
                if (group.getEventNumber() > 0) {
                    if (updateGroupStatusToInactive(group)) {
                        // Reset the inactive parent group.
                        forceReset(policyMessage.getData());
                    }
                    // Only send dirty user Groups to the userGroupQueue
                    if (group.getDirtyUserFields() != null && !group.getDirtyUserFields().isEmpty()) {
                        userGroupQueue.add(group);
                        group.clearDirtyUserFields();
                    }
                    JsonNode groupJson = kvStore.groupToSystemJson(group);
                    systemGroupQueue.add(groupJson);
                }
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Completed", "GroupsToUpdateToKVStoreCount", groupsToUpdate.size()));
    }

    /**
     * AICE policies get their group from alertGrouper; all others use groupInfo's split-by
     * matching.
     */
    private Group fetchGroup(Map<String, String> event, Policy policy) {
        if (policy.isAice_enabled()) {
            return fetchGroup_smartPolicy(event, policy);
        } else {
            return fetchGroup_simplePolicy(event, policy);
        }
    }

    private Group fetchGroup_simplePolicy(Map<String, String> event, Policy policy) {
        return groupInfo.getGroup(event, policy);
    }

    /**
     * Asks alertGrouper for a group id using the ML state, tags the event as AICE, and fetches
     * that group from groupInfo. Without a group id it returns null, and handleEvent then skips
     * the event.
     */
    private Group fetchGroup_smartPolicy(Map<String, String> event, Policy policy) {
        HashMap<String, String> groupAssignmentMetadata = new HashMap<>();
        // alertGrouper reports its decision by writing "groupId" into the metadata map, reading
        // and updating mlStateMap as it goes.
        alertGrouper.groupAlert(event, policy, mlStateMap, groupAssignmentMetadata);
        event.put("itsi_is_aice_enabled", "True");
        Group group =  null;
        if (groupAssignmentMetadata.containsKey("groupId")) {
            String groupId = groupAssignmentMetadata.get("groupId");
            group = groupInfo.getGroup(groupId);
            group.setGroupId(groupId);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "fetchGroup_smartPolicy", "Status", "Completed", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "splitByHash", group.getSplitByHash()));
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "aiceMode", policy.isAice_enabled(), "FunctionName", "fetchGroup_smartPolicy", "EventId", event.get("event_id"), "FunctionMessage", "Group ID not fetched for the event."));
        }
        return group;
    }

    /**
     * Removes each named field from the event in place; names not present are ignored.
     */
    private void removeFieldsFromEvent(Map<String, String> event, HashSet<String> fieldsToRemove) {
        for (String field : fieldsToRemove) {
            if (event.containsKey(field)) {
                event.remove(field);
            }
        }
    }

    /**
     * Rebuilds mlStateMap after a start by searching the group index for recent events of this
     * policy's active groups and filing each parsed _raw event under its itsi_group_id. Every
     * failure is logged and leaves whatever was restored so far; non-AICE policies return at once.
     */
    public void restoreMlStateMap() {
        if (!policyMessage.getData().isAice_enabled()) {
            LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "Status", "Skipped", "FunctionMessage", "This is not an AICE policy, hence no need to restore ML state map"));
            return;
        }

        LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "Status", "Started", "FunctionMessage", "About to restore ML state map, which will have some events for active groups"));
        // The search template has two placeholders filled in below: <itsi_policy_id> with the
        // policy key and <ai_num_of_events_to_restore> with the per-group event count, default 5.
        String search = PropertyLoader.getProperty("ai_events_restore_search", "search `itsi_event_management_group_index` itsi_policy_id=<itsi_policy_id>  | join type=inner itsi_group_id [ | inputlookup itsi_notable_group_system_lookup | eval itsi_group_id=_key  | where is_active=1]  | dedup <ai_num_of_events_to_restore> itsi_group_id");
        int numOfEventsToRestore = PropertyLoader.getProperty("ai_num_of_events_to_restore", 5);
        String fieldsToRemove = PropertyLoader.getProperty("ai_events_restore_fields_to_remove", "");
        // The setting is split on commas with surrounding whitespace trimmed, so "host, source"
        // yields the fields host and source.
        HashSet<String> fieldsToRemoveSet = new HashSet<>(Arrays.asList(fieldsToRemove.split("\\s*,\\s*")));
        int restoreLookbackTime = PropertyLoader.getProperty("ai_events_restore_lookback_time", 72);
        // The default lookback of 72 hours gives the relative time "-72h" as the search's earliest
        // time.
        String earliestTime = "-" + restoreLookbackTime + "h";
        // An optional search can supply a tighter earliest time; when it is unset, or fails, or
        // returns nothing, the lookback value stays.
        String earliestTimeSearch = PropertyLoader.getProperty("ai_earliest_time_search", null);
        if (earliestTimeSearch != null) {
            try {
                Map<String, Object> resultArgs = new HashMap<>();
                resultArgs.put("count", 0);
                earliestTimeSearch = earliestTimeSearch.replace("<itsi_policy_id>", getPolicyKey());
                LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "earliestTimeSearch", earliestTimeSearch));
                // This lookup always searches the fixed window -72h to now, whatever the lookback
                // setting.
                List<Map<String, String>> searchResults = com.splunk.itsi.utils.CommonUtils.runBlockingSearchJob("aiEarliestTimeSearch", earliestTimeSearch, "-72h", "now", null, null, "ai_earliest_time_search. Re-trying the search.", resultArgs, service);
                // A single row containing jobFailed is how runBlockingSearchJob reports a failed
                // job here; a single row with earliest_time replaces the lookback.
                if (searchResults.size() == 1 && searchResults.get(0).containsKey("jobFailed")) {
                    String errorMsg = String.format("Unable to get the earliest time from ai_earliest_time_search. Will use the value from ai_events_restore_lookback_time. earliestTime=%s", earliestTime);
                    LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap",
                            "ErrorMessage", errorMsg));
                } else if (searchResults.size() == 1 && searchResults.get(0).containsKey("earliest_time")) {
                    earliestTime = searchResults.get(0).get("earliest_time");
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "FunctionMessage",
                            "Successfully fetched earliest_time from ai_earliest_time_search", "earliestTime", earliestTime));
                } else if (searchResults.isEmpty()) {
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "FunctionMessage",
                            "No results returned when running the ai_earliest_time_search. Most likely this means that there is no active group.", "earliestTime", earliestTime));
                }

            } catch (Exception e) {
                String errorMsg = String.format("Unable to get the earliest time from ai_earliest_time_search. Will use the value from ai_events_restore_lookback_time. earliestTime=%s", earliestTime);
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap",
                        "ErrorMessage", errorMsg, "StackTrace", Throwables.getStackTraceAsString(e)));
            }
        }

        // Both placeholders are filled before the search runs; a template without them is used as
        // given.
        String eventsRestoreSearch = search.replace("<itsi_policy_id>", getPolicyKey());
        eventsRestoreSearch = eventsRestoreSearch.replace("<ai_num_of_events_to_restore>", String.valueOf(numOfEventsToRestore));

        LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "eventsRestoreSearch", eventsRestoreSearch, "earliestTime", earliestTime));
        Map<String, Object> resultArgs = new HashMap<>();
        resultArgs.put("count", 0);
        try {
            List<Map<String, String>> eventResults = com.splunk.itsi.utils.CommonUtils.runBlockingSearchJob("aiEventsRestoreSearch", eventsRestoreSearch, earliestTime, "now", null, null, "ai_events_restore_search. Re-trying the search.", resultArgs, service);
            // A failed search job ends the restore with an error log and mlStateMap left empty for
            // this policy.
            if (eventResults.size() == 1 && eventResults.get(0).containsKey("jobFailed")) {
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "Status", "Failed",
                        "ErrorMessage", "Unable to restore events for ML state map. Search job to find events failed."));
                return;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            for (Map<String, String> event : eventResults) {
                String rawEventStr = event.get("_raw");
                String groupId, eventId;
                Map<String, String> mutableRawEvent;
                try {
                    // Each result's _raw is parsed as a JSON object of string values; an
                    // unparsable event is logged and skipped.
                    mutableRawEvent = objectMapper.readValue(rawEventStr, new TypeReference<Map<String, String>>() {
                    });
                    groupId = null;
                    eventId = null;
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap",
                            "ErrorMessage", "JSON parsing of raw fields failed with the following exception, so skipping event",
                            "rawEvent", rawEventStr, "StackTrace", Throwables.getStackTraceAsString(e)));
                    continue;
                }
                try {
                    groupId = mutableRawEvent.get("itsi_group_id");
                    eventId = mutableRawEvent.get("event_id");
                    // Events missing either id cannot be filed under a group and are skipped.
                    if (eventId == null || groupId == null) {
                        LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "GroupId", groupId, "EventId", eventId, "ErrorMessage", "itsi_group_id or event_id is null for this event."));
                        continue;
                    }
                    removeFieldsFromEvent(mutableRawEvent, fieldsToRemoveSet);
                    // Events are appended to the group's list in search result order, creating the
                    // list on first use.
                    List<Map<String, String>> eventsList = mlStateMap.getOrDefault(groupId, new ArrayList<>());
                    eventsList.add(mutableRawEvent);
                    mlStateMap.put(groupId, eventsList);
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "Status", "Running", "EventId",
                            eventId, "GroupId", groupId, "FunctionMessage", "Successfully restored event"));
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "EventId", eventId, "GroupId", groupId, "ErrorMessage", "Exception encountered when trying to restore event",
                            "StackTrace", Throwables.getStackTraceAsString(e)));
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "FunctionMessage",
                    "Unable to restore events for ML state map. Encountered exception when trying to run search job.", "StackTrace", Throwables.getStackTraceAsString(e)));
            return;
        }
        LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "restoreMlStateMap", "Status", "Completed", "FunctionMessage", "Successfully restored events", "mlStateMapSize", mlStateMap.size()));
    }

    /**
     * Stops the scheduled jobs when the actor stops: shutdown stops new runs, up to one second is
     * allowed for a run in progress to finish, and shutdownNow in finally then interrupts anything
     * still running.
     */
    @Override
    public void postStop() throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "Status", "Stopped"));
        scheduledExecutorService.shutdown();
        try {
            if (!scheduledExecutorService.awaitTermination(1, TimeUnit.SECONDS)) {
                LOGGER.error("Failed to terminate scheduledExecutorService");
            } else {
                LOGGER.info("After stopping scheduledExecutorService");
            }
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Stopping", "FunctionName", "scheduledExecutorService", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
        } finally {
            scheduledExecutorService.shutdownNow();
        }
        super.postStop();
    }

}
