/*
 * Decides, with static methods only, whether an event (a map of field names to string values)
 * meets a policy's filter, breaking, ACE breaking or rule activation clauses, and which action
 * items should then run. Each public entry point checks the event and policy, takes one clause,
 * and hands its items and its AND/OR condition to matchClause. matchClause sends each item, by its
 * type, to a field, count, pause, duration, nested breaking-criteria or nested clause check.
 * Count, pause and duration checks read the Group's counters and times, and a met pause or
 * duration also sets the group's time-based reset flag, so evaluating a clause can change the
 * group. Other helpers report time-based items and their limits, test action types, and build a
 * split-by key from event fields.
 */
package com.splunk.itsi.rule.engine.core.utils;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * DecisionEngine is to handle all the scenario based action
 * (Breaking Criteria, activation criteria and execution criteria)
 *
 */
public class DecisionEngine {

	/**
	 * Throws even when reached by reflection, so the class can only be used through its static
	 * methods.
	 */
	private DecisionEngine() {
		throw new IllegalAccessError("Instance of Decision class is not allowed");
	}

	private static final Logger LOGGER = LogManager.getLogger(DecisionEngine.class.getName());
	/**
	 * Item type names; validateItemType compares them to Item.getType() ignoring case, so "Pause"
	 * and "PAUSE" both count as a pause item.
	 */
	private static final String COUNT_TYPE = "notable_event_count";
	private static final String NOTABLE_EVENT_FIELD_TYPE = "notable_event_field";
	private static final String DURATION_TYPE = "duration";
	private static final String PAUSE_TYPE = "pause";
	private static final String BREAKING_CRITERIA_TYPE = "breaking_criteria";
	private static final String CLAUSE_TYPE = "clause";
	/**
	 * Config key holding the threshold: seconds for pause and duration items, an event count for
	 * count items.
	 */
	private static final String LIMIT_FIELD = "limit";
	/**
	 * Event field read as epoch seconds; getEventTime falls back to
	 * System.currentTimeMillis()/1000, which is in the same unit.
	 */
	private static final String TIME_FIELD = "_time";
	/**
	 * Action item types, matched ignoring case by validateActionType.
	 */
	public static final String NOTABLE_EVENT_CHANGE = "notable_event_change";
	public static final String NOTABLE_EVENT_EXECUTE_ACTION = "notable_event_execute_action";
	public static final String NOTABLE_EVENT_COMMENT = "notable_event_comment";


