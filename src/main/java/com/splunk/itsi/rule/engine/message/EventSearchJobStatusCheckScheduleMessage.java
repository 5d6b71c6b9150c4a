/*
 * A schedule message for checking the status of the search job identified by sid, on behalf of an
 * earlier request message. It carries the request id, the sid and a counter of status-check
 * schedules. Only the counter can change after construction, and getData returns null.
 */
package com.splunk.itsi.rule.engine.message;

public class EventSearchJobStatusCheckScheduleMessage extends ScheduleMessage {

    /** Event request message Id */
    private String requestMessageId;
    /** SID of search job which we check for status*/
    private String sid;
    /** Counter of status check schedules for this event search. */
    private Integer statusCheckScheduleCounter;
    
    public EventSearchJobStatusCheckScheduleMessage(String requestMessageId, String sid, Integer statusCheckScheduleCounter, String actorInstanceId) {
        super(actorInstanceId);
        this.requestMessageId = requestMessageId;
        this.sid = sid;
        this.statusCheckScheduleCounter = statusCheckScheduleCounter;
    }
    
    public String getRequestMessageId() {
        return requestMessageId;
    }

    public String getSid() {
        return sid;
    }
    
    public Integer getStatusCheckScheduleCounter() {
        return statusCheckScheduleCounter;
    }

    /**
     * The counter is an Integer and may be null, so any caller that increments it must handle that
     * case.
     */
    public void setStatusCheckScheduleCounter(Integer statusCheckScheduleCounter) {
        this.statusCheckScheduleCounter = statusCheckScheduleCounter;
    }
    
    @Override
    public Object getData() {
        return null;
    }
    
    @Override
    public String toString() {
        // Output order differs from the constructor's order. For example, request id r1, sid s1
        // and counter 2 print as "RequestMsgId=r1,statusCheckScheduleCounter=2, JobSID=s1,
        // msgId=…".
        return String.format("EventSearchJobStatusCheckScheduleMessage( %s=%s,"
                             + "statusCheckScheduleCounter=%s, %s=%s, %s=%s, %s=%s )",
                "RequestMsgId", requestMessageId, statusCheckScheduleCounter, "JobSID", sid, "msgId", getMessageId(), "aiId", getActorInstanceId() != null ? getActorInstanceId() : "");
    }

}
