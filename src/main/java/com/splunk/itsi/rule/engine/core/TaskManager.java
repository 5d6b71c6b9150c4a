package com.splunk.itsi.rule.engine.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.itsi.commons.pagination.Paginator;
import com.splunk.itsi.commons.pagination.PaginatorImplWithOffset;
import com.splunk.itsi.event.management.sdk.SplunkSearchPageFetcher;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.exceptions.InvalidSearchStateException;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.message.BulkEventMessage;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingRequestMessage;
import com.splunk.itsi.rule.engine.message.ExceptionMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PreviewResultMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.Chunk;
import com.splunk.itsi.search.chunk.ChunkReadPulse;
import com.splunk.itsi.search.chunk.ChunkSearch;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.search.chunk.SearchType;
import com.splunk.itsi.search.chunk.Streaming;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.PropertyLoader;
import com.splunk.itsi.utils.PropertyService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.PoisonPill;
import org.apache.pekko.pattern.AskTimeoutException;
import org.apache.pekko.pattern.Patterns;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Holds the state of one engine run: connection fields are set by setup during construction, the
 * actor system, scheduler and policy queue are created later by lazyInit, and the backfill bounds
 * are filled in just before missed events are searched.
 */
public class TaskManager {

    private static final Logger LOGGER = LogManager.getLogger(TaskManager.class.getName());

    /**
     * Number of attempts for Splunk REST work: the retry loops in isRunningOnNoah,
     * isMigrationPending and deleteMessageFromUIIfPresent use it, and it is passed on to every UI
     * message post.
     */
    private final int splunkApiRetryCount;

    /**
     * Queue shared with PolicyManager and with preview setup; it may carry PolicyMessage,
     * ExceptionMessage or ModularInputIdsMessage objects, and pushPoliciesMessage is the only
     * consumer shown here.
     */
    private ConcurrentLinkedDeque<Object> policies;
    private PolicyManager policyManager;
    private MetaDataMessage metaData;
    private Streaming chunkStreaming;
    private ActorSystem actorSystem;
    private ActorRef router;
    private ActorRef eventProcessingActor;
    private EventProcessingService eventProcessingService;
    private Scheduler scheduler;
    /**
     * Handle of the repeating PulseManager task; it is null whenever no pulse is scheduled, so
     * cancelling is done through the scheduler with this handle and then the field is cleared.
     */
    private ScheduledFuture<?> pulseScheduledTask;
    private PulseManager pulseManager;
    /**
     * Pulse interval in seconds; it stays 0 until the first PolicyMessage is drained, and 0 means
     * no pulse task should run.
     */
    private int pulsePeriod;
    /**
     * Snapshot of pulsePeriod taken at the start of each pushPoliciesMessage call, so a change
     * made while draining the queue can be detected and the schedule rebuilt only then.
     */
    private int previousPulsePeriod;

    /**
     * Handle of the repeating PolicyManager task, kept so that cancelPolicyFetchTask can stop it;
     * it stays null in preview runs, where no scheduler is created.
     */
    private ScheduledFuture<?> policyFetchTask;

    /**
     * Set by setup from the "preview" search argument; it selects the preview router, skips group
     * restore and backfill, and makes the stream loop ask the router for CSV output.
     */
    private boolean isPreview;
    /**
     * Copied from the static RulesEngineSearch flags in the constructor; together with isQueueMode
     * it selects the chunk reader class and which event processing actor is created.
     */
    private boolean isModInput;
    private boolean isQueueMode;
    private String splunkduri;
    private String app;
    private String username;
    private String sessionKey;
    /**
     * Search id of the job running this command, read from the handshake search info; validation
     * looks up this job to read its messages.
     */
    private String rulesEngineJobSid;
    private String policyString;
    private Service service;
    private com.splunk.itsi.kvstore.Service kvStoreService;
    /**
     * Episode groups to rebuild, keyed as returned by CommonUtils.getRestorableGroupsFromEvents;
     * it stays null until a restore search merges results, and whatever it holds when the actor
     * system starts is passed to Router.props.
     */
    private Map<String, List<GroupInfo>> groupsToRestore;
    /**
     * Map shared across every call to getRestorableGroupsFromEvents during restoration, so parent
     * group ids gathered from one search page are visible when later pages are merged.
     */
    private Map<String, String> policyParentGroupId;
    private List<Map<String, String>> eventsToRestore;
    /**
     * Earliest index time, in epoch seconds, for the backfill search; 0 means no bound was
     * computed, and getBackfillEvents then falls back to relative lookback strings.
     */
    private long backfillIndextimeEarliest = 0L;
    /**
     * Earliest event time, in epoch seconds, for the backfill search; it is always set together
     * with backfillIndextimeEarliest and lies a buffer before it.
     */
    private long backfillTimeEarliest = -1L;
    /**
     * Maximum number of events placed in each BulkEventMessage when a chunk is split in pushChunk;
     * the default is 100.
     */
    private Integer numberOfEventsToPush;
    private PropertyService configService;
    /**
     * Latest event time used by the backfill search; it is null until startStreaming sets it to a
     * relative offset such as "+3600s".
     */
    private String latestTime;
    /**
     * Comma-joined list of phrases handed to SplunkServiceUtils both to decide whether a search
     * should be retried and to decide whether the real-time search job must be restarted.
     */
    private String jobErrorMsgPattern;
    private int searchRetryCount;
    private int searchRetryPeriod;
    /**
     * Names of helper searches whose jobs finished with error messages; alertUIIfAnyMessages turns
     * a non-empty set into a UI warning and then clears it.
     */
    private Set<String> uiMessages;

    /**
     * Number of result rows fetched per page when reading finished search jobs; it is read once
     * when the class loads and defaults to 200.
     */
    public static final int PAGE_SIZE = PropertyLoader.getProperty("internal_search_page_size", 200);
    private StringBuilder logMessageBuilder;
    /**
     * Passed as a string to every blocking search as allow_partial_results, and also written into
     * the search log line.
     */
    private String allowPartialResults;
    /**
     * Chooses how the cluster health check is done and is passed to the router and the processing
     * actors; it is only computed when startup validation is enabled, otherwise it stays false.
     */
    private boolean runOnNoah = false;
    /**
     * Parsed with Boolean.parseBoolean in startStreaming, so only "true", in any letter case,
     * skips the missed event backfill; any other value runs it outside preview.
     */
    private String skipBackFillEventsForQueueMode;

