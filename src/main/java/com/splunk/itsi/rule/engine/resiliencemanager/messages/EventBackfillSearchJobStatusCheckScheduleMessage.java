/*
 * Schedule message that tracks a backfill search job: it names the originating request, the search
 * job sid and a count of status checks, plus the inherited actor instance id.
 */
package com.splunk.itsi.rule.engine.resiliencemanager.messages;

import com.splunk.itsi.rule.engine.message.ScheduleMessage;

public class EventBackfillSearchJobStatusCheckScheduleMessage extends ScheduleMessage {
	private String requestMessageId;
	private String sid;
	private Integer statusCheckScheduleCounter;
	
	public EventBackfillSearchJobStatusCheckScheduleMessage(String requestMessageId, String sid, Integer statusCheckScheduleCounter, String actorInstanceId) {
		super(actorInstanceId);
		this.requestMessageId = requestMessageId;
		this.sid = sid;
		this.statusCheckScheduleCounter = statusCheckScheduleCounter;
	}
	
	public String getRequestMessageId() { return requestMessageId; }
	public String getSid() { return sid; }
	public Integer getStatusCheckScheduleCounter() { return statusCheckScheduleCounter; }
	/**
	 * The counter is the only field with a setter, so a handler can change it on an existing
	 * message; getData returns null because these fields hold the content.
	 */
	public void setStatusCheckScheduleCounter(Integer statusCheckScheduleCounter) { this.statusCheckScheduleCounter = statusCheckScheduleCounter; }
	@Override public Object getData() { return null; }
	/**
	 * Logs the request id, counter, sid, message id and aiId, printing an empty string for a null
	 * aiId.
	 */
	@Override 
	public String toString() { return String.format("EventBackfillSearchJobStatusCheckScheduleMessage( %s=%s,statusCheckScheduleCounter=%s, %s=%s, %s=%s, %s=%s )", "RequestMsgId", requestMessageId, statusCheckScheduleCounter, "JobSID", sid, "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : ""); } 
}
