/*
 * Evaluates event-grouping policies against one incoming event, given as a string map, and the
 * episode Group it belongs to. It decides whether the event passes the filter criteria, whether it
 * breaks the episode, and which action items of the policy's rules should fire. Each public entry
 * point checks the event and policy, picks a Clause, and hands its items to matchClause.
 * matchClause combines them with AND or OR and sends each one through matchItem to a field, count,
 * pause, duration, nested-clause, episode-state, ticket or breaking-criteria check. Evaluation
 * changes the group: isRulesMet records fired rule keys and last execution times on it, and the
 * pause and duration checks set its time-based reset flag, so callers must pass the live group.
 * The class also classifies action item types and builds the split-by key string from a policy's
 * split-by fields.
 */
package com.splunk.itsi.rule.engine.core.utils;

import com.google.common.base.Strings;
import com.splunk.itsi.features.FeatureNames;
import com.splunk.itsi.features.FeatureToggles;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.rule.engine.message.policy.Action;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.Clause;
import com.splunk.itsi.rule.engine.message.policy.ExecutionCriteria;
import com.splunk.itsi.rule.engine.message.policy.Item;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.rule.engine.message.policy.Rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A holder of static helpers only; the logger and the string constants below are its only shared
 * state.
 */
public class DecisionEngine {

    /**
     * Throws so that no instance can be created, not even through reflection.
     */
    private DecisionEngine() {
        throw new IllegalAccessError("Instance of decision class is not allowed.");
    }
    private static final Logger LOGGER = LogManager.getLogger(DecisionEngine.class.getName());
    /**
     * Item type names found in a Clause's items. validateItemType compares them with Item.getType
     * ignoring case, and matchItem uses them to pick the check to run.
     */
    private static final String COUNT_TYPE = "notable_event_count";
    private static final String NOTABLE_EVENT_FIELD_TYPE = "notable_event_field";
    private static final String DURATION_TYPE = "duration";
    private static final String PAUSE_TYPE = "pause";
    private static final String BREAKING_CRITERIA_TYPE = "breaking_criteria";
    private static final String EPISODE_EVENT_STATUS_TYPE = "episode_event_status";
    private static final String EPISODE_EVENT_SEVERITY_TYPE = "episode_event_severity";
    private static final String EPISODE_EVENT_OWNER_TYPE = "episode_event_owner";
    /**
     * Type of a nested clause item. Its sub-items may only be notable event field items or ticket
     * field items; see isClauseConditionMet.
     */
    private static final String CLAUSE_TYPE = "clause";
    /**
     * Config key holding the threshold of count, pause and duration items.
     */
    private static final String LIMIT_FIELD = "limit";
    /**
     * Event field holding the event time in seconds, possibly fractional; getEventTime reads it.
     */
    private static final String TIME_FIELD = "_time";
    /**
     * Action item types tested by the validateActionType-based helpers such as
     * isNotableEventChange.
     */
    public static final String NOTABLE_EVENT_CHANGE = "notable_event_change";
    public static final String NOTABLE_EVENT_EXECUTE_ACTION = "notable_event_execute_action";
    public static final String NOTABLE_EVENT_COMMENT = "notable_event_comment";
    /**
     * Values of a rule's repetition execute_on. ruleDoesMatch treats each one as a group state in
     * which a repeating rule stops firing.
     */
    public static final String SEVERITY_INFO = "severity_info";
    public static final String SEVERITY_NORMAL = "severity_normal";
    public static final String EPISODE_ACKNOWLEDGE = "episode_acknowledge";
    public static final String EPISODE_RESOLVED = "episode_resolved";

