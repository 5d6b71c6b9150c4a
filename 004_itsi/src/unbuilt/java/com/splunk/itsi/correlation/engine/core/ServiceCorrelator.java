package com.splunk.itsi.correlation.engine.core;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Creator;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.kvstore.KvStoreGroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TopologyMetaData;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.topology.common.Topology;
import com.splunk.itsi.topology.common.TopologyUtils;
import com.splunk.itsi.topology.kvstore.KvStoreITSIServiceTemplate;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * The UnSchedule Aggregation Policy Executor is responsible for grouping and maintaining 
 * seed and group templates. It starts a execution actor per each services found in seed records and 
 * forwards events to respective actors.
 *
 */
public class ServiceCorrelator extends UntypedActor{
	private final LoggingAdapter LOGGER = Logging.getLogger(getContext()
			.system(), this);
	// This sub policy meta data
	private final MetaDataMessage metaData;
	private PolicyMessage policyMessage;
	/**
	 * Timeout in seconds for both the ask and the blocking wait on each event; defaults to 120.
	 */
	final Timeout timeout = new Timeout(Duration.create(PropertyLoader.getProperty("ace_event_grouping_timeout", 120), TimeUnit.SECONDS));
	private KvStoreGroupTemplate kvstoreGroupTemplate;
	private KvStoreITSIServiceTemplate kvStoreITSIServiceTemplate;
	// Event correlator actor per service id
	private Map<String, ActorRef> eventCorrelatorPerService;

	/**
	 * @throws MalformedURLException 
	 * 
	 */
	public ServiceCorrelator(MetaDataMessage metaData, PolicyMessage policyMessage) throws MalformedURLException {
		// Meta data must carry settings, since the KV store clients below are built from its
		// splunkduri and session_key.
		if (metaData == null || metaData.getData() == null) {
			LOGGER.error(
					"Required MetaDataMessage instance to initialized this policy executor");
			throw new IllegalArgumentException(
					"Failed to initialized actor because of invalid meta data");
		}
		this.metaData = metaData;
		this.policyMessage = policyMessage;

		final Map<String, String> settings = metaData.getData();
		try {
			kvstoreGroupTemplate = new KvStoreGroupTemplate(
					settings.get("splunkduri"),
					settings.get("session_key"),
					"nobody", "SA-ITOA");
			kvStoreITSIServiceTemplate = new KvStoreITSIServiceTemplate(
					settings.get("splunkduri"),
					settings.get("session_key"), "nobody", "SA-ITOA");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Failed to get http token handler because of invalid meta data");
		}

		eventCorrelatorPerService = new HashMap<>();
	}

	/**
	 * It starts cold seed grouping execution by reading seed templates from kv store
	 * 
	 * @throws Exception
	 */
	@Override
	public void preStart() throws Exception {
		// With no policy, no seed correlators are made and super.preStart is skipped; correlators
		// are then created only as events arrive.
		Policy policy = policyMessage.getData();
		//if policy is null or destroyed
		if (null == policy) {
			LOGGER.error("There is no valid policy");
			return;
		}
		List<GroupTemplate> seedGroupTemplates = kvstoreGroupTemplate.retrieveGroupTemplateByPolicy(policy
				.get_key());
		if (seedGroupTemplates != null) {
			LOGGER.info("Creating event correlator for each of the unique service present in {} seed groups", seedGroupTemplates.size());
			createEventCorrelatorPerService(seedGroupTemplates);
		}
		super.preStart();
	}

	/**
	 * It creates event correlator per service using seed information
	 * 
	 * @param seedGroupTemplates
	 * @throws IOException
	 */
	private void createEventCorrelatorPerService(
			List<GroupTemplate> seedGroupTemplates) throws IOException {
		Map<String, ArrayList<GroupTemplate>> seedGroupsPerService = mappingServiceToGroupTemplates(seedGroupTemplates);
		for (Map.Entry<String, ArrayList<GroupTemplate>> serviceSeedGroups : seedGroupsPerService
				.entrySet()) {
			String serviceId = serviceSeedGroups.getKey();
			ArrayList<GroupTemplate> seedGroups = serviceSeedGroups.getValue();

			// Actor names are policy key plus service id, so the same service under one policy
			// must never be created twice; a second actorOf with the same name throws.
			ActorRef eventCorrelator = getEventCorrelator(
					getEventCorrelatorActorName(serviceId), metaData,
					policyMessage, seedGroups);
			eventCorrelatorPerService.put(serviceId, eventCorrelator);
		}
	}

