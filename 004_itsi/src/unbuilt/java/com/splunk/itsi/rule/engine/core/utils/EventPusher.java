/*
 * Sends grouped events either to a preview actor or through HTTP event writers, keeping a second,
 * acknowledged writer for sync pushes when the sync token name differs from the normal one. The
 * constructor decides this once: with matching token names, one writer serves both roles and
 * isTokenSame turns off every sync-specific path. A sync caller pushes through pushSyncEvent with
 * a channel id, gets back the map from pushAckEvents, then calls isEventIndexed with that channel
 * and an ack id to check indexing through the same sync writer.
 */
package com.splunk.itsi.rule.engine.core.utils;

import akka.actor.ActorRef;

import com.fasterxml.jackson.databind.ObjectMapper;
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

public class EventPusher {

    private static final Logger LOGGER = LogManager.getLogger(EventPusher.class.getName());

    /**
     * Writer for every non-sync push.
     */
    private HttpEventWriter httpEventWriter;

    /**
     * Writer for acknowledged pushes and index checks; it is the same instance as httpEventWriter
     * when the token names match.
     */
    private HttpEventWriter httpSyncEventWriter;

    private final boolean isTokenSame;

    public EventPusher(String sessionKey, String splunkdUri, String app) throws Exception {
        com.splunk.itsi.utils.CommonUtils.getUriComponents(splunkdUri);
        httpEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, false);
        if(HecUtils.getTokenName().equals(HecUtils.getSyncTokenName())) {
            httpSyncEventWriter = httpEventWriter;
            isTokenSame = true;
        }
        else {
            isTokenSame = false;
            httpSyncEventWriter = HecUtils.getHttpEventWriter(sessionKey, app, splunkdUri, true);
        }
    }

    public boolean pushEvent(final Group group, final Map<String, String> event, final Policy policy, boolean isDummyFinishEvent,
                             boolean isLastEvent, boolean isPreview, ActorRef eventSender) throws Exception {
        // The cast relies on isSync being false here, which routes only to preview or
        // httpEventWriter.pushEvents and never to pushAckEvents.
        return (Boolean) pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, false, null, isPreview, eventSender);
    }

    public Map<String, Object> pushSyncEvent(final Group group, final Map<String, String> event, final Policy policy,
                                             boolean isDummyFinishEvent, boolean isLastEvent, boolean isSync, String channelId, boolean isPreview , ActorRef eventSender) throws Exception {
        // With one shared token the event still goes out through the shared writer, but no ack map
        // exists, so callers get null and must not expect an ack id.
        if(isTokenSame){
            pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, isSync, channelId, isPreview, eventSender);
            LOGGER.warn("Found same token, hence skipping sending data using sync token..");
            return null;
        }
        Object object;
        // Only a Map result counts as a sync success; anything else, such as the true returned for
        // a preview, yields null.
        if(!((object = pushEvent(group, event, policy, isDummyFinishEvent, isLastEvent, isSync, channelId, isPreview , eventSender)) instanceof Map)) {
            //silently dropping this.. logged since it is not expected to happen
            if(!isTokenSame && !isPreview) {
                LOGGER.warn("Sync event is being pushed using async token which is very unlikely,return flag={}", null != object ? object.toString() : null);
            }
            return null;
        }
        return (Map) object;
    }

    private Object pushEvent(final Group group, final Map<String, String> event, final Policy policy, boolean isDummyFinishEvent,
                             boolean isLastEvent, boolean isSync, String channelId, boolean isPreview , ActorRef eventSender) throws Exception {
        // Preview events never go over HTTP: the event is serialized to JSON under "_raw" and told
        // to eventSender, which must be non-null here, and the method returns true.
        if(isPreview){
            Map<String, Object> eventToPush = new HashMap<>(1);
            Map<String, String> rawEvent = HecUtils.getEventToPush(group, event, policy, isDummyFinishEvent, isLastEvent, false);
            ObjectMapper mapper = new ObjectMapper();
            eventToPush.put("_raw", mapper.writeValueAsString(rawEvent));
                eventSender.tell(new PreviewEventMessage(eventToPush), ActorRef.noSender());
            LOGGER.info("Successfully send preview data, to router..");
            return true;
        }
        final List<String> events = HecUtils.getHecEvents(group, event, policy, isDummyFinishEvent, isLastEvent);
        // A sync push with a null channel id throws rather than falling back to the async writer.
        if (!isTokenSame && isSync) {
            if (isSync && null != channelId) {
                return this.httpSyncEventWriter.pushAckEvents(events, channelId);
            } else {
                LOGGER.error("Invalid channel id={} so failed to push notable group information", channelId);
                throw new IllegalArgumentException("Invalid channel ID so could not put notable event");
            }
        }
        return this.httpEventWriter.pushEvents(events);
    }

    public boolean isEventIndexed(String channelId, int ackId) throws InterruptedException {
        // A null channel cannot be checked, so it reports not indexed.
        if(null == channelId) {
            LOGGER.error("Invalid channel id={}", channelId, ackId);
            return false;
        }
        // With a shared token nothing was pushed with acks, so indexing is assumed.
        if(isTokenSame) {
            LOGGER.warn("Sync and async token is same so no acknowledge check");
            return true;
        }
        LOGGER.debug("Checking status of channel={}, ackId={}", channelId, ackId);
        // The timeout comes from http_ack_time_out, default 10; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        boolean status = this.httpSyncEventWriter.isIndexed(ackId, channelId, Integer.valueOf(PropertyLoader.getProperty("http_ack_time_out", "10")));
        LOGGER.debug("Indexed status for channel={}, ackId={}, isIndexed={}", channelId, ackId, status);
        return status;
    }
}
