package com.splunk.itsi.rule.engine.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.html.HtmlEscapers;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.itsi.event.management.sdk.EventOperations;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.event.management.sdk.SplunkdEventOperations;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.Clause;
import com.splunk.itsi.rule.engine.message.policy.ExecutionCriteria;
import com.splunk.itsi.rule.engine.message.policy.Item;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for various functions that are being used in code multiple
 * times.
 *
 */
public class CommonUtils {

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private CommonUtils() {
		throw new IllegalAccessError("Instance of this class is not allowed");
	}

	/**
	 * logger for current class
	 */
	private static final Logger LOGGER = LogManager.getLogger(CommonUtils.class
			.getName());

	/**
	 * Prints up to three fraction digits and drops trailing zeros and a leading zero: 1234.56789
	 * becomes "1234.568", 0.5 becomes ".5" and 1000.0 becomes "1000".
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat(".###");

	/**
	 * Service instance to query itsi app common flags
	 */
	private static Service appCommonFlagsService;

	/**
	 * Calculate GCD GCD is calculated using Euclid's algorithm
	 *
	 * @param a
	 *            first number
	 * @param b
	 *            another number
	 * @return calculated gcd
	 */
	public static int gcd(int a, int b) {
		// Both inputs must be non-negative.
		if (a < 0 || b < 0) {
			throw new IllegalArgumentException(
					"To calculate GCD both a and b has to be greater then zero");
		}
		// gcd(x, 0) is x, and gcd(0, 0) is 0.
		if (a == 0 || b == 0) {
			return a + b;

		}
		// Euclid step, e.g. gcd(12, 18) -> gcd(18, 12) -> gcd(12, 6) -> gcd(6, 0) = 6.
		return gcd(b, a % b);
	}

	/**
	 * Calculate GCD on an array of numbers
	 *
	 * @param numbers
	 *            list of numbers
	 * @return calculated gcd
	 */
	public static int gcd(ArrayList<Integer> numbers) {
		if (null == numbers || numbers.size() == 0) {
			return 0;
		}
		// A single element is returned as is, even when zero or negative.
		if (numbers.size() == 1) {
			return numbers.get(0).intValue();
		}

		// A negative first element starts from 0, and later elements that are zero or negative are
		// skipped. So [12, -4, 18] gives 6 and [0, 12] gives 12.
		int result = numbers.get(0).intValue() >= 0 ? numbers.get(0)
				.intValue() : 0;
		for (int i = 1; i < numbers.size(); i++) {
			if (0 < numbers.get(i).intValue()) {
				result = gcd(numbers.get(i).intValue(), result);
			}
		}
		return result;
	}

	/**
	 * Helper method to drain a map to a collection
	 *
	 * @param map
	 *            input map
	 * @param collection
	 *            the collection to which entries of the map are to be saved
	 */
	public static <T> void drainTo(Map<String, T> map, Collection<T> collection) {
		// Each entry is taken out on its own, so a value put after it was taken stays for the
		// next drain.
		for (String key : new ArrayList<>(map.keySet())) {
			T value = map.remove(key);
			if (null != value) {
				collection.add(value);
			}
		}
	}

	/**
	 * Class to encapsulate util functions that are being used to manipulate
	 * various event operations like running actions, updating events/groups
	 * etc.
	 *
	 */

	public static class EventActionUtils {

		/*
		 * Generic splunkd wrapper to perform various actions
		 */

		private EventOperations eventOperations;

		public EventActionUtils(String splunkdUri, String sessionKey,
				String user, String app) throws MalformedURLException {

			// Any value other than "true", in any case, turns off the external queue; the default
			// is "true".
			eventOperations = new SplunkdEventOperations(splunkdUri,
					sessionKey, user, app, PropertyLoader.getProperty(
							"is_use_external_queue", "true")
							.equalsIgnoreCase("TRUE") ? true : false);
		}
		
		/**
		 * The cast holds because the constructor is the only place eventOperations is assigned,
		 * and it assigns a SplunkdEventOperations.
		 */
		public void setModularInputIds(ArrayList<String> ids )
		{
		 ((SplunkdEventOperations)eventOperations).setModularInputIds(ids);
		}

		/**
		 * Get the filter string from the clause
		 *
		 * @param clause
		 *            object
		 * @return filter search string from the clause
		 *
		 */
		private String getExecuteCriteriaFilterString(Clause clause) {
			/*
			 * check if execution criteria is filter then first I have to check
			 * condition of clause if it is not valid then return here
			 */
			if (null == clause) {
				LOGGER.warn("No clause to get filter string");
				return null;
			}
			String condition = clause.getCondition();
			// Only OR and AND, in any case, are accepted; the condition is inserted as given.
			if (null == condition
					|| (!condition.equalsIgnoreCase("OR") && !condition
							.equalsIgnoreCase("AND"))) {
				LOGGER.warn("Invalid condition");
				return null;
			}

			// Start processing clause
			ArrayList<Item> items = clause.getItems();
			StringBuffer filterString = new StringBuffer();

			// Items are joined with the clause condition. For example, AND with status = 1 and
			// severity != 5 gives "\"status\" = \"1\" AND \"severity\" != \"5\"". An empty item
			// list gives an empty string, not null; one incomplete item makes the whole result
			// null.
			for (int index = 0; index < items.size(); index++) {
				Item item = items.get(index);
				Map<String, Object> config = item.getConfigAsMap();
				String field = (String) config.get("field");
				String operation = (String) config.get("operator");
				String value = (String) config.get("value");
				// Here I am checking item is valid if any thing is null then I
				// am returning
				// here
				if (null == field || null == operation || null == value) {
					LOGGER.error(
							"One of value if null from Field={} , operation={}, value={}",
							field, operation, value);
					return null;
				}
				filterString.append(String.format("\"%s\" %s \"%s\"", field,
						operation, value));

				// If item is not last then add condition
				if (index != items.size() - 1) {
					filterString.append(" " + condition + " ");
				}
			}
			return filterString.toString();
		}

		/**
		 * Get execute on from the action item , which tells about execution
		 * criteria
		 *
		 * @param actionItem
		 * @return execution criteria
		 */
		private String getExecuteOn(ActionItem actionItem) {
			ExecutionCriteria executionCriteria = actionItem
					.getExecution_criteria();
			// Null when the item has no execution criteria.
			String executeOn = null != executionCriteria ? executionCriteria
					.getExecute_on() : null;
			return executeOn;
		}

		/**
		 * Generates a configuration that is used downstream to execute the event
		 * action, notable event, etc.
		 *
		 * @param actionItem
		 *            whose config has to generate
		 * @param event
		 *            current event
		 * @param group
		 *            current group
		 * @return configuration map
		 *
		 */
		public Map<String, Object> getConfig(ActionItem actionItem,
				Map<String, String> event, Group group) {

			if (null == actionItem) {
				return null;
			}
			ExecutionCriteria executionCriteria = actionItem
					.getExecution_criteria();
			String executeOn = getExecuteOn(actionItem);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("_type", actionItem.getType());

			// Default to the event id, switched to the group id for group criteria
			String id = event.get("event_id");
			// For all, group and filter criteria the target becomes the group id, so group must be
			// non-null there. event must be non-null in every case, since the event id is read
			// first.
			if (DecisionEngine.isExecuteCriteriaAll(executeOn)
					|| DecisionEngine.isExecuteCriteriaGroup(executeOn)
					|| DecisionEngine.isExecuteCriteriaFilter(executeOn)) {
				params.put("is_group", true);
				id = group.getGroupId();
				// If the clause yields no filter, filter_search is left out of the map and later
				// lookups of it return null.
				if (DecisionEngine.isExecuteCriteriaFilter(executeOn)) {
					// Try to get filter search criteria
					String filterSearch = getExecuteCriteriaFilterString(executionCriteria
							.getClause());
					if (null != filterSearch) {
						params.put("filter_search", filterSearch);
					} else {
						LOGGER.error("Failed to get filter clause, hence returning null");
					}

				}
				else {
					// All and group criteria match every event of the group.
					params.put("filter_search", "*");
				}
			} else {
				params.put("is_group", false);
			}
			params.put("id", id);
			params.put("params", actionItem.getConfigAsMap());
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Configuration to execute action={}",params);

			return params;
		}

