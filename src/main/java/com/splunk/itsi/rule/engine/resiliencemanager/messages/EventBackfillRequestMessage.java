/*
 * Carries the backfill time window and the gap to real time, which ResilienceManagerActor reads
 * from properties and sends to its EventBackfillActor child; toString adds the inherited message
 * id for log lines.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.messages;

import com.splunk.itsi.message.AbstractMessage;

public class EventBackfillRequestMessage extends AbstractMessage<Object> {
	/**
	 * Both values are Integer objects stored as given, so a null passes straight through to the
	 * receiver.
	 */
	private Integer periodicBackfillTimeWindow;
	private Integer periodicBackfillToRealtimeGap;
	
	public EventBackfillRequestMessage(Integer periodicBackfillTimeWindow, Integer periodicBackfillToRealtimeGap) {
		this.periodicBackfillTimeWindow = periodicBackfillTimeWindow;
		this.periodicBackfillToRealtimeGap = periodicBackfillToRealtimeGap;
	}
	
	public Integer getPeriodicBackfillTimeWindow() {
		return periodicBackfillTimeWindow;
	}
	
	public Integer getPeriodicBackfillToRealtimeGap() {
		return periodicBackfillToRealtimeGap;
	}

	@Override
	public String toString() {
		return String.format("EventBackfillRequestMessage( periodicBackfillTimeWindow=%s,periodicBackfillToRealtimeGap=%s, %s=%s )", periodicBackfillTimeWindow, periodicBackfillToRealtimeGap, "msgId", getMessageId());
	}
}
