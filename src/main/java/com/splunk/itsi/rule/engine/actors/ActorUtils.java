/*
 * Builds round-robin router actors whose pool of routees grows and shrinks between given bounds.
 * Each router is created as a named child of the calling actor's context and runs under a given
 * supervisor strategy.
 */
package com.splunk.itsi.rule.engine.actors;

import org.apache.pekko.actor.ActorContext;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.actor.SupervisorStrategy;
import org.apache.pekko.routing.DefaultResizer;
import org.apache.pekko.routing.RoundRobinPool;

/**
 *
 * Class to separate support functions like creating Routers and other re-usable functions.
 */
public class ActorUtils {
    private ActorUtils() {}

    public static ActorRef createResizableRoundRobinRouter(int min, int max, String routerName,
                                                           SupervisorStrategy supervisorStrategy,
                                                           ActorContext context,
                                                           Props props) {
        // The pool starts with min routees, and the resizer may add routees up to max or remove
        // them down to min. Each routee is built from props, and routerName must be unique among
        // the context's children.
        DefaultResizer defaultResizer = new DefaultResizer(min, max);
        return context.actorOf(new RoundRobinPool(min).withResizer(defaultResizer)
                        .withSupervisorStrategy(supervisorStrategy)
                        .props(props)
                , routerName);
    }
}
