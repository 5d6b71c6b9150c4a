/*
 * Runs a Splunk search for recent events and sends each parsed result to an actor router. Two
 * triggers start a flush: the Timer calls run() at a fixed rate, and produce() queues request
 * objects and hands a flush to the consumer pool once more than one is waiting; scheduleMessage
 * feeds produce() from a scheduled executor. Each flush empties the queue, can stop the rules
 * engine when an indexing cluster is restarting, submits one search job, and checks it once a
 * second up to a limit. Finished jobs have their JSON results read page by page, parsed from _raw,
 * and sent to the router as EventMessages. Flushes run on the timer thread and on pool threads and
 * share the queue, the job map and the result arguments.
 */
package com.splunk.itsi.rule.engine.core;

import com.fasterxml.jackson.core.JsonFactory;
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
import com.splunk.itsi.rule.engine.types.MessageStatus;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.BatchIOService;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.HttpPoolExecutorService;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.ActorRef;

/**
 * Serves as the TimerTask that the constructor schedules on its own Timer, and as the
 * BatchIOService whose produce and consume feed the consumer pool.
 */
public class EventProcessingService extends TimerTask implements BatchIOService {
    /**
     * Holds queued request objects; only their count is used, to decide when to start a flush, and
     * every flush empties the queue.
     */
    private BlockingQueue<Object> itemsQueue;
    private Timer timer;
    private long flushPeriodMilliSeconds;
    private long batchSize;
    private String url;
    private Map<String, String> httpHeader;
    private String contentType;
    private int consumerCount;
    private ExecutorService consumerExecutors;
    private HttpPoolExecutorService httpPoolExecutorService;
    private ObjectMapper mapper;
    private String producerName;
    /**
     * How many times flush checks one job before it stops polling it; read once, default 15.
     */
    private final Integer searchJobStatusCheckLimit;
    /**
     * Submitted jobs keyed by search id; processJob removes a job once it sees it done, so only
     * jobs still running after the polling limit remain here.
     */
    private final Map<String, Job> searchJobs = new HashMap<>();
    private final ActorRef router;
    private final Map<String, String> metaData;
    /**
     * Results requested per page when reading a finished job; read once at construction, default
     * 200.
     */
    private final int SEARCH_RESULTS_PAGE_SIZE = PropertyLoader.getProperty("internal_search_page_size", 200);
    /**
     * Arguments passed to every page fetch; processEventSearchResults adds output_mode to them.
     * The double-brace initializer creates an anonymous HashMap subclass that holds a reference to
     * this instance.
     */
    private final Map<String, Object> resultArgs = new HashMap<String, Object>() {
        {
            put("time_format", "%s.%Q");
        }
    };
    private Service splunkdService;
    private String threadContextComponentName;
    private Integer scheduledEventProcessingRequestsCount = 0;
    private Integer eventProcessingScheduleFrequency;
    private Integer searchWindow;
    private Integer event_processing_latest_time;
    private Integer event_processing_earliest_time;
    private Integer numberOfEventsToPush = 100;
    private String jobErrorMsgPattern;
    private int searchRetryCount;
    private int searchRetryPeriod;
    private String allowPartialResults;
    private String eventsToProcessSearch;
    private boolean isValidateRulesEngineStateEnabled;
    private boolean runOnNoah;
    private ScheduledExecutorService scheduledExecutorService;
    private int schedulerExecutorServiceThreadPoolSize;

    private static final Logger LOGGER = LogManager.getLogger(EventProcessingService.class.getName());