		/**
		 * convert action parameter from JSON string to Map of key value pairs
		 *
		 * @param params
		 *            in JSON String
		 * @return map representing JSON input
		 */
		private Map<String, Object> convertActionParams(String params) {
			// Returns null both for null input and for input that cannot be read as a JSON object.
			if (params != null) {
				// Converting string to map
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					Map<String, Object> actionParams = objectMapper.readValue(
							params, Map.class);
					return actionParams;
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
			return null;
		}

		/**
		 * Sets the state of the group
		 *
		 * @param actionItems
		 *            representing group action like status, severity, owner
		 * @param event
		 *            triggered group event
		 * @param group
		 *            the state of which is to be changed
		 * @throws Exception
		 */
		public boolean setGroupStateForAction(
				ArrayList<ActionItem> actionItems, Map<String, String> event,
				Group group) throws Exception {

			if (null == actionItems || actionItems.isEmpty()) {
				LOGGER.info("ActionItems is empty so nothing to update");
				return false;
			}
			boolean isSuccessful = true;
			Map<String,NotableEventChange> idGroup = new HashMap<String,NotableEventChange>(5);
			for (ActionItem actionItem : actionItems) {
				if(null == actionItem){
					LOGGER.warn("No action item to perform action");
					continue;
				}
				Map<String, Object> config = getConfig(actionItem, event, group);
				if(null == config){
					LOGGER.error("No configuration to execute the action");
					continue;
				}
				String id = (String) config.get("id");
				double earliestTime;
				// Unboxing holds because getConfig always puts is_group.
				boolean isGroup = (boolean) config.get("is_group");
				// Reuse the change already collected for this id, if any
				NotableEventChange notableEventChange = idGroup.get(id);
				if (null == notableEventChange) {
					notableEventChange = new NotableEventChange(id, isGroup);

				}
				// Use the group's first event time or the current event time as
				// earliest time
				if(isGroup) {
					// group must be non-null even for event-level actions, since the event time is
					// read from it.
					earliestTime = group.getFirstEventTime();
					LOGGER.debug("Adding first event time={} as earliest time",earliestTime);
				}
				else {
					earliestTime = group.getEventTime();
					LOGGER.debug("Adding latest event time={} as earliest time",earliestTime);
				}
				notableEventChange.setEarliestTime(earliestTime);

				// Getting the values out of params and doing sanity check
				@SuppressWarnings("unchecked")
				Map<String, Object> actionParams = (Map<String, Object>) config
						.get("params");
				String field = (String) actionParams.get("field");
				String value = (String) actionParams.get("value");

				if (null == field || null == value) {
					LOGGER.warn(
							"Field={} or value={} is null for action params={}",
							field, value, actionParams);
					continue;
				}

				if (isGroup) {
					String filterString = (String) config.get("filter_search");
					notableEventChange.setFilterString(filterString);
				}
				if (field.equalsIgnoreCase("status")) {
					notableEventChange.setStatus(value);
				} else if (field.equalsIgnoreCase("severity")) {
					notableEventChange.setSeverity(value);
				} else if (field.equalsIgnoreCase("owner")) {
					notableEventChange.setAssignee(value);
				} else {
					LOGGER.warn(
							"Invalid field={} so can't process for notable_event_change",
							field);
				}

				// Checking if action can execute on group then wha is field if
				// field in [status, severity, assignee] then set group
				// status/severity
				String executeOn = getExecuteOn(actionItem);
				// Only the group criterion marks a change for a group-state push; all and filter
				// criteria leave it false. Once true, the flag is never cleared for that id.
				if (DecisionEngine.isExecuteCriteriaGroup(executeOn)
						&& (field.equalsIgnoreCase("status")
								|| field.equalsIgnoreCase("severity") || field
									.equalsIgnoreCase("owner"))) {
					notableEventChange.setIsChangeGroupState(true);
				}
				// Overwritten on every action, so the last action for an id decides the value.
				notableEventChange
						.setIsFilterExecute(DecisionEngine
								.isExecuteCriteriaFilter(executeOn));

				// Stored only after the field and value checks pass, so an action with a null
				// field or value adds no new entry. A reused entry still keeps the earliest time
				// set above.
				idGroup.put(id, notableEventChange);
			}

			for (NotableEventChange notableEventChange : idGroup.values()) {
				// The && short-circuits, so once one change returns false the remaining ones are
				// not run at all. The ids come from a HashMap, so which changes run before a
				// failure does not follow the order of the action items.
				isSuccessful = isSuccessful
						&& notableEventChange.setGroupState(event, group);
			}

			LOGGER.info(LogHelper.GenerateLogMessage(
							"EventId", event.get("event_id"),
							"GroupId", group != null ? group.getGroupId() : null,
							"GroupStatus", group != null ? group.getGroupStatus() : null,
							"Severity", group != null ? group.getGroupSeverity() : null,
							"Assignee", group != null ? group.getGroupAssignee() : null,
							"FunctionName", "setGroupStateForAction",
							"Status", "Completed",
							"FunctionResult", isSuccessful));
			return isSuccessful;
		}

		/**
		 * Holds the info related to updating event/group. We batch information
		 * based on the id.
		 *
		 * @param actionItems
		 *            representing actions like execute, notable_event_change
		 *            and notable_event_comment etc.
		 * @param event
		 *            triggered group event
		 * @param group
		 *            the state of which is to be changed
		 */
		public boolean batchNotableEventChangeAction(
				ArrayList<ActionItem> actionItems, Map<String, String> event,
				Group group, ArrayList<String> closingStatuses) throws Exception {

			if (null == actionItems || actionItems.isEmpty()) {
				LOGGER.info("ActionItems is empty so nothing to update");
				return false;
			}
			boolean isSuccessful = true;
			Map<String,NotableEventChange> idGroup = new HashMap<String,NotableEventChange>(5);
			for (ActionItem actionItem : actionItems) {
				if(null == actionItem){
					LOGGER.warn("No action item to perform action");
					continue;
				}
				Map<String, Object> config = getConfig(actionItem, event, group);
				if(null == config){
					LOGGER.error("No configuration to execute the action");
					continue;
				}
				String id = (String) config.get("id");
				double earliestTime;
				boolean isGroup = (boolean) config.get("is_group");
				// Reuse the change already collected for this id, if any
				NotableEventChange notableEventChange = idGroup.get(id);
				if (null == notableEventChange) {
					notableEventChange = new NotableEventChange(id, isGroup);

				}
				// Use the group's first event time or the current event time as
				// earliest time
				if(isGroup) {
					earliestTime = group.getFirstEventTime();
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Adding first event time={} as earliest time",earliestTime);
					}
				}
				else {
					earliestTime = group.getEventTime();
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Adding latest event time={} as earliest time",earliestTime);
					}
				}
				notableEventChange.setEarliestTime(earliestTime);

				// Getting the values out of params and doing sanity check
				@SuppressWarnings("unchecked")
				Map<String, Object> actionParams = (Map<String, Object>) config
				.get("params");
				String field = (String) actionParams.get("field");
				String value = (String) actionParams.get("value");

				if (null == field || null == value) {
					LOGGER.warn(
							"Field={} or value={} is null for action params={}",
							field, value, actionParams);
					continue;
				}

				if (isGroup) {
					String filterString = (String) config.get("filter_search");
					notableEventChange.setFilterString(filterString);
				}
				if (field.equalsIgnoreCase("status")) {
					notableEventChange.setStatus(value);
				} else if (field.equalsIgnoreCase("severity")) {
					notableEventChange.setSeverity(value);
				} else if (field.equalsIgnoreCase("owner")) {
					notableEventChange.setAssignee(value);
				} else {
					LOGGER.warn(
							"Invalid field={} so can't process for notable_event_change",
							field);
				}

				// Checking if action can execute on group then wha is field if
				// field in [status, severity, assignee] then set group
				// status/severity
				String executeOn = getExecuteOn(actionItem);
				if (DecisionEngine.isExecuteCriteriaGroup(executeOn)
						&& (field.equalsIgnoreCase("status")
								|| field.equalsIgnoreCase("severity") || field
									.equalsIgnoreCase("owner"))) {
					notableEventChange.setIsChangeGroupState(true);
				}
				notableEventChange
						.setIsFilterExecute(DecisionEngine
								.isExecuteCriteriaFilter(executeOn));

				idGroup.put(id, notableEventChange);
			}

