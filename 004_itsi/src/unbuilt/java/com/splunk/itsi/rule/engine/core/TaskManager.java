/*
 * Runs a chunked streaming search command that feeds search results and policies into an Akka
 * router of rule-engine actors. The constructor reads the opening handshake, pulls connection
 * details and the preview flag out of its metadata through setup, then replies. Then
 * startStreaming restores group state, creates the policy deque, scheduler and actor system in
 * lazyInit, pushes the first policies and backfills missed events. Then it loops reading chunks,
 * sending events to the router and writing a reply chunk each time. The policies deque is shared
 * with a scheduled policy fetch task that fills it while this class drains it.
 */
package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.message.BulkEventMessage;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.ExceptionMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PreviewResult;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.Chunk;
import com.splunk.itsi.search.chunk.ChunkSearch;
import com.splunk.itsi.search.chunk.SearchType;
import com.splunk.itsi.search.chunk.Streaming;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Handles the rule engine workflow.
 * Handle hand shake to fetch and send info
 * Push all the message events to actor router
 * Async policy fetch task
 */
public class TaskManager {
    private static final Logger LOGGER = LogManager.getLogger(TaskManager.class.getName());

    // Queue holding policy messages fetched from policy fetcher. This queue is also accessed by policy fetch task
    private ConcurrentLinkedDeque<Object> policies;

    private PolicyManager policyManager;
    private Boolean isNewPolicies = false;
    private MetaDataMessage metaData;

    /**
     * Built as a ChunkSearch, which the constructor casts back to in order to read the handshake
     * metadata.
     */
    private Streaming chunkStreaming;
    private ActorSystem actorSystem;
    /**
     * Single entry point for all actor traffic: policy messages, modular input ids, bulk and
     * restored events, done messages and preview result requests all go to it.
     */
    private ActorRef router;

    private long chunkNumber;

    private Scheduler scheduler;
    private ScheduledFuture pulseScheduledTask;
    private PulseManager pulseManager;
    // Default pulse time
    private int pulsePeriod;
    /**
     * Snapshot of pulsePeriod taken at the start of each policy drain, so a change made while
     * draining can be detected afterwards.
     */
    private int previousPulsePeriod;

    private ScheduledFuture policyFetchTask;
    /**
     * Set by setup from the preview search argument, before the handshake reply is sent, and read
     * throughout to skip scheduling, group restore and backfill.
     */
    private boolean isPreview;

    private String splunkduri;
    private String app;
    private String username;
    private String sessionKey;

    /**
     * Raw policy JSON from the search arguments, set only in preview and parsed in preProcessing.
     */
    private String policyString;

    Service service;
    
    /**
     * Filled by restoreGroupState (and by batch flushes inside transformToEventObjectsThenProcess)
     * before lazyInit, because initializeActorSystem hands it to the non-preview router; stays
     * null if nothing was restored.
     */
    Map<String, GroupInfo> groupsToRestore;
    
    List<Map<String, String>> eventsToRestore;
    
    /**
     * Epoch-seconds string from the lookback search; stays null unless that search returns exactly
     * one row.
     */
    private String lastGroupedEventTime;
    
    /**
     * Maximum rows per BulkEventMessage in pushChunk.
     */
    private Integer numberOfEventsToPush;
    
    /**
     * True once the backfill window starts at lastGroupedEventTime instead of the lookback hours;
     * while set, the final row of every backfill batch is held back, as traced in
     * transformToEventObjectsThenProcess.
     */
    private boolean earliestTimeChanged = false;

    /**
     * Constructor.
     * Initialize chunkStreaming and complete the hand shake
     *
     * @param in input stream
     * @param out output stream
     * @throws Exception
     */
    public TaskManager(InputStream in, OutputStream out) throws Exception {

        chunkNumber = 0;
        pulsePeriod = 0;
        previousPulsePeriod = 0;

        chunkStreaming = new ChunkSearch(in, out);
        // Chunk processing size. Defaults to 100
        numberOfEventsToPush = PropertyLoader.getProperty("chunk_processing_size",100);

        // Chunk work flow
        try {
            // Nothing asynchronous exists yet, so a failed initial read is simply logged and
            // rethrown.
            chunkStreaming.startHandShake();
        } catch(IOException e) {
            LOGGER.error("Failed to read get info, failed.", e);
            throw e;
        }

        try {
            // Must run before completeHandShake, because it sets isPreview, which picks the reply
            // type below.
            setup(((ChunkSearch) chunkStreaming).getMetaData());
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            teardownAsyncSystem();
            throw e;
        }

        try {

            // For events search
            if (isPreview) {
                // Preview replies with the EVENTS search type; every other search replies with
                // null.
                chunkStreaming.completeHandShake(SearchType.EVENTS.toString());
            } else {
                // For all normal searches
                chunkStreaming.completeHandShake(null);
            }
        } catch(IOException e) {
            LOGGER.error("Failed to send get info acknowledge message.", e);
            teardownAsyncSystem();
            throw e;
        }
    }


