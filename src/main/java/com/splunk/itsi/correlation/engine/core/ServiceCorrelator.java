/*
 * Routes each incoming event of one correlation policy to a child event correlator actor, chosen
 * by the event's service, its entity, or a shared default, and creates those children on demand.
 * At start the actor reads the policy's seed group templates from the KV store and creates one
 * child for each service and each entity they name. Later policy messages in the UPDATED state add
 * children for new keys. Events are delivered with a blocking ask, so this actor handles one event
 * at a time and waits for the child's reply. Policy and pulse messages are sent to every child in
 * both maps, and those maps plus the two group-by flags are the state all handlers share.
 */
package com.splunk.itsi.correlation.engine.core;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.net.UrlEscapers;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.kvstore.KvStoreGroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.metadata.EntityMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TopologyMetaData;
import com.splunk.itsi.entity.ITSIEntityFields;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.objects.GroupInfo;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;
import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;
import com.splunk.itsi.rule.engine.message.PulseMessage;
import com.splunk.itsi.rule.engine.message.policy.Policy;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.topology.kvstore.KvStoreITSIServiceTemplate;
import com.splunk.itsi.utils.GroupTemplateUtils;
import com.splunk.itsi.utils.PropertyLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorPaths;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;
import org.apache.pekko.pattern.Patterns;
import org.apache.pekko.util.Timeout;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Reads metadata of the given event and routes incoming events to appropriate
 * service event correlator.
 */
public class ServiceCorrelator extends AbstractActor {

  private final Logger LOGGER = LogManager.getLogger(this);
  private final MetaDataMessage metaData;
  private PolicyMessage policyMessage;
  /**
   * Timeout for each ask attempt, read in seconds from ace_event_grouping_timeout with a default
   * of 120. With the default 3 attempts, one event can hold this actor for up to 3 × 120 = 360
   * seconds before it fails.
   */
  final Timeout timeout = new Timeout(Duration.create(PropertyLoader.getProperty("ace_event_grouping_timeout", 120), TimeUnit.SECONDS));
  /**
   * Counts total ask attempts, not extra retries: 3 means at most three sends. A value of 0 or
   * less makes every send fail at once with a TimeoutException.
   */
  private final Integer retries = PropertyLoader.getProperty("ace_event_grouping_timeout_retries", 3);
  private KvStoreGroupTemplate kvstoreGroupTemplate;
  private KvStoreITSIServiceTemplate kvStoreITSIServiceTemplate;
  /**
   * Children keyed by service id. The fallback child also lives here under the key DEFAULT, so
   * this map's size counts it.
   */
  private Map<String, ActorRef> eventCorrelatorPerService;
  /**
   * Children keyed by entity title, taken either from seed groups or from the metadata of events.
   */
  private Map<String, ActorRef> eventCorrelatorPerEntity;
  /**
   * Both flags start as true and are overwritten from the policy in preStart and on policy
   * updates. While a flag is true, event routing tries that factor before falling back.
   */
  private boolean groupByServiceEnabled = true;
  private boolean groupByEntityEnabled = true;
  private CommonUtils.EventActionUtils eventActionUtils;
  /**
   * Random id written as aiId into log lines, so the messages of one actor instance can be told
   * apart.
   */
  private String actorInstanceId;
  /**
   * Group infos passed to the constructor. A child receives only the entries whose template id
   * matches one of its seed groups.
   */
  private List<GroupInfo> groupInfos;
  private String threadContextComponentName;
  /**
   * Stays false until the first PolicyMessage has been handled. That first message therefore only
   * stores and forwards the policy and never reloads seed groups.
   */
  private boolean isUpdatePolicyEnabled = false;

  /**
   * Key of the current policy for log lines. Returns null when either the message or its data is
   * missing.
   */
  public String getPolicyKey() {
    return policyMessage == null ? null :
            policyMessage.getData() == null ? null :
                    policyMessage.getData().get_key();
  }

