package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedPriorityMailbox;

import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PreviewResult;
import com.typesafe.config.Config;

/**
 * Queues policy messages first, then preview results and other messages,
 * then done messages and finally the poison pill
 */
public class PreviewPriorityMailBox extends UnboundedPriorityMailbox {

    /**
     * A lower number is handled first: policy messages 0, preview results and any other type 1,
     * DoneMessage 3, poison pill 4. So events sent before the DoneMessage are taken ahead of it,
     * and the pill comes last.
     */
    public PreviewPriorityMailBox(ActorSystem.Settings settings, Config config) {
        super(new PriorityGenerator() {
            @Override
            public int gen(Object message) {

                // smaller numeric values result in higher priority
                if (message instanceof PreviewResult) {
                    // preview results have relatively a lower priority
                    return 1;
                }
                if (message instanceof DoneMessage) {
                    // we should probably process remaining messages before terminating
                    return 3;
                }
                // The pill is matched by equality with the shared instance, not by type.
                if (message.equals(PoisonPill.getInstance())) {
                    // the lowest priority. This is low because we might have results to flush when this hits.
                    return 4;
                }

                // all policy messages
                else if (message instanceof PolicyMessage) {
                    return 0;
                }

                // for all other types
                else
                    // same priority as preview results
                    return 1;
            }
        });
    }

}
