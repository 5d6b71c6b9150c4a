/*
 * Sends a pulse to a router actor each time run is called, reusing the single PulseMessage built
 * in the constructor for every send.
 */
package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorRef;

import com.splunk.itsi.rule.engine.message.PulseMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PulseManager implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(PulseManager.class.getName());
    private ActorRef router;
    private PulseMessage pulseMessage;

    public PulseManager(ActorRef router) {
        if (null == router)
            new IllegalArgumentException("Failed to initiate Pulse Manager because of Invalid router instance ");

        this.router = router;
        this.pulseMessage = new PulseMessage();
    }

    @Override
    public void run() {
        if (null != router && router instanceof ActorRef) {
            LOGGER.debug("Sending pulse message");
            // The router is given as its own sender, so any reply to the pulse goes back to the
            // router.
            router.tell(pulseMessage, router);
        } else {
            // Reached when router is null; nothing is sent.
            LOGGER.debug("There is no longer to send pulse message");
        }
    }
}
