/*
 * Akka actor that sends batches of events through an HttpEventWriter obtained from HecUtils. The
 * actor is built through props with a MetaDataMessage whose data map supplies the session_key and
 * splunkduri settings. The constructor validates that metadata and sets up the logging context,
 * and preStart then creates the writer, so the writer stays null until the actor has started. Each
 * EventPusherMessage is logged as received, pushed, and logged as processed. Any other message is
 * logged as a warning and handed to unhandled.
 */
package com.splunk.itsi.rule.engine.actors;

import akka.actor.AbstractActor;
import akka.actor.Props;
import akka.event.DiagnosticLoggingAdapter;
import akka.event.Logging;
import akka.japi.Creator;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.EventPusherMessage;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.HttpEventWriter;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

/**
 * Event pusher akka actor
 */
public class EventPusher extends AbstractActor {
    private final DiagnosticLoggingAdapter LOGGER = Logging.getLogger(this);
    private String actorInstanceId;
    private final MetaDataMessage metaDataMessage;
    private HttpEventWriter httpEventWriter;
    private String threadContextComponentName;

    /**
     * Any exception thrown by the constructor, such as the IllegalArgumentException for missing
     * metadata, is raised when the actor system instantiates the actor, not when this method is
     * called.
     */
    public static Props props(final MetaDataMessage metaData) {
        // We have to use an anonymous class to provide Props object for this actor as we would like to pass
        // MetaDataMessage object to constructor of this actor.
        return Props.create(EventPusher.class, new Creator<EventPusher>(){
            private static final long serialVersionUID = 1L;
            public EventPusher create() throws MalformedURLException{
                return new EventPusher(metaData);
            }
        });
    }
    /**
     * Allow only initialization with metaData
     * @param metaData
     */
    public EventPusher(MetaDataMessage metaData){
        // A short random id tags every log line from this actor instance, so lines from different
        // instances can be told apart.
        actorInstanceId= LogHelper.generateRandomId(4);
        threadContextComponentName=LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput);
        // The component name goes both into the log4j ThreadContext and into the Akka adapter's
        // MDC. ThreadContext is per thread, and messages may be processed on other dispatcher
        // threads, so createReceive puts it again for each message.
        ThreadContext.put("component", threadContextComponentName);
        Map<String, Object> mdc = new HashMap<>();
        mdc.put("component", threadContextComponentName);
        LOGGER.setMDC(mdc);
        // Validation runs after the logging setup so the error line already carries the component
        // name.
        if(metaData == null || metaData.getData() == null) {
            LOGGER.error("MetaDataMessage instance required to initialize this Event Pusher actor.");
            throw new IllegalArgumentException("Failed to initialize actor because of invalid metadata.");
        }
        // Initialize metaDataMessage
        this.metaDataMessage = metaData;
        this.httpEventWriter = null;
    }

    @Override
    public void preStart() throws Exception {
        // The writer is created here rather than in the constructor. An exception rethrown by
        // initializeHttpWriter makes the actor's start fail.
        this.httpEventWriter = initializeHttpWriter(this.metaDataMessage);
        super.preStart();
    }

    private HttpEventWriter initializeHttpWriter(MetaDataMessage metaData) throws Exception {
        Map<String, String> settings = metaData.getData();
        HttpEventWriter httpEventWriter;
        try {
            httpEventWriter = HecUtils.getHttpEventWriter(settings.get("session_key"), "SA-ITOA",
                    settings.get("splunkduri"), false, null);
        }catch (Exception e){
            // The exception is logged here with its stack and then rethrown unchanged, so the
            // caller still sees the original failure.
            LOGGER.error(e, e.getMessage());
            throw e;
        }
        return httpEventWriter;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(EventPusherMessage.class, message -> {
                    ThreadContext.put("component", threadContextComponentName);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Received"));
                    handleEventPusherMessage(message);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Processed"));
                })
                .matchAny( message -> {
                    ThreadContext.put("component", threadContextComponentName);
                    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Received"));
                    LOGGER.warning(LogHelper.GenerateLogMessage("Status", "Failed", "aiId", actorInstanceId, "FunctionName", "AkkaMessageMatching", "AkkaMessage", message));
                    // unhandled lets Akka publish the message as an UnhandledMessage on the event
                    // stream.
                    unhandled(message);
                })
                .build();
    }

    /**
     * Exceptions are caught and logged together with the events, so a failed push neither restarts
     * the actor nor is retried here.
     */
    private void handleEventPusherMessage(EventPusherMessage message) {
        try{
            boolean isPushed = this.httpEventWriter.pushEvents(message.getData());
            LOGGER.info("Pushed events to indexer using HEC. Return status={}", isPushed);
        }catch (Exception e){
            LOGGER.error("Failed to push events={}", message.getData().toArray());
            LOGGER.error(e, e.getMessage());
        }
    }
}
