/*
 * Sends one PulseMessage to a router actor each time it is run; a scheduler can use it as a
 * periodic task. The router is fixed at construction and must not be null. Each run tags the
 * thread's log context with the rules engine instance before logging, so its log lines are
 * attributed to this engine.
 */
package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorRef;

import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class PulseManager implements Runnable{

    private static final Logger LOGGER = LogManager.getLogger(PulseManager.class.getName());
    private ActorRef router;

    /**
     * Rejects a null router at once, so a bad setup fails here and not later when the task runs.
     */
    public PulseManager(ActorRef router) {
        if(null == router )
        {
            throw new IllegalArgumentException("Failed to initiate pulse manager because of invalid router instance.");
        }else{
            this.router = router;
        }
    }

    @Override
    public void run() {
        // add the componentName to thread-context
        ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,
                RulesEngineSearch.isPreview, RulesEngineSearch.isModInput));
        if (LOGGER.isDebugEnabled()) LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started"));
        try{
            // Since the constructor refuses null, a constructed instance always takes the send
            // branch.
            if(null != router && router instanceof ActorRef){
                PulseMessage pluseMsg = new PulseMessage();
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "SendPulseMessage",
                        "Status", "Sent", "ActorMsg", pluseMsg, "ToActor", router));
                // The message is sent with no sender, so the router cannot reply to this task.
                this.router.tell(pluseMsg, ActorRef.noSender());
            }else{
                LOGGER.info(LogHelper.GenerateLogMessage("Status", "Skipped"));
            }
        }finally {
            if (LOGGER.isDebugEnabled()) LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Stopped"));
        }

    }


}
