/*
 * Stores an ace or aice policy, plus group templates and services for some tests, in a StandIn
 * host. It runs RulesEngineSearch once or twice through EpisodeBreakingTest.run and reads
 * itsi_grouped_alerts to check which events share an episode and which template or field values
 * they carry. A second run on the same host checks that state from the first run is picked up.
 * fieldByEvent flattens one field of each grouped event by event id, for the assertions.
 */
package com.splunk.itsi.rule.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The smart modes of the rules engine in search mode, run by the search driver against the
 * stand-in host server: correlation (ace) against the policy's group templates and the services
 * itoa_interface knows, and AICE grouping by similarity, with its ML state restored at start.
 */
class SmartModesTest {

    /**
     * This policy has no split_by_field and empty breaking lists. Grouping is left to ace, whose
     * single text factor is the title field.
     */
    static final String ACE_POLICY = "{\"_key\":\"p1\",\"title\":\"Smart\",\"disabled\":0,\"mod_time\":1700000000,"
            + "\"filter_criteria\":{\"condition\":\"AND\",\"items\":[{\"type\":\"notable_event_field\","
            + "\"config\":{\"field\":\"source\",\"operator\":\"=\",\"value\":\"demo\"}}]},"
            + "\"breaking_criteria\":{\"condition\":\"OR\",\"items\":[]},\"rules\":[],"
            + "\"ace_enabled\":true,\"entity_factor_enabled\":false,"
            + "\"ace_factor_fields\":[{\"field_name\":\"title\",\"field_type\":\"text\"}],"
            + "\"ace_breaking_criteria\":{\"condition\":\"OR\",\"items\":[]},"
            + "\"ace_group_title\":\"%title%\",\"ace_group_description\":\"%description%\",\"ace_group_severity\":\"%severity%\","
            + "\"ace_group_assignee\":\"unassigned\",\"ace_group_status\":\"1\",\"ace_group_instruction\":\"\"}";

    /** A template of policy p1 for service svc1 (topology factor) matching events by title; its null severity is left out. */
    static String template(String key, String title) {
        // The topology meta_data is a JSON string inside JSON, so its quotes are escaped twice.
        // The text factor lists "title=<title>" and "severity=null".
        return "{\"_key\":\"" + key + "\",\"policy_id\":\"p1\",\"level\":3,\"threshold\":1,\"event_count\":10,"
                + "\"membership_strength\":1.0,\"factors\":[{\"factor_name\":\"topology\",\"meta_data\":["
                + "\"{\\\"serviceId\\\":\\\"svc1\\\",\\\"name\\\":\\\"Web\\\",\\\"dependingOnMe\\\":[],\\\"dependsOn\\\":[\\\"svc2\\\"]}\"]},"
                + "{\"factor_name\":\"text\",\"meta_data\":[\"title=" + title + "\",\"severity=null\"]}]}";
    }

    /**
     * Events of service svc1 match the template of their title; a later break event that names
     * only the episode ends it, routed by the services the episode's events had.
     */
    @Test
    void aceGroupsEventsByTheTemplateTheyMatch() throws Exception {
        // Two templates for p1, one per title, and two services: svc1 depends on svc2.
        try (StandIn host = new StandIn()) {
            host.post(EpisodeBreakingTest.COLLECTIONS + "itsi_notable_event_aggregation_policy", ACE_POLICY);
            host.post(EpisodeBreakingTest.COLLECTIONS + "itsi_correlation_engine_group_template", template("t1", "Disk full"));
            host.post(EpisodeBreakingTest.COLLECTIONS + "itsi_correlation_engine_group_template", template("t2", "CPU high"));
            host.post(StandIn.NS + "itoa_interface/vLatest/service/svc1", "{\"_key\":\"svc1\",\"title\":\"Web\","
                    + "\"services_depends_on\":[{\"serviceid\":\"svc2\",\"kpis_depending_on\":[]}],\"services_depending_on_me\":[]}");
            host.post(StandIn.NS + "itoa_interface/vLatest/service/svc2", "{\"_key\":\"svc2\",\"title\":\"DB\","
                    + "\"services_depends_on\":[],\"services_depending_on_me\":[{\"serviceid\":\"svc1\"}]}");
            long now = System.currentTimeMillis() / 1000;
            // Row suffix for host h1 with service svc1. The title value is appended after it.
            String svc1 = ",h1,\"service_ids\":\"svc1\",\"title\":";
            // Titles alternate across e1..e4, so the expected episodes are {e1, e3} and {e2, e4}.
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 3, "e1," + now + svc1 + "\"Disk full\"",
                    "e2," + now + svc1 + "\"CPU high\"", "e3," + now + svc1 + "\"Disk full\"", "e4," + now + svc1 + "\"CPU high\"");
            assertEquals(Set.of(List.of("e1", "e3"), List.of("e2", "e4")), EpisodeBreakingTest.episodes(host));
            // Each event records the template it matched: t1 for "Disk full" and t2 for "CPU
            // high".
            assertEquals(Map.of("e1", "t1", "e2", "t2", "e3", "t1", "e4", "t2"), fieldByEvent(host, "itsi_group_ace_template_id"));
            assertEquals("title=Disk full", fieldByEvent(host, "itsi_group_ace_text_values").get("e1"));

            // The break event names e1's episode by its group id, looked up from the first run.
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 3, "b1," + now + ",h1,\"title\":\"Disk full\",\"break_group_flag\":\"true\","
                    + "\"itsi_policy_id\":\"p1\",\"itsi_group_id\":\"" + fieldByEvent(host, "itsi_group_id").get("e1") + "\"");