    /**
     * Builds the engine for one command run; it throws if the handshake fails, if setup fails, or
     * if a startup check asks for a restart, and each failure after the handshake first calls
     * teardownAsyncSystem.
     */
    public TaskManager(InputStream in, OutputStream out) throws Exception {
        logMessageBuilder = new StringBuilder();
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "TaskManagerInitialization", "Status", "Started"));

        pulsePeriod = 0;
        previousPulsePeriod = 0;

        // These static flags must already be set before construction, because they decide which
        // stream class is created and later which processing actor is started.
        isModInput = RulesEngineSearch.isModInput;
        isQueueMode = RulesEngineSearch.isQueueMode;

        // Modular input and queue modes read pulse chunks through ChunkReadPulse, while the plain
        // search command reads event chunks through ChunkSearch; later casts depend on this
        // choice.
        if (isModInput || isQueueMode) {
            chunkStreaming = new ChunkReadPulse(in, out);
        } else {
            chunkStreaming = new ChunkSearch(in, out);
        }

        numberOfEventsToPush = PropertyLoader.getProperty("chunk_processing_size", 100);
        // The default value lists several phrases separated by commas; the same string drives
        // search retries and the real-time job validation, so changing it changes both.
        jobErrorMsgPattern = PropertyLoader.getProperty("exit_condition_messages_contain", "unable to distribute to the peer,might have returned partial results,search results might be incomplete,search results may be incomplete," +
                "unable to distribute to peer,search process did not exit cleanly,streamed search execute failed,failed to create a bundles setup with server");
        searchRetryCount = PropertyLoader.getProperty("search_retry_count", 3);
        searchRetryPeriod = PropertyLoader.getProperty("search_retryperiod_ms", 500);
        splunkApiRetryCount = PropertyLoader.getProperty("splunk_api_retry_count", 5);
        allowPartialResults = PropertyLoader.getProperty("allow_partial_results", "true");
        skipBackFillEventsForQueueMode = PropertyLoader.getProperty("skip_backfill_process_for_queue_mode", "false");
        policyParentGroupId = new HashMap<>();
        uiMessages = new HashSet<>();

        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StartHandShake"));
            // The handshake has to be read before getMetaData is called below, because the search
            // info used by setup comes from it.
            chunkStreaming.startHandShake();
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Failed", "FunctionName", "StartHandShake", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            throw e;
        }

        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "SetupSplunkServices"));

            if (isModInput || isQueueMode) {
                // The cast matches the class created above for the same flags; the metadata map
                // must hold a "searchinfo" entry or setup fails.
                setup(((ChunkReadPulse) chunkStreaming).getMetaData());
            } else {
                setup(((ChunkSearch) chunkStreaming).getMetaData());
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Failed", "FunctionName", "SetupSplunkServices", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            // Teardown runs before lazyInit has created a scheduler, router or actor system, so at
            // this point it only logs.
            teardownAsyncSystem();
            throw e;
        }

        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CompleteHandShake"));
            // Preview answers with event rows, so it declares the EVENTS type while completing the
            // handshake; the other modes pass null.
            if (isPreview) {
                chunkStreaming.completeHandShake(SearchType.EVENTS.toString());
            } else {
                chunkStreaming.completeHandShake(null);
            }
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Failed", "FunctionName", "CompleteHandShake", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            teardownAsyncSystem();
            throw e;
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "TaskManagerInitialization", "RulesEngineTask", "RealTimeSearch", "Status", "Initialized"));

        // When enabled, startup runs the migration check, then the stack type check, then the
        // cluster restart check, and in search mode the real-time job validation; any of these may
        // throw to force a restart.
        boolean isValidateRulesEngineStateEnabled = PropertyLoader.getProperty("validate_rules_engine_state_on_startup", false);
        if (isValidateRulesEngineStateEnabled) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Success", "FunctionMessage", "Validate_rules_engine_state_on_startup flag is enabled"));

            // Allows skipping the migration status check.
            boolean skipMigrationStatusCheck = PropertyLoader.getProperty("skip_migration_status_check", false);
            if (skipMigrationStatusCheck) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Skipped", "RulesEngineTask", "CheckMigrationIsCompleted", "FunctionMessage", "Migration status check is not required."));
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Started", "RulesEngineTask", "CheckMigrationIsCompleted", "FunctionMessage", "Migration status check from pre ITSI-4.6.0 version to ITSI-4.6.0+ version"));
                // A pending migration posts a UI warning and aborts construction, so the engine
                // keeps restarting until the check passes.
                boolean isMigrationPending = isMigrationPending();
                if (isMigrationPending) {
                    CommonUtils.postMessageToUI(service, "migration_required", "The Rules Engine will continue restarting until the upgrade has completed.", "warn", splunkApiRetryCount);
                    teardownAsyncSystem();
                    throw new Exception("Rules Engine will be re-started until migration is completed.");
                }
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Completed", "RulesEngineTask", "CheckMigrationIsCompleted", "FunctionMessage", "Migration status check from pre ITSI-4.6.0 version to ITSI-4.6.0+ version", "isMigrationPending", isMigrationPending));
            }

            // The stack type is resolved before the cluster check because it selects which peer
            // status call that check makes.
            runOnNoah = isRunningOnNoah();
            // Allows skipping the indexing cluster status check.
            boolean skipClusterStatusCheck = PropertyLoader.getProperty("skip_cluster_status_check", false);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Started"));
            if (skipClusterStatusCheck) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Skipped", "RulesEngineTask", "CheckClusterStatus", "FunctionMessage", "Cluster status check is not required."));
            } else {
                // A true result aborts startup; the KV store counter updated inside
                // isClusterInRollingRestart limits how many restarts this can cause.
                if (isClusterInRollingRestart(service, kvStoreService, runOnNoah)) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "isNoahStack", runOnNoah, "Status", "Failed", "ErrorMessage", "Indexing cluster is in rolling restart, upgrade, " +
                            "or at least one peer is down. The Rules Engine will not proceed with next steps until cluster status is healthy. Retrying indexing cluster status check after Rules Engine restart."));
                    teardownAsyncSystem();
                    throw new Exception("Rules Engine will be re-started as indexing cluster is in rolling restart or upgrade state.");
                }
            }
            // Only the search command mode checks its own real-time search job, since
            // rulesEngineJobSid names that job.
            if (!isModInput && !isQueueMode) {
                validateRulesEngineState(service, kvStoreService);
            }
        } else { // just log all the messages and move forward
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isValidateRulesEngineStateEnabled", "Status", "Success", "FunctionMessage", "validate_rules_engine_state_on_startup flag is disabled. Hence we just log all messages and move forward"));
            // With validation off, the messages of this command's own job are only logged and
            // startup goes on.
            Job realTimeSearchJob = service.getJob(rulesEngineJobSid);
            SplunkServiceUtils.logAllJobMessages(realTimeSearchJob);
        }
    }

    /**
     * Check stack type, return true when it's running on Noah
     */
    private boolean isRunningOnNoah() {
        // Starts as false, so a run in which every attempt throws reports a stack that is not
        // Noah.
        boolean isRunningOnNoah = false;

        // Retries the stack type search up to splunkApiRetryCount times; the first attempt that
        // does not throw decides the result and returns at once.
        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                String stackTypeSearch = PropertyLoader.getProperty("stack_type_search");
                Map<String, Object> resultArgs = new HashMap<>();
                resultArgs.put("count", 0);
                // A count of 0 is passed as a result argument when pages are fetched; the same
                // search retry count and error phrases as the other startup searches are used.
                List<Map<String, String>> stackTypeFlag = runBlockingSearchJob("stackTypeSearch", stackTypeSearch, "-15m", "now", null, null, "Stack type search failed. Re-trying the search.", resultArgs, BackfillStage.RULES_ENGINE_INIT, searchRetryCount, jobErrorMsgPattern);
                if (stackTypeFlag.size() > 0) {

                    // Only the first result row is read, and only the value "1" means Noah; a
                    // missing field gives null and so the not-Noah branch.
                    String flag = stackTypeFlag.get(0).get("hotBucketStreaming.reportStatus");
                    if ("1".equals(flag)) {
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Completed", "FunctionName", "isRunningOnNoah", "Flag", flag, "FunctionMessage", "The stack is Noah."));
                        isRunningOnNoah = true;
                    } else {
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Completed", "FunctionName", "isRunningOnNoah", "Flag", flag, "FunctionMessage", "The stack is not Noah."));
                        isRunningOnNoah = false;
                    }
                } else {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "FoundEmpty", "FunctionName", "isRunningOnNoah", "FunctionMessage", "The stack is not running on Splunk Cloud or running on standalone instance."));
                    isRunningOnNoah = false;
                }
                return isRunningOnNoah;
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Failed", "FunctionName", "isRunningOnNoah", "ErrorMessage", e.getMessage(), "Retry", i, "StackTrace", Throwables.getStackTraceAsString(e)));
            }
        }

        return isRunningOnNoah;
    }

    /**
     * Returns true when the version search shows the latest version below the installed one, and
     * also when no answer can be had after every attempt, which keeps the engine restarting rather
     * than proceeding.
     */
    private boolean isMigrationPending() {
        boolean isMigrationPending = false;

        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                String itsiVersionSearch = PropertyLoader.getProperty("itsi_version_search");
                Map<String, Object> resultArgs = new HashMap<>();
                resultArgs.put("count", 0);
                List<Map<String, String>> itsiVersionDetails = runBlockingSearchJob("itsiVersionCheck", itsiVersionSearch, "-15m", "now", null, null, "ITSI version fetch search failed. Re-trying the search.", resultArgs, BackfillStage.RULES_ENGINE_INIT, searchRetryCount, jobErrorMsgPattern);

                if (itsiVersionDetails.size() > 0) {
                    String itsiInstalledVersion = itsiVersionDetails.get(0).get("itsi_installed_version");
                    String itsiLatestVersion = itsiVersionDetails.get(0).get("itsi_latest_version");
                    String itsiOldVersion = itsiVersionDetails.get(0).get("itsi_old_version");
                    // compareVersions(latest, installed) below 0 means pending; for example latest
                    // "1.2" against installed "1.10" compares 2 with 10, gives -1, and so marks
                    // migration as pending. A null version makes compareVersions return 1, so the
                    // result is not pending.
                    isMigrationPending = compareVersions(itsiLatestVersion, itsiInstalledVersion) < 0;
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Completed", "FunctionName", "CheckMigrationStatus", "itsi_installed_version", itsiInstalledVersion, "itsi_latest_version", itsiLatestVersion, "itsi_old_version", itsiOldVersion, "isMigrationPending", isMigrationPending));
                    return isMigrationPending;
                } else {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "FoundEmpty", "FunctionName", "CheckMigrationStatus", "Retry", i));
                    // An empty result marks migration pending and the loop tries again; if every
                    // attempt comes back empty, true is returned.
                    isMigrationPending = true;
                }
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "Status", "Failed", "FunctionName", "CheckMigrationStatus", "ErrorMessage", e.getMessage(), "Retry", i, "StackTrace", Throwables.getStackTraceAsString(e)));
                // A thrown search only marks migration pending on the final attempt; earlier
                // failures just move on to the next try.
                if (i == splunkApiRetryCount) {
                    isMigrationPending = true;
                }
            }
        }

        return isMigrationPending;
    }

    /**
     * Runs a normal-mode search to completion and returns its rows as field maps; when the job
     * failed it returns a single map with jobFailed set to "1", and rows of pages handled by the
     * BACKFILL_EVENTS or RESTORE_GROUPS stages may already have been consumed and dropped.
     */
    private List<Map<String, String>> runBlockingSearchJob(String searchName, String search, String earliestTime, String latestTime, String indexEarliest, String indexLatest,
                                                           String loggerErrorMsg, Map<String, Object> resultArgs, BackfillStage stage,
                                                           int numOfAttempts, String jobErrorMsgPattern) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "SearchName", searchName,
                "Status", "Started", "SearchQueryText", String.format("earliest=%s latest=%s _index_earliest=%s _index_latest=%s allow_partial_results=%s %s", earliestTime, latestTime, indexEarliest, indexLatest, allowPartialResults, search)));

        // Retries are only decided by the error phrases, so more than one attempt without a
        // pattern is rejected before any job is created.
        if ((numOfAttempts > 1) && (jobErrorMsgPattern == null)) {
            throw new IllegalArgumentException("if numOfAttempts > 1, jobErrorMsgPattern cannot be null as we need some condition to make retries");
        }
        // Zero or negative attempt counts are treated as a single attempt.
        if (numOfAttempts < 1) {
            numOfAttempts = 1;
        }

        Map<String, String> args = new HashMap<>();
        List<Map<String, String>> results = new ArrayList<>();

        // The execution mode is NORMAL, which the job status checks below rely on: they expect the
        // returned job to be either failed or done.
        args.put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
        args.put("earliest_time", earliestTime);
        args.put("latest_time", latestTime);
        args.put("allow_partial_results", allowPartialResults);
        // Index time bounds are added only when given and non-empty; group restore searches pass
        // null and are bounded by event time alone.
        if (indexEarliest != null && !indexEarliest.isEmpty()) {
            args.put("index_earliest", indexEarliest);
        }
        if (indexLatest != null && !indexLatest.isEmpty()) {
            args.put("index_latest", indexLatest);
        }

        // The returned entry pairs the job with a flag telling whether its messages matched the
        // error phrases, possibly after several attempts spaced by searchRetryPeriod milliseconds.
        Map.Entry<Job, Boolean> searchJobWithStatus = SplunkServiceUtils.createSearchJobWithRetries(service, searchName, search, args, numOfAttempts, jobErrorMsgPattern, searchRetryPeriod);
        Job job = searchJobWithStatus.getKey();
        // With no pattern the error flag is not examined, so such a search never adds its name to
        // uiMessages.
        if (jobErrorMsgPattern != null) {
            reactToJobValidation(searchName, searchJobWithStatus);
        }

        String sid = job.getSid();

        if (job.isFailed()) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "SearchName", searchName, "FunctionStep", "RunSplunkSearchJob", "Status", "Failed", "JobSID", sid, "ResultsCount", job.getResultCount(), "EventCount", job.getEventCount(),
                    "TTL", job.getTtl(), "SearchDuration", job.getRunDuration()));
            // A failed job yields a marker row instead of data, so callers see a non-empty list
            // with no expected fields and fall back to their defaults.
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("jobFailed", "1");
            results.add(errorMap);
        } else if (job.isDone()) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "SearchName", searchName, "FunctionStep", "RunSplunkSearchJob", "Status", "Completed", "JobSID", sid, "ResultsCount", job.getResultCount(), "EventCount", job
                    .getEventCount(), "TTL", job.getTtl(), "SearchDuration", job.getRunDuration(), "PaginationPageSize", PAGE_SIZE));

            // The paginator is sized by the job's result count and PAGE_SIZE, and fetches each
            // page through SplunkSearchPageFetcher with the caller's resultArgs such as count or
            // time_format.
            Paginator<InputStream> splunkSearchPaginator = new PaginatorImplWithOffset<InputStream>(new SplunkSearchPageFetcher(job, resultArgs),
                    new PaginatorImplWithOffset.NumberOfEntries(job.getResultCount()), new PaginatorImplWithOffset.PageSize(PAGE_SIZE));
            while (splunkSearchPaginator.hasNext()) {
                InputStream eventsContent = splunkSearchPaginator.next();
                // Each page is parsed and handled by stage as soon as it arrives, so large
                // backfills are pushed page by page rather than held in memory as a whole.
                results.addAll(transformToEventObjectsThenProcess(eventsContent, stage));
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "SearchName", searchName, "Status", "Completed", "SearchName", searchName, "result size", results.size()));
        // A job that is neither failed nor done yields an empty list.
        return results;
    }

    /**
     * reacts to job validation for searches object created by util
     *
     * @param searchName           - name of the search job, if present
     * @param searchJobWithStatus- job object and error messages status
     */
    private void reactToJobValidation(String searchName, Map.Entry<Job, Boolean> searchJobWithStatus) {
        // A true flag means the job's messages matched the error phrases even after retries; the
        // search name is recorded so one UI warning can be posted later.
        Boolean didJobHaveErrors = searchJobWithStatus.getValue();
        if (didJobHaveErrors) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "FunctionStep", "reactToJobValidation", "Status", "Failed", "SearchName", searchName, "FunctionMessage", "Job for searchName='"
                    + searchName + "' finished with error messages and hence you should restart rules engine to relieve it from error"));
            // Duplicate names collapse in the set; only whether it is empty matters to
            // alertUIIfAnyMessages.
            uiMessages.add(searchName);
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RunSplunkSearch", "FunctionStep", "reactToJobValidation", "Status", "Success", "SearchName", searchName, "FunctionMessage", "Job for search with searchName='" + searchName + "' finished without errors."));
        }
    }

    /**
     * Get the timestamp for backfilling the missed events to be processed by the rules engine
     *
     * @throws IOException
     */
    private void getBackFillLookbackTime() throws IOException {

        // The earliest index time is moved back by the real-time indexed offset and the expected
        // event processing buffer so that events still in flight are not missed.

        boolean setDefault = false;

        // Any exception in this block, including one from getRtOffset or from number parsing,
        // falls through to the default one-hour window below.
        try {
            Map<String, Object> resultArgs = new HashMap<>();
            resultArgs.put("count", 0);
            // backfill_time is in hours, while the two buffers are in seconds.
            int backfillLookbackTime = PropertyLoader.getProperty("backfill_time", 24);
            boolean allowBackfillTime = Boolean.parseBoolean(PropertyLoader.getProperty("allow_backfill_time", "false"));
            int backfillTimeBuffer = PropertyLoader.getProperty("backfill_time_buffer", 60);
            int eventProcessingTimeBuffer = PropertyLoader.getProperty("expected_event_processing_time_buffer", 60);

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetEventBackFillLookbackTime", "Status", "Started",
                    "AllowBackfillTime", allowBackfillTime, "FunctionMessage", "Getting earliest time and earliest index time for backfill search."), "BackfillLookbackTime", backfillLookbackTime);

            // Fixed lookback example: with backfill_time 24, an offset of 60 and a processing
            // buffer of 60, the index time bound is now minus 86400, 60 and 60, that is now minus
            // 86520, and the event time bound is another backfill_time_buffer seconds earlier.
            if (allowBackfillTime) {
                if (backfillLookbackTime > 0) {
                    backfillIndextimeEarliest = System.currentTimeMillis() / 1000 - backfillLookbackTime * 3600L - getRtOffset() - eventProcessingTimeBuffer;
                    backfillTimeEarliest = backfillIndextimeEarliest - backfillTimeBuffer;
                } else {
                    setDefault = true; // default backfill search if lookback is set to 0 hours or anything that's not a positive number
                }

            } else {
                //figure out lookback by running search: last_group_update_time_in_grouped_alerts_index_search
                String lastGroupUpdateTimeSearch = PropertyLoader.getProperty("last_group_update_time_in_grouped_alerts_index_search");
                // Without a fixed lookback, the window starts from the last episode update found
                // in the grouped alerts index within the last backfill_time hours.
                List<Map<String, String>> lastGroupUpdateTime = runBlockingSearchJob("lastGroupUpdateTimeSearchInGroupedAlertsIndex", lastGroupUpdateTimeSearch, "-" + backfillLookbackTime + "h",
                        "now", null, null, "Last group update time in itsi_grouped_alerts index search failed. Rules Engine will use .",
                        resultArgs, BackfillStage.GROUP_UPDATE_TIME, searchRetryCount, jobErrorMsgPattern);

                if (lastGroupUpdateTime != null && lastGroupUpdateTime.size() > 0) {
                    String durationSinceLastGroupUpdateInGroupedAlertsIndex = lastGroupUpdateTime.get(0).get("duration_since");
                    if (!Strings.isNullOrEmpty(durationSinceLastGroupUpdateInGroupedAlertsIndex)) {
                        // Only the whole-second part is kept; for example "5000.75" becomes 5000,
                        // and with an offset of 60 and a buffer of 60 the index bound is 4880,
                        // with the event bound 60 seconds lower by default.
                        long duration = Long.parseLong(durationSinceLastGroupUpdateInGroupedAlertsIndex.split("\\.")[0]);
                        backfillIndextimeEarliest = duration - getRtOffset() - eventProcessingTimeBuffer;
                        backfillTimeEarliest = backfillIndextimeEarliest - backfillTimeBuffer;
                    } else {
                        setDefault = true;
                    }
                } else {
                    setDefault = true;
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetEventBackFillLookbackTime", "Status", "Failed", "FunctionMessage", "EventBackfill", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            setDefault = true;
        }

        // Default window: the index time bound is one hour ago and the event time bound one minute
        // before that.
        if (setDefault) {
            backfillIndextimeEarliest = System.currentTimeMillis() / 1000 - 3600;
            backfillTimeEarliest = backfillIndextimeEarliest - 60;
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetEventBackFillLookbackTime", "Status", "Completed", "EventBackfillTimeEarliest", backfillTimeEarliest, "EventBackfillIndextimeEarliest", backfillIndextimeEarliest, "SetDefaultTime", setDefault));
    }

    /**
     * Gets the real time offset
     *
     * @return real time offset
     */
    private int getRtOffset() throws Exception {
        String rtOffsetStr;

        // try itsi_event_grouping savedsearches offset first, if not exists, search limits.conf
        rtOffsetStr = configService.getProperty("SA-ITOA", "savedsearches", "itsi_event_grouping", "dispatch.indexedRealtimeOffset");
        if (rtOffsetStr == null || rtOffsetStr.isEmpty()) {
            rtOffsetStr = configService.getProperty("search", "limits", "realtime", "indexed_realtime_disk_sync_delay");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetRealTimeOffset", "Status", "Started", "RealTimeOffset", rtOffsetStr, "FunctionMessage", "Real time offset is not set for itsi_event_grouping, retrieving the value from limits.conf ..."));
            }
        }

        int rtOffset;
        try {
            // A null or non-numeric setting from both config sources throws here and falls back to
            // 60 seconds.
            rtOffset = Integer.parseInt(rtOffsetStr);
        } catch (Exception e) {
            LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetRealTimeOffset", "Status", "Failed", "FunctionMessage", "Failed to get the indexed_realtime_disk_sync_delay from limits.conf or dispatch.indexedRealtimeOffset in savedsearches.conf. using default of 60 seconds.",
                    "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            rtOffset = 60;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetRealTimeOffset", "Status", "Completed", "RealTimeOffset", rtOffset));
        }
        return rtOffset;
    }

    /**
     * Getting the list of events to restore
     *
     * @throws IOException
     */
    private void getBackfillEvents() throws IOException {

        // Reads the search text and the lookback settings; these defaults apply only when no index
        // time bound was computed beforehand.
        String eventsToRestoreSearch = PropertyLoader.getProperty("backfill_events_search");
        int groupRestoreLookBackTime = PropertyLoader.getProperty("group_restore_lookback_time", 24);
        int backfillTimeBuffer = PropertyLoader.getProperty("backfill_time_buffer", 3600);
        // With the default 24 hours and a 3600 second buffer, the index time bound is "-24h" and
        // the event time bound is "-90000s", so events indexed within the lookback but stamped up
        // to an hour before it are still found.
        String earliestIndextime = "-" + groupRestoreLookBackTime + "h";
        String earliestTime = "-" + (groupRestoreLookBackTime * 3600 + backfillTimeBuffer) + "s";
        String latestIndextime = "now";
        long lookBackTimeSeconds = System.currentTimeMillis() / 1000 - groupRestoreLookBackTime * 3600;

        // A positive bound from getBackFillLookbackTime replaces both relative strings with
        // absolute epoch seconds.
        if (backfillIndextimeEarliest > 0) {
            earliestTime = String.valueOf(backfillTimeEarliest);
            earliestIndextime = String.valueOf(backfillIndextimeEarliest);
        }

        Map<String, Object> resultArgs = new HashMap<>();
        // Asks for epoch times with sub-second digits in the fetched pages; count 0 is passed
        // along with the page requests.
        resultArgs.put("time_format", "%s.%Q");
        resultArgs.put("count", 0);
        // This search uses its own retry setting, default 3, instead of search_retry_count.
        int backfill_retry_count = PropertyLoader.getProperty("backfill_search_retry_count", 3);


        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetBackfillEvents", "Status", "Started",
                    "FunctionMessage", "Getting grouping missed events from itsi_tracked_alerts index."));

            // Pages are pushed to the router as they are read in BACKFILL_EVENTS stage handling,
            // which clears each page outside preview, so this list holds only rows that stage
            // handling left in place.
            eventsToRestore = runBlockingSearchJob("backfill", eventsToRestoreSearch, earliestTime, latestTime, earliestIndextime,
                    latestIndextime, "Search to backfill missed events failed. Rules Engine will start without looking for missed events.", resultArgs, BackfillStage.BACKFILL_EVENTS, backfill_retry_count, jobErrorMsgPattern);

            // In preview nothing is pushed here either, so preview never sends backfilled events.
            if (eventsToRestore != null && eventsToRestore.size() > 0) {
                if (!isPreview)
                    pushRestoredEvents(eventsToRestore);
            }

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetBackfillEvents", "Status", "Failed", "EventBackfill", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            // A failed backfill is logged and skipped so that the engine still starts streaming.
            return;
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "GetBackfillEvents", "Status", "Completed"));
    }

    /**
     * Search for missed events and push them to event processing component
     *
     * @throws IOException
     */
    private void setMissedEventsToBackfill() throws IOException {
        // The lookback bounds must be computed before the backfill search runs; UI alerts come
        // last so that they cover the lookback search as well as the backfill search.
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventBackfill", "Status", "Started"));
        getBackFillLookbackTime();
        getBackfillEvents();
        alertUIIfAnyMessages();
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventBackfill", "Status", "Completed"));
    }

    /**
     * Keeps a persisted UI warning in step with this run: a search that ended with errors posts
     * the warning and stores counter 1, while a clean run after a flagged one stores 0 and deletes
     * the warning, so the warning survives restarts until a clean run occurs.
     */
    private void alertUIIfAnyMessages() {
        try {
            boolean persist = false;
            // The counter lives in the KV store collection itsi_counter, so its value comes from
            // the previous run and not from this object.
            int oldCount = CommonUtils.getCounterValue(kvStoreService,"itsi_counter","ui_messages_counter");
            if (uiMessages.size() > 0) {
                CommonUtils.postMessageToUI(service, "max_search_retry_count", "The Rules Engine restoration might be incomplete due to connectivity issues with the peer. See the logs for more details.", "warn", splunkApiRetryCount);
                oldCount = 1;
                persist = true;
                // Cleared so that a later call does not post the same warning again for the same
                // searches.
                uiMessages.clear();
            } else if (oldCount > 0) {
                oldCount = 0;
                persist = true;
                deleteMessageFromUIIfPresent(service, "max_search_retry_count");
            }

            // The counter is written only when its value changed; a failed write is logged and
            // otherwise ignored.
            if (persist) {
                boolean isSetOperationSuccessful= CommonUtils.setCounterValueWithFaultTolerance(kvStoreService,"itsi_counter", "ui_messages_counter", oldCount);
                if (!isSetOperationSuccessful) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "AlertUIIfAnyMessages", "Status", "Failed", "ErrorMessage", "Set counter value returned false indicating some problem with kvstore set."));
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "AlertUIIfAnyMessages", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        }
    }

    /**
     * Reads the events of a search result page and handles them according to the backfill stage:
     * backfilled events are pushed to the router, group events are collected for restoration.
     *
     * @param eventsContent
     * @param stage
     */
    private List<Map<String, String>> transformToEventObjectsThenProcess(InputStream eventsContent, BackfillStage stage) {
        // Parses one XML result page into field maps and then acts by stage; parse or handling
        // errors are logged and yield whatever events were gathered so far, and the stream is
        // always closed.
        List<Map<String, String>> events = new ArrayList<>();
        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessSplunkSearchJobResults", "Status", "Started"));
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(eventsContent);
            Event nextEvent;
            // Each Splunk SDK Event is a map of field name to value, so rows can be stored
            // directly as maps.
            while ((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {
                events.add(nextEvent);
            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StreamToEventsConversion", "Status", "Completed", "EventCount", events.size()));
            switch (stage) {
                case BACKFILL_EVENTS:
                    if (!isPreview) {
                        // Outside preview, backfilled rows are sent to the router now and dropped,
                        // so the caller's result list stays small; in preview they are kept and
                        // returned.
                        pushRestoredEvents(events);
                        events.clear();
                    }
                    break;
                case RESTORE_GROUPS:
                    LOGGER.info("Number of grouped events to process for restoration: " + events.size());
                    // Group rows are merged into the shared groupsToRestore and dropped, so the
                    // restore searches return mostly empty lists.
                    groupsToRestore = com.splunk.itsi.rule.engine.core.utils.CommonUtils.getRestorableGroupsFromEvents(events, groupsToRestore, policyParentGroupId);
                    events.clear();
                    break;
                // Update time rows are returned as they are, because callers read duration_since
                // from the first row.
                case GROUP_UPDATE_TIME:
                    LOGGER.info("Number of result for group update time: " + events.size());
                    break;
                default:
                    LOGGER.warn("Backfill Stage " + stage.name() + " is not supported!");
                    break;
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessSplunkSearchJobResults", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            // Continue even if processing the results fails.
        } finally {
            try {
                // Closed in finally so that each page stream is released even when parsing fails.
                eventsContent.close();
            } catch (IOException e) {
                LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessSplunkSearchJobResults", "Status", "Failed", "ErrorMessage", e.getMessage()));
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessSplunkSearchJobResults", "Status", "Completed"));
        return events;
    }

    private void lazyInit(String splunkduri, String sessionKey, String app, String user) throws Exception {
        // The deque is created before PolicyManager and the preview path use it, which is why
        // lazyInit must run before any policy is pushed.
        policies = new ConcurrentLinkedDeque<>();

        if (!isPreview) {
            // Outside preview, policy fetching and mode management run on the scheduler; preview
            // has no scheduler, which leaves the pulse and fetch task handles unset.
            policyManager = PolicyManager.getInstance(policies, splunkduri, sessionKey, "SA-ITOA", "nobody");
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializePolicyManager", "Status", "Initialized"));

            scheduler = new Scheduler();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializeScheduler", "Status", "Initialized"));

            // Scheduled with no initial delay and repeated every policy_fetch_period seconds,
            // default 60, so preProcessing can wait for the first policies.
            createPolicyFetchTask();
            // A mode manager runs on the same period and receives this object, so it may call the
            // public task methods here.
            scheduler.schedule(new RuleEngineModeManager(this, service), 0, PropertyLoader.getProperty("policy_fetch_period", 60), TimeUnit.SECONDS);
        }

        metaData = new MetaDataMessage(splunkduri, sessionKey, app, user);

        // Must follow group restoration and the stack type check, because groupsToRestore and
        // runOnNoah are passed to the router when it is created.
        initializeActorSystem(metaData, isPreview);

        // A PulseManager exists only when the self-scheduling feature is disabled; otherwise pulse
        // scheduling later finds no manager and just logs a warning.
        if (FeatureToggles.isFeatureDisabled(FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS)) {
            pulseManager = new PulseManager(router);
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializePulseManager", "Status", "Initialized", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS, "FeatureTogglesFeatureDisabled", true, "FunctionMessage", "Turn-On the old pulseManager."));
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializePulseManager", "Status", "Skipped", "FeatureTogglesFeatureName", FeatureNames.POLICY_EXECUTOR_SELF_SCHEDULERS, "FeatureTogglesFeatureDisabled", false, "FunctionMessage", "Turn-Off the old pulseManager."));
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializeActorSystem", "Status", "Initialized"));
    }

    private void updatePulsePeriod() {
        // The pulse period is the smaller of the two settings; with min_pulse_period 30 and
        // group_state_batch_delay 20 the period is 20, and with both defaults it is 28.
        int min_pulse_period = PropertyLoader.getProperty("min_pulse_period", 28);
        int group_state_batch_delay = PropertyLoader.getProperty("group_state_batch_delay", 28);

        //Max pulse period is min of min_pulse_period and group_state_batch_delay
        pulsePeriod = Math.min(min_pulse_period, group_state_batch_delay);
    }

    public void pushPoliciesMessage() throws Exception {

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessPolicyQueue", "Status", "Started"));

        int processedCount = 0;
        // The snapshot is taken before draining, so the first PolicyMessage moves the period from
        // 0 to the configured value and triggers pulse scheduling once.
        previousPulsePeriod = pulsePeriod;

        while (!policies.isEmpty()) {
            // Messages are taken from the head of the deque until it is empty, including any that
            // the fetch task adds while draining.
            Object queueMessage = policies.pop();
            if (queueMessage instanceof PolicyMessage) {
                // The period is recomputed from settings on every PolicyMessage, so it changes
                // only on the first policy or when the settings change.
                updatePulsePeriod();
                router.tell(queueMessage, router); // Do not send a reference of the current task to the router
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "SendPolicyMessageToRouter", "Status", "Sent", "ActorMsg", queueMessage, "ToActor", router, "ProcessedCount", processedCount));
            } else if (queueMessage instanceof ExceptionMessage) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessPolicyQueueMessage", "Status", "Failed", "ActorMsg", queueMessage, "ProcessedCount", processedCount,
                        "ErrorMessage", "Got error message from policy fetcher. Rethrowing error message."));
                // A fetch error is rethrown to the caller, which ends streaming; messages still in
                // the deque stay there.
                throw ((ExceptionMessage) queueMessage).getData();
            } else if (queueMessage instanceof ModularInputIdsMessage) {
                router.tell(queueMessage, router);
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "SendModularInputIdsMessageToRouter", "Status", "Sent", "ActorMsg", queueMessage, "ToActor", router, "ProcessedCount", processedCount));
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessPolicyQueueMessage", "Status", "Failed", "ActorMsg", queueMessage, "ProcessedCount", processedCount, "ErrorMessage", "Invalid object found in the queue"));
            }
            processedCount++;
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ProcessPolicyQueue", "Status", "Completed", "ProcessedCount", processedCount));

        // The pulse schedule is touched only when the period changed during this drain.
        if (pulsePeriod != previousPulsePeriod) {
            handlePulseMessage();
        } else if (pulsePeriod > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Pulse period={} was not being updated.", pulsePeriod);
        }
    }

    public void createPolicyFetchTask() {
        // Preview runs and calls before lazyInit have no scheduler, so nothing is scheduled and
        // the handle stays unset.
        if (scheduler == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CreatePolicyFetchTask", "Status", "Failed", "ErrorMessage", "Scheduler is null. Cannot create policy fetch task."));
            return;
        }
        policyFetchTask = scheduler.schedule(policyManager, 0, PropertyLoader.getProperty("policy_fetch_period", 60), TimeUnit.SECONDS);
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CreatePolicyFetchTask", "Status", "Created"));
    }

    public void cancelPolicyFetchTask() {
        // Needs a non-null scheduler; teardownAsyncSystem only calls it after checking that.
        scheduler.cancelTask(policyFetchTask);
        policyFetchTask = null;
    }

    private void handlePulseMessage() {
        if (pulsePeriod == previousPulsePeriod) {
            // No change in pulse period.
            return;
        }
        // A period of 0 stops the pulse instead of scheduling a task with a zero period.
        if (0 == pulsePeriod && null != scheduler) {
            cancelPulseTask();
            return;
        }
        // With a scheduler, any existing pulse is cancelled before the new period is scheduled;
        // without one, setupPulseScheduler only logs and returns.
        if (null != scheduler) {
            resetPulseScheduler();
        } else {
            setupPulseScheduler();
        }
    }

    private void cancelPulseTask() {
        if (null != scheduler) {
            scheduler.cancelTask(pulseScheduledTask);
            pulseScheduledTask = null;
        }
    }

    private void resetPulseScheduler() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resetting pulse manager from interval {} to {}.", previousPulsePeriod, pulsePeriod);
        }
        // Cancelling first makes sure only one pulse task runs at the new period.
        cancelPulseTask();
        setupPulseScheduler();
    }

    private void setupPulseScheduler() {
        if (pulseManager == null) {
            LOGGER.warn("No pulse manager to set up pulse.");
            return;
        }
        if (scheduler == null) {
            LOGGER.warn("No scheduler to set up pulse.");
            return;
        }
        LOGGER.info("Setting up pulse scheduler with period={}.", pulsePeriod);
        // The first pulse fires after one full period rather than at once; for example with 28 it
        // fires after 28 seconds and then every 28 seconds.
        pulseScheduledTask = scheduler.schedule(pulseManager, pulsePeriod, pulsePeriod, TimeUnit.SECONDS);
    }

    public void closePipes() {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CloseChunkStream", "Status", "Started"));

        try {
            // Both streams of the chunk protocol are closed; if closing the input fails, the
            // output is not closed and the error is logged.
            chunkStreaming.getInputStream().close();
            chunkStreaming.getOutputStream().close();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CloseChunkStream", "Status", "Completed"));
        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "CloseChunkStream", "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        }
    }

    public void teardownAsyncSystem() {
        // Terminate all async threads.
        if (null != scheduler) {
            // Scheduled tasks are stopped first, so no pulse or policy fetch can reach the router
            // while it shuts down.
            cancelPulseTask();
            cancelPolicyFetchTask();
            scheduler.tearDownSchedulerService();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "TeardownPolicyFetcherAndScheduler", "Status", "Completed"));
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "TeardownActorSystem", "Status", "Started"));
        // The router is stopped before the actor system is terminated; during construction
        // failures both are still null and are skipped.
        if (router != null)
            stopRouterSystem();
        if (actorSystem != null) {
            actorSystem.terminate();
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "TeardownActorSystem", "Status", "Completed"));
    }

    public void tearDown() {
        // The actor system is stopped before the pipes are closed, so actors do not lose their
        // streams while still running.
        teardownAsyncSystem();
        closePipes();
    }

    public void stopRouterSystem() {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StopRouterActor", "Status", "Started"));
        try {
            // gracefulStop sends "shutdown" to the router and completes when it has terminated;
            // the wait uses the same timeout, default 2 seconds.
            Future<Boolean> stopped = Patterns.gracefulStop(router, Duration.create(PropertyLoader.getProperty("actor_system_termination_timeout", 2), TimeUnit.SECONDS), "shutdown");
            Await.result(stopped, Duration.create(PropertyLoader.getProperty("actor_system_termination_timeout", 2), TimeUnit.SECONDS));
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StopRouterActor", "Status", "Processing", "FunctionStep", "SendPoisonPill", "ToActor", router));
            // A PoisonPill is also sent after a successful stop, and on every failure path, so the
            // router is asked to stop in each case.
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
        } catch (AskTimeoutException e) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StopRouterActor", "Status", "Failed", "ErrorMessage", e.getMessage(),
                    "FunctionMessage", "Timeout while stopping router. Trying one more time by sending PoisonPill."), "StackTrace", Throwables.getStackTraceAsString(e));
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
        } catch (Exception e) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StopRouterActor", "Status", "Failed", "ErrorMessage", e.getMessage(),
                    "FunctionMessage", "Failed to stop router. Trying one more time by sending PoisonPill."), "StackTrace", Throwables.getStackTraceAsString(e));
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
        } finally {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StopRouterActor", "Status", "Completed"));
        }
    }

    public void initializeActorSystem(MetaDataMessage metaData, boolean isPreview) {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializingActorSystem.", "Status", "Started"));
        // A new actor system is created on each call, so this must run only once per engine run.
        actorSystem = ActorSystem.create("itsiruleengine");
        // The branch follows the isPreview field while the router props get the parameter;
        // lazyInit passes the field, so both agree.
        if (this.isPreview) {
            // Preview routers use the priority mailbox and get no groups to restore.
            router = actorSystem.actorOf(
                    Router.props(metaData, isPreview, runOnNoah).withMailbox("preview-priority-mailbox"),
                    "router");
        } else {
            // The normal router is given the groups collected before lazyInit, which may be null
            // when none were found.
            router = actorSystem.actorOf(Router.props(groupsToRestore, metaData, isPreview, runOnNoah), "router");
            // Exactly one processing actor is made when only one of the two mode flags is set;
            // plain search mode and the case of both flags set create none.
            if (isModInput && !isQueueMode) { //Mod-input
                eventProcessingActor = actorSystem.actorOf(
                        EventProcessingActor.props(metaData.getData(), runOnNoah, router), "EventProcessingActor");
            }
            if (isQueueMode && !isModInput) { //Queue backed
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializingQueueBasedActorSystem.", "Status", "Started"));
                eventProcessingActor = actorSystem.actorOf(
                        EventQueueProcessingActor.props(metaData.getData(), runOnNoah, router), "EventQueueProcessingActor");
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializingActorSystem.", "Status", "Completed"));
    }

    public void setup(Map<String, Object> map) throws Exception {
        // The searchinfo entry supplies the connection details; app and username default to
        // "SA-ITOA" and "nobody", while the REST and KV store clients below always use those fixed
        // values.
        Map<String, Object> searchInfo = (Map<String, Object>) map.get("searchinfo");

        splunkduri = (String) searchInfo.get("splunkd_uri");
        app = (String) searchInfo.getOrDefault("app", "SA-ITOA");
        username = (String) searchInfo.getOrDefault("username", "nobody");
        sessionKey = (String) searchInfo.get("session_key");
        rulesEngineJobSid = (String) searchInfo.get("sid");
        // Search arguments are split on "=" with a limit of 2, so a value that itself contains "="
        // is passed to extractArgs intact.
        Map<String, Object> args = com.splunk.itsi.rule.engine.core.utils.CommonUtils.extractArgs((List<String>) searchInfo.get("args"), "=", 2);
        // The REST client is needed for every blocking search, for job lookups and for UI
        // messages.
        service = SplunkServiceUtils.getService(splunkduri, sessionKey, "nobody", "SA-ITOA"); // We need the splunk service instance to run searches against the store
        // The KV store client holds the retry counters used across restarts.
        kvStoreService = KVFetcherFactory.getKvStoreInstance(splunkduri, sessionKey, "SA-ITOA", "nobody"); // We need the KV store service instance as well
        configService = new PropertyService(service); // Set the property service instance
        com.splunk.itsi.rule.engine.core.utils.CommonUtils.InitializeAppCommonFlagsService(splunkduri, sessionKey); //Initialize the CommonFlags application service

        // Without args or a preview arg the run is not a preview. Otherwise "true", "t" and "1"
        // turn preview on, in any letter case.
        isPreview = args == null || args.get("preview") == null ? false : ((String) args.get("preview")).equalsIgnoreCase("true") || ((String) args.get("preview")).equalsIgnoreCase("t") || ((String) args.get("preview")).equalsIgnoreCase("1");
        // A preview run must carry the policy JSON in its arguments; without it setup throws and
        // construction fails.
        if (isPreview) {
            if (!args.containsKey("policy")) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "reMode", "Preview", "ErrorMessage", "Policy is not defined in the search arguments."));
                throw new IllegalArgumentException("Policy is missing in the search arguments.");
            } else {
                policyString = (String) args.get("policy");
                // The static flag is set so that the thread log name built below and other readers
                // of RulesEngineSearch see preview mode.
                RulesEngineSearch.isPreview = isPreview;
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "reMode", "Preview", "PolicyString", policyString));
            }
        }
        // Every later log line on this thread carries a component name built from the instance id
        // and the three mode flags.
        ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(
                RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
    }

    /**
     * This function performs the tasks of checking the status of rolling restart by making call to cluster master and increment the retry count if cluster is in rolling restart or upgrading state.
     *
     * @return A boolean value indicating the cluster state. True - if cluster is in rolling restart or upgrade state. False - Otherwise.
     * @throws Exception if the retry counter cannot be read or reset.
     */
    public boolean isClusterInRollingRestart(Service splunkService, com.splunk.itsi.kvstore.Service kvStoreService, boolean isNoahStack) throws Exception {
        // Each call increments a KV store counter; a limit of 0, the default, means no limit, so
        // the cluster is then checked on every start.
        int maxClusterRollingRestartRetryCount = PropertyLoader.getProperty("max_cluster_rolling_restart_retry_count",0);
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Started", "FunctionMessage" , "maxClusterRollingRestartRetryCount:: "+ maxClusterRollingRestartRetryCount));
        int oldRollingRestartRetryCount = CommonUtils.getCounterValue(kvStoreService,"itsi_counter","rolling_restart_retry_counter");
        int currentRollingRestartRetryCount = oldRollingRestartRetryCount + 1;
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Initialized", "FunctionMessage" , "currentRollingRestartRetryCount:: "+ currentRollingRestartRetryCount));
        // Example with limit 3: a stored count of 3 gives 4, which is over the limit, so a warning
        // is posted, the counter is reset to 0 and startup proceeds without checking the cluster.
        if (maxClusterRollingRestartRetryCount != 0 && currentRollingRestartRetryCount > maxClusterRollingRestartRetryCount) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Processing", "FunctionMessage", "JobSID", rulesEngineJobSid, "rolling restart retry count:" +
                    currentRollingRestartRetryCount +
                    " crossed max limit:" +
                    maxClusterRollingRestartRetryCount +
                    " so we will proceed with the next step of rules engine initialization without checking for cluster rolling restart."));
            CommonUtils.postMessageToUI(splunkService, "max_cluster_rolling_restart_retry_count", "The Rules Engine has exhausted the number of attempts to check the cluster master for the status of " +
                    "the rolling restart. This may result in inconsistent event processing.", "warn", splunkApiRetryCount);
            boolean isSetOperationSuccessfull = CommonUtils.setCounterValueWithFaultTolerance(kvStoreService,"itsi_counter", "rolling_restart_retry_counter", 0 );
            if (!isSetOperationSuccessfull) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Failed", "ErrorMessage", "setCounterValueWithFaultTolerance: set counter value returned false indicating some problem with kvstore set. If retry goes beyond limits, switch offvalidate_rules_engine_state_on_startup flag in props file"));
            }
        } else {
            // Under the limit the incremented count is stored before checking, so each restart
            // caused by a busy cluster brings the limit closer.
            boolean isSetOperationSuccessfull = CommonUtils.setCounterValueWithFaultTolerance(kvStoreService,"itsi_counter", "rolling_restart_retry_counter", currentRollingRestartRetryCount);
            if (!isSetOperationSuccessfull) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Failed", "ErrorMessage","setCounterValueWithFaultTolerance: set counter value returned false indicating some problem with kvstore set. If retry goes beyond limits, switch offvalidate_rules_engine_state_on_startup flag in props file"));
            }
            //Fetch Cluster Rolling Restart Status.
            boolean isAnyClusterInRollingRestartOrUpgrade = false;
            // Noah stacks check their peers through a different call than the cluster status call
            // used elsewhere.
            if(isNoahStack) {
                isAnyClusterInRollingRestartOrUpgrade = CommonUtils.checkIfAnyNoahPeerIsRestartingOrUpgrading(service);
            }
            else{
                isAnyClusterInRollingRestartOrUpgrade = CommonUtils.isAnyClusterInRollingRestartOrUpgrade(service);
            }

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Processing", "IsClusterInRollingRestartOrUpgrade", isAnyClusterInRollingRestartOrUpgrade, "currentRollingRestartRetryCount", currentRollingRestartRetryCount));
            // A busy cluster returns true without resetting the counter; a healthy one resets it
            // and removes any earlier limit warning.
            if (isAnyClusterInRollingRestartOrUpgrade) {
                return true;
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "isClusterInRollingRestart", "Status", "Processing", "FunctionMessage", "Resetting and deleting any UI messages"));
                resetKvStoreCounterAndDeleteUIMessage(splunkService, "rolling_restart_retry_counter", "max_cluster_rolling_restart_retry_count");
            }
        }
        return false;
    }

    public void validateRulesEngineState(Service splunkService, com.splunk.itsi.kvstore.Service kvStoreService) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Started"));
        // Counts restarts caused by the real-time job's messages in the KV store counter
        // rt_search_retry_counter, default limit 3; under the limit a match throws to restart,
        // while over it the engine keeps running.
        int max_itsi_rules_engine_retry_count = PropertyLoader.getProperty("max_rt_search_retry_count",3);
        int oldRetryCount = CommonUtils.getCounterValue(kvStoreService,"itsi_counter","rt_search_retry_counter");
        int currentRetryCount = oldRetryCount + 1;
        Job realTimeSearchJob = splunkService.getJob(rulesEngineJobSid);

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Started", "SearchJobErrorMsgPattern", jobErrorMsgPattern, "JobSID", rulesEngineJobSid));

        // Example with limit 3: a stored 1 gives 2, which is within the limit, so matching
        // messages store 2 and throw; a stored 3 gives 4, which is over the limit, so a match only
        // posts a warning.
        if (currentRetryCount <= max_itsi_rules_engine_retry_count) {
            // when retry count <= max retry count, we need to check if job had exit condition messages.
            // If it has, we will increment the retry count and throw exception to restart rules engine
            // Otherwise, we will reset the retry count.
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Processing", "FunctionMessage", "JobSID", rulesEngineJobSid, "retry count:" +
                    currentRetryCount +
                    " did NOT cross max limit:" +
                    max_itsi_rules_engine_retry_count +
                    " so we will go ahead to validate rules engine job state"));

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Processing", "FunctionMessage", "JobSID", rulesEngineJobSid, "string being used for validation is '" + jobErrorMsgPattern + "'"));

            //Check if the Messages of Job matches the pattern of exit condition. In case of match, increment retry count and throw exception to restart rules engine.
            if (SplunkServiceUtils.didJobMessagesHaveMatchingPattern(realTimeSearchJob, jobErrorMsgPattern)) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Processing", "FunctionMessage", "JobSID", rulesEngineJobSid,
                        "didJobHaveExitConditionMessages: Job had exit condition messages and hence attempting to Kill"));

                //Increment retry count by 1 and restart rules engine
                boolean isSetOperationSuccessfull = CommonUtils.setCounterValueWithFaultTolerance(kvStoreService,"itsi_counter", "rt_search_retry_counter", currentRetryCount );
                // The counter write is attempted before throwing so the next start sees the new
                // count; a failed write is only logged.
                if (!isSetOperationSuccessfull) {
                    LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Failed", "ErrorMessage","setCounterValueWithFaultTolerance: set counter value returned false indicating some problem with kvstore set. If retry goes beyond limits, switch off" +
                            "validate_rules_engine_state_on_startup flag in props file"));
                }
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "SearchName", "rules_engine_rt_search", "RulesEngineTask", "RealTimeSearch", "Status", "ValidationFailed", "ErrorMessage", "Messages matching the exit error condition pattern was found in Real Time search Job"));
                // Thrown out of the constructor, which ends this run so the engine is restarted.
                throw new InvalidSearchStateException(LogHelper.GenerateLogMessage(logMessageBuilder, "SearchName", "rules_engine_rt_search", "Status", "Failed", "ErrorMessage", "Messages matching the exit error condition pattern was found in Real Time search Job"));

            }
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "SearchName", "rules_engine_rt_search", "RulesEngineTask", "RealTimeSearch", "Status", "ValidationPassed"));

            //Validation passed, so reset the retry counter and remove any UI message
            resetKvStoreCounterAndDeleteUIMessage(splunkService, "rt_search_retry_counter", "max_re_restart_retry_count");
        } else {
            // when retry count > max retry count:
            // 1. We check if any exit condition message is present and matched in Splunk search job. If yes, then we alert the UI.
            // 2. If no, then we reset the retry count.
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Processing", "FunctionMessage", "JobSID", rulesEngineJobSid, "retry count:" +
                    currentRetryCount +
                    " crossed max limit:" +
                    max_itsi_rules_engine_retry_count +
                    " so we will NOT stop rules engine job"));
            // Over the limit, a match leaves the counter unchanged, so every later start with
            // matching messages posts the warning again until a clean start resets it.
            if (SplunkServiceUtils.didJobMessagesHaveMatchingPattern(realTimeSearchJob, jobErrorMsgPattern)) {
                CommonUtils.postMessageToUI(splunkService, "max_re_restart_retry_count", "The Rules Engine has exhausted restart limits due to unavailability of peer. " +
                        "The Rules Engine will miss all remaining data from the peer.", "warn", splunkApiRetryCount);
            } else {
                //No exit condition messages, so reset the retry count.
                resetKvStoreCounterAndDeleteUIMessage(splunkService, "rt_search_retry_counter", "max_re_restart_retry_count");
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Completed"));
    }

    private void resetKvStoreCounterAndDeleteUIMessage(Service splunkService, String counterName, String messageKey) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Processing", "FunctionMessage", "didJobHaveExitConditionMessages: Job did NOT have any exit condition messages and hence resetting retry counter"));
        // Uses the KV store client field rather than a parameter, so it must be called after
        // setup.
        boolean isSetOperationSuccessfull = CommonUtils.setCounterValueWithFaultTolerance(kvStoreService,"itsi_counter", counterName, 0 );
        if (!isSetOperationSuccessfull) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "ValidateRulesEngineState", "Status", "Failed", "ErrorMessage","setCounterValueWithFaultTolerance: set counter value returned false indicating some problem with kvstore set. If retry goes beyond limits, switch offvalidate_rules_engine_state_on_startup flag in props file"));
        }
        // The message is deleted even when the counter write failed.
        deleteMessageFromUIIfPresent(splunkService, messageKey);
    }

    private void deleteMessageFromUIIfPresent(Service service, String messageKey) {
        // Tries up to splunkApiRetryCount times; a missing message or any non-200 reply counts as
        // a failed attempt, and only an exception on the last attempt is logged.
        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                RequestMessage deleteRequest = new RequestMessage("DELETE");
                // Sends a DELETE to the messages endpoint named after the key used when the
                // warning was posted.
                ResponseMessage response = service.send("/services/messages/" + messageKey, deleteRequest);
                if (response != null && response.getStatus() == 200) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "deleteMessageFromUIIfPresent", "Status", "Completed"));
                    return;
                }
            } catch (Exception ex) {
                if (i == splunkApiRetryCount) {
                    LOGGER.warn(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "deleteMessageFromUIIfPresent", "Status", "Failed", "FunctionMessage", "MissedDeleteMessageFromUIIfPresent", "Name", messageKey));
                }
            }
        }
    }

    public void pushChunk(Chunk chunk) throws IOException {
        while (!chunk.isChunkReadingFinished()) {
            // Each pass takes at most numberOfEventsToPush rows from the chunk, and the loop ends
            // when the chunk reports that reading is finished.
            List<com.splunk.itsi.message.Event> events = CsvUtils.convertChunkBodyToEventList(chunk, numberOfEventsToPush);
            BulkEventMessage bulkEventMessage = new BulkEventMessage(events);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "StreamingSplunkSearchEvents", "Status", "Sent", "FunctionStep", "PushStreamChunkEventsToRouter", "ActorMsg", bulkEventMessage, "EventCount", events.size(), "ToActor", router));
            }
            // Sent without a sender, so the router cannot reply to this call.
            router.tell(bulkEventMessage, ActorRef.noSender());
        }
    }

    /**
     * Iterating through search results for restored events after search and send them to router
     *
     * @param inputEventsToRestore search results in the form as list of events - each event is map of field names to values
     */
    public void pushRestoredEvents(List<Map<String, String>> inputEventsToRestore) {
        // Sends each row that passes raw processing to the router as a backfilled EventMessage;
        // rows rejected by doRawProcessing are skipped and not counted.
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "PushRestoredEventsToRouter", "Status", "Started", "EventCount", inputEventsToRestore.size()));
        int processedEventCounter = 0;
        // One mapper is shared by every row in this call.
        ObjectMapper objectMapper = new ObjectMapper();
        for (Map<String, String> event : inputEventsToRestore) {
            // A copy is changed, so the caller's rows are left as they were.
            Map<String, String> mutableEvent = new HashMap<>(event);
            if (CsvUtils.doRawProcessing(null, mutableEvent.get("_raw"), objectMapper, mutableEvent)) {
                // push backfilled events then send to router. Filter out the _raw information from the event object,
                // otherwise we would be using more memory.
                mutableEvent.remove("_raw");
                // The true flag marks the event as backfilled, as opposed to one read from a live
                // chunk.
                EventMessage eventMessage = new EventMessage(new com.splunk.itsi.message.Event(mutableEvent), true);
                router.tell(eventMessage, ActorRef.noSender());
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "PushRestoredEventsToRouter", "Status", "EventBackfilled", "Status", "Sent", "EventId", event != null ? event.get("event_id") : null, "ProcessedEventCount", processedEventCounter, "ActorMsg", eventMessage, "ToActor", router));
                //Keep track of processed event count
                processedEventCounter += 1;
            }
        }

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "PushRestoredEventsToRouter", "Status", "Completed", "EventCount", inputEventsToRestore.size(), "ProcessedEventCount", processedEventCounter));
    }

    private String getPreviewCsvData(long timeout) throws Exception {
        // Waits preview_event_processing_time milliseconds, default 100, to give the router time
        // to process before asking.
        Thread.sleep(Long.valueOf(PropertyLoader.getProperty("preview_event_processing_time", 100)));
        // Asks the router for preview output; the reply is expected to be a String and is cast as
        // one.
        Future<Object> future = Patterns.ask(router, new PreviewResultMessage(), timeout);
        // Waits up to timeout milliseconds; no reply in time throws out of startStreaming.
        String csvData = (String) Await.result(future, Duration.create(timeout, TimeUnit.MILLISECONDS));
        return csvData;
    }

    /**
     * Restores the active group states of the last group_restore_lookback_time hours. When the
     * FETCH_ACTIVE_GROUPS_FROM_KV_STORE feature is enabled, the KV store search is used, limited by mod_time.
     *
     * @throws Exception
     */
    private void restoreGroupState() throws Exception {
        String groupInfoSearch;
        // Lookback in hours, default 24, used both as the search window and, with the KV store
        // search, as the modification time filter.
        int groupRestoreLookBackTime = PropertyLoader.getProperty("group_restore_lookback_time", 24);
        if (FeatureToggles.isFeatureDisabled(FeatureNames.FETCH_ACTIVE_GROUPS_FROM_KV_STORE)){
            groupInfoSearch = PropertyLoader.getProperty("active_group_info_search");
        } else {
            groupInfoSearch = PropertyLoader.getProperty("active_group_info_search_kv_store");
            // With the default of 24 the KV store search gains a filter keeping records whose
            // mod_time lies within the last 24 hours.
            groupInfoSearch = groupInfoSearch + " | where mod_time >= relative_time(now(), \"-" + groupRestoreLookBackTime + "h\")";
        }

        Map<String, Object> resultArgs = new HashMap<>();
        resultArgs.put("count", 0);

        try {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "FunctionStep", "RunRestoreGroupStateSearch", "Status", "Started", "SearchName", "groupInfoSearch", "GroupRestoreLookBackTime", groupRestoreLookBackTime,
                    "FunctionMessage", "Restoring episodes from itsi_grouped_alerts index."));
            // Runs in RESTORE_GROUPS stage, so each page is merged into groupsToRestore as it is
            // read, before this call returns.
            List<Map<String, String>> groupEvents = runBlockingSearchJob("groupInfoSearch", groupInfoSearch, "-" + groupRestoreLookBackTime + "h", "now", null, null,
                    "Active episode info search failed. The Rules Engine will start without restoring active episodes, if any.", resultArgs, BackfillStage.RESTORE_GROUPS, searchRetryCount, jobErrorMsgPattern);

            // Collects the groups to restore; they are handed to the router when the actor system is initialized.
            if (groupEvents != null && groupEvents.size() > 0) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "FunctionStep", "ProcessRestoreGroupStateSearchResults", "Status", "Started", "EventCount", groupEvents.size()));
                // Rows still in the returned list are merged into the same map, so groups gathered
                // page by page are kept.
                groupsToRestore = com.splunk.itsi.rule.engine.core.utils.CommonUtils.getRestorableGroupsFromEvents(groupEvents, groupsToRestore, policyParentGroupId);
                if (groupsToRestore != null) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "FunctionStep", "ProcessRestoreGroupStateSearchResults", "Status", "Completed", "RestoredGroupsCount", groupsToRestore.size()));
                }
            }

            //Catch up on the groups missed by the search above.
            restoreMissedGroupState(groupRestoreLookBackTime);

            if (groupEvents == null) {
                LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "Status", "NotFound", "FunctionMessage", "Cannot get group events due to search runs unsuccessfully."));
                return;
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "Status", "Failed", "RestoreGroupState", "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
            // Errors from the main restore search are rethrown, which stops preProcessing; the
            // follow-up missed group search swallows its own errors.
            throw e;
        }
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreGroupState", "Status", "Completed"));
    }

    /**
     * Run the KV store update group Info search.
     * This function restores any groups that are missed during the loading process.
     * Therefore all the try/catch are guarded and NOT break the normal execution
     */
    private void restoreMissedGroupState(int groupRestoreLookBackTime) {
        // Restores episodes updated since the last KV store update time, so groups changed after
        // the main restore search are also rebuilt; any error here is logged and ignored.
        Map<String, Object> resultArgs = new HashMap<>();
        resultArgs.put("count", 0);
        try {
            String lastGroupUpdateTimeSearch = PropertyLoader.getProperty("last_group_update_time_search");
            int eventProcessingTimeBuffer = PropertyLoader.getProperty("expected_event_processing_time_buffer", 60);

            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "FunctionStep", "RunRestoreMissedGroupStateSearch", "Status", "Started", "SearchName", "lastGroupUpdateTimeSearch", "GroupRestoreLookBackTime", groupRestoreLookBackTime,
                    "FunctionMessage", "Restoring episodes from itsi_grouped_alerts index."));
            // Its first row is expected to hold duration_since, which becomes the start of the
            // missed group window.
            List<Map<String, String>> lastGroupUpdateTime = runBlockingSearchJob("lastGroupUpdateTimeSearch", lastGroupUpdateTimeSearch, "-" + groupRestoreLookBackTime + "h",
                    "now", null, null, "Last group update time in KV store search failed. The Rules Engine will start without restoring missed episodes, if any.",
                    resultArgs, BackfillStage.GROUP_UPDATE_TIME, searchRetryCount, jobErrorMsgPattern);

            if (lastGroupUpdateTime != null && lastGroupUpdateTime.size() > 0) {
                String durationSinceLastGroupUpdateInKVStore = lastGroupUpdateTime.get(0).get("duration_since");
                if (!Strings.isNullOrEmpty(durationSinceLastGroupUpdateInKVStore)) {
                    // Example: "7200.5" gives 7200, and with an offset of 60 and a buffer of 60
                    // the missed group search starts at earliest time 7080.
                    long duration = Long.parseLong(durationSinceLastGroupUpdateInKVStore.split("\\.")[0]);
                    duration = duration - getRtOffset() - eventProcessingTimeBuffer;
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "FunctionStep", "durationSinceLastGroupUpdateInKVStore", "Status", "Completed", "DurationSinceLastGroupUpdateInKVStore", duration));
                    String missedGroupInfoSearch = PropertyLoader.getProperty("missed_group_info_search");
                    // Also runs in RESTORE_GROUPS stage, so its pages are merged into
                    // groupsToRestore with the same parent id map.
                    List<Map<String, String>> groupEvents = runBlockingSearchJob("missedGroupEvents", missedGroupInfoSearch, String.valueOf(duration), "now", null, null,
                            "Missed group update in KV store search failed. The Rules Engine will start without restoring missed episodes, if any.", resultArgs, BackfillStage.RESTORE_GROUPS,
                            searchRetryCount, jobErrorMsgPattern);

                    if (groupEvents != null && groupEvents.size() > 0) {
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "FunctionStep", "ProcessMissedRestoreGroupStateSearchResults", "Status", "Started", "EventCount", groupEvents.size()));
                        groupsToRestore = com.splunk.itsi.rule.engine.core.utils.CommonUtils.getRestorableGroupsFromEvents(groupEvents, groupsToRestore, policyParentGroupId);
                        if (groupsToRestore != null) {
                            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "FunctionStep", "ProcessMissedRestoreGroupStateSearchResults", "Status", "Completed", "RestoredGroupsCount", groupsToRestore.size()));
                        }
                    }
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "FunctionStep", "missedGroupEvents", "Status", "Completed"));
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "RestoreMissedGroupState", "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(e)));
        }
    }

    private void preProcessing() throws Exception {
        // Groups must be restored before lazyInit, because the router receives groupsToRestore
        // when it is created there.
        if (!isPreview) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "RulesEngineTask", "RestoreGroupState", "Status", "Started"));
            restoreGroupState();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "RulesEngineTask", "RestoreGroupState", "Status", "Completed"));
        }

        lazyInit(splunkduri, sessionKey, app, username);

        if (isPreview) {
            ObjectMapper objectMapper = new ObjectMapper();
            // The policy JSON from the search arguments is read straight into a Policy object;
            // malformed JSON throws from readValue.
            Policy policy = objectMapper.readValue(policyString, Policy.class);
            if (policy == null) {
                LOGGER.error(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "InitializePolicy", "Status", "Failed", "ErrorMessage", "Could not convert PolicyString=" + policyString + " to policy object."));
                throw new IllegalArgumentException("Invalid policy data, so failed to convert to policy object.");
            }
            // A missing key or title gets a random id with a preview prefix, so the router always
            // has both.
            if (policy.get_key() == null) {
                policy.set_key("PreviewId-" + UUID.randomUUID().toString());
            }
            if (policy.getTitle() == null) {
                policy.setTitle("PreviewTitle-" + UUID.randomUUID().toString());
            }
            // A disabled preview policy is turned on so the preview shows its effect.
            if (policy.getDisabled() == 1) {
                policy.setDisabled(0);
            }
            // The single preview policy is queued as NEW and is sent to the router by the first
            // pushPoliciesMessage call.
            policies.push(new PolicyMessage(PolicyState.NEW, policy));
        } else {
            // Outside preview this polls every 5 milliseconds until the fetch task queues at least
            // one message, which may also be an error that the next drain rethrows.
            while (policies.size() == 0) {
                Thread.sleep(5);
            }
        }
    }

    public void startStreaming() throws Exception {

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "PreProcessing", "Status", "Started"));
        // Restoration, actor creation and policy loading happen here before any chunk is read.
        preProcessing();

        // Timeout in milliseconds for each preview result request; outside preview it is not used.
        long timeout = 120000L;
        if (isPreview) {
            timeout = Long.valueOf(PropertyLoader.getProperty("preview_event_processing_time_out", 120000));
        }

        // Policies reach the router before backfilled events, so restored events are matched
        // against them.
        pushPoliciesMessage();

        //Backfill missed events before real-time processing starts; the latest time is moved forward by backfill_time_buffer seconds.
        if (!isPreview && !Boolean.parseBoolean(skipBackFillEventsForQueueMode)) {
            // Setting latestTime before the backfill lets it include events stamped up to
            // backfill_time_buffer seconds, default 3600, in the future.
            latestTime = "+" + PropertyLoader.getProperty("backfill_time_buffer", 3600) + "s";
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "RulesEngineTask", "EventBackfill", "Status", "Started"));
            setMissedEventsToBackfill();
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "RulesEngineTask", "EventBackfill", "Status", "Completed"));
        }

        boolean isSendDoneMessage = false;
        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "PreProcessing", "Status", "Completed"));

        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StreamingSplunkSearchEvents", "Status", "Starting"));
        // A stream that is already finished, or a set stop flag, skips the loop entirely.
        boolean isDone = chunkStreaming.isFinished() || CommonUtils.isStopRulesEngineFlag();

        if (!isDone && !isPreview) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "RulesEngineTask", "RealTimeSearch", "Status", "Running"));
        }

        // Kick off Queue-Actor
        if (isQueueMode) {
            LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StartStreaming in queue mode", "Status", "Started"));
            // The queue actor starts working on this request, as chunks carry no events in this
            // mode.
            eventProcessingActor.tell(new EventProcessingRequestMessage(), ActorRef.noSender());
        }
        // Each pass reads one chunk, drains new policies, forwards events, and in search mode
        // writes a reply chunk, until finished, stopped or interrupted.
        while (!Thread.currentThread().isInterrupted() && !isDone) {
            Chunk chunk = chunkStreaming.readExecuteChunk();
            // Policies fetched while streaming are forwarded between chunks, but not once the
            // stream has finished.
            if (!chunkStreaming.isFinished() && !policies.isEmpty()) {
                pushPoliciesMessage();
            }

            // Modular input and queue modes act on every pass, even without a chunk; search mode
            // acts only when a chunk was read.
            if (isModInput || isQueueMode || null != chunk) {
                if (null != chunk && chunk.getInputStream() != null) {
                    pushChunk(chunk);
                }
                // The done query is sent once, after the search stream finishes, so the router can
                // mark its last preview output.
                if (isPreview && chunkStreaming.isFinished() && !isSendDoneMessage) {
                    DoneMessage doneMessage = new DoneMessage("Is processing done?", false);
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StreamingSplunkSearchEvents", "Status", "Sent", "FunctionStep", "SendStatusMessageToRouter", "ActorMsg", doneMessage, "ToActor", router));
                    router.tell(doneMessage, ActorRef.noSender());
                    isSendDoneMessage = true;
                }

                String csvData = null;
                // Finished is recomputed after pushing, so the reply written below reflects the
                // latest stream state.
                isDone = chunkStreaming.isFinished() || CommonUtils.isStopRulesEngineFlag();
                if (isPreview) {
                    csvData = getPreviewCsvData(timeout);
                    boolean isPreviewDone = false;
                    // The sentinel means the router has no more output; it is cleared so that it
                    // is not written as CSV.
                    if (null != csvData && csvData.equals("ITSI-RULES-ENGINE-PREVIEW-DONE")) {
                        isPreviewDone = true;
                        csvData = null;
                    }
                    if (csvData != null)
                        LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StreamingSplunkSearchEvents.", "Status", "Started", "FunctionMessage", "Updating chunk with processed data length=" + csvData.length()));
                    // In preview the run ends only when both the stream and the router are done;
                    // for example a finished stream whose reply still has rows writes those rows
                    // with finished false and loops again.
                    isDone = isDone && isPreviewDone;
                }

                if (isDone) {
                    LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "FunctionName", "StreamingSplunkSearchEvents", "Status", "Stopped", "FunctionMessage", "Received finished signal from Splunk. Stopping Rules Engine components."));
                    // Async parts are torn down as soon as the run is done, before the final reply
                    // chunk is written.
                    teardownAsyncSystem();
                }
                if (!isModInput && !isQueueMode) {
                    // Search mode answers every chunk with metadata marking whether the run is
                    // finished; the body is CSV only in preview and null otherwise.
                    String metaData = "{\"finished\": " + isDone + "}";
                    chunkStreaming.writeChunk(metaData, csvData);
                }
            }
        }
    }

    /**
     * Compares two dot separated version strings.
     *
     * @param version1 the first version string to be compared.
     * @param version2 the second version string to be compared.
     * @return -1,0,1 if version1 is smaller than, equal to, or greater than version2, respectively.
     * <p>
     * Approach: Split both versions by ".".
     * Equivalent parts are compared as numbers; if either part is not a number, they are compared as strings.
     * If version1 has a higher number or string comparison is greater at any point, we return 1
     * If version1 has a lower number or string comparison is lesser at any point, we return -1
     * If all compared parts are equal and version1 has more parts than version2, we return 1
     * If all compared parts are equal and version1 has fewer parts than version2, we return -1
     * If all parts are equal and both have the same length, we return 0
     * If either version is null, we return 1
     */
    public static int compareVersions(String version1, String version2) {
        // A null side gives 1, so isMigrationPending treats a missing latest or installed version
        // as not pending.
        if (version1 == null || version2 == null) {
            //Returns 1 instead of throwing.
            LOGGER.error("Invalid versions provided for comparison. One of versions provided is null");
            return 1;
        }
        // Splitting on a literal dot means "1.2" gives two parts and "1.2.0" gives three.
        String[] version1Arr = version1.split("\\.");
        String[] version2Arr = version2.split("\\.");

        for (int i = 0; i < version1Arr.length; i++) {
            // Equal leading parts with extra parts on the left rank higher, so "1.2.0" against
            // "1.2" gives 1.
            if (i >= version2Arr.length) {
                return 1;
            }
            try {
                // If either part is not an integer, both parts fall back to string comparison.
                int v1 = Integer.parseInt(version1Arr[i]);
                int v2 = Integer.parseInt(version2Arr[i]);
                if (v1 > v2) {
                    return 1;
                } else if (v1 < v2) {
                    return -1;
                }
            } catch (NumberFormatException ne) {
                String v1Str = version1Arr[i];
                String v2Str = version2Arr[i];

                // String comparison is by character, so "2a" against "10" gives 1 because '2'
                // sorts after '1'.
                int res = v1Str.compareTo(v2Str);

                if (res == 0) {
                    continue;
                } else if (res > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
        // Equal leading parts with extra parts on the right give -1, for example "1.2" against
        // "1.2.1".
        if (version2Arr.length > version1Arr.length) {
            return -1;
        }

        return 0;
    }

}
