package com.splunk.itsi.rule.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.core.utils.PolicyUtils;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Action rules: a policy's rules fire their actions on the episode, through the host's event
 * management interface or, with action queue consumers registered, as rows of the actions queue.
 */
class ActionRulesTest {

    /**
     * The limit is filled in with String.format and stays a JSON string; the policy uses 10 for
     * breaking and the rules use 1, 3 or 100 for activation.
     */
    static final String COUNT = "{\"type\":\"notable_event_count\",\"config\":{\"operator\":\">=\",\"limit\":\"%d\"}}";
    /**
     * Supplies the closing brace of an action item, so SEVERITY_6 and COMMENT are only complete
     * objects with it appended.
     */
    static final String ON_GROUP = ",\"execution_criteria\":{\"execute_on\":\"GROUP\"}}";
    static final String SEVERITY_6 = "{\"type\":\"notable_event_change\",\"config\":{\"field\":\"severity\",\"value\":\"6\"}" + ON_GROUP;
    /**
     * The comment text is spliced in unescaped, so callers pass text without quotes or
     * backslashes.
     */
    static final String COMMENT = "{\"type\":\"notable_event_comment\",\"config\":{\"field\":\"comment\",\"value\":\"%s\"}" + ON_GROUP;

    /** A rule: key, extra flags, activation items, action items. */
    static String rule(String key, String flags, String activation, String... actions) {
        // Flags must begin with a comma because they follow the title directly; "" adds none. The
        // key doubles as the title.
        return "{\"_key\":\"" + key + "\",\"title\":\"" + key + "\"" + flags + ",\"activation_criteria\":{\"condition\":\"AND\",\"items\":["
                + activation + "]},\"actions\":[{\"condition\":\"AND\",\"items\":[" + String.join(",", actions) + "]}]}";
    }

    static String policy(String... rules) {
        // The source = demo filter admits every generated event, and six events stay below the
        // break limit of 10, so each host keeps one episode. The %title%-style values stay literal
        // because this string is never passed to String.format.
        return "{\"_key\":\"p1\",\"title\":\"By host\",\"disabled\":0,\"mod_time\":1700000000,\"split_by_field\":\"host\","
                + "\"filter_criteria\":{\"condition\":\"AND\",\"items\":[{\"type\":\"notable_event_field\","
                + "\"config\":{\"field\":\"source\",\"operator\":\"=\",\"value\":\"demo\"}}]},"
                + "\"breaking_criteria\":{\"condition\":\"OR\",\"items\":[" + String.format(COUNT, 10) + "]},"
                + "\"rules\":[" + String.join(",", rules) + "],\"group_title\":\"%title%\",\"group_description\":\"%description%\","
                + "\"group_severity\":\"%severity%\",\"group_assignee\":\"unassigned\",\"group_status\":\"1\",\"group_instruction\":\"\"}";
    }

    /** Event count >= 3, run once: severity 6 and a comment on the episode. */
    static final String THIRD_EVENT = rule("r1", ",\"runOnce\":true", String.format(COUNT, 3), SEVERITY_6, String.format(COMMENT, "third event"));

    /** Four events of h1, two of h2: only h1's episode meets the rule. */
    static String events() {
        // Epoch seconds at run time, shared by all six events.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder csv = new StringBuilder("event_id,_time,source,sourcetype,host,_raw\n");
        for (int i = 1; i <= 6; i++) {
            // e1 to e4 go to h1 and e5, e6 to h2; the _raw JSON has its quotes doubled for CSV.
            csv.append("e").append(i).append(',').append(now).append(",demo,stash,h").append(i <= 4 ? 1 : 2)
                    .append(",\"{\"\"title\"\":\"\"t").append(i).append("\"\",\"\"severity\"\":\"\"3\"\",\"\"status\"\":\"\"1\"\"}\"\n");
        }
        return csv.toString();
    }

    static Map<String, String> run(StandIn host) throws Exception {
        return run(host, THIRD_EVENT);
    }

    /** Runs the engine over the events with rule r1; returns the episode of each host, and checks when the rule fired. */
    static Map<String, String> run(StandIn host, String rule) throws Exception {
        // The policy is stored before the run so the search finds it in the collection.
        host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy", policy(rule));
        host.run(List.of("--events", StandIn.file(".csv", events()), "--hold", "2"), List.of(), RulesEngineSearch.class.getName());
        Map<String, String> episodes = new HashMap<>();
        Map<String, String> firedRules = new HashMap<>();
        // Keyed by host, so if one host's events held two episode ids only the last would be kept.
        for (JsonNode event : host.get("/standin/index/itsi_grouped_alerts")) {
            episodes.put(event.get("host").asText(), event.get("itsi_group_id").asText());
            firedRules.put(event.get("event_id").asText(), event.get("itsi_action_rule_keys").asText());
        }
        // Only e3 and e4 record r1: e1 and e2 come before h1 reaches three events, and h2 never
        // does.
        assertEquals(Map.of("e1", "null", "e2", "null", "e3", "r1", "e4", "r1", "e5", "null", "e6", "null"), firedRules);
        return episodes;
    }

    /** The POST calls to the event management interface, sorted: path after it, id, changed value. */
    static List<String> posts(StandIn host) throws Exception {
        List<String> posts = new ArrayList<>();
        for (JsonNode call : host.get("/standin/calls")) {
            if (call.get("method").asText().equals("POST")) {
                JsonNode body = call.get("body");
                // path() gives a missing node, so asText falls back to the default: the id is
                // group_id else event_id, and the value is comment else severity. A severity
                // change on episode g reads "notable_event_group g 6".
                posts.add(call.get("path").asText().replaceAll(".*/event_management_interface/", "") + " "
                        + body.path("group_id").asText(body.path("event_id").asText()) + " "
                        + body.path("comment").asText(body.path("severity").asText()));
            }
        }
        // Natural ordering makes the comparison independent of call order.
        posts.sort(null);
        return posts;
    }

