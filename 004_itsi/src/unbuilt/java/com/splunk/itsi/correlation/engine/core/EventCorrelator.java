package com.splunk.itsi.correlation.engine.core;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.akka.Utils;
import com.splunk.itsi.akka.actors.EventPusher;
import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.kvstore.KvStoreGroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.message.GroupEventInfo;
import com.splunk.itsi.correlation.engine.message.GroupSelection;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.message.EventPusherMessage;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.Group;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.objects.HecUtils;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.ActionItem;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.utils.PropertyLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

/**
 * This is top level actor class. It manages various event matcher actor for each policy and
 * scores incoming event with templates assigned to various groups. Also it tracks active groups
 * using scores to form seed group templates for respective policy.
 */
public class EventCorrelator extends UntypedActor {

    private static final int MIN_NUMBER_OF_EVENT_PUSHERS = PropertyLoader.getProperty("min_event_pusher_actors",
        1);
    
    private static final int MAX_NUMBER_OF_EVENT_PUSHERS = PropertyLoader.getProperty("max_event_pusher_actors",
        4);

    private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);

    private final MetaDataMessage metaData;

    private PolicyMessage         policyMessage;

    private KvStoreGroupTemplate  kvstore;

    private ActorRef              eventMatcherRouter;

    private static final int      MIN_NUMBER_OF_EVENT_MATCHERS = PropertyLoader.getProperty("min_event_matcher_actors", 10);

    private static final int      MAX_NUMBER_OF_EVENT_MATCHERS = PropertyLoader.getProperty("max_event_matcher_actors", 100);

    // This holds the set of seed groups to be matched for an event and is keyed on group template id
    private Map<String, GroupTemplate> seedGroupIdMap;

    // All the seedGroups retrieved initially from KV store.
    List<GroupTemplate>                seedGroupTemplates;

    // This holds the set of active groups to be matched for an event and is keyed on group template id
    private Map<String, GroupTemplate> activeGroupIdMap;

    // This is in memory group info
    private Map<String, GroupInfo>     groupIdGroupInfoMap;

    private Map<String, Double>        factorWeights;                                                                                

    private long                       groupSelectionCounter;                                                                        

    private ArrayList<String>          winningGroupIds;                                                                              

    private ActorRef                   acknowledgeRequester;                                                                         

    private ActorRef                   eventPusherRouter;

    // This base line template is used to compare with new active seed group
    private GroupTemplate              baseLineTemplate;

    private int                        activeGrouplevelThreshold = PropertyLoader.getProperty("realtime_active_group_threshold",
                                                                     3);

    // This is minimum number of event count belongs to level 3 seed template. It can be used as base line to promote other active groups.
    private long                       activeGroupBaseLineEventCount;

    // Event count of group having maximum events in active group set.
    private long                       maxActiveEventCount;

    // Pick and run event actions for the matched rules
    private CommonUtils.EventActionUtils eventActionUtils;

    /**
     * The metadata must contain connection settings. A missing map causes
     * IllegalArgumentException, and a bad URL for the action helper rethrows
     * MalformedURLException, so the actor fails at creation.
     */
    public EventCorrelator(MetaDataMessage metaData, PolicyMessage policyMessage,
            ArrayList<GroupTemplate> seedTemplates) throws MalformedURLException {
        if ((metaData == null) || (metaData.getData() == null)) {
            LOGGER.error("Required MetaDataMessage instance to initialized this policy executor");
            throw new IllegalArgumentException("Failed to initialized actor because of invalid meta data");
        }
        this.metaData = metaData;
        this.policyMessage = policyMessage;
        this.seedGroupTemplates = seedTemplates;

        Map<String,String> settings = metaData.getData();

        // Construct KV store handler using meta data
        try {
            kvstore = new KvStoreGroupTemplate(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("Failed to get http token handler because of invalid meta data");
        }

        // Construct ActionUtils handler using meta data
        try {
            eventActionUtils = new CommonUtils.EventActionUtils(settings.get("splunkduri"),
                                            settings.get("session_key"), settings.get("username"), settings.get("app"));
        } catch (MalformedURLException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        
    }

    /**
     * Internal akka actor method. Initialize this actor with expected entities
     */
    @Override
    public void preStart() throws Exception {

        LOGGER.debug("Setting up router with pool of actor");
        // Children are restarted on any Exception, at most 5 times per minute each, before the
        // supervisor gives up on them.
        SupervisorStrategy strategy = new OneForOneStrategy(5, Duration.create(1,
                TimeUnit.MINUTES), Collections.<Class<? extends Throwable>> singletonList(Exception.class));

        // A random suffix keeps router names unique when several correlators share one parent.
        eventMatcherRouter = Utils.createResizableRoundRobinRouter(MIN_NUMBER_OF_EVENT_MATCHERS,
                MAX_NUMBER_OF_EVENT_MATCHERS, "itsi_event_matcher_router-" + UUID.randomUUID().toString(), strategy,
                getContext(), Props.create(EventMatcher.class));

        eventPusherRouter = Utils.createResizableRoundRobinRouter(MIN_NUMBER_OF_EVENT_PUSHERS,
            MAX_NUMBER_OF_EVENT_PUSHERS, "itsi_event_pushers_router-" + UUID.randomUUID().toString(), strategy,
            getContext(), Props.create(EventPusher.class, metaData));

        groupIdGroupInfoMap = new HashMap<String, GroupInfo>();

        if (seedGroupTemplates != null) {
            LOGGER.info("Initializing EventCorrelator actor with {} seed groups", seedGroupTemplates.size());
            seedGroupIdMap = mapSeedIdToSeedTemplate(seedGroupTemplates);
        }
        else {
            LOGGER.info("There is no seeds group template available, hence it will generate active groups only for now");
            seedGroupIdMap = new HashMap<String, GroupTemplate>();
        }

        activeGroupIdMap = new HashMap<String, GroupTemplate>();
        maxActiveEventCount = 0;

        factorWeights = mapFactorToFactorWeight(policyMessage);

        // Baseline template is prime criteria for newly emerging active seed groups. We use it to compare the membership strength and event count 
        // in order to promote it to seed group.
        baseLineTemplate = getBaseLineSeedGroup();

        // The threshold is lowered to the baseline's level when that level is smaller. It is never
        // raised, so new templates get threshold min(configured, baseline level).
        if (null != baseLineTemplate && activeGrouplevelThreshold > baseLineTemplate.getLevel()) {
            // Update active group level to current seeds group level
            this.activeGrouplevelThreshold = baseLineTemplate.getLevel();
        }
        
        super.preStart();
    }

    /**
     * Utility method to map seed group id to seed group template. 
     * @param groupTemplates
     * @return
     */
    public HashMap<String, GroupTemplate> mapSeedIdToSeedTemplate(List<GroupTemplate> groupTemplates) {
        LOGGER.debug("Mapping seed group id to seed group template");
        HashMap<String, GroupTemplate> groupIdMap = new HashMap<String, GroupTemplate>();
        for (GroupTemplate group : groupTemplates) {
            if (group != null) {
                groupIdMap.put(group.get_key(), group);
            }
        }
        return groupIdMap;
    }

    /**
     * Utility method to create factor weights collection from policy
     * @param policyMessage
     * @return
     */
    private HashMap<String, Double> mapFactorToFactorWeight(PolicyMessage policyMessage) {
        HashMap<String, Double> factorWeights = new HashMap<String, Double>();
        boolean isDefault = true;
        // Policy factor weights replace the defaults completely. Factors missing from the policy
        // get no weight, and a later sensitivity lookup for them yields null.
        Policy policy = policyMessage.getData();
        if (policy != null && policy.getAce_factor_weights() != null) {
            isDefault = false;
        }
        if (isDefault) {
            for (String factor : SupportedFactors.names()) {
                // Each supported factor's default weight comes from a property named after the
                // factor, falling back to 0.5.
                double weight = PropertyLoader.getProperty(factor, 0.5);
                factorWeights.put(factor, weight);
            }
        }
        else {
            List<FactorWeight> policyFactorWeights = policy.getAce_factor_weights();
            for (FactorWeight factorWeight : policyFactorWeights) {
                factorWeights.put(factorWeight.getFactorName(), factorWeight.getFactorWeight());
            }
        }

        return factorWeights;
    }

    public static Props props(final MetaDataMessage metaData, final PolicyMessage defaultPolicy,
            final ArrayList<GroupTemplate> seedTemplates) {

        return Props.create(new Creator<EventCorrelator>() {

            private static final long serialVersionUID = 1L;

            @Override
            public EventCorrelator create() throws MalformedURLException {

                return new EventCorrelator(metaData, defaultPolicy, seedTemplates);
            }
        });
    }

    /**
     * Sends a message marking the end of scoring group selection for this event
     * to {@code acknowledgeRequester}
     */
    private void sendDoneMessage() {
        acknowledgeRequester.tell("Done", getSelf());
    }

    @Override
    public void onReceive(Object message) throws Exception {

        if (message instanceof EventInfo) {
            handleEventMetaData((EventInfo) message);
        }
        else if (message instanceof GroupSelection) {
            // Counts down the scoring replies owed for the current event; it was set in
            // handleEventMetaData to the number of seed plus active templates, one reply per
            // template sent to the matcher router.
            groupSelectionCounter--;
            handleGroupSelection((GroupSelection) message);

            // Send a done message once we detect completion of event scoring by
            // all the groups
            if (groupSelectionCounter < 1) {
                sendDoneMessage();
            }
        }
        else if (message instanceof PolicyMessage && null != ((PolicyMessage) message).getData()) {
            handlePolicyMessage((PolicyMessage) message);
        }else if (message instanceof PulseMessage){
            handlePulseMessage();
        } else {
            LOGGER.warning("Invalid message received by policy executor= {}", message);
            unhandled(message);
        }
    }

    /**
     * Handles incoming pulse message message and take relevant action based on policy.
     * @throws Exception In case of failure
     */
    private void handlePulseMessage() throws Exception {
        if(null == groupIdGroupInfoMap){
            return;
        }

        // Iterate all groups present in this policy
        for (Entry<String, GroupInfo> entry : groupIdGroupInfoMap.entrySet()) {
            String groupId = entry.getKey();
            GroupInfo groupInfo = entry.getValue();
            // Groups with no events are skipped, because there is no previous event to
            // re-evaluate.
            if (groupInfo.getCount() <= 0) {

                LOGGER.debug("No event in group={} in policy={} so skipping pulse message", groupId,
                        policyMessage.getData().getTitle());
            }
            else {
                Map<Group, Map<String, String>> groups = groupInfo.getGroupsForPulseMessage();

                // Iterate all sub groups generated through split by feature, simply skip other group based on split by condition 
                for(Entry<Group,Map<String,String>> groupLastEvent : groups.entrySet()){
                    Group group = groupLastEvent.getKey();
                    Map<String, String> event = groupLastEvent.getValue();
                    if(null == event){
                        LOGGER.debug("Could not get previous event from group={} for policy={}, hence dropping pulseMessage",
                            group.getGroupId(), policyMessage.getData().getTitle());
                        continue;
                    }

                    // Refresh _time field to the current time
                    event.put("_time", String.valueOf((System.currentTimeMillis() / 1000)));

                    LOGGER.debug("Processing pulse signal for group={} of policy={}", group.getGroupId(),policyMessage.getData().getTitle());

                    processPulseMessage(event, policyMessage.getData(),group, groupInfo);
                }
            }
        }
    }

    /**
     * Internal method to process pulse event
     * @param event pulse event
     * @param policy current policy version
     * @param group reference for group for pulse message
     * @param groupInfo reference for subgroup information 
     * @throws Exception In case of failure
     */
    private void processPulseMessage(Map<String, String> event, Policy policy,Group group,GroupInfo groupInfo) throws Exception {

        boolean isBreakingCriteria = DecisionEngine.isAceMatchesBreakingCriteria(event, policy, group,true);
        Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(event, policy, group,true);
        // A closing event is sent only when the group has at least one event. Actions run before
        // the reset, so they still see the old group.
        if (isBreakingCriteria && group.getEventNumber() > 0) {
            LOGGER.debug("Sending group closing event for group={}...", group.getGroupId());
            indexEventToGroup(group, event, true, true, getGroupDetails(group.getGroupId()));
        }

        // Run actions if any
        if (null != actions) {
            // The actor thread blocks for the configured delay, 1000 ms by default, before running
            // actions. Other messages wait during this time.
            Thread.sleep(PropertyLoader.getProperty("action_execution_delay", 1000));
            for (Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action,group,event);
            }
        }

        // Policy's closingCriteria is met it will reset current group.
        if (isBreakingCriteria) {
            LOGGER.info("Policy={} has met breaking criteria, resetting group={} too",policy.getTitle(),group.getGroupId());
            groupInfo.resetSubGroup(event, policy);
        }
    }

    /**
     * Internal method to handle policy updates.
     * @param policyMessage incoming policy message
     */
    private void handlePolicyMessage(PolicyMessage policyMessage) {
        // Check if group information is changed or not, if changed it resets all current groups
        if (isGroupInformationChanged(this.policyMessage, policyMessage)) {
            LOGGER.info("Group information has changed, hence resetting groups");

            forceResetAllGroups(policyMessage.getData());
        }
        // The new policy is stored after the comparison, because the comparison needs the old one.
        this.policyMessage = policyMessage;
    }

    /**
     * Internal method to identify group info change among changed among deleted or updated policies
     * @param oldPolicyMessage current active policy message 
     * @param newPolicyMessage incoming policy message
     * @return true if there is group information change, false otherwise
     */
    private boolean isGroupInformationChanged(PolicyMessage oldPolicyMessage, PolicyMessage newPolicyMessage) {
        if (null == oldPolicyMessage || null == newPolicyMessage) {
            LOGGER.debug("Old policy or new policy message is null, so can't check group state");
            return false;
        }

        // If it is deleted policy we don't have requirement to acknowledge change in group.
        if (newPolicyMessage.getPolicyState() == PolicyState.DELETED) {
            LOGGER.debug("Policy state is deleted hence group information check is not performed");
            return false;
        }

        Policy oldPolicy = oldPolicyMessage.getData();
        Policy newPolicy = newPolicyMessage.getData();
        if (null == oldPolicy || null == newPolicy) {
            LOGGER.debug("Old policy or new policy is null, so can't check group state");
            return false;
        }

        if (oldPolicy.getAce_group_title() != null && !oldPolicy.getAce_group_title().equals(newPolicy.getAce_group_title())) {
            return true;
        }

        if (oldPolicy.getAce_group_description() != null && !oldPolicy.getAce_group_description().equals(newPolicy.getAce_group_description())) {
            return true;
        }

        if (oldPolicy.getAce_group_severity() != null && !oldPolicy.getAce_group_severity().equals(newPolicy.getAce_group_severity())) {
            return true;
        }

        if (oldPolicy.getAce_group_assignee() != null && !oldPolicy.getAce_group_assignee().equals(newPolicy.getAce_group_assignee())) {
            return true;
        }

        if (oldPolicy.getAce_group_status() != null && !oldPolicy.getAce_group_status().equals(newPolicy.getAce_group_status())) {
            return true;
        }

        return false;
    }

    /**
     * Internal method to reset all existing group
     * @param policy current active policy
     */
    private void forceResetAllGroups(Policy policy) {
        if(null == groupIdGroupInfoMap){
            return;
        }
        String isSplitBy = policy.getAce_split_by_field();
        boolean splitByFlag = isSplitBy != null&&(!isSplitBy.isEmpty());
        for(Entry<String, GroupInfo> entry: groupIdGroupInfoMap.entrySet()){
            GroupInfo groupInfo = entry.getValue(); 
            groupInfo.reset(splitByFlag);
        }
        
    }

    /**
     * Internal method which handles incoming event
     * @param eventInfo
     */
    private void handleEventMetaData(EventInfo eventInfo) throws Exception {
        Map<String, String> event = eventInfo.convertToMap();
        String breakGroupEvent = event.get("break_group_flag");
        
        // The flag value must be present. If an event has no break_group_flag, the get returns
        // null and this line throws.
        if (breakGroupEvent.equals("true")) {
            handleBreakGroupEvent(event);
        } else {
            // Initialize the ArrayList and counter for every new event
            winningGroupIds = new ArrayList<String>();
            acknowledgeRequester = getSender();
            // The counter is set before handleEvent sends the event out, so replies that come back
            // cannot find a stale count. Winners and the requester are reset here too, so each
            // event is tracked on its own.
            groupSelectionCounter = seedGroupIdMap.size() + activeGroupIdMap.size();

            handleEvent(eventInfo);
            
            validateGroupTemplateLifeSpan();
        }
    }
    
    private void handleBreakGroupEvent(Map<String, String> event) throws Exception {
        String groupId = event.get("itsi_group_id");
        GroupInfo groupInfo = groupIdGroupInfoMap.get(groupId);
        // A manual break finds the groups by the itsi_group_id in the event. Each matching
        // sub-group is indexed with a closing event and then reset.
        Map<String, Group> groups = groupInfo != null ? groupInfo.getGroupsToBreakById(groupId) : null;
        if (groups == null || groups.size() == 0) {
            LOGGER.info("Could not find group with id={}, Hence dropping the event", groupId);
            return;
        }
        for (Entry<String, Group> entry : groups.entrySet()) {
            indexEventToGroup(entry.getValue(), event, false, true, getGroupDetails(groupId));
            LOGGER.debug("Successfully pushed event {}. Broke group from manual break group event.", event.get("event_id"));
            groupInfo.resetSubGroupWithSplitByHash(entry.getKey());
        }
        
    }

    /**
     * @param eventInfo
     * @throws Exception
     */
    private void handleEvent(EventInfo eventInfo) throws Exception {
        // With no seed or active groups, create a new active group for the event without scoring
        if (((seedGroupIdMap == null) || (seedGroupIdMap.size() == 0)) && activeGroupIdMap.isEmpty()) {
            LOGGER.debug("No existing groups. Creating a new group for event {}", eventInfo.getEventId());
            GroupTemplate newGroupTemplate = createNewActiveGroup(eventInfo);
            handleGroupCreation(eventInfo, newGroupTemplate.get_key(), null);
            LOGGER.info("Since this is first event with new active group, we do not run event matcher for this");
            sendDoneMessage();
        }
        else {
            // Otherwise, send the received event to all groups for scoring
            LOGGER.debug("Send event id {} to a total of {} event matcher for scoring", eventInfo.getEventId(),
                    groupSelectionCounter);

            LOGGER.debug("Sending event to {} seed group event matcher", seedGroupIdMap.size());
            for (GroupTemplate seedGroup : seedGroupIdMap.values()) {
                eventMatcherRouter.tell(new GroupEventInfo(seedGroup, eventInfo, true), getSelf());
            }

            LOGGER.debug("Sending event to {} active group event matcher", activeGroupIdMap.size());
            for (GroupTemplate activeGroup : activeGroupIdMap.values()) {
                eventMatcherRouter.tell(new GroupEventInfo(activeGroup, eventInfo, false), getSelf());
            }
        }
    }

    private boolean isSplitBy(){
        return  null != policyMessage && null != policyMessage.getData() &&
                null != policyMessage.getData().getAce_split_by_field() &&
                !policyMessage.getData().getAce_split_by_field().isEmpty();
    }

    /**
     * Internal method to create group info
     * @return
     */
    private GroupInfo createGroupInfo() {

        if (isSplitBy()) {
            LOGGER.debug("[Splitby] Creating groupInfo with SplitBy={}", policyMessage.getData().getAce_split_by_field());
            return new GroupInfo(true);
        }
        else {
            return new GroupInfo();
        }
    }

    public void handleGroupCreation(EventInfo eventInfo, String templateId, GroupInfo groupInfo) throws Exception {
        if (null == policyMessage.getData()) {
            LOGGER.error("Default policy is null, hence can't push the event");
            return;
        }
        Policy policy = policyMessage.getData();

        Group group = null;
        // Check breaking group criteria
        if (null == groupInfo) {
            groupInfo = createGroupInfo();
            groupIdGroupInfoMap.put(templateId, groupInfo);
        }
        else {
            // If isSplitBy, check each sub group breaking criteria matches, if it matches send dummy closing event based on sub group id 
            if (isSplitBy() && groupInfo.getSubGroups() != null) {
                for (Entry<String, Group> subGroupEntry : groupInfo.getSubGroups().entrySet()) {
                    if(DecisionEngine.isAceMatchesBreakingCriteria(eventInfo.convertToMap(), policy, subGroupEntry.getValue(), false)){
                        LOGGER.info("Breaking criteria is being met for template id={},sub group key={}, group id={}", templateId,
                            subGroupEntry.getKey(), (subGroupEntry.getValue() != null) ? subGroupEntry.getValue().getGroupId() : "null");
                        sendDummyClosingEvent(subGroupEntry.getValue(), templateId);
                        groupInfo.resetSubGroupWithSplitByHash(subGroupEntry.getKey());
                    }
                }

            }

            // If splitBy breaking criteria does not met, check parent group breaking criteria, if met send closing event, reset group info
            if (groupInfo.getParentGroup() != null
                    && DecisionEngine.isAceMatchesBreakingCriteria(eventInfo.convertToMap(), policy, groupInfo.getParentGroup(), false)) {
                LOGGER.info("Breaking criteria is being met for template id={}, group id={}", templateId, groupInfo
                    .getParentGroup().getGroupId());
                sendDummyClosingEvent(groupInfo.getParentGroup(), templateId);
                groupInfo.reset(isSplitBy());
            }
        }
        // The event is added after any reset, so it opens the new group instead of joining the
        // closed one.
        group = groupInfo.addEvent(eventInfo.convertToMap(), policy.getAce_split_by_field(), false);
        indexEventToGroup(group, eventInfo.convertToMap(), false, false, getGroupDetails(templateId));

        // Evaluate policy response action and time based rules
        evaluatePolicyAction(eventInfo, group, policy);

        // Update previous event reference for re-evaluation at pulse message
        if (DecisionEngine.isPolicyTimeBased(policy)) {
            LOGGER.debug("Storing reference of old event for policy={} because it is time based policy...", policyMessage
                .getData().getTitle());
            groupInfo.setPreviousEvent(new HashMap<String, String>(eventInfo.convertToMap()), group);
        }
    }

    /**
     * Map original event with event action
     * @param eventInfo
     * @param group
     * @param policy
     * @throws Exception
     */
    private void evaluatePolicyAction(EventInfo eventInfo, Group group, Policy policy) throws Exception {
        Map<String, ArrayList<ActionItem>> actions = DecisionEngine.isRulesMet(eventInfo.convertToMap(), policy, group, false);

        if (null != actions) {
            // Delay running actions by the configured delay
            Thread.sleep(PropertyLoader.getProperty("action_execution_delay", 1000));
            for (Entry<String, ArrayList<ActionItem>> action : actions.entrySet()) {
                runAction(action,group,eventInfo.convertToMap());
            }
        }
    }

    /**
     * Internal method to execute various types of actions
     * @param action action type and its list of action items
     * @param group reference for group
     * @param event involved event
     */
    private void runAction(Map.Entry<String, ArrayList<ActionItem>> action,Group group, Map<String,String> event){
        // Action failures are logged and swallowed, so one failing action type does not stop the
        // rest or fail the event. Unknown types count as failures.
        try{
            String type = action.getKey();
            ArrayList<ActionItem> actionItems = action.getValue();
            boolean isSuccess = false;

            if ("notable_event_change".equalsIgnoreCase(type)) {
                isSuccess = eventActionUtils.batchNotableEventChangeAction(actionItems, event, group);
            } else if (("notable_event_comment".equalsIgnoreCase(type))) {
                isSuccess = eventActionUtils.batchNotableEventCommentAction(actionItems, event, group);
            } else if (("notable_event_execute_action".equalsIgnoreCase(type))) {
                isSuccess = eventActionUtils.batchNotableEventExecuteAction(actionItems, event, group);
            }

            if (isSuccess) {
                LOGGER.info("Successfully ran actions of type={}", type);
            } else {
                LOGGER.error("Failed to complete actions of type={}", type);
            }

        }catch(Exception e){
            LOGGER.error(e.getMessage(),e);
        }
    }
    
    private Map<String, String> getGroupDetails(String groupId) {
        // Templates are looked up in seed templates first, then active. An unknown id gives an
        // empty map, and the pushed event then gets null category and text values.
        Map<String, String> groupDetails = new HashMap<String, String>();  
        GroupTemplate groupTemplate = null;
        if (seedGroupIdMap.containsKey(groupId)) {
            groupTemplate = seedGroupIdMap.get(groupId);
        } else if (activeGroupIdMap.containsKey(groupId)) {
            groupTemplate = activeGroupIdMap.get(groupId);
        }

        if (groupTemplate != null) {
            for (final Factor factor : groupTemplate.getFactors()) {
                if (factor.getFactorName().equals(SupportedFactors.ATTRIBUTE.toString())) {
                    groupDetails.put("itsi_group_ace_category_values", factor.constructMetaDataString());
                } else if (factor.getFactorName().equals(SupportedFactors.TEXT.toString())) {
                    groupDetails.put("itsi_group_ace_text_values", factor.constructMetaDataString());
                }
            }
        }
        
        return groupDetails;
    }

    /**
     * Internal method which handles incoming acknowledgement message from event matcher task.
     * @param groupSelection incoming group selection
     * @throws Exception In case of failure
     */
    private void handleGroupSelection(GroupSelection groupSelection) throws Exception {

        LOGGER.debug("Received acknowledge from event matcher for group {}", groupSelection.getTemplateId());
        if (groupSelection.isWinner()) {

            winningGroupIds.add(groupSelection.getTemplateId());
        }

        if (groupSelectionCounter < 1) {
            LOGGER.debug("Finished scoring event {} with all groups", groupSelection.getEventInfo().getEventId());
            if (winningGroupIds.size() > 0) {
                LOGGER.debug("Number of winning groups {}", winningGroupIds.size());
                processWinningGroups(winningGroupIds, groupSelection.getEventInfo());
            }
            else {

                LOGGER.debug("No winning group for event: {}", groupSelection.getEventInfo().getEventId());
                GroupTemplate newGroupTemplate = createNewActiveGroup(groupSelection.getEventInfo());
                handleGroupCreation(groupSelection.getEventInfo(), newGroupTemplate.get_key(), null);
            }
        }
    }

    /**
     * Every insert into the active map also raises the tracked maximum, so strength ratios stay at
     * or below 1 after the insert.
     */
    private void putAndUpdateMaxCount(GroupTemplate activeGroupTemplate){
        if(null == activeGroupTemplate){
            return;
        }

        activeGroupIdMap.put(activeGroupTemplate.get_key(), activeGroupTemplate);
        updateMaxActiveEventCount(activeGroupTemplate);

    }

    private void updateMaxActiveEventCount(GroupTemplate activeGroupTemplate){
        if (null != activeGroupTemplate && maxActiveEventCount < activeGroupTemplate.getEventCount()) {
            maxActiveEventCount = activeGroupTemplate.getEventCount();
        }
    }

    /**
     * Creates new active group candidate for incoming event which does not match with any existing seed or active group templates.
     * @param eventInfo incoming event info
     * @return newly created active group candidate template
     * @throws IllegalActorStateException if the event info is null
     */
    private GroupTemplate createNewActiveGroup(EventInfo eventInfo) {
        if (null == eventInfo) {
            LOGGER.error("Invalid event info={}",eventInfo);
            throw new IllegalActorStateException("Invalid eventInfo found");
        }
        
        GroupTemplate newGroupTemplate = createNewActiveGroupTemplate(eventInfo);
        LOGGER.info("Creating a new group template {} for event id {} as its first member", newGroupTemplate.get_key(),
                eventInfo.getEventId());

        // Move it to active group using default membership values.
        putAndUpdateMaxCount(newGroupTemplate);

        return newGroupTemplate;
    }

    /**
     * Process winning group list obtained from event scoring with all group task actors.
     * 1) Make any active group to seed group if there survival through certain time and event count based on base line seed group values.
     * 2) Prepare group status updation event with metadata form the current event to seed groups, in the process update modification time.
     * 3) Prepare group status creation event with metadata from current event to active groups, with new metadata and increase seed life span by updating modification time.
     * @param winningGroupIds matched group list
     * @param eventInfo original event
     */
    private void processWinningGroups(List<String> winningGroupIds, EventInfo eventInfo) throws Exception {

        // When any seed template won, only the winning seeds are kept and the winning active
        // templates are dropped. Active winners are processed only when no seed template won.
        winningGroupIds = filterActiveGroups(winningGroupIds);

        for (String templateId : winningGroupIds) {

            if (activeGroupIdMap.get(templateId) != null) {
                LOGGER.info("The event {} belongs to active group {}", eventInfo.getEventId(), templateId);
                GroupTemplate activeGroup = activeGroupIdMap.get(templateId);
                activeGroup.updateModTime();
                activeGroup.incrementEventCount();
                // Strength is this group's count relative to the largest count seen among active
                // templates. For example, 6 events with a maximum of 8 gives 0.75. The value can
                // go above 1.0 before updateMaxActiveEventCount raises the maximum. The maximum is
                // at least 1 here, because every new template starts with one event.
                activeGroup.setMembershipStrength((double) activeGroup.getEventCount() / maxActiveEventCount);

                // Merge incoming event factor metadata with group factor metadata
                if(activeGroup.getFactors().size() > activeGroup.getThreshold()){
                    ArrayList<Factor> updateGroupMetadata = updateGroupMetadata(activeGroup, eventInfo.getFactorMetaData());
                    activeGroup.setFactor(updateGroupMetadata);
                    updateMaxActiveEventCount(activeGroup);
                }

                // Promotion moves the template from the active map to the seed map and sets it to
                // level 3. The maximum count is then rebuilt from the remaining active templates,
                // and the template is persisted to the KV store.
                if (activeGroup.getFactors().size() <= activeGroup.getThreshold() && checkActiveGroupPromotion(activeGroup)) {

                    LOGGER.info("Promoting active group {} to seed group", activeGroup.get_key());
                    activeGroup.setLevel(3);
                    seedGroupIdMap.put(activeGroup.get_key(), activeGroup);
                    activeGroupIdMap.remove(activeGroup.get_key());
                    // The promoted group may have held the maximum, so the maximum is recomputed
                    // instead of kept.
                    resetMaxCount();
                    kvstore.storeGroupTemplate(activeGroup);
                } else {
                    updateMaxActiveEventCount(activeGroup);
                }
            }
            else {
                // seed group - update modification time
                LOGGER.info("The event {} belongs to seed group {}", eventInfo.getEventId(), templateId);
                GroupTemplate groupTemplate = seedGroupIdMap.get(templateId);
                groupTemplate.updateModTime();
            }

            LOGGER.info("Indexing event {} to group {}", eventInfo.getEventId(), templateId);
            GroupInfo groupInfo = groupIdGroupInfoMap.get(templateId);
            // The group info looked up here may be null for a seed template that has no in-memory
            // info yet. handleGroupCreation then creates and registers one.
            handleGroupCreation(eventInfo, templateId, groupInfo);
        }
    }

    /**
     * Resets max count and reassign again
     */
    private void resetMaxCount(){
        maxActiveEventCount = 0;
        for(GroupTemplate groupTemplate : activeGroupIdMap.values()){
            updateMaxActiveEventCount(groupTemplate);
        }
    }

    /**
     * Internal method to filter any active group templates if exists in winning group collection
     * @param winningGroupIds all winning groups
     * @return purified seed group list
     */
    private List<String> filterActiveGroups(List<String> winningGroupIds) {
        if (null == winningGroupIds) {
            return null;
        }

        boolean isSeedGroup = false;
        List<String> winningSeedGroups = new ArrayList<String>();
        for (String id : winningGroupIds) {
            if (seedGroupIdMap.containsKey(id)) {
                isSeedGroup = true;
                winningSeedGroups.add(id);
            }

        }
        if (!isSeedGroup) {
            return winningGroupIds;
        }
        else {
            return winningSeedGroups;
        }
    }

    /**
     * Internal method to validate if active group qualifies to promote to seed group. 
     * This method checks base line seed group membership strength and event count, 
     * and compare against currently submitted active group.
     * @param activeGroup An active group
     * @return true if it qualifies, false otherwise.
     */
    private boolean checkActiveGroupPromotion(GroupTemplate activeGroup) {
        GroupTemplate existingLevelThreeTemplate = baseLineTemplate;
        if (null == activeGroup || null == existingLevelThreeTemplate) {
            return false;
        }
        else {
            // The expression reads baseLineTemplate, so without a baseline no active group is
            // promoted. If no seed templates were present at preStart, the baseline is null.
            return (activeGroup.getMembershipStrength() >= existingLevelThreeTemplate.getMembershipStrength() && activeGroup.getEventCount() >= activeGroupBaseLineEventCount);

        }
    }

    /**
     * Gets the in memory seed group used as base line to promote active groups, preferring the active group
     * threshold level, and sets the base line event count to the minimum event count at its level.
     * @return seed group 
     */
    private GroupTemplate getBaseLineSeedGroup() {
        if ((seedGroupIdMap == null || seedGroupIdMap.size() == 0)) {
            return null;
        }
        else {
            // This orders templates by level, highest first. Within a level it orders by
            // membership strength, lowest first. When strength ties, it orders by event count,
            // highest first.
            PriorityQueue<GroupTemplate> priorityTemplates = new PriorityQueue<GroupTemplate>(11, new Comparator<GroupTemplate>() {
                @Override
                public int compare(GroupTemplate o1, GroupTemplate o2) {
                    if (Integer.compare(o2.getLevel(), o1.getLevel()) == 0) {

                        if (Double.compare(o2.getMembershipStrength(), o1.getMembershipStrength()) == 0) {
                            return Long.compare(o2.getEventCount(), o1.getEventCount());

                        }
                        else {
                            return Double.compare(o1.getMembershipStrength(), o2.getMembershipStrength());
                        }

                    }
                    else {
                        return Integer.compare(o2.getLevel(), o1.getLevel());
                    }
                }

            });
            for (GroupTemplate groupTemplate : seedGroupIdMap.values()) {
                priorityTemplates.add(groupTemplate);
            }

            GroupTemplate template = priorityTemplates.peek();

            // Move forward to group having active grouping threshold level
            while (null != priorityTemplates.peek() && priorityTemplates.peek().getLevel() > activeGrouplevelThreshold) {
                template = priorityTemplates.poll();
            }

            // Choose seed group equal to active grouping threshold level, otherwise choose seed group higher level
            GroupTemplate baselLineTemp = ((priorityTemplates.peek() != null) && (priorityTemplates.peek().getLevel() == activeGrouplevelThreshold)) ? priorityTemplates
                .peek() : template;

            // If the fallback came from the skip loop, it was already polled. In that case only
            // the templates still queued at its level are included in the minimum.
            long minEventCount = (null != baselLineTemp) ? baselLineTemp.getEventCount() : 0;

            // Get base line count of minimum event count of same level seed groups.
            while (null != priorityTemplates.peek() && priorityTemplates.peek().getLevel() == baselLineTemp.getLevel()) {
                template = priorityTemplates.poll();
                if (minEventCount > template.getEventCount()) {
                    minEventCount = template.getEventCount();
                }
            }

            activeGroupBaseLineEventCount = minEventCount;
            LOGGER.info("BaseLine template to compare active groups, level={}, membership_strength={}",
                baselLineTemp.getLevel(), baselLineTemp.getMembershipStrength());
            return baselLineTemp;
        }
    }

    /**
     * Go through each event factors and prepare group template for an active group
     * 
     * @param eventInfo the event
     * @return
     */

    private GroupTemplate createNewActiveGroupTemplate(EventInfo eventInfo) {

        // New active templates get a random UUID key. They start with one event and the current
        // active-level threshold.
        GroupTemplate groupTemplate = new GroupTemplate(UUID.randomUUID().toString());

        HashMap<String, MetaData> eventFactorMetadata = eventInfo.getFactorMetaData();

        for (Entry<String, MetaData> factorValues : eventFactorMetadata.entrySet()) {

            MetaData eventMetadata = eventInfo.getFactorMetaData(factorValues.getKey());
            // Only TEXT and ATTRIBUTE metadata become factors. Other factor kinds on the event are
            // ignored.
            if (factorValues.getKey().equals(SupportedFactors.TEXT.toString()) && (eventMetadata != null)) {

                Factor factor = createTextFactorTemplate((TextMetaData) eventMetadata);
                groupTemplate.addFactor(factor);

            }
            if (factorValues.getKey().equals(SupportedFactors.ATTRIBUTE.toString()) && (eventMetadata != null)) {

                Factor factor = createAttributeFactorTemplate((AttributeMetaData) eventMetadata);
                groupTemplate.addFactor(factor);
            }
        }

        groupTemplate.setThreshold(activeGrouplevelThreshold);
        groupTemplate.incrementEventCount();
        return groupTemplate;

    }

    private String getMetaData(Entry<String, String> eventEntry) {

        String key = eventEntry.getKey();
        String value = eventEntry.getValue();
        return key + "=" + value;

    }

    /**
     * Creates text factor template using current text metadata
     * 
     * @param eventTextMetadata Text meta data
     * @return factor
     */
    private Factor createTextFactorTemplate(TextMetaData eventTextMetadata) {

        Factor factor = new Factor();
        factor.setFactorName(SupportedFactors.TEXT.toString());
        factor.setSensitivity(factorWeights.get(SupportedFactors.TEXT.toString()));
        HashMap<String, String> eventTextValues = eventTextMetadata.getMetaData();

        for (Entry<String, String> eventText : eventTextValues.entrySet()) {

            factor.addMetaData(getMetaData(eventText));

        }

        return factor;
    }

    /**
     * Creates attribute factor template using current attribute metadata
     * 
     * @param eventAttributeMetadata
     * @return factor
     */
    private Factor createAttributeFactorTemplate(AttributeMetaData eventAttributeMetadata) {
        Factor factor = new Factor();
        factor.setFactorName(SupportedFactors.ATTRIBUTE.toString());
        factor.setSensitivity(factorWeights.get(SupportedFactors.ATTRIBUTE.toString()));
        HashMap<String, String> eventAttributeValues = eventAttributeMetadata.getMetaData();
        for (Entry<String, String> eventAttribute : eventAttributeValues.entrySet()) {
            factor.addMetaData(getMetaData(eventAttribute));

        }
        return factor;
    }

    /**
     * Merge event factor metadata with existing group factor metadata
     * 
     * @param activeGroupTemplate
     * @param eventMetaData
     * @return factors
     */
    private ArrayList<Factor> updateGroupMetadata(GroupTemplate activeGroupTemplate, HashMap<String, MetaData> eventMetaData) {
        ArrayList<Factor> updatedGroupFactors = new ArrayList<Factor>();

        for (Factor groupFactor : activeGroupTemplate.getFactors()) {
            String factorName = groupFactor.getFactorName();
            Factor newFactor = mergeFactorMetaData(factorName, groupFactor.getMetaData(), eventMetaData.get(factorName));
            updatedGroupFactors.add(newFactor);
        }
        return updatedGroupFactors;
    }

    /**
     * Internal method to merge common factor meta data
     * @param factorName name of the factor
     * @param groupFactorMetadata group factor metadata
     * @param eventFactorMetadata incoming event factor metadata
     * @return factor having metadata which it has common
     */
    private Factor mergeFactorMetaData(String factorName, ArrayList<String> groupFactorMetadata,
                    MetaData eventFactorMetadata) {

        Factor updateFactor = new Factor();
        updateFactor.setFactorName(factorName);
        ArrayList<String> commonMetadata = null;

        updateFactor.setSensitivity(factorWeights.get(factorName));
        // If the event has no metadata for this factor, the group's list is kept unchanged. Factor
        // names other than TEXT and ATTRIBUTE end up with null metadata when the event does have
        // that factor.
        if (eventFactorMetadata == null) {
            commonMetadata = groupFactorMetadata;
        } else if (factorName.equals(SupportedFactors.TEXT.toString())) {
            TextMetaData eventTextMetadata = (TextMetaData) eventFactorMetadata;
            commonMetadata = mergeTextFactorMetaData(groupFactorMetadata, eventTextMetadata);
        } else if (factorName.equals(SupportedFactors.ATTRIBUTE.toString())) {
            AttributeMetaData attributeMetaData = (AttributeMetaData) eventFactorMetadata;
            commonMetadata = mergeAttributeFactorMetaData(groupFactorMetadata, attributeMetaData);
        }

        updateFactor.setMetaData(commonMetadata);

        return updateFactor;

    }

    /**
     * Combines text factor meta data
     * @param groupFactorMetadata group factor metadata
     * @param eventTextMetadata incoming event text factor metadata
     * @return
     */
    private ArrayList<String> mergeTextFactorMetaData(ArrayList<String> groupFactorMetadata, TextMetaData eventTextMetadata) {
        Map<String, String> eventTexts = eventTextMetadata.getMetaData();
        return mergeFactorMetadata(groupFactorMetadata, eventTexts);
    }

    /**
     * Combines attribute factor metadata
     * @param groupFactorMetadata group factor metadata
     * @param eventAttributeMetaData incoming attribute metadata
     * @return
     */
    private ArrayList<String> mergeAttributeFactorMetaData(ArrayList<String> groupFactorMetadata,
            AttributeMetaData eventAttributeMetaData) {
        Map<String, String> eventAttributes = eventAttributeMetaData.getMetaData();
        ArrayList<String> commonMetadata = mergeFactorMetadata(groupFactorMetadata, eventAttributes);
        return commonMetadata;
    }

    /**
     * Merge attribute and text factor data
     * @param groupFactorMetadata group factor metadata
     * @param eventMetadata incoming event factor metadata
     * @return
     */
    private ArrayList<String> mergeFactorMetadata(ArrayList<String> groupFactorMetadata, Map<String,String> eventMetadata) {
        ArrayList<String> commonMetadata = new ArrayList<String>();
        for (String keyValue : groupFactorMetadata) {
            // The split limit of 2 keeps any further '=' inside the value. For example, "a=b=c"
            // becomes key "a" and value "b=c".
            String[] tokens = keyValue.trim().split("=", 2);

            if ((tokens != null) && (tokens.length >= 2)) {
                String key = tokens[0];
                String value = tokens[1];
                // A pair is kept only when the event has the same key. An empty value on either
                // side is treated as a wildcard, and the non-empty value is taken. For example,
                // the group has "host=" and the event has host "x", giving "host=x". Mismatched
                // values drop the pair.
                if (eventMetadata.containsKey(key) && eventMetadata.get(key) != null) {
                    if ("".equals(value)) {
                        keyValue = key + "=" + eventMetadata.get(key);
                        commonMetadata.add(keyValue);
                    }
                    else if ("".equals(eventMetadata.get(key))) {
                        keyValue = key + "=" + value;
                        commonMetadata.add(keyValue);
                    }
                    else if (eventMetadata.get(key).equals(value)) {
                        commonMetadata.add(keyValue);
                    }
                }
            }
        }
        return commonMetadata;
    }

    /**
     * Index grouped event (original or dummy closing event) to a group
     *  
     * @param group to be indexed
     * @param event original event
     * @param isDummyLastEvent dummy break group event
     * @throws Exception 
     */
    private void indexEventToGroup(Group group, Map<String, String> event, boolean isDummyLastEvent, boolean isLastEvent, Map<String,String> groupDetails) throws Exception {
        List<String> events = new ArrayList<String>();
        // If the helper returns no event, an empty list is still sent to the pusher.
        Map<String, Object> eventToPush = HecUtils.getHecEventMapToPush(group, event, policyMessage.getData(),
                isDummyLastEvent, isLastEvent, true);

        if (eventToPush != null && eventToPush.get("event") != null) {
            Map<String, String> eventMap = (Map<String, String>)eventToPush.get("event");
            eventMap.put("itsi_group_ace_category_values", groupDetails.get("itsi_group_ace_category_values"));
            eventMap.put("itsi_group_ace_text_values", groupDetails.get("itsi_group_ace_text_values"));
            eventToPush.put("event", eventMap);
            ObjectMapper mapper = new ObjectMapper();
            String eventJson = mapper.writeValueAsString(eventToPush);
            events.add(eventJson);
        }

        // Pushing is asynchronous through the round-robin pusher pool, so events from one group
        // may be sent by different pushers.
        eventPusherRouter.tell(new EventPusherMessage(events), getSelf());
    }

    public Map<String, GroupTemplate> getSeedGroupIdMap() {
        return seedGroupIdMap;
    }

    public Map<String, GroupTemplate> getActiveGroupIdMap() {
        return activeGroupIdMap;
    }

    public Map<String, GroupInfo> getGroupIdGroupInfoMap() {
        return groupIdGroupInfoMap;
    }

    /**
     * Get default active group template life span from configuration
     * @return the default Active group life span
     */
    private long getDefaultActiveGroupTemplateInActiveLifeSpan() {
        // These retention values are in hours: 24 for active templates and 720 for seed templates
        // by default.
        return PropertyLoader.getProperty("active_seeds_inactive_retention_time", 24);
    }

    /**
     * Gets default seed group template life span from configuration
     * @return the default seed group template life span
     */
    private long getDefaultSeedGroupTemplateInActiveLifeSpan() {
        return PropertyLoader.getProperty("seeds_group_inactive_retention_time", 30 * 24);

    }

    /**
     * Validate currently active seed and active group template life span 
     * @throws Exception
     */
    private void validateGroupTemplateLifeSpan() throws Exception {
        validateSeedsGroupTemplateLifeSpan(getDefaultSeedGroupTemplateInActiveLifeSpan());
        validateActiveSeedsGroupTemplate(getDefaultActiveGroupTemplateInActiveLifeSpan());
    }

    /**
     * Validate life time of active group
     * @param activeSeedsGroupLifeSpan active group life span
     * @throws Exception In case of failure
     */
    private void validateActiveSeedsGroupTemplate(long activeSeedsGroupLifeSpan) throws Exception {
        deleteNonActiveGroupTemplate(activeSeedsGroupLifeSpan, activeGroupIdMap, false);
    }

    /**
     * Validate life time of seed group
     * @param seedsGroupLifeSpan seed group life span
     * @throws Exception In case of failure
     */
    private void validateSeedsGroupTemplateLifeSpan(long seedsGroupLifeSpan) throws Exception {
        deleteNonActiveGroupTemplate(seedsGroupLifeSpan, seedGroupIdMap, true);
    }

    /**
     * Delete non active groups which has exceeded life span, a seed will be active next when incoming 
     * event is matched by templates of seed
     * @param lifeSpan life span in hours
     * @param seedMap collection of active or seed group template
     * @throws Exception In case of failure
     */
    private void deleteNonActiveGroupTemplate(long lifeSpan, Map<String, GroupTemplate> seedMap, boolean isRemoveFromKV)
            throws Exception {
        // A zero span would delete every template with a non-zero mod time, so the active-group
        // default is used instead, even for seed templates.
        if (lifeSpan == 0) {
            LOGGER.warning(
                "Active group life span is zero, hence switching to default life span verification, to avoid memory growth");
            lifeSpan = getDefaultActiveGroupTemplateInActiveLifeSpan();
        }
        // Hours to milliseconds
        lifeSpan *= 3600000L;

        long currentTime = System.currentTimeMillis();
        List<GroupTemplate> deleteActiveGroups = new ArrayList<GroupTemplate>();
        for (GroupTemplate groupTemplate : seedMap.values()) {
            // Templates with mod_time 0 are never expired.
            if (null != groupTemplate && groupTemplate.getMod_time() != 0) {
                if ((currentTime - groupTemplate.getMod_time()) >= lifeSpan) {
                    LOGGER.info(
                        " Group template={} has not been updated in last {} milliseconds, hence dropping this active group",
                        groupTemplate.get_key(), lifeSpan);
                    deleteActiveGroups.add(groupTemplate);
                }
            }
            else {
                LOGGER.warning("Found group template={} or mod_time zero hence skipping life span verification",
                    groupTemplate);
            }
        }
        // Deletion happens after the scan, so the map is not changed while it is being iterated.
        for (GroupTemplate groupTemplate : deleteActiveGroups) {
            seedMap.remove(groupTemplate.get_key());

            // Each open group or sub-group of an expired template gets a closing event. The group
            // info stays in groupIdGroupInfoMap.
            if (groupIdGroupInfoMap.get(groupTemplate.get_key()) != null) {
                if (isSplitBy() && groupIdGroupInfoMap.get(groupTemplate.get_key()).getSubGroups() != null) {
                    for (Entry<String, Group> subGroup : groupIdGroupInfoMap.get(groupTemplate.get_key()).getSubGroups()
                        .entrySet()) {
                        sendDummyClosingEvent(subGroup.getValue(), groupTemplate.get_key());
                    }
                } else {
                    sendDummyClosingEvent(groupIdGroupInfoMap.get(groupTemplate.get_key()).getParentGroup(), groupTemplate.get_key());
                }
            }
            // Only seed templates are stored in the KV store, so only they are deleted from it.
            if (isRemoveFromKV) {
                kvstore.deleteGroupTemplate(groupTemplate.get_key());
            }
            groupTemplate = null;
        }
    }

    private void sendDummyClosingEvent(Group group, String groupId) throws Exception {
        if (null == group) {
            LOGGER.warning("Could not send dummy closing event since group is null");
            return;
        }
        // A closing event carries only the current time in seconds and a synthetic id built from
        // the group id.
        Map<String, String> event = new HashMap<String, String>(2);
        event.put("_time", String.valueOf((System.currentTimeMillis() / 1000)));
        event.put("event_id", "Dummy-closing-event-" + group.getGroupId());
        indexEventToGroup(group, event, true, true, getGroupDetails(groupId));
    }
}
