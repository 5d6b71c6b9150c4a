/*
 * Pushes rules engine events to the Splunk HTTP Event Collector through two writers built at
 * construction: an async writer and a sync writer used for acknowledged pushes on a channel. When
 * both token names are equal, a single writer fills both roles, and isTokenSame turns off the
 * acknowledged path and the index check. In preview mode no writer is used. Instead, the event is
 * serialized to JSON under a "_raw" key and told to an eventSender actor. pushSyncEvent returns
 * the acknowledged-push result, and isEventIndexed polls the sync writer for a channel and ack id.
 */
package com.splunk.itsi.rule.engine.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.HttpEventWriter;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pekko.actor.ActorRef;

/**
 * This class Includes all the utility methods to communicate with Splunk HEC to push events
 */
public class EventPusher {

    private static final Logger LOGGER = LogManager.getLogger(EventPusher.class.getName());
    /**
     * Writer for ordinary pushes; also used for every push when the two tokens match.
     */
    private HttpEventWriter httpEventWriter;
    /**
     * Writer for acknowledged pushes; it is the same instance as httpEventWriter when the tokens
     * match.
     */
    private HttpEventWriter httpSyncEventWriter;
    /**
     * Set once in the constructor; decides every sync branch and whether isEventIndexed polls at
     * all.
     */
    private final boolean isTokenSame;


    /**
     * Delegates with a null port override, leaving the port choice to HecUtils.
     */
    public EventPusher(final String sessionKey, final String splunkdUri, final String app) throws Exception {
        this(sessionKey, splunkdUri, app, null);
    }

    public EventPusher(final String sessionKey, final String splunkdUri, final String app, final String overriddenHecEndpointPort) throws Exception {
        // splunkdUri is parsed only to validate it; the result is not used
        CommonUtils.getUriComponents(splunkdUri);
        // The false flag requests the async token writer; the call below passes true for the sync
        // one.
        httpEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, false, overriddenHecEndpointPort);