    /**
     * Runs a blocking search job and processes its results.
     * @throws IOException
     */
    
    private List<Map<String,String>> runBlockingSearchJob(String search, String earliestTime, String latestTime, String loggerErrorMsg,Map<String, Object> resultArgs, boolean forEvents) throws IOException {
    	// Runs a search in blocking mode over [earliestTime, latestTime] and parses its results.
    	// resultArgs, when given, goes to getResults. It returns null when the job failed or is
    	// not done, and callers treat null as no results.
    	Map<String, String> args = new HashMap<String, String>();
    	args.put("exec_mode", JobArgs.ExecutionMode.BLOCKING.toString());
    	args.put("earliest_time", earliestTime);
    	args.put("latest_time", latestTime);
    	// With blocking exec mode the create call returns once the job has finished, so the status
    	// checks below inspect a completed job.
    	Job job = service.getJobs().create(search,args);
    	if(job.isFailed()){
    		LOGGER.error("blocking search job for backfill failed: " + loggerErrorMsg);
    	} else if (job.isDone()) {
    		if(resultArgs ==null){
    			return transformToEventObjectsThenProcess(job.getResults(),forEvents);
    		}
			return transformToEventObjectsThenProcess(job.getResults(resultArgs),forEvents);
    	}
    	return null;
    }
    
    /**
     * Finds the newest itsi_last_event_time in the group index over the lookback window; stats
     * latest gives at most one row. Errors are only logged, so startup continues with
     * lastGroupedEventTime left null.
     */
    private void getBackFillLookbackTime() throws IOException {
    	String backfillLookbackTimeSearch = "search `itsi_event_management_group_index` | stats latest(itsi_last_event_time) AS itsi_last_event_time";
    	LOGGER.info("Getting timestamp of last recently grouped event in itsi_grouped_alerts index");
    	int groupRestoreLookBackTime = PropertyLoader.getProperty("group_restore_lookback_time", 24);
        // With the default of 24 this gives "-24h", a relative earliest time.
        String earliestTime = "-" + Integer.toString(groupRestoreLookBackTime) + "h";
        try{
        	// A single row never reaches the backfill batch limit, so no flushing happens in the
        	// transform for this call.
        	List<Map<String, String>> timeEvents = runBlockingSearchJob(backfillLookbackTimeSearch, earliestTime, "now","Last recently grouped event timestamp search failed.",null,true);
        	if(timeEvents != null && timeEvents.size() == 1) {
        		lastGroupedEventTime =  timeEvents.get(0).get("itsi_last_event_time");
            }
        }catch(Exception e){
        	LOGGER.error("get of backfill lookback time failed because of the following error:" + e);
        }
    }
    
