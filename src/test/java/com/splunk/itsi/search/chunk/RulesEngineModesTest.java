package com.splunk.itsi.search.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.NatsPublisher;
import standin.StandIn;

/**
 * The rules engine's other modes, started by the search driver against the stand-in host server:
 * mod-input and queue mode read pulse lines and take their events from the notable events search
 * or the NATS queue; in search mode the mode manager keeps the real-time search from running beside
 * the NATS mod input.
 */
class RulesEngineModesTest {

    static final String GETINFO_REPLY = "{\"finished\": false, \"type\": \"stateful\"}";

    /** Three events of two hosts, as JSON objects. */
    static String[] events(String idPrefix) {
        long now = System.currentTimeMillis() / 1000;
        String[] events = new String[3];
        for (int i = 0; i < 3; i++) {
            events[i] = "{\"event_id\":\"" + idPrefix + i + "\",\"_time\":\"" + now + "\",\"source\":\"demo\",\"sourcetype\":\"stash\","
                    + "\"host\":\"h" + i % 2 + "\",\"title\":\"t" + i + "\",\"severity\":\"3\",\"status\":\"1\"}";
        }
        return events;
    }

    /** Runs the engine in a pulse mode; it answers the getinfo line only, whatever the pulses and the end of input. */
    static void runPulses(StandIn host, String properties, String mode) throws Exception {
        String out = host.run(List.of("--lines", "--pulses", "4", "--pulse-interval", "1"),
                List.of("-DitsiRulesEngine.localConfigurationFile=" + StandIn.file(".properties", properties)),
                RulesEngineSearch.class.getName(), mode);
        assertEquals(GETINFO_REPLY, out.strip());
    }

    /** The events were pushed to the grouped alerts index by policy p1, in one episode per host. */
    static void assertGroupedByHost(StandIn host, String idPrefix) throws Exception {
        Map<String, Set<String>> episodesByHost = new HashMap<>();
        Set<String> grouped = new HashSet<>();
        for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
            assertEquals("p1", event.get("itsi_policy_id").asText());
            episodesByHost.computeIfAbsent(event.get("host").asText(), h -> new HashSet<>()).add(event.get("itsi_group_id").asText());
            grouped.add(event.get("event_id").asText());
        }
        assertEquals(Set.of(idPrefix + 0, idPrefix + 1, idPrefix + 2), grouped);
        assertEquals(2, new HashSet<>(episodesByHost.values()).size());
        assertTrue(episodesByHost.values().stream().allMatch(ids -> ids.size() == 1), episodesByHost.toString());
    }

    @Test
    void modInputGroupsTheEventsOfTheNotableEventsSearch() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", RulesEngineSearchTest.POLICY);
            host.index("itsi_tracked_alerts", events("m"));

            // Without the backfill at start, the events can only come from the notable events search (run at once).
            runPulses(host, "skip_backfill_process_for_queue_mode=true\n", "modinput");

            assertGroupedByHost(host, "m");
        }
    }

    @Test
    void queueModeGroupsTheEventsPublishedToNats() throws Exception {
        boolean natsUp;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 4222), 1000);
            natsUp = true;
        } catch (IOException e) {
            natsUp = false;
        }
        assumeTrue(natsUp || System.getenv("CI") != null, "no nats-server -js on 127.0.0.1:4222");
        try (StandIn host = new StandIn()) {
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", RulesEngineSearchTest.POLICY);
            String subject = "itsi_tracked_alerts_" + UUID.randomUUID().toString().replace("-", "");
            NatsPublisher.main(new String[]{"--subject", subject, StandIn.file(".jsonl", String.join("\n", events("q")))});

            // Node discovery is on by default: the stand-in answers 404 (no cluster), so the configured URL stays.
            runPulses(host, "itsi_tracked_alerts_queue_server_url=nats://127.0.0.1:4222\nitsi_tracked_alerts_queue_subject=" + subject + "\n",
                    "queueMode");

            assertGroupedByHost(host, "q");
        }
    }

    @Test
    void realTimeSearchBesideTheNatsModInputDisablesItsSavedSearchThenEnds() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", RulesEngineSearchTest.POLICY);
            host.post(StandIn.NS + "data/inputs/itsi_nats_mod_input/nats_mod_input/enable", "");
            String props = StandIn.file(".properties", "policy_fetch_period=1\n");

            String out = host.run(List.of("--events", StandIn.file(".csv", RulesEngineSearchTest.events()), "--hold", "6"),
                    List.of("-DitsiRulesEngine.localConfigurationFile=" + props), RulesEngineSearch.class.getName());

            // The first check disables the saved search, the next one ends the engine before the search finishes.
            assertTrue(host.get(StandIn.NS + "saved/searches/itsi_event_grouping?output_mode=json").at("/entry/0/content/disabled").asBoolean());
            assertTrue(out.lines().allMatch(reply -> reply.startsWith("{\"finished\": false")), out);
        }
    }

    @Test
    void realTimeSearchWithoutTheNatsModInputKeepsItsSavedSearch() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", RulesEngineSearchTest.POLICY);
            host.delete(StandIn.NS + "data/inputs/itsi_nats_mod_input/nats_mod_input");
            String props = StandIn.file(".properties", "policy_fetch_period=1\n");

            String out = host.run(List.of("--events", StandIn.file(".csv", RulesEngineSearchTest.events()), "--hold", "4"),
                    List.of("-DitsiRulesEngine.localConfigurationFile=" + props), RulesEngineSearch.class.getName());

            // The input's state cannot be read (404), which is no reason to stop the real-time search.
            assertFalse(host.get(StandIn.NS + "saved/searches/itsi_event_grouping?output_mode=json").at("/entry/0/content/disabled").asBoolean());
            assertTrue(out.strip().endsWith("{\"finished\": true}"), out);
        }
    }
}