	/**
	 * This method validate event to policy should be absorbed to notable or not
	 *
	 * @param event
	 * @param policy
	 * @param isPulseMessage
	 * @return
	 */
	public static boolean isEventMatchesFilterCriteria(Map<String, String> event, Policy policy, Group group,
			boolean isPulseMessage) {

		// An empty or null event, or a null policy, fails before any clause is read.
		if (!validateEventAndPolicy(event, policy, group)) {
			return false;
		}

		Clause filterClause = policy.getFilter_criteria();
		// A policy with no filter clause absorbs no event.
		if (filterClause == null) {
			return false;
		}

		String conditionString = filterClause.getCondition();
		ArrayList<Item> items = filterClause.getItems();

		// Any condition other than "AND" (any case), including null, is treated as OR. Filter
		// matching never runs in preview mode.
		return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, false);

	}

	/**
	 * Shared by the normal and the ACE breaking checks: the caller picks which clause is passed
	 * in, and isPreview reaches any nested breaking_criteria item through matchItem.
	 */
	private static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group,
			boolean isPulseMessage, Clause breakingCriteria, boolean isPreview) {

		if (!validateEventAndPolicy(event, policy, group)) {
			return false;
		}

		String conditionString = breakingCriteria.getCondition();
		ArrayList<Item> items = breakingCriteria.getItems();

		return matchClause(items, event, group, isAndCondition(conditionString), policy, isPulseMessage, isPreview);
	}

	/**
	 * This method validate event and group against breaking criteria
	 *
	 * @param event
	 * @param policy
	 * @param group
	 * @param isPulseMessage
	 * @return
	 */
	public static boolean isAceMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group,
			boolean isPulseMessage) {

		if (!validateEventAndPolicy(event, policy, group)) {
			return false;
		}

		Clause breakingCriteria = policy.getAce_breaking_criteria();
		if (null == breakingCriteria) {
			return false;
		}

		// ACE breaking criteria are always evaluated with isPreview false.
		return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, false);

	}

	/**
	 * This method validate event and group against breaking criteria
	 *
	 * @param event
	 * @param policy
	 * @param group
	 * @param isPulseMessage
	 * @return
	 */
	public static boolean isEventMatchesBreakingCriteria(Map<String, String> event, Policy policy, Group group,
			boolean isPulseMessage, boolean isPreview) {

		// Nested breaking_criteria items inside any clause come back through this overload, so
		// they always evaluate the policy's normal breaking criteria, never the ACE one.
		if (!validateEventAndPolicy(event, policy, group)) {
			return false;
		}

		Clause breakingCriteria = policy.getBreaking_criteria();
		if (null == breakingCriteria) {
			return false;
		}

		return isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, breakingCriteria, isPreview);

	}

	/**
	 * This method validate event and group against activation criteria
	 *
	 * @param event
	 * @param policy
	 * @param group
	 * @param isPulseMessage
	 * @return
	 */
	public static Map<String, ArrayList<ActionItem>> isRulesMet(Map<String, String> event, Policy policy, Group group,
			boolean isPulseMessage) {

		// Returns null, not an empty map, when the input is invalid, the policy has no rules, or
		// no rule yields an action.
		if (!validateEventAndPolicy(event, policy, group)) {
			return null;
		}

		ArrayList<Rule> rules = policy.getRules();
		if (null == rules) {
			return null;
		}

		Map<String, ArrayList<ActionItem>> actions = new HashMap<>();

		for (Rule rule : rules) {

			// Each rule is checked on its own; a rule whose activation clause fails or that has no
			// matching action items returns null and adds nothing.
			Map<String, ArrayList<ActionItem>> matchedActions = isEventMatchesActivationCriteria(event, policy, group,
					rule, isPulseMessage);

			if (null == matchedActions) {
				continue;
			}

			for (Map.Entry<String, ArrayList<ActionItem>> entry : matchedActions.entrySet()) {

				String actionType = entry.getKey();
				ArrayList<ActionItem> tempActions = entry.getValue();

				if (actions.containsKey(actionType)) {
					// The current rule's list receives the items already collected and then
					// replaces them, so later rules' items come first. Example: rule 1 gives
					// comment [A], rule 2 gives comment [B], result is comment → [B, A].
					tempActions.addAll(actions.get(actionType));
				}

				actions.put(actionType, tempActions);
			}
		}

		return actions.isEmpty() ? null : actions;

	}

	/**
	 * Activation is a gate: only when the rule's activation clause matches are its actions
	 * filtered by their execution criteria.
	 */
	private static Map<String, ArrayList<ActionItem>> isEventMatchesActivationCriteria(Map<String, String> event,
			Policy policy, Group group, Rule rule, boolean isPulseMessage) {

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

		return null;

	}

	/**
	 * True as soon as the breaking criteria or any rule's activation clause has a pause or
	 * duration item among its direct items. Items nested inside clause items are not inspected,
	 * and ACE breaking criteria are not checked.
	 */
	public static boolean isPolicyTimeBased(Policy policy) {

		if (null == policy) {
			LOGGER.warn("Policy is null so can't check if it time based or not");
			return false;
		}

		boolean isTimeBased = false;
		Clause breakingCriteria = policy.getBreaking_criteria();
		if (null != breakingCriteria) {
			isTimeBased = isClauseTimeBased(breakingCriteria.getItems());

			if (isTimeBased) {
				return isTimeBased;
			}
		}

		ArrayList<Rule> rules = policy.getRules();

		if (null != rules) {
			for (Rule rule : rules) {
				Clause activationCriteria = rule.getActivation_criteria();

				if (null == activationCriteria) {
					continue;
				}

				// Reaching this line means every earlier clause was not time based, so the result
				// depends only on this rule's clause.
				isTimeBased = (isTimeBased || isClauseTimeBased(activationCriteria.getItems()));

				if (isTimeBased) {
					return isTimeBased;
				}
			}
		}

		return isTimeBased;
	}

	/**
	 * Null or empty item lists count as not time based; one pause or duration item is enough.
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
	 * This method return all the time values that is defined in the policy for
	 * pause or duration
	 *
	 * @param policy
	 * @return
	 */
	public static ArrayList<Integer> getPolicyTimeFields(Policy policy) {

		// Collects positive pause and duration limits, breaking criteria first and then rules in
		// list order. Duplicates are kept, e.g. two 60-second items give [60, 60]; null is
		// returned instead of an empty list.
		if (null == policy) {
			LOGGER.warn("Policy is null so can't check if it time based or not");
			return null;
		}

		ArrayList<Integer> timeFieldValues = new ArrayList<>();
		ArrayList<Integer> temp = null;

		Clause breakingCriteria = policy.getBreaking_criteria();
		if (null != breakingCriteria) {
			temp = getTimeFields(breakingCriteria.getItems());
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

				temp = getTimeFields(activationCriteria.getItems());

				if (null != temp) {
					timeFieldValues.addAll(temp);
				}
			}
		}

		return timeFieldValues.size() == 0 ? null : timeFieldValues;
	}

	private static ArrayList<Integer> getTimeFields(ArrayList<Item> items) {

		if (null == items || items.isEmpty()) {
			return null;
		}

		ArrayList<Integer> timeLimits = new ArrayList<>();
		int limit = 0;

		for (Item item : items) {
			// Non-time items and unusable limits both come back as 0, so the positive check drops
			// them along with zero and negative limits.
			limit = getItemPauseOrDurationTime(item);

			if (limit > 0) {
				timeLimits.add(limit);
			}
		}

		return timeLimits.size() > 0 ? timeLimits : null;

	}

	private static int getItemPauseOrDurationTime(Item item) {

		if (null == item) {
			return 0;
		}

		if (!isDurationItem(item) && !isPauseItem(item)) {
			return 0;
		}

		Map<String, Object> config = item.getConfigAsMap();
		// A missing limit gives the string "null", and Integer.valueOf then throws
		// NumberFormatException. A non-integer limit such as "30.5" throws as well. Either way
		// 0 is returned, so the item is skipped.
		String limitString = null != config ? String.valueOf(config.get(LIMIT_FIELD)) : null;

		// A null config also leaves limitString null, and Integer.valueOf(null) throws the same
		// NumberFormatException, so that case returns 0 too.
		try {
			return Integer.valueOf(limitString);
		} catch (NumberFormatException e) {
			LOGGER.warn("Invalid limit={} for pause or duration item", limitString);
			return 0;
		}

	}

	private static Map<String, ArrayList<ActionItem>> getAllActions(Map<String, String> event, Policy policy,
			Group group, Rule rule, boolean isPulseMessage) {

		ArrayList<Action> actions = rule.getActions();
		return matchActions(event, policy, group, actions, isPulseMessage);
	}

	/**
	 * Groups matched action items by their type string, keeping the order of actions and items
	 * within each type; null when nothing matched.
	 */
	private static Map<String, ArrayList<ActionItem>> matchActions(Map<String, String> event, Policy policy,
			Group group, ArrayList<Action> actions, boolean isPulseMessage) {

		if (null == actions || actions.isEmpty()) {
			LOGGER.info("No action to match");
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
						// A type's list is created on its first match and put back in the map
						// after each add.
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
	 * ALL, THIS and GROUP (any case) return the item with no further check, and this method treats
	 * the three the same. FILTER returns it only if its clause matches the event. Any other
	 * execute_on value, or a missing clause or criteria, gives null.
	 */
	private static ActionItem matchActionItem(Map<String, String> event, Policy policy, Group group,
			ActionItem actionItem, boolean isPulseMessage) {

		ExecutionCriteria executionCriteria = actionItem.getExecution_criteria();
		if (executionCriteria == null) {
			LOGGER.error("No execution criteria is defined, hence returning");
			return null;
		}

		String executeOn = executionCriteria.getExecute_on();

		if (executeOn == null) {
			LOGGER.error("No execution_on key in execute criteria is defined, hence returning");
			return null;
		} else {

			if (isExecuteCriteriaAll(executeOn) || isExecuteCriteriaThis(executeOn)
					|| isExecuteCriteriaGroup(executeOn)) {
				LOGGER.debug("Execution criteria has been met");
				return actionItem;
			} else if (isExecuteCriteriaFilter(executeOn)) {
				LOGGER.debug("Found filter clause of execution criteria");

				Clause clause = actionItem.getExecution_criteria().getClause();
				if (null == clause) {
					LOGGER.error("clause is not, so could not validate filter");
					return null;
				}
				String condition = clause.getCondition();
				ArrayList<Item> items = clause.getItems();

				if (matchClause(items, event, group, isAndCondition(condition), policy, isPulseMessage, false)) {
					return actionItem;
				} else {
					return null;
				}
			}

			return null;
		}
	}

	/**
	 * Null-safe, case-insensitive tests of an execute_on value, e.g. "group" matches GROUP.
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
	 * The group is not required here; each item check that reads the group tests it for null
	 * itself.
	 */
	private static boolean validateEventAndPolicy(Map<String, String> event, Policy policy, Group group) {

		if (null == event || event.isEmpty()) {
			LOGGER.error("No event is provided to match so can not match main criteria");
			return false;
		}

		if (null == policy) {
			LOGGER.error("No policy is provided to compare against so can not match main criteria");
			return false;
		}

		return true;
	}

	/**
	 * Reads _time as seconds and keeps any fraction, e.g. "12.5" stays 12.5. A missing or
	 * unparseable value falls back to the current time in whole seconds, because the long division
	 * drops milliseconds before the result is widened to double.
	 */
	private static double getEventTime(Map<String, String> event) {

		double eventTime;
		if (null != event && null != event.get(TIME_FIELD)) {
			try {
				eventTime = Double.parseDouble(event.get(TIME_FIELD));
			} catch (NumberFormatException e) {
				LOGGER.warn("Event time=" + event.get(TIME_FIELD)
						+ "invalid, so we might not meet duration condition", e);
				eventTime = System.currentTimeMillis() / 1000L;
			}
		} else {
			LOGGER.warn(
					"Event is null or _time field does not exists in the event,hence assigning current time to validate duration");
			eventTime = System.currentTimeMillis() / 1000L;
		}
		return eventTime;
	}

	/**
	 * Turns one item into true or false by its type, tested in this order. For pulse messages,
	 * notable_event_field and count items are always false, while pause and duration items are
	 * still evaluated and can still set the group's reset flag. An unknown type logs and gives
	 * false.
	 */
	private static boolean matchItem(Item item, Map<String, String> event, Group group, Policy policy,
			boolean isPulseMessage, boolean isPreview) {

		boolean isItemMet = false;

		if (null == event || event.isEmpty()) {
			LOGGER.warn("Event is empty, so nothing to match");
			return false;
		} else if (null == item) {
			LOGGER.error("No item to match");
			return false;
		} else if (isNotableEventItem(item)) {
			isItemMet = isPulseMessage ? false : isNotableEventFieldMet(item, event);
		} else if (isCountItem(item)) {
			isItemMet = isPulseMessage ? false : isCountFieldMet(item, group, 1);
		} else if (isPauseItem(item)) {
			isItemMet = isPauseConditionMet(item, group, getEventTime(event));
		} else if (isDurationItem(item)) {
			isItemMet = isDurationConditionMet(item, group, getEventTime(event));
		} else if (isBreakingCriteriaItem(item)) {
			// Re-evaluates the policy's whole breaking clause. From isClauseConditionMet the
			// policy is null, so this branch would fail validation and give false.
			isItemMet = isEventMatchesBreakingCriteria(event, policy, group, isPulseMessage, isPreview);
		} else if (isClauseItem(item)) {
			isItemMet = isClauseConditionMet(item, event, group, isPulseMessage);
		} else {
			LOGGER.error("Invalid item type={}, so we could not match it", item.getType());
		}

		return isItemMet;
	}

	/**
	 * The condition comes from item.getClause() but the items from casting item.getConfig() to
	 * Clause; a config that is not a Clause makes the cast throw ClassCastException.
	 */
	private static boolean isClauseConditionMet(Item item, Map<String, String> event, Group group,
			boolean isPulseMessage) {

		boolean isMet = false;

		if (!isClauseItem(item)) {
			LOGGER.error("Invalid item type, expected ={}", CLAUSE_TYPE);
			return false;
		}

		if (null == event || event.isEmpty()) {
			LOGGER.warn("Event is empty, so nothing to much");
		} else {

			Clause clause = item.getClause();
			if (null == clause) {
				LOGGER.error("Clause can't be null, so nothing to compare");
			} else {

				String conditionString = clause.getCondition();
				ArrayList<Item> items = ((Clause) item.getConfig()).getItems();

				boolean isAnd = isAndCondition(conditionString);
				// Every nested item must be a notable_event_field item; any other type throws
				// IllegalArgumentException before matching starts.
				for (Item localItem : items) {
					if (!isNotableEventItem(localItem)) {
						LOGGER.error("Item has to be {} field", NOTABLE_EVENT_FIELD_TYPE);
						throw new IllegalArgumentException("item has to be notable_event_field field");
					}
				}
				// A null policy is passed on because only field items reach matchItem, and field
				// checks never read the policy.
				isMet = matchClause(items, event, group, isAnd, null, isPulseMessage, false);
			}
		}

		return isMet;
	}

	/**
	 * AND starts at true and OR at false, and null items are skipped, so a list of only null items
	 * gives true for AND and false for OR.
	 */
	private static boolean matchClause(ArrayList<Item> items, Map<String, String> event, Group group,
			boolean isAndCondition, Policy policy, boolean isPulseMessage, boolean isPreview) {

		if (null == items || items.isEmpty()) {
			LOGGER.warn("Invalid items for given clause");
			return false;
		}

		if (null == event || event.isEmpty()) {
			LOGGER.warn("Event is empty, so nothing to match");
			return false;
		}

		boolean isMet = isAndCondition;

		for (Item item : items) {

			if (null == item) {
				LOGGER.warn("Item is null, continuing..");
				continue;
			}

			if (isAndCondition) {
				// The && short-circuits: after the first failing item, later items are not
				// evaluated, so a pause or duration item placed after it cannot set the group's
				// reset flag.
				isMet = (isMet && matchItem(item, event, group, policy, isPulseMessage, isPreview));
			} else {
				// OR stops at the first matching item, so items after it are neither evaluated nor
				// able to change the group.
				isMet = (isMet || matchItem(item, event, group, policy, isPulseMessage, isPreview));
				if (isMet) {
					break;
				}
			}
		}

		return isMet;
	}

	private static boolean isAndCondition(String condition) {
		return condition != null && condition.equalsIgnoreCase("AND");
	}

	/**
	 * This method validate event against field valid or not
	 *
	 * @param item
	 * @param event
	 * @return
	 */
	private static boolean isNotableEventFieldMet(Item item, Map<String, String> event) {

		if (!isNotableEventItem(item)) {
			LOGGER.error("Invalid item type, expected ={}", NOTABLE_EVENT_FIELD_TYPE);
			return false;
		}

		if (null == event || event.isEmpty()) {
			LOGGER.warn("event is not defined or empty, no event matched");
			return false;
		}

		Map<String, Object> config = item.getConfigAsMap();
		String field = (String) config.get("field");

		if (!event.containsKey(field)) {
			LOGGER.debug("event does not have field {}", field);
			return false;
		}

		String operation = (String) config.get("operator");

		String value = (String) config.get("value");

		if (null == value || null == operation) {
			LOGGER.debug("Field {} value={} or operator={} is not defined", field, value, operation);
			return false;
		}

		String fieldValue = event.get(field);
		boolean isMatch = false;

		if (null == fieldValue) {
			return isMatch;
		}

		// match using case-insensitive wildcard pattern
		if (operation.equals("=") || operation.equals("!=")) {

			// Example: value "web*" with "=" matches field value "WEB-01", and with "!=" it does
			// not.
			boolean isRegexMatch = matchRegExPattern(value, event.get(field));

			if (operation.equals("!=")) {
				isMatch = !isRegexMatch;
			} else {
				isMatch = isRegexMatch;
			}
		} else if (operation.equals(">=") || operation.equals(">")) {

			try {
				isMatch = operation.equals(">=") ? (Double.valueOf(fieldValue) >= Double.valueOf(value))
						: (Double.valueOf(fieldValue) > Double.valueOf(value));
			} catch (NumberFormatException e) {
				LOGGER.warn("Invalid format of field={} value={}", field, fieldValue);
				isMatch = false;
			}
		} else if (operation.equals("<=") || operation.equals("<")) {

			try {
				isMatch = operation.equals("<=") ? (Double.valueOf(fieldValue) <= Double.valueOf(value))
						: (Double.valueOf(fieldValue) < Double.valueOf(value));
			} catch (NumberFormatException e) {
				LOGGER.warn("Invalid format of field={} value={}", field, fieldValue);
				isMatch = false;
			}
		} else {
			LOGGER.error("Unsupported operation so we could not compare any thing");
			throw new IllegalArgumentException("Invalid operation");

		}
		return isMatch;
	}


	/**
	 * Only "*" is rewritten (to ".*"), so any other regex characters in the configured value keep
	 * their regex meaning, e.g. "." matches any character. Anchoring with ^ and $ makes find()
	 * match only the whole value. Example: "host*" becomes "^host.*$" and matches "HOST42"
	 * ignoring case. A value that is not a valid regex makes Pattern.compile throw
	 * PatternSyntaxException.
	 */
	private static boolean matchRegExPattern(String patternString, String fieldToMatch) {

		if (null == fieldToMatch) {

			LOGGER.error("Event field value is None, hence event can't be matched");
			return false;
		}

		if (null == patternString) {

			LOGGER.error("No pattern to match");
			return false;
		}

		if (patternString.indexOf("*") != -1) {
			patternString = patternString.replace("*", ".*");
		}

		patternString = "^" + patternString + "$";
		Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(fieldToMatch);

		// Check if pattern matches
		if (matcher.find()) {

			LOGGER.debug("{} matched with pattern {}", fieldToMatch, pattern);

			return true;
		} else {

			LOGGER.debug("Failed to match pattern {} against value {}", pattern, fieldToMatch);

			return false;
		}
	}

	private static boolean isNotableEventItem(Item item) {
		return validateItemType(item, NOTABLE_EVENT_FIELD_TYPE);
	}

	/**
	 * True when the elapsed seconds are at least the item's limit, e.g. 45 elapsed against limit
	 * 30. An elapsed time of exactly 0, a null item or a missing limit gives false. The limit is
	 * parsed as a double, so "30.5" works here, but text that is not a number throws
	 * NumberFormatException, which is not caught.
	 */
	private static boolean compareTime(double eventDuration, Item item) {

		if (null == item || Double.compare(eventDuration, 0.0) == 0) {
			LOGGER.warn("Event Duration={} or item={} is not valid", eventDuration, item);
			return false;
		}

		Map<String, Object> config = item.getConfigAsMap();
		String limitString = (null != config && null != config.get(LIMIT_FIELD))
				? String.valueOf(config.get(LIMIT_FIELD))
				: null;

		if (null == limitString) {
			LOGGER.error("limit is not defined it the one of item");
			return false;
		}

		double limit = Double.parseDouble(limitString);

		LOGGER.debug("Event Duration={}, limit={}, comparision={}", eventDuration, limit,
				Double.compare(eventDuration, limit));

		return Double.compare(eventDuration, limit) >= 0;
	}

	/**
	 * This method validate pause condition with event time and group's last
	 * checkpoint time value
	 *
	 * @param item
	 * @param group
	 * @param eventTime
	 * @return
	 */
	private static boolean isPauseConditionMet(Item item, Group group, Double eventTime) {

		if (!isPauseItem(item)) {
			LOGGER.error("Invalid item type, expected ={}", PAUSE_TYPE);
			return false;
		}

		if (null == group) {
			LOGGER.error("Invalid group information to check against pause condition");
			return false;
		}

		double lastEventTime = group.getEventTime();

		if (Double.compare(lastEventTime, 0.0) == 0) {
			LOGGER.debug("First to compare against event time, hence skipping comparision");
			return false;
		}

		// An event time of exactly 0 is replaced by the current time in whole seconds.
		double currentEventTimeInSec = Double.compare(eventTime, 0.0) == 0 ? (System.currentTimeMillis() / 1000L)
				: eventTime;

		double eventDuration = currentEventTimeInSec - lastEventTime;

		boolean isPauseConditionMet = compareTime(eventDuration, item);

		if (isPauseConditionMet) {
			LOGGER.debug("timeBasedReset being set to true because pause condition has been met");
			group.setTimeBasedReset(true);
		}

		return isPauseConditionMet;
	}

	/**
	 * Elapsed time runs from the group's first event time, which must be set (non-zero). Example:
	 * first 100, event 400, limit 300 gives 300 ≥ 300, so the condition is met and the reset flag
	 * is set. A zero event time is not replaced here, unlike the pause check.
	 */
	private static boolean isDurationConditionMet(Item item, Group group, double eventTime) {

		if (!isDurationItem(item)) {
			LOGGER.error("Invalid item type, expected ={}", DURATION_TYPE);
			return false;
		}

		if (null == group) {
			LOGGER.error("Invalid group info");
			return false;
		}

		double firstEventTime = group.getFirstEventTime();
		if (Double.compare(firstEventTime, 0.0) == 0) {
			LOGGER.debug("First event time is not set, so can't find the duration");
			return false;
		}

		double eventDuration = eventTime - firstEventTime;

		boolean isDurationConditionMet = compareTime(eventDuration, item);

		if (isDurationConditionMet) {
			group.setTimeBasedReset(true);
		}

		return isDurationConditionMet;
	}

	/**
	 * Compares the group's event number plus expectedEventCountToAdd with the limit; matchItem
	 * passes 1 so the incoming event counts. Example: 4 events so far, limit 5, operator ">="
	 * gives 4+1 ≥ 5, so true.
	 */
	private static boolean isCountFieldMet(Item item, Group group, int expectedEventCountToAdd) {

		if (!isCountItem(item)) {
			LOGGER.error("Invalid item type, expected={} item type", COUNT_TYPE);
			return false;
		}

		if (null == group) {
			LOGGER.error("Group cannot be null to check against group count");
			return false;
		}

		Map<String, Object> config = item.getConfigAsMap();
		if (null == config) {
			LOGGER.error("config is not defined it the one of item");
			return false;
		}

		String limit = null != config.get(LIMIT_FIELD) ? String.valueOf(config.get(LIMIT_FIELD)) : null;
		String operator = (String) config.get("operator");

		if (null == operator) {
			// A missing operator means ">=".
			operator = ">=";
		}

		// A missing or zero limit makes the item fail whatever the operator. A limit that is not a
		// whole number makes Long.valueOf throw NumberFormatException, which is not caught.
		long count = null == limit ? 0 : Long.valueOf(limit);
		if (0 == count) {
			return false;
		}

		LOGGER.debug("Count Based condition, count={}, groupEventNumber={}", count,
				(group.getEventNumber() + expectedEventCountToAdd));

		switch (operator) {

		case "!=":
			return group.getEventNumber() + expectedEventCountToAdd != count;
		case "==":
			return group.getEventNumber() + expectedEventCountToAdd == count;
		case ">=":
			return group.getEventNumber() + expectedEventCountToAdd >= count;
		case ">":
			return group.getEventNumber() + expectedEventCountToAdd > count;
		case "<=":
			return group.getEventNumber() + expectedEventCountToAdd <= count;
		case "<":
			return group.getEventNumber() + expectedEventCountToAdd < count;


		// An operator not listed above puts the count on the left, i.e. true while events plus one
		// do not exceed the limit.
		default:
			return count >= group.getEventNumber() + expectedEventCountToAdd;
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

	private static boolean isClauseItem(Item item) {
		return validateItemType(item, CLAUSE_TYPE);
	}

	private static boolean isBreakingCriteriaItem(Item item) {
		return validateItemType(item, BREAKING_CRITERIA_TYPE);
	}

	/**
	 * Null-safe and case-insensitive; a null item, type or expected type gives false.
	 */
	private static boolean validateItemType(Item item, String itemType) {

		if (null == item || null == item.getType() || null == itemType) {
			return false;
		}

		return item.getType().equalsIgnoreCase(itemType);

	}

	/**
	 * True only when the action item's type equals the given string ignoring case; any null gives
	 * false.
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
	 * This method create split by string suffix based on split by field
	 * information
	 *
	 * @param event
	 * @param policy
	 * @return
	 */
	public static String getSplitByHash(Map<String, String> event, Policy policy) {

		if (policy == null) {
			LOGGER.error("Policy to get split by hash");
			return null;
		}

		String splitByFields = policy.getSplit_by_field();
		return getSplitByHash(splitByFields, event);
	}

	/**
	 * Builds a key from "name:value:" for each comma-separated field name after trimming. A field
	 * missing from the event adds "name::". Example: "host, app" with host=a and no app gives
	 * "host:a:app::". A null, empty or "null" (any case) field list, or an empty event, gives
	 * null.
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

			// Empty pieces such as the middle of "host,,app" are skipped. A blank piece like " "
			// is not empty, so it is trimmed to "" and, if the event has no "" key, adds "::".
			if (field == null || field.isEmpty()) {
				LOGGER.warn("Field={}, is null, hence it is being ignore in splitByHashing", field);
				continue;
			}

			field = field.trim();
			if (event.get(field) != null) {
				hashCode.append(field + ":" + event.get(field) + ":");
			} else {
				LOGGER.warn("Field={}, value={} does not exist, hence it is being ignore in splitByHashing", field,
						event.get(field));
				hashCode.append(field + "::");
			}
		}
		// The key is only empty when every piece was skipped, e.g. a list of "," alone, and then
		// null is returned.
		return hashCode.toString().isEmpty() ? null : hashCode.toString();
	}

}
