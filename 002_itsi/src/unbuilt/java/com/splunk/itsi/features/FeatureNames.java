package com.splunk.itsi.features;

/**
 * Adding a constant anywhere but the end shifts the ordinal of every constant after it.
 */
public enum FeatureNames {
    RESILIENCE_MANAGER,
    POLICY_EXECUTOR_SELF_SCHEDULERS,
    POLICY_EXECUTOR_ASYNC_SUB_ACTORS,
    POLICY_EXECUTOR_STATE_RECOVERY,
    // Create a dummy feature just for unit test purpose
    DUMMY_FEATURE_FOR_UNIT_TEST,

    // Fetch active groups from KV Store
    FETCH_ACTIVE_GROUPS_FROM_KV_STORE,

    // Run Action Only Once
    RUN_ACTION_ONLY_ONCE,

    // Sort Notable Events
    SORT_NOTABLE_EVENTS,

    // Rules Engine Modinput
    RULES_ENGINE_MOD_INPUT
}