    @Test
    void countRuleFiresOnceOnTheThirdEventThroughTheHostOrTheActionsQueue() throws Exception {
        try (StandIn host = new StandIn()) {
            // With no consumer registered, the actions arrive as POST calls.
            String episode = run(host).get("h1");

            assertEquals(List.of("notable_event_comment " + episode + " third event", "notable_event_group " + episode + " 6"), posts(host));
        }
        try (StandIn host = new StandIn()) {
            // A consumer registration with a current mod_time; the expected result below is no
            // POSTs and queue rows instead.
            host.post(StandIn.NS + "storage/collections/data/itsi_notable_event_actions_queue",
                    "{\"_key\":\"c1\",\"object_type\":\"consumer_registration\",\"mod_time\":" + System.currentTimeMillis() / 1000 + "}");
            String episode = run(host).get("h1");

            assertEquals(List.of(), posts(host));
            List<String> rows = new ArrayList<>();
            for (JsonNode row : host.get(StandIn.NS + "storage/collections/data/itsi_notable_event_actions_queue?query="
                    + "%7B%22object_type%22%3A%22action_queue_job%22%7D")) {
                rows.add(row.get("sub_object_type").asText() + " " + row.get("batch_id").asText() + " " + row.get("id").asText());
            }
            rows.sort(null);
            // The severity change appears as a group state change row, and every row carries the
            // consumer key c1.
            assertEquals(List.of("notable_event_comment " + episode + " c1", "notable_event_group_state_change " + episode + " c1"), rows);
        }
    }

    /** A status conf that fails to load leaves no status closing; the rule still changes the status. */
    @Test
    void ruleChangesTheStatusWhenTheStatusConfFailsToLoad() throws Exception {
        try (StandIn host = new StandIn()) {
            host.post("/standin/fail/itsi_notable_event_status", "");
            String episode = run(host, rule("r1", ",\"runOnce\":true", String.format(COUNT, 3),
                    "{\"type\":\"notable_event_change\",\"config\":{\"field\":\"status\",\"value\":\"2\"}" + ON_GROUP)).get("h1");

            // The last field is the body's severity, which is 3 as in the events, since posts()
            // prints no status.
            assertEquals(List.of("notable_event_group " + episode + " 3"), posts(host));
        }
    }

    /** Runs the policy's rules for the next event of an episode that holds eventCount events. */
    static Map<String, ArrayList<ActionItem>> next(Policy policy, Group group, long eventCount) {
        // The count includes the incoming event: eventCount 2 stands for the third event, which
        // meets a >= 3 limit.
        group.setEventNumber(eventCount);
        return DecisionEngine.isRulesMet(Map.of("event_id", "e" + (eventCount + 1), "source", "demo"), policy, group, false);
    }

    static List<String> comments(Map<String, ArrayList<ActionItem>> actions) {
        List<String> comments = new ArrayList<>();
        actions.get(DecisionEngine.NOTABLE_EVENT_COMMENT).forEach(item -> comments.add((String) item.getConfigAsMap().get("value")));
        return comments;
    }

    @Test
    void runOnceRulesFireOncePerEpisodeOthersOnEveryMatchingEvent() throws Exception {
        Policy policy = new PolicyUtils().toObject(policy(THIRD_EVENT,
                rule("r2", "", String.format(COUNT, 3), String.format(COMMENT, "again")),
                rule("r3", "", String.format(COUNT, 100), String.format(COMMENT, "never"))));
        Group group = new Group();

        // One prior event means the second event, which meets no rule and yields null rather than
        // an empty map.
        assertNull(next(policy, group, 1));
        Map<String, ArrayList<ActionItem>> third = next(policy, group, 2);
        assertEquals(Set.of(DecisionEngine.NOTABLE_EVENT_CHANGE, DecisionEngine.NOTABLE_EVENT_COMMENT), third.keySet());
        assertEquals(List.of("third event", "again"), comments(third));
        // On the fourth event the runOnce rule r1 is expected to stay silent while r2 fires again;
        // r3's limit of 100 is never reached.
        Map<String, ArrayList<ActionItem>> fourth = next(policy, group, 3);
        assertEquals(Set.of(DecisionEngine.NOTABLE_EVENT_COMMENT), fourth.keySet());
        assertEquals(List.of("again"), comments(fourth));
    }

    @Test
    void repeatRuleWaitsItsIntervalAndStopsOnceTheEpisodeIsInItsStopState() throws Exception {
        Policy policy = new PolicyUtils().toObject(policy(rule("rr", ",\"repeatAction\":true,\"repetition_criteria\":"
                + "{\"duration\":60,\"execute_on\":\"episode_resolved\"}", String.format(COUNT, 1), String.format(COMMENT, "again"))));
        Group group = new Group();
        // The status starts at "1", the value the events carry.
        group.setGroupStatus("1");

        assertEquals(List.of("again"), comments(next(policy, group, 1)));
        // The second event comes within the 60-second duration of the first firing, so nothing
        // runs.
        assertNull(next(policy, group, 2));
        // The map holds milliseconds; backdating the last run by 61 s puts it past the 60-second
        // duration.
        group.getLastExecutionTimeMap().put("rr", System.currentTimeMillis() - 61_000);
        assertEquals(List.of("again"), comments(next(policy, group, 3)));
        // A zero time clears the interval, so only the status set next can stop the rule.
        group.getLastExecutionTimeMap().put("rr", 0L);
        // Status "4" is the stop state this test expects for execute_on episode_resolved.
        group.setGroupStatus("4");
        assertNull(next(policy, group, 4));
    }
}