			for (NotableEventChange notableEventChange : idGroup.values()) {
				// Same short-circuit as in setGroupStateForAction: after the first false, execute
				// is not called for the rest, and HashMap order decides which ones were reached.
				isSuccessful = isSuccessful
						&& notableEventChange.execute(event, group, closingStatuses);
			}

			LOGGER.info(LogHelper.GenerateLogMessage(
							"EventId", event.get("event_id"),
							"GroupId", group != null ? group.getGroupId() : null,
							"GroupStatus", group != null ? group.getGroupStatus() : null,
							"Severity", group != null ? group.getGroupSeverity() : null,
							"Assignee", group != null ? group.getGroupAssignee() : null,
							"FunctionName", "batchNotableEventChangeAction",
							"Status", "Completed",
							"FunctionResult", isSuccessful));
			return isSuccessful;
		}

		/**
		 * A inner class for keeping the states while updating the notable
		 * Events and group. The class keeps its internal state updated through
		 * its setters and pushes all the changes together.
		 */
		private class NotableEventChange {

			private String id;
			private double earliestTime;
			private String latestTime;
			private String filterString;
			private String status;
			private String severity;
			private String assignee;
			private boolean isGroup;
			private boolean isChangeGroupState;
			private boolean isFilterExecute;

			public NotableEventChange(String id, boolean isGroup) {
				this.id = id;
				this.isGroup = isGroup;
				// "now" is passed on as the latest time; -1 marks an unset earliest time for
				// setEarliestTime.
				latestTime = "now";
				earliestTime = -1;
			}

			/**
			 * Change id to which current notable event change is associated
			 *
			 * @param id
			 */
			@SuppressWarnings("unused")
			public void setId(String id) {
				this.id = id;
			}

