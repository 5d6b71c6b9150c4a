package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;

import com.splunk.itsi.correlation.engine.core.EventDataExtractor;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.core.utils.EventPusher;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.PropertyLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Executes individual policy and stores state information for individual policy
 */
public class PolicyExecutor extends UntypedActor {

	private final LoggingAdapter LOGGER = Logging.getLogger(getContext()
			.system(), this);

	/**
	 * Meta data information including auth token, owner, splunk uri and app
	 */
	private final MetaDataMessage metaData;

	/**
	 * Identifies the mode of execution. If it is preview mode, actions will not
	 * be populated and events will be send to splunk
	 */
	private final boolean isPreview;

	/**
	 * Holds latest policy configuration
	 */
	private PolicyMessage policyMessage;

	/**
	 * Information about one or more group for a given policy
	 */
	private GroupInfo groupInfo;

	/**
	 * Helper class to push events
	 */
	private EventPusher eventPusher;

	/**
	 * Helper class to execute actions
	 */
	private CommonUtils.EventActionUtils eventActionUtils;

	/**
	 * Actor reference for {@link EventDataExtractor}
	 */
	private ActorRef eventDataExtractor;

	/**
	 * Constructs an instance of {@link PolicyExecutor}
	 * 
	 * @param metaData
	 *            Meta data information including splunk uri, auth token, owner,
	 *            app
	 * @param policyMessage
	 *            Policy configuration {@link PolicyMessage}
	 * @param isPreview
	 *            Indicates whether saved search or adhoc execution, if adhoc
	 *            search than set isPreview to true
	 * @param groupInfo
	 *            Group information
	 * @throws MalformedURLException
	 *             If uri is malformed or bad
	 */
	public PolicyExecutor(MetaDataMessage metaData,
			PolicyMessage policyMessage, boolean isPreview, GroupInfo groupInfo)
			throws MalformedURLException {
		// Validation runs before any field is assigned, so a rejected actor never holds partial
		// state; the error surfaces from the actor's creation through the Props creator.
		if (null == metaData || null == metaData.getData()) {
			LOGGER.error("Required MetaDataMessage instance to initialized this policy executor");
			throw new IllegalArgumentException(
					"Failed to initialized actor because of invalid meta data");
		}
		if (null == policyMessage) {
			LOGGER.error("Required policyMessage instance to initialized this policy executor");
			throw new IllegalArgumentException(
					"Failed to initialized actor because of invalid policyMessage");
		}
		this.metaData = metaData;
		this.policyMessage = policyMessage;
		// A null group info is replaced by an empty one, so later handlers can call groupInfo
		// without a null check on the normal path.
		this.groupInfo = (groupInfo == null) ? new GroupInfo() : groupInfo;
		this.isPreview = isPreview;
		Map<String, String> settings = metaData.getData();
		// Any failure building the pusher, checked or not, is turned into IllegalArgumentException
		// so actor creation fails instead of leaving eventPusher null.
		try {
			eventPusher = new EventPusher(settings.get("session_key"),
					settings.get("splunkduri"), settings.get("app"));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Failed to get http token handler because of invalid meta data");
		}
		// Unlike the pusher, a malformed URI here is rethrown as MalformedURLException, which the
		// Props creator declares.
		try {
			eventActionUtils = new CommonUtils.EventActionUtils(settings.get("splunkduri"),
					settings.get("session_key"), settings.get("username"),
					settings.get("app"));
		} catch (MalformedURLException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Generates an instance of {@link Props} for the {@link PolicyExecutor}
	 * 
	 * @param metaData
	 *            Meta data information including splunk uri, auth token, owner,
	 *            app
	 * @param policyMessage
	 *            Policy configuration {@link PolicyMessage}
	 * @param isPreview
	 *            Indicates whether saved search or adhoc execution, if adhoc
	 *            search than set isPreview to true
	 * @param groupInfo
	 *            Group information
	 * @return an instance of {@link Props} for the {@link PolicyExecutor}
	 */
	public static Props props(final MetaDataMessage metaData,
			final PolicyMessage policyMessage, final boolean isPreview,
			final GroupInfo groupInfo) {
		// The anonymous creator captures the final parameters, so every actor instance built from
		// these Props shares the same metaData, policyMessage and groupInfo references.
		return Props.create(new Creator<PolicyExecutor>() {
			private static final long serialVersionUID = 1L;

			public PolicyExecutor create() throws MalformedURLException {
				return new PolicyExecutor(metaData, policyMessage, isPreview,
						groupInfo);
			}
		});
	}

	/**
	 * Compares old and new policy and decide whether deletion, creation of
	 * group or not.
	 * 
	 * Important: Comparision happen only on below policy fields 1. group_title
	 * 2. group_severity 3. group_assignee 4. group_status 5. group_description
	 * 
	 * @param oldPolicyMessage
	 *            old policy message
	 * @param newPolicyMessage
	 *            new policy message
	 * @return true if group information changes otherwise false and as well
	 *         false if either old or new policy message is null
	 */
	private boolean isGroupInformationChanged(PolicyMessage oldPolicyMessage,
			PolicyMessage newPolicyMessage) {
		if (null == oldPolicyMessage || null == newPolicyMessage) {
			LOGGER.debug("Old policy or new policy message is null, so can't check group state");
			return false;
		}
		if (newPolicyMessage.getPolicyState() == PolicyState.DELETED) {
			LOGGER.debug("Policy is deleting hence group information check is not performed");
			return false;
		}

		Policy oldPolicy = oldPolicyMessage.getData();
		Policy newPolicy = newPolicyMessage.getData();
		if (null == oldPolicy || null == newPolicy) {
			LOGGER.debug("Old policy or new policy is null, so can't check group state");
			return false;
		}
		// Each field counts as changed only when the old value is non-null; a field going from
		// null to a value is not detected, but going from a value to null is.
		if (null != oldPolicy.getGroup_title()
				&& !oldPolicy.getGroup_title().equals(
						newPolicy.getGroup_title())) {
			return true;
		}

		if (null != oldPolicy.getGroup_description()
				&& !oldPolicy.getGroup_description().equals(
						newPolicy.getGroup_description())) {
			return true;
		}

		if (null != oldPolicy.getGroup_severity()
				&& !oldPolicy.getGroup_severity().equals(
						newPolicy.getGroup_severity())) {
			return true;
		}

		if (null != oldPolicy.getGroup_assignee()
				&& !oldPolicy.getGroup_assignee().equals(
						newPolicy.getGroup_assignee())) {
			return true;
		}

		if (null != oldPolicy.getGroup_status()
				&& !oldPolicy.getGroup_status().equals(
						newPolicy.getGroup_status())) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the sub group which the given event belongs to
	 * 
	 * @param policy
	 *            {@link Policy}
	 * @param event
	 *            Event information
	 */
	private void resetGroup(Policy policy, Map<String, String> event) {
		// This check only logs; a null groupInfo still reaches the next line.
		if(null == groupInfo){
			LOGGER.error("Can not reset group because groupInfo={} is null", groupInfo);
		}
		groupInfo.resetSubGroup(event, policy);
	}

	/**
	 * Forces to reset parent group and its child groups
	 * 
	 * @param policy
	 *            {@link Policy}
	 */
	private void forceReset(Policy policy) {
		if (null == policy || null == groupInfo) {
			LOGGER.warning(
					"Can't force reset because groupInfo={} or policy={} is null",
					groupInfo, policy);
			return;
		}
		String isSplitBy = policy.getSplit_by_field();
		// Any non-null split-by field, even an empty string, selects the split-by reset.
		boolean splitByFlag = (isSplitBy == null) ? false : true;
		groupInfo.reset(splitByFlag);
	}

	/**
	 * Processes incoming event message {@link EventMessage} and decide whether
	 * drop it or send it to next stage of processing
	 * 
	 * @param message
	 *            {@link EventMessage}
	 * @throws Exception
	 *             In case of failure
	 */
	@SuppressWarnings("unchecked")
	private void handleEvent(EventMessage message) throws Exception {
		// Policies with ACE enabled hand the whole message to the extractor actor; break-group
		// events bypass the decision engine; everything else goes through the local rule path.
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error("There is no policy to validate against, hence dropping event");
			return;
		}
		LOGGER.debug("Policy executor is handling event {} ", message.getData().getEvent().get("event_id"));
		@SuppressWarnings("rawtypes")
		Event eventObject = message.getData();
		Map<String, String> event = (eventObject != null) ? (Map<String, String>) eventObject.getEvent() : null;
		// Only the key's presence matters, not its value. A null event from a null Event object
		// would fail here.
		boolean breakGroupEvent = event.containsKey("break_group_flag"); //This event should be processed immediately.
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(message, getSelf());
		} else if(breakGroupEvent){ 
			handleBreakGroupEvent(event, policy);
		} else{
			handleEvent(event, DecisionEngine.isPolicyTimeBased(policy), false, null);
		}
		
	}
	
	/*
	 * Handle break group event by pushing the current event into each group matching itsi_group_id
	 * as its last event and resetting that group, so that a new group is generated afterwards.
	 * If no group is found, an info message is logged.
	 */
	private void handleBreakGroupEvent(Map<String, String> event, Policy policy) throws Exception {
		String groupId = event.get("itsi_group_id");
		// Every group whose id matches receives the event as its last event and is then reset, so
		// the next matching event opens a new group.
		Map<String, Group> groups = groupInfo.getGroupsToBreakById(groupId);
		// When no group matches, the loop below runs zero times; the log line is the only effect.
		if(groups.size() == 0 || groups == null){
			LOGGER.info("Could not find group with id={}, Hence dropping the event", groupId);
		}
		for(Map.Entry<String,Group> entry: groups.entrySet()){
			if (eventPusher.pushEvent(entry.getValue(), event, policy, false, true, isPreview, getSender())) {
				LOGGER.debug("Successfully pushed event {}. Broke group from manual break group event.", event.get("event_id"));
			}else {
				LOGGER.error("Unable to push event {}. Broke group from manual break group event.", event.get("event_id"));
			}
			groupInfo.resetSubGroupWithSplitByHash(entry.getKey());
		}
	}

	/**
	 * Runs for Action Queue Action items
	 * 
	 * @param action
	 *            action item
	 * @param group
	 *            breaking group
	 * @param event
	 *            last event
	 */
	private void runAction(Map.Entry<String, ArrayList<ActionItem>> action,
			Group group, Map<String, String> event) {
		// A failure in one action type is logged and swallowed so the caller's loop still runs the
		// remaining types.
		try {
			String type = action.getKey();
			ArrayList<ActionItem> actionItems = action.getValue();
			boolean isSuccess = false;
			// Type names are compared case-insensitively; an unknown type leaves isSuccess false
			// and is logged as a failure.
			if ("notable_event_change"
					.equalsIgnoreCase(type)) {
				isSuccess = eventActionUtils.batchNotableEventChangeAction(
						actionItems, event, group);
			} else if ("notable_event_comment"
					.equalsIgnoreCase(type)) { 
				isSuccess = eventActionUtils.batchNotableEventCommentAction(
						actionItems, event, group);
			} else if ("notable_event_execute_action"
					.equalsIgnoreCase(type)) {
				isSuccess = eventActionUtils.batchNotableEventExecuteAction(
						actionItems, event, group);
			}

			if (isSuccess) {
				LOGGER.info("Successfully ran actions of type={}", type);
			} else {
				LOGGER.error("Failed to complete actions of type={}", type);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Processes incoming event message {@link EventMessage} and decide whether
	 * drop it or send it to next stage of processing
	 * 
	 * @param event
	 *            Event information {@link Map} containing string key, value
	 *            pair
	 * @param isHoldPreviousMessage
	 *            True if it policy is time based otherwise false
	 * @param isPulseMessage
	 *            True if we are calling using pulse signal otherwise false
	 * @param group
	 *            Group information
	 * @throws Exception
	 *             In case of failure
	 */
	private void handleEvent(Map<String, String> event,
			boolean isHoldPreviousMessage, boolean isPulseMessage, Group group)
			throws Exception {
		// An empty or null event is dropped silently, before any group lookup.
		if (null == event || 0 == event.size()) {
			return;
		}
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error("There is no policy to validate against, hence dropping event");
			return;
		}
		// A default policy (is_default == 1) accepts every event without evaluating filter
		// criteria.
		boolean isDefaultPolicy = policy.getIs_default() == 1;
		if (null == group) {
			group = groupInfo.getGroup(event, policy);
		}
		if (null == group) {
			LOGGER.error(
					"Failed to get group for given event_id={}, skipping this event",
					event.get("event_id"));
			return;
		}
		LOGGER.debug("Assigned group={} for event_id={}", group.getGroupId(),
				event.get("event_id"));
		// On a pulse for a time-based policy the filter is skipped, because the pulse event is a
		// stored copy of an earlier event with only _time refreshed.
		boolean isSkipFilteringRules = (isPulseMessage && DecisionEngine
				.isPolicyTimeBased(policy));
		if (isDefaultPolicy
				|| DecisionEngine.isEventMatchesFilterCriteria(event, policy,
						group, isPulseMessage) || isSkipFilteringRules) {
			boolean isBreakingCriteria = DecisionEngine
					.isEventMatchesBreakingCriteria(event, policy, group,
							isPulseMessage, isPreview);
			Map<String, ArrayList<ActionItem>> actions = null;
			if (!isPreview) {
				// isRulesMet may flip the time-based reset flag; it is kept only when it moves
				// false to true... restoring old false here undoes that, so the flag can only be
				// cleared, never newly set, by rule evaluation.
				boolean oldTimeBasedReset = group
						.getTimeBasedReset();
				actions = DecisionEngine.isRulesMet(event, policy, group,
						isPulseMessage);
				if (!oldTimeBasedReset
						&& (oldTimeBasedReset != group
								.getTimeBasedReset())) {
					group.setTimeBasedReset(oldTimeBasedReset);
				}
			}
			// Breaking criteria alone ends the group; otherwise the event is last when either the
			// group or the parent group has hit its event limit.
			boolean isLastEvent = (isBreakingCriteria) ? true : group
					.isExceedLimit() || groupInfo.isExceedLimit();
			// Add and send event in group if its real event not pulse message
			if (!isPulseMessage && !group.getTimeBasedReset()) {
				groupInfo.addEvent(event.get("event_id"),
						Double.parseDouble(event.get("_time")),
						isLastEvent, group);
				LOGGER.debug(
						"Added eventNumber={}, with event_id={}, title={}, to group={}",
						group.getEventNumber(), event.get("event_id"),
						event.get("title"), group.getGroupId());
				LOGGER.debug("Pushing event={} to group={}",
						event.get("event_id"), group.getGroupId());
				if (!isPreview && null != actions) {
					// Sync event with synchronize action
					String channelId = UUID.randomUUID().toString();
					Map<String, Object> ackInfo = eventPusher.pushSyncEvent(
							group, event, policy, isPulseMessage, isLastEvent,
							isLastEvent, channelId, isPreview, getSender());
					if (null != ackInfo) {
						if (!eventPusher.isEventIndexed(channelId,
								(Integer) ackInfo.get("ackId"))) {
							LOGGER.warning(
									"Failed to get indexing status of event={}, channel={}, ackId={}",
									event.get("event_id"), channelId,
									ackInfo.get("ackId"));
						}
					} else {
						LOGGER.debug(
								"Cannot check indexing status for event_id={}, group_id={} channelId={}. ackInfo is null. This could be because of async and sync token is same or preview is enabled",
								event.get("event_id"), group.getGroupId(),
								channelId);
					}
				} else if (eventPusher.pushEvent(group, event, policy,
						isPulseMessage, isLastEvent, isPreview, getSender())) {
					LOGGER.debug("Successfully pushed event {}",
							event.get("event_id"));
				} else {
					LOGGER.error("Unable to push event {}",
							event.get("event_id"));
				}
			} else if (isBreakingCriteria && isPulseMessage
					&& group.getEventNumber() > 0) {
				LOGGER.debug("Sending group closing event for group={}...",
						group.getGroupId());
				if (eventPusher.pushEvent(group, event, policy, isPulseMessage,
						isLastEvent, isPreview, getSender())) {
					LOGGER.debug(
							"Successfully pushed event {}. Breaking criteria met.",
							event.get("event_id"));
				} else {
					LOGGER.error(
							"Unable to push event {}. Breaking criteria met.",
							event.get("event_id"));
				}
			} else if(isBreakingCriteria && group.getTimeBasedReset()) {
				// Send event if its real event and time based distribution meet breaking rules.
				Map<String, String> previousEvent = group
						.getPreviousEvent();
				// Close the group using the previous event, the current event
				// goes into a new group.
				LOGGER.info("Sending previous event to close group={}...",
						group.getGroupId());
				if (eventPusher.pushEvent(group, previousEvent, policy,
						isPulseMessage, isLastEvent, isPreview, getSender())) {
					LOGGER.debug(
							"Successfully pushed previous event {}. Time-based breaking criteria met.",
							previousEvent.get("event_id"));
				} else {
					LOGGER.error(
							"Unable to push previous event {}. Time-based breaking criteria met.",
							previousEvent.get("event_id"));
				}
				if (null != actions && !isPreview) {
					// The delay defaults to 1000 ms and blocks this actor, delaying every queued
					// message for this policy.
					Thread.sleep(PropertyLoader.getProperty(
							"action_execution_delay", 1000));
					for (Map.Entry<String, ArrayList<ActionItem>> action : actions
							.entrySet()) {
						runAction(action, group, previousEvent);
					}
				}
				LOGGER.info(
						"Policy={} has met time-based breaking criteria, resetting group",
						policy.getTitle());
				resetGroup(policy, previousEvent);
				// After reset the current event starts a fresh group
				isLastEvent = false;
				isBreakingCriteria = false;
				actions = null;
				group = groupInfo.getGroup(event, policy);
				// Add current event for a new group
				groupInfo.addEvent(event.get("event_id"),
						Double.parseDouble(event.get("_time")),
						isLastEvent, group);
				LOGGER.debug(
						"Added eventNumber={}, with event_id={}, title={}, to group={}",
						group.getEventNumber(), event.get("event_id"),
						event.get("title"), group.getGroupId());
				if (eventPusher.pushEvent(group, event, policy, isPulseMessage,
						isLastEvent, isPreview, getSender())) {
					LOGGER.debug("Successfully pushed event {}",
							event.get("event_id"));
				} else {
					LOGGER.error("Unable to push event {}",
							event.get("event_id"));
				}
			}
			// Reached after the time-based branch only with actions already nulled, so actions
			// never run twice for one event.
			if (null != actions && !isPreview) {
				Thread.sleep(PropertyLoader.getProperty(
						"action_execution_delay", 1000));
				for (Map.Entry<String, ArrayList<ActionItem>> action : actions
						.entrySet()) {
					runAction(action, group, event);
				}
			}
			if (isBreakingCriteria) {
				LOGGER.info(
						"Policy={} has met breaking criteria, resetting group too",
						policy.getTitle());
				resetGroup(policy, event);
			}
			// Checked after the per-group reset so a full parent group is cleared even when no
			// breaking criteria applied.
			if (groupInfo.isExceedLimit()) {
				LOGGER.warning(
						"Hit max event count limit of parent group hence resetting parent group={} and its subgroup",
						groupInfo.getParentGroup().getEventId());
				forceReset(policy);
			}
		}
		// Time-based policies keep a copy of the event; pulses later replay it with a new _time to
		// evaluate time-based breaking. This runs even when the filter rejected the event.
		if (isHoldPreviousMessage) {
			LOGGER.debug(
					"Storing reference of old event for policy={} because it is time based policy...",
					policyMessage.getData().getTitle());
			groupInfo.setPreviousEvent(new HashMap<String, String>(event), group);
		}
	}

	/**
	 * Entry to policy execution operation
	 */
	@Override
	public void onReceive(Object message) throws Exception {
		if (message instanceof PulseMessage) {
			handlePulseMessage((PulseMessage) message);
		} else if (message instanceof PolicyMessage) {
			handlePolicyMessage((PolicyMessage) message);
		} else if (message instanceof EventMessage) {
			handleEvent((EventMessage) message);
		} else if (message instanceof ModularInputIdsMessage) {
			handleModularInputMessage((ModularInputIdsMessage) message);
		} else if (message instanceof DoneMessage && isPreview) {
			LOGGER.debug("Processing done message...");
			getSender().tell(
					new DoneMessage("Completed processing event...", true),
					getSelf());
		} else {
			LOGGER.warning("Invalid message received by policy executor= {}",
					message);
			unhandled(message);
		}
	}

	/**
	 * Handles modular input message
	 * 
	 * @param message
	 *            modular input message
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void handleModularInputMessage(ModularInputIdsMessage message) {
		if (null == message) {
			return;
		}
		LOGGER.info("Handling modular message with consumer ids={}",
				message.getData());
		eventActionUtils.setModularInputIds((ArrayList) message.getData());
	}

	/**
	 * Handles policy message
	 * 
	 * @param policyMessage
	 *            {@link PolicyMessage}
	 * @throws Exception
	 *             In case of failure
	 */
	private void handlePolicyMessage(PolicyMessage policyMessage)
			throws Exception {
		LOGGER.debug("Updating policy...");
		if (null == policyMessage || null == policyMessage.getData()) {
			return;
		}
		Policy policy = policyMessage.getData();
		// With ACE enabled the extractor receives the new policy and no group reset happens here;
		// the stored policy is still replaced below.
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(policyMessage, getSelf());
		} else if (isGroupInformationChanged(this.policyMessage, policyMessage)) {
			LOGGER.info("Group information has changed, hence resetting the group");
			forceReset(policyMessage.getData());
		}
		// Replaced after the comparison, which needs the previous policy to detect group changes.
		this.policyMessage = policyMessage;
	}

	/**
	 * Handles pulse signal
	 * 
	 * @param pulseMessage
	 *            {@link PulseMessage}
	 * @throws Exception
	 *             In case of failure
	 */
	private void handlePulseMessage(PulseMessage pulseMessage) throws Exception {
		// Pulses are ignored for policies that are not time based, and before any policy data
		// exists.
		if (null == policyMessage || null == policyMessage.getData()
				|| !DecisionEngine.isPolicyTimeBased(policyMessage.getData())) {
			return;
		}
		Policy policy = policyMessage.getData();
		if (null == policy) {
			LOGGER.error("No a valid policy, hence dropping event");
			return;
		}
		if (policy.getAce_enabled()) {
			createIfNotEventDataExtractor(policy.get_key(), policyMessage);
			eventDataExtractor.tell(pulseMessage, getSelf());
		} else {
			processPulseMessage();
		}
	}

	/**
	 * Processes pulse signal
	 * 
	 * @throws Exception
	 *             In case of failure
	 */
	private void processPulseMessage() throws Exception {
		if (null == groupInfo) {
			return;
		}
		if (groupInfo.getCount() <= 0) {
			LOGGER.debug("No event in policy={} so skipping pulse message",
					policyMessage.getData().getTitle());
			return;
		}
		Map<Group, Map<String, String>> groups = groupInfo
				.getGroupsForPulseMessage();
		for (Map.Entry<Group, Map<String, String>> entry : groups.entrySet()) {
			Group group = entry.getKey();
			Map<String, String> event = entry.getValue();
			if (null == event) {
				LOGGER.debug(
						"Could not get previous event from group for policy {}, hence dropping pulseMessage",
						policyMessage.getData().getTitle());
				continue;
			}
			// _time is set to the current epoch seconds, e.g. 1500000123456 ms becomes
			// "1500000123", so time-based rules measure against now.
			event.put("_time",
					String.valueOf(System.currentTimeMillis() / 1000));
			LOGGER.debug("Processing pulse signal for policy={}",
						policyMessage.getData().getTitle());
			// The group is passed in so handleEvent does not look it up from the replayed event,
			// and hold is false so the replayed copy does not replace the stored event.
			handleEvent(event, false, true, group);
		}
	}

	/**
	 * Returns policy configuration
	 * 
	 * @param policyMessage
	 *            {@link PolicyMessage}
	 * @return policy configuration {@link Policy}
	 */
	@SuppressWarnings("unused")
	private Policy getPolicy(PolicyMessage policyMessage) {
		if (policyMessage == null) {
			LOGGER.error("Policy message is null, hence there is no policy id");
			return null;
		}
		return policyMessage.getData();
	}

	/**
	 * Creates actor reference of {@link EventDataExtractor}
	 * 
	 * @param policyKey
	 *            policy key
	 * @param message
	 *            {@link PolicyMessage}
	 */
	private void createIfNotEventDataExtractor(String policyKey,
			PolicyMessage message) {
		// The extractor is created once per executor and reused; its name includes the policy key,
		// so it stays unique among this actor's children.
		if (eventDataExtractor == null) {
			String name = "itsi_event_data_extractor-"
					+ policyKey;
			eventDataExtractor = getContext().actorOf(
					EventDataExtractor.props(metaData, message), name);
		}
	}

}
