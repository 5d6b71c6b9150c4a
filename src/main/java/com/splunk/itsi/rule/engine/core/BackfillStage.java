package com.splunk.itsi.rule.engine.core;

/**
 * Record each backfill's stage states
 */

public enum BackfillStage {
    /**
     * One value per backfill stage, recorded as its state.
     */
    RULES_ENGINE_INIT,
    INIT_CACHE,
    RESTORE_GROUPS,
    BACKFILL_EVENTS,
    GROUP_UPDATE_TIME
}
