package com.splunk.itsi.rule.engine.core;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;
import akka.japi.Procedure;

import com.splunk.itsi.correlation.engine.core.EventDataExtractor;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.utils.DecisionEngine;
import com.splunk.itsi.rule.engine.message.BulkEventMessage;
import com.splunk.itsi.rule.engine.message.DoneMessage;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.ModularInputIdsMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PreviewEventMessage;
import com.splunk.itsi.rule.engine.message.PreviewResult;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.FactorField;
import com.splunk.itsi.rule.engine.message.policy.FactorWeight;
import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 
 * Router navigates relevant events to the actors handling the policies.
 * 
 * It handles registering and removing PolicyMessage. For any new PolicyMessage,
 * Router lazily creates an actor and passes relevant PolicyMessage to the actor
 * which implements logic to create group.
 * 
 */

public class Router extends UntypedActor {
	/**
	 * This field stores group information that was persisted during last
	 * shutdown and need to be restored
	 */

	private Map<String, GroupInfo> groupsToRestore;

    /**
     * Ids of events routed during restoration of missed events; a later live copy with the same
     * event_id is dropped once and its id removed, so each restored id suppresses exactly one
     * duplicate.
     */
    private Set<String> restoredEventIds;


	/**
	 * @return the defaultActor
	 */
	public ActorRef getDefaultActor() {
		return defaultActor;
	}

