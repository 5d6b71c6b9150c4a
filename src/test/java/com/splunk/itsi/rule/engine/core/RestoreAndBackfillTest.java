package com.splunk.itsi.rule.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The rules engine in search mode, run by the search driver against the stand-in host server:
 * episodes restored at start, events missed while it was down, and the periodic backfill of the
 * resilience manager.
 */
class RestoreAndBackfillTest {

    static final String COUNT_OF_10 = "{\"type\":\"notable_event_count\",\"config\":{\"operator\":\">=\",\"limit\":\"10\"}}";

    static String trackedAlert(String eventId) {
        return "{\"event_id\":\"" + eventId + "\",\"source\":\"demo\",\"host\":\"h1\",\"title\":\"t\",\"severity\":\"3\",\"status\":\"1\"}";
    }

    @Test
    void restartRestoresTheEpisodeAndGroupsTheMissedEventsIntoIt() throws Exception {
        try (StandIn host = EpisodeBreakingTest.hostWithPolicy(COUNT_OF_10)) {
            long now = System.currentTimeMillis() / 1000;
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 2, "e1," + now + ",h1", "e2," + now + ",h1", "e3," + now + ",h1");
            host.index("itsi_tracked_alerts", trackedAlert("m1"), trackedAlert("m2"));

            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 2, "n1," + now + ",h1");

            assertEquals(Set.of(List.of("e1", "e2", "e3", "m1", "m2", "n1")), EpisodeBreakingTest.episodes(host));
        }
    }

    @Test
    void periodicBackfillGroupsAnEventTheSearchNeverSent() throws Exception {
        try (StandIn host = EpisodeBreakingTest.hostWithPolicy(COUNT_OF_10)) {
            long now = System.currentTimeMillis() / 1000;
            // b1 is stored once e1 is grouped, so after the backfill at start.
            Thread indexLater = new Thread(() -> {
                try {
                    while (host.get("/standin/index/itsi_grouped_alerts").isEmpty()) {
                        Thread.sleep(100);
                    }
                    host.index("itsi_tracked_alerts", trackedAlert("b1"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            indexLater.start();

            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC + "periodic_backfill_frequency=1\nperiodic_backfill_to_realtime_gap=0\n", 6, "e1," + now + ",h1");

            assertEquals(Set.of(List.of("b1", "e1")), EpisodeBreakingTest.episodes(host));
        }
    }
}
