/*
 * Actor that collects preview events and hands them back in batches as CSV text. Each
 * PreviewEventMessage adds one event map to a buffer. Each PreviewResultMessage replies to its
 * sender with the buffered events as CSV and clears the buffer. After a DoneMessage, once the
 * buffer is empty, the reply becomes a fixed done marker, so the requester can tell when to stop
 * asking. State is touched only inside message handlers, one message at a time.
 */
package com.splunk.itsi.rule.engine.core;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.Props;
import org.apache.pekko.event.DiagnosticLoggingAdapter;
import org.apache.pekko.event.Logging;
import org.apache.pekko.japi.Creator;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.PreviewResultMessage;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.CsvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class PreviewAggregator extends AbstractActor {
	/**
	 * Holds the events received since the last successful conversion to CSV.
	 */
	private final List<Map<String, Object>> events;
	/**
	 * Set once by DoneMessage and never cleared.
	 */
	private boolean isDone;
	private final DiagnosticLoggingAdapter LOGGER = Logging.getLogger(this);

	public PreviewAggregator() {
		this.events = new ArrayList<Map<String, Object>>();
		this.isDone = false;

		// add the componentName to thread-context
		ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
				RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
		// The same component name goes into the actor logger's diagnostic context as well as the
		// log4j ThreadContext, so the actor's own log lines carry it too.
		Map<String, Object> mdc = new HashMap<String, Object>();
		mdc.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
				RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));

		LOGGER.setMDC(mdc);
	}

	public static Props props() {
		// The Creator builds the actor with the no-argument constructor.
		return Props.create(PreviewAggregator.class, new Creator<PreviewAggregator>() {
			private static final long serialVersionUID = 1L;

			@Override
			public PreviewAggregator create() {
				return new PreviewAggregator();
			}
		});
	}

	@Override
	public Receive createReceive() {
		// Collect preview events and answer result requests with the collected events as CSV
		return receiveBuilder().match(PreviewEventMessage.class, message -> {
			// add the componentName to thread-context
			ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
					RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
			LOGGER.info(LogHelper.GenerateLogMessage("ActorMsg", message, "Status", "Received"));

			Map<String, Object> data = message.getData();
			this.events.add(data);
			LOGGER.info(LogHelper.GenerateLogMessage("ActorMsg", message, "Status", "Processed", "EventCount",
							this.events.size()));
		}).match(PreviewResultMessage.class, message -> {
			// add the componentName to thread-context
			ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
					RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
			LOGGER.info(LogHelper.GenerateLogMessage("ActorMsg", message, "Status", "Received"));
			String csvData;
			// The marker is sent only when both conditions hold. For example, if Done arrives with
			// 3 events buffered, the next request returns those 3 as CSV and clears them, and the
			// request after that gets the marker.
			if (this.isDone && this.events.size() == 0) {
				csvData = "ITSI-RULES-ENGINE-PREVIEW-DONE";
			} else {
				csvData = getCsvData();
				// A failed conversion sends an empty string. The events stay buffered and are
				// tried again on the next request.
				if (null == csvData) {
					csvData = "";
				}
			}

			// The reply goes to whoever sent the request.
			getSender().tell(csvData, getSelf());
			LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "HandlePreviewResultMessage", "Status",
					"Sent", "ActorMsg", "AggregatedPreviewResults", "PreviewResultCount", csvData.length(),
					"FromActor", getSelf(), "ToActor", getSender()));

			LOGGER.info(LogHelper.GenerateLogMessage("ActorMsg", message, "Status", "Processed"));
		}).match(DoneMessage.class, message -> {
			// add the componentName to thread-context
			ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
					RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode));
			LOGGER.info(LogHelper.GenerateLogMessage("ActorMsg", message, "Status", "Received"));
			this.isDone = true;
		}).build();
	}

	/**
	 * The buffer is cleared only after a successful conversion, so no event is dropped on failure.
	 */
	private String getCsvData() {
		String csvData = CsvUtils.convertMapListToString(this.events);
		if (csvData != null) {
			LOGGER.debug("Successfully converted {} events to CSV format.", this.events.size());
			this.events.clear();
			return csvData;
		} else {
			LOGGER.warning("Could not to convert map={} to CSV format.", this.events.size());
			return null;
		}
	}
}