			/**
			 * Change earliest time, we actually take min of all the events
			 *
			 * @param earliestTime
			 */
			public void setEarliestTime(double earliestTime) {
				// The -1 set in the constructor marks an unset earliest time, so the first call
				// always stores. Later calls store only when the held value is greater than the
				// new one. The held value already has earliest_time_lag (default 5) subtracted and
				// the incoming one does not. So with 1000 stored as 995, a later 997 is skipped
				// and a later 990 stores 985.
				if (0 == Double.compare(-1, this.earliestTime)
						|| 0 < Double.compare(this.earliestTime, earliestTime)) {
					this.earliestTime = earliestTime
							- PropertyLoader
									.getProperty(
											"earliest_time_lag", 5);
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Updated earliest time={}",decimalFormat
								.format(earliestTime));
					}
				} else {
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug(
							"Skipping earliestTime={} update because earlier time already exists",
							earliestTime);
					}
				}
			}

			/**
			 * Add respective filter for group.
			 *
			 * @param filterString
			 */
			public void setFilterString(String filterString) {
				if (null != this.filterString && null != filterString) {
					// Filters from several actions that share an id are joined with OR, e.g. "a"
					// then "b" gives "a OR b". A null argument replaces whatever was collected so
					// far.
					this.filterString = this.filterString + " OR "
							+ filterString;
				} else {
					this.filterString = filterString;
				}

			}

			/**
			 * Change status of the event/group
			 *
			 * @param status
			 */
			public void setStatus(String status) {
				this.status = status;
			}

			/**
			 * Change severity of the event/group
			 *
			 * @param severity
			 */
			public void setSeverity(String severity) {
				this.severity = severity;
			}

			/**
			 * Change assignee of the event/group
			 *
			 * @param assignee
			 */
			public void setAssignee(String assignee) {
				this.assignee = assignee;
			}

			/**
			 * Set if current attribute change is associated with group.
			 *
			 * @param isChangeGroupState
			 */
			public void setIsChangeGroupState(boolean isChangeGroupState) {
				this.isChangeGroupState = isChangeGroupState;
			}

			/**
			 * Set if current attribute change is associated with filter
			 * criteria.
			 *
			 * @param isFilterExecute
			 */
			public void setIsFilterExecute(boolean isFilterExecute) {
				this.isFilterExecute = isFilterExecute;
			}

			/**
			 * Execute the collected information with Splunkd to change event
			 *
			 * @throws Exception
			 */
			public boolean execute(Map<String, String> event, Group group, ArrayList<String> closingStatuses)
					throws Exception {

				boolean isSuccessful = true;
				// TODO : filter should't have field else anything can happen to
				// anything. I think filterString should be more robust
				ArrayList<String> extraFilters = new ArrayList<String>(3);
				if (isGroup) {
					if (null != status) {
						extraFilters.add("status!=" + status);
					}
					if (null != severity) {
						extraFilters.add("severity!=" + severity);
					}
					if (null != assignee) {
						extraFilters.add("owner!=\"" + assignee + "\"");
					}
					// Creating AND of all filter string
					if (extraFilters.size() > 0) {
						// Narrows the filter to events not yet at every target value. With
						// filter_search "*", status 5 and owner admin this gives "* AND (status!=5
						// OR owner!=\"admin\" ) ". The field itself is extended, so each further
						// call appends another such clause.
						filterString += " AND (" + extraFilters.remove(0);

						for (String filter : extraFilters) {
							filterString += " OR " + filter;
						}
						filterString += " ) ";
					}
					if (isChangeGroupState) {
						LOGGER.info(LogHelper.GenerateLogMessage(
								"Status", "GroupStateChanged",
								"GroupId", id,
								"GroupStatus", status,
								"Severity", severity,
								"Assignee", assignee,
								"EarliestTime", decimalFormat.format(earliestTime),
								"latestTime", latestTime));
						isSuccessful = isSuccessful
								&& pushGroupState(group, status, severity,
								assignee, closingStatuses);
					} else {
						// The change runs on the group's events that the narrowed filter selects.
						isSuccessful = isSuccessful
								&& eventOperations.updateStateOfGroupEvents(id, status, severity,
								assignee, filterString, decimalFormat.format(earliestTime), latestTime);
					}
				} else {
					LOGGER.info(LogHelper.GenerateLogMessage(
									"Status", "EventStateChanged",
									"EventId", id,
									"GroupStatus", status,
									"Severity", severity,
									"Assignee", assignee,
									"EarliestTime", decimalFormat.format(earliestTime),
									"latestTime", latestTime));
					isSuccessful = isSuccessful
							&& eventOperations.updateEvent(id, status, severity,
									assignee, isGroup, decimalFormat
											.format(earliestTime), latestTime);
				}
				return isSuccessful;
			}

			/**
			 * Change the state of the group.
			 *
			 * @param event
			 * @param group
			 * @throws Exception
			 */
			public boolean setGroupState(Map<String, String> event, Group group)
					throws Exception {
				boolean isSuccessful = true;
				// TODO : filter should not have field else anything can happen
				// to
				// anything. I think filterString should be more robust
				ArrayList<String> extraFilters = new ArrayList<String>(3);
				if (isGroup) {
					if (null != status) {
						extraFilters.add("status!=" + status);
					}
					if (null != severity) {
						extraFilters.add("severity!=" + severity);
					}
					if (null != assignee) {
						extraFilters.add("owner!=\"" + assignee + "\"");
					}
					// Creating AND of all filter string
					if (extraFilters.size() > 0) {
						// Same narrowing as in execute; the filterString field is extended in
						// place on every call.
						filterString += " AND (" + extraFilters.remove(0);

						for (String filter : extraFilters) {
							filterString += " OR " + filter;
						}
						filterString += " ) ";
					}
					if (isChangeGroupState) {
						LOGGER.info(LogHelper.GenerateLogMessage(
								"Status", "GroupStateChanged",
								"GroupId", id,
								"GroupStatus", status,
								"Severity", severity,
								"Assignee", assignee,
								"EarliestTime", decimalFormat.format(earliestTime),
								"latestTime", latestTime));
						isSuccessful = isSuccessful
								&& changeGroupState(group, status, severity,
								assignee);
					}
				}
				return isSuccessful;
			}
		}

		/**
		 * Executes event action comment
		 *
		 * @param actionItems
		 *            which can run on event
		 * @param event
		 *            triggered group event
		 * @param group
		 *            the state of which is to be changed
		 * @throws Exception
		 */
		public boolean batchNotableEventCommentAction(
				ArrayList<ActionItem> actionItems, Map<String, String> event,
				Group group) throws Exception {

			if (null == actionItems || actionItems.isEmpty()) {
				return false;
			}
			boolean isSuccessful = true;
			for (ActionItem actionItem : actionItems) {
				if(null == actionItem){
					LOGGER.warn("No action item to perform action");
					continue;
				}
				Map<String, Object> config = getConfig(actionItem, event, group);
				if(null == config){
					LOGGER.error("No configuration to execute the action");
					continue;
				}
				String latestTime = "now";
				double earliestTime;
				String id = (String) config.get("id");
				boolean isGroup = (boolean) config.get("is_group");
				String filterString = (String) config.get("filter_search");
				if (isGroup) {
					earliestTime = group.getFirstEventTime();
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Adding first event time={} as earliest time",earliestTime);
					}
				} else {
					earliestTime = group.getEventTime();
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Adding current event time={} as earliest time",earliestTime);
					}
				}
				// The lag is applied per action here, with no minimum taken across actions as in
				// the batched change path.
				earliestTime = earliestTime
						- PropertyLoader
								.getProperty(
										"earliest_time_lag",
										5);
				@SuppressWarnings("unchecked")
				Map<String, Object> actionParams = (Map<String, Object>) config
						.get("params");
				String comment = (String) actionParams.get("value");
				// Short-circuit: after the first failed update no further comments are sent,
				// though the loop still logs each item.
				isSuccessful = isSuccessful
						&& eventOperations.updateComment(id, group.getPolicyId(),comment, isGroup,
								decimalFormat.format(earliestTime), latestTime, filterString);
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("Created comment on id={}, comment={}, "
								+ "isGroup={},earliest={}, latest={}, filterString={} "
								+ ", isSuccessful={}", id, comment, isGroup, decimalFormat
								.format(earliestTime), latestTime, filterString,
								isSuccessful);
				}
			}
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug(LogHelper.GenerateLogMessage(
								"EventId", event.get("event_id"),
								"GroupId", group != null ? group.getGroupId() : null,
								"GroupStatus", group != null ? group.getGroupStatus() : null,
								"FunctionName", "batchNotableEventCommentAction",
								"Status", "Completed",
								"FunctionResult", isSuccessful));
			}
			return isSuccessful;
		}

		/**
		 * Runs the action for the event
		 *
		 * @param actionItems
		 *            which can run on event
		 * @param event
		 *            triggered group event
		 * @param group
		 *            the state of which is to be changed
		 */
		public boolean batchNotableEventExecuteAction(
				ArrayList<ActionItem> actionItems, Map<String, String> event,
				Group group) {

			if (null == actionItems || actionItems.isEmpty()) {
				return false;
			}
			boolean isSuccessful = true;
			for (ActionItem actionItem : actionItems) {
				if(null == actionItem){
					LOGGER.warn("No action item to perform action");
					continue;
				}
				Map<String, Object> config = getConfig(actionItem, event, group);
				if(null == config){
					LOGGER.error("No configuration to execute the action");
					continue;
				}
				String latestTime = "now";
				double earliestTime;
				String id = (String) config.get("id");
				boolean isGroup = (boolean) config.get("is_group");
				if (isGroup) {
					earliestTime = group.getFirstEventTime();
				} else {
					earliestTime = group.getEventTime();
				}
				earliestTime = earliestTime
						- PropertyLoader
								.getProperty(
										"earliest_time_lag",
										5);
				@SuppressWarnings("unchecked")
				Map<String, Object> actionParam = (Map<String, Object>) config
						.get("params");
				String actionName = (String) actionParam.get("name");
				// The action's own parameters arrive as a JSON string under "params"; a missing or
				// unparseable string yields null.
				Map<String, Object> params = convertActionParams((String) actionParam
						.get("params"));
				if (isGroup) {
					// Short-circuit: once one call fails, later actions in the list are not
					// executed.
					isSuccessful = isSuccessful
							&& eventOperations.executeActionOnGroupEvents(id, group.getPolicyId(),
									actionName, params, event, decimalFormat
											.format(earliestTime), latestTime);
				} else {
					isSuccessful = isSuccessful
							&& eventOperations.executeAction(id, group.getPolicyId(),
									actionName, params, isGroup, decimalFormat
											.format(earliestTime), latestTime);
				}
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("Ran action={}, id={}, params={}, isGroup={}, earliestTime={}, "
								+ "latestTime={} , isSuccessful={}",
								actionName, id, params, isGroup,
								decimalFormat.format(earliestTime), latestTime,
								isSuccessful);
				}
			}
			LOGGER.info(LogHelper.GenerateLogMessage(
							"EventId", event.get("event_id"),
							"GroupId", group != null ? group.getGroupId() : null,
							"GroupStatus", group != null ? group.getGroupStatus() : null,
							"FunctionName", "batchNotableEventExecuteAction",
							"Status", "Completed",
							"FunctionResult", isSuccessful));
			return isSuccessful;
		}

		/**
		 * Decide which of the given parameter changed,then put new changed state into
		 * group.
		 *
		 * @param group
		 * @param status
		 * @param severity
		 * @param assignee
		 * @return create group state was successful or not
		 */
		private boolean pushGroupState(Group group, String status,
				String severity, String assignee, ArrayList<String> closingStatuses) {
			try {
				// Any exception here, including one from a null group or null closingStatuses, is
				// logged and turned into a false result.
				if (group.getGroupId() == null) {
					LOGGER.error("Group id is null, hence we can't create group state");
					return false;
				}
				Set<String> fieldsToChange = new HashSet<String>();
				// A closing status also marks severity and owner dirty when the last event carried
				// them and no new value is given, so their current values are written back with
				// the close.
				if (status != null && closingStatuses.contains(status)) {
					group.setGroupStatus(status);
					group.addDirtyUserField("status");
					fieldsToChange.add("status");
					// When closing, also mark severity and owner when the last event carried them
					if (severity == null && group.getLastEventFields().contains("severity")) {
						group.addDirtyUserField("severity");
						fieldsToChange.add("severity");
					}
					if (assignee == null && group.getLastEventFields().contains("owner")) {
						group.addDirtyUserField("owner");
						fieldsToChange.add("owner");
					}
				} else if (status != null) {
					group.setGroupStatus(status);
					group.addDirtyUserField("status");
					fieldsToChange.add("status");
				} else {
					// Unchanged fields fall back to the group's current values, so
					// createORUpdateGroupState always receives all three. fieldsToChange tells
					// which ones were set or marked.
					status = group.getGroupStatus();
				}
				if (severity != null) {
					group.setGroupSeverity(severity);
					group.addDirtyUserField("severity");
					fieldsToChange.add("severity");
				} else {
					severity = group.getGroupSeverity();
				}
				if (assignee != null) {
					group.setGroupAssignee(assignee);
					group.addDirtyUserField("owner");
					fieldsToChange.add("owner");
				} else {
					assignee = group.getGroupAssignee();
				}

				return eventOperations.createORUpdateGroupState(group.getGroupId(),
						group.getPolicyId(), status, severity, assignee,
						group.getGroupInstruction(), group.getGroupTitle(),
						group.getGroupDescription(), fieldsToChange);

			} catch (Exception e) {
				LOGGER.error(LogHelper.GenerateLogMessage(
								"FunctionName", "pushGroupState",
								"Status", "Failed",
								"GroupId", group != null ? group.getGroupId() : null,
								"GroupStatus", group != null ? group.getGroupStatus() : null,
								"Severity", group != null ? group.getGroupSeverity() : null,
								"Assignee", group != null ? group.getGroupAssignee() : null,
								"ErrorMessage", e.getMessage(),
								"StackTrace", Throwables.getStackTraceAsString(e)
								));
			}

			return false;
		}

		/**
		 * Change the state of the group.
		 *
		 * @param group
		 *            that has to be manipulated
		 * @param status
		 *            to which group has to be changed
		 * @param severity
		 *            to which group has to be changed
		 * @param assignee
		 *            to which group has to be changed
		 * @return change group state was successful or not
		 */
		private boolean changeGroupState(Group group, String status,
				String severity, String assignee) {
			try {
				if (group.getGroupId() == null) {
					LOGGER.error("Group id is null, hence we can't create group state");
					return false;
				}
				// Only the in-memory group and its dirty fields change here; unlike
				// pushGroupState, no call goes through eventOperations.
				Set<String> fieldsToChange = new HashSet<String>();
				if (status != null) {
					group.setGroupStatus(status);
					group.addDirtyUserField("status");
					fieldsToChange.add("status");
				}
				if (severity != null) {
					group.setGroupSeverity(severity);
					group.addDirtyUserField("severity");
					fieldsToChange.add("severity");
				}
				if (assignee != null) {
					group.setGroupAssignee(assignee);
					group.addDirtyUserField("owner");
					fieldsToChange.add("owner");
				}

				return true;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
			}

			return false;
		}
	}

	/**
	 * Extract the Map containing key, value pair from given input String The
	 * String are in form space separated key, value pair of key=value format
	 * e.g. key1=value1 key2=value2.
	 *
	 * @param args
	 *            list of string in the form of key=value
	 * @param splitString
	 *            string to split key and value
	 * @param splitLimit
	 *            limit for split
	 * @return returns a Map containing key value pair
	 */
	public static Map<String, Object> extractArgs(List<String> args,
			String splitString, int splitLimit) {
		// Null or empty args or separator give null, not an empty map.
		if (null == splitString || splitString.isEmpty() || null == args
				|| args.isEmpty()) {
			return null;
		}
		Map<String, Object> keyValue = new HashMap<String, Object>(4);
		String tokens[] = null;
		for (String arg : args) {
			if (arg != null && !arg.trim().isEmpty()) {
				// The separator is a regular expression. With "=" and limit 2, "a=b=c" gives key a
				// and value "b=c"; with limit 0 it gives value "b" and drops "c". Only the whole
				// argument is trimmed, so "a = b" yields key "a " and value " b".
				tokens = arg.trim().split(splitString, splitLimit);
				if (tokens != null && tokens.length >= 2) {
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Extracted args key={}, value={}",
							tokens[0], tokens[1]);
					}
					// A later argument with the same key overwrites the earlier one.
					keyValue.put(tokens[0], tokens[1]);
				}
			}
		}
		return keyValue;
	}

	/**
	 * Transforms events contained in an ArrayList of maps to a HashMap that will be used
	 * to restore the groups.
	 * The events processing order is important here in order to get the last status, owner
	 * and severity of the groups.
	 *
	 * @param groupEvents events representing last state of the group
	 * @param groupsToRestore A hashmap of policy id to list of group that are to be restored
	 * @param policyParentGroupId - keeps the list of policy vs parent group id
	 * @return An updated groupsToRestore hashmap
	 */
	public static Map<String, List<GroupInfo>> getRestorableGroupsFromEvents (
			List<Map<String, String>> groupEvents, Map<String, List<GroupInfo>> groupsToRestore,
			Map<String, String> policyParentGroupId) {
		LOGGER.info(LogHelper.GenerateLogMessage(
						"FunctionName", "GetRestorableGroupsFromEvents",
						"Status", "Started", "EventCount", groupEvents != null ? groupEvents.size() : null));
		int processedCounter = 0;
		// A null map is replaced by a new one, so callers must use the returned map.
		if (groupsToRestore == null){
			groupsToRestore = new HashMap<String, List<GroupInfo>>();
		}
		// Here I am processing all the events one by one and adding all the
		// events to the hash list as and when processing
		if (groupEvents != null) {
			// Order matters: a later event for the same policy overrides the first event time and
			// takes stored status, owner and severity from earlier matching groups.
			for (Map<String, String> groupEvent : groupEvents) {
				String groupEventPolicyId = groupEvent.get("itsi_policy_id");
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug(LogHelper.GenerateLogMessage(
							"FunctionName", "GetRestorableGroupsFromEvents",
							"Status", "Processing",
							"GroupId", groupEvent.get("itsi_group_id"),
							"ProcessedCount", processedCounter,
							"GroupEventPolicyId", groupEventPolicyId));
				}
				//Getting event vars from the Map
				String groupEventParentGroupId = groupEvent.get("itsi_parent_group_id");
				String groupEventSplitByHash = groupEvent.get("itsi_split_by_hash");
				String groupTemplateId = groupEvent.get("itsi_group_ace_template_id");
				StringBuilder functionMesg = new StringBuilder();
				//Groups whose last event has been seen are not restored
				if(!Strings.isNullOrEmpty(groupEvent.get("itsi_is_last_event")) &&
						Boolean.parseBoolean(groupEvent.get("itsi_is_last_event"))){
					continue;
				}
				Group group = createGroup(groupEvent);
				if(group == null){
					continue;
				}
				/**
				 * A sub group without an itsi_split_by_hash value is not restored, as its
				 * state is uncertain and could disturb the state of the parent group.
				 */
				else if(!Strings.isNullOrEmpty(groupEventParentGroupId) && !groupEventParentGroupId.equals("null")
						&& (Strings.isNullOrEmpty(groupEventSplitByHash) || groupEventSplitByHash.equals("null"))){
					// Such a sub group is skipped and not counted in processedCounter.
					functionMesg.append("No split by hash value, hence not restoring the group");
					LOGGER.info(LogHelper.GenerateLogMessage(
							"FunctionName", "GetRestorableGroupsFromEvents",
							"Status", "Processing",
							"GroupId", groupEvent.get("itsi_group_id"),
							"TemplateId", groupTemplateId,
							"GroupStatus", group.getGroupStatus(),
							"ProcessedCount", processedCounter,
							"GroupEventPolicyId", groupEventPolicyId,
							"FunctionMessage", functionMesg.toString()));
					continue;
				}
				//Remember the parent group id of the first group seen for each policy
				else if(!policyParentGroupId.containsKey(groupEventPolicyId)){
					// Only the parent id of the first group seen per policy is recorded; both
					// branches add the group the same way. policyParentGroupId must be non-null.
					policyParentGroupId.put(groupEventPolicyId, groupEventParentGroupId);
					addGroupToRestore(groupEventPolicyId,group,groupEventSplitByHash,groupsToRestore,groupTemplateId);

				}
				else{
					addGroupToRestore(groupEventPolicyId,group,groupEventSplitByHash,groupsToRestore,groupTemplateId);
				}
				// Counts only groups handed to addGroupToRestore.
				processedCounter++;
			}
		}
		LOGGER.info(LogHelper.GenerateLogMessage(
				"FunctionName", "GetRestorableGroupsFromEvents",
				"Status", "Completed",
				"EventCount", groupEvents != null ? groupEvents.size() : null,
				"GroupsToRestoreCount", groupsToRestore.size(),
				"ProcessedCount", processedCounter));
		return groupsToRestore;
	}

	/**
	 * This method is used for creating a group from map of events.
	 *
	 * @param groupEvent event representing a group
	 * @return {@link Group}
	 */
	private static Group createGroup(Map<String, String> groupEvent) {
		Group group = new Group();
		try{
			group.setGroupId(groupEvent.get("itsi_group_id"));
			// Events may carry the literal text "null" for absent values, so it is treated like an
			// empty value.
			if(!Strings.isNullOrEmpty(groupEvent.get("itsi_parent_group_id"))
					&& !groupEvent.get("itsi_parent_group_id").equals("null") ) {
				group.setParentGroupId(groupEvent.get("itsi_parent_group_id"));
			}
			if(!Strings.isNullOrEmpty(groupEvent.get("itsi_first_event_id"))
					&& !groupEvent.get("itsi_first_event_id").equals("null"))
				group.setFirstEventId(groupEvent.get("itsi_first_event_id"));
			// Required fields: a malformed number, or a missing itsi_group_count, raises
			// NumberFormatException and lands in the IllegalArgumentException branch. A missing
			// time field raises NullPointerException and lands in the generic branch. Either way
			// the group is skipped by returning null.
			group.setFirstEventTime(Double.parseDouble(groupEvent
					.get("itsi_first_event_time")));
			// Falls back to the first event time when the earliest event time is absent or not a
			// number.
			group.setEarliestEventTime(isNumeric(groupEvent.get("itsi_earliest_event_time")) ?
					Double.parseDouble(groupEvent.get("itsi_earliest_event_time")) : group.getFirstEventTime());
			group.setGroupInstruction(groupEvent
					.get("itsi_group_instruction"));
			group.setGroupAssignee(groupEvent.get("itsi_group_assignee"));
			group.setEventNumber(Long.parseLong(groupEvent
					.get("itsi_group_count")));
			group.setGroupDescription(groupEvent
					.get("itsi_group_description"));
			group.setGroupSeverity(groupEvent
					.get("itsi_group_severity"));
			group.setGroupStatus(groupEvent.get("itsi_group_status"));
			group.setGroupTitle(groupEvent.get("itsi_group_title"));
			group.setLastEvent(Boolean.parseBoolean(groupEvent
					.get("itsi_is_last_event")));
			group.setPolicyId(groupEvent.get("itsi_policy_id"));
			group.setSplitByHash(groupEvent.get("itsi_split_by_hash"));
			// Only "1" means active; any other present value means inactive.
			if (groupEvent.get("is_active") != null)
				group.setIsActive(groupEvent.get("is_active").equals("1")?true:false);
			//If group is newly created then let all the fields be up for update
			if(group.getEventNumber() == 1 && group.getIsActive()){
				group.addDirtyUserField("severity");
				group.addDirtyUserField("status");
				group.addDirtyUserField("owner");
				group.addDirtyUserField("instruction");
			}
			// The previous event is a copy of the event, with title and description added under
			// the plain keys.
			group.setPreviousEvent(new HashMap<String,String>(groupEvent));
			group.getPreviousEvent().put("title", groupEvent.get("itsi_group_title"));
			group.getPreviousEvent().put("description", groupEvent.get("itsi_group_description"));
			group.setLastEventTime(Double.parseDouble(groupEvent
					.get("itsi_last_event_time")));
			group.setEventTime(Double.parseDouble(groupEvent
					.get("itsi_last_event_time")));
			if(!Strings.isNullOrEmpty(groupEvent
					.get("action_rule_keys"))) {
				// put action keys into string
				String actionKeysStr = groupEvent.get("action_rule_keys");
				group.setActionRuleKeys(actionKeysStr);
				// put action keys into set
				String[] actionKeys = actionKeysStr.split(",\\s*");
				for (int i = 0; i < actionKeys.length; i++){
					group.getActionRuleKeysSet().add(actionKeys[i]);
				}
			}
			return group;
		}
		catch (IllegalArgumentException iae){
			//Catching IllegalArgumentException because Long or Double number parsing that happens above
			//in this method throws NumberFormatException on malformed numbers
			LOGGER.warn(LogHelper.GenerateLogMessage(
					"FunctionName", "createGroup",
					"Status", "Skipped", "GroupId", groupEvent.get("itsi_group_id"),
					"itsi_parent_group_id" , groupEvent.get("itsi_parent_group_id"),
					"itsi_first_event_id" , groupEvent.get("itsi_first_event_id"),
					"GroupEventPolicyId", groupEvent.get("itsi_policy_id"),
					"FunctionMessage", "Got invalid ID(s), it may be caused by truncated events. Skipping this group"));
		}catch(Exception e){
			LOGGER.warn(LogHelper.GenerateLogMessage(
                    "FunctionName",  "createGroup",
                    "Status", "Skipped", "GroupId", groupEvent.get("itsi_group_id"),
                    "LastEventTime", groupEvent.get("itsi_last_event_time"),
                    "GroupEventPolicyId", groupEvent.get("itsi_policy_id"),
                    "FunctionMessage", "Cannot get itsi_last_event_time for group id. Skipping this group"),
					"StackTrace" , Throwables.getStackTraceAsString(e)
					);
		}
		return null;
	}

	/**
	 *
	 * @param policyId
	 * @param group
	 * @param splitByHash
	 * @param groupsToRestore list of groups that are to restore
	 * @param groupTemplateId current group template id
	 */
	private static void addGroupToRestore(String policyId, Group group, String splitByHash,
	                                      Map<String, List<GroupInfo>> groupsToRestore, String groupTemplateId){
		List<GroupInfo> groupInfos;
		StringBuilder functionMesg = new StringBuilder();

		LOGGER.info(LogHelper.GenerateLogMessage(
				"FunctionName", "addGroupToRestore",
				"Status", "Started",
				"GroupId", group.getGroupId(),
				"SplitByHash", splitByHash,
				"GroupEventCount", group.getEventNumber(),
				"FirstEventId", group.getFirstEventId(),
				"PolicyId", group.getPolicyId(),
				"GroupTemplateId", groupTemplateId,
				"FunctionMessage", "Add groups to groupInfo object"));
		//If current policy id has already been added to the map before
		if (groupsToRestore.containsKey(policyId)){
			groupInfos = groupsToRestore.get(policyId);
			// Checking if group template id is present and then adding the group to restore for the template
			if (!Strings.isNullOrEmpty(groupTemplateId) && !groupTemplateId.equals("null")) {
				// Groups with the same template id are merged into the same groupInfo
				boolean isExistingGroupInfo = false;
				// With a template, the first GroupInfo whose template id matches ignoring case
				// takes the group; otherwise a new GroupInfo is added. On this path the parent
				// group is replaced with no last-event-time check.
				for (GroupInfo groupInfo : groupInfos){
					if (!Strings.isNullOrEmpty(groupInfo.getGroupTemplateId())
							&& groupInfo.getGroupTemplateId().equalsIgnoreCase(groupTemplateId)){
						//If split by hash is present then it is a subgroup which can be added to map
						//else it replaces the parent group
						if (!Strings.isNullOrEmpty(splitByHash) && !splitByHash.equals("null")){
							groupInfo.validateSubGroups();
							setGroupStatusOwnerSeverity(groupInfo, group, splitByHash);
							groupInfo.addSubGroup(splitByHash, group);
						} else {
							setGroupStatusOwnerSeverity(groupInfo, group, splitByHash);
							groupInfo.setParentGroup(group);
						}
						groupInfo.setCount(groupInfo.getCount() + group.getEventNumber());
						groupInfo.setFirstEventTime(group.getFirstEventTime());
						isExistingGroupInfo = true;
						break;
					}
				}

				// create groupInfo if group does not belong to current template
				if (!isExistingGroupInfo) {
					groupInfos.add(createGroupInfo(group, splitByHash, groupTemplateId));
				}
			} else {
				//fetching the current policies object present in the map
				GroupInfo groupInfo = groupInfos.get(0);
				//If split by hash is present then it is a subgroup which can be added to map
				//else it may replace the parent group
				if (!Strings.isNullOrEmpty(splitByHash) && !splitByHash.equals("null")){
					groupInfo.validateSubGroups();
					setGroupStatusOwnerSeverity(groupInfo, group, splitByHash);
					groupInfo.addSubGroup(splitByHash, group);
				} else {
					// Without a template, only the first GroupInfo of the policy is used.
					setGroupStatusOwnerSeverity(groupInfo, group, splitByHash);
					// Restore the parent group with highest itsi_last_event_time value
					if (Double.compare(group.getLastEventTime(),groupInfo.getParentGroup().getLastEventTime()) > 0 ){
						// The parent is replaced only by a strictly later last event time; on a
						// tie the one already held stays.
						groupInfo.setParentGroup(group);
					}
				}
				// Counts add up across groups, while the first event time is overwritten by each
				// group processed, so the last one in event order remains.
				groupInfo.setCount(groupInfo.getCount() + group.getEventNumber());
				//Updating the firstEventTime from the current group
				groupInfo.setFirstEventTime(group.getFirstEventTime());
			}
		}
		//if the current policy id is not present in the Map, then add new group to the list.
		else {
			groupInfos = new ArrayList<>();
			groupInfos.add(createGroupInfo(group, splitByHash, groupTemplateId));
		}

		functionMesg.append("Added groups to");
		functionMesg.append(" groupInfo object");
		LOGGER.info(LogHelper.GenerateLogMessage(
				"FunctionName", "addGroupToRestore",
				"Status", "Completed",
				"GroupId", group.getGroupId(),
				"SplitByHash", splitByHash,
				"GroupEventCount", group.getEventNumber(),
				"FirstEventId", group.getFirstEventId(),
				"PolicyId", policyId,
				"GroupTemplateId", groupTemplateId,
				"ParentGroupId", group.getParentGroupId(),
				"GroupStatus", group.getGroupStatus(),
				"GroupSeverity", group.getGroupSeverity(),
				"GroupOwner", group.getGroupAssignee(),
				"IsGroupActive", group.getIsActive(),
				"FunctionMessage", functionMesg.toString()));

		// Needed for the new-list branch; for an existing list it stores the same list again.
		groupsToRestore.put(policyId, groupInfos);
	}

	/**
	 * Compare stored last state for subgroups and parent group and update the group
	 * with the last saved status, severity, owner and instruction fields.
	 * @param groupInfo
	 * @param group
	 * @param splitByHash
	 */
	private static void setGroupStatusOwnerSeverity (GroupInfo groupInfo, Group group, String splitByHash){
		Map<String, Stack<Group>> subGroups = groupInfo.getSubGroups();
		Group exiStingGroup = null;

		if (subGroups != null && subGroups.size() > 0){
			Stack<Group> groupStack = subGroups.get(splitByHash);

			if (groupStack != null) {
				// pop removes the stored sub group, so each stored entry can supply values only
				// once; an empty stack throws EmptyStackException.
				exiStingGroup = groupStack.pop();
			}

		}
		else {
			// The parent group is compared only when the GroupInfo has no sub groups.
			exiStingGroup = groupInfo.getParentGroup();
		}
		//Compare group id of itsi_group_ids
		if (exiStingGroup != null && exiStingGroup.getGroupId() != null &&
				exiStingGroup.getGroupId().equalsIgnoreCase(group.getGroupId())){
			// Values are copied only when the group ids match ignoring case.
			group.setGroupStatus(exiStingGroup.getGroupStatus());
			group.setGroupAssignee(exiStingGroup.getGroupAssignee());
			group.setGroupSeverity(exiStingGroup.getGroupSeverity());
			group.setGroupInstruction(exiStingGroup.getGroupInstruction());
		}
	}

	/**
	 * Create groupInfo from passed group object
	 * @param group
	 * @param splitByHash
	 * @param groupTemplateId
	 * @return
	 */
	private static GroupInfo createGroupInfo(Group group, String splitByHash,  String groupTemplateId ){
		// A group with a parent id counts as a sub group, and its GroupInfo parent takes that
		// parent id.
		boolean isSubGroup = !Strings.isNullOrEmpty(group.getParentGroupId()) &&
				!group.getParentGroupId().equals("null");

		GroupInfo groupInfo = new GroupInfo(isSubGroup);
		// Checking with an assumption that if field "itsi_parent_group_id" is present in the group then
		// its a sub group
		if (isSubGroup) {
			groupInfo.addSubGroup(splitByHash, group);
			groupInfo.getParentGroup().setGroupId(group.getParentGroupId());
		}
		else {
			groupInfo.setParentGroup(group);
		}
		groupInfo.setCount(groupInfo.getCount() + group.getEventNumber());
		groupInfo.setFirstEventTime(group.getFirstEventTime());
		groupInfo.setEventTime(group.getEventTime());
		groupInfo.setGroupTemplateId(groupTemplateId);
		return groupInfo;
	}

	/**
	 * Initialize the Service instance used to query itsi app common flags
	 *
	 * @param splunkdUri the URL (scheme://host:port) of the server that hosts
	 *                   the splunkd REST API.
	 * @param sessionKey a valid non-expired splunkd session key.
	 */
	public static void InitializeAppCommonFlagsService(String splunkdUri, String sessionKey) throws MalformedURLException {
		// Flags are read in the nobody/itsi namespace.
		appCommonFlagsService = SplunkServiceUtils.getService(splunkdUri,
				sessionKey, "nobody", "itsi");
	}

	/**
	 * Format the JSON content from service response
	 *
	 * @param stream the input stream
	 * @return a formatted string
	 * @throws IOException
	 */
	public static String formatContent(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Decoded as UTF-8 regardless of the platform default.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String read = "";

		// readLine drops line breaks. JSON needs none between tokens and cannot hold raw ones
		// inside strings, so joining the lines keeps it valid.
		try {
			while ((read = br.readLine()) != null) {
				sb.append(read);
			}
		} finally {
			br.close();
		}
		return sb.toString();
	}

	/**
	 * A cache stores enable/disable information. Format: feature -> enabled
	 */
	private static final Map<String, Object> featureEnablementCache = new ConcurrentHashMap<String, Object>();

	/**
	 * Query is feature is enable or disabled, and cache the result
	 *
	 * @param featureName the feature name, also the flag name in app_common_flags
	 *
	 * @return true if feature is enabled
	 */
	@SuppressWarnings("unchecked")
	public static synchronized boolean isFeatureEnabled(String featureName) {
		// On the first miss the cache is filled with every flag, and entries are never refreshed
		// or removed. Only a completed query fills it; an uninitialized service, a non-200 status
		// or a failure returns false without caching.
		if (featureEnablementCache.containsKey(featureName)) {
			return (boolean)featureEnablementCache.get(featureName);
		}

		if (appCommonFlagsService == null) {
			LOGGER.error("Service not initialized, please call InitializeAppCommonFlagsService before "
				+ "isFeatureEnabled.");
			return false;
		}

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Lazy loading enabled features ...");
		}

		/* Query global app_commons_flags.conf */
		try {
			ResponseMessage resp = appCommonFlagsService.get("configs/conf-app_common_flags?output_mode=json");
			// Nothing is cached here, so the next call queries again.
			if (resp.getStatus() != 200) {
				return false;
			}

			String jsonContent = formatContent(resp.getContent());
			Map<String, Object> content = new ObjectMapper().readValue(jsonContent, HashMap.class);
			if (content.get("entry") instanceof List) {
				List<Map<String, Object>> entries = (List<Map<String, Object>>) content.get("entry");
				for(Map<String, Object> map : entries) {
					String feature = (String) map.get("name");
					// Jackson maps nested JSON objects to LinkedHashMap, a HashMap subclass, so
					// this cast holds. A non-boolean disabled value throws and ends in the catch,
					// keeping the entries added so far.
					boolean value = !(boolean)((HashMap) map.get("content")).get("disabled");
					LOGGER.info("Adding feature: {}, enabled: {} to cache.", feature, value);
					featureEnablementCache.put(feature, value);
				}
			}

			// Features absent from the response are not cached, so asking for an unknown name
			// queries again each time.
			if (!featureEnablementCache.containsKey(featureName)) {
				return false;
			}

			return (boolean)featureEnablementCache.get(featureName);
		} catch (Exception e) {
			LOGGER.error("Unable to get app_common_flags: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Checks if a given string is numeric
	 * @param str
	 * @return true if str is numeric else returns false
	 */
	public static boolean isNumeric(String str)  {
		try
		{
			// Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and " 7 ", so
			// these count as numeric; null is caught and gives false.
			Double.parseDouble(str);
			return true;
		}
		catch(Exception e)
		{
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Input string '{}' is not numeric because: {}", str, e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Encoding all of the user controlled data to prevent "CR" and/or "LF" or other possible unsafe characters
	 * to be ingested into the system logs, then the log may be corrupted on purpose
	 *
	 * @param message the message to be encoded
	 * @return the encoded string
	 */
	public static String encode(String message) {
		// First check if message contains "CR" (0x0D in hex), "LF" (0x0A in hex) and TAB
		message = message.replace('\n', '_').replace('\r', '_').replace('\t', '_');
		// Then if message contains other unsafe characters, use com.google.common.html.HtmlEscapers to escape
		message = HtmlEscapers.htmlEscaper().escape(message);
		// For example "a\n<b>" becomes "a_&lt;b&gt;". A null message throws NullPointerException.
		return message;
	}

	/**
	 * Status and severity codes by label, read from the notable event status and severity confs
	 */
	private static volatile Map<String, String> statusMap = new HashMap<String, String>();
	private static volatile Map<String, String> severityMap = new HashMap<String, String>();

	/**
	 * Keeps the code (stanza name) of each status and severity by its label
	 *
	 * @param itsiStatuses status conf as read from the configs endpoint
	 * @param itsiSeverities severity conf as read from the configs endpoint
	 */
	public static void setStatusAndSeverity(Map<String, Object> itsiStatuses, Map<String, Object> itsiSeverities) {
		statusMap = getCodesByLabel(itsiStatuses);
		severityMap = getCodesByLabel(itsiSeverities);
	}

	public static Map<String, String> getStatusMap() {
		return statusMap;
	}

	public static Map<String, String> getSeverityMap() {
		return severityMap;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> getCodesByLabel(Map<String, Object> conf) {
		Map<String, String> codes = new HashMap<String, String>();
		if (conf != null && conf.get("entry") instanceof List) {
			for (Map<String, Object> stanza : (List<Map<String, Object>>) conf.get("entry")) {
				Map<String, Object> content = (Map<String, Object>) stanza.get("content");
				if (content != null && content.get("label") != null) {
					codes.put(String.valueOf(content.get("label")), String.valueOf(stanza.get("name")));
				}
			}
		}
		return codes;
	}

	/**
	 * Get the closing statuses from ITSI statuses
	 *
	 * @param itsiStatuses
	 * @return a list of string representing closing statuses
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getClosingStatuses(Map<String, Object> itsiStatuses) {
		ArrayList<String> result = new ArrayList<String>();
		// A null map gives an empty list; otherwise entry must hold a list.
		if (itsiStatuses != null){
			for (LinkedHashMap<String, Object> itsiStatus : (ArrayList<LinkedHashMap<String, Object>>)itsiStatuses.get("entry")){
				if(itsiStatus != null){
					LinkedHashMap<String, Object> statusContent = (LinkedHashMap<String, Object>)itsiStatus.get("content");
					// Only the string "1" under end marks a closing status; a missing end counts
					// as "0".
					if(statusContent != null && statusContent.getOrDefault("end", "0").equals("1")){
						result.add((String)itsiStatus.get("name"));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Check if an action item is a closing action
	 *
	 * @param actionItem
	 * @param closingStatuses
	 * @return true if the action item is a closing action False if the action
	 *              item is not a closing action
	 */
	private static boolean isClosingAction(ActionItem actionItem, ArrayList<String> closingStatuses){
		Map<String, Object> actionParams = actionItem.getConfigAsMap();

		final String field = (String) actionParams.get("field");
		final String value = (String) actionParams.get("value");

		// The field match is exact and case-sensitive, unlike the equalsIgnoreCase checks in the
		// change path; a null field throws.
		return field.equals("status") && closingStatuses.contains(value);
	}

	/**
	 * Check if the action map contains a closing action
	 *
	 * @param actions
	 * @param closingStatuses
	 * @return true if the action map contains a closing action
	 */
	public static boolean hasClosingAction(Map<String,ArrayList<ActionItem>> actions, ArrayList<String> closingStatuses){
		if (actions != null && closingStatuses != null){
			for (Map.Entry<String, ArrayList<ActionItem>> action : actions.entrySet()){
				String type = action.getKey();
				ArrayList<ActionItem> actionItems = action.getValue();
				// Only notable_event_change items, matched ignoring case, can close a group.
				if("notable_event_change".equalsIgnoreCase(type)){
					for (ActionItem actionItem : actionItems) {
						if(isClosingAction(actionItem, closingStatuses)){
							return true;
						}
					}
				}
			}
		}

		return false;
	}
}
