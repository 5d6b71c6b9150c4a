/*
 * Builds an aggregation policy that splits by host, stores it in the KV store of a StandIn host,
 * and runs RulesEngineSearch over a generated CSV of events with a properties file. It then reads
 * the itsi_grouped_alerts index and the itsi_notable_group_system collection to check how episodes
 * were cut and which ones stay active. The helpers policy, events, episodes, run and
 * hostWithPolicy are static and package-visible because other test classes reuse them. Each test
 * opens its own StandIn in try-with-resources, so no host state is carried between tests.
 */
package com.splunk.itsi.rule.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Episodes broken and closed by the rules engine in search mode, run by the search driver against
 * the stand-in host server: a count in the breaking criteria, a pause checked by the executors'
 * self schedulers or by the pulses, break-episode events and ticket events.
 */
class EpisodeBreakingTest {

    /**
     * Path prefix of the KV store data endpoints; the name of a collection, and optionally "/key",
     * is appended to it.
     */
    static final String COLLECTIONS = StandIn.NS + "storage/collections/data/";

    /**
     * The filter accepts only source "demo", which events() writes on every row. The breaking item
     * is placed in an OR list, so that single item alone decides when an episode breaks.
     */
    static String policy(String breakingItem) {
        return "{\"_key\":\"p1\",\"title\":\"By host\",\"disabled\":0,\"mod_time\":1700000000,\"split_by_field\":\"host\","
                + "\"filter_criteria\":{\"condition\":\"AND\",\"items\":[{\"type\":\"notable_event_field\","
                + "\"config\":{\"field\":\"source\",\"operator\":\"=\",\"value\":\"demo\"}}]},"
                + "\"breaking_criteria\":{\"condition\":\"OR\",\"items\":[" + breakingItem + "]},"
                + "\"rules\":[],\"group_title\":\"%title%\",\"group_description\":\"%description%\",\"group_severity\":\"%severity%\","
                + "\"group_assignee\":\"unassigned\",\"group_status\":\"1\",\"group_instruction\":\"\"}";
    }

    /** Events CSV; each row "event_id,_time,host[,more _raw fields as "k":"v" pairs]". */
    static String events(String... rows) {
        // The header fixes the column order that each appended row must follow.
        StringBuilder csv = new StringBuilder("event_id,_time,source,sourcetype,host,_raw\n");
        for (String row : rows) {
            // A limit of 4 keeps every comma after the third in the last piece. For example,
            // "k1,100,h1,\"a\":\"1\",\"b\":\"2\"" gives f[3] = "\"a\":\"1\",\"b\":\"2\"", which is
            // spliced whole into the JSON.
            String[] f = row.split(",", 4);
            // Each _raw has title, severity and status, and any extra pairs follow those defaults.
            String raw = "{\"title\":\"t\",\"severity\":\"3\",\"status\":\"1\"" + (f.length > 3 ? "," + f[3] : "") + "}";
            // CSV quoting: the _raw field is wrapped in quotes and each inner quote is doubled.
            // Commas and quotes in the JSON therefore stay within one column.
            csv.append(f[0]).append(',').append(f[1]).append(",demo,stash,").append(f[2])
                    .append(",\"").append(raw.replace("\"", "\"\"")).append("\"\n");
        }
        return csv.toString();
    }

