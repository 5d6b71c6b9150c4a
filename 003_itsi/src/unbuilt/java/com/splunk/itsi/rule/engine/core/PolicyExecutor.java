/*
 * Applies one aggregation policy to incoming events: it places each event into a group held in a
 * GroupInfo, pushes the grouped event through an EventPusher and runs the actions the
 * DecisionEngine returns. When the policy has ace_enabled, event, policy and pulse messages are
 * instead forwarded to a child EventDataExtractor actor. Three tasks on a scheduled executor
 * recheck time-based rules, sync group state to the KV store and refresh subgroups, so group state
 * is touched from both the actor thread and the scheduler thread. Group changes are staged by
 * group id in two concurrent maps, drained into blocking queues once kvStoreUpdatePeriodMillis has
 * passed, and written to the KV store in batches. The methods that change group state are
 * synchronized on the instance so the two threads do not interleave inside them.
 */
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
import java.util.HashMap;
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

/**
 * Pekko actor for a single policy, built through props. The constructor connects the KV store, the
 * event pusher and the REST helpers, and fails with an exception when the metadata, the policy
 * message or these connections are invalid, so an instance that exists has all of them.
 */
public class PolicyExecutor extends AbstractActor {
	private final Logger LOGGER = LogManager.getLogger(PolicyExecutor.class);
	/**
	 * Pause in milliseconds before actions run on the break-group and ticket paths, read once from
	 * action_execution_delay with a default of 1000, and shared by every instance.
	 */
	private static final long ACTION_EXECUTION_DELAY = PropertyLoader.getProperty("action_execution_delay", 1000);
	private final MetaDataMessage metaData;
	private final boolean isPreview;
	/**
	 * Current policy, replaced by handlePolicyMessage. getPolicyKey and getPolicyTitle read it,
	 * and they return null until the constructor assigns it.
	 */
	private PolicyMessage policyMessage;
	/**
	 * Group state used when ace_enabled is off. For ace-enabled policies it is a fresh, empty
	 * GroupInfo and the real state lives in groupInfos, which is passed to the extractor.
	 */
	private GroupInfo groupInfo;
	/**
	 * Set only for ace-enabled policies, as an empty list when none was given, and handed to the
	 * EventDataExtractor when it is created.
	 */
	private List<GroupInfo> groupInfos;
	private EventPusher eventPusher;
	private CommonUtils.EventActionUtils eventActionUtils;
	/**
	 * Child actor created lazily by createIfNotEventDataExtractor. It stays null until the first
	 * ace-enabled event, policy or pulse message arrives.
	 */
	private ActorRef eventDataExtractor;
	private KvStoreGroup kvStore;
	/**
	 * Groups written by processPulseMessage through insertGroups and then cleared there. Its size
	 * also decides whether a pulse is skipped.
	 */
	private Map<String, Group> groupsToUpdate;
	/**
	 * Latest copy of each group that has dirty user fields, keyed by group id, so a later put for
	 * the same id replaces the earlier copy before the map is drained to userGroupQueue.
	 */
	private ConcurrentHashMap<String,Group> userCollectionGroupsToUpdate;
	/**
	 * System-collection JSON of each staged group, keyed by group id. Every call to
	 * addGroupToCreateUpdateList overwrites the entry for that id.
	 */
	private ConcurrentHashMap<String,JsonNode> systemCollectionGroupsToUpdate;
	private String threadContextComponentName;
	private Integer policyRulesCheckFrequency;
	private Integer refreshSubGroupsFrequency;
	/**
	 * Random id stamped on every schedule message. The scheduled handlers ignore any message whose
	 * id differs from this one.
	 */
	private String actorInstanceId;
	private Service service;
	private PropertyService configService;
	private Map<String, Object> itsiNotableEventStatusMap;
	/**
	 * Statuses that close a group, taken from the notable event status config. The list is empty
	 * when that config could not be read, and then no action counts as closing.
	 */
	private ArrayList<String> closingStatuses;
	/**
	 * Ids of events already handled. A hit makes createReceive skip the event, and a null cache
	 * turns the check off.
	 */
	private LoadingCache<String, String> processedEventIdsCache;
	/**
	 * Time in milliseconds of the last move from the staging maps into the queues, compared
	 * against kvStoreUpdatePeriodMillis.
	 */
	private long lastKVStoreStateUpdatedTime;
	/**
	 * Groups waiting to be written to the user collection. They are added at the tail and removed
	 * from the head by the KV sync task after each successful batch.
	 */
	private BlockingQueue<Group> userGroupQueue;
	private BlockingQueue<JsonNode> systemGroupQueue;
	/**
	 * Serves both as the period of the KV sync task and as the minimum gap between two drains of
	 * the staging maps.
	 */
	private int kvStoreUpdatePeriodMillis;
	private ScheduledExecutorService scheduledExecutorService;
	private int schedulerExecutorServiceThreadPoolSize;
	private final int splunkApiRetryCount;
	private final int subgroupAlertLimitOffset;
	/**
	 * Buffer reused by most LogHelper calls in this class to build log lines.
	 */
	private StringBuilder logMessageBuilder = new StringBuilder();

	/**
	 * Get ActorInstanceId
	 */
	public String getActorInstanceId() {
		return actorInstanceId;
	}