	public static final String SHUTDOWN = "shutdown";
	private final boolean isPreview;
	/**
	 * Built from getContext(), so the logger is only valid while the actor is being constructed
	 * inside Akka, which Props.create guarantees.
	 */
	private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);
	// For each policy map it to the actor which handles that policy.
	// Router only creates the actor and passes the policy to the actor.
	private final Map<Policy, ActorRef> actorsMap;

	private PolicyMessage defaultPolicy;

	private final MetaDataMessage metaData;

	// default actor receives the events which do not match any policy.
	private ActorRef defaultActor;
	private final ActorRef previewAggregator;

	/**
	 * Shuttingdown behavior: In this behavior, the actor just wait for it's
	 * shutdown. Its just wait for all it's children to terminate and then stop
	 * itself.
	 */
	private Procedure<Object> shuttingDown = new Procedure<Object>() {

		@Override
		public void apply(Object message) {
			if (message instanceof Terminated) {
				// The first Terminated stops the router; it does not wait for every child, and
				// stopping the router stops any children still alive.
				getContext().stop(getSelf());
			} else {
				unhandled(message);
			}
		}
	};

	/**
	 * Throws if metaData is null, so creation through props fails instead of yielding a router
	 * without metadata.
	 */
	public Router(MetaDataMessage metaData, boolean isPreview) {
		super();
		if (null == metaData) {
			LOGGER.error("Required MetaDataMessage instance to initialized this router");
			throw new IllegalArgumentException("Failed to initial router");
		}

		restoredEventIds = new HashSet<String>();
		this.actorsMap = new HashMap<Policy, ActorRef>();
		this.metaData = metaData;

		this.isPreview = isPreview;
		// Only a preview router owns an aggregator; preview messages and DoneMessages depend on
		// this flag and on the aggregator being non-null.
		if (this.isPreview) {
			this.previewAggregator = this
					.getContext()
					.actorOf(
							PreviewAggregator.props()
									.withMailbox("preview-priority-mailbox"),
							"aggregator");
		} else {
			this.previewAggregator = null;
		}
	}

	/**
	 * groupsToRestore is read and emptied per policy as executors are created, so each saved group
	 * is handed over only once.
	 */
	public Router(Map<String, GroupInfo> groupsToRestore, MetaDataMessage metaData, boolean isPreview) {
		this(metaData, isPreview);
		this.groupsToRestore = groupsToRestore;
	}

	/**
	 * 
	 * @param metaData
	 *            : MetaDataMessage passed to the actor creator for it's
	 *            initialization
	 * @param isPreview
	 *            : Whether the router runs a preview
	 * @return : Properties of the actor created
	 */
	public static Props props(final MetaDataMessage metaData,
			final boolean isPreview) {
		return Props.create(new Creator<Router>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Router create() {
				return new Router(metaData, isPreview);
			}
		});
	}
	
	public static Props props(final Map<String, GroupInfo> groupsToRestore, final MetaDataMessage metaData,
			final boolean isPreview) {
		return Props.create(new Creator<Router>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Router create() {
				return new Router(groupsToRestore, metaData, isPreview);
			}
		});
	}

	/**
	 * Create register a new actor for policy Message.
	 */
	private ActorRef getPolicyExecutorActor(String name,
			PolicyMessage policyMessage) {
		GroupInfo groupInfo = null;
		// Check if this policy has group information that needs to restored.
		String policy_id = policyMessage.getData().get_key();
		// The entry is removed once used, so a recreated executor for the same policy id starts
		// without restored group state.
		if(this.groupsToRestore != null && this.groupsToRestore.containsKey(policy_id)){
			groupInfo = this.groupsToRestore.get(policy_id);
			this.groupsToRestore.remove(policy_id);
		}
		return getContext().actorOf(PolicyExecutor.props(metaData, policyMessage, isPreview, groupInfo), name);
	}

	private void terminatePolicyExecutor(ActorRef actorRef) {
		actorRef.tell(PoisonPill.getInstance(), self());
	}

	/**
	 * Terminates all the policy executor actors
	 */
	private void terminateAllActors() {
		for (ActorRef actorRef : this.actorsMap.values()) {
			terminatePolicyExecutor(actorRef);
		}

		if (null != this.defaultActor) {
			this.defaultActor.tell(PoisonPill.getInstance(), self());
		}

		if (null != this.previewAggregator) {
			this.previewAggregator.tell(PoisonPill.getInstance(), self());
		}
	}

	private void handlePreviewEventMessage(
			PreviewEventMessage previewEventMessage) {
		// A non-preview router has no aggregator, so the message is left unhandled rather than
		// sent to null.
		if (null == previewAggregator || false == isPreview) {
			LOGGER.error("Could not handle preview message because there is either no actor defined={} or ispreview flag={} is set to false ", previewAggregator, isPreview);
			unhandled(previewEventMessage);
			return;
		}
		previewAggregator.tell(previewEventMessage, self());
	}

	private void handlePreviewResult(PreviewResult previewResult) {
		if (null == previewAggregator || false == isPreview) {
			// Should not happen
			LOGGER.error("Could not handle preview result because there is either no actor defined={} or ispreview flag={} is set to false ", previewAggregator, isPreview);
			unhandled(previewResult);
			return;
		}
		// forward keeps the original sender, so the aggregator can reply to whoever asked for the
		// result instead of to the router.
		previewAggregator.forward(previewResult, getContext());
	}

	@Override
	public void onReceive(Object message) throws Exception {

		if (message instanceof PulseMessage) {
			this.handlePulseMessage((PulseMessage) message);
		} else if (message instanceof PolicyMessage) {
			handlePolicyMessage((PolicyMessage) message);
		} else if (message instanceof EventMessage) {
			handleEventMessage((EventMessage) message);
		} else if (message instanceof BulkEventMessage) {
			// Bulk Event message for all  KPIs.
			handleBulkEventMessage((BulkEventMessage) message);
		} else if (message instanceof ModularInputIdsMessage) {
			// This is a special message that holds all the correlation services ids and
			// policy ids and only meant for Modular inputs.
			handleModuleIdsMessage((ModularInputIdsMessage)message);
		}
		else if (message instanceof String && message.equals(SHUTDOWN)) {
          LOGGER.info("Stopping router...");
          // Switching behaviour before telling children to stop means any Terminated from a child
          // reaches shuttingDown, and every other message is unhandled from here on.
          getContext().become(shuttingDown);
          // The PoisonPill is queued behind messages already in the mailbox; whichever comes
          // first, the PoisonPill or a Terminated in shuttingDown, stops this router.
          self().tell(PoisonPill.getInstance(), ActorRef.noSender());
          terminateAllActors();
		} else if (message instanceof PreviewEventMessage) {
			handlePreviewEventMessage((PreviewEventMessage) message);
		} else if (message instanceof PreviewResult) {
			handlePreviewResult((PreviewResult) message);
		} else if (message instanceof DoneMessage) {
			handleDoneMessage((DoneMessage) message);
		} else {
			LOGGER.warning("Invalid message received by router= " + message);
			unhandled(message);
		}
	}

	private void handleDoneMessage(DoneMessage message) {
		// DoneMessages only matter in preview runs; outside preview they are dropped without a
		// log.
		if(!this.isPreview){
			return;
		}
		// If message is done only then forward to aggregator.
		if(message.isDone()){
			LOGGER.debug("Received message from policy executor..");
			previewAggregator.tell(message, self());
		}else{
			// This message is for policy executors.
			for(ActorRef actorRef : this.actorsMap.values()){
				actorRef.tell(message, this.getSelf());
			}
			
			// This message is also for default actor
			if(this.defaultActor != null){
				this.defaultActor.tell(message, this.getSelf());
			}
		}
	}

	private void handleModuleIdsMessage(ModularInputIdsMessage message) {
		if(null == message){
			return;
		}
		
		// This message needs to be sent to all the children since they are the one who in turn, notify the  modules responsible for ids present in this message.
		for(ActorRef actorRef : this.actorsMap.values()){
			actorRef.tell(message, this.getSelf());
		}
		
		// This message is also for default actor
		if(this.defaultActor != null){
			this.defaultActor.tell(message, this.getSelf());
		}
		
	}

	private void handlePulseMessage(PulseMessage pulseMessage) {
		if(null == pulseMessage){
			return;
		}
    	
		// If there is a default policy and it is time sliding then send this pulse message to default actor
		if(null != this.defaultPolicy && DecisionEngine.isPolicyTimeBased(this.defaultPolicy.getData())){
			this.defaultActor.tell(pulseMessage, this.getSelf());
		}
		
		// Get policies from which we have to route the pulse message..
		for(Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()){
			Policy existingPolicy = entry.getKey();
			if(null == existingPolicy || false == DecisionEngine.isPolicyTimeBased(existingPolicy)){
				continue;
			}
			
			ActorRef actorRef = entry.getValue();
			if(null == actorRef){
				continue;
			}
			
			actorRef.tell(pulseMessage, this.getSelf());
		}
		return;
		
	}

	/**
	 * Return the policy object from the {@link PolicyMessage}
	 * 
	 * @param policyMessage
	 * @return : Policy object
	 */
	private Policy getPolicy(PolicyMessage policyMessage) {
		if (null == policyMessage) {
			LOGGER.error("Policy message is null, so you not get policy id");
			return null;
		}

		return policyMessage.getData();
	}

	/**
	 * Gets the policy title from the PolicyMessage
	 * 
	 * @param policyMessage
	 * @return : String title
	 */
	private String getPolicyTitle(PolicyMessage policyMessage) {
		Policy policy = getPolicy(policyMessage);
		if (null == policy) {
			LOGGER.error("Policy is null, so could not get policy title");
		}

		// If the policy is null the error is logged but getTitle still throws
		// NullPointerException; callers pass messages already checked to hold a policy.
		return policy.getTitle();
	}

	/**
	 * Gets the policy id from the PolicyMessage
	 * 
	 * @param policyMessage
	 * @return : String policy id
	 */
	private String getPolicyId(PolicyMessage policyMessage) {
		Policy policy = getPolicy(policyMessage);
		if (null == policy) {
			LOGGER.error("Policy is null, so could not get policy id");
		}

		return policy.get_key();
	}

	/**
	 * Update the cache with new configuration of the policy.
	 * 
	 * @param policyMessage
	 *            : The PolicyMessage to apply
	 * @param isUpdate
	 *            : Boolean to verify whether update is request or deletion
	 *            request
	 */
	private void updateCache(PolicyMessage policyMessage, boolean isUpdate) {
		Policy policy = getPolicy(policyMessage);
		if (null == policy) {
			LOGGER.warning("No policy message to remove from cache");
		}

		// Identify the corresponding actor for policy and tell that to remove.
		for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {
			Policy existingPolicy = entry.getKey();
			if (null == existingPolicy
					|| !existingPolicy.get_key().equals(policy.get_key())) {
				continue;
			}

			ActorRef actorRef = entry.getValue();
			actorsMap.remove(existingPolicy);
			LOGGER.debug("Successfully remove policy={} from cache", existingPolicy.get_key());

			// If this update request, add policy back with new configuration to map
			if (isUpdate) {
				this.actorsMap.put(policy, actorRef);
				LOGGER.debug("Successfully updated router cache with policy title={}, id={}", policy.getTitle(), policy.get_key());
			}

			// exit the loop since we modified.
			break;
		}
	}

	/**
	 * Identify the corresponding actor for the policy message to identify the
	 * existing actor in the cache
	 * 
	 * @param policyMessage
	 * @return : ActorRef if it exists else null
	 */
	private ActorRef getExistingActor(PolicyMessage policyMessage) {
		ActorRef actorRef = null;
		Policy policy = getPolicy(policyMessage);
		if (null != policy) {

			for (Map.Entry<Policy, ActorRef> entry : actorsMap.entrySet()) {
				Policy existingPolicy = entry.getKey();
				if (null != existingPolicy
						&& existingPolicy.get_key().equals(policy.get_key())) {
					actorRef = entry.getValue();
				}
			}
		} else {
			// Only reached when the policy is null, and getPolicyTitle then throws before anything
			// is logged.
			LOGGER.warning("Either actor {} does not exist or policy id {} does not present", actorRef, getPolicyTitle(policyMessage));
		}

		return actorRef;
	}

	/**
	 * Create an EventDataExtractor actor, this will used to group all the
	 * correlated events
	 * 
	 * @param name
	 * @param policyMessage
	 * @return : ActorRef of EventDataExtractor
	 */
	private ActorRef getEventDataExtractor(String name,
			PolicyMessage policyMessage) {
		return getContext().actorOf(
				EventDataExtractor.props(metaData, policyMessage), name);
	}

	/**
	 * This routine creates the ACE/ or Policy depending on the default policy
	 * update action
	 * 
	 * @param policyMessage
	 * @return: default ActorRef or null
	 */
	private ActorRef handleDefaultPolicyModification(PolicyMessage policyMessage) {

		// getPolicy is called twice, and is_default must equal 1; any other value is treated as a
		// normal policy.
		if (null != policyMessage && null != getPolicy(policyMessage)
				&& getPolicy(policyMessage).getIs_default() == 1) {
			// Based on the modification of configuration
			// it might result to terminating the existing actor first and then
			// create a new one..
			ActorRef actorRef = getDefaultActor(policyMessage);

			// Holding onto the last received default policy message.. this will
			// be used to compare the previous settings with new settings for
			// enabling / disabling ACE
			this.defaultPolicy = policyMessage;

			return actorRef;
		}

		LOGGER.debug("Not a default policy, hence no action on default actor");
		return null;
	}

	/**
	 * Creates new policy executors and update them in the hashmap
	 * 
	 * @param policyMessage
	 * @return : reference to the actor
	 */

	private ActorRef handleNewPolicy(PolicyMessage policyMessage) {

		ActorRef actorRef = null;
		LOGGER.debug("Creating new PolicyExecutor actor to handle policy={}", getPolicyTitle(policyMessage));
		Policy policy = getPolicy(policyMessage);
		if (null == policy) {
			LOGGER.error("New policy does not have id so actor is not created");
			return actorRef;
		}


		actorRef = getExistingActor(policyMessage);
		if (null != actorRef) {
			// An actor already exists for this policy, so just forward the
			// message to it instead of creating the actor again..
			return actorRef;
		}

		// The default policy never goes into actorsMap; it lives only in defaultActor and
		// defaultPolicy.
		if (1 == policy.getIs_default()) {
			LOGGER.debug("Found default policy, updating cache with default policy");
			actorRef = handleDefaultPolicyModification(policyMessage);
		} else {
			actorRef = getPolicyExecutorActor(policy.get_key(),
					policyMessage);
			this.actorsMap.put(policy, actorRef);
			LOGGER.info("Actor is created for policy title {}, add to map too", getPolicyTitle(policyMessage));
		}

		return actorRef;

	}

	/**
	 * Updates existing actor with policy configuration
	 * 
	 * @param policyMessage
	 * @return : reference to the actor
	 */
	private ActorRef handleUpdatePolicy(PolicyMessage policyMessage) {

		ActorRef actorRef = null;
		LOGGER.info("Updating policy on actor, policy={}", getPolicyTitle(policyMessage));

		// Find the corresponding actor and send them the new policy.
		Policy policy = getPolicy(policyMessage);
		if (null != policy && 1 == policy.getIs_default()) {
			actorRef = handleDefaultPolicyModification(policyMessage);
		} else {
			// An update for an unknown policy returns null here, and handlePolicyMessage then
			// drops it as unhandled.
			actorRef = getExistingActor(policyMessage);
		}

		return actorRef;
	}

	/**
	 * This routine identifies if the configuration of ACE have been changed It
	 * could be one or combination of following:
	 * 
	 * <br>
	 * 
	 * 1. Number/Type(field/saved) of factor fields are changed
	 * 
	 * <br>
	 * 
	 * 2. Number of factor weights changes
	 * 
	 * <br>
	 * 
	 * 3. Weight of the factor weight change
	 * 
	 * <br>
	 * 
	 * 4. if topology is toggled
	 * 
	 * <br>
	 * 
	 * Please note, this method will not be called if ACE enabled for the first
	 * time for policy.
	 * 
	 * @param oldPolicy
	 * @param newPolicy
	 * @return if there is change then true else false
	 */
	private boolean isAceCriticalConfigurationChanged(Policy oldPolicy,
			Policy newPolicy) {

		if (null == oldPolicy
				|| null == newPolicy
				|| (!isAceEnabled(oldPolicy) && !isAceEnabled(newPolicy))) {
			return false;
		}

		// Expect the weights and fields both to be non-null else cannot work on
		// them
		List<FactorWeight> newFactorWeights = newPolicy.getAce_factor_weights();
		List<FactorField> newFactorFields = newPolicy.getAce_factor_fields();

		List<FactorWeight> oldFactorWeights = oldPolicy
				.getAce_factor_weights();
		List<FactorField> oldFactorFields = oldPolicy.getAce_factor_fields();

		// A missing list on either side is taken as a change, which makes the default actor be
		// rebuilt.
		if (null == newFactorFields || null == newFactorWeights
				|| null == oldFactorFields || null == oldFactorWeights) {
			return true;
		}

		// Sorting modifies the policies' own lists in place so entries can be compared pairwise by
		// index; for example old fields [b,a] and new [a,b] count as unchanged.
		Collections.sort(newFactorWeights);
		Collections.sort(newFactorFields);

		Collections.sort(oldFactorWeights);
		Collections.sort(oldFactorFields);

		// Verify the size
		if (newFactorFields.size() != oldFactorFields.size()
				|| newFactorWeights.size() != oldFactorWeights.size()) {
			return true;
		}

		// Verify the fields and type
		for (int index = 0; index < newFactorFields.size(); index++) {
			FactorField newFactorField = newFactorFields.get(index);
			FactorField oldFactorField = oldFactorFields.get(index);

			if (newFactorField.compareTo(oldFactorField) != 0
					|| newFactorField.getField_type().compareTo(
							oldFactorField.getField_type()) != 0) {
				return true;
			}
		}

		// Verify the weights
		for (int index = 0; index < newFactorWeights.size(); index++) {
			FactorWeight newFactorWeight = newFactorWeights.get(index);
			FactorWeight oldFactorWeight = oldFactorWeights.get(index);

			if (newFactorWeight.compareTo(oldFactorWeight) != 0
					|| Double.compare(newFactorWeight.getFactorWeight(),
							oldFactorWeight.getFactorWeight()) != 0) {
				return true;
			}
		}

		// Verify if toplogy is toggled
		if ((!oldPolicy.getService_topology_enabled()
				&& newPolicy.getService_topology_enabled())
				|| (oldPolicy.getService_topology_enabled() && !newPolicy
						.getService_topology_enabled())) {
			return true;
		}

		return false;
	}

	private ActorRef getDefaultActor(PolicyMessage policyMessage) {
		Policy policy = getPolicy(policyMessage);
		boolean isTerminate = false;

		Policy oldPolicy = getPolicy(this.defaultPolicy);
		LOGGER.debug("ACE flag={} in the new policy", policy.getAce_enabled());
		// The actor is rebuilt when ACE is turned off, when it is turned on with a complete
		// configuration, or when it stays on and critical settings change. With oldPolicy null, as
		// on the first default policy, the rebuild depends only on the new policy.
		if ((isAceEnabled(oldPolicy) && !isAceEnabled(policy))
				|| (!isAceEnabled(oldPolicy) && isAceEnabled(policy) && isValidateAceConfiguration(policy))) {
			isTerminate = true;
		} else if (isAceEnabled(oldPolicy) && isAceEnabled(policy)
				&& isValidateAceConfiguration(policy)
				&& isAceCriticalConfigurationChanged(oldPolicy, policy)) {
			isTerminate = true;
		}

		if (null != this.defaultActor && isTerminate) {
			terminatePolicyExecutor(this.defaultActor);
			LOGGER.info("Terminating old default actor system={}", this.defaultActor.path());
			this.defaultActor = null;
		}

		// ACE on gives an EventDataExtractor with a random-suffix name, so its name can never
		// clash with a previous extractor that is still stopping.
		if (isAceEnabled(policy) && null == this.defaultActor) {
			LOGGER.info("Enabling Automatic Correlation Engine ...");
            this.defaultActor = getEventDataExtractor(
                    "itsi_event_data_extractor-" + UUID.randomUUID().toString(), policyMessage);
		} else if (null == this.defaultActor) {
			LOGGER.info("Enabling default policy of Rules Engine ...");
			// Named by policy id; if an old actor with that name is still stopping after its
			// PoisonPill, actorOf can throw because the name is not unique yet.
			this.defaultActor = getPolicyExecutorActor(getPolicyId(policyMessage), policyMessage);
		} else {
			LOGGER.info("No changes in default actor due to policy update");
		}

		LOGGER.info("Default actor is={}", this.defaultActor.path().name());
		return this.defaultActor;

	}

	/**
	 * This routine validates whether the required fields for the
	 * policy were defined or not.
	 * 
	 * @param policy
	 * @return : Returns true if the required user input were passed else false
	 */
	private boolean isValidateAceConfiguration(Policy policy) {

		if (!isAceEnabled(policy)) {
			return false;
		}

		if (null == policy.getAce_breaking_criteria()
				|| null == policy.getAce_factor_weights()
				|| null == policy.getAce_factor_fields()
				|| null == policy.getAce_group_assignee()
				|| null == policy.getAce_group_severity()
				|| null == policy.getAce_group_description()
				|| null == policy.getAce_group_title()
				|| null == policy.getAce_group_status()) {
			LOGGER.error("One or more required fields are not defined for policy so could not enabled ace");
			return false;
		}

		return true;

	}

	private boolean isAceEnabled(Policy policy) {
		return (null != policy && policy.getAce_enabled());
	}

	/**
	 * @param policyMessage
	 *            : the message to handle
	 */

	private void handlePolicyMessage(PolicyMessage policyMessage) {
		ActorRef actorRef = null;

		if (null == policyMessage
				|| null == getPolicy(policyMessage)
				|| (getPolicy(policyMessage).getDisabled() == 1
						&& PolicyState.DELETED != policyMessage.getPolicyState())) { // skipping
																						// disabled
																						// policies
			LOGGER.warning("Either policy is disabled or null, skipping it..");
			return;
		}

		if (policyMessage.getPolicyState() == PolicyState.NEW) {
			actorRef = handleNewPolicy(policyMessage);
		} else if (policyMessage.getPolicyState() == PolicyState.UPDATED) {
			actorRef = handleUpdatePolicy(policyMessage);

			// This will remove the policy message from the cache and then add
			// back
			updateCache(policyMessage, true);
		} else if (policyMessage.getPolicyState() == PolicyState.DELETED) {
			// So just delete the actor
			LOGGER.info("Deleting PolicyExecutor actor, policy={}", getPolicyId(policyMessage));
			actorRef = getExistingActor(policyMessage);
			if (null == actorRef && 1 == getPolicy(policyMessage).getIs_default()) {
				actorRef = this.defaultActor;
				this.defaultActor = null;
				this.defaultPolicy = null;
			}
		} else {
			LOGGER.error("Invalid state found for PolicyMessage");
			throw new IllegalArgumentException("Invalid state found for PolicyMessage");
		}

		if (null != actorRef) {
			if (PolicyState.DELETED == policyMessage.getPolicyState()) {
				// The actor is stopped before its map entry is removed; for the default policy no
				// map entry exists, so only the actor is stopped.
				terminatePolicyExecutor(actorRef);

				// Just update cache if state is terminated
				updateCache(policyMessage, false);
			} else {
				actorRef.tell(policyMessage, getSelf());
			}
		} else {
			LOGGER.error("Could not find actor so dropping policyMessage, policy={}", getPolicyTitle(policyMessage));
			unhandled(policyMessage);
		}
	}

	/**
	 * Match event for all existing policies and send the event
	 * 
	 * @param event
	 */
	private void matchAndSendEvent(Map<String, String> event) {

		// Internally the event is Map<String, String> but we are maintaining
		// all the APIs in terms of Event Object which exists for
		// Serialization.
		// Hence just converting back to Event Class
		boolean isMatchOnce = false;
		Event eventObject = new Event(event);

		EventMessage eventMessage = new EventMessage(eventObject);

		// Drop events which were already processed while restoring missed events
		if (null != restoredEventIds && restoredEventIds.contains(event.get("event_id"))) {
            LOGGER.info("Already restored event with id={}, in restoration of missed events, hence dropping event", event.get("event_id"));
			restoredEventIds.remove(event.get("event_id"));
			return;
		}
		
		// A break-group event goes only to the policy named by itsi_policy_id and skips filter
		// matching.
		boolean breakGroupEvent = event.containsKey("break_group_flag") && event.containsKey("itsi_policy_id");
		for (Map.Entry<Policy, ActorRef> entry : this.actorsMap.entrySet()) {
			Policy policy = entry.getKey();
			boolean breakEventCheck = breakGroupEvent && event.get("itsi_policy_id").equals(policy.get_key());
			if (breakEventCheck || ( ! breakGroupEvent && DecisionEngine.isEventMatchesFilterCriteria(event, policy, null, false))) {
				LOGGER.debug("Found policy={} where event_id={} is match", policy.getTitle(), event.get("event_id"));
				isMatchOnce = true;
				ActorRef actorRef = entry.getValue();
				actorRef.tell(eventMessage, this.getSelf());
			}
		}

        // Events which did not match any policy go to the default actor
        if (!isMatchOnce) {
            // A break-group event for an unknown policy is dropped unless it names the default
            // policy; with no default policy it is dropped as well.
            if (breakGroupEvent && (null == defaultPolicy || !event.get("itsi_policy_id").equals(defaultPolicy.getData().get_key()))) {
                LOGGER.debug("Could not find the specified policy for the break group event");
                return;
            }
            LOGGER.debug("Sending to default actor");
            if (null != this.defaultActor) {
                this.defaultActor.tell(eventMessage, getSelf());
            } else {
                LOGGER.info("There is no default actor because could not be any default policy,hence we are dropping events which does not meet any policy");
            }
        }
	}

	/**
	 * Process only single event
	 * 
	 * @param event
	 */
	private void routeSingleEvent(Map<String, String> event, boolean isRestoredEvent) {
		if (null == event || event.size() == 0) {
			LOGGER.debug("Dropping Empty Event");
			return;
		}

		// Send the event to all policies where filter criteria matches
		matchAndSendEvent(event);
		// The id is recorded after routing, so the restored event itself is delivered and only a
		// later copy is dropped.
		if (isRestoredEvent) {
			LOGGER.debug("Restoring event: processing event_id={}", event.get("event_id"));
			this.restoredEventIds.add(event.get("event_id"));
		}
    }

	/**
	 * Handle the Event Message
	 * 
	 * @param eventMessage
	 */
	private void handleEventMessage(EventMessage eventMessage) {
		Event eventObject = eventMessage.getData();
		Map<String, String> event = eventObject.getEvent();

        routeSingleEvent(event, eventMessage.isRestoredEvent());

	}

	/**
	 * Handles bulk event message.. this routine routes each event of the
	 * message separately
	 * 
	 * @param bulkEventMessage
	 */
	private void handleBulkEventMessage(BulkEventMessage bulkEventMessage) {
		List<Event> events = bulkEventMessage.getData();

		if (null == events || events.size() == 0) {
            return;
		}

		for (Event event : events) {
			routeSingleEvent(event.getEvent(), bulkEventMessage.isRestoredEvents());
		}
	}
}