    /** The grouped events of each episode: sorted event ids, a last event marked with "!". */
    static Set<List<String>> episodes(StandIn host) throws Exception {
        // Events are keyed by itsi_group_id, so each list holds one episode. The same event id can
        // appear twice, once plain and once with the "!" mark.
        Map<String, List<String>> byGroup = new HashMap<>();
        for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
            byGroup.computeIfAbsent(event.get("itsi_group_id").asText(), g -> new ArrayList<>())
                    .add(event.get("event_id").asText() + (event.get("itsi_is_last_event").asBoolean() ? "!" : ""));
        }
        // Sorting makes the comparison independent of index order, and a marked id such as "e3!"
        // sorts right after "e3". Returning a set of lists drops the generated group ids, so tests
        // compare only the membership of episodes.
        byGroup.values().forEach(Collections::sort);
        return new HashSet<>(byGroup.values());
    }

    /** is_active of each episode in the system collection, by its first event. */
    static Map<String, Integer> activeByFirstEvent(StandIn host) throws Exception {
        // If two groups share a first event id, the one read later overwrites the other.
        Map<String, Integer> active = new HashMap<>();
        for (JsonNode group : host.get(COLLECTIONS + "itsi_notable_group_system")) {
            active.put(group.get("first_event_id").asText(), group.get("is_active").asInt());
        }
        return active;
    }

    /**
     * The events file and the hold value become arguments to the run. The system property points
     * the engine at the properties file written from props.
     */
    static void run(StandIn host, String props, int hold, String... rows) throws Exception {
        host.run(List.of("--events", StandIn.file(".csv", events(rows)), "--hold", String.valueOf(hold)),
                List.of("-DitsiRulesEngine.localConfigurationFile=" + StandIn.file(".properties", props)),
                RulesEngineSearch.class.getName());
    }

    static StandIn hostWithPolicy(String breakingItem) throws Exception {
        StandIn host = new StandIn();
        host.post(COLLECTIONS + "itsi_notable_event_aggregation_policy", policy(breakingItem));
        return host;
    }

    /**
     * A breaking item that fires once an episode holds at least 3 events.
     */
    static final String COUNT_OF_3 = "{\"type\":\"notable_event_count\",\"config\":{\"operator\":\">=\",\"limit\":\"3\"}}";
    /**
     * Engine properties shared by most runs in this and other test classes.
     */
    static final String SYNC = "kvstore_update_frequency_delay=300\npolicy_rules_check_frequency_delay=500\n";

    @Test
    void countOfThreeBreaksTheEpisodeAndTheFourthEventOpensANewOne() throws Exception {
        try (StandIn host = hostWithPolicy(COUNT_OF_3)) {
            long now = System.currentTimeMillis() / 1000;

            // Four events from host h1 at the same second. The third reaches the count of 3 and is
            // marked last, so e4 must open a second episode.
            run(host, SYNC, 2, "e1," + now + ",h1", "e2," + now + ",h1", "e3," + now + ",h1", "e4," + now + ",h1");

            assertEquals(Set.of(List.of("e1", "e2", "e3!"), List.of("e4")), episodes(host));
            // The broken episode, keyed by e1, is inactive (0), and the one opened by e4 is active
            // (1).
            assertEquals(Map.of("e1", 0, "e4", 1), activeByFirstEvent(host));
        }
    }

    /**
     * A pause of 30 s: h1's e2 comes a minute after e1, so e1's episode closes and e2 opens a new
     * one; h2's e3 is a minute old and nothing follows it, so the time-based check closes it.
     */
    static void pauseClosesIdleEpisodes(String props) throws Exception {
        // With a 30-second pause limit, a 60-second gap between events of the same host is enough
        // to close an episode.
        try (StandIn host = hostWithPolicy("{\"type\":\"pause\",\"config\":{\"limit\":\"30\"}}")) {
            long now = System.currentTimeMillis() / 1000;

            // e1 and e3 are sent 60 s in the past and before e2, so e1's episode is already idle
            // when e2 arrives.
            run(host, props, 3, "e1," + (now - 60) + ",h1", "e3," + (now - 60) + ",h2", "e2," + now + ",h1");

            // e1 and e3 each appear twice, plain and marked "!". Closing an idle episode adds a
            // last-event entry for its event, while e2's episode stays open and has no marked
            // entry.
            assertEquals(Set.of(List.of("e1", "e1!"), List.of("e2"), List.of("e3", "e3!")), episodes(host));
            // Only e2's episode is still active after the run.
            assertEquals(Map.of("e1", 0, "e2", 1, "e3", 0), activeByFirstEvent(host));
        }
    }

    @Test
    void pauseClosesIdleEpisodesThroughTheSelfSchedulers() throws Exception {
        pauseClosesIdleEpisodes(SYNC);
    }

    @Test
    void pauseClosesIdleEpisodesThroughThePulses() throws Exception {
        // The self schedulers are disabled here, so only the pulses, set by min_pulse_period and
        // group_state_batch_delay, are left to run the pause check.
        pauseClosesIdleEpisodes("rules_engine_feature_disabled_list=POLICY_EXECUTOR_SELF_SCHEDULERS\nmin_pulse_period=1\ngroup_state_batch_delay=1\n");
    }

    /** A second run restores the episode from itsi_grouped_alerts; the break-episode event ends it. */
    @Test
    void breakEpisodeEventEndsTheEpisode() throws Exception {
        try (StandIn host = hostWithPolicy(COUNT_OF_3)) {
            long now = System.currentTimeMillis() / 1000;
            // The first run creates one open episode. Its group id, read from the only grouped
            // event, is needed to address it in the second run.
            run(host, SYNC, 1, "e1," + now + ",h1");
            String groupId = host.get("/standin/index/itsi_grouped_alerts").get(0).get("itsi_group_id").asText();

            // The break event names the policy and the episode, and carries status 5 along with
            // break_group_flag.
            run(host, SYNC, 2, "b1," + now + ",h1,\"break_group_flag\":\"true\",\"itsi_policy_id\":\"p1\",\"itsi_group_id\":\""
                    + groupId + "\",\"status\":\"5\",\"owner\":\"alice\",\"severity\":\"3\"");

            // b1 joins e1's episode as its last event rather than opening a new one, which shows
            // the episode was restored from the index.
            assertEquals(Set.of(List.of("b1!", "e1")), episodes(host));
            assertEquals(Map.of("e1", 0), activeByFirstEvent(host));
            // The status sent on the break event is written to the episode's user record.
            assertEquals("5", host.get(COLLECTIONS + "itsi_notable_group_user/" + groupId).get("status").asText());
        }
    }

    /** A ticket event for an episode kept in the KV store is grouped into it with the episode's fields. */
    @Test
    void ticketEventUpdatesItsEpisode() throws Exception {
        try (StandIn host = hostWithPolicy(COUNT_OF_3)) {
            // All three bidirectional ticketing flags are enabled before the engine starts.
            for (String flag : List.of("itsi-bidirectional-ticketing", "itsi-remedy-bidirectional-ticketing", "itsi-jira-bidirectional-ticketing")) {
                host.post("/servicesNS/nobody/itsi/configs/conf-app_common_flags/" + flag, "disabled=0");
            }
            // Seeds episode g1 directly in the system and user collections, with no grouped events
            // in the index.
            host.post(COLLECTIONS + "itsi_notable_group_system", "{\"_key\":\"g1\",\"itsi_policy_id\":\"p1\",\"start_time\":1700000000,"
                    + "\"last_time\":1700000100,\"title\":\"Disk full on h1\",\"description\":\"d\"}");
            host.post(COLLECTIONS + "itsi_notable_group_user", "{\"_key\":\"g1\",\"owner\":\"alice\",\"severity\":\"5\",\"status\":\"2\"}");
            long now = System.currentTimeMillis() / 1000;

            // An empty properties string leaves every engine setting at its default. The ticket
            // event points at g1 through group_id.
            run(host, "", 2, "k1," + now + ",h1,\"bidirectional_ticketing\":\"1\",\"ticket_system\":\"Service Now\","
                    + "\"ticket_id\":\"INC1\",\"group_id\":\"g1\"");

            JsonNode event = host.get("/standin/index/itsi_grouped_alerts").get(0);
            // The grouped ticket event must carry g1's id, and its title, assignee, severity and
            // status must come from the KV store records seeded above. Its itsi_bdt_event must be
            // "1".
            assertEquals(List.of("k1", "g1", "1", "Disk full on h1", "alice", "5", "2"), List.of(event.get("event_id").asText(),
                    event.get("itsi_group_id").asText(), event.get("itsi_bdt_event").asText(), event.get("itsi_group_title").asText(),
                    event.get("itsi_group_assignee").asText(), event.get("itsi_group_severity").asText(), event.get("itsi_group_status").asText()));
        }
    }
}
