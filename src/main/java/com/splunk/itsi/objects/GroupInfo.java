/*
 * Tracks event grouping for one policy: a parent Group used when no split-by hash applies and,
 * optionally, a size-bounded map from split-by hash to a stack of Groups whose top is the group
 * currently taking events. Events enter through addEvent, which resolves the target group with
 * getGroup (lazily creating the map, the stack or a new group) and then updates the shared event
 * count and time bounds. The resetSubGroup paths close or replace a group and subtract its events
 * from count, and refreshSubGroups prunes inactive groups. getGroupsForPulseMessage,
 * getGroupsForTimeBasedProcessing and getGroupsToBreakById only collect groups for later
 * processing.
 */
package com.splunk.itsi.objects;

import com.google.common.cache.CacheBuilder;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.PropertyLoader;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupInfo {
    private static final Logger LOGGER = LogManager.getLogger(GroupInfo.class.getName());

    private Group parentGroup;
    /**
     * Keyed by split-by hash; null until sub groups are needed. Because it is a Guava cache view
     * bounded by DEFAULT_SUB_GROUP_LIMIT, a whole hash entry can be evicted once that many keys
     * exist, and a later event for that hash then starts a fresh stack.
     */
    private ConcurrentMap<String, Stack<Group>> subGroups;
    /**
     * Counts distinct split-by keys, not groups; the per-key stack size is bounded separately by
     * DEFAULT_MAX_GROUPS_PER_SUBGROUP_LIMIT.
     */
    public static final int DEFAULT_SUB_GROUP_LIMIT = PropertyLoader.getProperty("sub_group_limit", 1000000);
    public static final int DEFAULT_MAX_GROUPS_PER_SUBGROUP_LIMIT = PropertyLoader
            .getProperty("max_groups_per_sub_group", 50);
    private double eventTime;
    private double firstEventTime;
    /**
     * Net number of events in groups still held here: incremented per added event and reduced by a
     * group's event number whenever resetSubGroup pops or removes that group.
     */
    private long count = 0;
    private String groupTemplateId;
    private String policyId;
    private String policyTitle;

    public GroupInfo() {
        createGroup(false);
    }

    private void createSubGroups() {
        // The map is a live view of the cache, so puts, removes and size-based eviction on either
        // side act on the same entries.
        subGroups = CacheBuilder.newBuilder().maximumSize(DEFAULT_SUB_GROUP_LIMIT).<String, Stack<Group>>build().asMap();
    }

    public GroupInfo(String eventId, double eventTime, String splitByHash, boolean isLast, boolean isSubGroup) {
        createGroup(isSubGroup);
        addEvent(eventId, eventTime, splitByHash, isLast);
    }

    public GroupInfo(boolean isSubGroup) {
        createGroup(isSubGroup);
    }

    private void createGroup(boolean isSubGroup) {
        // we should not create groupId in parent group
        parentGroup = new Group();
        if (isSubGroup) {
            createSubGroups();
        }
    }

    /**
     * With a non-empty stack there are three outcomes: a given group that is not on top is removed
     * and the unchanged top is returned; otherwise the top is popped, and a new group is pushed
     * and returned only if the given group is non-null and active, else null is returned. With an
     * empty stack a new group is always pushed and returned. For example, a null group on a stack
     * of two pops the top, subtracts its events from count and returns null.
     */
    private Group resetSubGroup(String splitByHash, Group group) {
        if (getSubGroups() == null) {
            createSubGroups();
        }

        Stack<Group> groupStack = subGroups.get(splitByHash);
        if (groupStack == null) {
            groupStack = new Stack<Group>();
            subGroups.put(splitByHash, groupStack);
        }
        Group newGroup = new Group(parentGroup.getGroupId());
        // A null group counts as closed, so calls without a group never push a replacement onto a
        // non-empty stack.
        boolean isGroupClosed = true;

        if (group != null && (group.getIsActive())) {
            isGroupClosed = false;
        }
        if (!groupStack.isEmpty()) {
            if (group != null && !group.getGroupId().equals(groupStack.peek().getGroupId())) {
                // Stack.remove matches by equals, so the warning fires when no stacked group
                // equals the given one, and count is then left unchanged.
                if (groupStack.remove(group)) {
                    // The EventNumber of group has to be decrement since we need to consider only
                    // Active group
                    count -= group.getEventNumber();
                } else {
                    LOGGER.warn(LogHelper.GenerateLogMessage("Status", "NotFound",
                            "FunctionName", "resetSubGroup", "Item", "GroupIdWithsplitByHash", "GroupId",
                            group.getGroupId(), "splitByHash", splitByHash));
                }
                return groupStack.peek();
            }
            // The EventNumber of group has to be decrement since we need to consider only
            // Active group
            count -= (groupStack.pop()).getEventNumber();

            if (!isGroupClosed) {
                return validateAndPush(groupStack, newGroup);
            }
            return null;
        }
        return groupStack.push(newGroup);
    }

    /**
     * Only works after sub groups exist (sub-group constructor, validateSubGroups or a getGroup
     * call with a hash); otherwise the group is dropped with an error log.
     */
    public void addSubGroup(String splitByHash, Group group) {
        if (subGroups == null) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "addSubGroup",
                    "ProblematicFieldName", "subGroups"));
            return;

        }
        Stack<Group> groupStack = subGroups.get(splitByHash);
        if (groupStack == null) {
            groupStack = new Stack<Group>();
            subGroups.put(splitByHash, groupStack);
        }
        validateAndPush(groupStack, group);
    }

    /**
     * Caps a stack at DEFAULT_MAX_GROUPS_PER_SUBGROUP_LIMIT by clearing every group in it, not
     * just the oldest: with the default of 50, pushing onto a full stack of 50 leaves a stack of
     * one. The cleared groups' events are not subtracted from count.
     */
    private Group validateAndPush(Stack<Group> groupStack, Group newGroup) {
        if (groupStack.size() >= DEFAULT_MAX_GROUPS_PER_SUBGROUP_LIMIT) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "MaxLimitReached", "FunctionName",
                    "validateAndPush", "Item", "GroupCountPerSubGroup", "Value", groupStack.size()));
            groupStack.clear();
        }
        return groupStack.push(newGroup);
    }

    public Group getGroup(Map<String, String> event, Policy policy) {
        return this.getGroup(DecisionEngine.getSplitByHash(event, policy));
    }

    public Group getGroup(Map<String, String> event, String splitByFields) {
        return this.getGroup(DecisionEngine.getSplitByHash(splitByFields, event));
    }

    /**
     * A null hash selects the parent group. For a non-null hash the result is the top of its
     * stack, or a new group pushed onto a new or empty stack, so this path does not return null.
     * The chosen group is stamped with the hash, which the three-argument resetSubGroup later
     * reads back.
     */
    public Group getGroup(String splitByHash) {
        Group group = parentGroup;
        if (splitByHash != null) {
            validateSubGroups();
            if (!subGroups.containsKey(splitByHash)) {
                group = resetSubGroup(splitByHash, null);
            } else if (subGroups.get(splitByHash).size() > 0) {
                group = (subGroups.get(splitByHash)).peek();
            } else {
                // pushing a new group with the parent group id after validation
                group = validateAndPush(subGroups.get(splitByHash), new Group(parentGroup.getGroupId()));
            }
        }

        if (group != null) {
            group.setSplitByHash(splitByHash);
        }
        return group;
    }

    /**
     * Once sub groups exist only the stacks are searched and the parent is not checked; the first
     * match in map iteration order wins.
     */
    public Group getGroupByGroupId(String groupId) {
        if (subGroups != null) {
            for (Stack<Group> subGroup : subGroups.values()) {
                for (Group group : subGroup) {
                    if (group.getGroupId().equals(groupId)) {
                        return group;
                    }
                }
            }
        } else {
            if (groupId.equals(parentGroup.getGroupId())) {
                return parentGroup;
            }
        }
        return null;
    }

    /**
     * getGroup does not return null here, so the debug logging can read the group id without a
     * check.
     */
    public Group addEvent(String eventId, double eventTime, String splitByHash, boolean isLast) {
        Group group = this.getGroup(splitByHash);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "addEvent",
                            "GroupId", group.getGroupId(), "splitByHash", splitByHash));
        }
        addEvent(eventId, eventTime, isLast, group);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName", "addEvent",
                            "GroupId", group.getGroupId(), "splitByHash", splitByHash));
        }
        return group;
    }

    /**
     * eventTime keeps the largest time seen, not the latest arrival. firstEventTime is set
     * whenever count reaches 1, which also happens again after resets have brought count back to
     * 0.
     */
    public void addEvent(String eventId, double eventTime, boolean isLast, Group group) {
        group.addEvent(eventId, eventTime, isLast);
        if (eventTime > this.eventTime) {
            this.setEventTime(eventTime);
        }
        this.incrementCount(1);
        if (this.getCount() == 1) {
            // setting first event time
            this.setFirstEventTime(eventTime);
        }
    }

    /**
     * Double.parseDouble throws NullPointerException if "_time" is absent and
     * NumberFormatException if it is not numeric.
     */
    public Group addEvent(Map<String, String> event, Policy policy, boolean isLast) {

        return addEvent(event.get("event_id"),
                Double.parseDouble(event.get("_time")), DecisionEngine.getSplitByHash(event, policy),
                isLast);
    }

    /**
     * Changes only the group's own counter; this object's count is not adjusted.
     */
    public void decrementEventNumber(Group group) {
        if (group == null) {
            return;
        }
        group.decrementEventNumber();
    }

    /**
     * Sums groups across all stacks, so two keys with three stacked groups each give 6, not 2.
     */
    public int getSubGroupsSize() {
        int numSubGroups = 0;
        if (subGroups == null) {
            return numSubGroups;
        }
        for (Stack<Group> groupStack : subGroups.values()) {
            numSubGroups += groupStack != null ? groupStack.size() : 0;
        }
        return numSubGroups;
    }

    public Group addEvent(Map<String, String> event, String splitByFields, boolean isLast) {
        return addEvent(event.get("event_id"),
                Double.parseDouble(event.get("_time")),
                DecisionEngine.getSplitByHash(splitByFields, event), isLast);
    }

    public void validateSubGroups() {
        if (subGroups == null) {
            createSubGroups();
        }
    }

    /**
     * Drops inactive groups from every stack and removes keys whose stacks become empty; removing
     * entries inside forEach is allowed because the map is a concurrent view. count is not
     * adjusted for the groups removed here.
     */
    public void refreshSubGroups() {

        if (subGroups != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "refreshSubGroups"));
            }
            int oldSubgroupSize = subGroups.size();
            AtomicInteger allActiveGroupsSize = new AtomicInteger(0);
            subGroups.forEach((key, stack) -> {
                stack.removeIf(group -> !group.getIsActive());

                if (stack.size() > 0) {
                    allActiveGroupsSize.addAndGet(stack.size());
                } else {
                    subGroups.remove(key);
                }
            });

            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Completed", "FunctionName", "refreshSubGroups",
                    "PolicyId", this.getPolicyId(), "PolicyTitle", this.getPolicyTitle(),
                    "CurrentAllActiveGroupSize", allActiveGroupsSize.get(), "CurrentSubGroupSize", subGroups.size(),
                    "OldSubGroupSize", oldSubgroupSize));

        }

    }

    public double getEventTime() {
        return eventTime;
    }

    public void setEventTime(double eventTime) {
        this.eventTime = eventTime;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    private void incrementCount(int incrementBy) {
        this.count += incrementBy;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(Group parentGroup) {
        this.parentGroup = parentGroup;
    }

    public Map<String, Stack<Group>> getSubGroups() {
        return this.subGroups;
    }

    public void setFirstEventTime(double firstEventTime) {
        this.firstEventTime = firstEventTime;
    }

    public String getGroupTemplateId() {
        return groupTemplateId;
    }

    public void setGroupTemplateId(String groupTemplateId) {
        this.groupTemplateId = groupTemplateId;
    }

    /**
     * Clears events, times and all sub groups but keeps the policy and template ids. Sub groups
     * are recreated empty only when splitByFlag is true, and the object ends with a fresh parent
     * group.
     */
    public void reset(boolean splitByFlag) {
        this.parentGroup = null;
        this.count = 0;

        if (null != subGroups) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName",
                    "resettingSubGroup", "SubGroupSize", subGroups.size()));
            subGroups.clear();
        }
        this.subGroups = null;
        this.firstEventTime = 0;
        this.eventTime = 0;
        this.createGroup(splitByFlag);
        parentGroup = new Group();

    }

    /**
     * Includes every group with a stored previous event, active or not, keyed by group to that
     * event.
     */
    public Map<Group, Map<String, String>> getGroupsForPulseMessage() {
        Map<Group, Map<String, String>> map = new HashMap<>();
        if (null != this.parentGroup && null != this.parentGroup.getPreviousEvent()) {
            map.put(this.parentGroup, this.parentGroup.getPreviousEvent());
        }
        if (null != this.subGroups) {
            for (Stack<Group> groups : this.subGroups.values()) {
                for (Group group : groups) {
                    if (null != group && null != group.getPreviousEvent()) {
                        map.put(group, group.getPreviousEvent());
                    }
                }
            }
        }
        return map;
    }

    /**
     * This function returns groups that have crossed either the group existed
     * time or the group paused time. It will also check if the group is active
     * or not. If the group is inactive (meaning it was closed already) then we
     * will not include it.
     *
     */

    public Map<Group, Map<String, String>> getGroupsForTimeBasedProcessing(Policy policy) {
        Map<Group, Map<String, String>> map = new HashMap<>();
        if (policy == null) {
            LOGGER.warn(
                    LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "getGroupsForTimeBasedProcessing",
                            "Status", "Skipped", "ErrorMessage", "Policy is Null"));
            return map;
        }
        if (this.parentGroup != null && this.parentGroup.getPreviousEvent() != null && this.parentGroup.getIsActive()) {
            map.put(this.parentGroup, this.parentGroup.getPreviousEvent());

        }
        if (null != this.subGroups) {
            // The policy values are multiplied by 1000 to compare them in milliseconds against the
            // wall clock.
            Double groupExistedTime = (double) policy.getGroupExistedTime() * 1000.0;
            Double pausedTime = (double) policy.getPausedTime() * 1000.0;
            // The extra second lets a group qualify up to one second early: with an existed time
            // of 600 s and a first event at T, the group is picked once T + 600000 <= now + 1000.
            long expiryTime = System.currentTimeMillis() + 1000L;

            for (Stack<Group> groups : this.subGroups.values()) {
                if (groups != null && !groups.isEmpty()) {
                    // Only the top group of each stack is checked; older groups in the same stack
                    // are never selected here.
                    final Group group = groups.peek();
                    if (group != null && group.getIsActive()) {

                        // Integer.MAX_VALUE marks a disabled limit. The paused check runs only
                        // when the existed-time check does not select the group, so a group is
                        // added at most once.
                        if ((policy.getGroupExistedTime() != Integer.MAX_VALUE
                                && (group.getFirstEventTime() + groupExistedTime) <= expiryTime)) {
                            map.put(group, group.getPreviousEvent());

                        } else {
                            if (policy.getPausedTime() != Integer.MAX_VALUE
                                    && (group.getLastEventTime() + pausedTime) <= expiryTime) {
                                map.put(group, group.getPreviousEvent());
                            }
                        }
                    }

                }
            }

        }

        return map;
    }

    /**
     * The old map is cleared in place before being replaced, so any other holder of that map sees
     * it emptied.
     */
    public void setPreviousEvent(Map<String, String> previousEvent, Group group) {
        if (null == group) {
            return;
        }
        Map<String, String> prevEvent = group.getPreviousEvent();
        if (prevEvent != null) {
            prevEvent.clear();
        }
        group.setPreviousEvent(previousEvent);

    }

    public void resetSubGroup(Map<String, String> event, Policy policy) {
        String splitByHash = DecisionEngine.getSplitByHash(event, policy);
        resetSubGroupWithSplitByHash(splitByHash, null);

    }

    /**
     * Uses the hash stored on the group by getGroup rather than recomputing it from the event.
     */
    public void resetSubGroup(Map<String, String> event, Policy policy, Group group) {
        String splitByHash = group.getSplitByHash();
        resetSubGroupWithSplitByHash(splitByHash, group);

    }

    /**
     * A null hash means events went to the parent group, so the whole object is reset, keeping sub
     * groups enabled only if they existed before.
     */
    public void resetSubGroupWithSplitByHash(String splitByHash, Group group) {
        if (null != splitByHash) {
            resetSubGroup(splitByHash, group);
        } else {
            reset(null != subGroups);
        }

    }

    /**
     * Each entry pairs a split-by hash with a group; the parent group, if matched, has a null key.
     * A parent match also pulls in every sub group regardless of id, otherwise only sub groups
     * with an equal id are returned.
     */
    public List<Map.Entry<String, Group>> getGroupsToBreakById(String groupId) {
        List<Map.Entry<String, Group>> groups = new ArrayList<>();
        if (null == groupId) {
            return groups;
        }

        boolean addAllSubgroups = false;
        if (groupId.equals(parentGroup.getGroupId())) {
            groups.add(new AbstractMap.SimpleEntry<>(null, parentGroup));
            addAllSubgroups = true;
        }

        if (null != subGroups) {
            for (Map.Entry<String, Stack<Group>> groupStack : subGroups.entrySet()) {
                for (Group group : groupStack.getValue()) {
                    if (addAllSubgroups || group.getGroupId().equals(groupId)) {
                        groups.add(new AbstractMap.SimpleEntry<>(groupStack.getKey(), group));
                    }
                }
            }
        }

        return groups;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyTitle() {
        return policyTitle;
    }

    public void setPolicyTitle(String policyTitle) {
        this.policyTitle = policyTitle;
    }

}
