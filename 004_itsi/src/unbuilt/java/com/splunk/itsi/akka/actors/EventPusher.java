/*
 * Actor that sends batches of events to splunkd through an HTTP event writer. The constructor
 * checks the metadata and stores it. preStart then builds the writer from the session_key and
 * splunkduri settings, so the writer exists only once the actor has started. Each
 * EventPusherMessage is passed to the writer, and push failures are logged rather than rethrown.
 * Any other message goes to unhandled.
 */
package com.splunk.itsi.akka.actors;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;

import com.splunk.itsi.message.EventPusherMessage;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.utils.HttpEventWriter;

import java.net.MalformedURLException;
import java.util.Map;

/**
 *
 * All events to be pushed from the client will be sent as message to
 * this actor.
 *
 * The actor uses the configs provided in {@link MetaDataMessage}
 * (session key, splunkd URI) to connect to splunkd.
 *
 */
public class EventPusher extends UntypedActor {

    private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);

    private final MetaDataMessage metaDataMessage;

    private HttpEventWriter httpEventWriter;

    public EventPusher(MetaDataMessage metaData) {
        // Construction is refused when there is no settings map, because preStart reads
        // session_key and splunkduri from it. The exception makes actor creation fail.
        if (metaData == null || metaData.getData() == null) {
            LOGGER.error("Required MetaDataMessage instance to initialized this Event Pusher Actor");
            throw new IllegalArgumentException(
                    "Failed to initialized actor because of invalid meta data");
        }
        metaDataMessage = metaData;
        httpEventWriter = null;

    }

    public static Props props(final MetaDataMessage metaData) {
        // The Creator captures the same metadata, so every instance built from these Props,
        // including one built on restart, gets identical settings.
        return Props.create(new Creator<EventPusher>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EventPusher create() throws MalformedURLException {
                return new EventPusher(metaData);
            }
        });
    }

    private HttpEventWriter initializeHttpWriter(MetaDataMessage metaData) throws Exception {
        Map<String, String> settings = metaData.getData();
        try {
            HttpEventWriter httpEventWriter = HecUtils.getHttpEventWriter(
                    settings.get("session_key"),
                    "SA-ITOA",
                    settings.get("splunkduri"),
                    false);
            return httpEventWriter;
        } catch (Exception e) {
            // The error is logged and then rethrown, so preStart fails and the supervisor deals
            // with it instead of the actor running without a writer.
            LOGGER.error(e, e.getMessage());
            throw e;
        }
    }


    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof EventPusherMessage) {
            handleEventPusherMessage((EventPusherMessage) message);
        } else {
            unhandled(message);
        }

    }

    private void handleEventPusherMessage(EventPusherMessage message) {
        // Any exception is caught and logged here, so a failed push loses only this batch and the
        // actor is not restarted.
        try {
            // main function of this actor to push events to splunkd
            boolean isPushed = httpEventWriter.pushEvents(message.getData());
            LOGGER.info("Pushed events to indexer using HEC, return status={}", isPushed);
        } catch (Exception e) {
            LOGGER.error("Failed to push events={}", message.getData().toArray());
            LOGGER.error(e, e.getMessage());
        }

    }

    @Override
    public void preStart() throws Exception {
        // Runs before any message is handled, which ensures the writer is set before
        // handleEventPusherMessage uses it.
        httpEventWriter = initializeHttpWriter(metaDataMessage);
        super.preStart();
    }


}