    /**
     * True when the event satisfies the policy's filter criteria. Invalid input, or a policy
     * without filter criteria, gives false. The items are ANDed only when the condition is "AND"
     * in any case; otherwise they are ORed. Repeat-action handling is off for this clause.
     */
    public static boolean isEventMatchesFilterCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }
        Clause filterClause = policy.getFilter_criteria();
        if (filterClause == null) {
            return false;
        }
        String conditionString = filterClause.getCondition();
        ArrayList<Item> items = filterClause.getItems();
        return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, false, false);
    }

    /**
     * Shared body of the breaking-criteria checks once a clause has been chosen. The clause must
     * be non-null, and both callers check this before the call. isPreview is passed on so that
     * nested breaking-criteria items keep it.
     */
    private static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage, Clause breakingCriteria, boolean isPreview) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }
        String conditionString = breakingCriteria.getCondition();
        ArrayList<Item> items = breakingCriteria.getItems();
        return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, isPreview, false);
    }

    /**
     * Tests the policy's ACE breaking criteria whatever the policy's ACE flag is, and never in
     * preview mode. A policy without those criteria gives false.
     */
    public static boolean isAceMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }
        Clause breakingCriteria = policy.getAce_breaking_criteria();
        if (null == breakingCriteria) {
            return false;
        }
        return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, false);
    }

    /**
     * Public breaking-criteria test; it gives false for invalid input or when the chosen criteria
     * are missing. matchItem also reaches this overload for a breaking_criteria item in a rule's
     * activation clause, so such an item means "the policy's own breaking criteria match this
     * event".
     */
    public static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage, boolean isPreview) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }

        // If Ace has been enabled for the policy then ace breaking criteria will be considered
        // instead of normal breaking criteria.
        Clause breakingCriteria;
        if (policy.getAce_enabled()) {
            breakingCriteria = policy.getAce_breaking_criteria();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(),
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "isEventMatchesBreakingCriteria",
                        "FunctionMessage", "got ace_breaking_criteria",
                        "Status", "Completed"));
            }
        } else {
            breakingCriteria = policy.getBreaking_criteria();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(),
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "isEventMatchesBreakingCriteria",
                        "FunctionMessage", "got breaking_criteria",
                        "Status", "Completed"));
            }
        }
        // A policy whose active kind of breaking criteria is absent never breaks an episode.
        if (null == breakingCriteria) {

            return false;
        }

        return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, isPreview);
    }

    /**
     * Tells whether the group is already in the state named by the rule's repetition execute_on;
     * isRulesMet stops repeating the rule while this is true. The CommonUtils status and severity
     * maps supply the codes, with fixed fallbacks when a label is missing. For example,
     * severity_info compares the group severity with the map's "Info" code, or with "1" if the map
     * has none. A group counts as acknowledged when its status is not the New code and its
     * assignee is not "unassigned". An unknown execute_on gives false; a null one makes the switch
     * throw NullPointerException.
     */
    private static boolean ruleDoesMatch(Group group, Rule rule) {
        String conditionExecuteOn = rule.getRepetitionCriteria().getExecuteOn();
        Map<String, String> statusMap = CommonUtils.getStatusMap();
        Map<String, String> severityMap = CommonUtils.getSeverityMap();
        switch (conditionExecuteOn) {
            case SEVERITY_INFO:
                return severityMap.getOrDefault("Info", "1").equals(group.getGroupSeverity());
            case SEVERITY_NORMAL:
                return severityMap.getOrDefault("Normal", "2").equals(group.getGroupSeverity());
            case EPISODE_ACKNOWLEDGE:
                return !(statusMap.getOrDefault("New", "1").equals(group.getGroupStatus())) && !("unassigned".equals(group.getGroupAssignee()));
            case EPISODE_RESOLVED:
                return (statusMap.getOrDefault("Resolved", "4").equals(group.getGroupStatus())) || (statusMap.getOrDefault("Closed", "5").equals(group.getGroupStatus()));
            default:
                return false;
        }
    }

    /**
     * Returns the action items to run for this event, keyed by action item type, or null when
     * nothing fires or the input is invalid. Rules are walked in policy order: run-once rules
     * already recorded on the group are skipped, repeat-action rules are gated by their interval,
     * and each remaining rule's activation clause is evaluated. Fired rule keys go into the
     * group's key set and joined key string, and repeat rules get their firing time stored.
     * Actions from rules whose clause holds a breaking_criteria item are kept apart; for an active
     * group they replace same-type actions at the end.
     */
    public static Map<String, ArrayList<ActionItem>> isRulesMet(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return null;
        }
        ArrayList<Rule> rules = policy.getRules();
        if (null == rules) {
            return null;
        }
        // A break-group event lets every surviving rule through even when its activation clause
        // does not match, so that breaking rules can emit all their actions further down.
        boolean isBreakGroupEvent = null != event && event.containsKey("break_group_flag") && Boolean.parseBoolean(event.get("break_group_flag"));
        Map<String, ArrayList<ActionItem>> actions = new HashMap<>();
        // Holds the actions of rules whose activation clause contains a breaking_criteria item;
        // they are applied only after the loop.
        Map<String, ArrayList<ActionItem>> matchedActionsForBreakingCriteria = new HashMap<>();
        for (Rule rule : rules) {
            boolean ruleRunOnce = rule.getRunOnce();
            // Run-once means once per group; the group's key set records which rules have already
            // fired.
            if (ruleRunOnce && group.getActionRuleKeysSet().contains(rule.get_key())) {
                continue;
            }
            // For pulse messages of a policy with repeat actions, skip rules that neither repeat nor are time based.
            if (isPulseMessage && doesPolicyContainRepeatAction(policy) && !rule.getRepeatAction() && !isClauseTimeBased(rule.getActivation_criteria().getItems())) {
                continue;
            }
            boolean ableToExecute = false;
            // Taken once per rule, so the interval test and the stored firing time use the same
            // instant.
            Long currentTime = System.currentTimeMillis();
            String lastExecutionTimeStr = "";
            Map<String, Long> lastExecutionTimeMap = group.getLastExecutionTimeMap();
            String ruleKey = rule.get_key();

            // A repeating rule may fire only while the group is not in its stop state. Even then,
            // it fires only if it never fired before or if its duration, in seconds, has passed
            // since the last firing. Example: a last firing at 1,000,000 ms with duration 60
            // allows firing again from 1,060,000 ms.
            if (rule.getRepeatAction() && !ruleDoesMatch(group, rule)) {
                if (lastExecutionTimeMap != null && lastExecutionTimeMap.containsKey(ruleKey)) {
                    Long existingTime = lastExecutionTimeMap.get(ruleKey);
                    Long elapsedTime = existingTime + (rule.getRepetitionCriteria().getDuration() * 1000L);
                    if (elapsedTime <= currentTime) {
                        ableToExecute = true;
                    }
                } else {
                    ableToExecute = true;
                    // First firing of a repeating rule. The new "key:millis" list is built by
                    // appending to the group's current string: existing "r1:1000" plus rule r2 at
                    // 5000 gives "r1:1000,r2:5000". With no map yet, the string is just "r2:5000".
                    // The string is written back only if the rule actually fires.
                    lastExecutionTimeStr = (lastExecutionTimeMap == null ? "" : group.getLastExecutionTime() + ",") + ruleKey + ":" + currentTime;
                }
            }
            // Evaluated for every rule that reaches this point, including repeat rules that the
            // next check drops. Item checks with side effects on the group, such as the time-based
            // reset flag, therefore still run for those rules.
            Map<String, ArrayList<ActionItem>> matchedActions = isEventMatchesActivationCriteria(event, policy, group, rule, isPulseMessage);
            // Skips the rule when its clause did not match and the event is not a break-group
            // event, or when it repeats and its interval has not passed.
            if ((null == matchedActions && !isBreakGroupEvent) || (rule.getRepeatAction() && !ableToExecute)) {
                continue;
            }
            // From here the rule counts as fired, even on a break-group event whose activation
            // clause did not match.
            group.getActionRuleKeysSet().add(rule.get_key());
            String newKeyStr = "";
            // Keeps the comma-and-space joined key string in step with the key set. The key is
            // added only if the string does not already contain it.
            if (Strings.isNullOrEmpty(group.getActionRuleKeys())) {
                newKeyStr = rule.get_key();
            } else if (!group.getActionRuleKeys().contains(rule.get_key())) {
                newKeyStr = group.getActionRuleKeys() + ", " + rule.get_key();
            } else {
                newKeyStr = group.getActionRuleKeys();
            }
            group.setActionRuleKeys(newKeyStr);
            // An AtomicBoolean because the lambda below cannot assign a local variable. It becomes
            // true if any activation item has type breaking_criteria.
            AtomicBoolean isBreakingCriteria = new AtomicBoolean(false);
            rule.getActivation_criteria().getItems().forEach(item -> {
                if (item.getType().equalsIgnoreCase(BREAKING_CRITERIA_TYPE)) {
                    isBreakingCriteria.set(true);
                    LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(), "EventId",
                            event != null ? event.get("event_id") : null, "GroupId",
                            group != null ? group.getGroupId() : null, "FunctionName", "isRulesMet",
                            "Status", "Processing", "FunctionMessage", "isBreakingCriteria = " + isBreakingCriteria.get()));
                }
            });
            if (matchedActions != null && !isBreakGroupEvent) {
                // A breaking rule's matched actions are copied aside instead of merged, and a
                // later breaking rule replaces an earlier one's copy. The continue also skips the
                // last-execution bookkeeping below for this rule.
                if (isBreakingCriteria.get() && matchedActions.size() > 0) {
                    matchedActionsForBreakingCriteria = deepCopyMap(matchedActions);
                    continue;
                } else {
                    // Merges by type with earlier rules' items first. Example: rule A yields
                    // comment [a1] and rule B yields comment [b1], giving comment [a1, b1]. The
                    // list taken from matchedActions is the one modified and stored.
                    for (Map.Entry<String, ArrayList<ActionItem>> entry : matchedActions.entrySet()) {
                        String actionType = entry.getKey();
                        ArrayList<ActionItem> tempActions = entry.getValue();
                        if (actions.containsKey(actionType)) {
                            tempActions.addAll(0, actions.get(actionType));
                        }
                        actions.put(actionType, tempActions);
                    }
                }
            }
            // On a break-group event, a breaking rule contributes every action that passes its own
            // execution criteria, whether or not its activation clause matched. Same-type entries
            // overwrite earlier ones.
            if (isBreakingCriteria.get() && isBreakGroupEvent) {
                Map<String, ArrayList<ActionItem>> breakingActions = getAllActions(event, policy, group, rule, isPulseMessage);
                if (null != breakingActions) {
                    matchedActionsForBreakingCriteria.putAll(breakingActions);
                }
            }
            // First firing of a repeating rule: stores the string built above and records the time
            // in the map. If the group had no map, one is created and attached.
            if (!lastExecutionTimeStr.isEmpty()) {
                group.setLastExecutionTime(lastExecutionTimeStr);
                if (lastExecutionTimeMap == null) {
                    lastExecutionTimeMap = new HashMap<>();
                    group.setLastExecutionTimeMap(lastExecutionTimeMap);
                }
                lastExecutionTimeMap.put(rule.get_key(), currentTime);
            } else if (ableToExecute) {
                if (lastExecutionTimeMap == null) {
                    lastExecutionTimeMap = new HashMap<>();
                    group.setLastExecutionTimeMap(lastExecutionTimeMap);
                }
                lastExecutionTimeMap.put(rule.get_key(), currentTime);
                StringBuilder result = new StringBuilder();
                for (Map.Entry<String, Long> entry : group.getLastExecutionTimeMap().entrySet()) {
                    if (result.length() > 0) {
                        result.append(",");
                    }
                    result.append(entry.getKey()).append(":").append(entry.getValue());
                }
                group.setLastExecutionTime(result.toString());
            }

        }
        // Breaking-rule actions win over normal ones of the same type, but only for an active
        // group; for an inactive group they are dropped.
        if (matchedActionsForBreakingCriteria.size() > 0) {
            if (group.getIsActive()) {
                for (Map.Entry<String, ArrayList<ActionItem>> entry : matchedActionsForBreakingCriteria.entrySet()) {
                    String actionType = entry.getKey();
                    ArrayList<ActionItem> tempActions = entry.getValue();
                    if (actions.containsKey(actionType)) {
                        actions.remove(actionType);
                    }
                    actions.put(actionType, tempActions);
                }
                LOGGER.info(LogHelper.GenerateLogMessage("PolicyId", policy.get_key(), "EventId",
                        event != null ? event.get("event_id") : null, "GroupId",
                        group != null ? group.getGroupId() : null, "FunctionName", "isRulesMet",
                        "Status", "Completed", "FunctionMessage", "Actions - " + actions.size()));
            }

        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "PolicyId", policy.get_key(), "EventId",
                    event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "isRulesMet", "Status",
                    "Completed", "FunctionMessage", "Actions= " + actions));
        }

        // Callers get null, never an empty map, when no action fires.
        return actions.isEmpty() ? null : actions;
    }

    /**
     * Copies each list into a new ArrayList so that later changes to the source lists do not reach
     * the copy. The ActionItem objects themselves are shared.
     */
    private static Map<String, ArrayList<ActionItem>> deepCopyMap(Map<String, ArrayList<ActionItem>> originalMap) {
        Map<String, ArrayList<ActionItem>> deepCopiedMap = new HashMap<>();

        for (Map.Entry<String, ArrayList<ActionItem>> entry : originalMap.entrySet()) {
            // Create a new ArrayList and copy elements from the original to deep copy
            deepCopiedMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        return deepCopiedMap;
    }

    /**
     * Returns the rule's actions, filtered by their execution criteria, when the rule's activation
     * clause matches; otherwise null. The rule's repeat flag goes to matchClause, where it lets a
     * lone episode-state item match on pulse messages.
     */
    private static Map<String, ArrayList<ActionItem>> isEventMatchesActivationCriteria(Map<String, String> event, Policy policy, Group group, Rule rule, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return null;
        }
        Clause activationCriteria = rule.getActivation_criteria();
        if (activationCriteria == null) {
            return null;
        }
        ArrayList<Item> items = activationCriteria.getItems();
        String condition = activationCriteria.getCondition();
        if (matchClause(items, event, group, isAndCondition(condition), policy, isPulseMessage, false, rule.getRepeatAction())) {
            return getAllActions(event, policy, group, rule, isPulseMessage);
        }
        return null;
    }

    /**
     * A policy is time based unless both its group-existed time and its paused time equal
     * Integer.MAX_VALUE. A null policy is not time based.
     */
    public static boolean isPolicyTimeBased(Policy policy) {
        if (null == policy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Policy is null so cannot check whether it is time-based.");
            }
            return false;
        }
        boolean isTimeBased = true;
        if (policy.getGroupExistedTime() == Integer.MAX_VALUE && policy.getPausedTime() == Integer.MAX_VALUE) {
            isTimeBased = false;
        }
        return isTimeBased;
    }

    /**
     * Reports the policy-level repeat_action flag. A null policy gives false, which is also what
     * matchClause sees for nested clauses, since those are evaluated with no policy.
     */
    public static boolean doesPolicyContainRepeatAction(Policy policy) {
        if (null == policy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Policy is null so cannot check whether it contains repeat_action.");
            }
            return false;
        }
        boolean doesContainRepeatAction = true;
        if (!policy.getRepeatAction()) {
            doesContainRepeatAction = false;
        }
        return doesContainRepeatAction;
    }

    /**
     * True if any item of the clause is a pause or duration item; null or empty lists are not time
     * based.
     */
    private static boolean isClauseTimeBased(ArrayList<Item> items) {
        if (null == items || items.isEmpty()) {
            return false;
        }
        for (Item item : items) {
            if (isItemTimeBased(item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isItemTimeBased(Item item) {
        if (null == item) {
            return false;
        }
        return isDurationItem(item) || isPauseItem(item);
    }

    /**
     * Collects the positive pause and duration limits from the normal breaking criteria and then
     * from every rule's activation criteria, keeping duplicates. ACE breaking criteria are not
     * read. Example: breaking criteria with pause 300 plus one rule with duration 600 gives [300,
     * 600]. No limits at all gives null rather than an empty list.
     */
    public static ArrayList<Integer> getPolicyTimeFields(Policy policy) {
        if (null == policy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Policy is null so cannot check whether it is time-based.");
            }
            return null;
        }
        ArrayList<Integer> timeFieldValues = new ArrayList<>();
        Clause breakingCriteria = policy.getBreaking_criteria();
        if (null != breakingCriteria) {
            ArrayList<Integer> temp = getTimeFields(breakingCriteria.getItems());
            if (null != temp) {
                timeFieldValues.addAll(temp);
            }
        }
        ArrayList<Rule> rules = policy.getRules();
        if (null != rules) {

            for (Rule rule : rules) {
                Clause activationCriteria = rule.getActivation_criteria();
                if (null == activationCriteria) {
                    continue;
                }
                ArrayList<Integer> temp = getTimeFields(activationCriteria.getItems());
                if (null != temp) {
                    timeFieldValues.addAll(temp);
                }
            }
        }
        return timeFieldValues.size() == 0 ? null : timeFieldValues;
    }

    /**
     * Reads only the top-level items of the clause. Limits of zero or below are dropped, and null
     * is returned when none remain.
     */
    private static ArrayList<Integer> getTimeFields(ArrayList<Item> items) {
        if (null == items || items.isEmpty()) {
            return null;
        }
        ArrayList<Integer> timeLimits = new ArrayList<>();
        for (Item item : items) {
            int limit = getItemPauseOrDurationTime(item);
            if (limit > 0) {
                timeLimits.add(limit);
            }
        }
        return timeLimits.size() > 0 ? timeLimits : null;
    }

    /**
     * Returns 0 for items that are neither pause nor duration items. Otherwise it returns the
     * config limit parsed with Integer.valueOf, which throws NumberFormatException for text that
     * is not an integer.
     */
    private static int getItemPauseOrDurationTime(Item item) {

        if (null == item) {
            return 0;
        }
        if (!isDurationItem(item) && !isPauseItem(item)) {
            return 0;
        }
        Map<String, Object> config = item.getConfigAsMap();
        String limitString = null != config ? String.valueOf(config.get(LIMIT_FIELD)) : null;
        return Integer.valueOf(limitString);
    }

    /**
     * Gathers the rule's action items that pass their execution criteria, without looking at the
     * activation clause.
     */
    private static Map<String, ArrayList<ActionItem>> getAllActions(Map<String, String> event, Policy policy, Group group, Rule rule, boolean isPulseMessage) {
        ArrayList<Action> actions = rule.getActions();
        return matchActions(event, policy, group, actions, isPulseMessage);
    }

    /**
     * Groups matched action items by type, keeping the order of actions and of the items within
     * each action. Actions without an item list are skipped. Null is returned when there are no
     * actions or nothing matched.
     */
    private static Map<String, ArrayList<ActionItem>> matchActions(Map<String, String> event, Policy policy, Group group, ArrayList<Action> actions, boolean isPulseMessage) {
        if (null == actions || actions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", policy != null ? policy.get_key() : null, "EventId",
                        event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions", "Status",
                        "NotFound", "FunctionMessage", "No actions to match."));
            }
            return null;
        }
        Map<String, ArrayList<ActionItem>> matchedActions = new HashMap<>();
        for (Action action : actions) {
            ArrayList<ActionItem> actionItems = action.getItems();
            if (null == actionItems) {
                continue;
            }
            for (ActionItem actionItem : actionItems) {
                ActionItem matchedItem = matchActionItem(event, policy, group, actionItem, isPulseMessage);
                if (null != matchedItem) {
                    ArrayList<ActionItem> temp = matchedActions.get(matchedItem.getType());
                    if (null == temp) {
                        temp = new ArrayList<>(2);
                    }
                    temp.add(matchedItem);
                    matchedActions.put(matchedItem.getType(), temp);
                }
            }
        }
        return matchedActions.isEmpty() ? null : matchedActions;
    }

    /**
     * Decides from its execute_on, compared ignoring case, whether one action item applies. ALL,
     * THIS and GROUP always apply; FILTER applies only when its clause matches the event; anything
     * else gives null. A missing criteria object, execute_on or filter clause is logged as an
     * error and gives null.
     */
    private static ActionItem matchActionItem(Map<String, String> event, Policy policy, Group group, ActionItem actionItem, boolean isPulseMessage) {
        ExecutionCriteria executionCriteria = actionItem.getExecution_criteria();
        if (executionCriteria == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                    "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "matchPolicyActions", "Status", "Failed",
                    "ErrorMessage", "No execution criteria defined, hence returning."));
            return null;
        }
        String executeOn = executionCriteria.getExecute_on();

        if (executeOn == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                    "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "matchPolicyActions", "Status", "Failed",
                    "ErrorMessage", "No execution_on key defined in execution criteria, hence returning."));
            return null;
        }

        if (isExecuteCriteriaAll(executeOn) || isExecuteCriteriaThis(executeOn) || isExecuteCriteriaGroup(executeOn)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions", "Status", "Completed",
                        "FunctionMessage", "Execution criteria has been met."));
            }

            return actionItem;
        } else if (isExecuteCriteriaFilter(executeOn)) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions", "Status", "Completed",
                        "FunctionMessage", "Found filter clause of execution criteria."));
            }

            Clause clause = actionItem.getExecution_criteria().getClause();
            if (null == clause) {
                LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                        "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions", "Status", "Completed",
                        "ErrorMessage", "Clause is null so cannot validate filter."));
                return null;
            }
            String condition = clause.getCondition();
            ArrayList<Item> items = clause.getItems();
            // The filter clause is matched with repeat handling off. With the run-once feature on,
            // a pulse message passes it only if the clause holds a time or breaking item or the
            // policy repeats.
            if (matchClause(items, event, group, isAndCondition(condition), policy, isPulseMessage, false, false)) {
                return actionItem;
            }
        }
        return null;
    }

    /**
     * The four execute_on tests are null-safe and ignore case.
     */
    public static boolean isExecuteCriteriaGroup(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("GROUP");
    }

    public static boolean isExecuteCriteriaAll(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("ALL");
    }

    public static boolean isExecuteCriteriaThis(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("THIS");
    }

    public static boolean isExecuteCriteriaFilter(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("FILTER");
    }

    /**
     * Only the event and the policy are required; a null group is accepted and used only for
     * logging. An empty event map fails like a null one.
     */
    private static boolean validateEventAndPolicy(Map<String, String> event, Policy policy, Group group) {
        if (null == event || event.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                    "EventId", event != null ? event.get("event_id") : null, "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "validateEventAndPolicy", "Status", "Completed",
                    "FunctionResult", false, "ErrorMessage", "No event is provided to match so cannot match main criteria."));

            return false;
        }
        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage("PolicyId", null, "EventId",
                    event.get("event_id"), "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "validateEventAndPolicy", "Status", "Completed",
                    "FunctionResult", false, "ErrorMessage", "No policy is provided to compare against so cannot match main criteria."));
            return false;
        }
        return true;
    }

    /**
     * Returns the event time in seconds from _time, parsed as a double so fractions survive:
     * "1200.5" gives 1200.5. A missing event, a missing field or unparsable text falls back to the
     * current time. That fallback is truncated to whole seconds by the long division before
     * widening.
     */
    private static double getEventTime(Map<String, String> event) {
        double eventTime;
        if (null == event) {
            LOGGER.warn("Event is null, hence assigning current time to validate duration.");
            eventTime = System.currentTimeMillis() / 1000;
        } else if (null == event.get(TIME_FIELD)) {
            LOGGER.warn("_time field does not exist in the event_id={}, hence assigning current time to validate duration.", event.get("event_id"));
            eventTime = System.currentTimeMillis() / 1000;
        } else {
            try {
                eventTime = Double.parseDouble(event.get(TIME_FIELD));
            } catch (NumberFormatException e) {
                LOGGER.warn("Event time=" + event.get(TIME_FIELD) + "is invalid. Might not meet duration condition. Setting event time to current time.", e);
                eventTime = System.currentTimeMillis() / 1000;
            }
        }
        return eventTime;
    }

    /**
     * Runs the check that fits the item's type. The order of the tests matters: clause items,
     * which include ticket event action items, are tested before episode-state and ticket field
     * items. Notable event field items never match pulse messages or ticket events. Count items
     * never match ticket or episode events; a pulse message adds 0 to the group's event count and
     * any other event adds 1, since it is not yet counted. Unknown types are logged and give
     * false.
     */
    private static boolean matchItem(Item item, Map<String, String> event, Group group, Policy policy, boolean isPulseMessage, boolean isPreview) {
        if (null == event || event.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event is empty, so no items to match on.");
            }
            return false;
        }
        if (null == item) {
            LOGGER.error("No item to match on.");
            return false;
        }
        boolean isTicketEvent = TicketSystemUtils.isTicketEvent(event);
        boolean isEpisodeEvent = null != event && Boolean.parseBoolean(event.getOrDefault("is_itsi_episode_event", "false"));
        if (isNotableEventItem(item)) {
            return !isPulseMessage && !isTicketEvent ? isNotableEventFieldMet(item, event) : false;
        } else if (isCountItem(item)) {
            return !isTicketEvent && !isEpisodeEvent ? isCountFieldMet(item, group, isPulseMessage ? 0 : 1) : false;
        } else if (isPauseItem(item)) {
            return isPauseConditionMet(item, group, getEventTime(event));
        } else if (isDurationItem(item)) {
            return isDurationConditionMet(item, group, getEventTime(event));
        } else if (isBreakingCriteriaItem(item)) {
            return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, isPreview);
        } else if (isClauseItem(item)) {
            return isClauseConditionMet(item, event, group, isPulseMessage);
        } else if (isEpisodeEventItem(item)) {
            return isEpisodeEventConditionMet(item, event, group);
        } else if (TicketSystemUtils.isTicketEventFieldActionItem(item)) {
            return !isTicketEvent ? false : isTicketEventFieldActionMet(item, event);
        }
        LOGGER.error("Unable to match invalid item type={}.", item.getType());
        return false;
    }

    /**
     * Matches a nested clause against the event. The condition comes from getClause, while the
     * items come from getConfig cast to Clause. The sub-clause is matched with a null policy. So
     * with the run-once feature on, a pulse message never satisfies it: its items can be neither
     * time nor breaking items, and a null policy has no repeat flag.
     */
    private static boolean isClauseConditionMet(Item item, Map<String, String> event, Group group, boolean isPulseMessage) {
        if (!isClauseItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", CLAUSE_TYPE);
            return false;
        }
        if (null == event || event.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event is empty, so no items to match on.");
            }
            return false;
        }
        Clause clause = item.getClause();
        if (null == clause) {
            LOGGER.error("Clause cannot be null. Nothing to compare.");
            return false;
        }
        String conditionString = clause.getCondition();
        ArrayList<Item> items = ((Clause) item.getConfig()).getItems();
        boolean isAnd = isAndCondition(conditionString);
        for (Item localItem : items) {
            // Every sub-item is checked before any is matched. One item of another type throws
            // IllegalArgumentException and aborts the whole evaluation.
            if (!isNotableEventItem(localItem) && !TicketSystemUtils.isTicketEventFieldActionItem(localItem)) {
                LOGGER.error("Item must be of type {} or ticket system type in {}.", NOTABLE_EVENT_FIELD_TYPE, TicketSystemUtils.TICKET_ACTION_SET);
                throw new IllegalArgumentException("item has to be " + NOTABLE_EVENT_FIELD_TYPE + " or ticket system type, current type is " + (localItem == null ? "null" : localItem.getType()));
            }
        }
        return matchClause(items, event, group, isAnd, null, isPulseMessage, false, false);
    }

    /**
     * Compares the episode's status, severity or owner with the configured value. For an episode
     * event the value comes from the event's own field; for any other event it comes from the
     * group. The item's type only admits it here; the config field, which must be exactly
     * "status", "severity" or "owner", decides which attribute is compared. Only = and != are
     * supported, as case-insensitive wildcard patterns. Other operators throw
     * IllegalArgumentException, and a missing value or operator gives false.
     */
    private static boolean isEpisodeEventConditionMet(Item item, Map<String, String> event, Group group) {
        if (!isEpisodeEventItem(item)) {
            LOGGER.error("Invalid item type. Expected {}, {} or {}.", EPISODE_EVENT_STATUS_TYPE, EPISODE_EVENT_SEVERITY_TYPE, EPISODE_EVENT_OWNER_TYPE);
            return false;
        }

        boolean isEpisodeEvent = null != event && Boolean.parseBoolean(event.getOrDefault("is_itsi_episode_event", "false"));
        // The group is required even for episode events, whose values come from the event.
        if (null == group) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Group is empty, so no items to match on.");
            }
            return false;
        }
        List<String> valuesToCheck = Arrays.asList("status", "severity", "owner");
        Map<String, Object> config = item.getConfigAsMap();
        String field = (String) config.get("field");
        if (!valuesToCheck.contains(field)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event does not have field {}.", field);
            }
            return false;
        }
        String operation = (String) config.get("operator");
        String value = (String) config.get("value");
        if (null != value && null != operation) {
            boolean isMatch;
            String fieldValue = null;
            if (isEpisodeEvent) {
                if (field.equalsIgnoreCase("status") && event.containsKey("status")) {
                    fieldValue = event.get("status");
                }
                if (field.equalsIgnoreCase("severity") && event.containsKey("severity")) {
                    fieldValue = event.get("severity");
                }
                if (field.equalsIgnoreCase("owner") && event.containsKey("owner")) {
                    fieldValue = event.get("owner");
                }
            } else {
                if (field.equalsIgnoreCase("status")) {
                    fieldValue = group.getGroupStatus();
                }
                if (field.equalsIgnoreCase("severity")) {
                    fieldValue = group.getGroupSeverity();
                }
                if (field.equalsIgnoreCase("owner")) {
                    fieldValue = group.getGroupAssignee();
                }
            }
            isMatch = false;
            // An absent attribute, whether missing from the event or unset on the group, never
            // matches, not even with !=.
            if (null == fieldValue) {
                return isMatch;
            }
            if (operation.equals("=") || operation.equals("!=")) {
                boolean isRegexMatch = matchRegExPattern(value, fieldValue, event.get("event_id"));
                if (operation.equals("!=")) {
                    isMatch = !isRegexMatch;
                } else {
                    isMatch = isRegexMatch;
                }
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNotableEventFieldMet", "Status", "Failed", "ErrorMessage", "Unsupported operation. Could not compare anything."));
                throw new IllegalArgumentException("Invalid operation");
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("EventId", event.get("event_id"),
                        "FunctionName", "isEpisodeEventFieldMet", "Status", "Completed",
                        "FunctionResult", isMatch, "Operation=" + operation + ", value=" + value));
            }

            return isMatch;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Field {} with value={} or operator={} is not defined.", field, value, operation);
            }
            return false;
        }
    }

    /**
     * Combines the items with AND or OR, then applies overrides. AND starts true; once it turns
     * false, the && stops calling matchItem for the remaining items, though the loop still notes
     * their types. OR starts false and stops at the first match. Null items are skipped, so an AND
     * clause holding only null items is true until the overrides. isPreview travels to nested
     * breaking-criteria checks, and isRepeatAction only affects the lone episode-item rule.
     */
    private static boolean matchClause(ArrayList<Item> items, Map<String, String> event, Group group, boolean isAndCondition, Policy policy,
                                       boolean isPulseMessage, boolean isPreview, boolean isRepeatAction) {
        if (null == items || items.isEmpty()) {
            LOGGER.warn("Invalid items for given clause in policy_id={}.", policy != null ? policy.get_key() : null);
            return false;
        }
        if (null == event || event.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event is empty, so nothing to match on.");
            }
            return false;
        }
        boolean isMet = isAndCondition;
        boolean isTimeBased = false;
        boolean isBreakingItem = false;
        boolean isEpisodeEventItem = false;
        boolean isEpisodeEvent = null != event && Boolean.parseBoolean(event.getOrDefault("is_itsi_episode_event", "false"));
        for (Item item : items) {
            if (null == item) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Item is null. Continuing...");
                }
                continue;
            }
            // These flags describe only the items seen so far; under OR the loop stops at the
            // first match, so later items do not count.
            isTimeBased = isTimeBased || isPauseItem(item) || isDurationItem(item);
            isBreakingItem = isBreakingItem || isBreakingCriteriaItem(item);
            isEpisodeEventItem = isEpisodeEventItem || isEpisodeEventItem(item);
            if (isAndCondition) {
                isMet = isMet && matchItem(item, event, group, policy, isPulseMessage, isPreview);
            } else {
                isMet = isMet || matchItem(item, event, group, policy, isPulseMessage, isPreview);
                if (isMet) {
                    break;
                }
            }
        }
        // A clause made of a single episode-state item under AND matches only for an episode
        // event, or for a pulse message evaluating a repeat-action rule.
        if (isEpisodeEventItem && isAndCondition && items.size() == 1 && (!isEpisodeEvent && !(isRepeatAction && isPulseMessage))) {
            isMet = false;
        }
        // Unless the run-once feature is disabled, a pulse message matches only clauses that hold
        // a time or breaking item, or clauses of a repeating policy. A regular event never matches
        // a clause that is a single pause or duration item under AND. Example: AND [pause 300]
        // with 400 seconds elapsed gives false for a regular event and true for a pulse message.
        if (!FeatureToggles.isFeatureDisabled(FeatureNames.RUN_ACTION_ONLY_ONCE)) {
            if (isPulseMessage) {
                if (!(isTimeBased || isBreakingItem || doesPolicyContainRepeatAction(policy))) {
                    isMet = false;
                }
            } else if (isTimeBased) {
                if (isAndCondition && items.size() == 1) {
                    isMet = false;
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("PolicyId", policy != null ? policy.get_key() : null,
                    "EventId", event.get("event_id"), "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "IsEventMatchesPolicyMatchClause", "Status",
                    "Completed", "IsPulseMessage", isPulseMessage, "FunctionResult", isMet));
        }
        return isMet;
    }

    /**
     * Only "AND", in any case, means AND; null or any other text means OR.
     */
    private static boolean isAndCondition(String condition) {
        return condition == null ? false : condition.equalsIgnoreCase("AND");
    }

    /**
     * Compares one event field with the configured value. = and != use the wildcard matching of
     * matchRegExPattern, so value "web*" matches "WEB-01" with =. The ordering operators parse
     * both sides as doubles: "5" >= "5.0" is true, and an unparsable side gives false. Any other
     * operator throws IllegalArgumentException. The field must be a key of the event, and a null
     * value under that key never matches.
     */
    private static boolean isNotableEventFieldMet(Item item, Map<String, String> event) {
        if (!isNotableEventItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", NOTABLE_EVENT_FIELD_TYPE);
            return false;
        }
        if (null == event || event.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event is not defined or empty, no event matched.");
            }
            return false;
        }
        Map<String, Object> config = item.getConfigAsMap();
        String field = (String) config.get("field");
        if (!event.containsKey(field)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event does not have field {}.", field);
            }
            return false;

        }
        String operation = (String) config.get("operator");
        String value = (String) config.get("value");
        if (null != value && null != operation) {
            String fieldValue = event.get(field);
            boolean isMatch = false;
            if (null == fieldValue) {
                return isMatch;
            }
            if (operation.equals("=") || operation.equals("!=")) {
                boolean isRegexMatch = matchRegExPattern(value, event.get(field), event.get("event_id"));
                if (operation.equals("!=")) {
                    isMatch = !isRegexMatch;
                } else {
                    isMatch = isRegexMatch;
                }
            } else if (operation.equals(">=") || operation.equals(">")) {
                try {
                    isMatch = operation.equals(">=") ? (Double.valueOf(fieldValue) >= Double.valueOf(value)) : (Double.valueOf(fieldValue) > Double.valueOf(value));
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid format of field={} with value={}.", field, fieldValue);
                    isMatch = false;
                }
            } else if (operation.equals("<=") || operation.equals("<")) {
                try {
                    isMatch = operation.equals("<=") ? (Double.valueOf(fieldValue) <= Double.valueOf(value)) : (Double.valueOf(fieldValue) < Double.valueOf(value));
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid format of field={} with value={}.", field, fieldValue);
                    isMatch = false;
                }
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNotableEventFieldMet", "Status", "Failed", "ErrorMessage", "Unsupported operation. Could not compare anything."));
                throw new IllegalArgumentException("Invalid operation");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("EventId", event.get("event_id"), "FunctionName", "isNotableEventFieldMet", "Status", "Completed",
                        "FunctionResult", isMatch, "Operation=" + operation + ", value=" + value));
            }
            return isMatch;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Field {} with value={} or operator={} is not defined.", field, value, operation);
            }
            return false;
        }
    }

    /**
     * Matches a ticket field item against a ticket event. After the type check it works like the
     * notable event field check, but it supports only = and != and throws IllegalArgumentException
     * for any other operator. An event without a ticket action type gives false.
     */
    private static boolean isTicketEventFieldActionMet(Item item, Map<String, String> event) {
        String ticketSystemType = TicketSystemUtils.getActionTypeFromEvent(event);
        if (ticketSystemType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Event_id={} is not a ticket event.", event.get("event_id"));
            }
            return false;
        }
        ticketSystemType += "_field";

        LOGGER.info(LogHelper.GenerateLogMessage("EventId", event.get("event_id"), "TicketSystem", ticketSystemType,
                "FunctionName", "isTicketEventFieldActionMet", "Status", "Started"));

        // The event's action type plus "_field" must equal the item's type ignoring case. An
        // action type "x" gives "x_field", so an item written for another ticket system never
        // matches.
        if (!ticketSystemType.equalsIgnoreCase(item.getType())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got ticket_system={} with type={}, but item's action_type={}.", event.get("ticket_system"), ticketSystemType, item.getType());
            }
            return false;
        }

        // Go through item, since we will need to know if field is present in event.
        Map<String, Object> config = item.getConfigAsMap();
        String field = (String) config.get("field");
        if (!event.containsKey(field)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event does not contain the field {}.", field);
            }
            return false;
        }

        String operation = (String) config.get("operator");
        String value = (String) config.get("value");
        if (null != value && null != operation) {
            String fieldValue = event.get(field);
            boolean isMatch = false;

            if (null == fieldValue) {
                return isMatch;
            }
            if (operation.equals("=") || operation.equals("!=")) {
                boolean isRegexMatch = matchRegExPattern(value, event.get(field), event.get("event_id"));
                if (operation.equals("!=")) {
                    isMatch = !isRegexMatch;
                } else {
                    isMatch = isRegexMatch;
                }
            } else {
                LOGGER.error("Unsupported operation ({}). Unable to perform comparison.", operation);
                throw new IllegalArgumentException("Invalid operation");
            }

            LOGGER.info(LogHelper.GenerateLogMessage("EventId", event.get("event_id"), "TicketSystem", ticketSystemType,
                    "FunctionName", "isTicketEventFieldActionMet", "Status", "Completed",
                    "FunctionResult", isMatch, "Operation=" + operation + ", value=" + value));
            return isMatch;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Field {} with value={} or operator={} is not defined.", field, value, operation);
            }
            return false;
        }
    }

    /**
     * Turns a wildcard pattern into regex text. Each * becomes (?s).*, which matches any run of
     * characters including line breaks. Each listed metacharacter, the backslash included, gets a
     * backslash so that it matches itself, and every other character is kept. Example: "a.b*"
     * becomes "a\.b(?s).*".
     */
    private static String escapeSpecialCharacters(String patternString) {

        StringBuilder builder = new StringBuilder();
        for (char character : patternString.toCharArray()) {
            if ("*".indexOf(character) != -1) {
                builder.append("(?s).*");
            } else {
                if ("\\\"(){}[]<>-^=$!|?+.".indexOf(character) != -1) {
                    builder.append("\\").append(character);
                } else {
                    builder.append(character);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Wildcard match of a whole field value, ignoring case. The converted pattern is anchored with
     * ^ and $, so find() succeeds only when the entire value matches. Example: "err?" matches only
     * "err?" itself, since ? is escaped, while "err*" matches "ERROR". A null value or pattern
     * gives false, and the pattern is compiled on every call.
     */
    private static boolean matchRegExPattern(String patternString, String fieldToMatch, String eventId) {
        if (null == fieldToMatch) {
            LOGGER.error("Event field value is 'None', hence event cannot be matched.");
            return false;
        }
        if (null == patternString) {
            LOGGER.error("No pattern to match.");
            return false;
        }
        patternString = escapeSpecialCharacters(patternString);
        patternString = '^' + patternString + '$';

        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(fieldToMatch);
        if (matcher.find()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("EventId", eventId, "FunctionName", "IsEventMatchesPolicyRegExPattern"
                        , "FieldToMatch", fieldToMatch, "RegExPattern", pattern, "FunctionResult", true));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("EventId", eventId, "FunctionName", "IsEventMatchesPolicyRegExPattern"
                        , "FieldToMatch", fieldToMatch, "RegExPattern", pattern, "FunctionResult", false));
            }
            return false;
        }
    }

    private static boolean isNotableEventItem(Item item) {
        return validateItemType(item, NOTABLE_EVENT_FIELD_TYPE);
    }

    /**
     * True when the elapsed seconds reach the item's limit, compared as doubles: 300 elapsed
     * against limit "300" is true, and 299.5 is false. An elapsed time of exactly 0 or a missing
     * limit gives false. The group must be non-null because the log messages use it; both callers
     * ensure this.
     */
    private static boolean compareTime(double eventDuration, Item item, Group group) {
        if (null == item || Double.compare(eventDuration, 0) == 0) {
            LOGGER.warn("Event duration={} or item={} is not valid for episode={}.", eventDuration, item, group.getGroupId());
            return false;
        }
        Map<String, Object> config = item.getConfigAsMap();
        String limitString = null != config && null != config.get(LIMIT_FIELD) ? String.valueOf(config.get(LIMIT_FIELD)) : null;
        if (null == limitString) {
            LOGGER.error("Limit is not defined for the item.");
            return false;
        }
        double limit = Double.parseDouble(limitString);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Event duration={}, limit={}, comparision={}, for episode={}.", eventDuration, limit,
                    Double.compare(eventDuration, limit), group.getGroupId());
        }
        return Double.compare(eventDuration, limit) >= 0;
    }

    /**
     * Pause check: the seconds from the group's last event time to this event's time, compared
     * with the limit. A zero last event time means no earlier event, so the check fails; a zero
     * event time is replaced by the current time. Example: last event at 1000, this event at 1400,
     * limit 300 gives 400 >= 300, a match. A match sets the group's time-based reset flag, which
     * nothing here clears.
     */
    private static boolean isPauseConditionMet(Item item, Group group, Double eventTime) {
        if (!isPauseItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", PAUSE_TYPE);
            return false;
        }
        if (null == group) {
            LOGGER.error("Invalid episode information to check against pause condition.");
            return false;
        }
        double lastEventTime = group.getEventTime();
        if (Double.compare(lastEventTime, 0) == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("First to compare against event time, hence skipping comparision.");
            }
            return false;
        }
        double currentEventTimeInSec = Double.compare(eventTime, 0) == 0 ? System.currentTimeMillis() / 1000 : eventTime;
        double eventDuration = currentEventTimeInSec - lastEventTime;
        boolean isPauseConditionMet = compareTime(eventDuration, item, group);
        if (isPauseConditionMet) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Setting timeBasedReset to 'true' because pause condition has been met for episode={}.", group.getGroupId());
            }
            group.setTimeBasedReset(true);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("GroupId", group.getGroupId(),
                    "FunctionName", "isPauseConditionMet", "Status", "Completed",
                    "FunctionMessage", "isPauseConditionMet=" + isPauseConditionMet));
        }
        return isPauseConditionMet;
    }

    /**
     * Duration check: the seconds from the group's first event time to this event's time, compared
     * with the limit. Example: first event at 1000, event at 1600, limit 600 is a match. A zero
     * first event time fails, and a match sets the time-based reset flag like the pause check
     * does.
     */
    private static boolean isDurationConditionMet(Item item, Group group, double eventTime) {
        if (!isDurationItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", DURATION_TYPE);
            return false;
        }
        if (null == group) {
            LOGGER.error("Invalid episode info.");
            return false;
        }
        double firstEventTime = group.getFirstEventTime();
        if (Double.compare(firstEventTime, 0) == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("First event time is not set, so cannot find the duration.");
            }
            return false;
        }
        double eventDuration = eventTime - firstEventTime;
        boolean isDurationConditionMet = compareTime(eventDuration, item, group);
        if (isDurationConditionMet) {
            group.setTimeBasedReset(true);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("GroupId", group.getGroupId(),
                    "FunctionName", "isDurationConditionMet", "Status", "Completed",
                    "isDurationConditionMet=" + isDurationConditionMet));
        }
        return isDurationConditionMet;
    }

    /**
     * Compares the group's event count, plus the expected increment, with the limit. Example: 4
     * events so far, limit 5, operator >=. A regular event adds 1 and 5 >= 5 matches; a pulse
     * message adds 0 and 4 >= 5 does not.
     */
    private static boolean isCountFieldMet(Item item, Group group, int expectedEventCountToAdd) {
        if (!isCountItem(item)) {
            LOGGER.error("Invalid item type. Expected item type={}.", COUNT_TYPE);
            return false;
        }
        if (null == group) {
            LOGGER.error("Episode cannot be null to check against episode count.");
            return false;
        }
        Map<String, Object> config = item.getConfigAsMap();
        if (null == config) {
            LOGGER.error("Config is not defined in the item.");
            return false;
        }
        String limit = String.valueOf(config.get(LIMIT_FIELD));
        String operator = (String) config.get("operator");

        // Default to ">=" when no operator is configured
        if (null == operator) {
            operator = ">=";
        }

        // Long.valueOf needs integer text and throws NumberFormatException for anything else. A
        // limit of 0 never matches, whatever the operator.
        long count = null == limit ? 0 : Long.valueOf(limit);
        // return false if count is 0
        if (0 == count) {
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("GroupId", group.getGroupId(), "FunctionName", "isCountFieldMet",
                    "Status", "Initialized", "Count-based condition, operator", operator,
                    "count", count, "groupEventNumber", group.getEventNumber(),
                    "expectedEventCountToAdd", expectedEventCountToAdd));
        }

        switch (operator) {
            case "==":
                return ((group.getEventNumber() + expectedEventCountToAdd) == count);
            case ">=":
                return ((group.getEventNumber() + expectedEventCountToAdd) >= count);
            case ">":
                return ((group.getEventNumber() + expectedEventCountToAdd) > count);
            case "<=":
                return ((group.getEventNumber() + expectedEventCountToAdd) <= count);
            case "<":
                return ((group.getEventNumber() + expectedEventCountToAdd) < count);
            case "!=":
                return ((group.getEventNumber() + expectedEventCountToAdd) != count);
            // An operator outside the listed ones falls back to limit >= adjusted count, the same
            // test as <= on the count.
            default:
                return count >= (group.getEventNumber() + expectedEventCountToAdd);
        }
    }

    private static boolean isPauseItem(Item item) {
        return validateItemType(item, PAUSE_TYPE);
    }

    private static boolean isDurationItem(Item item) {
        return validateItemType(item, DURATION_TYPE);
    }

    private static boolean isCountItem(Item item) {
        return validateItemType(item, COUNT_TYPE);
    }

    /**
     * Ticket event action items also count as clause items, so matchItem sends them to
     * isClauseConditionMet.
     */
    private static boolean isClauseItem(Item item) {
        return validateItemType(item, CLAUSE_TYPE) || TicketSystemUtils.isTicketEventActionItem(item);
    }

    private static boolean isBreakingCriteriaItem(Item item) {
        return validateItemType(item, BREAKING_CRITERIA_TYPE);
    }

    /**
     * Accepts any of the three episode-state types; the item's config, not its type, decides which
     * attribute is compared.
     */
    private static boolean isEpisodeEventItem(Item item) {
        return validateItemType(item, EPISODE_EVENT_STATUS_TYPE) || validateItemType(item, EPISODE_EVENT_SEVERITY_TYPE) || validateItemType(item, EPISODE_EVENT_OWNER_TYPE);
    }

    /**
     * A null item, type or expected name gives false; otherwise the types are compared ignoring
     * case.
     */
    private static boolean validateItemType(Item item, String itemType) {
        if (null == item || null == item.getType() || null == itemType) {
            return false;
        }
        return item.getType().equalsIgnoreCase(itemType);
    }

    /**
     * The same null-safe, case-insensitive test for action items, used by the three isNotableEvent
     * helpers below.
     */
    public static boolean validateActionType(ActionItem actionItem, String stringToCompare) {
        if (null == actionItem) {
            return false;
        }
        if (null == stringToCompare) {
            return false;
        }
        String type = actionItem.getType();
        return type == null ? false : type.equalsIgnoreCase(stringToCompare);
    }

    public static boolean isNotableEventChange(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_CHANGE);
    }

    public static boolean isNotableEventComment(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_COMMENT);
    }

    public static boolean isNotableEventExecutionAction(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_EXECUTE_ACTION);
    }

    /**
     * Uses the ACE split-by fields when the policy has ACE enabled, otherwise its normal split-by
     * fields, and builds the key from them. A null policy gives null.
     */
    public static String getSplitByHash(Map<String, String> event, Policy policy) {
        if (policy == null) {
            LOGGER.error("Policy to get split by hash.");
            return null;
        }
        String splitByFields;
        if (policy.getAce_enabled()) {
            splitByFields = policy.getAce_split_by_field();
        } else {
            splitByFields = policy.getSplit_by_field();
        }
        return getSplitByHash(splitByFields, event);
    }

    /**
     * Builds the split-by key by plain concatenation. Each comma-separated field name, trimmed,
     * adds "field:value:", and a field missing from the event adds "field::", so events that lack
     * the same fields still get equal keys. Example: fields "host, app" with host=a and no app
     * give "host:a:app::". A null, empty or "null" field list, or an empty event, gives null.
     */
    public static String getSplitByHash(String splitByFields, Map<String, String> event) {
        if (null == splitByFields || splitByFields.isEmpty() || splitByFields.equalsIgnoreCase("null")) {
            return null;
        }
        if (null == event || event.isEmpty()) {
            return null;
        }
        String[] splitByFieldList = splitByFields.split(",");
        StringBuffer hashCode = new StringBuffer();
        for (String field : splitByFieldList) {
            // Empty names, such as the one between two adjacent commas, are skipped. A list like
            // "," yields no names at all and so a null result.
            if (field == null || field.isEmpty()) {
                LOGGER.warn("Field={} is null for event_id={}. It will be ignored in splitByHashing.", field, event.get("event_id"));
                continue;
            }
            field = field.trim();
            if (event.get(field) != null) {
                hashCode.append(field + ":" + event.get(field) + ":");
            } else {
                LOGGER.warn("Field={} with value={} does not exist for event_id={}. It will be ignored in splitByHashing.", field, event.get(field), event.get("event_id"));
                hashCode.append(field + "::");
            }
        }

        return hashCode.toString().isEmpty() ? null : hashCode.toString();
    }
}