    /**
     * Runs the configured backfill search and pushes the resulting events to the router as
     * restored events; preview pushes nothing. Failures are logged and swallowed.
     */
    private void getBackfillEvents() throws IOException{
    	
    	// Getting input for backfill search
        String eventsToRestoreSearch = PropertyLoader.getProperty("backfill_events_search");
        LOGGER.info("Getting skipped events from itsi_tracked_alerts index.");
        
        int groupRestoreLookBackTime = PropertyLoader.getProperty("group_restore_lookback_time", 24);
        String earliestTime = "-" + Integer.toString(groupRestoreLookBackTime) + "h";   // get past 24 hours alerts
        
        // Start of the lookback window in epoch seconds. For example, now at 1,000,000 s with 24
        // hours gives 1,000,000 - 86,400 = 913,600.
        double lookBackTimeSeconds = (double)(System.currentTimeMillis() / 1000 - groupRestoreLookBackTime * 3600);
        
        boolean earliestTimeChanged = false;
        // The last grouped time replaces the relative window only when it falls inside it. For
        // example, 950000.5 compared with 913,600 gives a result above zero, so the search starts
        // at "950000.5"; a time older than 913,600 keeps "-24h".
        if((lastGroupedEventTime != null) && Double.compare(lookBackTimeSeconds, Double.parseDouble(lastGroupedEventTime)) <= 0 ){
        	earliestTime = lastGroupedEventTime;
            this.earliestTimeChanged = true;
        }
        
        Map<String, Object> resultArgs = new HashMap<String, Object>();
        // count 0 asks for all results rather than a page. The time format is set alongside it for
        // the returned _time values.
        resultArgs.put("time_format", "%s." + "%Q");
        resultArgs.put("count", 0);
        
        try{
        	eventsToRestore = runBlockingSearchJob(eventsToRestoreSearch,earliestTime,"now","Backfill missed events search failed, hence RulesEngine will start without looking for missed events",resultArgs, true);
        	// Drops the last row left over after batching while the window start was moved.
        	// Combined with the carry-over in the transform, the final row of the whole result set
        	// is never pushed. For example, with 450 rows and a limit of 200, rows 1–199 and
        	// 200–398 are pushed in batches and 399–449 here.
        	if (eventsToRestore!=null && eventsToRestore.size() > 0 && this.earliestTimeChanged){
        		eventsToRestore.remove(eventsToRestore.size()-1);
        	}
        	// Preview never sends restored events to the router.
        	if(eventsToRestore != null && eventsToRestore.size()!=0 && !isPreview){
        		pushRestoredEvents(eventsToRestore);
        	}
        }catch(Exception e) {
        	LOGGER.error("Restore of backfill events failed because of the following error:" + e);
        }
    }
    
    
    
    /**
     * The lookback time must be fetched first, because getBackfillEvents reads
     * lastGroupedEventTime to choose its window start.
     */
    private void setMissedEventsToBackfill() throws IOException{
    	LOGGER.info("Fetching missed events to backfill");
    	getBackFillLookbackTime();
    	getBackfillEvents();
    }
    
