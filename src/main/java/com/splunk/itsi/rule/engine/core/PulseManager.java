/*
 * Sends one PulseMessage to a router actor each time run is called, after tagging the thread's log
 * context with the rules engine instance settings. As a Runnable it can be handed to any executor,
 * and each run sends exactly one message or logs a skip. The router is fixed at construction, and
 * a null router is rejected there with IllegalArgumentException.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.ActorRef;

public class PulseManager implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(PulseManager.class.getName());
    private ActorRef router;

    public PulseManager(ActorRef router) {
        if(null == router) {
            throw new IllegalArgumentException("Failed to initiate pulse manager because of invalid router instance.");
        }
        this.router = router;
    }

    @Override
    public void run() {
        // Log4j ThreadContext is per thread, so the component tag is set on every run for
        // whichever thread executes it, using the static RulesEngineSearch values current at that
        // moment.
        ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(
                RulesEngineSearch.rulesEngineInstanceId,
                RulesEngineSearch.isPreview,
                RulesEngineSearch.isModInput,
                RulesEngineSearch.isQueueMode));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started"));
        }

        try {
            if(null != router && router instanceof ActorRef) {
                PulseMessage pluseMsg = new PulseMessage();
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "SendPulseMessage", "Status", "Sent", "ActorMsg", pluseMsg, "ToActor", router));
                // Sent with no sender, so the router has no reference to reply to.
                router.tell(pluseMsg, ActorRef.noSender());
            } else {
                LOGGER.info(LogHelper.GenerateLogMessage("Status", "Skipped"));
            }

        } finally {
            // The finally block makes sure the debug "Stopped" line is logged even if building or
            // sending the message throws.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Stopped"));
            }
        }

    }
}
