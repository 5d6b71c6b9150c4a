package com.splunk.itsi.rule.engine.core.utils;

import akka.actor.ActorRef;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.HttpEventWriter;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class contains methods to push an event to HEC, or to the preview actor in preview mode.
 *
 */
public class EventPusher {

    private static final Logger LOGGER = LogManager.getLogger(EventPusher.class.getName());

    private HttpEventWriter httpEventWriter;
    private HttpEventWriter httpSyncEventWriter;
    /**
     * Set once in the constructor. When true, both writers are the same object, sync pushes go
     * through the async path, and ack checks are skipped.
     */
    private final boolean isTokenSame;

    public EventPusher(String sessionKey, String splunkdUri, String app) throws Exception {
        this(sessionKey, splunkdUri, app, null);
    }

    /**
     * hecPort may be null, as the three-argument constructor passes. Exceptions from building
     * either writer propagate, so no instance is created.
     */
    public EventPusher(String sessionKey, String splunkdUri, String app, String hecPort) throws Exception {

        // Parses the URI; the result is not used further
        com.splunk.itsi.utils.CommonUtils.getUriComponents(splunkdUri);
        this.httpEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, false, hecPort);
        // A null token name from getTokenName throws NullPointerException out of the constructor.
        if (HecUtils.getTokenName().equals(HecUtils.getSyncTokenName())) {
            // Sharing one instance means no separate sync writer exists in this mode.
            this.httpSyncEventWriter = this.httpEventWriter;
            isTokenSame = true;
        } else {
            isTokenSame = false;
            // The true flag asks HecUtils for the writer bound to the sync token.
            this.httpSyncEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, true, hecPort);

        }
    }


    /**
     * Getting HEC events and pushing it on the HEC endpoint.
     *
     * @param group
     * @param event
     * @param policy
     * @param isDummyFinishEvent
     * @param isLastEvent
     * @param isPreview
     * @return
     * @throws Exception
     */
    public boolean pushEvent(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent,
                            boolean isPreview, ActorRef eventSender) throws Exception {
        // isSync false and a null channelId force the async or preview path. The cast and unboxing
        // require that path to yield a non-null Boolean.
        return (Boolean) pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, false, null, isPreview, eventSender);
    }

    /**
     * Getting HEC events and pushing it on the HEC endpoint for sync token.
     *
     * @param group
     * @param event
     * @param policy
     * @param isDummyFinishEvent
     * @param isLastEvent
     * @param isSync
     * @param channelId
     * @param isPreview
     * @return
     * @throws Exception
     */
    public Map<String, Object> pushSyncEvent(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent, boolean isSync, String channelId,
                                             boolean isPreview, ActorRef eventSender) throws Exception {

        // If 2 tokens are same then do not have to send the event again using sync token.
        if (isTokenSame) {
            // The event is still pushed, through the async writer, but its result is dropped. Null
            // is returned, so there is no ack map to track.
            pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, isSync, channelId, isPreview, eventSender);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Same token found, hence skipping sending data using sync token...");
            }
            return null;
        }
        // Tokens differ, so the event can be pushed using the sync token.
        Object object = pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, isSync, channelId, isPreview, eventSender);

        // Only a sync-writer result from pushAckEvents is a Map. A preview true, or an async
        // result when isSync is false, ends in null.
        if (object instanceof Map) {
            // The cast does not check the map's key or value types.
            return (Map<String, Object>) object;
        } else if (!isTokenSame && !isPreview) {
            // Preview results are expected to be non-Map, so they return null without this
            // warning.
            LOGGER.warn("Sync event is being pushed using async token which is very unlikely,return flag={}", null != object ? object.toString() : null);
        }
        return null;
    }

    /**
     * Getting HEC events and pushing it on the HEC endpoint for sync or async token.
     *
     * If isSync is true and the tokens differ, then send event using sync token. Otherwise event will be pushed using
     * async token only.
     *
     * @param group
     * @param event
     * @param policy
     * @param isDummyFinishEvent
     * @param isLastEvent
     * @param isSync
     * @param channelId
     * @param isPreview
     * @return
     * @throws Exception
     */
    private Object pushEvent(Group group, Map<String, String> event, Policy policy, boolean isDummyFinishEvent, boolean isLastEvent, boolean isSync, String channelId,
                             boolean isPreview, ActorRef eventSender) throws Exception {

        // Preview mode never contacts HEC. eventSender must be non-null here, or tell throws
        // NullPointerException.
        if (isPreview) {
            Map<String, Object> eventToPush = new HashMap<>(1);
            Map<String, String> rawEvent = HecUtils.getEventToPush(group, event, policy, isDummyFinishEvent, isLastEvent, false);
            ObjectMapper mapper = new ObjectMapper();
            // The whole built event is sent as one JSON string under "_raw".
            eventToPush.put("_raw", mapper.writeValueAsString(rawEvent));
            PreviewEventMessage previewEventMessage = new PreviewEventMessage(eventToPush);
            eventSender.tell(previewEventMessage, ActorRef.noSender());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "PushPreviewEventResultsToRouter",
                  "Status", "Sent", "ActorMsg", previewEventMessage, "FromActor", ActorRef.noSender(),
                  "ToActor", eventSender));
            }

            // tell is asynchronous, so true only means the message was queued, not that the actor
            // received it.
            return true;
        } else {
            List<String> events = HecUtils.getHecEvents(group, event, policy, isDummyFinishEvent, isLastEvent);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "FunctionName", "PushEventToHEC",
                        "Status", "Processed",
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "GroupStatus", group != null ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId));
            }
            // isSync alone is not enough. With identical tokens, a sync request falls through to
            // the async writer.
            if (!isTokenSame && isSync) {
                // A non-null channelId is required for an acknowledged push. Its result is the Map
                // that pushSyncEvent returns.
                if ((isSync) && (null != channelId)) {
                    // Sync and channel ID is specified.
                    return httpSyncEventWriter.pushAckEvents(events, channelId);
                }
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "FunctionName", "PushEventToHEC",
                        "Status", "Failed",
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "GroupStatus", group != null ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId,
                        "ErrorMessage", "Invalid HEC Channel Id. Failed to push episode information."));
                // Reached only for a sync request with a null channelId. Nothing has been sent
                // when this is thrown.
                throw new IllegalArgumentException("Invalid channel ID so could not group notable event.");
            } else {
                return httpEventWriter.pushEvents(events);
            }
        }
    }

    /**
     * It will check for ack status of the event.
     *
     * @param channelId
     * @param ackId
     * @return
     * @throws InterruptedException
     */
    public boolean isEventIndexed(String channelId, int ackId) throws InterruptedException {

        // A null channel never reaches the writer and always reports not indexed.
        if (null == channelId) {
            LOGGER.error("Invalid channel ID={}.", channelId, ackId);
            return false;
        }
        // With one shared token, events were pushed without acknowledgement, so there is no ack to
        // poll.
        if (isTokenSame) {
            // token is same no acknowledge check is required. Safe to return true
            LOGGER.warn("Sync and async tokens are the same - no acknowledge check.");
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking status of channel={}, ackId={}.", channelId, ackId);
        }
        // The timeout comes from the http_ack_time_out property, default "10". A non-numeric value
        // makes Integer.valueOf throw NumberFormatException. isIndexed is the only call here that
        // can raise InterruptedException.
        boolean status = httpSyncEventWriter.isIndexed(ackId, channelId, Integer.valueOf(PropertyLoader.getProperty("http_ack_time_out", "10")));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Indexed status for channel={}, ackId={}, isIndexed={}.", channelId, ackId, status);
        }
        return status;
    }

    /**
     * Same routing as the private pushEvent, but the caller supplies the raw event. Group and
     * policy are only logged. Despite the name, isSync with distinct tokens still takes the
     * acknowledged sync path.
     */
    public Object pushRawEventAsync(Map<String, String> rawEvent, Map<String, String> event, boolean isSync,
                                    String channelId, boolean isPreview, ActorRef eventSender, Group group, Policy policy) throws Exception {

        if (isPreview) {
            Map<String, Object> eventToPush = new HashMap<>(1);
            ObjectMapper mapper = new ObjectMapper();
            // rawEvent is serialized as given, with no HecUtils rebuilding as in the other preview
            // branch.
            eventToPush.put("_raw", mapper.writeValueAsString(rawEvent));
            PreviewEventMessage previewEventMessage = new PreviewEventMessage(eventToPush);
            eventSender.tell(previewEventMessage, ActorRef.noSender());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "PushPreviewEventResultsToRouter",
                        "Status", "Sent", "ActorMsg", previewEventMessage, "FromActor", ActorRef.noSender(),
                        "ToActor", eventSender));
            }

            return true;
        } else {
            // HEC payloads are built from both the raw event and the event map.
            List<String> events = HecUtils.getHecEventsFromRawEvent(rawEvent, event);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "FunctionName", "PushEventToHEC",
                        "Status", "Processed",
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "GroupStatus", group != null ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId));
            }

            // Same rule as pushEvent: the sync writer is used only when tokens differ and isSync
            // is true.
            if (!isTokenSame && isSync) {
                if ((isSync) && (null != channelId)) {
                    // Sync and channel ID is specified.
                    return httpSyncEventWriter.pushAckEvents(events, channelId);
                }
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "FunctionName", "PushEventToHEC",
                        "Status", "Failed",
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "GroupStatus", group != null ? group.getGroupStatus() : null,
                        "IsSyncHECEventPush", (!isTokenSame && isSync),
                        "HECChannelId", channelId,
                        "ErrorMessage", "Invalid HEC Channel Id. Failed to push episode information."));
                // Thrown only for a sync request with a null channelId, after the failure is
                // logged.
                throw new IllegalArgumentException("Invalid channel ID so could not group notable event.");
            } else {
                return httpEventWriter.pushEvents(events);
            }
        }
    }
}