  public String getPolicyTitle() {
    return policyMessage == null ? null :
            policyMessage.getData() == null ? null :
                    policyMessage.getData().getTitle();
  }

  /**
   * Both KV store clients are built from the splunkduri and session_key entries of the metadata
   * settings. A null message, null settings, or any exception while building the clients ends in
   * an IllegalArgumentException, so Pekko cannot create the actor.
   */
  public ServiceCorrelator(MetaDataMessage metaData, PolicyMessage policyMessage, CommonUtils.EventActionUtils eventActionUtils, List<GroupInfo> groupInfos) throws MalformedURLException {
    actorInstanceId = LogHelper.generateRandomId(4);
    threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(
            RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
    // Log4j ThreadContext is per thread, so the component tag is set here and again at the start
    // of each message handler, because an actor may run on different dispatcher threads.
    ThreadContext.put("component", threadContextComponentName);
    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "ServiceCorrelatorInitialization", "Status", "Started"));
    if (null != metaData && null != metaData.getData()) {
      this.metaData = metaData;
      this.policyMessage = policyMessage;
      Map<String, String> settings = metaData.getData();
      try {
        kvstoreGroupTemplate = new KvStoreGroupTemplate(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
        kvStoreITSIServiceTemplate = new KvStoreITSIServiceTemplate(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
      } catch (Exception e) {
        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "Status", "Failed", "FunctionName", "ServiceCorrelatorInitialization.KvStoreGroupTemplate_kvStoreITSIServiceTemplate", "ErrorMessage", com.google.common.base.Throwables.getStackTraceAsString(e)));
        throw new IllegalArgumentException("Failed to get HTTP token handler because of invalid metadata.");
      }
      // Both maps start empty. preStart fills them from seed groups before the first message is
      // processed.
      eventCorrelatorPerService = new HashMap<>();
      eventCorrelatorPerEntity = new HashMap<>();
      this.eventActionUtils = eventActionUtils;
      this.groupInfos = groupInfos;
      LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(), "FunctionName", "ServiceCorrelatorInitialization", "Status", "Completed"));

    } else {
      LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "FoundNull", "FunctionName", "ServiceCorrelatorInitialization",
              "ErrorMessage", "MetaDataMessage instance required to initialize this service correlator."));
      throw new IllegalArgumentException("Failed to initialize service correlator because of invalid metadata.");
    }
  }

  /**
   * Runs once before the first message. A policy with no data is logged, leaves both maps empty
   * and both flags true, and returns early; events then create children lazily from whatever
   * factor metadata they carry.
   */
  @Override
  public void preStart() throws Exception {
    /* Create event correlators for the services and entities present in the policy's seed groups. */
    Policy policy = policyMessage.getData();
    if (null == policy) {
      LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "Status", "FoundNull", "FunctionName", "ServiceCorrelator.policy.getData",
              "ErrorMessage", "There is no valid policy."));
      return;
    }
    // Seed group templates are fetched by policy key. A null result skips child creation, but the
    // flags are still read from the policy.
    List<GroupTemplate> seedGroupTemplates = kvstoreGroupTemplate.retrieveGroupTemplateByPolicy(policy.get_key());
    if (null != seedGroupTemplates) {
      LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "preStart.kvstoreGroupTemplate.retrieveGroupTemplateByPolicy",
              "PolicyId", policy.get_key(), "PolicyTitle", policy.getTitle(), "FunctionMessage",
              MessageFormat.format("Creating event correlator for each unique service present in {0} seed groups.", seedGroupTemplates)));
      createEventCorrelatorPerFactor(seedGroupTemplates);
    }
    // The flags are read after the seed children exist. They only steer the routing of later
    // events and never remove children.
    groupByServiceEnabled = policy.getService_topology_enabled();
    groupByEntityEnabled = policy.getEntity_factor_enabled();
    super.preStart();
  }

  /**
   * Splits the seed templates into service-keyed and entity-keyed lists through
   * GroupTemplateUtils, then creates a child for each key not yet in the matching map.
   */
  private void createEventCorrelatorPerFactor(List<GroupTemplate> seedGroupTemplates) throws IOException {
    Map<String, ArrayList<GroupTemplate>> seedGroupsPerService = GroupTemplateUtils.mappingServiceToGroupTemplates(seedGroupTemplates);
    Map<String, ArrayList<GroupTemplate>> seedGroupsPerEntity = GroupTemplateUtils.mappingEntityToGroupTemplates(seedGroupTemplates);
    createEventCorrelatorPerService(seedGroupsPerService);
    createEventCorrelatorPerEntity(seedGroupsPerEntity);
  }

  private void createEventCorrelatorPerService(Map<String, ArrayList<GroupTemplate>> seedGroupsPerService) {
    for (Map.Entry<String, ArrayList<GroupTemplate>> serviceSeedGroups : seedGroupsPerService.entrySet()) {
      String serviceId = serviceSeedGroups.getKey();
      // Existing children are kept as they are. On a policy update, a known service keeps the seed
      // groups it was created with, and only new service ids get a child.
      if (!eventCorrelatorPerService.containsKey(serviceId)) {
        ArrayList<GroupTemplate> seedGroups = serviceSeedGroups.getValue();
        ActorRef eventCorrelator = getEventCorrelator(getEventCorrelatorActorName(serviceId),
                metaData, policyMessage, seedGroups, eventActionUtils, serviceId);
        eventCorrelatorPerService.put(serviceId, eventCorrelator);
      }
    }
  }

  private void createEventCorrelatorPerEntity(Map<String, ArrayList<GroupTemplate>> seedGroupsPerEntity) {
    for (Map.Entry<String, ArrayList<GroupTemplate>> entitySeedGroups : seedGroupsPerEntity.entrySet()) {
      String entity = entitySeedGroups.getKey();
      // Same rule as for services: a key already present is skipped, never replaced.
      if (!eventCorrelatorPerEntity.containsKey(entity)) {
        ArrayList<GroupTemplate> seedGroups = entitySeedGroups.getValue();
        ActorRef eventCorrelator = getEventCorrelator(getEventCorrelatorActorName(entity),
                metaData, policyMessage, seedGroups, eventActionUtils, entity);
        eventCorrelatorPerEntity.put(entity, eventCorrelator);
      }
    }
  }

  /**
   * Lazily creates a child for a key first seen in an event. It gets no seed groups, so
   * getMatchedGroupInfos hands it null group infos.
   */
  private void createEventCorrelator(String factorValue, boolean isService) {
    ActorRef eventCorrelator = getEventCorrelator(getEventCorrelatorActorName(factorValue),
            metaData, policyMessage, null, eventActionUtils, factorValue);
    // DEFAULT is stored as a service key, so the fallback child is found through the service map.
    if (isService) {
      eventCorrelatorPerService.put(factorValue, eventCorrelator);
    } else {
      eventCorrelatorPerEntity.put(factorValue, eventCorrelator);
    }
  }

  /**
   * Builds the name itsi_event_correlator-<policy key>-<id>. N/A in any letter case becomes NA,
   * and after trimming each run of whitespace becomes one dash. Example: key p1 and id ' web
   * server ' give itsi_event_correlator-p1-web-server, and id n/a gives
   * itsi_event_correlator-p1-NA. Returns null when the policy has no data.
   */
  private String getEventCorrelatorActorName(String actorId) {
    Policy policy = policyMessage.getData();
    if (null == policy) {
      LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName", "getEventCorrelatorActorName", "ErrorMessage", "Policy is null"));
      return null;
    }
    if (!Strings.isNullOrEmpty(actorId) && actorId.equalsIgnoreCase("N/A")) {
      actorId = "NA";
    }
    LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "getEventCorrelatorActorName",
            "PolicyId", policy.get_key(), "PolicyTitle", policy.getTitle(), "EventCorrelatorActorName",
            ("itsi_event_correlator" + "-" + policy.get_key() + "-" + actorId.trim().replaceAll("\\s+", "-"))));
    return "itsi_event_correlator" + "-" + policy.get_key() + "-" + actorId.trim().replaceAll("\\s+", "-");
  }

  /**
   * Makes the name valid and unique before creating the child, then creates it with its matching
   * group infos and factor value.
   */
  private ActorRef getEventCorrelator(String name, MetaDataMessage metaData, PolicyMessage policyMessage, ArrayList<GroupTemplate> seedGroups, CommonUtils.EventActionUtils eventActionUtils, String factor) {

    List<GroupInfo> matchedGroupInfos = getMatchedGroupInfos(seedGroups, groupInfos);

    // A name Pekko rejects as a path element is form-escaped; for example, a slash becomes %2F and
    // a space becomes +.
    String actorName = ActorPaths.isValidPathElement(name) ? name : UrlEscapers.urlFormParameterEscaper().escape(name);
    String uniqueName = actorName;
    // Appends -1, -2 and so on until no child has the name. If itsi_event_correlator-p1-svc and
    // itsi_event_correlator-p1-svc-1 both exist, the loop stops at itsi_event_correlator-p1-svc-2.
    // A clash can occur because one string may be both a service key and an entity key.
    for (int i = 1; getContext().findChild(uniqueName).isPresent(); i++) {
      uniqueName = actorName + "-" + i;
    }

    // The child's Props capture the current policyMessage, so a child created after an update
    // starts with that policy.
    return getContext().actorOf(EventCorrelator.props(metaData, policyMessage, seedGroups, eventActionUtils, matchedGroupInfos, factor), uniqueName);
  }

  /**
   * Keeps the group infos whose template id equals, ignoring case, the key of any seed group.
   * Returns null rather than an empty list when either input is null or empty. A group info that
   * matches two seed groups is added twice, once per match, and the order follows groupInfos.
   */
  private List<GroupInfo> getMatchedGroupInfos(ArrayList<GroupTemplate> seedGroups, List<GroupInfo> groupInfos) {
    if (seedGroups != null && seedGroups.size() > 0 && groupInfos != null && groupInfos.size() > 0) {
      List<GroupInfo> matchedGroupInfos = new ArrayList<>();
      for (GroupInfo groupInfo : groupInfos) {
        seedGroups.forEach(s -> {
          if (s.get_key().equalsIgnoreCase(groupInfo.getGroupTemplateId())) {
            matchedGroupInfos.add(groupInfo);
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "FunctionName", "ServiceCorrelator.getMatchedGroupInfos", "Status", "Processing", "TemplateId", s.get_key()));
          }});
      }
      return matchedGroupInfos;
    } else return null;
  }

  public static Props props(MetaDataMessage metaData, PolicyMessage policyMessage, CommonUtils.EventActionUtils eventActionUtils, List<GroupInfo> groupInfos) {
    // The Creator keeps the four arguments and builds a fresh ServiceCorrelator each time Pekko
    // needs an instance, such as on a restart. Each new instance therefore reconnects to the KV
    // store and re-reads the seed groups in preStart.
    return Props.create(ServiceCorrelator.class, new Creator<ServiceCorrelator>() {
      private static final long serialVersionUID = 1L;

      @Override
      public ServiceCorrelator create() throws MalformedURLException {
        return new ServiceCorrelator(metaData, policyMessage, eventActionUtils, groupInfos);
      }
    });
  }

  @Override
  public AbstractActor.Receive createReceive() {
    // Handles three message types. Exceptions from event and policy handling are caught and logged
    // so one bad message does not stop the actor; an exception during pulse handling is not caught
    // here.
    return receiveBuilder()
            .match(EventInfo.class, message -> {
              try {
                ThreadContext.put("component", threadContextComponentName);
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "EventId", message.getEventId(), "Status", "Received"));
                // Blocks until the chosen child replies or every ask attempt times out; the final
                // TimeoutException lands in the catch below.
                handleEventMetaData(message);
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "EventId", message.getEventId(), "Status", "Processed"));
              } catch (Exception ex) {
                LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "EventId", message.getEventId(), "Status", "Failed", "ErrorMessage", com.google.common.base.Throwables.getStackTraceAsString(ex)));
              }
            })
            .match(PolicyMessage.class, message -> {
              try {
                ThreadContext.put("component", threadContextComponentName);
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle",
                        getPolicyTitle(), "ActorMsg", message, "Status", "Received"));
                handlePolicyMessage(message);
                LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "ActorMsg", message, "Status", "Processed"));
              } catch (Exception ex) {
                LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                        "ActorMsg", message, "Status", "Failed", "ErrorMessage", com.google.common.base.Throwables.getStackTraceAsString(ex)));
              }
            })
            .match(PulseMessage.class, message -> {
              ThreadContext.put("component", threadContextComponentName);
              LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle",
                      getPolicyTitle(), "ActorMsg", message, "Status", "Received"));
              handlePulseMessage(message);
              LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                      "ActorMsg", message, "Status", "Processed"));
              // After forwarding, the pulse is also passed to unhandled, which in Pekko by default
              // publishes it on the event stream.
              unhandled(message);
            })
            .build();
  }

  private void handlePolicyMessage(PolicyMessage policyMessage) {
    // Always stores the new policy first, even if the reload below fails, so later log lines and
    // newly created children use it.
    this.policyMessage = policyMessage;
    Policy policy = this.policyMessage.getData();
    /* On a policy update, create event correlators for new seed groups, then forward the policy to all event correlators. */
    try {
      // Seed groups are reloaded only for the UPDATED state and only after a first policy message
      // has been seen. A policy with no data skips the reload but is still forwarded.
      if (isUpdatePolicyEnabled && null != policy && policyMessage.getPolicyState() == PolicyState.UPDATED) {
        List<GroupTemplate> seedGroupTemplates = kvstoreGroupTemplate.retrieveGroupTemplateByPolicy(policy.get_key());
        if (null != seedGroupTemplates && seedGroupTemplates.size() > 0) {
          createEventCorrelatorPerFactor(seedGroupTemplates);
          LOGGER.info(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "handlePolicyMessage.kvstoreGroupTemplate.retrieveGroupTemplateByPolicy",
                  "PolicyId", policy.get_key(), "PolicyTitle", policy.getTitle(), "EventCorrelatorPerService", eventCorrelatorPerService.size(), "EventCorrelatorPerEntity", eventCorrelatorPerEntity.size(),
                  "FunctionMessage", MessageFormat.format("Creating event correlator for each unique service present in {0} seed groups.", seedGroupTemplates)));
        } else {
          LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "HandlePolicyMessage", "Status", "FoundEmpty",
                  "FunctionMessage", "No new Seed Groups for policy update."));
        }
        // Flags change only in this branch, so a message in any other state keeps the previous
        // grouping settings.
        groupByServiceEnabled = policy.getService_topology_enabled();
        groupByEntityEnabled = policy.getEntity_factor_enabled();
      }
      isUpdatePolicyEnabled = true;
    } catch (Exception e) {
      LOGGER.warn(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "HandlePolicyMessage", "Status", "Skipped",
              "FunctionMessage", "Exception occurred while handling PolicyMessage :" + Throwables.getStackTraceAsString(e)));
    }
    // Forwarding sits outside the try, so every child in both maps, including DEFAULT and any
    // child just created, receives the policy even when the reload threw.
    for (ActorRef eventCorrelator : eventCorrelatorPerService.values()) {
      eventCorrelator.tell(policyMessage, getSelf());
    }
    for (ActorRef eventCorrelator : eventCorrelatorPerEntity.values()) {
      eventCorrelator.tell(policyMessage, getSelf());
    }
  }

  /**
   * Sends the pulse with tell, so unlike events it does not wait for any child to reply.
   */
  private void handlePulseMessage(PulseMessage pulseMessage) {
    for (ActorRef eventCorrelator : eventCorrelatorPerService.values()) {
      eventCorrelator.tell(pulseMessage, getSelf());
    }
    for (ActorRef eventCorrelator : eventCorrelatorPerEntity.values()) {
      eventCorrelator.tell(pulseMessage, getSelf());
    }
  }

  private void handleEventMetaData(EventInfo eventInfo) throws Exception {
    /**
     * For grouping events in smart mode, we can use two factors: Service or Entity.
     * The events are sent to the service/entity event correlator if the groupByServiceEnabled/groupByEntityEnabled
     * property is enabled and there is a valid Service ID/Entity Name in the event's metadata otherwise the
     * event is grouped by default service correlator.
    */
    if (groupByServiceEnabled && null != eventInfo.getFactorMetaData()) {
        // Service routing wins. When at least one listed service id is valid, the event goes to
        // those services and entity grouping is never tried.
        MetaData topologyMetadata = eventInfo.getFactorMetaData().get(SupportedFactors.TOPOLOGY.toString());
        if (null != topologyMetadata) {
          TopologyMetaData topoMetadata = (TopologyMetaData) topologyMetadata;
          // Every service id in the topology metadata is checked, so one event may go to several
          // service children.
          Set<String> serviceIds = topoMetadata.getMetaData("ITSIService");
          boolean foundValidService = checkAndSendEventToValidService(serviceIds, eventInfo);
          if (foundValidService) {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "EventId", eventInfo.getEventId(), "FunctionName", "handleEventMetaData", "Status", "SentToServiceEventCorrelator",
                    "ServiceIds", serviceIds,  "SmartMode", "EventsSentToServiceEventCorrelator"));
            return;
          } else {
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                    "EventId", eventInfo.getEventId(), "FunctionName", "handleEventMetaData",
                    "Status", "group by service is enabled but no valid service found", "ServiceIds", serviceIds));
          }
        }
    }

    // Reached when service grouping is off, the metadata has no topology entry, or none of the
    // listed services exists in the KV store.
    if (groupByEntityEnabled && null != eventInfo.getFactorMetaData()) {
      MetaData entityMetadata = eventInfo.getFactorMetaData().get(SupportedFactors.ENTITY.toString());
      if (null != entityMetadata) {
        EntityMetaData entity = (EntityMetaData) entityMetadata;
        // The entity title, not an id, is the key, so two entities with the same title share one
        // child.
        String entityName = entity.getMetaData(ITSIEntityFields.ENTITY_TITLE.toString());
        if (!Strings.isNullOrEmpty(entityName)) {
          sendToEntityEventCorrelator(eventInfo, entityName);
          LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle",
                  getPolicyTitle(), "EventId", eventInfo.getEventId(), "FunctionName", "handleEventMetaData", "Status",
                  "SentToEntityEventCorrelator", "EntityName", entityName, "SmartMode", "EventsSentToEntityEventCorrelator"));
          return;
        } else {
          LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle",
                  getPolicyTitle(), "EventId", eventInfo.getEventId(), "FunctionName", "handleEventMetaData",
                  "Status", "group by entity is enabled but entity name is null or empty", "EntityName", entityName));
        }
      }
    }
    // Reached when neither factor produced a usable value, including when both flags are false or
    // the event has no factor metadata.
    LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
            "EventId", eventInfo.getEventId(), "FunctionName", "handleEventMetaData", "Status", "Completed", "SmartMode", "EventsSentToDefaultEventCorrelator"));
    sendToDefaultEventCorrelator(eventInfo);
  }

  /**
   * Checks each id against the KV store and sends the event to each one found; returns true if any
   * was found. Example: for ids {a, b} with only a stored, it sends once to a and returns true,
   * and a null set returns false. A KV store error stops the loop and propagates to the event
   * handler, after ids already checked may have received the event.
   */
  private boolean checkAndSendEventToValidService(Set<String> serviceIds, EventInfo eventInfo) throws Exception {
    boolean foundValidService = false;
    if (null != serviceIds) {
      for (String serviceId : serviceIds) {
        boolean validService = validatePresenceOfService(serviceId);
        if (validService) {
          foundValidService = true;
          sendToServiceEventCorrelator(eventInfo, serviceId);
        }
      }
    }
    return foundValidService;
  }

  private void sendToServiceEventCorrelator(EventInfo eventInfo, String serviceId) throws Exception {
    // If the service correlator is not available for this service then create one.
    if (!eventCorrelatorPerService.containsKey(serviceId)) {
      createEventCorrelator(serviceId, true);
    }
    sendToEventCorrelator(eventCorrelatorPerService.get(serviceId), eventInfo);
  }

  private void sendToEntityEventCorrelator(EventInfo eventInfo, String entityName) throws Exception {
    // If the entity correlator is not available for this entity name then create one.
    if (!eventCorrelatorPerEntity.containsKey(entityName)) {
      createEventCorrelator(entityName, false);
    }
    sendToEventCorrelator(eventCorrelatorPerEntity.get(entityName), eventInfo);
  }

  private void sendToDefaultEventCorrelator(EventInfo eventInfo) throws Exception {
    // If the default event correlator is not available then create one.
    if (!eventCorrelatorPerService.containsKey("DEFAULT")) {
      createEventCorrelator("DEFAULT", true);
    }
    sendToEventCorrelator(eventCorrelatorPerService.get("DEFAULT"), eventInfo);
  }

  /**
   * One KV store lookup runs for each id of each event, with no caching in this class.
   */
  private boolean validatePresenceOfService(String serviceId) throws Exception {
    //service is valid if it exists in the kvstore
    return (null != kvStoreITSIServiceTemplate.retrieveITSIServiceById(serviceId));
  }

  /**
   * Sends with ask and blocks until the child replies, so this actor processes no other message
   * meanwhile. A timeout is logged and a new ask is sent. Because each attempt resends the event,
   * a slow child may receive it more than once. Other exceptions propagate at once without a
   * retry.
   */
  private void sendToEventCorrelator(ActorRef eventCorrelator, EventInfo eventInfo) throws Exception {
    for (int i = 0; i < retries; i++) {
      // Ask the event correlator and wait for its reply; retry on timeout.
      try {
        Future<Object> status = Patterns.ask(eventCorrelator, eventInfo, timeout);
        Await.result(status, timeout.duration());
        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "FunctionName", "sendToEventCorrelator", "Status", "Ask", "Status", "EventSendToEventCorrelator", "EventId", eventInfo.getEventId(), "FromActor", getSelf(), "ToActor", eventCorrelator));
        return;
      } catch (TimeoutException ex) {
        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "PolicyId", getPolicyKey(), "PolicyTitle", getPolicyTitle(),
                "FunctionName", "sendToEventCorrelator", "EventId", eventInfo.getEventId(), "Status", "Failed", "ErrorMessage",
                com.google.common.base.Throwables.getStackTraceAsString(ex),
                "CustomErrorMessage", MessageFormat.format("Timeout while processing event = {0}. Retry = {1}", eventInfo.getEventId(), i)));
      }
    }
    // Reached only when every attempt timed out, for example after three timeouts with the default
    // settings.
    throw new TimeoutException("Timeout after retries while processing event =" + eventInfo.getEventId());
  }

    /**
     * Returns the actor's own service map, including the DEFAULT entry, not a copy.
     */
    public Map<String, ActorRef> getEventCorrelatorPerService(){
      return eventCorrelatorPerService;
    }
}
