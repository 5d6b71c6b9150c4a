/*
 * Defines the string constants the rules engine shares: pieces of relative time expressions,
 * counter names, HTTP method and REST path values, UI message keys with their display text, and
 * separator tokens. Every member is a static final String set from literals or literal
 * concatenation, so each is a compile-time constant that Java inlines into the classes that use
 * it; after changing a value, those classes must be recompiled to see it.
 */
package com.splunk.itsi.rule.engine.core.utils;

public class RulesConstants {

    /**
     * These pieces join into relative time strings; for example NOW + MINUS + "5" + HOURS yields
     * "now-5h".
     */
    public static final String MINUS = "-";
    public static final String PLUS = "+";
    public static final String HOURS = "h";
    public static final String SECONDS = "s";
    public static final String NOW = "now";
    public static final String TIME_FORMAT = "time_format";
    public static final String COUNT = "count";
    public static final String EVENT_ID = "event_id";
    /**
     * Collection name; the three counter names below are separate strings.
     */
    public static final String ITSI_COUNTER_COLLECTION_NAME = "itsi_counter";

    public static final String RT_SEARCH_RETRY_COUNTER_NAME = "rt_search_retry_counter";

    public static final String RR_RETRY_COUNTER_NAME = "rolling_restart_retry_counter";

    public static final String UI_MESSAGES_COUNTER_NAME = "ui_messages_counter";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String SLASH = "/";
    public static final String REST_SERVICES_MESSAGES = "/services/messages";
    public static final String SEVERITY_WARN = "warn";
    /**
     * Message keys; each one pairs by name with a matching _VALUE text constant.
     */
    public static final String MSG_MAX_RE_RESTART_RETRY_COUNT_KEY = "max_re_restart_retry_count";
    public static final String MSG_MAX_SEARCH_RETRY_COUNT_KEY = "max_search_retry_count";
    public static final String MSG_MIGRATION_REQUIRED_KEY = "migration_required";

    /**
     * The literal pieces join with no added separator, so the space at the split must stay inside
     * one of the pieces.
     */
    public static final String MSG_MAX_RE_RESTART_RETRY_COUNT_VALUE = "The Rules Engine has exhausted restart " +
        "limits due to unavailability of peer. The Rules Engine will miss all remaining data from the peer.";

    public static final String MSG_MAX_SEARCH_RETRY_COUNT_VALUE = "The Rules Engine restoration might be incomplete" +
        " due to connectivity issues with the peer. See the logs for more details.";

    public static final String MSG_MIGRATION_REQUIRED_VALUE = "The Rules Engine will continue restarting until " +
        "the upgrade has completed.";


    public static final String MSG_MAX_SEARCH_RETRY_COUNT_PERIODIC_BACKFILL_VALUE = "The Rules Engine Periodic Backfill " +
        "search has exhausted retry limits due to peer unavailability. The search will miss all remaining data from " +
        "the peer.";
    public static final String DURATION_SINCE = "duration_since";
    public static final String COLON = ":";
    public static final String DOT = ".";
    /**
     * These forms are for regex APIs such as String.split, where "." and "+" are metacharacters;
     * "a.b".split(DOT) returns an empty array, while split(DOT_WITH_ESCAPE_CHARS) returns ["a",
     * "b"].
     */
    public static final String DOT_WITH_ESCAPE_CHARS = "\\.";
    public static final String PLUS_WITH_ESCAPE_CHARS = "\\+";
    /**
     * "N/A" and "NA" are separate values, so an equality check against one will not match the
     * other.
     */
    public static final String NOT_SLASH_APPLICABLE = "N/A";
    public static final String NOT_APPLICABLE = "NA";
    public static final String DOUBLE_SEMICOLON = ";;";
    public static final String EQUAL = "=";
    public static final String ITSI_GROUP_ACE_TEMPLATE_ID = "itsi_group_ace_template_id";
    /**
     * One comma-separated string of lowercase phrases; the pieces join into "...to the peer,might
     * have...", so no space follows each comma.
     */
    public static final String EXIT_CONDITION_MESSAGE_PATTERN = "unable to distribute to the" +
        " peer,might have returned partial results,search results might be incomplete,search results may be incomplete," +
        "unable to distribute to peer,search process did not exit cleanly,streamed search execute failed," +
        "failed to create a bundles setup with server";

    public static final String MSG_SUBGROUP_LIMIT_REACHING_KEY = "sub_group_limit_reaching";
    /**
     * A format pattern with one %s; String.format(MSG_SUBGROUP_LIMIT_REACHING_VALUE, "P1") reads
     * "...limit for the P1 aggregation policy...".
     */
    public static final String MSG_SUBGROUP_LIMIT_REACHING_VALUE = "You\u2019re approaching the sub-group "
            + "limit for the %s aggregation policy. The Rules Engine periodically clears closed sub-groups to make "
            + "room for new sub-groups. If you expect the limit to be reached, increase the sub_group_limit setting "
            + "in $SPLUNK_HOME/etc/apps/SA-ITOA/local/itsi_rules_engine.properties.";


    public static final String EVENT_TITLE = "title";
    public static final String EVENT_DESCRIPTION = "description";

    public static final String NONE = "None";

    public static final String MSG_MAX_ROLLING_RESTART_RETRY_COUNT_KEY = "max_cluster_rolling_restart_retry_count";
    public static final String MSG_MAX_ROLLING_RESTART_RETRY_COUNT_VALUE = "The Rules Engine has exhausted " +
            "the number of attempts to check the cluster master for the status of the rolling restart. This may result in " +
            "inconsistent event processing.";

    /**
     * The key and value below share the same name stem, following the pattern of the other message
     * pairs.
     */
    public static final String MSG_RESTART_RULES_ENGINE_ROLLING_RESTART_PERIODIC_BACKFILL_KEY = "restart_rules_engine_rolling_restart";
    public static final String MSG_RESTART_RULES_ENGINE_ROLLING_RESTART_PERIODIC_BACKFILL_VALUE = "The Rules Engine periodic backfill process " +
            "has stopped and the Rules Engine will be restarted because the cluster is in the process of a rolling restart.";
}