	/**
	 * Groups seeds by the service id in the first metadata entry of each TOPOLOGY factor. A seed
	 * with several TOPOLOGY factors is listed once per factor, and seeds with none are dropped.
	 */
	private Map<String, ArrayList<GroupTemplate>> mappingServiceToGroupTemplates(
			List<GroupTemplate> seedGroupTemplates) throws IOException {
		Map<String, ArrayList<GroupTemplate>> seedGroupsPerService = new HashMap<String, ArrayList<GroupTemplate>>();
		for (GroupTemplate seedGroup : seedGroupTemplates) {
			ArrayList<Factor> seedFactors = seedGroup.getFactors();
			for (Factor eachFactor : seedFactors) {
				if (eachFactor.getFactorName().equals(
						SupportedFactors.TOPOLOGY.toString())) {
					ArrayList<String> topoMetaData = eachFactor.getMetaData();
					if (!topoMetaData.isEmpty()) {
						Topology topo = TopologyUtils
								.toTopologyObject(topoMetaData.get(0));
						ArrayList<GroupTemplate> groupTemplatesOfService = seedGroupsPerService
								.get(topo.getServiceId());
						if (groupTemplatesOfService == null) {
							groupTemplatesOfService = new ArrayList<GroupTemplate>();
						}
						groupTemplatesOfService.add(seedGroup);
						seedGroupsPerService.put(topo.getServiceId(),
								groupTemplatesOfService);
					}
				}
			}
		}
		return seedGroupsPerService;
	}

	/**
	 * It creates a brand new event correlator if no seeds are found for the
	 * event
	 * 
	 * @param serviceId
	 */
	private void createEventCorrelator(String serviceId) {
		ActorRef eventCorrelator = getEventCorrelator(
				getEventCorrelatorActorName(serviceId), metaData,
				policyMessage, null);
		eventCorrelatorPerService.put(serviceId, eventCorrelator);
	}

	/**
	 * It creates unique name of an worker per policy per service
	 * 
	 * @param serviceID
	 * @return
	 */
	private String getEventCorrelatorActorName(final String serviceID) {
		Policy policy = policyMessage.getData();
		//if policy is null or destroyed
		if (null == policy) {
			LOGGER.error("There is no valid policy");
			// A null name makes actorOf pick a generated name instead of the policy and service
			// one.
			return null;
		}
		return "itsi_event_correlator-" + policy.get_key() + "-" + serviceID;
	}

	/**
	 * Method created event correlator actor as child of this ServiceCorrelator actor
	 * 
	 * @param name
	 * @return
	 */
	private ActorRef getEventCorrelator(String name, MetaDataMessage metaData,
			PolicyMessage policyMessage, ArrayList<GroupTemplate> seedGroups) {
		if (name == null) {
			return getContext().actorOf(
					EventCorrelator.props(metaData, policyMessage, seedGroups));
		}
		return getContext().actorOf(
				EventCorrelator.props(metaData, policyMessage, seedGroups), name);
	}

	/**
	 * It creates props instance of an actor
	 */
	public static Props props(final MetaDataMessage metaData,
			final PolicyMessage policyMessage) {
		return Props.create(new Creator<ServiceCorrelator>() {
			private static final long serialVersionUID = 1L;

			@Override
			public ServiceCorrelator create() throws MalformedURLException {
				return new ServiceCorrelator(metaData, policyMessage);
			}
		});
	}

	@Override
	public void onReceive(final Object message) throws Exception {
		// Types are checked independently; messages of any other type are ignored.
		if (message instanceof EventInfo) {
			handleEventMetaData((EventInfo) message);
		}

		if (message instanceof PolicyMessage) {
			handlePolicyMessage((PolicyMessage) message);
		}

		// To handle pulse messages
		if (message instanceof PulseMessage) {
			handlePulseMessage((PulseMessage) message);
		}
	}

