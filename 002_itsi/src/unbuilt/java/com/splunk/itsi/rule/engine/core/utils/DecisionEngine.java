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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DecisionEngine {
    private DecisionEngine() {
        // Throwing here also blocks creating an instance through reflection. All members are
        // static.
        throw new IllegalAccessError("Instance of decision class is not allowed.");
    }

    private static final Logger LOGGER = LogManager.getLogger(DecisionEngine.class.getName());

    private static final String COUNT_TYPE = "notable_event_count";
    private static final String NOTABLE_EVENT_FIELD_TYPE = "notable_event_field";
    private static final String DURATION_TYPE = "duration";
    private static final String PAUSE_TYPE = "pause";
    private static final String BREAKING_CRITERIA_TYPE ="breaking_criteria";
    private static final String CLAUSE_TYPE = "clause";
    private static final String LIMIT_FIELD = "limit";
    private static final String TIME_FIELD = "_time";



    public static final String NOTABLE_EVENT_CHANGE = "notable_event_change";
    public static final String NOTABLE_EVENT_EXECUTE_ACTION = "notable_event_execute_action";
    public static final String NOTABLE_EVENT_COMMENT = "notable_event_comment";

    /**
     * check if a event matches policy filter criteria
     * @param event input stream event
     * @param policy policy whose filter criteria is matched
     * @param group episode the event is evaluated against
     * @param isPulseMessage to determine pulse or not
     * @return true if given event matches the policy criteria else false
     */
    public static boolean isEventMatchesFilterCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }

        Clause filterClause = policy.getFilter_criteria();

        // A policy without a filter criteria matches no event.
        if (filterClause == null) {
            return false;
        }

        String conditionString = filterClause.getCondition();
        ArrayList<Item> items = filterClause.getItems();

        return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, false);
    }


    /**
     * check if the event matches breaking criteria or not
     * @param event event as a map
     * @param policy policy to match
     * @param group  if present
     * @param isPulseMessage is pulse message or not
     * @param breakingCriteria breaking clause
     * @return if event matches or not
     */
    private static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage, Clause breakingCriteria, boolean isPreview) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }

        String conditionString = breakingCriteria.getCondition();
        ArrayList<Item> items = breakingCriteria.getItems();

        return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, isPreview);
    }

    /**
     * check if the event matches ace breaking criteria or not
     * @param event event as a map
     * @param policy policy to match
     * @param group  if present
     * @param isPulseMessage is pulse message or not
     * @return if event matches or not
     */
    public static boolean isAceMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }

        // This always uses the ace breaking criteria, whatever the policy's ace flag, and never
        // runs as a preview.
        Clause breakingCriteria = policy.getAce_breaking_criteria();

        if (null == breakingCriteria) {
            return false;
        }
        return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, false);
    }

    /**
     * check if the event matches breaking criteria or not based on policy enabled ace
     * @param event event as a map
     * @param policy policy to match
     * @param group  if present
     * @param isPulseMessage is pulse message or not
     * @return if event matches or not
     */
    public static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage, boolean isPreview) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return false;
        }

        Clause breakingCriteria;
        // The ace flag selects which breaking criteria is evaluated. If the selected one is null,
        // nothing matches.
        if (policy.getAce_enabled()) {
            breakingCriteria = policy.getAce_breaking_criteria();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", policy.get_key(),
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "isEventMatchesBreakingCriteria",
                        "FunctionMessage", "got ace_breaking_criteria",
                        "Status", "Completed"
                ));
            }
        } else {
            breakingCriteria = policy.getBreaking_criteria();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", policy.get_key(),
                        "EventId", event != null ? event.get("event_id") : null,
                        "GroupId", group != null ? group.getGroupId() : null,
                        "FunctionName", "isEventMatchesBreakingCriteria",
                        "FunctionMessage", "got breaking_criteria",
                        "Status", "Completed"
                ));
            }
        }

        if (null == breakingCriteria) {
            return false;
        }
        return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, isPreview);
    }

    /**
     * check if the event matches rule or not
     * @param event event as a map
     * @param policy policy to match
     * @param group  if present
     * @param isPulseMessage is pulse message or not
     * @return if event matches or not
     */
    public static Map<String, ArrayList<ActionItem>> isRulesMet(Map<String, String> event, Policy policy, Group group, boolean isPulseMessage) {
        if (!validateEventAndPolicy(event, policy, group)) {
            return null;
        }

        ArrayList<Rule> rules = policy.getRules();

        if (null == rules) {
            return null;
        }

        Map<String, ArrayList<ActionItem>> actions = new HashMap<>();

        // Use a temporary map to store matched actions for breakingCriteria rules
        Map<String, ArrayList<ActionItem>> matchedActionsForBreakingCriteria = null;

        // Rules are evaluated in list order. That order decides the item order in merged lists and
        // which breaking-criteria rule wins.
        for (Rule rule : rules) {
            boolean runOnce = policy.getRun_time_based_actions_once();
            // A time-based rule is skipped only when all three hold: the rule is time based, its
            // key is already recorded on the group, and the policy asks for time-based actions to
            // run once.
            if (rule.isTimeBased() && group.getActionRuleKeysSet().contains(rule.get_key()) && runOnce) {
            // This means that the rule is based on time and has already been actioned in the past for this policy, we should not run it again
            continue;
            }
            // Matching can mutate the group, since met pause and duration items set
            // timeBasedReset.
            Map<String, ArrayList<ActionItem>> matchedActions = isEventMatchesActivationCriteria(event, policy, group, rule, isPulseMessage);

            if (null == matchedActions) {
                continue;
            }

            if (rule.isTimeBased()) {
                // Add the rule key to the group so we know it has been actioned on in the past
                group.getActionRuleKeysSet().add(rule.get_key());
                // The key string is kept alongside the key set as a comma-and-space separated
                // list. Example: "" becomes "k1", then "k1, k2".
                String newKeyStr ="";
                if (Strings.isNullOrEmpty(group.getActionRuleKeys())) {
                    newKeyStr = rule.get_key();
                } else if (!group.getActionRuleKeys().contains(rule.get_key())) {
                    newKeyStr = group.getActionRuleKeys() +", " + rule.get_key();
                } else {
                    newKeyStr =group.getActionRuleKeys();
                }
                group.setActionRuleKeys(newKeyStr);
            }

            // This is set when any activation item has type breaking_criteria (case-insensitive).
            // Activation criteria cannot be null here, because a null criteria makes
            // matchedActions null above.
            AtomicBoolean isBreakingCriteria = new AtomicBoolean(false);
            rule.getActivation_criteria().getItems().forEach(item -> {
                if (item.getType().equalsIgnoreCase("breaking_criteria")) {
                    isBreakingCriteria.set(true);
                    LOGGER.info(LogHelper.GenerateLogMessage(
                            "PolicyId", policy.get_key(),
                            "EventId", event != null ? event.get("event_id") : null,
                            "GroupId", group != null ? group.getGroupId() : null,
                            "FunctionName", "isRulesMet",
                            "Status", "Processing",
                            "FunctionMessage", "isBreakingCriteria = " + isBreakingCriteria.get()
                    ));
                }
            });
            // Actions of a breakingCriteria rule override other actions of the same type

            if (isBreakingCriteria.get() && matchedActions.size() > 0) {
                // Save the breakingCriteria actions into a temporary map rather than the main actions map
                matchedActionsForBreakingCriteria = deepCopyMap(matchedActions);
            } else {
                // For non-breaking criteria rules, add them to the main actions map
                for (Map.Entry<String, ArrayList<ActionItem>> entry : matchedActions.entrySet()) {
                    String actionType = entry.getKey();
                    ArrayList<ActionItem> tempActions = entry.getValue();

                    if (actions.containsKey(actionType)) {
                        // The current rule's list receives the earlier rules' items, so later
                        // rules come first. Example: rule A yields [a1] and rule B yields [b1] for
                        // the same type, giving [b1, a1].
                        tempActions.addAll(actions.get(actionType));
                    }

                    actions.put(actionType, tempActions);
                }
            }
        }

        // If we have breaking criteria actions, handle them after the loop
        if (matchedActionsForBreakingCriteria != null) {
            // Only the last matching breaking-criteria rule is kept, because each one replaces the
            // saved map. Its lists replace merged lists of the same type, and types it lacks keep
            // their merged lists. Example: merged {change:[a], comment:[b]} with breaking
            // {change:[c]} gives {change:[c], comment:[b]}.
            for (Map.Entry<String, ArrayList<ActionItem>> entry : matchedActionsForBreakingCriteria.entrySet()) {
                String actionType = entry.getKey();
                ArrayList<ActionItem> tempActions = entry.getValue();

                if (actions.containsKey(actionType)) {
                    actions.remove(actionType); // Overwrite existing actions
                }

                // Add or overwrite the breaking criteria actions in the actions list
                actions.put(actionType, tempActions);
            }
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "PolicyId", policy.get_key(),
                    "EventId", event != null ? event.get("event_id") : null,
                    "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "isRulesMet",
                    "Status", "Completed",
                    "FunctionMessage", "Actions - " + actions.size()
            ));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "PolicyId", policy.get_key(),
                    "EventId", event != null ? event.get("event_id") : null,
                    "GroupId", group != null ? group.getGroupId() : null,
                    "FunctionName", "isRulesMet",
                    "Status", "Completed",
                    "FunctionMessage", "Actions= " + actions
            ));
        }
        // Callers get null, never an empty map, when no rule produced actions.
        return actions.isEmpty() ? null : actions;
    }

    // Helper method to copy the map with a new list per entry
    private static Map<String, ArrayList<ActionItem>> deepCopyMap(Map<String, ArrayList<ActionItem>> originalMap) {
        Map<String, ArrayList<ActionItem>> deepCopiedMap = new HashMap<>();
        for (Map.Entry<String, ArrayList<ActionItem>> entry : originalMap.entrySet()) {
            // Each list is copied, but the ActionItem objects inside are shared with the source
            // map.
            deepCopiedMap.put(entry.getKey(), new ArrayList<>(entry.getValue())); // Copy list
        }
        return deepCopiedMap;
    }


    /**
     * check if the event matches rule activation criteria or not
     * @param event event as a map
     * @param policy policy to match
     * @param group if present
     * @param rule rule to match
     * @return actions to take on matching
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
        if (matchClause(items, event, group, isAndCondition(condition), policy, isPulseMessage, false)) {
            return getAllActions(event, policy, group, rule, isPulseMessage);
        }
        else{
            return null;
        }

    }

    /**
     * policy is time based unless both its group existed time and paused time are unset
     * @param policy
     * @return
     */
    public static boolean isPolicyTimeBased(Policy policy) {
        if (null == policy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Policy is null so cannot check whether it is time-based.");
            }
            return false;
        }
        boolean isTimeBased = true;
        // Integer.MAX_VALUE marks both times as unset. Only when both are unset is the policy not
        // time based.
        if (policy.getGroupExistedTime() == Integer.MAX_VALUE && policy.getPausedTime() == Integer.MAX_VALUE) {
            isTimeBased = false;
        }
        return isTimeBased;

    }

    /**
     * if clause has a pause or duration type one of the item then it is time based
     * @param items items to check
     * @return true if items is time based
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

    /**
     * if an item is time based item
     * @param item
     * @return return true if the item is time based
     * otherwise returns false
     */
    private static boolean isItemTimeBased(Item item) {
        if (null == item) {
            return false;
        }

        return isDurationItem(item) || isPauseItem(item);
    }

    /**
     * collect the duration and pause limits of the breaking criteria and of the rules' activation criteria
     * @param policy
     * @return list of numbers those are duration or pause limit values.
     */
    public static ArrayList<Integer> getPolicyTimeFields(Policy policy) {
        if (null == policy) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Policy is null so cannot check whether it is time-based.");
            }
            return null;
        }

        ArrayList<Integer> timeFieldValues = new ArrayList<>();

        // Only the regular breaking criteria is read here, even when the policy has ace enabled.
        Clause breakingCriteria = policy.getBreaking_criteria();
        if (null != breakingCriteria) {
            final ArrayList<Integer> temp = getTimeFields(breakingCriteria.getItems());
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

                final ArrayList<Integer> temp = getTimeFields(activationCriteria.getItems());
                if (null != temp) {
                    timeFieldValues.addAll(temp);
                }
            }
        }

        // Returns null, not an empty list, when nothing time based was found.
        return (timeFieldValues.size() == 0)? null : timeFieldValues;
    }

    /**
     * get time based field limit value
     * @param items items to get the time based field limit value
     * @return list of limit values or null
     */
    private static ArrayList<Integer> getTimeFields(ArrayList<Item> items) {
        if (null == items || items.isEmpty()) {
            return null;
        }

        ArrayList<Integer> timeLimits = new ArrayList<>();
        for (Item item : items) {
            int limit = getItemPauseOrDurationTime(item);
            // Only positive pause or duration limits are collected. Other item types return 0 and
            // are dropped.
            if (limit > 0) {
                timeLimits.add(limit);
            }
        }

        return (timeLimits.size() > 0) ? timeLimits : null;
    }

    /**
     * get the item pause or duration time limit value
     * @param item item to get time based field limit value
     * @return the time limit value or 0 if not a time based item.
     */
    private static int getItemPauseOrDurationTime(Item item) {
        if (null == item) {
            return 0;
        }

        if (!isDurationItem(item) && !isPauseItem(item)) {
            return 0;
        }

        Map<String, Object> config = item.getConfigAsMap();

        String limitString = (null != config)? String.valueOf(config.get(LIMIT_FIELD)) : null;

        return Integer.valueOf(limitString);
    }

    /**
     * get one or more actions which should be taken if all or any one items matches
     * @param event input stream event
     * @param policy policy to match
     * @param group group to use if latest event is same as new event
     * @param rule rule to check for activation criteria to match action
     * @return actions map which should be taken if input event meets given rule
     */
    private static Map<String, ArrayList<ActionItem>> getAllActions(Map<String, String> event, Policy policy, Group group, Rule rule, boolean isPulseMessage) {
        ArrayList<Action> actions = rule.getActions();
        return matchActions(event, policy, group, actions, isPulseMessage);
    }


    /**
     * check if execution criteria is met or not
     * @param event input stream event
     * @param policy policy to match
     * @param actions actions to match
     * @return list of actions which need to be run
     */
    private static Map<String, ArrayList<ActionItem>> matchActions(Map<String, String> event, Policy policy, Group group, ArrayList<Action> actions, boolean isPulseMessage) {

        if (null == actions || actions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", (policy != null)? policy.get_key() : null,
                        "EventId", (event != null)? event.get("event_id") : null,
                        "GroupId", (group != null)? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions",
                        "Status", "NotFound",
                        "FunctionMessage", "No actions to match."
                ));
            }
            return null;
        }

        Map<String, ArrayList<ActionItem>> matchedActions = new HashMap<>();
        ArrayList<ActionItem> actionItems;
        for (Action action : actions) {
            actionItems = action.getItems();
            if (null == actionItems) {
                continue;
            }

            for (ActionItem actionItem : actionItems) {

                ActionItem matchedItem = matchActionItem(event, policy, group, actionItem, isPulseMessage);

                if (null != matchedItem) {
                    // Matched items are grouped by action type. Map key order is unspecified,
                    // while each list keeps rule and action order.
                    ArrayList<ActionItem> temp = matchedActions.get(matchedItem.getType());
                    if (null == temp) {
                        temp = new ArrayList<>(2);
                    }
                    temp.add(matchedItem);

                    matchedActions.put(matchedItem.getType(), temp);
                }
            }
        }


        return (matchedActions.isEmpty() ? null : matchedActions);
    }

    /**
     * check the input event for given action
     * @param event input event
     * @param policy
     * @param actionItem
     * @return an instance of matched actionItem
     */
    private static ActionItem matchActionItem(Map<String, String> event, Policy policy, Group group, ActionItem actionItem, boolean isPulseMessage) {
        ExecutionCriteria executionCriteria = actionItem.getExecution_criteria();
        if (executionCriteria == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                    "PolicyId", (policy != null)? policy.get_key() : null,
                    "EventId", (event != null)? event.get("event_id") : null,
                    "GroupId", (group != null)? group.getGroupId() : null,
                    "FunctionName","matchPolicyActions",
                    "Status", "Failed",
                    "ErrorMessage", "No execution criteria defined, hence returning."
            ));
            return null;
        }

        String executeOn = executionCriteria.getExecute_on();
        if (executeOn == null) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                    "PolicyId", (policy != null)? policy.get_key() : null,
                    "EventId", (event != null)? event.get("event_id") : null,
                    "GroupId", (group != null)? group.getGroupId() : null,
                    "FunctionName", "matchPolicyActions",
                    "Status", "Failed",
                    "ErrorMessage", "No execution_on key defined in execution criteria, hence returning."
            ));
            return null;
        }

        // ALL, THIS and GROUP return the item without checking the event. Only FILTER evaluates a
        // clause.
        if (isExecuteCriteriaAll(executeOn)
            || isExecuteCriteriaThis(executeOn)
            || isExecuteCriteriaGroup(executeOn)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", (policy != null)? policy.get_key() : null,
                        "EventId", (event != null)? event.get("event_id") : null,
                        "GroupId", (group != null)? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions",
                        "Status", "Completed",
                        "FunctionMessage", "Execution criteria has been met."
                ));
            }
            return actionItem;
        } else if (isExecuteCriteriaFilter(executeOn)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "PolicyId", (policy != null)? policy.get_key() : null,
                        "EventId", (event != null)? event.get("event_id") : null,
                        "GroupId", (group != null)? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions",
                        "Status", "Completed",
                        "FunctionMessage", "Found filter clause of execution criteria."
                ));
            }

            Clause clause = actionItem.getExecution_criteria().getClause();
            if (null == clause) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                        "PolicyId", (policy != null)? policy.get_key() : null,
                        "EventId", (event != null)? event.get("event_id") : null,
                        "GroupId", (group != null)? group.getGroupId() : null,
                        "FunctionName", "matchPolicyActions",
                        "Status", "Completed",
                        "ErrorMessage", "Clause is null so cannot validate filter."
                ));
                return null;
            }

            String condition = clause.getCondition();
            ArrayList<Item> items = clause.getItems();
            return (matchClause(items, event, group, isAndCondition(condition), policy, isPulseMessage, false) ? actionItem : null);
        }
        // An unrecognised execute_on value drops the action item.
        return null;
    }

    /**
     * check if execute criteria option is gourp or not
     * @param executeOn execute_on key value
     * @return true if value of execute_on is group
     */
    public static boolean isExecuteCriteriaGroup(String executeOn) {
        // These execute_on checks ignore case and return false for null.
        return executeOn == null ? false : executeOn.equalsIgnoreCase("GROUP");
    }

    /**
     * check if execute on criteria has all as execute_on value
     * @param executeOn execute_on key value
     * @return true if value of execute_on is all
     */
    public static boolean isExecuteCriteriaAll(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("ALL");
    }

    /**
     * check if this option is enabled for this action
     * @param executeOn of the action item
     * @return true if condition are met
     */
    public static boolean isExecuteCriteriaThis(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("THIS");
    }

    /**
     * check if execute criteria is FILTER
     * @return true if given string is FILTER else false
     */
    public static boolean isExecuteCriteriaFilter(String executeOn) {
        return executeOn == null ? false : executeOn.equalsIgnoreCase("FILTER");
    }

    /**
     * validate if given at least one event is present and one policy to process
     * @param event event to check if present
     * @param policy policy to check if present
     * @return true if both event and policy are present
     */
    private static boolean validateEventAndPolicy(Map<String, String> event, Policy policy, Group group) {
        // An empty event map is treated like a missing one. Group may be null here.
        if (null == event || event.isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                    "PolicyId", (policy != null)? policy.get_key() : null,
                    "EventId", (event != null)? event.get("event_id") : null,
                    "GroupId", (group != null)? group.getGroupId() : null,
                    "FunctionName", "validateEventAndPolicy",
                    "Status", "Completed",
                    "FunctionResult", false,
                    "ErrorMessage","No event is provided to match so cannot match main criteria."
            ));
            return false;
        }
        if (null == policy) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                    "PolicyId", null,
                    "EventId", event.get("event_id"),
                    "GroupId", (group != null)? group.getGroupId() : null,
                    "FunctionName", "validateEventAndPolicy",
                    "Status", "Completed",
                    "FunctionResult", false,
                    "ErrorMessage", "No policy is provided to compare against so cannot match main criteria."
            ));
            return false;
        }
        return true;
    }

    /**
     * extract given time in seconds from event map
     * if given time could be parsed successfully to double then return else return current time
     * of system in seconds
     * @param event event from which time need to be parsed
     * @return extracted time in seconds if possible else current time of system
     */
    private static double getEventTime(Map<String, String> event) {
        double eventTime;

        if (null == event) {
            LOGGER.warn("Event is null, hence assigning current time to validate duration.");
            // Integer division happens before widening, so the fallback time is whole seconds.
            // Example: 1700000000123 ms becomes 1700000000.0.
            eventTime = (System.currentTimeMillis() / 1000);
        }
        else if (null == event.get(TIME_FIELD)) {
            LOGGER.warn("_time field does not exist in the event_id={}, hence assigning current time to validate duration.", event.get("event_id"));
            eventTime = (System.currentTimeMillis() / 1000);
        } else {
            try {
                // _time is read as seconds and may carry a fraction, for example "1700000000.5".
                eventTime = Double.parseDouble(event.get(TIME_FIELD));
            } catch (NumberFormatException e) {
                LOGGER.warn("Event time=" + event.get(TIME_FIELD) + "is invalid. Might not meet duration condition. Setting event time to current time." , e);
                eventTime = (System.currentTimeMillis() / 1000);
            }
        }
        return eventTime;
    }

    /**
     * check if given item is matched with given event
     * @param item instance of item
     * @param event instance of given event which should be matched to this item
     * @return true if given event and item is matched else false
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

        if(isNotableEventItem(item)) {
            // Pulse messages and ticket events never satisfy a notable_event_field item, and
            // ticket events never satisfy a count item.
            return ((isPulseMessage || isTicketEvent) ? false : isNotableEventFieldMet(item, event));
        } else if(isCountItem(item)) {
            // A regular event counts itself on top of the group's event number, and a pulse adds
            // nothing. Example: eventNumber 4, limit 5, operator ">=": a regular event gives 5 >=
            // 5, true; a pulse gives 4 >= 5, false.
            return ((isTicketEvent) ? false : isCountFieldMet(item, group, ((isPulseMessage) ? 0 : 1)));
        } else if (isPauseItem(item)) {
            return isPauseConditionMet(item, group, getEventTime(event));
        } else if (isDurationItem(item)){
            return isDurationConditionMet(item, group, getEventTime(event));
        } else if(isBreakingCriteriaItem(item)) {
            // A breaking_criteria item re-evaluates the policy's whole breaking criteria (ace or
            // regular, chosen by the policy flag) against the same event, passing isPreview
            // through.
            return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, isPreview);
        } else if(isClauseItem(item)) {
            // isClauseItem also accepts ticket event action items, so those are matched here as
            // nested clauses rather than by the ticket field branch below.
            return isClauseConditionMet(item, event, group, isPulseMessage);
        } else if (TicketSystemUtils.isTicketEventFieldActionItem(item)) {
            return (isTicketEvent) ? isTicketEventFieldActionMet(item, event) : false;
        } else {
            LOGGER.error("Unable to match invalid item type={}.", item.getType());
            return false;
        }
    }

    /**
     * check if given item is of type clause and all the items in this clause meets the event
     * @param item instance of clause type item
     * @param event event instance to match
     * @return true if all items are type of notable_event_field and this meets this event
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
        ArrayList<Item> items = ((Clause)item.getConfig()).getItems();
        boolean isAnd = isAndCondition(conditionString);

        // Nested clause items must be notable_event_field or ticket field items. Anything else,
        // including a null item, throws IllegalArgumentException before matching starts.
        for (Item localItem : items) {
            if (!isNotableEventItem(localItem) && !TicketSystemUtils.isTicketEventFieldActionItem(localItem)) {
                LOGGER.error("Item must be of type {} or ticket system type in {}.", NOTABLE_EVENT_FIELD_TYPE, TicketSystemUtils.TICKET_ACTION_SET);
                throw new IllegalArgumentException("item has to be " + NOTABLE_EVENT_FIELD_TYPE +"or ticket system type, current type is "
                        + ((null == localItem)? "null" : localItem.getType()));
            }
        }
        // The nested match runs without a policy and with isPreview false, so its log lines carry
        // no policy id.
        return matchClause(items, event, group, isAnd, null, isPulseMessage, false);
    }

    /**
     * check the clause items are matched with events or not
     * @param items list of items want to match
     * @param event event as a map
     * @param isAndCondition clause condition to match
     * @return if clause meet the event or not
     */
    private static boolean matchClause(ArrayList<Item> items, Map<String, String> event, Group group, boolean
            isAndCondition, Policy policy, boolean isPulseMessage, boolean isPreview) {

        if (null == items || items.isEmpty()) {
            LOGGER.warn("Invalid items for given clause in policy_id={}.", (policy != null)? policy.get_key() : null);
            return false;
        }

        if (null == event || event.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event is empty, so nothing to match on.");
            }
            return false;
        }

        // Seeding with the condition gives AND a starting value of true and OR a starting value of
        // false. A clause whose items are all null therefore stays true for AND and false for OR,
        // before the pulse rules below are applied.
        boolean isMet = isAndCondition;
        boolean isTimeBased = false, isBreakingItem = false;

        for(Item item : items) {

            if (null == item) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Item is null. Continuing...");
                }
                continue;
            }

            isTimeBased = isTimeBased || (isPauseItem(item) || isDurationItem(item));
            isBreakingItem = isBreakingItem || isBreakingCriteriaItem(item);

            // For AND, `&&` stops calling matchItem once an item fails, but the loop still runs to
            // the end so that isTimeBased and isBreakingItem cover every item. Items after the
            // first failure are never evaluated, so their side effects, such as setting
            // timeBasedReset on the group, do not happen.
            if(isAndCondition) {
                isMet = isMet && matchItem(item, event, group, policy, isPulseMessage, isPreview);
            } else {
                // For OR the loop breaks at the first match, so the time-based and breaking flags
                // only reflect the items up to and including that match.
                isMet = isMet || matchItem(item, event, group, policy, isPulseMessage, isPreview);
                if(isMet) {
                    break;
                }
            }
        }

        // These overrides apply only while RUN_ACTION_ONLY_ONCE is not disabled. They can only
        // turn a match into a non-match, never the reverse.
        if(!FeatureToggles.isFeatureDisabled(FeatureNames.RUN_ACTION_ONLY_ONCE)) {
            if(isPulseMessage) {
                /**
                 *     For pulse message, we only want to:
                 *     1. run breaking criteria items
                 *     2. run time-based ones (duration and pause)
                 */
                if(!isTimeBased && !isBreakingItem) {
                    isMet = false;
                }
            } else {
                /**
                 *     For regular message:
                 *        an AND clause made of a single time-based item is only met by pulse messages.
                 */
                if (isTimeBased && isAndCondition && items.size() == 1) {
                    // Example: an AND clause holding only a duration item whose limit has passed
                    // gives false for a regular event, while a pulse message with the same clause
                    // can give true.
                    isMet = false;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "PolicyId", (policy != null)? policy.get_key() : null,
                    "EventId", event.get("event_id"),
                    "GroupId", (group != null)? group.getGroupId() : null,
                    "FunctionName", "IsEventMatchesPolicyMatchClause",
                    "Status", "Completed",
                    "IsPulseMessage", isPulseMessage,
                    "FunctionResult", isMet
            ));
        }

        return isMet;
    }

    /**
     * given condition is AND present or not
     * @param condition string value in apostrophes
     * @return true if string is equal to "And"
     */
    private static boolean isAndCondition(String condition) {
        // Anything other than "AND" in any case, including null, is treated as OR.
        return condition == null ? false : condition.equalsIgnoreCase("AND");
    }

    /**
     * check if item of type NOTABLE_EVENT_FIELD meets to given event
     * @param item item to check
     * @param event actual event to compare
     * @return true if event meets the item conditions else false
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
        // A field missing from the event fails every operator, including "!=".
        if (!event.containsKey(field)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Event does not have field {}.", field);
            }
            return false;
        }

        String operation = (String) config.get("operator");

        String value = (String) config.get("value");

        if(null == value || null == operation) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Field {} with value={} or operator={} is not defined.", field, value, operation);
            }
            return false;
        }

        String fieldValue = event.get(field);
        boolean isMatch = false;

        if (null == fieldValue) {
            return isMatch;
        }

        // "=" and "!=" use wildcard regex matching, not string equality.
        if(operation.equals("=") || operation.equals("!=")) {
            boolean isRegexMatch = matchRegExPattern(value, event.get(field), event.get("event_id"));
            if(operation.equals("!=")) {
                isMatch = !isRegexMatch;
            } else {
                isMatch = isRegexMatch;
            }
        } else if(operation.equals(">=") || operation.equals(">")) {
            // Ordering operators compare as doubles. A non-numeric event or configured value
            // yields false instead of throwing.
            try {
                isMatch = operation.equals(">=") ? (Double.valueOf(fieldValue) >= Double.valueOf(value)) : Double.valueOf(fieldValue) > Double.valueOf(value);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid format of field={} with value={}.", field, fieldValue);
                isMatch = false;
            }
        } else if(operation.equals("<=") || operation.equals("<")) {
            try {
                isMatch = operation.equals("<=") ? (Double.valueOf(fieldValue) <= Double.valueOf(value)) : Double.valueOf(fieldValue) < Double.valueOf(value);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid format of field={} with value={}.", field, fieldValue);
                isMatch = false;
            }
        } else {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNotableEventFieldMet", "Status", "Failed", "ErrorMessage",
                    "Unsupported operation. Could not compare anything."));
            // An unknown operator throws, and the exception propagates through matchClause to the
            // caller.
            throw new IllegalArgumentException("Invalid operation");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage("EventId",
                    event.get("event_id"), "FunctionName",
                    "isNotableEventFieldMet", "Status",
                    "Completed", "FunctionResult",
                    isMatch, "Operation=" + operation + ", value=" + value));
        }

        return isMatch;
    }

    /**
     * check if an item of type TICKET_ID_FIELD, TICKET_ASSIGNEE_FIELD, TICKET_STATUS_FIELD meet the event
     * @param item item to check
     * @param event actual event to compare
     * @return true if event meets the item conditions else false
     */
    private static boolean isTicketEventFieldActionMet(Item item, Map<String, String> event) {
        String ticketSystemType = TicketSystemUtils.getActionTypeFromEvent(event);
        if(ticketSystemType == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.warn("Event_id={} is not a ticket event.", event.get("event_id"));
            }
            return false;
        }
        // The item matches only when its type equals the event's ticket action type plus "_field",
        // compared case-insensitively.
        ticketSystemType += "_field";

        LOGGER.info(LogHelper.GenerateLogMessage(
                "EventId", event.get("event_id"),
                "TicketSystem", ticketSystemType,
                "FunctionName", "isTicketEventFieldActionMet",
                "Status", "Started"
        ));

        if(!ticketSystemType.equalsIgnoreCase(item.getType())) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got ticket_system={} with type={}, but item's action_type={}.", event.get("ticket_system"), ticketSystemType, item.getType());
            }
            return false;
        }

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

        if(null == value || null == operation) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Field {} with value={} or operator={} is not defined.", field, value, operation);
            }
            return false;
        }

        String fieldValue = event.get(field);
        boolean isMatch = false;

        if (null == fieldValue) {
            return isMatch;
        }

        // Ticket field items support only "=" and "!=". Any other operator throws.
        if(operation.equals("=") || operation.equals("!=")) {
            boolean isRegexMatch = matchRegExPattern(value, event.get(field), event.get("event_id"));
            if(operation.equals("!=")) {
                isMatch = !isRegexMatch;
            } else {
                isMatch = isRegexMatch;
            }
        }  else {
            LOGGER.error("Unsupported operation ({}). Unable to perform comparison.", operation);
            throw new IllegalArgumentException("Invalid operation");
        }

        LOGGER.info(LogHelper.GenerateLogMessage(
                "EventId", event.get("event_id"),
                "TicketSystem", ticketSystemType,
                "FunctionName","isTicketEventFieldActionMet",
                "Status", "Completed",
                "FunctionResult", isMatch, "Operation=" + operation + ", value=" + value
        ));
        return isMatch;
    }

    /**
     * check if given regular expression string pattern string
     * @param patternString regular expression pattern string
     * @param fieldToMatch string to match
     * @return true if pattern matched or else false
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

        // Only '*' is treated as a wildcard. Every other regex metacharacter in the configured
        // value keeps its regex meaning.
        if (patternString.indexOf("*") != -1) {
            patternString = patternString.replace("*", ".*");
        }
        // The anchors force a whole-value match. Example: "web*" becomes "^web.*$", which matches
        // "WEB-01" but not "my-web", because matching ignores case.
        patternString = "^" + patternString + "$";
        // A value that is not a valid regex makes Pattern.compile throw PatternSyntaxException out
        // of this method.
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(fieldToMatch);
        if (matcher.find())
        {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "EventId", eventId,
                        "FunctionName", "IsEventMatchesPolicyRegExPattern",
                        "FieldToMatch", fieldToMatch,
                        "RegExPattern", pattern,
                        "FunctionResult", true
                ));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "EventId", eventId,
                        "FunctionName", "IsEventMatchesPolicyRegExPattern",
                        "FieldToMatch", fieldToMatch,
                        "RegExPattern", pattern,
                        "FunctionResult", false
                ));
            }
        }
        return false;
    }

    /**
     * is given item a notable event field type
     * @param item to check type with NOTABLE_EVENT_FIELD_TYPE
     * @return true if given type matches with the value else false
     */
    private static boolean isNotableEventItem(Item item) {
        return validateItemType(item, NOTABLE_EVENT_FIELD_TYPE);
    }

    private static boolean compareTime(double eventDuration, Item item, Group group) {
        // A duration of exactly zero is rejected. Group must be non-null here because it is
        // logged, which the pause and duration callers check first.
        if (null == item || Double.compare(eventDuration, 0) == 0) {
            LOGGER.warn("Event duration={} or item={} is not valid for episode={}.", eventDuration, item, group.getGroupId());
            return false;
        }

        Map<String, Object> config = item.getConfigAsMap();

        String limitString = (null != config && null != config.get(LIMIT_FIELD)) ? String.valueOf(config.get(LIMIT_FIELD)) : null;

        if(null == limitString) {
            LOGGER.error("Limit is not defined for the item.");
            return false;
        }

        double limit = Double.parseDouble(limitString);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Event duration={}, limit={}, comparision={}, for episode={}.", eventDuration, limit, Double.compare(eventDuration, limit), group.getGroupId());
        }
        // The limit is met once the elapsed seconds reach it. Example: last event 1000, now 1300,
        // limit 300 gives 300 >= 300, true. A negative elapsed time fails any non-negative limit.
        return Double.compare(eventDuration, limit) >= 0;
    }

    /**
     * check if interval of time between two consecutive event is meeting condition or not
     * @param item instance of type pause for given item
     * @return true if eventTime - previous eventTime >= limit of item or else false
     */
    private static boolean isPauseConditionMet(Item item, Group group, Double eventTime) {
        if(!isPauseItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", PAUSE_TYPE);
            return false;
        }

        if(null == group) {
            LOGGER.error("Invalid episode information to check against pause condition.");
            return false;
        }

        double lastEventTime = group.getEventTime();
        // A last event time of 0 means the group has no previous event, so a pause cannot be
        // measured yet.
        if(Double.compare(lastEventTime, 0) == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("First to compare against event time, hence skipping comparision.");
            }
            return false;
        }
        // An event time of exactly 0 falls back to the current time in whole seconds.
        double currentEventTimeInSec = (Double.compare(eventTime, 0) == 0) ? (System.currentTimeMillis()/1000) : eventTime;
        double eventDuration = currentEventTimeInSec - lastEventTime;
        boolean isPauseConditionMet = compareTime(eventDuration, item, group);

        if (isPauseConditionMet) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Setting timeBasedReset to 'true' because pause condition has been met for episode={}.", group.getGroupId());
            }

            // Meeting the pause marks the group for a time-based reset. This is a side effect of
            // evaluating the condition.
            group.setTimeBasedReset(true);
        }
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "GroupId", group.getGroupId(),
                    "FunctionName", "isPauseConditionMet",
                    "Status", "Completed",
                    "FunctionMessage", "isPauseConditionMet=" + isPauseConditionMet
            ));
        }
        return isPauseConditionMet;
    }

    /**
     * check if eventTime - first event time of this seed > limit of the item
     * @param item type of item holding duration and limit field
     * @param group current episode which has seed information
     * @param eventTime time to check duration with first event of this episode
     * @return true if duration is crossed limit else false
     */
    private static boolean isDurationConditionMet(Item item, Group group, double eventTime) {
        if(!isDurationItem(item)) {
            LOGGER.error("Invalid item type. Expected={}.", DURATION_TYPE);
            return false;
        }

        if(null == group) {
            LOGGER.error("Invalid episode info.");
            return false;
        }

        double firstEventTime = group.getFirstEventTime();

        // A first event time of 0 means it was never set.
        if(Double.compare(firstEventTime, 0) == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("First event time is not set, so cannot find the duration.");
            }
            return false;
        }
        // Example: first event 1000, event 4600, limit 3600 gives 3600 >= 3600, met.
        double eventDuration = eventTime - firstEventTime;
        boolean isDurationConditionMet = compareTime(eventDuration, item, group);
        if (isDurationConditionMet) {
            // Meeting the duration marks the group for a time-based reset, as in the pause check.
            group.setTimeBasedReset(true);
        }
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "GroupId", group.getGroupId(),
                    "FunctionName", "isDurationConditionMet",
                    "Status", "Completed",
                    "isDurationConditionMet=" + isDurationConditionMet
            ));
        }
        return isDurationConditionMet;
    }

    /**
     * check if an item holds an event count of episode
     * @param item instance of item which has particular event count
     * @param group current running episode which relates to this item
     * @return true if event count of episode comes under given item or else false
     */
    private static boolean isCountFieldMet(Item item, Group group, int expectedEventCountToAdd) {
        if(!isCountItem(item)) {
            LOGGER.error("Invalid item type. Expected item type={}.", COUNT_TYPE);
            return false;
        }

        if(null == group) {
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

        if (null == operator) {
            // A missing operator defaults to ">=".
            operator = ">=";
        }

        long count = (null == limit) ? 0 : Long.valueOf(limit);

        // A limit of 0 never matches, whatever the operator.
        if(0 == count) {
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "GroupId", group.getGroupId(),
                    "FunctionName", "isCountFieldMet",
                    "Status", "Initialized",
                    "Count-based condition, operator", operator, "count", count,
                    "groupEventNumber", group.getEventNumber(), "expectedEventCountToAdd", expectedEventCountToAdd
            ));
        }

        switch (operator) {
            case "==" : return (group.getEventNumber() + expectedEventCountToAdd) == count;
            case ">=" : return (group.getEventNumber() + expectedEventCountToAdd) >= count;
            case ">" : return (group.getEventNumber() + expectedEventCountToAdd) > count;
            case "<=" : return (group.getEventNumber() + expectedEventCountToAdd) <= count;
            case "<" : return (group.getEventNumber() + expectedEventCountToAdd) < count;
            case "!=" : return (group.getEventNumber() + expectedEventCountToAdd) != count;
            // An unrecognised operator is met while the limit is at least the total. Example:
            // limit 5 with total 3 is met.
            default: return count >= (group.getEventNumber() + expectedEventCountToAdd);
        }
    }

    /**
     * check pause items type equals to PAUSE_TYPE
     * @param item instance of item to check
     * @return true if same and no case sensitivity
     */
    private static boolean isPauseItem(Item item) {
        return validateItemType(item, PAUSE_TYPE);
    }

    /**
     * check duration item type equals to DURATION_TYPE
     * @param item instance of item to check
     * @return true if same and no case sensitivity.
     */
    private static boolean isDurationItem(Item item) {
        return validateItemType(item, DURATION_TYPE);
    }

    /**
     * check given item se is of type COUNT_TYPE
     * @param item instance of item which should be checked with COUNT_TYPE
     * @return true if item set is type of COUNT_TYPE else false
     */
    private static boolean isCountItem(Item item){
        return validateItemType(item, COUNT_TYPE);
    }

    /**
     * check if given item is clause or ticket_event_action item type or not
     * @param item instance of item to match
     * @return true if item type equals to CLAUSE_TYPE else false
     */
    private static boolean isClauseItem(Item item) {
        return validateItemType(item, CLAUSE_TYPE) || TicketSystemUtils.isTicketEventActionItem(item);
    }

    private static boolean isBreakingCriteriaItem(Item item) {
        return validateItemType(item, BREAKING_CRITERIA_TYPE);
    }

    /**
     * check if actual item type matches with string to compare
     * @param item item to check type
     * @param itemType string to compare
     * @return true if item type is equals to itemType or else false
     */
    private static boolean validateItemType(Item item, String itemType) {
        if (null == item || null == item.getType() || null == itemType) {
            return false;
        }
        // Type checks ignore case, and a null item or type never matches.
        return item.getType().equalsIgnoreCase(itemType);
    }

    /**
     * compare action with given value
     * @param actionItem act item
     * @param stringToCompare string to compare with action type
     * @return true if given value and action type are same or else false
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

    /**
     * if given action item is NOTABLE_EVENT_CHANGE
     * @param actionItem action item to check
     * @return true if action item type matches with NOTABLE_EVENT_CHANGE else false
     */
    public static boolean isNotableEventChange(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_CHANGE);
    }

    /**
     * if given action item is NOTABLE_EVENT_COMMENT
     * @param actionItem action item to check
     * @return true if action item type is NOTABLE_EVENT_COMMENT else false
     */
    public static boolean isNotableEventComment(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_COMMENT);
    }

    /**
     * if given action is NOTABLE_EVENT_EXECUTE_ACTION
     * @param actionItem action item to check
     * @return true if action item type is NOTABLE_EVENT_EXECUTE_ACTION
     * else returns false.
     */
    public static boolean isNotableEventExecutionAction(ActionItem actionItem) {
        return validateActionType(actionItem, NOTABLE_EVENT_EXECUTE_ACTION);
    }

    public static String getSplitByHash(Map<String, String> event, Policy policy) {
        if (policy == null) {
            LOGGER.error("Policy to get split by hash.");
            return null;
        }

        String splitByFields;

        // With ace enabled, the ace split-by fields are used instead of the regular ones.
        if (policy.getAce_enabled()) {
            splitByFields = policy.getAce_split_by_field();
        } else {
            splitByFields = policy.getSplit_by_field();
        }

        return getSplitByHash(splitByFields, event);
    }

    public static String getSplitByHash(String splitByFields, Map<String, String> event) {
        if (null == splitByFields ||
                splitByFields.isEmpty() ||
                splitByFields.equalsIgnoreCase("null")) {
            return null;
        }

        if (null == event || event.isEmpty()) {
            return null;
        }

        // Each field adds "name:value:". Example: fields "host, src" with host=a and no src give
        // "host:a:src::".
        final String[] splitByFieldList = splitByFields.split(",");
        StringBuffer hashCode = new StringBuffer();

        for (String field : splitByFieldList) {
            // Empty segments from input such as "host,,src" are skipped. The rest are trimmed
            // before lookup.
            if (field == null || field.isEmpty()) {
                LOGGER.warn("Field={} is null for event_id={}. It will be ignored in splitByHashing.", field, event.get("event_id"));
                continue;
            }

            field = field.trim();

            if (event.get(field) != null) {
                hashCode.append(field + ":" + event.get(field) + ":");
            } else {
                LOGGER.warn("Field={} with value={} does not exist for event_id={}. It will be ignored in splitByHashing.", field, event.get(field), event.get("event_id"));
                // A missing field still contributes its name with an empty value, so events that
                // lack the same fields share a hash.
                hashCode.append(field + "::");
            }
        }

        return hashCode.toString().isEmpty() ? null : hashCode.toString();
    }
}
