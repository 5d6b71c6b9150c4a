package com.splunk.itsi.search.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.StandIn;

/**
 * The rules engine in search mode, started by the search driver against the stand-in host server:
 * RulesEngineSearch joins TaskManager, the policy fetch, the router and the policy executors.
 */
class RulesEngineSearchTest {

    /**
     * Policy p1 keeps only events whose source is demo, splits them by host and breaks an episode
     * once it holds 10 events; each host gets at most three matching events here, so no episode
     * breaks.
     */
    static final String POLICY = "{\"_key\":\"p1\",\"title\":\"By host\",\"disabled\":0,\"mod_time\":1700000000,"
            + "\"split_by_field\":\"host\",\"filter_criteria\":{\"condition\":\"AND\",\"items\":[{\"type\":\"notable_event_field\","
            + "\"config\":{\"field\":\"source\",\"operator\":\"=\",\"value\":\"demo\"}}]},"
            + "\"breaking_criteria\":{\"condition\":\"OR\",\"items\":[{\"type\":\"notable_event_count\",\"config\":{\"operator\":\">=\",\"limit\":\"10\"}}]},"
            + "\"rules\":[],\"group_title\":\"%title%\",\"group_description\":\"%description%\",\"group_severity\":\"%severity%\","
            + "\"group_assignee\":\"unassigned\",\"group_status\":\"1\",\"group_instruction\":\"\"}";

    /** Events of two hosts; e7 comes from another source and fails the policy's filter. */
    static String events() {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder csv = new StringBuilder("event_id,_time,source,sourcetype,host,_raw\n");
        // Host is h(2 - i % 2): i = 3 gives 3 % 2 = 1 and so h1, while i = 4 gives h2. So h1 has
        // e1, e3, e5 and e7, h2 has e2, e4 and e6, and only e7 has source other.
        for (int i = 1; i <= 7; i++) {
            // _raw is a JSON object with title t<i>, severity 3 and status 1, written as a quoted
            // CSV field with its inner quotes doubled.
            csv.append("e").append(i).append(',').append(now).append(',').append(i == 7 ? "other" : "demo")
                    .append(",stash,h").append(2 - i % 2).append(",\"{\"\"title\"\":\"\"t").append(i)
                    .append("\"\",\"\"severity\"\":\"\"3\"\",\"\"status\"\":\"\"1\"\"}\"\n");
        }
        return csv.toString();
    }

    @Test
    void startsChecksAndGroupsEventsIntoEpisodesByHost() throws Exception {
        try (StandIn host = new StandIn()) {
            // The engine fetches its policies from this collection when it starts.
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", POLICY);
            // The properties file reaches the engine through a system property naming its path.
            String props = StandIn.file(".properties", "validate_rules_engine_state_on_startup=true\n"
                    + "kvstore_update_frequency_delay=500\npolicy_rules_check_frequency_delay=500\n");
            host.index("itsi_version_info", "{\"itsi_installed_version\":\"4.19.0\",\"itsi_latest_version\":\"4.19.0\"}");

            String out = host.run(List.of("--events", StandIn.file(".csv", events()), "--chunk-size", "4", "--hold", "4"),
                    List.of("-DitsiRulesEngine.localConfigurationFile=" + props), RulesEngineSearch.class.getName());

            // The output must be exactly these four metadata lines: a stateful first reply, two
            // unfinished ones and the finished one, with no body in any of them.
            assertEquals(List.of("{\"finished\": false, \"type\": \"stateful\"}", "{\"finished\": false}",
                    "{\"finished\": false}", "{\"finished\": true}"), List.of(out.split("\n")));
            Map<String, Set<String>> episodesByHost = new HashMap<>();
            Set<String> grouped = new HashSet<>();
            for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
                assertEquals("p1", event.get("itsi_policy_id").asText());
                episodesByHost.computeIfAbsent(event.get("host").asText(), h -> new HashSet<>()).add(event.get("itsi_group_id").asText());
                grouped.add(event.get("event_id").asText());
            }
            assertEquals(Set.of("e1", "e2", "e3", "e4", "e5", "e6"), grouped);
            // Two distinct id sets, each of size one, mean each host got exactly one episode and
            // the two hosts' episodes differ.
            assertEquals(2, new HashSet<>(episodesByHost.values()).size());
            assertTrue(episodesByHost.values().stream().allMatch(ids -> ids.size() == 1), episodesByHost.toString());
            // Each group collection must hold two records, matching the two episodes.
            for (String collection : List.of("itsi_notable_group_user", "itsi_notable_group_system")) {
                assertEquals(2, host.get(StandIn.NS + "storage/collections/data/" + collection).size(), collection);
            }
        }
    }

    /** Fields read out of step keep the engine waiting for input, hence the time bound. */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aRowWhoseRawIsNoJsonIsSkippedAndTheRowsAfterItKeepTheirFields() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", POLICY);
            long now = System.currentTimeMillis() / 1000;
            // Here _raw comes before host, so e1's unparsable _raw precedes a field that must
            // still be read in step.
            String csv = "event_id,_time,source,sourcetype,_raw,host\n" + "e1," + now + ",demo,stash,not json,h1\n"
                    + "e2," + now + ",demo,stash,\"{\"\"title\"\":\"\"t2\"\"}\",h1\n" + "e3," + now + ",demo,stash,\"{\"\"title\"\":\"\"t3\"\"}\",h2\n";

            host.run(List.of("--events", StandIn.file(".csv", csv), "--hold", "4"), List.of(), RulesEngineSearch.class.getName());

            Map<String, String> hostByEvent = new HashMap<>();
            for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
                hostByEvent.put(event.get("event_id").asText(), event.get("host").asText());
            }
            // e1 is gone, and e2 and e3 keep h1 and h2, so the bad row shifted nothing.
            assertEquals(Map.of("e2", "h1", "e3", "h2"), hostByEvent);
        }
    }

    @Test
    void failedPolicyFetchEndsTheStartWithTheErrorChunk() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post("/standin/fail/itsi_notable_event_aggregation_policy", "");

            String out = host.run(List.of("--events", StandIn.file(".csv", events())), List.of(), RulesEngineSearch.class.getName());

            assertTrue(out.strip().endsWith("{\"finished\":true, \"error\": \"itsirulesengine search failed, error=Failed to get policies "
                    + "from collection: itsi_notable_event_aggregation_policy\"}"), out);
        }
    }
}