    /**
     * The first timer run comes flushPeriodMilliSeconds after this call, then one per period. A
     * consumerCount of zero or less is ignored, and the field keeps its earlier value.
     */
    public EventProcessingService(Map<String, String> metaData, boolean runOnNoah, ActorRef router, int consumerCount, int flushPeriodMilliSeconds) throws Exception {
        timer = new Timer();
        // Delay and period are the same value, so 60000 gives flushes about 60 s, 120 s and so on
        // after construction; with fixed-rate scheduling, a flush that runs past its period makes
        // the later runs catch up.
        timer.scheduleAtFixedRate(this, flushPeriodMilliSeconds, flushPeriodMilliSeconds);
        itemsQueue = new LinkedBlockingDeque<>();
        if (consumerCount > 0) {
            this.consumerCount = consumerCount;
        }
        consumerExecutors = Executors.newFixedThreadPool(this.consumerCount);
        JsonFactory factory = new JsonFactory();
        mapper = new ObjectMapper(factory);
        // On JVM exit the pool stops taking new tasks and gets one second to finish running
        // flushes. shutdownNow in the finally block then interrupts whatever is still running,
        // whether the wait finished or not.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                consumerExecutors.shutdown();
                try {
                    if (!consumerExecutors.awaitTermination(1, TimeUnit.SECONDS)) {
                        LOGGER.error("Failed to terminate consumerExecutors");
                    }
                } catch (Exception ex) {
                    LOGGER.error(LogHelper.GenerateLogMessage("Status","Stopping","FunctionName","EventProcessingService::consumerExecutors::shutdown","ErrorMessage",ex.getMessage() , "StackTrace",Throwables.getStackTraceAsString(ex)));
                } finally {
                    consumerExecutors.shutdownNow();
                }
            }
        });
        // Log4j's ThreadContext is per thread, so this component tag is set only for the thread
        // running the constructor.
        threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, Boolean.valueOf(RulesEngineSearch.isPreview), Boolean.valueOf(RulesEngineSearch.isModInput), Boolean.valueOf(RulesEngineSearch.isQueueMode));
        ThreadContext.put("component", threadContextComponentName);
        searchJobStatusCheckLimit = PropertyLoader.getProperty("periodic_backfill_search_job_check_limit", 15);
        eventsToProcessSearch = PropertyLoader.getProperty("notable_events_search");
        numberOfEventsToPush = PropertyLoader.getProperty("chunk_processing_size", 100);
        // Comma-separated message fragments, passed with the retry count and period to
        // createSearchJobWithRetries.
        jobErrorMsgPattern = PropertyLoader.getProperty("exit_condition_messages_contain", "unable to distribute to the peer,might have returned partial results,search results might be incomplete,search results may be incomplete,unable to distribute to peer,search process did not exit cleanly,streamed search execute failed,failed to create a bundles setup with server");
        searchRetryCount = PropertyLoader.getProperty("search_retry_count", 3);
        searchRetryPeriod = PropertyLoader.getProperty("search_retryperiod_ms", 500);
        allowPartialResults = PropertyLoader.getProperty("allow_partial_results", "true");
        // When true, each flush first checks whether any indexing cluster is in a rolling restart
        // or upgrade; runOnNoah skips this check.
        isValidateRulesEngineStateEnabled = PropertyLoader.getProperty("validate_rules_engine_state_on_startup", false);
        this.runOnNoah = runOnNoah;
        schedulerExecutorServiceThreadPoolSize = PropertyLoader.getProperty("scheduler_thread_pool_size", 1);
        scheduledExecutorService = Executors.newScheduledThreadPool(schedulerExecutorServiceThreadPoolSize);
        this.metaData = metaData;
        // The connection values come from metaData under the keys splunkduri, session_key,
        // username and app.
        splunkdService = SplunkServiceUtils.getService(this.metaData.get("splunkduri"),
            this.metaData.get("session_key"),
            this.metaData.get("username"),
            this.metaData.get("app"));
        // The splunkd service and router are checked only after the timer, consumer pool and
        // scheduler have been created; of these only the timer has a thread yet, so a failed
        // check cancels it.
        if (splunkdService == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService","Status","Failed","ErrorMessage","SplunkdService is required to initialize EventProcessingActor"));
            timer.cancel();
            throw new IllegalArgumentException("Failed to initialize EventProcessingService because of invalid SplunkdService.");
        }
        if (router == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService","Status","Failed","ErrorMessage","EventRouter instance required to initialize EventProcessingActor"));
            timer.cancel();
            throw new IllegalArgumentException("Failed to initialize EventProcessingService because of invalid eventRouter.");
        }
        this.router = router;
    }

    /**
     * Produces a new EventProcessingRequestMessage every frequency milliseconds after an initial
     * delay in milliseconds, measured from the end of one run to the start of the next. If a run
     * throws, the executor cancels all later runs, which is why the body catches everything. A
     * null frequency throws here, when it is unboxed.
     */
    protected void scheduleMessage(Integer frequency, int delay) {
        this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                EventProcessingRequestMessage eventProcessingRequestMessage = new EventProcessingRequestMessage();
                produce(eventProcessingRequestMessage);
            } catch (Exception ex) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService::scheduleMessage","Status","Failed","ScheduleFrequency" ,frequency,"ErrorMessage" ,ex.getMessage() , "StackTrace",Throwables.getStackTraceAsString(ex)));
            }
        } , delay, frequency.intValue(), TimeUnit.MILLISECONDS);
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService::scheduleMessage","Status","Scheduled","ScheduleFrequency", frequency));
    }

    /**
     * Queues the item and starts a flush only when more than one item is waiting; a single item
     * waits for the next timer run. With an empty queue, the first call leaves size 1 and returns;
     * the second makes size 2 and calls consume, whose flush clears both.
     */
    public void produce(Object item) {
        // The deque has the default capacity of Integer.MAX_VALUE, so offer normally succeeds at
        // once; the loop retries every 10 ms until it does. An interrupt ends the wait through the
        // catch, and the item may then not be queued.
        try {
            while (!itemsQueue.offer(item, 10, TimeUnit.MILLISECONDS)) ;
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Waiting", "FunctionName", "EventProcessingService::produce", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
        if (itemsQueue.size() > 1) {
            consume();
        }
    }

    /**
     * Runs flush on a consumer pool thread; execute rejects the task once the shutdown hook has
     * shut the pool down.
     */
    public void consume() {
        consumerExecutors.execute(() -> {
            flush();
        });
    }

    /**
     * Timer entry point. Timer uses a single thread, so a long flush delays the runs after it: up
     * to searchJobStatusCheckLimit seconds of polling plus result processing.
     */
    @Override
    public void run() {
        flush();
    }

    /**
     * Function to submit event search job and retrieves its status
     */
    public void flush() {
        // Declared outside the try so the finally block can inspect it; it stays null if the
        // cluster check returns early or if submission throws.
        Job searchJob = null;
        try {
            // One search serves every request queued so far.
            itemsQueue.clear();
            // Performing a check to stop event backfill processing if any of indexing cluster is in rolling restart or upgrade
            if (isValidateRulesEngineStateEnabled && !runOnNoah) {

                // An exception from this check goes to the outer catch, and this flush submits no
                // search.
                boolean isClusterInRollingRestartOrUpgrade = CommonUtils.isAnyClusterInRollingRestartOrUpgrade(splunkdService);
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventProcessingService::flush", "FunctionStep", "isAnyClusterInRollingRestartOrUpgrade", "Status", isClusterInRollingRestartOrUpgrade));

                // If isClusterInRollingRestartOrUpgrade is set to true then stop the rules engine
                if (isClusterInRollingRestartOrUpgrade) {
                    // Post a message so that it is visible on UI
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "EventProcessingService::flush", "Status", "Failed", "ErrorMessage", "Indexing cluster is in rolling restart or upgrade. Aborting back fill and restarting rules engine."));
                    CommonUtils.postMessageToUI(splunkdService, "restart_rules_engine_rolling_restart", "The Rules Engine periodic backfill process has stopped and the Rules Engine will be restarted because the cluster is in the process of a rolling restart.", "warn", searchRetryCount);

                    // Stop the rules engine
                    CommonUtils.stopRulesEngine();
                    // searchJob is still null here, so no search is submitted and the finally
                    // block does nothing.
                    return;
                }
            }
            // A job flagged for an exit error condition is still returned and is tracked and
            // polled like any other.
            searchJob = submitEventSearchJob();
            searchJobs.put(searchJob.getSid(), searchJob);
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventProcessingService::flush", "FunctionStep", "SubmittedEventSearchJob", "Status", "Processing", "JobSID", searchJob.getSid()));
            // The job is checked at most searchJobStatusCheckLimit times (default 15), a second
            // apart. A job still running after the last check stays in searchJobs and is not
            // polled again by this method.
            for (int i = 0; i < searchJobStatusCheckLimit; i++) {
                boolean processed = processJob(searchJob);
                if (processed) {
                    break;
                }
                // The sleep also follows the last failed check, so with the default limit a job
                // that never finishes gets 15 status checks and holds this thread for about 15
                // extra seconds.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            // An interrupt during the sleep, such as one from shutdownNow, also lands here and
            // ends polling for this job.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService::flush", "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(e)));
        } finally {
            // Reached on every path; on the early return searchJob is null and the check
            // short-circuits.
            if (searchJob != null && searchJob.isFailed()) {
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","EventProcessingService::flush","Status","Failed"));
            }
        }
    }

    /**
     * Reads the window properties on every call, builds relative time bounds and submits the
     * configured search with retries. The defaults of 120 and 30 give earliest_time and
     * index_earliest of -120s, and latest_time and index_latest of -30s. The search then covers
     * events whose event time and index time both fall between two minutes and thirty seconds
     * before it runs.
     */
    public Job submitEventSearchJob() throws Exception {
        searchWindow = PropertyLoader.getProperty("event_processing_lookback_time", 90);
        event_processing_earliest_time = PropertyLoader.getProperty("event_processing_earliest_time", 120);
        event_processing_latest_time = PropertyLoader.getProperty("event_processing_latest_time", 30);
        final String searchName = "eventProcessing";
        final int earliestTimeInSec = event_processing_earliest_time;
        final int latestTimeInSec = event_processing_latest_time;
        final String earliestTime = "-" + earliestTimeInSec + "s";
        final String indexEarliestTime = earliestTime;
        final String latestTime = "-" + latestTimeInSec + "s";
        final String indexLatestTime = latestTime;
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "submitEventSearchJob", "Status", "Started"));
        Map<String, String> args = new HashMap<String, String>() {
            {
                // NORMAL mode returns the job before it finishes, which is why flush polls isDone.
                put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
                put("earliest_time", earliestTime);
                put("latest_time", latestTime);
                put("index_earliest", indexEarliestTime);
                put("index_latest", indexLatestTime);
                // The qualified this is needed because inside the anonymous map subclass, this
                // refers to the map.
                put("allow_partial_results", EventProcessingService.this.allowPartialResults);
            }
        };

        // Returns the job paired with a flag; true means the job ended with a message matching
        // jobErrorMsgPattern, as the warning below reports.
        Map.Entry<Job, Boolean> searchJobWithStatus = SplunkServiceUtils.createSearchJobWithRetries(this.splunkdService, searchName, this.eventsToProcessSearch, args, searchRetryCount, jobErrorMsgPattern, searchRetryPeriod);
        Job searchJob =  searchJobWithStatus.getKey();
        // The flagged job is still returned and its available results are processed; only the
        // warning and the UI message mark the possible gap in data.
        if (searchJobWithStatus.getValue()) {
            LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "submitEventSearchJob", "FunctionStep", "reactToJobValidation", "Status", "Failed", "SearchName", searchName, "FunctionMessage", "Job for searchName='" + searchName + "' finished with exit error condition message pattern matching."));
            CommonUtils.postMessageToUI(this.splunkdService,"max_search_retry_count", "The Rules Engine Periodic Backfill search has exhausted retry limits due to peer unavailability. The search will miss all remaining data from the peer.", "warn", searchRetryCount);
        }
        // The query text is rebuilt here only for the log; the search received the bounds through
        // args.
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "submitEventSearchJob", "Status", "Completed", "SearchQueryText", String.format("earliest=%s latest=%s _index_earliest=%s _index_latest=%s allow_partial_results=%s %s", earliestTime, latestTime, indexEarliestTime, indexLatestTime, this.allowPartialResults, this.eventsToProcessSearch), "JobSID", searchJob.getSid()));
        return searchJob;
    }

    /**
     * Checks the search job once. When it is done, processes its results (if it did not fail)
     * and removes it from the tracked jobs.
     * @param searchJob
     * @return true if the job has finished (completed or failed), false otherwise
     */
    private boolean processJob(Job searchJob) {
        // If isDone or isFailed throws, this stays PROCESSING, the finally block keeps the job,
        // and the method returns false so flush checks it again.
        MessageStatus jobStatus = MessageStatus.PROCESSING;
        try {
            if (!searchJob.isDone()) {
                // This warning is logged on every check that finds the job still running, not only
                // after the last check.
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName","handleEventSearchJobStatusCheckScheduleMessage","Status","Failed","SearchJobStatusCheckLimit" , searchJobStatusCheckLimit, "ErrorMessage" , "ExceededCheckLimit"));

                return false;
            } else if (searchJob.isFailed()) {
                jobStatus = MessageStatus.PROCESS_FAILED;
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","processJob","FunctionStep","EventSearchJobCompletedUnsuccessfully","Status","Failed","JobSID",searchJob.getSid(),"TTL" ,searchJob.getTtl(),"SearchDuration" ,searchJob.getRunDuration()));
            } else {
                jobStatus = MessageStatus.PROCESS_COMPLETED;
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","processJob","FunctionStep","EventSearchJobCompletedSuccessfully","Status","Processing","JobSID",searchJob.getSid(),"TTL" ,searchJob.getTtl(),"SearchDuration" ,searchJob.getRunDuration()));
                // The message id is a fixed string that appears only in processEventSearchResults'
                // log lines.
                processEventSearchResults(searchJob, "rando123");
            }
        } catch (Exception e) {
            // Failures while reading results reach this catch after jobStatus is already
            // PROCESS_COMPLETED. The job therefore still counts as finished and leaves searchJobs,
            // even if only part of its results reached the router.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","processJob","Status","Failed","ErrorMessage" ,Throwables.getStackTraceAsString(e)));
    } finally {
            // For finished jobs, this return inside finally sets the result and discards any
            // throwable still pending from the try.
            if (jobStatus == MessageStatus.PROCESS_COMPLETED || jobStatus == MessageStatus.PROCESS_FAILED) {
                searchJobs.remove(searchJob.getSid());
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","processJob","Status","Sent"));
                return true;
            }
        }
        return false;
    }

    /**
     * Streams every result of a finished job to the router; on any failure it logs how many
     * results were read, then rethrows.
     */
    private void processEventSearchResults(Job searchJob, String messageId) throws Exception {
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","processEventSearchResults","Status","Started","JobSID",searchJob.getSid(),"msgId",messageId,"ResultsCount" ,searchJob.getResultCount(),"EventCount" ,searchJob.getEventCount(),"output_mode","json"));
        int processedResultsCount = 0;
        try {
            // ResultsReaderJson below parses JSON, so every page is requested as JSON; the key is
            // written into the shared map on each call and stays set afterwards.
            this.resultArgs.put("output_mode", "json");
            // The paginator gets the job's result count and SEARCH_RESULTS_PAGE_SIZE; next()
            // yields one InputStream per page, in the order the loop reads them.
            Paginator<InputStream> splunkSearchPaginator = (Paginator) new PaginatorImplWithOffset(new SplunkSearchPageFetcher(searchJob, this.resultArgs), new PaginatorImplWithOffset.NumberOfEntries(searchJob.getResultCount()), new PaginatorImplWithOffset.PageSize(this.SEARCH_RESULTS_PAGE_SIZE));
            InputStream eventsResultsPageStream;
            Event nextEvent;
            // A single mapper is reused to parse _raw for every result of this job.
            ObjectMapper objectMapper = new ObjectMapper();

            //Fetch event search job results page by page
            while (splunkSearchPaginator.hasNext()) {
                eventsResultsPageStream = splunkSearchPaginator.next();
                ResultsReaderJson resultsReaderNormalSearch = new ResultsReaderJson(eventsResultsPageStream);
                //Process results one by one
                while ((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {
                    // Copied so parsed fields can be added and _raw removed without changing the
                    // reader's event.
                    Map<String, String> mutableEvent = new HashMap<String, String>(nextEvent);
                    // doRawProcessing gets the raw text, the mapper and the map to fill. Only
                    // results for which it returns true are forwarded; the rest are dropped
                    // without a log line.
                    if(CsvUtils.doRawProcessing(null, mutableEvent.get("_raw"), objectMapper, mutableEvent)) {
                        mutableEvent.remove("_raw");
                        EventMessage eventMessage = new EventMessage(new com.splunk.itsi.message.Event(mutableEvent), false);
                        // tell sends without waiting and with no sender, so the loop never blocks
                        // on routing and any reply has no sender to go to.
                        router.tell(eventMessage, ActorRef.noSender());
                    }
                    // Counts every result read, forwarded or not, so the completion log can show
                    // more results than were sent.
                    processedResultsCount++;
                }
            }

            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","processEventSearchResults","Status","Completed","JobSID",searchJob.getSid(),"msgId",messageId,"ResultsCount" ,searchJob.getResultCount(),"EventCount" ,searchJob.getEventCount(),"ProcessedResultsCount" , processedResultsCount));
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","processEventSearchResults","Status","Failed","JobSID",searchJob.getSid(),"msgId",messageId,"ResultsCount" ,searchJob.getResultCount(),"EventCount" ,searchJob.getEventCount(),"ProcessedResultsCount" , processedResultsCount, "ErrorMessage" ,Throwables.getStackTraceAsString(e)));
            // Rethrown so processJob logs the failure as well.
            throw e;
        }
    }
}
