package com.splunk.itsi.rule.engine.actors;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.routing.DefaultResizer;
import akka.routing.RoundRobinPool;

/**
 * Class including utility methods for actors
 */
public class ActorUtils {
    private ActorUtils() {}

    /**
     * Creates a resizable round robin router as a child actor of the given context.
     * @param min
     * @param max
     * @param routerName
     * @param supervisorStrategy
     * @param context
     * @param props
     * @return
     */
    public static ActorRef createResizableRoundRobinRouter(int min, int max, String routerName, SupervisorStrategy supervisorStrategy, ActorContext context, Props props) {
        // The pool starts with min routees, and the resizer keeps the count between min and max as
        // load changes.
        DefaultResizer defaultResizer = new DefaultResizer(min, max);
        // The supervisor strategy is applied to the routees, so their failures are handled by the
        // router, not by the caller's context.
        return context.actorOf(new RoundRobinPool(min).
                withResizer(defaultResizer).
                withSupervisorStrategy(supervisorStrategy)
                .props(props)
                , routerName);
    }
}
