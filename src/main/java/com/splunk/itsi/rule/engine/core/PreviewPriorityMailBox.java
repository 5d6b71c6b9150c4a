package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PreviewResultMessage;
import com.typesafe.config.Config;

import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.PoisonPill;
import org.apache.pekko.dispatch.PriorityGenerator;
import org.apache.pekko.dispatch.UnboundedPriorityMailbox;

/**
 * Priority mailbox used in preview mode. Lower values are processed first: policy messages come first,
 * done messages and the poison pill are processed last.
 */
public class PreviewPriorityMailBox extends UnboundedPriorityMailbox {
    public PreviewPriorityMailBox(final ActorSystem.Settings settings, Config config) {
        // Lower numbers are dequeued first: 0 for policy messages, 1 for preview results and
        // anything unmatched, 3 for done messages, 4 for the poison pill. The actor therefore
        // stops only after queued done messages are handled. Equal priorities are not guaranteed
        // to keep arrival order in this mailbox.
        super(new PriorityGenerator() {
            @Override
            public int gen(Object message) {
                if (message instanceof PreviewResultMessage) {
                    return 1;
                } else if (message instanceof DoneMessage) {
                    return 3;
                } else if (message.equals(PoisonPill.getInstance())) {
                    return 4;
                } else if (message instanceof PolicyMessage) {
                    return 0; //highest priority
                } else {
                    return 1;
                }
            }
        });
    }

}
