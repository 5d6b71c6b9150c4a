/*
 * Runs a periodic backfill: a timed task submits a Splunk search for events, polls the job until
 * it finishes, then reads the results page by page and forwards each event whose raw payload
 * expands successfully to the event router actor. The constructor reads tuning values from
 * PropertyLoader, connects to splunkd using the metadata map and starts the schedule, so an
 * instance begins working as soon as it is built. Each run goes from
 * handleEventProcessingScheduleMessage to handleEventProcessingRequestMessage. That method may
 * check cluster state, calls submitEventSearchJob, then loops over processJob, which calls
 * processEventSearchResults once the job has succeeded. The same handlers also serve request and
 * schedule messages sent to the actor's mailbox, while timed runs call them on an executor thread;
 * both paths share the searchJobs map and resultArgs.
 */
package com.splunk.itsi.rule.engine.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.ResultsReaderJson;
import com.splunk.Service;
import com.splunk.itsi.commons.pagination.Paginator;
import com.splunk.itsi.commons.pagination.PaginatorImplWithOffset;
import com.splunk.itsi.event.management.sdk.SplunkSearchPageFetcher;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingRequestMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingResponseMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingScheduleMessage;
import com.splunk.itsi.rule.engine.types.MessageStatus;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

public class EventProcessingActor extends AbstractActor {

    /**
     * Named after the runtime class of this instance, and held per instance rather than as a
     * static.
     */
    private final Logger LOGGER = LogManager.getLogger(this);
    /**
     * Read once at construction; it caps how many one-second-spaced done checks a single run
     * makes.
     */
    private final Integer searchJobStatusCheckLimit;
    /**
     * Search jobs keyed by sid. A job is added right after submission and removed by processJob
     * once it is seen finished, so any entries left here are jobs still running when the check
     * limit ran out.
     */
    private final Map<String, Job> searchJobs = new HashMap<>();
    // Batch size (results page size) for reading searchResults
    private final int SEARCH_RESULTS_PAGE_SIZE = PropertyLoader.getProperty("internal_search_page_size", 200);
    private final ActorRef eventRouter;
    /**
     * Arguments for fetching result pages. time_format asks Splunk for event times as epoch
     * seconds with a subsecond part, and processEventSearchResults adds output_mode=json before
     * each read; the map is shared by every run.
     */
    private final Map<String, Object> resultArgs = new HashMap<String, Object>() {
        {
            put("time_format", "%s.%Q");
        }
    };
    /**
     * Connection settings; the constructor reads the splunkduri, session_key, username and app
     * keys from it.
     */
    private final Map<String, String> metaData;

    private Service splunkdService;
    private String threadContextComponentName;
    private String actorInstanceId;
    private Integer scheduledEventProcessingRequestsCount = 0;
    /**
     * Seconds between the end of one timed run and the start of the next, default 60.
     */
    private Integer eventProcessingScheduleFrequency;
    /**
     * Comma-separated phrases handed as one string to the search retry helper as exit-condition
     * patterns.
     */
    private String jobErrorMsgPattern;
    /**
     * Retry count for job creation, with searchRetryPeriod as the pause in milliseconds; the count
     * is also passed to postMessageToUI.
     */
    private int searchRetryCount;
    private int searchRetryPeriod;
    /**
     * Kept as a string because it goes straight into the job arguments and the logged query text.
     */
    private String allowPartialResults;
    /**
     * Query text taken from notable_events_search, with no default given here.
     */
    private String eventsToProcessSearch;
    /**
     * Together with runOnNoah, decides whether a run first checks for a rolling restart or
     * upgrade; the check runs only when this is true and runOnNoah is false.
     */
    private boolean isValidateRulesEngineStateEnabled;
    private boolean runOnNoah;

