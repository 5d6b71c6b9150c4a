package com.splunk.itsi.rule.engine.core;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;

import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.PreviewResult;
import com.splunk.itsi.utils.CsvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects preview event maps and returns them as CSV in batches whenever a PreviewResult asks. A
 * DoneMessage marks that no more events will arrive.
 */
public class PreviewAggregator extends UntypedActor {
    private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);

    private final List<Map<String, Object>> events;
    private boolean isDone;

    /**
     * Default constructor
     */
    public PreviewAggregator() {
        events = new ArrayList<>();
        isDone = false;
    }

    /**
     * Creates this actor
     *
     * @return props for creating a PreviewAggregator
     */
    public static Props props() {
        return Props.create(new Creator<PreviewAggregator>() {
            private static final long serialVersionUID = 1L;

            @Override
            public PreviewAggregator create() {
                return new PreviewAggregator();
            }
        });
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof PreviewEventMessage) {
            final Map<String, Object> result = ((PreviewEventMessage) message).getData();
            // The logged number counts from 1 and includes the event being added.
            LOGGER.debug("Processing preview message number={}", (events.size() + 1));
            events.add(result);
        } else if (message instanceof PreviewResult) {
            //get the preview result aggregates from events
            LOGGER.debug("Handing preview result message={}", message);
            String csvData;

            // check if we are complete and done processing, but only if
            // we have no remaining previews to send
            if (this.isDone && events.size() == 0) {
                LOGGER.debug("Successfully completed aggregating events...");
                // signify that we are done (not erroring)
                csvData = "ITSI-RULES-ENGINE-PREVIEW-DONE";
            } else {
                // returns null if the conversion failed
                csvData = getCsvData();
                if (null == csvData) {
                    // A failed conversion replies with an empty string, not null. The events stay
                    // held and are converted again on the next PreviewResult.
                    csvData = "";
                }
            }

            //send the csv data back to the sender
            getSender().tell(csvData, getSelf());
            LOGGER.debug("Successfully send aggregate preview result with size={}", csvData.length());
        }
        else if (message instanceof DoneMessage) {
            // all events have been sent
            LOGGER.debug("Handling done message..");
            this.isDone = true;

        }
    }

    /**
     * Returns the CSV of all held events and empties the list only on success. On failure it
     * returns null and keeps the events.
     */
    private String getCsvData() {
        // convert the current list of events to csv and clear it on success
        String csvData = CsvUtils.convertMapListToString(events);
        if (csvData != null) {
            LOGGER.debug("Successfully convert {} events to csv format", events.size());
            events.clear();
            return csvData;
        } else {
            //log a warning, keep the events and return null
            LOGGER.warning("Could not to convert map={} to csv format", events.size());
            return null;
        }
    }

}