        // Equal token names mean one writer is reused, so no second writer is created.
        if (HecUtils.getTokenName().equals(HecUtils.getSyncTokenName())) {
            httpSyncEventWriter = httpEventWriter;
            isTokenSame = true;
        } else {
            isTokenSame = false;
            httpSyncEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, true, overriddenHecEndpointPort);
        }
    }

    /**
     * Async Push Events using HEC Token
     *
     * @param matchingCriteria could be null
     */
    public boolean pushEvent(Group group, Map<String, String> event, Policy matchingCriteria, boolean isDefaultPolicy, boolean isFirst, boolean isPreview, ActorRef eventSender) throws Exception {
        // isSync is false and channelId is null, so the private method takes only the preview or
        // async branch, and both return a boxed Boolean, which keeps this cast valid.
        return (boolean)pushEvent(group, event, matchingCriteria, isDefaultPolicy, isFirst, false, null, isPreview, eventSender);
    }

    /**
     * Returns the sync writer's result only when it is a Map; returns null when tokens match, in
     * preview, or when the result is not a Map.
     */
    public Map<String, Object> pushSyncEvent(Group group, Map<String, String> event, Policy matchingCriteria, boolean isDefaultPolicy, boolean isFirst, boolean isSync, String channelId, boolean isPreview, ActorRef eventSender) throws Exception {
        // The event is still pushed; with a shared token the private method goes to the async
        // writer, so there is no ack result to return.
        if (isTokenSame) {
            pushEvent(group, event, matchingCriteria, isDefaultPolicy, isFirst, isSync, channelId, isPreview, eventSender);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Same token found, hence skipping sending data using sync token...");
            }
            return null;
        } else {
            Object object = pushEvent(group, event, matchingCriteria, isDefaultPolicy, isFirst, isSync, channelId, isPreview, eventSender);
            // Only pushAckEvents can yield a Map here; preview and non-sync calls yield a Boolean
            // and fall through.
            if(object instanceof Map) {
                return (Map<String,Object>) object;
            }
            // Preview always yields true rather than a Map, so the warning is limited to
            // non-preview calls.
            if (!isTokenSame && !isPreview) {
                LOGGER.warn("Sync event is being pushed using async token which is very unlikely,return flag={}", (null != object) ? object.toString() : null);
            }
        }
        return null;
    }


    /**
     * Pushes events using the HEC token. In preview mode the event is sent to the event sender actor instead.
     * When the tokens differ and the push is synchronous, the events are pushed with acknowledgement on the
     * given channel and the writer's result is returned.
     *
     * @return the result of the push; true in preview mode.
     */
    private Object pushEvent(Group group, Map<String, String> event, Policy matchingCriteria, boolean isDefaultPolicy, boolean isFirst, boolean isSync, String channelId,boolean isPreview, ActorRef eventSender) throws Exception {
        boolean retVal;

        // Preview formats the event with the last HecUtils flag false and never touches a writer;
        // eventSender must be non-null or tell throws NullPointerException.
        if(isPreview) {
            Map<String, Object> eventMap = new HashMap<>(1);
            Map<String, String> eventToPush = HecUtils.getEventToPush(group, event, matchingCriteria, isDefaultPolicy, isFirst, false);
            ObjectMapper objectMapper = new ObjectMapper();
            // The whole event map becomes one JSON string, e.g. {a=1} is stored under "_raw" as
            // the text {"a":"1"}.
            eventMap.put("_raw", objectMapper.writeValueAsString(eventToPush));
            PreviewEventMessage previewEventMessage = new PreviewEventMessage(eventMap);
            eventSender.tell(previewEventMessage, ActorRef.noSender());
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "PushPreviewEventResultsToRouter", "Status", "Sent", "ActorMsg", previewEventMessage, "FromActor", ActorRef.noSender(), "ToActor", eventSender));
            }
            return true;
        }

        // HecUtils turns the group, event and policy into the list of HEC payload strings that
        // either writer sends.
        List<String> events = HecUtils.getHecEvents(group, event, matchingCriteria, isDefaultPolicy, isFirst);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", (matchingCriteria != null) ? matchingCriteria.get_key() : null, "FunctionName", "PushEventToHEC",
                    "Status", "Processed",
                    "EventId", (event != null) ? event.get("event_id") : null,
                    "GroupId", (group != null) ? group.getGroupId() : null,
                    "GroupStatus", (group != null) ? group.getGroupStatus() : null,
                    "IsSyncHECEventPush", (!isTokenSame && isSync),
                    "HECChannelId", channelId));
        }
        // An acknowledged push requires distinct tokens, isSync and a channel id; with distinct
        // tokens and isSync but no channel, it logs an error and throws rather than using the
        // async writer.
        if (!isTokenSame && isSync) {
            if(isSync && null != channelId) {
                // The writer's result is returned unchanged; pushSyncEvent passes it on only if it
                // is a Map.
                return httpSyncEventWriter.pushAckEvents(events, channelId);
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", (matchingCriteria != null) ? matchingCriteria.get_key() : null, "FunctionName", "PushEventToHEC",
                        "Status", "Failed",
                        "EventId", (event != null) ? event.get("event_id") : null,
                        "GroupId", (group != null) ? group.getGroupId() : null,
                        "GroupStatus", (group != null) ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId,
                        "ErrorMessage", "Invalid HEC Channel Id. Failed to push episode information."));
                throw new IllegalArgumentException("Invalid channel ID so could not group notable event.");
            }
        } else {
            // Reached for shared tokens and for non-sync calls alike; the boolean is boxed on
            // return.
            retVal = httpEventWriter.pushEvents(events);
        }
        return retVal;
    }

    /**
     * Checks the status of indexing by polling the HEC Endpoint based on the channelId and ackId.
     */
    public boolean isEventIndexed(String channelId, int ackId) throws InterruptedException {
        boolean isIndexed;
        // A null channel returns false before the token check, so no poll is made.
        if (null == channelId) {
            LOGGER.error("Invalid channel ID={}.", channelId, ackId);
            return false;
        }
        // With a shared token, pushes went through the async writer and there is nothing to poll,
        // so true is reported.
        if (isTokenSame) {
            LOGGER.warn("Sync and async tokens are the same - no acknowledge check.");
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking status of channel={}, ackId={}.", channelId, ackId);
        }
        // The timeout comes from the http_ack_time_out property, defaulting to "10"; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        isIndexed = httpSyncEventWriter.isIndexed(ackId, channelId, Integer.valueOf(PropertyLoader.getProperty("http_ack_time_out", "10")));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Indexed status for channel={}, ackId={}, isIndexed={}.", channelId, ackId, isIndexed);
        }
        return isIndexed;
    }

    /**
     * Same flow as the private pushEvent, but the payload is a prebuilt rawEvent: preview
     * serializes it directly and HEC payloads come from getHecEventsFromRawEvent. group and policy
     * feed only the log lines, and an acknowledged push still happens when tokens differ and
     * isSync is true.
     */
    public Object pushRawEventAsync(Map<String,String> rawEvent, Map<String, String> event, boolean isSync, String channelId,boolean isPreview, ActorRef eventSender, Group group, Policy policy) throws Exception {
        boolean retVal;

        if(isPreview) {
            Map<String, Object> eventMap = new HashMap<>(1);
            ObjectMapper objectMapper = new ObjectMapper();
            // Unlike pushEvent, rawEvent is serialized as given, with no HecUtils formatting, so
            // "_raw" holds exactly its keys and values.
            eventMap.put("_raw", objectMapper.writeValueAsString(rawEvent));
            PreviewEventMessage previewEventMessage = new PreviewEventMessage(eventMap);
            eventSender.tell(previewEventMessage, ActorRef.noSender());
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "PushPreviewEventResultsToRouter", "Status", "Sent", "ActorMsg", previewEventMessage, "FromActor", ActorRef.noSender(), "ToActor", eventSender));
            }
            return true;
        }

        // Both rawEvent and event are handed to HecUtils; event is also read for event_id in the
        // logs.
        List<String> events = HecUtils.getHecEventsFromRawEvent(rawEvent, event);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", (policy != null) ? policy.get_key() : null, "FunctionName", "PushEventToHEC",
                    "Status", "Processed",
                    "EventId", (event != null) ? event.get("event_id") : null,
                    "GroupId", (group != null) ? group.getGroupId() : null,
                    "GroupStatus", (group != null) ? group.getGroupStatus() : null,
                    "IsSyncHECEventPush", (!isTokenSame && isSync),
                    "HECChannelId", channelId));
        }
        // Same rule as pushEvent: a sync call with distinct tokens and a null channel logs and
        // throws IllegalArgumentException.
        if (!isTokenSame && isSync) {
            if(isSync && null != channelId) {
                // The ack result is returned unchanged rather than coerced to a boolean, hence the
                // Object return type.
                return httpSyncEventWriter.pushAckEvents(events, channelId);
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", (policy != null) ? policy.get_key() : null, "FunctionName", "PushEventToHEC",
                        "Status", "Failed",
                        "EventId", (event != null) ? event.get("event_id") : null,
                        "GroupId", (group != null) ? group.getGroupId() : null,
                        "GroupStatus", (group != null) ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId,
                        "ErrorMessage", "Invalid HEC Channel Id. Failed to push episode information."));
                throw new IllegalArgumentException("Invalid channel ID so could not group notable event.");
            }
        } else {
            // Shared tokens or non-sync calls use the async writer, and its boolean result is
            // returned boxed.
            retVal = httpEventWriter.pushEvents(events);
        }
        return retVal;
    }
}