            // b1 closes only the "Disk full" episode. The "CPU high" episode gets no marked event.
            assertEquals(Set.of(List.of("b1!", "e1", "e3"), List.of("e2", "e4")), EpisodeBreakingTest.episodes(host));
        }
    }

    /** Without templates the first event opens an active template; a later alike event joins its episode. */
    @Test
    void aceWithoutTemplatesGroupsAlikeEventsByTheirActiveTemplate() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post(EpisodeBreakingTest.COLLECTIONS + "itsi_notable_event_aggregation_policy", ACE_POLICY);
            long now = System.currentTimeMillis() / 1000;
            String svc1 = ",h1,\"service_ids\":\"svc1\",\"title\":";
            // No templates are posted. The expected result still groups the two "Disk full" events
            // and keeps "CPU high" apart.
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 3, "e1," + now + svc1 + "\"Disk full\"",
                    "e2," + now + svc1 + "\"CPU high\"", "e3," + now + svc1 + "\"Disk full\"");

            assertEquals(Set.of(List.of("e1", "e3"), List.of("e2")), EpisodeBreakingTest.episodes(host));
        }
    }

    /** A field of each grouped event, by event id. */
    static Map<String, String> fieldByEvent(StandIn host, String field) throws Exception {
        // If an event id appears more than once, the last one read wins.
        Map<String, String> values = new HashMap<>();
        for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
            values.put(event.get("event_id").asText(), event.get(field).asText());
        }
        return values;
    }

    @Test
    void aiceGroupsAlikeEventsTogetherAndAnUnlikeOneApart() throws Exception {
        try (StandIn host = new StandIn()) {
            // Reuses the host policy but replaces split_by_field with aice on the title field. A
            // count of 10 is never reached by four events, so the count never breaks an episode.
            host.post(EpisodeBreakingTest.COLLECTIONS + "itsi_notable_event_aggregation_policy", EpisodeBreakingTest.policy(
                    RestoreAndBackfillTest.COUNT_OF_10).replace("\"split_by_field\":\"host\"", "\"aice_enabled\":true,\"aice_fields_list\":[[\"title\"]]"));
            long now = System.currentTimeMillis() / 1000;
            // Two identical "Disk full" titles from db1 and one unlike title from web7.
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 2, "e1," + now + ",db1,\"title\":\"Disk full on /var\"",
                    "e2," + now + ",db1,\"title\":\"Disk full on /var\"", "e3," + now + ",web7,\"title\":\"CPU busy\"");

            // The second run sends one more "Disk full" event, which must reach the first run's
            // episode.
            EpisodeBreakingTest.run(host, EpisodeBreakingTest.SYNC, 2, "e4," + now + ",db1,\"title\":\"Disk full on /var\"");

            Map<String, String> groups = fieldByEvent(host, "itsi_group_id");
            // Exactly two group ids across e1..e4. e1, e2 and e4 share one, which leaves e3 alone
            // in the other.
            assertEquals(2, new HashSet<>(groups.values()).size(), groups.toString());
            assertEquals(groups.get("e1"), groups.get("e2"));
            assertEquals(groups.get("e1"), groups.get("e4"));
        }
    }
}
