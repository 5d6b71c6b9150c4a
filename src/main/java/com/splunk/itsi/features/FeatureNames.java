/*
 * Names of switchable features; FeatureToggles reports one as disabled when its exact constant
 * name is in the configured list.
 */
package com.splunk.itsi.features;

public enum FeatureNames {

    RESILIENCE_MANAGER,
    POLICY_EXECUTOR_SELF_SCHEDULERS,
    DUMMY_FEATURE_FOR_UNIT_TEST,
    FETCH_ACTIVE_GROUPS_FROM_KV_STORE,
    RUN_ACTION_ONLY_ONCE,
    SORT_NOTABLE_EVENTS,
    RULES_ENGINE_MOD_INPUT,
    RUN_ACTION_ASYNC,
    SUPPORT_BDT_FOR_INACTIVE_GROUPS,
}
