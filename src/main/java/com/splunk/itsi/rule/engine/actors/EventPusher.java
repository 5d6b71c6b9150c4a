/*
 * Defines an actor that sends batches of event data to Splunk through the HTTP Event Collector.
 * The constructor checks and keeps the metadata, and preStart then builds the HTTP writer from the
 * session key and management URI in it. Each EventPusherMessage is logged on receipt, pushed
 * through the writer and logged again when done. Push failures are logged and swallowed, so the
 * actor keeps processing later messages. Any other message is logged as a failed match and passed
 * to unhandled.
 */
package com.splunk.itsi.rule.engine.actors;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.EventPusherMessage;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.HttpEventWriter;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

/**
 * Actor used to push events using Splunk Http Events Data Collection API.
 */
public class EventPusher extends AbstractActor {

    private final Logger LOGGER = LogManager.getLogger(this);
    private final MetaDataMessage metaDataMessage;
    private HttpEventWriter httpEventWriter;
    /**
     * Short random id added to each log line, so several instances (for example routees of one
     * pool) can be told apart.
     */
    private String actorInstanceId = LogHelper.generateRandomId(4);
    /**
     * Computed once from static RulesEngineSearch state when the actor is constructed, then put
     * into the log4j ThreadContext again before each message, because the dispatcher may run this
     * actor on different threads.
     */
    private String threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(
            RulesEngineSearch.rulesEngineInstanceId,
            RulesEngineSearch.isPreview,
            RulesEngineSearch.isModInput,
            RulesEngineSearch.isQueueMode);

    /**
     * Throws if the metadata or its data map is null, so actor creation fails. The writer stays
     * null until preStart.
     */
    public EventPusher(MetaDataMessage metaData) {
        ThreadContext.put("component", threadContextComponentName);
        if (metaData != null && metaData.getData() != null) {
            metaDataMessage = metaData;
            httpEventWriter = null;
        } else {
            LOGGER.error("MetaDataMessage instance required to initialize this Event Pusher actor.");
            throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
        }
    }

    // our version of the actor "props" factory. Starts actor with metadata.
    public static Props props(final MetaDataMessage metaData) {
        // The Creator captures metaData, so Props can build a new instance with the same metadata
        // each time one is needed.
        return Props.create(EventPusher.class, new Creator<EventPusher>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EventPusher create() throws MalformedURLException {
                return new EventPusher(metaData);
            }
        });
    }

    /**
     * Reads session_key and splunkduri from the settings map, and a missing key is passed on as
     * null. Any exception is logged and rethrown, so preStart fails with it.
     */
    private HttpEventWriter initializeHttpWriter(MetaDataMessage metaData) throws Exception {
        Map<String, String> settings = metaData.getData();
        try {
            HttpEventWriter httpEventWriter = HecUtils.getHttpEventWriter(settings.get("session_key"),
                    "SA-ITOA", settings.get("splunkduri"), false, null);
            return httpEventWriter;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(EventPusherMessage.class, message -> {
                    ThreadContext.put("component", threadContextComponentName);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "ActorMsg", message,
                            "Status", "Received"));
                    this.handleEventPusherMessage(message);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "ActorMsg", message,
                            "Status", "Processed"));
                })
                .matchAny(message -> {
                    ThreadContext.put("component", threadContextComponentName);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                            "ActorMsg", message,
                            "Status", "Received"));
                    LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed",
                            "aiId", actorInstanceId, "FunctionName", "PekkoMessageMatching",
                            "PekkoMessage", message));
                    // Hands the message to Pekko's unhandled handling instead of dropping it
                    // silently.
                    this.unhandled(message);
                })
                .build();
    }

    /**
     * This method pushes the message to indexer using HEC.
     *
     * @param message EventPusher message
     */
    private void handleEventPusherMessage(EventPusherMessage message) {
        try {
            // The returned status is only logged, and a false result is not treated as an error.
            boolean isPushed = httpEventWriter.pushEvents(message.getData());
            LOGGER.info("Pushed events to indexer using HEC. Return status={}", isPushed);
        } catch (Exception e) {
            // Logs the whole batch so failed events can be found. The exception does not
            // propagate, so the supervisor never restarts the actor for it.
            LOGGER.error("Failed to push events={}", Arrays.toString(message.getData().toArray()));
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void preStart() throws Exception {
        // The writer is built here, not in the constructor, so a failure here makes the actor fail
        // to start and leaves the outcome to its supervisor.
        httpEventWriter = initializeHttpWriter(metaDataMessage);
        super.preStart();
    }
}