    /**
     * Owns the timer thread for the periodic run; it is created in the constructor and shut down
     * in postStop.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private int schedulerExecutorServiceThreadPoolSize;
    private int initialDelayForSchedulingSearch;

    /**
     * Reads every setting before connecting, then rejects a null splunkd service or a null router
     * with IllegalArgumentException, and only then starts the periodic run, so an actor that is
     * built successfully is already scheduled.
     */
    public EventProcessingActor(Map<String, String> metaData, boolean runOnNoah, ActorRef eventRouter) throws Exception {
        actorInstanceId = LogHelper.generateRandomId(4);
        threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(
                RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
        // ThreadContext is per thread, so this tags only logs written on the constructing thread;
        // the handlers set it again on their own threads.
        ThreadContext.put("component", threadContextComponentName);
        searchJobStatusCheckLimit = PropertyLoader.getProperty("periodic_backfill_search_job_check_limit", 15);
        eventsToProcessSearch = PropertyLoader.getProperty("notable_events_search");
        jobErrorMsgPattern = PropertyLoader.getProperty("exit_condition_messages_contain",
                "unable to distribute to the peer,might have returned partial results,search results might be incomplete,search results may be incomplete,unable to distribute to peer,search process did not exit cleanly,streamed search execute failed,failed to create a bundles setup with server");
        searchRetryCount = PropertyLoader.getProperty("search_retry_count", 3);
        searchRetryPeriod = PropertyLoader.getProperty("search_retryperiod_ms", 500);
        allowPartialResults = PropertyLoader.getProperty("allow_partial_results", "true");
        isValidateRulesEngineStateEnabled = PropertyLoader.getProperty(
                "validate_cluster_status_for_notable_events_search",
                false);
        eventProcessingScheduleFrequency = PropertyLoader.getProperty("event_processing_frequency", 60);
        this.runOnNoah = runOnNoah;
        schedulerExecutorServiceThreadPoolSize = PropertyLoader.getProperty("scheduler_thread_pool_size", 1);
        // Only one task is scheduled on this executor, and fixed-delay scheduling never overlaps
        // successive runs of that task.
        scheduledExecutorService = Executors.newScheduledThreadPool(schedulerExecutorServiceThreadPoolSize);
        this.metaData = metaData;
        // Built from the metadata; a null result is rejected just below.
        splunkdService = SplunkServiceUtils.getService(this.metaData.get("splunkduri"),
                this.metaData.get("session_key"), this.metaData.get("username"), this.metaData.get("app"));
        if (splunkdService == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "EventProcessingActorInitialization",
                    "Status", "Failed", "ErrorMessage", "SplunkdService is required to initialize EventProcessingActor"));
            throw new IllegalArgumentException("Failed to initialize actor because of invalid SplunkdService.");
        }
        if (eventRouter == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "EventProcessingActorInitialization",
                    "Status", "Failed", "ErrorMessage", "EventRouter instance required to initialize EventProcessingActor"));
            throw new IllegalArgumentException("Failed to initialize EventProcessingActorInitialization because of invalid eventRouter.");
        }
        this.eventRouter = eventRouter;
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "Initialized"));
        //Send EventProcessingScheduleMessage to trigger notable events search job
        EventProcessingScheduleMessage eventProcessingScheduleMessage = new EventProcessingScheduleMessage(actorInstanceId);
        // Delay 0 makes the first run start right away on an executor thread. The schedule message
        // is not sent to the mailbox; it is passed straight to the handler each time, and the same
        // message object is reused by every run.
        scheduleMessage(eventProcessingScheduleMessage, eventProcessingScheduleFrequency, 0);
    }

    /**
     * Captures the arguments in an anonymous Creator declared inside a static method, so the
     * Creator holds no outer actor instance and each create() builds a new actor.
     */
    public static Props props(final Map<String, String> metaData, final boolean runOnNoah, final ActorRef eventRouter) {
        return Props.create(EventProcessingActor.class, new Creator<EventProcessingActor>() {
            // Careful, the Creator should not have a reference
            // to the enclosing EventProcessingActor instance
            // Also it is illegal for two actors to share a same instance
            private static final long serialVersionUID = 1L;

            @Override
            public EventProcessingActor create() throws Exception {
                return new EventProcessingActor(metaData, runOnNoah, eventRouter);
            }
        });
    }

    public String getActorInstanceId() {
        return actorInstanceId;
    }

    /**
     * Uses a fixed delay, so with a frequency of 60 and a run that takes 20 seconds, runs start 80
     * seconds apart. The task catches every Exception because a task that throws would cancel all
     * later runs of the schedule.
     */
    protected void scheduleMessage(final EventProcessingScheduleMessage message,final Integer frequency, final int delay) {
        this.scheduledExecutorService.scheduleWithFixedDelay(()->{
            try {
                // Set on every run because executor threads do not carry the constructor's
                // ThreadContext.
                ThreadContext.put("component", threadContextComponentName);
                handleEventProcessingScheduleMessage(message);
            }
            catch (Exception ex) {
                LOGGER.error(LogHelper.GenerateLogMessage("ActorName", "EventProcessingActor",
                        "aiId", actorInstanceId,
                        "FunctionName", "scheduleMessage",
                        "Status", "Failed",
                        "ScheduleFrequency", frequency,
                        "ActorMsg", message,
                        "ErrorMessage", ex.getMessage(),
                        "StackTrace", Throwables.getStackTraceAsString(ex)));
            }
        },delay, frequency, TimeUnit.SECONDS);
        LOGGER.info(LogHelper.GenerateLogMessage("ActorName", "EventProcessingActor",
                "aiId", actorInstanceId,
                "FunctionName", "scheduleMessage",
                "Status", "Scheduled",
                "ScheduleFrequency", frequency,
                "ActorMsg", message));
    }

    @Override
    public Receive createReceive() {
        // Actor messages may run on any dispatcher thread, so each branch sets the logging
        // component before handling.
        return receiveBuilder().match(EventProcessingRequestMessage.class, requestMessage -> {
            ThreadContext.put("component", threadContextComponentName);
            handleEventProcessingRequestMessage(requestMessage);
        }).match(EventProcessingScheduleMessage.class, scheduleMessage -> {
            ThreadContext.put("component", threadContextComponentName);
            handleEventProcessingScheduleMessage(scheduleMessage);
        }).matchAny(message -> {
            ThreadContext.put("component", threadContextComponentName);
            // unhandled passes the message to the actor system's unhandled path, and the warning
            // is logged as well.
            unhandled(message);
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "ActorMsg", message,
                    "Status", "Skipped",
                    "ErrorMessage", "Invalid message."));
        }).build();
    }

    /**
     * Runs one whole backfill pass synchronously. It blocks the calling thread for up to about
     * searchJobStatusCheckLimit seconds while polling, plus the time taken to read results.
     * Exceptions from the cluster check, the submission or the sleep end the pass as failed, while
     * errors from reading results are absorbed by processJob.
     */
    private void handleEventProcessingRequestMessage(EventProcessingRequestMessage message) {

        // Starts as PROCESSING and can only change to PROCESS_FAILED; this method logs it in the
        // finally block and does not send it to any actor.
        final EventProcessingResponseMessage eventProcessingResponseMsg = new EventProcessingResponseMessage(
                message.getMessageId(), MessageStatus.PROCESSING);

        try {
            if (isValidateRulesEngineStateEnabled && !runOnNoah) {
                boolean isClusterInRollingRestartOrUpgrade = CommonUtils.isAnyClusterInRollingRestartOrUpgrade(
                        splunkdService);
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "FunctionName", "handleEventProcessingRequestMessage",
                        "FunctionStep", "isAnyClusterInRollingRestartOrUpgrade",
                        "Status", isClusterInRollingRestartOrUpgrade));
                if (isClusterInRollingRestartOrUpgrade) {
                    LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "FunctionName", "handleEventProcessingRequestMessage",
                            "Status", "Failed", "msgId", message.getMessageId(),
                            "ErrorMessage", "Indexing cluster is in rolling restart or upgrade. Aborting event " +
                                    "processing and restarting rules engine."));
                    // Marked failed before returning so that the finally block logs it.
                    eventProcessingResponseMsg.setMessageStatus(MessageStatus.PROCESS_FAILED);
                    CommonUtils.postMessageToUI(
                            splunkdService,
                            "restart_rules_engine_rolling_restart",
                            "The Rules Engine periodic backfill process has stopped and the Rules Engine " +
                                    "will be restarted because the cluster is in the process of a rolling restart.",
                            "warn",
                            searchRetryCount);
                    // The return after stopRulesEngine skips the search for this pass; the finally
                    // block still runs.
                    CommonUtils.stopRulesEngine();
                    return;
                }
            }
            // Returns once the job is created, and the job may still be running.
            Job searchJob = submitEventSearchJob(message);
            searchJobs.put(searchJob.getSid(), searchJob);

            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "handleEventProcessingRequestMessage",
                    "FunctionStep", "SubmittedEventSearchJob",
                    "Status", "Processing",
                    "JobSID", searchJob.getSid(),
                    "msgId", message.getMessageId()));

            // Each pass checks the job state once, a second after the last one, and processJob
            // returns true only when the job has finished, whether it failed or succeeded. If the
            // job is still running after searchJobStatusCheckLimit checks (default 15), the method
            // returns without reading its results and the job stays in searchJobs.
            for (int i = 0; i < searchJobStatusCheckLimit; i++) {
                // processJob catches its own failures; if isDone itself throws, it returns false
                // and the loop tries the next check.
                boolean processed = processJob(searchJob);
                if (processed) {
                    return;
                }
                // An interrupt here, such as postStop calling shutdownNow during a timed run,
                // raises InterruptedException, which the catch below turns into PROCESS_FAILED.
                Thread.sleep(1000);
            }
        }
        catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "handleEventProcessingRequestMessage",
                    "Status", "Failed",
                    "msgId", message.getMessageId(),
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            eventProcessingResponseMsg.setMessageStatus(MessageStatus.PROCESS_FAILED);
        }
        finally {
            // On success, or when the job outlives the check limit, the status is still
            // PROCESSING, so nothing is logged here.
            if (eventProcessingResponseMsg.getMessageStatus() == MessageStatus.PROCESS_FAILED) {
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "FunctionName", "handleEventProcessingRequestMessage",
                        "Status", "Sent",
                        "ActorMsg", eventProcessingResponseMsg,
                        "FromActor", getSelf()));
            }
        }
    }

    /**
     * Builds a fresh request message and runs it on the current thread, so the Sent log below is
     * written only after the whole pass returns. The request handler catches Exception inside its
     * own try block, so this catch sees failures from building the request message or from code
     * outside that try.
     */
    private void handleEventProcessingScheduleMessage(EventProcessingScheduleMessage message) {
        try {
            EventProcessingRequestMessage eventProcessingRequestMessage = new EventProcessingRequestMessage();
            handleEventProcessingRequestMessage(eventProcessingRequestMessage);
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "handleEventProcessingScheduleMessage",
                    "Status", "Sent",
                    "scheduledEventProcessingRequestsCount", scheduledEventProcessingRequestsCount,
                    "RequestMsgId", message.getMessageId(),
                    "ActorMsg", eventProcessingRequestMessage));
        }
        catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "handleEventProcessingScheduleMessage",
                    "Status", "Failed",
                    "scheduledEventProcessingRequestsCount", scheduledEventProcessingRequestsCount,
                    "RequestMsgId", message.getMessageId(),
                    "ErrorMessage", Throwables.getStackTraceAsString(ex)));
        }
    }

    /*
     Submits event search job
     */
    public Job submitEventSearchJob(EventProcessingRequestMessage message) throws Exception {
        // Fixed name passed to the retry helper and used in the logs.
        String searchName = "eventProcessing";
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                "FunctionName", "submitEventSearchJob",
                "Status", "Started",
                "ActorMsg", message));

        // NORMAL execution creates an asynchronous job, which is why the caller polls isDone
        // instead of reading results at once.
        Map<String, String> args = new HashMap<String, String>() {
            {
                put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
                put("allow_partial_results", allowPartialResults);
            }
        };

        // create job
        Map.Entry<Job, Boolean> searchJobWithStatus = SplunkServiceUtils.createSearchJobWithRetries(splunkdService, searchName,
                eventsToProcessSearch, args, searchRetryCount, jobErrorMsgPattern, searchRetryPeriod);

        // retrieve job
        Job searchJob = searchJobWithStatus.getKey();

        // True means the job ended matching the exit-condition patterns despite the retries. The
        // job is still returned and its results are still read, and a warning is posted to the UI
        // that peer data will be missed.
        if (searchJobWithStatus.getValue()) {
            LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "submitEventSearchJob",
                    "FunctionStep", "reactToJobValidation",
                    "Status", "Failed",
                    "SearchName", searchName,
                    "FunctionMessage", "Job for searchName='" + searchName + "'" +
                            " finished with exit error condition message pattern matching."));
            CommonUtils.postMessageToUI(splunkdService,
                    "max_search_retry_count",
                    "The Rules Engine Periodic Backfill search has exhausted retry limits due to peer unavailability. The search will miss all remaining data from the peer.",
                    "warn",
                    searchRetryCount);
        }

        // SearchQueryText puts the partial-results setting in front of the query only for logging;
        // the job receives that setting as an argument.
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                "FunctionName", "submitEventSearchJob",
                "Status", "Completed",
                "ActorMsg", message,
                "SearchQueryText", String.format("allow_partial_results=%s %s", allowPartialResults,
                        eventsToProcessSearch),
                "JobSID", searchJob.getSid(),
                "ActorMsg", message));

        return searchJob;
    }


    /**
     * Checks the job once and reports whether it is finished. A job that is not done yet gives
     * false and stays tracked. A failed job is only logged, and a successful one has its results
     * read before true is returned. Because the finally block returns, no exception ever leaves
     * this method.
     */
    private boolean processJob(final Job searchJob){
        MessageStatus jobStatus = MessageStatus.PROCESSING;
        try {
            if (!searchJob.isDone()) {
                LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "FunctionName", "handleEventSearchJobStatusCheckScheduleMessage",
                        "Status", "Failed",
                        "SearchJobStatusCheckLimit", searchJobStatusCheckLimit,
                        "ErrorMessage", "ExceededCheckLimit"));
                return false;
            }
            else {
                if (searchJob.isFailed()) {
                    jobStatus = MessageStatus.PROCESS_FAILED;
                    LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "FunctionName", "handleEventSearchJobStatusCheckScheduleMessage",
                            "FunctionStep", "EventSearchJobCompletedUnsuccessfully",
                            "Status", "Failed",
                            "JobSID", searchJob.getSid(),
                            "TTL", searchJob.getTtl(),
                            "SearchDuration", searchJob.getRunDuration()));
                }
                else {
                    // Set before results are read, so an error while reading still counts as
                    // finished: the job is removed and true is returned, which ends the polling.
                    jobStatus = MessageStatus.PROCESS_COMPLETED;
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "FunctionName", "handleEventSearchJobStatusCheckScheduleMessage",
                            "FunctionStep", "EventSearchJobCompletedSuccessfully",
                            "Status", "Processing",
                            "JobSID", searchJob.getSid(),
                            "TTL", searchJob.getTtl(),
                            "SearchDuration", searchJob.getRunDuration()));

                    // The fixed messageId string is used only in the log lines for the results.
                    processEventSearchResults(searchJob, "rando123");
                }
            }
        }
        catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "handleEventSearchJobStatusCheckScheduleMessage",
                    "Status", "Failed",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));

        }
        finally {
            // A job that is not done, or whose isDone call threw, still has PROCESSING here and
            // keeps its searchJobs entry.
            if (jobStatus == MessageStatus.PROCESS_COMPLETED || jobStatus == MessageStatus.PROCESS_FAILED) {
                searchJobs.remove(searchJob.getSid());
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                        "FunctionName", "handleEventSearchJobStatusCheckScheduleMessage",
                        "Status", "Sent",
                        "FromActor", getSelf()));
                return true;
            }
            return false;
        }
    }

    /**
     * Reads every result of a finished job in pages and forwards each qualifying event to the
     * router as its own message. Any exception is logged with the count reached so far and
     * rethrown to processJob.
     */
    private void processEventSearchResults(Job searchJob, String messageId) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                "FunctionName", "processEventSearchResults",
                "Status", "Started",
                "JobSID", searchJob.getSid(),
                "msgId", messageId,
                "ResultsCount", searchJob.getResultCount(),
                "EventCount", searchJob.getEventCount(),
                "output_mode", "json"));
        int processedResultsCount = 0;
        try {
            // Writes into the shared resultArgs on every call; putting the same value again leaves
            // the map unchanged.
            resultArgs.put("output_mode", "json");
            // The paginator gets the job's total result count and the page size; for 450 results
            // at the default size of 200, ceil(450/200) = 3 pages are needed.
            Paginator<InputStream> splunkSearchPaginator = new PaginatorImplWithOffset(
                    new SplunkSearchPageFetcher(searchJob, resultArgs),
                    new PaginatorImplWithOffset.NumberOfEntries(searchJob.getResultCount()),
                    new PaginatorImplWithOffset.PageSize(SEARCH_RESULTS_PAGE_SIZE)
            );
            // One mapper is reused for every event in this call.
            ObjectMapper objectMapper = new ObjectMapper();
            while (splunkSearchPaginator.hasNext()) {
                InputStream eventsResultsPageStream = splunkSearchPaginator.next();
                ResultsReaderJson resultsReaderNormalSearch = new ResultsReaderJson(eventsResultsPageStream);
                Event nextEvent;
                while ((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {
                    // Copied so that doRawProcessing and the _raw removal change a separate map,
                    // not the one the reader returned.
                    final Map<String, String> mutableEvent = new HashMap<>(nextEvent);
                    // Only events for which doRawProcessing returns true are forwarded; the others
                    // are dropped here without a log line.
                    if (CsvUtils.doRawProcessing(null, mutableEvent.get("_raw"), objectMapper, mutableEvent)) {
                        // The raw payload has been expanded into the event fields, so it is not forwarded
                        mutableEvent.remove("_raw");
                        EventMessage eventMessage = new EventMessage(new com.splunk.itsi.message.Event(mutableEvent), false);
                        // With noSender, the router has no actor to reply to.
                        eventRouter.tell(eventMessage, ActorRef.noSender());
                    }
                    // Counts every event read, forwarded or not, so ProcessedResultsCount can
                    // exceed the number of events forwarded.
                    processedResultsCount++;
                }
                // Each page stream is closed once its events are read, before the next page is
                // fetched.
                eventsResultsPageStream.close();
            }

            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "processEventSearchResults",
                    "Status", "Completed",
                    "JobSID", searchJob.getSid(),
                    "msgId", messageId,
                    "ResultsCount", searchJob.getResultCount(),
                    "EventCount", searchJob.getEventCount(),
                    "ProcessedResultsCount", processedResultsCount));

        }
        catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                    "FunctionName", "processEventSearchResults",
                    "Status", "Failed",
                    "JobSID", searchJob.getSid(),
                    "msgId", messageId,
                    "ResultsCount", searchJob.getResultCount(),
                    "EventCount", searchJob.getEventCount(),
                    "ProcessedResultsCount", processedResultsCount,
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            throw e;
        }
    }

    @Override
    public void postStop() throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "Stopped"));
        // shutdownNow cancels further timed runs and interrupts one that is in progress.
        scheduledExecutorService.shutdownNow();
        super.postStop();
    }
}
