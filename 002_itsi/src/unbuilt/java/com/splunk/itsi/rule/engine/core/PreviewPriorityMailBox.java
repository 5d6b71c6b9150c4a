/*
 * Orders messages in an actor's unbounded priority mailbox, so that policy messages are handled
 * first, then preview result requests and other messages, then done messages, and a PoisonPill
 * last. Messages with equal priority have no order guaranteed between them.
 */
package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedPriorityMailbox;

import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PreviewResultMessage;
import com.typesafe.config.Config;

public class PreviewPriorityMailBox extends UnboundedPriorityMailbox {
    // needs this exact constructor signature
    public PreviewPriorityMailBox(ActorSystem.Settings settings, Config config) {
        // Create a new PriorityGenerator, lower prio means more important
        super(new PriorityGenerator() {
            // The branches are tested in order, so a message matching more than one type gets the
            // first match. For example, a PreviewResultMessage gets 1 and a PolicyMessage gets 0,
            // so a policy that arrives after a pending result request is still handled before it.
            public int gen(Object message){
                if (message instanceof PreviewResultMessage)
                    return 1;
                else if (message instanceof DoneMessage)
                    return 3;
                else if (message.equals(PoisonPill.getInstance()))     // PoisonPill (lowest priority)
                    return 4;
                else if(message instanceof PolicyMessage)              //High Priority
                    return 0;
                else
                    return 1;
            }
        });
    }
}
