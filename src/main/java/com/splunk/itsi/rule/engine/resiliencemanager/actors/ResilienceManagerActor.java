/*
 * Drives periodic event backfill. A ResilienceManagerInitializeMessage starts a timer loop: after
 * a configurable delay the actor sends itself an EventBackfillScheduleMessage, forwards an
 * EventBackfillRequestMessage to a child EventBackfillActor, and arms the next timer only once
 * that child's EventBackfillResponseMessage arrives. The shared counter
 * scheduledEventBackfillRequestsCount keeps a new request from being sent while one is
 * outstanding: it rises on send and falls on a response or a skipped schedule, and timers are
 * armed only when it is zero. Construction needs non-empty Splunk connection metadata, from which
 * it builds the splunkd Service that it hands to the child.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.actors;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.event.DiagnosticLoggingAdapter;
import org.apache.pekko.event.Logging;
import org.apache.pekko.japi.Creator;

import com.google.common.base.Throwables;
import com.splunk.Service;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.EventBackfillRequestMessage;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.EventBackfillResponseMessage;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.EventBackfillScheduleMessage;
import com.splunk.itsi.rule.engine.resiliencemanager.messages.ResilienceManagerInitializeMessage;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.PropertyLoader;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class ResilienceManagerActor extends AbstractActor{
	
	/**
	 * Pekko logger that gets its MDC in the constructor; every line it writes carries aiId so
	 * output from separate instances can be told apart.
	 */
	private final DiagnosticLoggingAdapter LOGGER = Logging.getLogger(this);
	private final Map<String, String> metaData;
	private final ActorRef parentActor;
	/**
	 * Delay in seconds before a schedule message arrives; it is read again from properties on each
	 * scheduleEventBackfill call, so a changed setting applies from the next cycle.
	 */
	private Integer periodicBackfillScheduleFrequency;
	/**
	 * Window and gap are read again on every send and passed to the child inside the request, with
	 * 3600 and 720 as defaults.
	 */
	private Integer periodicBackfillTimeWindow;
	private Integer periodicBackfillToRealtimeGap;
	/**
	 * Count of outstanding backfill requests: incremented after a request is sent, decremented by
	 * a response or by a schedule message that arrives while the count is above zero. Timers are
	 * armed only when it is exactly 0.
	 */
	private Integer scheduledEventBackfillRequestsCount = 0;
	private String threadContextComponentName;
	private Service splunkdService;
	private ActorRef eventBackfillChildActor;
	/**
	 * Random id set at construction, logged as aiId and stamped on each
	 * EventBackfillScheduleMessage.
	 */
	private String actorInstanceId = LogHelper.generateRandomId(4);
	public String getActorInstanceId() { return actorInstanceId; }

	/**
	 * Delegates to the main constructor, which already creates its own EventBackfillActor child,
	 * and then replaces the field with the given actor, so requests and the stop in postStop go to
	 * the passed one.
	 */
	public ResilienceManagerActor(final ActorRef eventBackfillChildActor, ActorRef parentActor, Map<String, String> metaData, boolean runOnNoah) throws Exception {
		this(parentActor, metaData, runOnNoah);
		this.eventBackfillChildActor = eventBackfillChildActor;
	}

	public ResilienceManagerActor(ActorRef parentActor, Map<String, String> metaData, boolean runOnNoah) throws Exception {
		// Log4j ThreadContext is thread-local, and Pekko may run each message on a different
		// dispatcher thread. The component is therefore also set again in every receive branch,
		// and the Pekko logger gets its own MDC.
		threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
		ThreadContext.put("component", threadContextComponentName);	
		final Map<String, Object> mdc = new HashMap<>();
		mdc.put("component", threadContextComponentName);
		LOGGER.setMDC(mdc);
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "Initializing"));
		// Null or empty metadata throws before the Service or child exists, so the actor never
		// starts.
		if (metaData == null || metaData.size() == 0) {
			LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "ResilienceManagerActorInitialization", "Status", "Failed", "ErrorMessage", "MetaData is required to initialize ResilienceManagerActor"));
			throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
		}
		this.metaData = metaData;
		this.parentActor = parentActor;
		// Reads splunkduri, session_key, username and app from the metadata; a missing key reaches
		// getService as null. The resulting Service, self() and parentActor are handed to the
		// child created next.
		this.splunkdService = SplunkServiceUtils.getService(this.metaData.get("splunkduri"), this.metaData.get("session_key"), this.metaData.get("username"), this.metaData.get("app"));
		//-- Create and initialize EventBackfillActor. --//
		eventBackfillChildActor = getContext().actorOf(EventBackfillActor.props(self(), splunkdService, runOnNoah, parentActor), "EventBackfillActor");
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "Initialized"));
	}

	/**
	 * The Creator captures the three arguments and builds a fresh actor each time Pekko creates
	 * it, always through the constructor that makes its own child.
	 */
	public static Props props(ActorRef parentActor, Map<String, String> metaData, boolean runOnNoah){
		return Props.create(ResilienceManagerActor.class, new Creator<ResilienceManagerActor>() {
			// org.apache.pekko.japi.Creator is Serializable, hence the explicit serialVersionUID on this
			// anonymous class.
			private static final long serialVersionUID = 1L;
			@Override public ResilienceManagerActor create() throws Exception {return new ResilienceManagerActor(parentActor, metaData, runOnNoah);}
		});
	}

	@Override
	public Receive createReceive() {
		// Each branch resets the log4j component first, because a handler may run on a different
		// dispatcher thread than the constructor did. Any other message goes to unhandled and is
		// logged as skipped.
		return receiveBuilder()
				.match(ResilienceManagerInitializeMessage.class, message -> {ThreadContext.put("component", threadContextComponentName); handleResilienceManagerInitializeMessage(message);})
				.match(EventBackfillScheduleMessage.class, message -> {ThreadContext.put("component", threadContextComponentName); handleEventBackfillScheduleMessage(message);})
				.match(EventBackfillResponseMessage.class,  message -> {ThreadContext.put("component", threadContextComponentName); handleEventBackfillResponseMessage(message);})
				.matchAny(message -> {ThreadContext.put("component", threadContextComponentName); unhandled(message); LOGGER.warning(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Skipped", "ErrorMessage", "Invalid message."));}).build();
	}
	
	//-- Handle Message Functions Starts --//
	private void handleResilienceManagerInitializeMessage(ResilienceManagerInitializeMessage message) { scheduleEventBackfill(message.getMessageId()); }
	
	/**
	 * Fired by the timer. Example: with the count at 0, a request is sent with the current window
	 * and gap, the count becomes 1, and no new timer is armed until the child responds. If the
	 * count is already above zero, the message is dropped, the count is lowered by one and no
	 * timer is armed here.
	 */
	private void handleEventBackfillScheduleMessage(EventBackfillScheduleMessage message) {
		/*-- Only one periodic backfill request should be in processing state at a time. So if scheduledEventBackfillRequestsCount > 0 then don't send another request. --*/
		if (scheduledEventBackfillRequestsCount <= 0) {
			try {
				periodicBackfillTimeWindow = PropertyLoader.getProperty("periodic_backfill_time_window", 3600);
				periodicBackfillToRealtimeGap = PropertyLoader.getProperty("periodic_backfill_to_realtime_gap", 720);
				EventBackfillRequestMessage eventBackfillRequestMessage = new  EventBackfillRequestMessage(periodicBackfillTimeWindow, periodicBackfillToRealtimeGap);
				// Sending with self() as sender lets the child reply to this actor.
				eventBackfillChildActor.tell(eventBackfillRequestMessage, self());
				scheduledEventBackfillRequestsCount++;
				LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "handleEventBackfillScheduleMessage", "Status", "Sent", "ScheduledEventBackfillRequestsCount", scheduledEventBackfillRequestsCount, "RequestMsgId", message.getMessageId(), "ActorMsg", eventBackfillRequestMessage, "FromActor", getSelf(), "ToActor", eventBackfillChildActor));
			}
			catch(Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "handleEventBackfillScheduleMessage", "Status", "Failed", "ScheduledEventBackfillRequestsCount", scheduledEventBackfillRequestsCount, "RequestMsgId", message.getMessageId(), "ErrorMessage", Throwables.getStackTraceAsString(ex)));
				// If reading properties or sending fails before the increment, the count is still
				// 0, so this arms a fresh timer and the loop continues.
				scheduleEventBackfill(message.getMessageId());
			}
		}
		else {
			scheduledEventBackfillRequestsCount--;
			LOGGER.warning(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "handleEventBackfillScheduleMessage", "Status", "Skipped", "RequestMsgId", message.getMessageId(), "ScheduledEventBackfillRequestsCount", scheduledEventBackfillRequestsCount, "FunctionMessage", "Another Periodic Backfill Request in processing state. Skipp this request."));
		}
	}
	
	/**
	 * Example: the count goes from 1 to 0, so scheduleEventBackfill arms the next timer. The
	 * response's status is not checked, so a failed backfill also leads to the next cycle.
	 */
	private void handleEventBackfillResponseMessage(EventBackfillResponseMessage message) {
		scheduledEventBackfillRequestsCount--;
		scheduleEventBackfill(message.getRequestMessageId());
	}
	/*-- Handle Message Functions Ends --*/
	
	//-- Main Functional Functions Starts --//
	/**
	 * Schedule EventBackfillScheduleMessage with the configured frequency (default 720 seconds) from now.
	 * -- If there is no EventBackfillRequestMessage in processing state then only schedule new message.
	 */
	protected void scheduleEventBackfill(String requestMessageId) {
		/*-- Only one periodic backfill request should be in processing state at a time. So if scheduledEventBackfillRequestsCount > 0 then don't schedule another request. --*/
		if (scheduledEventBackfillRequestsCount == 0) { 
			// The message carries this actor's instance id, not the request id; the request id is
			// only logged.
			EventBackfillScheduleMessage eventBackfillScheduleMessage = new EventBackfillScheduleMessage(actorInstanceId);
			periodicBackfillScheduleFrequency = PropertyLoader.getProperty("periodic_backfill_frequency", 720);
			// One-shot timer that delivers the message to this actor, with itself as sender, on
			// the system dispatcher.
			getContext().system().scheduler().scheduleOnce(Duration.ofSeconds(periodicBackfillScheduleFrequency), self(), eventBackfillScheduleMessage, getContext().system().dispatcher(), self());
			LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "scheduleEventBackfill", "Status", "Scheduled", "ScheduleFrequency", periodicBackfillScheduleFrequency, "RequestMsgId", requestMessageId, "ScheduledEventBackfillRequestsCount", scheduledEventBackfillRequestsCount, "ActorMsg", eventBackfillScheduleMessage));
		}
		else {
			LOGGER.warning(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "scheduleEventBackfill", "Status", "Skipped", "RequestMsgId", requestMessageId, "ScheduledEventBackfillRequestsCount", scheduledEventBackfillRequestsCount, "FunctionMessage", "Another Periodic Backfill Request in processing state. Skipp scheduling new request."));
		}
	}
	/*-- Main Functional Functions Ends --*/
	
	public ActorRef getEventBackfillChildActor() {
		return eventBackfillChildActor;
	}
	
	@Override
	public void postStop() throws Exception {
		LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "Stopped"));
		// Stops whichever child the field points to before the base cleanup runs.
		getContext().stop(eventBackfillChildActor);
		super.postStop();
	}
}
