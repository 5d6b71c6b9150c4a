/*
 * Answers each backfill request by searching a past time window in splunkd, polling the search job
 * until it finishes or a check limit runs out, then paging through the JSON results and sending
 * each processed event to the router. The request handler always replies to the resilience manager
 * with PROCESS_COMPLETED or PROCESS_FAILED, whatever happens in the search. Events go out before
 * the reply, so the router can receive events from a request that is later reported as failed. The
 * log component name is computed once at construction and put back into the thread context on
 * every message.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.actors;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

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
import com.splunk.itsi.rule.engine.resiliencemanager.messages.EventBackfillRequestMessage;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.EventBackfillResponseMessage;
import com.splunk.itsi.rule.engine.types.MessageStatus;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.CsvUtils;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Periodic backfill worker of the resilience manager: for each request it searches the events of
 * the window that ends periodicBackfillToRealtimeGap seconds before now, hands them to the router
 * as restored events, and answers the resilience manager with the outcome.
 */
public class EventBackfillActor extends AbstractActor {

	private final Logger LOGGER = LogManager.getLogger(this);
	/**
	 * A random id attached to every log line, so lines from different instances can be told apart.
	 */
	private final String actorInstanceId = LogHelper.generateRandomId(4);
	private final String threadContextComponentName;
	private final ActorRef resilienceManager;
	private final Service splunkdService;
	private final boolean runOnNoah;
	private final ActorRef router;

	public EventBackfillActor(ActorRef resilienceManager, Service splunkdService, boolean runOnNoah, ActorRef router) {
		// Read once from the static RulesEngineSearch fields, so later changes to them do not
		// reach this actor's logs.
		threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
		ThreadContext.put("component", threadContextComponentName);
		this.resilienceManager = resilienceManager;
		this.splunkdService = splunkdService;
		this.runOnNoah = runOnNoah;
		this.router = router;
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "RunOnNoah", runOnNoah, "Status", "Initialized"));
	}

	public static Props props(final ActorRef resilienceManager, final Service splunkdService, final boolean runOnNoah, final ActorRef router) {
		// The Creator captures the four arguments and passes them to every actor instance it
		// builds.
		return Props.create(EventBackfillActor.class, new Creator<EventBackfillActor>() {
			private static final long serialVersionUID = 1L;
			@Override public EventBackfillActor create() {return new EventBackfillActor(resilienceManager, splunkdService, runOnNoah, router);}
		});
	}

	@Override
	public Receive createReceive() {
		// ThreadContext is per thread, and messages may run on different threads, so each handler
		// sets the component again before logging.
		return receiveBuilder()
				.match(EventBackfillRequestMessage.class, message -> {ThreadContext.put("component", threadContextComponentName); handleEventBackfillRequestMessage(message);})
				.matchAny(message -> {ThreadContext.put("component", threadContextComponentName); unhandled(message); LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Skipped", "ErrorMessage", "Invalid message."));}).build();
	}

	private void handleEventBackfillRequestMessage(EventBackfillRequestMessage message) {
		MessageStatus status = MessageStatus.PROCESS_FAILED;
		try {
			int latest = message.getPeriodicBackfillToRealtimeGap();
			// The window ends gap seconds ago and spans the window length before that. Example:
			// gap 300 and window 600 give earliest -900s and latest -300s.
			int earliest = latest + message.getPeriodicBackfillTimeWindow();
			Map<String, String> args = new HashMap<>();
			args.put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
			args.put("earliest_time", "-" + earliest + "s");
			args.put("latest_time", "-" + latest + "s");
			Job job = SplunkServiceUtils.createSearchJobWithRetries(splunkdService, "periodicBackfill",
					PropertyLoader.getProperty("backfill_events_search"), args, 1, null, 0).getKey();
			// With the default of 15, the loop below blocks this actor for up to about 15 seconds
			// of one-second sleeps.
			int checkLimit = PropertyLoader.getProperty("periodic_backfill_search_job_check_limit", 15);
			for (int i = 0; i < checkLimit && !job.isDone(); i++) {
				Thread.sleep(1000);
			}
			// A job still running after the limit, or one that failed, pushes no events and leaves
			// the status at PROCESS_FAILED.
			if (job.isDone() && !job.isFailed()) {
				pushEvents(job);
				status = MessageStatus.PROCESS_COMPLETED;
			}
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "handleEventBackfillRequestMessage",
					"Status", status, "JobSID", job.getSid(), "RequestMsgId", message.getMessageId()));
		} catch (Exception e) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "handleEventBackfillRequestMessage",
					"Status", "Failed", "RequestMsgId", message.getMessageId(), "ErrorMessage", Throwables.getStackTraceAsString(e)));
		}
		// Sent on every path, including after an exception, so the resilience manager always gets
		// one reply per request id.
		resilienceManager.tell(new EventBackfillResponseMessage(message.getMessageId(), status), self());
	}

	private void pushEvents(Job job) throws Exception {
		Map<String, Object> resultArgs = new HashMap<>();
		resultArgs.put("time_format", "%s.%Q");
		resultArgs.put("output_mode", "json");
		// The total count comes from the finished job, and the page size defaults to 200 results.
		Paginator<InputStream> pages = new PaginatorImplWithOffset(new SplunkSearchPageFetcher(job, resultArgs),
				new PaginatorImplWithOffset.NumberOfEntries(job.getResultCount()),
				new PaginatorImplWithOffset.PageSize(PropertyLoader.getProperty("internal_search_page_size", 200)));
		ObjectMapper objectMapper = new ObjectMapper();
		while (pages.hasNext()) {
			// try-with-resources closes each page's stream, even when reading it throws.
			try (InputStream page = pages.next()) {
				ResultsReaderJson reader = new ResultsReaderJson(page);
				Event nextEvent;
				while ((nextEvent = reader.getNextEvent()) != null) {
					// Copied into a separate map so that processing can change it and _raw can be
					// removed without touching the reader's event.
					Map<String, String> event = new HashMap<>(nextEvent);
					// Events for which doRawProcessing returns false are dropped with no log.
					if (CsvUtils.doRawProcessing(null, event.get("_raw"), objectMapper, event)) {
						event.remove("_raw");
						// No sender is given, so any reply from the router does not come back to
						// this actor.
						router.tell(new EventMessage(new com.splunk.itsi.message.Event(event), true), ActorRef.noSender());
					}
				}
			}
		}
	}
}
