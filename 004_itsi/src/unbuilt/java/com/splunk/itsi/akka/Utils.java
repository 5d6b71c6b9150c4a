/*
 * Creates a router actor as a child of the given context: a round-robin pool whose resizer keeps
 * the number of routees between min and max. Each routee is built from the given props, and the
 * pool applies the given supervisor strategy.
 */
package com.splunk.itsi.akka;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorContext;
import akka.routing.DefaultResizer;
import akka.routing.RoundRobinPool;

public class Utils {

    private Utils() {
    }

    public static ActorRef createResizableRoundRobinRouter(int min, int max, String routerName,
                                                           SupervisorStrategy supervisorStrategy,
                                                           UntypedActorContext context, Props props) {

        DefaultResizer defaultResizer = new DefaultResizer(min, max);
        // The pool's starting size equals the resizer's lower bound, so it begins with min
        // routees.
        return context.actorOf(new RoundRobinPool(min).withResizer(defaultResizer).withSupervisorStrategy(
                supervisorStrategy).props(props), routerName);
    }


}