	/**
	 * Builds the actor's state in a fixed order: validate the inputs, pick the group state,
	 * connect to the KV store, set up the queues and the executor, build the pusher and the action
	 * helpers, load the closing statuses, queue the restored groups, build the dedup cache and
	 * finally start the schedulers.
	 */
	public PolicyExecutor(MetaDataMessage metaData, PolicyMessage policyMessage, boolean isPreview, List<GroupInfo> groupInfos) throws MalformedURLException {
		actorInstanceId = LogHelper.generateRandomId(4);
		// Component name for the log context, built from the engine-wide instance id and the
		// preview, modular-input and queue flags. Scheduler tasks and the receive builder put it
		// again on their own threads.
		threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
		ThreadContext.put("component", threadContextComponentName);

		// Validate input parameters
		if (null == metaData || null == metaData.getData()) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "Invalid Metadata."));
			throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
		}
		if (null == policyMessage || null == policyMessage.getData()) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "Invalid PolicyMessage."));
			throw new IllegalArgumentException("Failed to initialize actor because of invalid policyMessage.");
		}

		this.policyMessage = policyMessage;
		this.metaData = metaData;
		// Time limits are read from the policy here, and again in handlePolicyMessage each time a
		// new policy replaces this one.
		this.policyMessage.getData().extractTimeLimitsForPolicy();

		// Ace-enabled policies keep the whole list for the extractor and give this actor an empty
		// GroupInfo. Other policies reuse the first GroupInfo in the list, so a non-null but empty
		// list makes get(0) throw IndexOutOfBoundsException.
		if (this.policyMessage.getData().getAce_enabled()) {
			this.groupInfos = (groupInfos == null) ? new ArrayList<>() : groupInfos;
			this.groupInfo = new GroupInfo();
		} else {
			this.groupInfo = (groupInfos == null) ? new GroupInfo() : groupInfos.get(0);
		}

		this.isPreview = isPreview;
		// Stamps the policy id and title on the group state, so groups created from it carry them.
		this.groupInfo.setPolicyId(getPolicyKey());
		this.groupInfo.setPolicyTitle(getPolicyTitle());
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Started", "ActorMsg", policyMessage, "ActiveGroupsCount", (this.groupInfo.getSubGroups() == null) ? null : this.groupInfo.getSubGroups().size(), "AllGroupsCount", this.groupInfo.getSubGroupsSize(), "EventCount", this.groupInfo.getCount()));

		Map<String, String> settings = metaData.getData();
		try {
			// KV store client for the SA-ITOA app under owner "nobody". Any failure ends
			// construction with an IllegalArgumentException.
			this.kvStore = new KvStoreGroup(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Failed", "ErrorMessage", "KVStore initialization failed. Exception=" + e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
			throw new IllegalArgumentException("Failed to Initialize KvStoreGroup because of invalid metadata.");
		}

		this.groupsToUpdate = new HashMap<>();
		this.userCollectionGroupsToUpdate = new ConcurrentHashMap<>();
		this.systemCollectionGroupsToUpdate = new ConcurrentHashMap<>();
		// Starts the drain timer, so the first drain can happen only after
		// kvStoreUpdatePeriodMillis has passed since construction.
		lastKVStoreStateUpdatedTime = System.currentTimeMillis();
		this.userGroupQueue = new LinkedBlockingQueue<>();
		this.systemGroupQueue = new LinkedBlockingQueue<>();
        // With the default pool size of 1, the three scheduled tasks run one after another on a
        // single thread and never overlap.
        schedulerExecutorServiceThreadPoolSize = PropertyLoader.getProperty("scheduler_thread_pool_size", 1);
		this.scheduledExecutorService = Executors.newScheduledThreadPool(schedulerExecutorServiceThreadPoolSize);
		// Defaults are 10000 ms between KV syncs, 60000 ms between rule checks and 10800000 ms,
		// three hours, between subgroup refreshes.
		this.kvStoreUpdatePeriodMillis = PropertyLoader.getProperty("kvstore_update_frequency_delay", 10000);
		this.policyRulesCheckFrequency = PropertyLoader.getProperty("policy_rules_check_frequency_delay", 60000);
		this.refreshSubGroupsFrequency = PropertyLoader.getProperty("refresh_subgroups_frequency_delay", 10800000);

		try {
			this.eventPusher = new EventPusher(settings.get("session_key"), settings.get("splunkduri"), settings.get("app"));
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventPusherInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
			throw new IllegalArgumentException("Failed to Initialize EventPusher because of invalid metadata.");
		}
		try {
			// Unlike the other set-up steps, a MalformedURLException here is rethrown unchanged,
			// as the constructor's throws clause declares.
			this.eventActionUtils = new CommonUtils.EventActionUtils(settings.get("splunkduri"), settings.get("session_key"), settings.get("username"), settings.get("app"));
		} catch (MalformedURLException e) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventActionUtilsInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
			throw e;
		}
		// A failure here is only logged. Construction continues with itsiNotableEventStatusMap left
		// null and no closing status known.
		try {
			this.service = SplunkServiceUtils.getService(settings.get("splunkduri"), settings.get("session_key"), settings.get("username"), settings.get("app"));
			this.configService = new PropertyService(service);
			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(factory);
			TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
			};
			// Reads the itsi_notable_event_status conf of the app as JSON into a map, from which
			// the closing statuses are picked.
			this.itsiNotableEventStatusMap = mapper.readValue(configService.getConf(settings.get("app"), "itsi_notable_event_status"), typeRef);
			this.closingStatuses = CommonUtils.getClosingStatuses(itsiNotableEventStatusMap);
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "EventActionUtilsInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
			this.closingStatuses = new ArrayList<String>();
		}

		try {
			// Queues the current state of the restored groups, so the first KV sync writes them,
			// and resets groups that are closed or inactive. A failure is only logged.
			updateGroupsInKVStore();
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "UpdateGroupsInKVStore", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		}
		// Initialize the cache for storing processed event IDs
		try {
			// The defaults keep an id for 4500 seconds, 75 minutes, after it is written, and at
			// most 10000000 ids. An id seen again after expiry or eviction is processed again.
			int cacheExpiryTime = PropertyLoader.getProperty("event_cache_expiry_time", 4500);
			int cacheSize = PropertyLoader.getProperty("event_cache_max_entries", 10000000);
			// The loader returns its key, but createReceive uses only getIfPresent and put, and
			// neither of them calls the loader.
			CacheLoader<String, String> cacheLoader = new CacheLoader<String, String>() {
				@Override
				public String load(String eventId) {
					return eventId; // Simply return the eventId itself
				}
			};
			// Concurrency level 1 suits a cache that is read and written only from the actor's
			// message handling.
			processedEventIdsCache = CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.expireAfterWrite(cacheExpiryTime, TimeUnit.SECONDS)
				.maximumSize(cacheSize)
				.build(cacheLoader);
		} catch (Exception e) {
			// If building the cache fails, the field stays null and createReceive handles every
			// event without checking for duplicates.
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "FunctionStep", "ProcessedEventIdsCacheInitialization", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		}
		// Starts the scheduled tasks. Their first run waits one full period, so the fields
		// assigned below are set before any task body runs.
		initializeSelfSchedulers();
		this.splunkApiRetryCount = PropertyLoader.getProperty("splunk_api_retry_count", 3);
		this.subgroupAlertLimitOffset = PropertyLoader.getProperty("subgroup_alert_limit_offset", 500);
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "PolicyExecutorInitialization", "Status", "Completed"));
	}

	/** Constructor to pass over a ProcessedEventIdsCache.
   */
	public PolicyExecutor(MetaDataMessage metaData, PolicyMessage policyMessage, boolean isPreview, List<GroupInfo> groupInfo,
			LoadingCache<String, String> processedEventIdsCache) throws MalformedURLException {
		// Runs the full constructor, which builds its own cache, and then replaces that cache with
		// the one passed in. Passing null turns off the duplicate check.
		this(metaData, policyMessage, isPreview, groupInfo);
		this.processedEventIdsCache = processedEventIdsCache;
	}

	/**
	 * Props whose Creator calls the four-argument constructor each time Pekko creates or restarts
	 * the actor, so every restart reconnects and rebuilds state from the captured arguments.
	 */
	public static Props props(final MetaDataMessage metaData, final PolicyMessage policyMessage, final boolean isPreview, final List<GroupInfo> groupInfos) {
		return Props.create(PolicyExecutor.class, new Creator<PolicyExecutor>() {
			private static final long serialVersionUID = 1L;

			@Override
			public PolicyExecutor create() throws MalformedURLException {
				return new PolicyExecutor(metaData, policyMessage, isPreview, groupInfos);
			}
		});
	}

	private void initializeSelfSchedulers() {
		// Schedules nothing in preview mode or when the POLICY_EXECUTOR_SELF_SCHEDULERS feature is
		// disabled. Time-based rules, KV syncs and refreshes then run only through pulse messages.
		if (!FeatureToggles.isFeatureDisabled(FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS) && !isPreview) {
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "Status", "Started", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS, "FeatureTogglesFeatureDisabled", false, "FunctionMessage", "Turn-On the new PolicyExecutor self schedule messages - Policy Rules Check and Policy Group State Sync"));

			PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage = new PolicyRulesCheckScheduleMessage(getPolicyKey(), actorInstanceId);
			// Runs the rule check after a first wait of policyRulesCheckFrequency and then that
			// many milliseconds after each run ends. With the default of 60000, a run taking 5 s
			// starts the next one 65 s after the previous start.
			scheduleMessage(policyRulesCheckScheduleMessage, policyRulesCheckFrequency, policyRulesCheckFrequency);
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "PolicyRulesCheckScheduler", "Status", "Initialized"));

			PolicyGroupUpdatesKVStoreSyncScheduleMessage policyGroupUpdatesKVStoreSyncScheduleMessage = new PolicyGroupUpdatesKVStoreSyncScheduleMessage(getPolicyKey(), actorInstanceId);
			scheduleMessage(policyGroupUpdatesKVStoreSyncScheduleMessage, kvStoreUpdatePeriodMillis, kvStoreUpdatePeriodMillis);
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "PolicyGroupUpdatesKVSyncScheduler", "Status", "Initialized"));

			RefreshSubGroupsScheduleMessage refreshSubGroupsScheduleMessage = new RefreshSubGroupsScheduleMessage(getPolicyKey(), actorInstanceId);
			scheduleMessage(refreshSubGroupsScheduleMessage, refreshSubGroupsFrequency, refreshSubGroupsFrequency);
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "SchedulerName", "RefreshSubGroupsScheduler", "Status", "Initialized"));
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "FunctionName", "InitializeSelfSchedulers", "Status", "Completed"));
		} else {
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "InitializeSelfSchedulers", "Status", "Skipped", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS, "FeatureTogglesFeatureDisabled", FeatureToggles.isFeatureDisabled(FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS), "FunctionMessage", "Turn-Off the new PolicyExecutor self schedule messages - Policy Rules Check and Policy Group State Sync"));
		}
	}

	/**
	 * Registers one repeating task that dispatches by message type. The first wait is frequency
	 * and the gap between the end of one run and the start of the next is delay.
	 */
	protected void scheduleMessage(ScheduleMessage message, final Integer frequency, int delay) {
		scheduledExecutorService.scheduleWithFixedDelay(() -> {
			try {
				// Must pass context to each thread executed.
				ThreadContext.put("component", threadContextComponentName);
				// Each exception is caught inside the task, because a ScheduledExecutorService
				// stops all later runs of a task once a run throws.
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
	 * Null-safe, returning null while policyMessage or its data is missing. Used in almost every
	 * log line, including those written before the constructor assigns the field.
	 */
	public String getPolicyKey() {
		return (policyMessage == null) ? null : (policyMessage.getData() == null) ? null : policyMessage.getData().get_key();
	}

	public String getPolicyTitle() {
		return (policyMessage == null) ? null : (policyMessage.getData() == null) ? null : policyMessage.getData().getTitle();
	}

	/**
	 * Reports whether any of six group fields (title, description, severity, assignee,
	 * instruction, status) differ between the old and the new policy. A field counts only when its
	 * old value is non-null, so a change from null to "X" returns false, while a change from "X"
	 * to null returns true.
	 */
	private boolean isGroupInformationChanged(PolicyMessage oldPolicyMessage, PolicyMessage newPolicyMessage) {
		if (null == oldPolicyMessage || null == newPolicyMessage) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "IsGroupInformationChanged", "Status", "Skipped", "FunctionMessage", "Old or new policy message is null, so cannot check episode state. Return False"));
			}
			return false;
		}
		// A deleted policy never triggers a reset, whatever its fields hold.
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

		if (oldPolicy.getGroup_title() != null && !oldPolicy.getGroup_title().equals(newPolicy.getGroup_title())) {
			return true;
		} else if (oldPolicy.getGroup_description() != null && !oldPolicy.getGroup_description().equals(newPolicy.getGroup_description())) {
			return true;
		} else if (oldPolicy.getGroup_severity() != null && !oldPolicy.getGroup_severity().equals(newPolicy.getGroup_severity())) {
			return true;
		} else if (oldPolicy.getGroup_assignee() != null && !oldPolicy.getGroup_assignee().equals(newPolicy.getGroup_assignee())) {
			return true;
		} else if (oldPolicy.getGroup_instruction() != null && !oldPolicy.getGroup_instruction().equals(newPolicy.getGroup_instruction())) {
			return true;
		} else if (oldPolicy.getGroup_status() != null && !oldPolicy.getGroup_status().equals(newPolicy.getGroup_status())) {
			return true;
		}
		return false;
	}

	/**
	 * Hands the reset of one subgroup to GroupInfo, passing the event and the policy it needs.
	 * With no GroupInfo the reset is only logged as failed.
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
	 * Resets the whole GroupInfo. The flag passed is true whenever split_by_field is non-null,
	 * which includes an empty string.
	 */
	private void forceReset(Policy policy) {
		if (null == policy || null == groupInfo) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ForceResetGroupInfo", "Status", "Failed", "ErrorMessage", "Cannot force reset because groupInfo or policy is null."));
			return;
		}
		String isSplitBy = policy.getSplit_by_field();
		boolean splitByFlag = isSplitBy != null;
		groupInfo.reset(splitByFlag);
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ForceResetGroupInfo", "Status", "Completed"));
	}

	/**
	 * Routes one event in this order: drop it when there is no policy, send ticket events to
	 * handleTicketEvent, forward to the extractor when ace is on, break groups when the break flag
	 * is set, and otherwise group it through handleEvent. Because ticket events are checked before
	 * ace, an ace-enabled ticket event still goes through handleTicketEvent, which skips it in
	 * preview.
	 */
	public void handleEventMessage(EventMessage message) throws Exception {
		Event eventObject = message.getData();
		Map<String, String> event = (eventObject != null) ? eventObject.getEvent() : null;
		// True only when break_group_flag is present and parses as true, case-insensitive, so
		// "TRUE" breaks the group while "1" or "yes" do not.
		boolean breakGroupEvent = (null != event) ? (event.containsKey("break_group_flag") && Boolean.parseBoolean(event.get("break_group_flag"))) ? true : false : false;
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEventMessage", "Status", "Failed", "EventId", (eventObject != null) ? eventObject.getEventId() : null, "msgId", message.getMessageId(), "ErrorMessage", "No policy exists to validate against, hence dropping event."));
			return;
		}

		if (null != event && TicketSystemUtils.isTicketEvent(event)) {
			handleTicketEvent(message, event, policy);
			return;
		}

		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(message, getSelf());
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEventMessage", "Status", "Sent", "ActorMsg", message, "FromActor", getSelf(), "ToActor", eventDataExtractor, "SmartMode", "EventsSentToEventDataExtractor"));
		} else if (breakGroupEvent) {
			handleBreakGroupEvent(event, policy);
		} else {
			// Passing a null group makes handleEvent find or create the group for this event, and
			// a null event is ignored there.
			handleEvent(event, false, null);
		}
	}

	/**
	 * Closes every group that GroupInfo matches to the event's itsi_group_id. For each match it
	 * copies the group's title and description into the event and the event's status, owner and
	 * severity into the group, then runs the matching actions, pushes a closing event, stages the
	 * group inactive and resets its subgroup.
	 */
	private synchronized void handleBreakGroupEvent(Map<String, String> event, Policy policy) throws Exception {
		String groupId = event.get("itsi_group_id");
		List<Map.Entry<String, Group>> groups = groupInfo.getGroupsToBreakById(groupId);
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "Started", "EventId", event.get("event_id"), "EventGroupId", groupId, "SubGroupsCount", groups.size(), "EventTitle", event.get("title"), "EventDescription", event.get("description")));
		// No match means the event is dropped without any push or action.
		if (groups.size() == 0) {
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "NotFound", "EventId", event.get("event_id"), "EventGroupId", groupId, "FunctionMessage", "Could not find episode with GroupId hence dropping the event"));
			return;
		}
		for (Map.Entry<String, Group> entry : groups) {
			Group group = entry.getValue();
			if (group != null) {
				
				//updating the event's data to reflect the group's current values
				event.put("title", group.getGroupTitle());
				if (!Strings.isNullOrEmpty(group.getGroupDescription())) {
					event.put("description", group.getGroupDescription());
				} else {
					// An empty or missing group description is written as the literal "None".
					event.put("description", "None");
				}
				// The group takes the event's status, owner and severity before the rules run, so
				// the rules see the state requested by the break event.
				group.setGroupStatus(event.get("status"));
				group.setGroupAssignee(event.get("owner"));
				group.setGroupSeverity(event.get("severity"));

				Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(event, policy, group, false);
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "Processing", "EventId", event.get("event_id"), "GroupId", groupId, "IsBreakingEvent", event.get("break_group_flag"), "BreakingEventActionsCount", (actions != null) ? actions.size() : null));
				if (null != actions) {
					// Blocks the actor thread for ACTION_EXECUTION_DELAY on every matched group
					// that has actions. With the default 1000 ms and three such groups, the
					// handler sleeps 3 s in total.
					Thread.sleep(ACTION_EXECUTION_DELAY);
					for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
						runAction(action, group, event);
					}
				}
			}
			// A successful push marks status as a dirty user field, so addGroupToCreateUpdateList
			// places a user-collection copy of the group in the queue along with its system JSON.
			if (eventPusher.pushEvent(group, event, policy, false, true, isPreview, getSender())) {
				group.addDirtyUserField("status");
				addGroupToCreateUpdateList(group, false);

				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "GroupClosedByBreakEvent", "EventId", event.get("event_id"), "EventGroupId", groupId, "EventTitle", event.get("title"), "EventDescription", event.get("description"), "SubGroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "SubGroupEventNumber", group.getEventNumber(), "GroupHashKey", entry.getKey(), "FunctionMessage", "Successfully pushed event. Broke episode from manual break episode event."));
			} else {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", groupId, "EventTitle", event.get("title"), "EventDescription", event.get("description"), "SubGroupId", (group != null) ? group.getGroupId() : null, "SubGroupEventNumber", (group != null) ? group.getEventNumber() : null, "GroupHashKey", entry.getKey(), "ErrorMessage", "Unable to push event. Broke episode from manual break episode event."));
			}
			// The subgroup is reset after every pass, whether or not the push succeeded.
			groupInfo.resetSubGroupWithSplitByHash(entry.getKey(), group);
		}
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleBreakGroupEvent", "Status", "Completed", "EventId", event.get("event_id"), "EventGroupId", groupId, "SubGroupsCount", groups.size()));
	}

	/**
	 * Applies the policy rules to an event from a ticketing system. The event's group_id selects
	 * an existing group; when it finds none, a temporary group built from the event is used. A
	 * closing action on an existing group pushes its previous event first, then runs the actions,
	 * stages the group inactive and resets it. Every path that reaches the end pushes a
	 * bidirectional-ticket event.
	 */
	private synchronized void handleTicketEvent(EventMessage message, Map<String, String> event, Policy policy) throws Exception  {
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "Started", "EventId", (event != null) ? event.get("event_id") : null, "EventGroupId", (event != null) ? event.get("itsi_group_id") : null));
		
		if (isPreview) {
			LOGGER.info("Ticket event (event_id={}) will be skipped in preview mode.", (event != null) ? event.get("event_id") : null);
			return;	
		}
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(message, getSelf());
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "Sent", "ActorMsg", message, "FromActor", getSelf(), "ToActor", eventDataExtractor, "SmartMode", true));
			return;
		}

		Map<String, ArrayList<ActionItem>> actions = null;
		// The lookup uses group_id, while the log lines and the actions use itsi_group_id, which
		// is filled from group_id further down.
		Group group = groupInfo.getGroupByGroupId(event.get("group_id"));
		Group actionGroup = (group != null) ? group : TicketSystemUtils.makeGroupForTicketEvent(event);
		actions = DecisionEngine.isRulesMet(event, policy, actionGroup, false);
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "Processing", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "TicketGroupId", (actionGroup != null) ? actionGroup.getGroupId() : null, "GroupStatus", (actionGroup != null) ? actionGroup.getGroupStatus() : null, "ActionsCount", (actions != null) ? actions.size() : null, "ActionExecutionDelay", ACTION_EXECUTION_DELAY));
		// With an empty closingStatuses list, for example when the status config failed to load,
		// this is false and existing groups are never closed here.
		boolean isClosingAction = CommonUtils.hasClosingAction(actions, closingStatuses);
		if (group != null && isClosingAction) {
			Map<String, String> previousEvent = group.getPreviousEvent();
			// The closing push uses the group's stored previous event rather than the ticket
			// event, and happens before any action runs.
			if (eventPusher.pushEvent(group, previousEvent, policy, true, true, isPreview, getSender())) {
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "EventGroupedPushedToHEC", "EventId", event.get("event_id"), "PreviousEventId", (previousEvent != null) ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "FunctionMessage", "Bidirectional Ticketing event triggered closing action. Pushed group closing previous Event."));
			} else {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "Failed", "EventId", event.get("event_id"), "PreviousEventId", (previousEvent != null) ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "ErrorMessage", "Bidirectional Ticketing event triggered closing action. Pushed group closing previous Event.. Unable to push group closing previous Event."));
			}
		}
		if (null != actions) {
			Thread.sleep(ACTION_EXECUTION_DELAY);
			// Copies group_id into itsi_group_id before the actions run, so the actions and their
			// log lines see the ticket's group under that key.
			event.put("itsi_group_id", event.get("group_id"));
			for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
				runAction(action, actionGroup, event);
			}
		}
		// Staging and reset come after the actions, so actions that run synchronously see the
		// group as it was before the reset.
		if (group != null && isClosingAction) {
			addGroupToCreateUpdateList(group, false);
			resetGroup(policy, group.getPreviousEvent(), group);
		}
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleTicketEvent", "Status", "Completed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "TicketGroupId", (group != null) ? group.getGroupId() : null, "GroupStatus", (group != null) ? group.getGroupStatus() : null));
		
		// When no existing group matched, the pushed event is built from the temporary group and
		// is also flagged itsi_is_skipped_bdt_event. Both branches set itsi_is_first_event to
		// "false" and itsi_bdt_event to "1", and the event_id is taken from the incoming event.
		if (group == null && actionGroup != null) {
			Map<String, String> rawEventNew = HecUtils.createGroupEvent(actionGroup, event, policy, false, false);
			if(!rawEventNew.isEmpty()) {
				rawEventNew.put("event_id", event.get("event_id"));
				rawEventNew.put("itsi_is_first_event", "false");
				rawEventNew.put("itsi_bdt_event", "1");
				rawEventNew.put("itsi_is_skipped_bdt_event", "1");
				eventPusher.pushRawEventAsync(rawEventNew, event, false, null, false, getSender(),actionGroup,policy);
				rawEventNew.clear();
			}
		} else {
			Map<String, String> rawEventNew = HecUtils.createGroupEvent(group, event, policy, false, false);
			if(!rawEventNew.isEmpty()) {
				rawEventNew.put("event_id", event.get("event_id"));
				rawEventNew.put("itsi_is_first_event", "false");
				rawEventNew.put("itsi_bdt_event", "1");
				eventPusher.pushRawEventAsync(rawEventNew, event, false, null, false, getSender(),group,policy);
				rawEventNew.clear();
			}
		}
	}

	/**
	 * Unless RUN_ACTION_ASYNC is disabled, actions run on the common ForkJoinPool with a copy of
	 * the event map, so callers may clear or edit their map afterwards. The group object itself is
	 * not copied here, which is why handleEvent passes its own copy.
	 */
	private void runAction(Map.Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
		if (!FeatureToggles.isFeatureDisabled(FeatureNames.RUN_ACTION_ASYNC)) {
			Map<String, String> copyEvent = new HashMap<>(event);
			CompletableFuture.runAsync(() -> runActionLogic(action, group, copyEvent));
		} else {
			runActionLogic(action, group, event);
		}
	}

	/**
	 * Chooses the batch action by its case-insensitive key among notable_event_change,
	 * notable_event_comment and notable_event_execute_action. Any other key leaves isSuccess false
	 * and is logged as failed. Exceptions are caught and logged, so nothing reaches the caller or
	 * the async task.
	 */
	private void runActionLogic(Map.Entry<String, ArrayList<ActionItem>> action, Group group, Map<String, String> event) {
		// Starts as an empty list so the catch block can log a size even when the failure happens
		// before the entry's value is read.
		ArrayList<ActionItem> actionItems = new ArrayList<>();
		try {
			String type = action.getKey();
			actionItems = action.getValue();
			boolean isSuccess = false;
			if ("notable_event_change".equalsIgnoreCase(type)) {
				isSuccess = eventActionUtils.batchNotableEventChangeAction(actionItems, event, group, closingStatuses);
			} else if ("notable_event_comment".equalsIgnoreCase(type)) {
				isSuccess = eventActionUtils.batchNotableEventCommentAction(actionItems, event, group);
			} else if ("notable_event_execute_action".equalsIgnoreCase(type)) {
				isSuccess = eventActionUtils.batchNotableEventExecuteAction(actionItems, event, group);
			}
			if (isSuccess) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Success", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", (group != null) ? group.getGroupId() : null, "GroupStatus", (group != null) ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size()));
				}
			} else {
				LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", (group != null) ? group.getGroupId() : null, "GroupStatus", (group != null) ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size()));
			}
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", (group != null) ? group.getGroupId() : null, "GroupStatus", (group != null) ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size(), "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		}
	}

	/**
	 * Updates group state for notable_event_change actions only, on the caller's thread, so the
	 * change lands on the live group before handleEvent copies it. Other action types are ignored
	 * here and exceptions are only logged.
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
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "RunAction", "Status", "Failed", "EventId", event.get("event_id"), "EventGroupId", event.get("itsi_group_id"), "GroupId", (group != null) ? group.getGroupId() : null, "GroupStatus", (group != null) ? group.getGroupStatus() : null, "ActionKey", action.getKey(), "ActionItemsCount", actionItems.size(), "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		}
	}

	/**
	 * Pushes the raw event and then runs the actions unless in preview. Both use the copied group,
	 * so the live group can be reset meanwhile without changing what is pushed or acted on.
	 */
	void pushEventToHecWithActions(Group copyGroup, Map<String, String> rawEvent, Map<String, String> event, boolean isPreview,
		ActorRef eventSender, Map<String, ArrayList<ActionItem>> actions, Policy policy) {
			try {
				eventPusher.pushRawEventAsync(rawEvent, event, false, null, isPreview, eventSender, copyGroup, policy);
				if (null != actions && !isPreview) {
					for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
						runAction(action, copyGroup, event);
					}
				}
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "pushEventToHecWithActions", "Status", "Failed", "EventId", event.get("event_id"), "FunctionMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
			}
		}

	/**
	 * Runs every action against the copied group unless in preview. A null action map does
	 * nothing.
	 */
	void runEventWithAction(Group copyGroup, Map<String, String> event, Map<String, ArrayList<ActionItem>> actions) {
		if (null != actions && !isPreview) {
			for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
				runAction(action, copyGroup, event);
			}
		}
	}

	/**
	 * Groups one event, or one pulse-driven recheck of a group's previous event, and decides
	 * whether the group breaks. It records the event time, evaluates the rules, then takes one of
	 * three paths: add and push a normal event, close a group on a pulse, or close a group waiting
	 * on a time-based reset and start a new one. Afterwards it runs the actions and resets the
	 * group if it broke. Synchronized because the actor thread and the scheduler thread both call
	 * it.
	 */
	private synchronized void handleEvent(Map<String, String> event, boolean isPulseMessage, Group group) throws Exception {
		// Set again here because scheduler threads enter this method and the log context is per
		// thread.
		ThreadContext.put("component", threadContextComponentName);
		if (null == event || 0 == event.size()) {
			return;
		}
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "NotFound", "EventId", event.get("event_id"), "IsPulseMessage", isPulseMessage, "ErrorMessage", "No policy exists to validate against, hence dropping the event."));
			return;
		}

		// Only an is_default value of exactly 1 marks the default policy.
		boolean isDefaultPolicy = policy.getIs_default() == 1;
		if (null == group) {
			// Pulse callers pass the group they are rechecking. Real events leave it null and
			// GroupInfo finds or creates their group.
			group = groupInfo.getGroup(event, policy);
		}
		if (null == group) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "Skipped", "EventId", event.get("event_id"), "IsPulseMessage", isPulseMessage, "ErrorMessage", "Failed to get group for event, hence skipping this event."));
			return;
		}
		if (group != null && group.getFirstEventId() == null && LOGGER.isDebugEnabled()) {
			LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "GroupCreated", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));
		}
		// Held at true, so the block below runs for every event that gets this far.
		boolean isEventMatchesFilterCriteria = true;
		boolean isPolicyTimeBased = DecisionEngine.isPolicyTimeBased(policy);
		// Breaking is decided before the rules run. Closing actions and the group limit can still
		// turn it on further down.
		boolean isBreakingCriteria = DecisionEngine.isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, isPreview);
		if (!isPulseMessage && LOGGER.isDebugEnabled()) {
			LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "Started", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "IsPulseMessage", isPulseMessage, "IsBreakingCriteriaMet", isBreakingCriteria, "IsEventMatchesFilterCriteria", isEventMatchesFilterCriteria, "IsPolicyTimeBased", isPolicyTimeBased));
		}
		if (isPulseMessage) {
			// Every pulse stages its group as active, so time-based rechecks keep the KV copy
			// current even when nothing breaks.
			addGroupToCreateUpdateList(group, true);
		}
		if (isDefaultPolicy || isEventMatchesFilterCriteria || (isPulseMessage && isPolicyTimeBased)) {
			// Reads the event time in seconds from _time, or else from orig_time, as a double, so
			// "12.5" gives 12.5. An event with neither field gets 0, and a value that is not a
			// number throws NumberFormatException to the caller.
			double eventTime = 0;
			if (event.containsKey("_time")) {
				eventTime = Double.parseDouble(event.get("_time"));
			} else if (event.containsKey("orig_time")){
				eventTime = Double.parseDouble(event.get("orig_time"));
			}
			// Only a real event newer than the group's last event becomes the stored previous
			// event, and a copy is stored so later edits to the event do not change it. With an
			// event time of 0, a group whose last time is already 0 or more keeps its previous
			// event.
			if (!isPulseMessage && eventTime > group.getLastEventTime()) {
				groupInfo.setPreviousEvent(new HashMap<>(event), group);
				group.setLastEventTime(eventTime);
			}
			Map<String, ArrayList<ActionItem>> actions = null;

			// Rules are not evaluated in preview, so actions stays null and no action runs.
			if (!isPreview) {
				// If isRulesMet turns timeBasedReset on while it was off, it is switched back off.
				// The flag may still go from on to off, but this call never leaves it on when it
				// started off.
				boolean oldTimeBasedReset = group.getTimeBasedReset();
				actions = DecisionEngine.isRulesMet(event, policy, group, isPulseMessage);
				if (!oldTimeBasedReset && oldTimeBasedReset != group.getTimeBasedReset()) {
					group.setTimeBasedReset(oldTimeBasedReset);
				}
			}

			// The group breaks when the breaking criteria matched, when any returned action sets a
			// closing status, or when the group reached its limit. For example, an action changing
			// status to a value in closingStatuses breaks the group even if the criteria did not
			// match.
			isBreakingCriteria = isBreakingCriteria || CommonUtils.hasClosingAction(actions, closingStatuses) || group.isLimitReached();
			boolean isLastEvent = isBreakingCriteria;
			// This is the normal path for a real event when the group is not waiting on a
			// time-based reset. The event is added at eventTime from above.
			if (!isPulseMessage && !group.getTimeBasedReset()) {
				// The event is added as the group's last event when the group breaks.
				groupInfo.addEvent(event.get("event_id"), eventTime, isLastEvent, group);

				// A null result means nothing is pushed and the group is not staged on this path.
				Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup", "EventId", event.get("event_id"), "IsLastEventInGroup", isLastEvent, "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "FunctionMessage", "Add Event to Actor GroupInfo State."));
				}
				if (null != eventToPush) {
					eventPusher.pushRawEventAsync(eventToPush, event, false, null, isPreview, getSender(),group,policy);
					// The group is staged here only when there are no actions, because the action
					// block below stages it itself. It stays active unless this was its last
					// event.
					if(actions == null || actions.isEmpty() ) {
						addGroupToCreateUpdateList(group, !isLastEvent);
					}
				}
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", (isPreview ? "PreviewEventGroupedPushedToRouter" : "EventGroupedPushedToHEC"), "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "Actions", (actions != null) ? actions.size() : 0, "FunctionMessage", "Async Pushed Grouped Event to Router(if Preview) or HEC."));
				}
				eventToPush.clear();
			} else if (isBreakingCriteria && isPulseMessage && group.getEventNumber() > 0) {
				Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
				eventPusher.pushRawEventAsync(eventToPush, event, false, null, isPreview, getSender(),group,policy);
				if(actions == null || actions.isEmpty() ) {
					addGroupToCreateUpdateList(group, false);
				}
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC", "Status", "GroupAddedToKVStoreUpdateList", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "IsPulseMessage", isPulseMessage, "IsBreakingCriteriaMet", isBreakingCriteria, "Actions", (actions != null) ? actions.size() : 0, "FunctionMessage", "Met TimeBased BreakingCriteria. Async Pushed group closing Event to GroupedIndex HEC."));
				}
				eventToPush.clear();
			} else if (isBreakingCriteria && group.getTimeBasedReset()) {
				Map<String, String> previousEvent = group.getPreviousEvent();
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup", "EventId", event.get("event_id"), "PreviousEventId", (previousEvent != null) ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "IsBreakingCriteriaMet", isBreakingCriteria, "FunctionMessage", "Sending previous event to closed episode."));

				Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
				if (null != eventToPush) {
					if (null != actions && !isPreview) {
						for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
							// State is set on the live group from the previous event before the
							// group is copied, so both the staged copy and the pushed copy include
							// it.
							setGroupStateForAction(action, group, previousEvent);
						}
					}

					addGroupToCreateUpdateList(group, false);
					// The copy is pushed and acted on, while the live group is reset at the next
					// step without changing what the async push or actions see.
					Group copyGroup = new Group(group);
					pushEventToHecWithActions(copyGroup, eventToPush, previousEvent, isPreview, getSender(), actions, policy);
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC", "Status", "GroupAddedToKVStoreUpdateList", "EventId", event.get("event_id"), "PreviousEventId", (previousEvent != null) ? previousEvent.get("event_id") : null, "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "IsBreakingCriteriaMet", isBreakingCriteria, "FunctionMessage", "Met TimeBased BreakingCriteria. Async Pushed group closing previous Event."));
					
					eventToPush.clear();
				}
				resetGroup(policy, previousEvent, group);
				// Clearing both flags keeps the new group open and stops the reset at the end of
				// this method from closing it on this same event.
				isLastEvent = false;
				isBreakingCriteria = false;

				// After the reset, GroupInfo returns the group for this event, which is logged as
				// newly created when it has no first event yet.
				group = groupInfo.getGroup(event, policy);
				if (group != null && group.getFirstEventId() == null) {
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "GroupCreated", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));
				}
				groupInfo.setPreviousEvent(new HashMap<>(event), group);
				group.setLastEventTime(eventTime);
				if (!isPreview) {
					boolean oldTimeBasedReset = group.getTimeBasedReset();
					// Rules are evaluated again for the new group, replacing the actions that were
					// already run on the copy of the closed group.
					actions = DecisionEngine.isRulesMet(event, policy, group, isPulseMessage);
					if (!oldTimeBasedReset && oldTimeBasedReset != group.getTimeBasedReset()) {
						group.setTimeBasedReset(oldTimeBasedReset);
					}
				}
				groupInfo.addEvent(event.get("event_id"), eventTime, isLastEvent, group);
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventAddedToGroup", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber()));

				Map<String, String> rawEventNew = HecUtils.getEventToPush(group, event, policy, isPulseMessage, isLastEvent, false);
				if (null != rawEventNew) {
					eventPusher.pushRawEventAsync(rawEventNew, event, false, null, isPreview, getSender(),group,policy);
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventGroupedPushedToHEC", "Status", "GroupAddedToKVStoreUpdateList", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "FunctionMessage", "Async Pushed event."));
					rawEventNew.clear();
					addGroupToCreateUpdateList(group, true);
				}
			}

			if (null != actions && !isPreview) {
				if (isPulseMessage && (event == null || event.size() == 0)) {
					event = group.getPreviousEvent();
				}
				// Builds the group event once and uses it both to set state on the live group and,
				// through a copied group, to run the actions.
				Map<String, String> groupEvent = HecUtils.createGroupEvent(group, event, policy, false, isLastEvent);

				for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
					setGroupStateForAction(action, group, groupEvent);
				}
				// The group is staged here, active unless this event broke it. This covers the
				// cases the push paths above skipped because actions were present.
				addGroupToCreateUpdateList(group, !isLastEvent);
				Group copyGroup = new Group(group);
				runEventWithAction(copyGroup, groupEvent, actions);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "EventActionsDispatched", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "DispatchedActionsCount", actions.size()));
				}
				// Clearing is possible because runAction works on its own copy of this map when it
				// runs async, and has already finished when it runs synchronously.
				groupEvent.clear();
			}
			if (isBreakingCriteria) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "FunctionStep", "ResetGroup", "Status", "GroupReset", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", group.getGroupStatus(), "IsBreakingCriteriaMet", isBreakingCriteria, "FunctionMessage", "Policy met breaking criteria."));
				}
				// Reset uses the current event and happens only after the push and the actions
				// have been handed off for this group.
				resetGroup(policy, event, group);
			}
		}
		if (!isPulseMessage && LOGGER.isDebugEnabled()) {
			LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandleEvent", "Status", "Completed", "EventId", event.get("event_id"), "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "GroupEventNumber", group.getEventNumber(), "IsPulseMessage", isPulseMessage));
		}
	}

	@Override
	public Receive createReceive() {
		ThreadContext.put("component", threadContextComponentName);
		return receiveBuilder().match(PulseMessage.class, message -> {
			try {
				handlePulseMessage(message);
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).match(PolicyMessage.class, message -> {
			try {
				handlePolicyMessage(message);
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).match(EventMessage.class, message -> {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Received"));
			}	
			try {
				// Skips an event whose id is still in the cache. An id is recorded only after
				// handleEventMessage returns normally, so an event that threw is processed again
				// if it is resent. Events forwarded to the extractor are recorded here as well.
				if (processedEventIdsCache!=null && processedEventIdsCache.getIfPresent(message.getEventId()) != null) {
					// we have seen this event before, so skip it
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Skipped"));
					}
				} else {
					// Handle the event and remember its id
					handleEventMessage(message);
					if (processedEventIdsCache!=null) {
						processedEventIdsCache.put(message.getEventId(), message.getEventId());
					}
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "EventId", message.getEventId(), "IsBackfilledEvent", message.isRestoredEvent(), "Status", "Processed"));
					}
				}
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).match(ModularInputIdsMessage.class, message -> {
			try {
				handleModularInputMessage(message);
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).match(DoneMessage.class, message -> {
			try {
				// The mailbox is handled in order, so this reply comes after every message queued
				// before the DoneMessage. Actions running async and work in the extractor may
				// still be in progress.
				DoneMessage doneMessage = new DoneMessage("Completed processing event.", true);
				getSender().tell(doneMessage, getSelf());
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "Status", "Sent", "ActorMsg", doneMessage, "FromActor", getSelf(), "ToActor", getSender()));
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).matchAny(message -> {
			try {
				// Hands the message to Pekko's unhandled-message path before logging the warning.
				unhandled(message);
				LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Skipped", "ErrorMessage", "Invalid message received by router."));
			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "ActorMsg", message, "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(ex)));
			}
		}).build();
	}

	/**
	 * Runs on the scheduler thread. It drains the staging maps into the queues when a full KV
	 * period has passed, then skips policies that are not time-based. Ace-enabled policies get a
	 * rule-check pulse sent to this actor, and the others have their groups rechecked directly.
	 */
	private void handlePolicyRulesCheckScheduleMessage(PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage) throws Exception {
		if (!actorInstanceId.equals(policyRulesCheckScheduleMessage.getActorInstanceId())) {
			LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", policyRulesCheckScheduleMessage.getActorInstanceId()));
			return;
		}
		// With the default period of 10000 ms, a last drain 12000 ms ago triggers a drain here and
		// restarts the timer, while 8000 ms does not.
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
		try {
			Policy policy = (policyMessage == null) ? null : policyMessage.getData();
			if (null == policy) {
				LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is Null"));
				return;
			}
			boolean isPolicyTimeBased = DecisionEngine.isPolicyTimeBased(policy);
			if (!isPolicyTimeBased) {
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is not time-based"));
				return;
			}
			if (policy.getAce_enabled()) {
				// policyCheckPulse true marks this as the rule-check pulse. The KV sync task sends
				// the same type with false. The pulse goes to this actor, whose handlePulseMessage
				// creates the extractor on the actor thread if needed and forwards the pulse.
				PulseMessage pulseMessage = new PulseMessage();
				pulseMessage.setPolicyCheckPulse(true);
				getSelf().tell(pulseMessage, getSelf());
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "Status", "Sent", "SmartMode", true, "FunctionStep", "SendPolicyMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
			} else {
				processPolicyRulesCheck(policyRulesCheckScheduleMessage);
			}
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		} finally {
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyRulesCheckScheduleMessage", "Status", "Scheduled", "ScheduleFrequency", policyRulesCheckFrequency, "ActorMsg", policyRulesCheckScheduleMessage));
		}
	}

	/**
	 * Rechecks every group that GroupInfo selects for time-based processing by feeding its stored
	 * event back through handleEvent as a pulse. Nothing runs when GroupInfo holds no events.
	 */
	private void processPolicyRulesCheck(PolicyRulesCheckScheduleMessage policyRulesCheckScheduleMessage) throws Exception {
		if (null == groupInfo) {
			return;
		}
		if (groupInfo.getCount() <= 0) {
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Skipping processing. No events in policy groups or no groups need to be updated."));
			return;
		}

		Map<Group, Map<String, String>> groups = groupInfo.getGroupsForTimeBasedProcessing(policyMessage.getData());
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Processing", "GroupCount", groupInfo.getCount(), "PolicyRulesCheckGroupsCount", groups.size()));
		int processedGroupCounter = 0;
		for (Map.Entry<Group, Map<String, String>> entry : groups.entrySet()) {
			Group group = entry.getKey();
			Map<String, String> event = entry.getValue();
			processedGroupCounter++;
			if (null == event || event.size() == 0) {
				LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "ProcessedGroupCounter", processedGroupCounter, "GroupId", group.getGroupId(), "GroupEventNumber", group.getEventNumber(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "Status", "NotFound", "ErrorMessage", "Skipping Group processing. Could not get previous event from Group."));
			} else {
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "processPolicyRulesCheck", "msgId", policyRulesCheckScheduleMessage.getMessageId(), "Status", "Processing", "GroupCount", groupInfo.getCount(), "PolicyRulesCheckGroupsCount", groups.size()));
				// Update the event time to current time
				event.put("_time",  String.valueOf(System.currentTimeMillis()/1000));
				handleEvent(event, true, group);
			}
		}
	}

	/**
	 * Every refreshSubGroupsFrequency it writes the staged groups straight to the KV store,
	 * refreshes the subgroups under the instance lock, and posts a UI warning when the subgroup
	 * count is near the limit. Nothing runs when GroupInfo holds no events.
	 */
	private void handleRefreshSubGroupsScheduleMessage(RefreshSubGroupsScheduleMessage refreshSubGroupsScheduleMessage) {
		if (!actorInstanceId.equals(refreshSubGroupsScheduleMessage.getActorInstanceId())) {
			LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", refreshSubGroupsScheduleMessage.getActorInstanceId()));
			return;
		}
		try {
			if (null == groupInfo) {
				return;
			}
			if (groupInfo.getCount() <= 0) {
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Skipping processing. No events in policy groups or no groups need to be updated."));
				return;
			}

			// Flush the pending groups to the KvStore
			if (userCollectionGroupsToUpdate.size() > 0) {
				// Writes a snapshot so that groups staged by the actor thread during the insert
				// are not lost.
				Map<String, Group> pendingUserGroups = new HashMap<>(userCollectionGroupsToUpdate);
				kvStore.insertGroupsToUser(new ArrayList<>(pendingUserGroups.values()));
				// An entry is removed only if it still holds the exact object that was written,
				// since returning null from computeIfPresent removes it. If group g1 was replaced
				// by a newer copy during the write, the newer copy stays staged for the next
				// flush.
				pendingUserGroups.forEach((id, g) -> userCollectionGroupsToUpdate.computeIfPresent(id, (k, v) -> v == g ? null : v));
			}
			if (systemCollectionGroupsToUpdate.size() > 0) {
				Map<String, JsonNode> pendingSystemGroups = new HashMap<>(systemCollectionGroupsToUpdate);
				kvStore.insertGroupsToSystem(new ArrayList<>(pendingSystemGroups.values()));
				pendingSystemGroups.forEach((id, n) -> systemCollectionGroupsToUpdate.computeIfPresent(id, (k, v) -> v == n ? null : v));
			}

			// Refresh all the subgroups
			synchronized (this) {
				groupInfo.refreshSubGroups();
			}

			// Alert the UI when the subgroup count approaches the limit
			if (groupInfo.getSubGroups() != null && groupInfo.getSubGroups().size() >= GroupInfo.DEFAULT_SUB_GROUP_LIMIT - this.subgroupAlertLimitOffset) {
				LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Alerted", "FunctionMessage", "Send SubGroups limit alert to UI."));
				com.splunk.itsi.utils.CommonUtils.postMessageToUI(service, "sub_group_limit_reaching", String.format("You\u2019re approaching the sub-group limit for the %s aggregation policy. The Rules Engine periodically clears closed sub-groups to make room for new sub-groups. If you expect the limit to be reached, increase the sub_group_limit setting in $SPLUNK_HOME/etc/apps/SA-ITOA/local/itsi_rules_engine.properties.", getPolicyTitle()), "warn", this.splunkApiRetryCount);
			}
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleRefreshSubGroupsScheduleMessage", "msgId", refreshSubGroupsScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		} finally {
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handleRefreshSubGroupsScheduleMessage", "Status", "Scheduled", "ScheduleFrequency", refreshSubGroupsFrequency, "ActorMsg", refreshSubGroupsScheduleMessage));
		}
	}

	/**
	 * Runs on the scheduler thread every kvStoreUpdatePeriodMillis. Ace-enabled policies get a
	 * non-rule-check pulse sent to this actor. Other policies write up to GROUP_BATCH_UPDATE_LIMIT
	 * entries from the head of each queue and then remove that many.
	 */
	private void handlePolicyGroupUpdatesKVStoreSyncScheduleMessage(PolicyGroupUpdatesKVStoreSyncScheduleMessage policyGroupUpdatesKVStoreSyncScheduleMessage) throws Exception {
		if (!actorInstanceId.equals(policyGroupUpdatesKVStoreSyncScheduleMessage.getActorInstanceId())) {
			LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Skipped", "messageActorInstanceId", policyGroupUpdatesKVStoreSyncScheduleMessage.getActorInstanceId()));
			return;
		}
		try {
			Policy policy = (policyMessage == null) ? null : policyMessage.getData();
			if (null == policy) {
				LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Skipped", "FunctionMessage", "Policy is Null"));
				return;
			}
			if (policy.getAce_enabled()) {
				// handlePulseMessage creates the extractor on the actor thread if needed and
				// forwards the pulse.
				PulseMessage pulseMessage = new PulseMessage();
				pulseMessage.setPolicyCheckPulse(false);
				getSelf().tell(pulseMessage, getSelf());
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "Status", "Sent", "SmartMode", true, "FunctionStep", "SendPulseMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
			} else {
				if (userGroupQueue.size() > 0) {
					// Entries leave the queue only after the insert succeeds, so a failed batch is
					// written again on the next run.
					ArrayList<Group> copyGroupArray = new ArrayList<>();
					// Copies from the head in queue order without removing anything, stopping once
					// a full batch is collected.
					for (Group queuedGroup : userGroupQueue) {
						if (copyGroupArray.size() >= KvStoreGroup.GROUP_BATCH_UPDATE_LIMIT) {
							break;
						}
						copyGroupArray.add(queuedGroup);
					}
					// If this insert throws, nothing is polled and the system queue is not written
					// on this run either, because control jumps to the catch block.
					kvStore.insertGroupsToUser(copyGroupArray);
					for (int i = 0; i < copyGroupArray.size(); i++) {
						// Polling removes from the head, the same end the batch was copied from,
						// as many entries as were written.
						userGroupQueue.poll();
					}
					LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Completed", "UserGroupsToKVStoreCount", userGroupQueue.size()));
				}
				if (systemGroupQueue.size() > 0) {
					ArrayList<JsonNode> groupsList = new ArrayList<>();
					for (JsonNode queuedNode : systemGroupQueue) {
						if (groupsList.size() >= KvStoreGroup.GROUP_BATCH_UPDATE_LIMIT) {
							break;
						}
						groupsList.add(queuedNode);
					}

					kvStore.insertGroupsToSystem(groupsList);
					for (int i = 0; i < groupsList.size(); i++) {
						systemGroupQueue.poll();
					}
					LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", getPolicyKey(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Completed", "SystemGroupsToKVStoreCount", systemGroupQueue.size()));
				}
			}
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "msgId", policyGroupUpdatesKVStoreSyncScheduleMessage.getMessageId(), "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
		} finally {
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "handlePolicyGroupUpdatesKVStoreSyncScheduleMessage", "Status", "Scheduled", "ScheduleFrequency", kvStoreUpdatePeriodMillis, "ActorMsg", policyGroupUpdatesKVStoreSyncScheduleMessage));
		}
	}

	/**
	 * Replaces the modular input ids used by the action helpers with the list carried by the
	 * message.
	 */
	private void handleModularInputMessage(ModularInputIdsMessage message) {
		if (null == message) {
			return;
		}
		eventActionUtils.setModularInputIds((ArrayList) message.getData());
	}

	/**
	 * Applies a new policy. Ace-enabled policies forward it to the extractor. For the others, a
	 * change in any group field triggers a full reset of GroupInfo. In both cases the new message
	 * replaces the stored one afterwards, including a deleted policy.
	 */
	private void handlePolicyMessage(PolicyMessage policyMessage) throws Exception {
		if (null == policyMessage || null == policyMessage.getData()) {
			return;
		}
		Policy policy = policyMessage.getData();
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(policyMessage, getSelf());
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandlePolicyMessage", "Status", "Sent", "SmartMode", true, "FunctionStep", "SendPolicyMessageToEventDataExtractor", "ActorMsg", policyMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
		} else {
			// The comparison must run before the field is replaced, since it reads the old message
			// from this.policyMessage.
			if (isGroupInformationChanged(this.policyMessage, policyMessage)) {
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandlePolicyMessage", "FunctionStep", "ForceResetParentGroup", "Status", "GroupReset", "IsPolicyInfoChanged", true, "ParentGroupId", groupInfo.getParentGroup().getEventId(), "FunctionMessage", "Policy and Group information changed. Resetting parent group and its subgroups."));
				forceReset(policyMessage.getData());
			} else {
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandlePolicyMessage", "FunctionStep", "ForceResetParentGroup", "Status", "Skipped", "IsPolicyInfoChanged", false, "ParentGroupId", groupInfo.getParentGroup().getEventId(), "FunctionMessage", "Policy and Group information change check returned false, hence skipping resetting parent group and its subgroups."));
			}
		}
		// Time limits are read again so the time-based rules use the new policy's values.
		this.policyMessage = policyMessage;
		this.policyMessage.getData().extractTimeLimitsForPolicy();
	}

	/**
	 * Handles a pulse on the actor thread. For ace-enabled policies it creates the extractor if
	 * needed and forwards the pulse; otherwise it rechecks groups locally.
	 */
	private void handlePulseMessage(PulseMessage pulseMessage) throws Exception {
		if (null == policyMessage || null == policyMessage.getData()) {
			return;
		}
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandlePulseMessage", "Status", "Failed", "PulseMessageId", pulseMessage.getMessageId(), "ErrorMessage", "No a valid policy, hence dropping event."));
			return;
		}
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "HandlePulseMessage", "Status", "Sent", "SmartMode", true, "PulseMessageId", pulseMessage.getMessageId(), "FunctionStep", "SendPulseMessageToEventDataExtractor", "ActorMsg", pulseMessage, "FromActor", getSelf(), "ToActor", eventDataExtractor));
			eventDataExtractor.tell(pulseMessage, getSelf());
		} else {
			processPulseMessage(pulseMessage);
		}
	}

	/**
	 * Rechecks each group GroupInfo returns for a pulse by feeding its previous event back through
	 * handleEvent, then writes and clears groupsToUpdate. It is skipped only when there are no
	 * events and nothing is waiting in groupsToUpdate.
	 */
	private void processPulseMessage(PulseMessage pulseMessage) throws Exception {
		if (null == groupInfo) {
			return;
		}
		Map<Group, Map<String, String>> groups = groupInfo.getGroupsForPulseMessage();
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "Status", "Started", "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(), "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size()));
		if (groupInfo.getCount() <= 0 && 0 == groupsToUpdate.size()) {
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "Status", "Skipped", "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(), "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size(), "FunctionMessage", "No events in the group and no groups need to be updated to KV store."));
			return;
		}
		int processedCount = 0;
		for (Map.Entry<Group, Map<String, String>> entry : groups.entrySet()) {
			Group group = entry.getKey();
			Map<String, String> event = entry.getValue();
			// A group without a previous event is skipped, and an empty event map returns early
			// inside handleEvent.
			if (null == event) {
				LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "FunctionStep", "CheckTimeBasedPolicyForSubGroup", "PulseMessageId", pulseMessage.getMessageId(), "Status", "Skipped", "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "FunctionMessage", "Could not get previous event from Group."));
				continue;
			}
			// Update the event timestamp to current time
			event.put("_time",  String.valueOf(System.currentTimeMillis()/1000));
			handleEvent(event, true, group);
			processedCount++;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "FunctionStep", "CheckTimeBasedPolicyForSubGroup", "PulseMessageId", pulseMessage.getMessageId(), "Status", "Processed", "GroupId", group.getGroupId(), "GroupStatus", (group != null) ? group.getGroupStatus() : null, "PreviousEventId", event.get("event_id"), "ProcessedCount", processedCount));
			}
		}
		if (groupsToUpdate.size() > 0) {
			LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "FunctionStep", "PushGroupsToUpdateToKVStore", "PulseMessageId", pulseMessage.getMessageId(), "Status", "Processed", "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size()));
			// The map is cleared only after the insert returns, so a failed insert leaves the
			// groups in it for the next pulse.
			kvStore.insertGroups(new ArrayList<Group>(groupsToUpdate.values()));
			groupsToUpdate.clear();
		}
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ProcessPulseMessage", "Status", "Completed", "PulseMessageId", pulseMessage.getMessageId(), "EventCount", groupInfo.getCount(), "GroupsToCheckTimeBasedPolicy", groups.size(), "CountOfGroupsToUpdateToKVStore", groupsToUpdate.size(), "ProcessedCount", processedCount));
	}

	private Policy getPolicy(PolicyMessage policyMessage) {
		if (policyMessage == null) {
			LOGGER.error("Policy message is null, no policy ID.");
			return null;
		}
		return policyMessage.getData();
	}

	/**
	 * Creates the child at most once per actor instance, named "itsi_event_data_extractor-"
	 * followed by the policy key. The policy message passed is used only at creation, and later
	 * policies reach the child through tell. Every caller shown runs on the actor thread, where
	 * getContext may be used.
	 */
	private void createIfNotEventDataExtractor(String policyKey, PolicyMessage message) {
		if (this.eventDataExtractor == null) {
			String name = "itsi_event_data_extractor-" + policyKey;
			this.eventDataExtractor = getContext().actorOf(EventDataExtractor.props(metaData, message, eventActionUtils, groupInfos), name);
		}
	}

	/**
	 * Stages a group's KV state. In preview nothing is staged. A group marked inactive goes into
	 * the queues at once, while an active one waits in the staging maps until the next drain. The
	 * policy id of the current policy is stamped on the group each time.
	 */
	private void addGroupToCreateUpdateList(Group group, boolean isActive) {
		if (isPreview) {
			return;
		}
		if (!isActive) {
			group.setIsActive(false);
		}
		String group_id = group.getGroupId();
		group.setPolicyId(this.policyMessage.getData().get_key());
		if (group.getDirtyUserFields() != null && !group.getDirtyUserFields().isEmpty()) {
			// A copy is staged so later changes to the live group do not alter what is written.
			// Clearing the dirty fields means the next call stages a user copy only if new user
			// changes are made.
			Group copyGroup = new Group (group);
			userCollectionGroupsToUpdate.put(group_id, copyGroup);
			group.clearDirtyUserFields();
			group.groupAddedToUserCollection();
		} 
		JsonNode groupJson = kvStore.groupToSystemJson(group);
		// The system JSON is staged on every call, whether or not user fields changed.
		systemCollectionGroupsToUpdate.put(group_id, groupJson);
		
		//if the group is being set inactive we need to add it (and its system counterpart
		// representation) to the queue now without waiting to send it to either the kvstore 
		// OR queue via the update/drains below.
		if (!isActive) {
			// Attempt to remove the group and then add it to the queue if it was found
			Group g = userCollectionGroupsToUpdate.remove(group_id);
			if (g != null) {
				userGroupQueue.add(g);
			}
			JsonNode n = systemCollectionGroupsToUpdate.remove(group_id);
			if (n != null) {
				systemGroupQueue.add(n);
			}
		}
		
		// Periodically drain the pending groups into the queues
		long deltaUpdatedTime = System.currentTimeMillis() - lastKVStoreStateUpdatedTime;
		// The staging maps are also drained here, so active groups reach the queues within about
		// one period even if the rule-check task is not running. With the default 10000 ms, a call
		// 11000 ms after the last drain moves every staged entry.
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
	 * Returns true when the group must not take new events. A group that is active but whose
	 * status is in closingStatuses is switched to inactive first, and a group that is already
	 * inactive also returns true. With an empty closingStatuses list, only groups that are already
	 * inactive return true.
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
	 * Run once from the constructor. It queues the system JSON of every restored group, plus the
	 * live group for the user collection when it has dirty user fields, and resets groups that are
	 * closed or inactive. Subgroups are walked when there are any; otherwise the parent group is
	 * handled only if it holds events.
	 */
	private void updateGroupsInKVStore() {
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "UpdateGroupsInKVStore", "Status", "Started"));
		if (groupInfo != null) {
			if (groupInfo.getSubGroups() != null && groupInfo.getSubGroups().size() > 0) {
				Map<String, Stack<Group>> subGroups = groupInfo.getSubGroups();
				ArrayList<String> tempSplitByKeyList = new ArrayList<>();
				ArrayList<Group> tempGroupList = new ArrayList<>();
				for (Map.Entry<String, Stack<Group>> entry : subGroups.entrySet()) {
					for (Group group : entry.getValue()) {
						if (updateGroupStatusToInactive(group)) {
							// Keys and groups are collected and reset after the walk, so
							// resetSubGroupWithSplitByHash does not change the map while it is
							// being iterated.
							tempSplitByKeyList.add(entry.getKey());
							tempGroupList.add(group);
						}
						// If any of the data is dirty then forcibly add it to the list,
						// even if the group has not been closed.
	                    if (group.getDirtyUserFields() != null && !group.getDirtyUserFields().isEmpty()) {
							// Unlike addGroupToCreateUpdateList, the live group is queued rather
							// than a copy, so later changes to it before the write are included.
							userGroupQueue.add(group);
							group.clearDirtyUserFields();
						}
						JsonNode groupJson = kvStore.groupToSystemJson(group);
						systemGroupQueue.add(groupJson);
					}
				}
				
				for (int i = 0; i < tempSplitByKeyList.size(); i++) {
					groupInfo.resetSubGroupWithSplitByHash(tempSplitByKeyList.get(i), tempGroupList.get(i));
				}
			} else {
				Group group = groupInfo.getParentGroup();
				if (group.getEventNumber() > 0 ) {
					if (updateGroupStatusToInactive(group)) {
						// A closed or inactive parent group resets the whole GroupInfo rather than
						// a single subgroup.
						forceReset(policyMessage.getData());
					}
					
					// If any of the data is dirty then forcibly add it to the list,
					// even if the group has not been closed.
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

	@Override
	public void postStop() throws Exception {
		LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "Status", "Stopped"));
		// shutdown stops new runs and waits up to 1 s for a running task. shutdownNow in finally
		// then interrupts anything still running, whatever the wait returned.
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