	private void handlePolicyMessage(final PolicyMessage policyMessage) {
		// Policy and pulse messages are fanned out to every child correlator, fire-and-forget,
		// unlike events.
		for (ActorRef eventCorrelator : eventCorrelatorPerService.values()) {
			eventCorrelator.tell(policyMessage, getSelf());
		}
	}

	private void handlePulseMessage(PulseMessage pulseMessage) {
		for (ActorRef eventCorrelator : eventCorrelatorPerService.values()) {
			eventCorrelator.tell(pulseMessage, getSelf());
		}
	}

	/**
	 * It takes event information and forwards to its child actors
	 * 
	 * @param eventInfo
	 */
	@SuppressWarnings("unchecked")
	private void handleEventMetaData(EventInfo eventInfo)
			throws Exception {
		// Events without TOPOLOGY metadata, or with TOPOLOGY but no ITSIService ids, go to
		// DEFAULT.
		MetaData topologyMetadata = (MetaData) eventInfo.getFactorMetaData().get(
				SupportedFactors.TOPOLOGY.toString());
		if (topologyMetadata != null) {
			TopologyMetaData topoMetadata = (TopologyMetaData) topologyMetadata;
			Set<String> serviceIds = topoMetadata.getMetaData("ITSIService");
			if (serviceIds != null) {
				// An event tagged with several services is sent to each one's correlator in turn,
				// each send waiting for its reply.
				for (String serviceId : serviceIds) {
					sendToServiceEventCorrelator(eventInfo, serviceId);
				}
			} else {
				sendToDefaultEventCorrelator(eventInfo);
			}
		} else {
			sendToDefaultEventCorrelator(eventInfo);
		}

	}

	/**
	 * sending event info to service event correlator
	 * 
	 * @param eventInfo
	 * @param serviceId
	 * @throws Exception
	 */
	private void sendToServiceEventCorrelator(EventInfo eventInfo,
			String serviceId) throws Exception {
		// Check whether the service correlator already created or not
		if (!eventCorrelatorPerService.containsKey(serviceId)) {
			// Always check other service exist or not before creating new
			// correlator
			boolean isValidService = validatePresenceOfService(serviceId);
			if (!isValidService) {
				sendToDefaultEventCorrelator(eventInfo);
				return;
			}
			createEventCorrelator(serviceId);
		}
		sendToEventCorrelator(eventCorrelatorPerService.get(serviceId),
				eventInfo);
	}

	/**
	 * if topo metadata is not found or service doesn't exist, then it sends to
	 * default event correlator
	 * 
	 * @param eventInfo
	 * @throws Exception
	 */
	private void sendToDefaultEventCorrelator(EventInfo eventInfo)
			throws Exception {
		// Check the default service correlator already created or not
		if (!eventCorrelatorPerService.containsKey("DEFAULT")) {
			// Create a default service correlator
			createEventCorrelator("DEFAULT");
		}
		sendToEventCorrelator(eventCorrelatorPerService.get("DEFAULT"),
				eventInfo);

	}

	/**
	 * It checks service existence in KV store
	 * 
	 * @param serviceId
	 * @return
	 * @throws Exception
	 */
	private boolean validatePresenceOfService(String serviceId)
			throws Exception {
		Map<String, Object> service = kvStoreITSIServiceTemplate
				.retrieveITSIServiceById(serviceId);
		if (service != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * It sends event information to Event Correlator
	 * 
	 * @param eventCorrelator
	 * @param eventInfo
	 * @throws Exception
	 */
	private void sendToEventCorrelator(ActorRef eventCorrelator,
			EventInfo eventInfo) throws Exception {
		try {
			// Blocks this actor until the child replies, so events for this policy are processed
			// one at a time and in order. A TimeoutException is rethrown and fails this message.
			Future<Object> status = Patterns.ask(eventCorrelator, eventInfo,
					timeout);
			Await.result(status, timeout.duration());
			LOGGER.debug("Successfully processed event {} by adding it to group", eventInfo.getEventId());
		} catch (TimeoutException ex) {
			LOGGER.debug("Timeout while processing event {}", eventInfo.getEventId());
			throw ex;
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, ActorRef> getEventCorrelatorPerService() {
		return eventCorrelatorPerService;
	}

}