    /**
     * Streams XML results into a list and flushes it whenever it reaches maximum_backfill_limit
     * (default 200). For events, a flush pushes the batch to the router; for group rows it merges
     * them into groupsToRestore. Only the rows after the last flush are returned. A read error is
     * logged, and the rows collected so far are still returned.
     */
    private List<Map<String, String>> transformToEventObjectsThenProcess(InputStream eventsContent, boolean forEvents) throws IOException {
    	List<Map<String, String>> events = new ArrayList<Map<String,String>>();
    	int backfillMaxLimit = PropertyLoader.getProperty("maximum_backfill_limit",200);
    	ResultsReaderXml resultsReaderNormalSearch = null;
    	try{
    		resultsReaderNormalSearch = new ResultsReaderXml(eventsContent);
    		Event nextEvent;
			Map<String,String> lastEvent = null;
			while((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {
    			events.add(nextEvent);
				if(events.size() >= backfillMaxLimit) {
					LOGGER.info("Reached Backfill Limit -- Processing events before continuing");
					if(forEvents){
						// While earliestTimeChanged is set, the newest row is taken out before the
						// push and put back as the first row of the next batch. So with a limit of
						// 200, rows 1–199 are pushed and row 200 starts the next list.
						if(earliestTimeChanged) {
							lastEvent = events.get(events.size()-1);
							events.remove(events.size()-1);
						}
						if(!isPreview){
							pushRestoredEvents(events);
							events.clear();
							if(earliestTimeChanged && lastEvent != null){
								events.add(lastEvent);
							}
						}
					} else {
						// Group path used by restoreGroupState: each full batch is turned into
						// group infos and merged, with putAll letting later batches overwrite
						// earlier entries for the same key.
						LOGGER.info("Number of Group Events to Process for restoration: " + events.size());
						if (groupsToRestore == null) {
							groupsToRestore = CommonUtils.getRestorableGroupsFromEvents(events);
						} else {
							groupsToRestore.putAll(CommonUtils.getRestorableGroupsFromEvents(events));
						}
						events.clear();
					}
				}
			}
    	} catch(Exception e) {
    		// The exception is not rethrown, so callers cannot tell a partial read from a complete
    		// one.
    		LOGGER.error("Failed to process backfill search results");
    	} finally {
    		// Nested finally closes the raw stream even if closing the reader throws.
    		try {
    			if (resultsReaderNormalSearch != null) {
    				resultsReaderNormalSearch.close();
    			}
    		} finally {
    			eventsContent.close();
    		}
    	}
    	return events;
    }
    
    /**
     * Lazy init policies, metadata, pulse manager, policy manager and actor system router.
     * @params splunkduri, sessionKey, app, user
     */
    private void lazyInit(String splunkduri, String sessionKey, String app, String user) throws Exception {

        // The deque has to exist before the policy manager and fetch task are created, since both
        // sides share this instance.
        policies = new ConcurrentLinkedDeque<Object>();

        if (!isPreview) {
            policyManager = PolicyManager.getInstance(policies, splunkduri, sessionKey, "SA-ITOA" ,"nobody");
            scheduler = new Scheduler();
            // Scheduled with no initial delay, so the first fetch starts at once; preProcessing
            // then spins until it has queued something.
            createPolicyFetchTask();
        }

        metaData = new MetaDataMessage(splunkduri, sessionKey, app, user);
        // Runs after restoreGroupState in preProcessing, so the router is built with any restored
        // groups.
        initializeActorSystem(metaData, isPreview);

        // Created with the router, but only scheduled later, once a non-zero pulse period appears.
        pulseManager = new PulseManager(router);
    }

    private void incrementChunkNumber(int increment) {
        try {
            chunkNumber += increment;
        } catch (ArrayIndexOutOfBoundsException exception) {
            chunkNumber = 0;
        }
    }

    /**
     * Updates pulse period based on the modular inputs specified in the policy
     * @param policyMessage
     */
    private void updatePulsePeriod(PolicyMessage policyMessage) {
        // Skip missing or deleted policies
        if (null == policyMessage || policyMessage.getPolicyState() == PolicyState.DELETED) {
            return;
        }

        // Only time-based policies affect the pulse; the rest return above without changing it.
        Policy policy = policyMessage.getData();
        if (null == policy || !DecisionEngine.isPolicyTimeBased(policy)) {
            return;
        }

        ArrayList<Integer> periods = DecisionEngine.getPolicyTimeFields(policy);
        // Folds all time fields of the policy into one period, then folds that into the current
        // pulse so one pulse serves every time-based policy seen so far.
        int period = CommonUtils.gcd(periods);

        // calculate gcd of periods from the new policy to the existing pulse period
        period = CommonUtils.gcd(period, pulsePeriod);
        // A positive result above min_pulse_period (default 1) becomes the pulse. A positive
        // result at or below it is raised to the minimum, so with a minimum of 5 a result of 3
        // sets 5. Zero or less leaves the pulse unchanged.
        if (period > 0 && period > PropertyLoader.getProperty("min_pulse_period", 1)) {
            pulsePeriod = period;
        } else if (period > 0) {
            pulsePeriod = PropertyLoader.getProperty("min_pulse_period", 1);
        }
    }

    /**
     * Push queued policies to actor router
     */
    public void pushPoliciesMessage() throws Exception {

        PolicyMessage policyMessage;
        // Taken before draining, so the comparison after the loop sees whether any policy in this
        // drain changed the period.
        previousPulsePeriod = pulsePeriod;

        while (!policies.isEmpty()) {
            // pop takes from the head, so items pushed by preProcessing come out first. The fetch
            // task may add more while this loop runs, and the loop continues until it finds the
            // deque empty.
            Object queueMessage = policies.pop();
            if(queueMessage instanceof PolicyMessage) {
                policyMessage = (PolicyMessage) queueMessage;
                updatePulsePeriod(policyMessage);
                router.tell(policyMessage, router);
            } else if(queueMessage instanceof ExceptionMessage) {
                LOGGER.error("Got error message from policy fetcher, rethrowing it");
                // Rethrowing stops the drain; any messages still queued stay for the next call.
                throw ((ExceptionMessage)queueMessage).getData();
            } else if(queueMessage instanceof ModularInputIdsMessage) {
                router.tell(queueMessage, router);
            } else {
                LOGGER.error("Invalid object found in the queue, instance={}", queueMessage);
            }
        }
        LOGGER.debug("Successfully pushed policies...");

        // Only handle pulse message when the pulse period is different.
        if (pulsePeriod != previousPulsePeriod) {
            // Only a changed period reschedules the pulse, so repeated drains leave the running
            // pulse task alone.
            handlePulseMessage();
        } else if (pulsePeriod > 0) {
            LOGGER.debug("Pulse period={} was not being updated", pulsePeriod);
        }
    }

    /**
     * Runs the policy manager immediately and then every policy_fetch_period seconds (default 60).
     */
    public void createPolicyFetchTask() {
        if(scheduler == null) {
            LOGGER.error("scheduler is null, hence can't create policy fetch task");
            return;
        }

        // Create Policy fetch task
        policyFetchTask = scheduler.schedule(policyManager, 0, PropertyLoader.getProperty("policy_fetch_period",60), TimeUnit.SECONDS);;
    }

    public void cancelPolicyFetchTask() {
        // Assumes a scheduler exists; teardownAsyncSystem calls it only after checking that.
        scheduler.cancelTask(policyFetchTask);
        policyFetchTask = null;
    }
    /**
     * If there is no interval set or current interval is not the same as last time,
     * we reset the timer.
     */
    private void handlePulseMessage() {
        // check if the interval changed
        if (pulsePeriod == previousPulsePeriod) {
            return;
        }

        // Cancel timer if no interval is found
        if (0 == pulsePeriod && null != scheduler) {
            // A period of zero means no time-based policy is left to pulse, so the task is stopped
            // and nothing is rescheduled.
            cancelPulseTask();
            return;
        }

        // Preview never creates a scheduler, so it takes the setup path, and setupPulseScheduler
        // then returns at its scheduler check; preview never gets a pulse.
        if (null != scheduler) {
            // Just changing the interval, thus resetting the timer
            resetPulseScheduler();
        } else {
            // Set a new pulse interval at the first time
            setupPulseScheduler();
        }
    }

    private void cancelPulseTask() {
        if (null != scheduler) {
            scheduler.cancelTask(pulseScheduledTask);
            pulseScheduledTask = null;
        }
    }

    /**
     * Previous period or current period is not null (has been updated), and current interval is different
     */
    private void resetPulseScheduler() {
        // reset the pulse interval based on the current state
        LOGGER.debug("Resetting pulse manager from interval from={} to={}", previousPulsePeriod, pulsePeriod);

        // Cancelling first keeps a single pulse task running at the new period.
        cancelPulseTask();
        setupPulseScheduler();
    }

    /**
     * Schedule the pulse manager with the current pulse period
     */
    private void setupPulseScheduler() {
        if (null == this.pulseManager) {
            LOGGER.warn("No pulse manager to setup pulse");
            return;
        }

        if (null == scheduler) {
            LOGGER.warn("No scheduler to setup pulse");
            return;
        }

        LOGGER.info("Setting up pulse scheduler with period={}", pulsePeriod);
        // The first run waits one full period; with a period of 30 the pulse fires at 30 s, 60 s,
        // and so on.
        pulseScheduledTask = scheduler.schedule(pulseManager, pulsePeriod, pulsePeriod, TimeUnit.SECONDS);
    }

    /**
     * Close pipes
     */
    public void closePipes(){
        try {
            chunkStreaming.getInputStream().close();
            chunkStreaming.getOutputStream().close();
        } catch(IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Teardown scheduler tasks and actor system
     */
    public void teardownAsyncSystem(){

        // Scheduled tasks are stopped before the actor system so no new policies or pulses are
        // sent while the router shuts down.
        if (null != scheduler) {
            cancelPulseTask();
            cancelPolicyFetchTask();
            scheduler.tearDownSchedulerService();
        }

        if (actorSystem != null && router != null) {
            stopActorSystem();
        }
    }

    /**
     * Teardown everything, interface method
     */
    public void tearDown() {
        teardownAsyncSystem();
        closePipes();
    }

    /**
     * Stop (shutdown) the router and actor system
     */
    public void stopActorSystem() {
        if (actorSystem == null || router == null) {
            LOGGER.debug("No actor system to stop");
            return;
        }
        LOGGER.debug("Trying to shutdown router and actor system");

        try {
            // gracefulStop sends "shutdown" as the stop message and, like Await below, waits up to
            // actor_system_termination_timeout seconds (default 2). A timeout or other failure
            // falls to the catch blocks, which send a PoisonPill instead.
            Future<Boolean> stopped = Patterns.gracefulStop(router, Duration.create(PropertyLoader.getProperty("actor_system_termination_timeout",2), TimeUnit.SECONDS), "shutdown");
            Await.result(stopped, Duration.create(PropertyLoader.getProperty("actor_system_termination_timeout",2), TimeUnit.SECONDS));
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
            LOGGER.info("Successfully stopped router");
        } catch(AskTimeoutException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.error("Timeout while stopping router, trying one more time by sending poison pill");
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.error("Failed to stop router, trying one more time by sending poison pill");
            router.tell(PoisonPill.getInstance(), ActorRef.noSender());
        } finally {
            // Runs on every path, so the actor system is shut down even when stopping the router
            // failed.
            actorSystem.shutdown();
            LOGGER.info("Successfully stop actor system");
        }
    }

    /**
     * Initialize actor system and router; preview uses a priority mailbox
     * @param metaData
     * @param isPreview
     */
    public void initializeActorSystem(MetaDataMessage metaData, boolean isPreview) {
        LOGGER.info("Initializing ActorSystem");
        actorSystem = ActorSystem.create("itsiruleengine");

        // Branches on the field rather than the parameter; lazyInit passes the field, so both
        // agree.
        if(this.isPreview) {
            // Preview routers get the priority mailbox named in configuration and no restored
            // groups.
            router = actorSystem.actorOf(Router.props(metaData, isPreview).withMailbox("preview-priority-mailbox"), "router");
        } else {
            router = actorSystem.actorOf(Router.props(groupsToRestore, metaData, isPreview), "router");
        }
    }

    /**
     * Extract connection info and session key, also policy data in case of preview
     * @param map
     * @throws Exception
     */
    public void setup(Map<String, Object> map) throws Exception {
        // Expects the handshake metadata to hold a searchinfo map with the connection details and
        // the search argument list.
        Map<String, Object> searchInfo = (Map<String, Object>) map.get("searchinfo");
        splunkduri = (String) searchInfo.get("splunkd_uri");
        app = (String) searchInfo.get("app");
        username = (String) searchInfo.get("username");
        sessionKey = (String) searchInfo.get("session_key");
        // Arguments are key=value strings split on "=" with a limit of 2.
        Map<String, Object> args = CommonUtils.extractArgs((List<String>) searchInfo.get("args"), "=" , 2);

        // This service connection is used by all backfill and group restore searches.
        service = SplunkServiceUtils.getService(splunkduri, sessionKey, "nobody", "SA-ITOA");

        // Preview is on for "true", "t" or "1" in any case, so "preview=T" enables it. A missing
        // argument map or a missing preview key leaves it off.
        isPreview = (args == null || args.get("preview") == null) ? false : ((String) args.get("preview")).equalsIgnoreCase("true")
                    || ((String) args.get("preview")).equalsIgnoreCase("t")
                    || ((String) args.get("preview")).equalsIgnoreCase("1");

        if(isPreview) {
            LOGGER.info("Preview flag is set, hence fetching policy from search arguments");
            // Preview cannot fetch policies, so the policy must come in the arguments; without it
            // the constructor tears down and rethrows.
            if(!args.containsKey("policy")) {
                LOGGER.error("policy is not defined in the search arguments");
                throw new IllegalArgumentException("Policy is missing in the search arguments");
            }

            policyString = (String) args.get("policy");
        }
    }

    /**
     * Create event messages from chunk. destructive.
     * Tell each batch of events to rules engine actor
     * @param chunk
     */
    public void pushChunk(Chunk chunk) throws IOException {
        List<com.splunk.itsi.message.Event> events;
        BulkEventMessage bulkEventMessage;
        // Each pass converts up to numberOfEventsToPush rows into one BulkEventMessage, until the
        // chunk reports it has been fully read.
        while (!chunk.isChunkReadingFinished()) {
           /*
            * Converting chunk bodies into list of Events
            */
            events = CsvUtils.convertChunkBodyToEventList(chunk,numberOfEventsToPush);

           /*
            * Bulk message to the router
            */
            bulkEventMessage = new BulkEventMessage(events);
            router.tell(bulkEventMessage, ActorRef.noSender());
        }
    }


    /**
     * Copies each row so the caller's maps are not changed. Rows are sent only when
     * doRawProcessing returns true for their _raw value, and _raw is removed before wrapping. Each
     * message is sent with the flag true.
     */
    public void pushRestoredEvents(List<Map<String, String>> inputEventsToRestore) {
        LOGGER.info("Pushing restored events to router...");
        com.splunk.itsi.message.Event event;
        EventMessage eventMessage;

        // One mapper is reused for every row in the list.
        ObjectMapper objectMapper = new ObjectMapper();

        for (Map<String, String>inputEvent : inputEventsToRestore){
            Map<String, String> mutableEvent = new HashMap<>(inputEvent);
            if(CsvUtils.doRawProcessing(null, mutableEvent.get("_raw"), objectMapper, mutableEvent)){
	            mutableEvent.remove("_raw");
	            event = new com.splunk.itsi.message.Event(mutableEvent);
	            eventMessage = new EventMessage(event, true);
	            router.tell(eventMessage, ActorRef.noSender());
            }
        }
    }

    /**
     * Asks the router for the processed data from preview event search
     * @return
     * @throws Exception
     */
    // Wait for pushed events to be processed before asking for results.
    private String getPreviewCsvData(long timeout) throws Exception {
        // Pauses preview_event_processing_time milliseconds (default 100) so pushed events can be
        // processed. Then it asks the router, waiting up to timeout milliseconds for the String
        // reply.
        Thread.sleep(Long.valueOf(PropertyLoader.getProperty("preview_event_processing_time",100)));
        Future<Object> future = Patterns.ask(router, new PreviewResult(), timeout);
        String csvData = (String) Await.result(future, Duration.create(timeout, TimeUnit.MILLISECONDS));
        return csvData;
    }
    
    /**
     * Loads active group rows from the lookback window into groupsToRestore. Batch flushes inside
     * the transform merge most of them, and the remainder returned here is merged the same way.
     * Errors are logged so startup goes on without restored groups.
     */
    private void restoreGroupState() throws IOException {
    	LOGGER.info("Restoring groups from itsi_grouped_alerts index.");
    	
        String groupInfoSearch = PropertyLoader.getProperty("active_group_info_search");        
        
        int groupRestoreLookBackTime = PropertyLoader.getProperty("group_restore_lookback_time", 24);
    	
    	Map<String, Object> resultArgs = new HashMap<String, Object>();
        resultArgs.put("count", 0);
        try{
        	List<Map<String,String>> groupEvents = runBlockingSearchJob(groupInfoSearch,"-" + Integer.toString(groupRestoreLookBackTime) + "h","now","Active group info search failed, hence RulesEngine will start without restoring active groups if any",resultArgs,false);
        	if (groupEvents != null && groupEvents.size() > 0) {
        		LOGGER.info("Number of Group Events to Process for restoration: " + groupEvents.size());
        		if (this.groupsToRestore == null) {
        			this.groupsToRestore = CommonUtils.getRestorableGroupsFromEvents(groupEvents);
        		} else {
        			this.groupsToRestore.putAll(CommonUtils.getRestorableGroupsFromEvents(groupEvents));
        		}
        		if(this.groupsToRestore != null) {
        			LOGGER.info("Number of GroupInfos to be restored: " + this.groupsToRestore.size());
        		}
        	}
        }catch(Exception e){
        	LOGGER.error("Restore of group state failed because of the following error:" + e);
        }
    }


    /**
     * 1. Group restoration on startup
     * 2. Lazy Init
     * 3. If Preview, queue the policy from the search arguments
     * 4. Else, wait until policies are pushed
     * @throws Exception
     */
    private void preProcessing() throws Exception {
        // Groups are restored before lazyInit because the router is built with groupsToRestore.
        if(!isPreview){
        	restoreGroupState();
        }
    	
        lazyInit(splunkduri, sessionKey, app, username);

        if (isPreview) {
            ObjectMapper objectMapper = new ObjectMapper();

            // Preview defaults: a missing key or title gets a random id, and a disabled policy is
            // enabled. Then it is queued as a NEW policy for the first drain.
            Policy policy = objectMapper.readValue(policyString, Policy.class);
            if (policy == null) {
                LOGGER.error("Could not convert data={} to policy object", policyString);
                throw new IllegalArgumentException("Invalid policy data, so failed to convert to policy object");
            }

            if (policy.get_key() == null) {
                // Set a unique key for the policy
                policy.set_key("PreviewId-" + UUID.randomUUID().toString());
            }

            if (policy.getTitle() == null) {
                policy.setTitle("PreviewTitle-" + UUID.randomUUID().toString());
            }

            if (policy.getDisabled() == 1) {
                policy.setDisabled(0);
            }

            policies.push(new PolicyMessage(PolicyState.NEW, policy));
        } else {
            // Waits with no time limit until the fetch task has queued at least one message, which
            // may also be an exception or modular input ids.
            while(policies.size() == 0){
                Thread.sleep(5);
            }
        }
    }

    /**
     * Start streaming data.
     * @throws Exception
     */
    public void startStreaming() throws Exception {

        boolean isDone;
        LOGGER.info("Start streaming data ..");

        preProcessing();

        String metaData;
        String csvData;
        Chunk chunk;
        // Milliseconds to wait for preview results; preview reads
        // preview_event_processing_time_out (default 120000).
        long timeout = 120000;

        if (isPreview) {
            // Time to wait for preview results, defaults to 120 seconds
            timeout = Long.valueOf(PropertyLoader.getProperty("preview_event_processing_time_out", 120000));
        }

        // First run to push policies fetched
        pushPoliciesMessage();

        if(!isPreview){
	        // Runs after the first policy push, so restored events reach the router after the
	        // initial policies.
	        setMissedEventsToBackfill();
        }
        
        boolean isSendDoneMessage = false;
        // The handshake may already report the search finished, in which case no chunk is read.
        isDone = chunkStreaming.isFinished();
        /*
         * Loop for reading the chunk header,chunk body and meta data, assigning the values to the Chunk Object Chunk
         * contains Bytearrayinputstream and metadata string
         */
        while (!Thread.currentThread().isInterrupted() && !isDone) {

            // A null chunk skips to the next read.
            chunk = chunkStreaming.readExecuteChunk();

            // Update policies before processing this chunk, if any policy in queue
            if (!chunkStreaming.isFinished() && !policies.isEmpty()) {
                // Policies fetched while chunks stream are applied before this chunk's events are
                // pushed.
                pushPoliciesMessage();
            }

            if(null == chunk) {
                continue;
            }

            if (null != chunk.getInputStream()) {
                pushChunk(chunk);
            }
            // The done message is sent only once, on the first iteration after the stream reports
            // finished.
            if(isPreview && chunkStreaming.isFinished() && !isSendDoneMessage){
                // For preview, done message is sent to Router
                router.tell(new DoneMessage("Is processing done ?", false), ActorRef.noSender());
                isSendDoneMessage = true;
                LOGGER.debug("Created done(state={}) message..", isSendDoneMessage);
            }
            // If we have something to send
            // Only for preview
            csvData = null;
            isDone = chunkStreaming.isFinished();
            if (isPreview) {
                // get processed data, blocking until the timeout
                csvData = getPreviewCsvData(timeout);
                boolean isPreviewDone = false;

                // "ITSI-RULES-ENGINE-PREVIEW-DONE" signals that all preview data has been received
                if (null != csvData && csvData.equals("ITSI-RULES-ENGINE-PREVIEW-DONE")) {
                    isPreviewDone = true;
                    csvData = null;
                }

                if(csvData != null) {
                    LOGGER.debug("Updating chunk with processed data length={}", csvData.length());
                }

                // Preview is done only when all chunks were read and the preview data is complete.
                isDone = isDone && isPreviewDone;
            }

            // If we fetched all the chunks, we can terminate the app.
            // In the case of preview, we can also terminate once we fetch the preview data.
            if (isDone) {
                LOGGER.info("Received finished signal from Splunk, stopping rules engine components");
                teardownAsyncSystem();
            }

            // For example, {"finished": false} while data is still flowing.
            metaData = "{\"finished\": " + isDone + "}";

            // Outside preview csvData stays null, so only the metadata is written back.
            chunkStreaming.writeChunk(metaData, csvData);
            incrementChunkNumber(1);
        }
    }
}
