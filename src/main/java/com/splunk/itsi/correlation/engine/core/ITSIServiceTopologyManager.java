/*
 * Attaches service topology to correlation seed groups. buildTopologyRelation walks a map of
 * service ID to groups and hands each entry to setServiceTopologyToSeedGroups. That method reads
 * the service template from the KV store and builds one Topology from the service's title and the
 * titles of the services that depend on it and that it depends on. It then stores that Topology on
 * every group of the entry. A null or "DEFAULT" ID, or a service the store does not return, gets a
 * DEFAULT topology instead. Templates fetched for dependencies are cached in
 * serviceIdTemplateMapping for the life of the instance and reused on later calls.
 */
package com.splunk.itsi.correlation.engine.core;

import com.google.common.base.Throwables;
import com.splunk.itsi.correlation.engine.algorithm.Group;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.MetaDataMessage;
import com.splunk.itsi.topology.common.Topology;
import com.splunk.itsi.topology.kvstore.ITSIServiceTemplate;
import com.splunk.itsi.topology.kvstore.KvStoreITSIServiceTemplate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ITSIServiceTopologyManager implements TopologyManager {

    private static final Logger LOGGER = LogManager.getLogger(ITSIServiceTopologyManager.class.getName());

    /**
     * Store client built once in the constructor from the metadata's settings; every template
     * lookup in this class goes through it.
     */
    private KvStoreITSIServiceTemplate kvstore;
    /**
     * Cache of service ID to template, filled only by getTopology and only with non-null
     * templates, so a missing service is queried again each time it is named; nothing here ever
     * clears it.
     */
    private HashMap<String, ITSIServiceTemplate> serviceIdTemplateMapping;

    /**
     * Throws IllegalArgumentException when the metadata or its settings map is null or empty, or
     * when the store client cannot be built, so a constructed instance always has a non-null
     * kvstore.
     */
    public ITSIServiceTopologyManager(MetaDataMessage metadata) {
        if (metadata == null || metadata.getData() == null || metadata.getData().isEmpty()) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "FoundNullFoundEmpty", "ErrorMessage", "Requires MetaDataMessage instance to initialize Service Topology utility."));
            throw new IllegalArgumentException("Failed to initialize utility.");
        }
        // Get KvStore variables
        Map<String, String> settings = metadata.getData();
        try {
            // Reads the "splunkduri" and "session_key" settings; a missing key is passed on as
            // null rather than failing at this point.
            this.kvstore = new KvStoreITSIServiceTemplate(settings.get("splunkduri"), settings.get("session_key"), "nobody", "SA-ITOA");
        } catch(Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "KvStoreITSIServiceTemplateInit", "ErrorMessage", Throwables.getStackTraceAsString(e)));
            // The underlying exception is only logged; the caller gets a new exception that does
            // not carry it as its cause.
            throw new IllegalArgumentException("Failed to get http token handler because of invalid metadata.");
        }
        // Initialize mapping between service ID and ITSIServiceTemplate
        this.serviceIdTemplateMapping = new HashMap<String, ITSIServiceTemplate>();
    }

    /**
     * Collects the groups of every entry into one list, in the map's iteration order, which a
     * HashMap does not fix; entries whose result is null or empty add nothing. For {"DEFAULT":
     * [g1, g2], "svcA": [g3]} the result holds g1, g2 and g3, with g1 and g2 sharing one DEFAULT
     * topology.
     */
    @Override
    public ArrayList<Group> buildTopologyRelation(HashMap<String, ArrayList<Group>> seedGroupsPerService) throws Exception {
        ArrayList<Group> seedGroupsWithTopology = new ArrayList<Group>();
        for(Map.Entry<String, ArrayList<Group>> seedGroupPerService : seedGroupsPerService.entrySet()) {
            String serviceId = seedGroupPerService.getKey();
            ArrayList<Group> seedGroups = seedGroupPerService.getValue();
            try {
                ArrayList<Group> groupsWithTopo = this.setServiceTopologyToSeedGroups(serviceId, seedGroups);
                if(groupsWithTopo != null && !groupsWithTopo.isEmpty()) {
                    // Reads the name and service ID from the first group only, because every group
                    // in the list carries the same Topology object.
                    LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Processing", "FunctionName", "buildTopologyRelation", "FunctionMessage", MessageFormat.format("Setting topology information to {0} seed groups of {1} with service ID {2}.", groupsWithTopo.size(), groupsWithTopo.get(0).getTopology().getName(), groupsWithTopo.get(0).getTopology().getServiceId())));
                    seedGroupsWithTopology.addAll(groupsWithTopo);
                   
                }
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(e), "CustomErrorMessage", "Error while establishing topology relationship between seed groups."));
                // Rethrowing stops the whole batch at the first failing service, while groups of
                // entries handled earlier keep the topology already set on them.
                throw e;
            }
        }
        return seedGroupsWithTopology;
    }

    /**
     * Queries the store on every call; it neither reads nor fills the template cache.
     */
    @Override
    public ITSIServiceTemplate getITSIService(String serviceId) throws Exception {
        ITSIServiceTemplate serviceTemplate = this.kvstore.retrieveITSIServiceById(serviceId);
        return serviceTemplate;
    }

    /**
     * Sets the topology on the given groups in place and returns the same list instance it
     * received.
     */
    public ArrayList<Group> setServiceTopologyToSeedGroups(String serviceId, ArrayList<Group> seedGroups) throws Exception {
        if(serviceId == null) {
            // assigns a default topology to all the seed groups here.
            return this.setGroupsToDefaultService(seedGroups);
        } else if (serviceId.equals("DEFAULT")) {
            return this.setGroupsToDefaultService(seedGroups);
        }
        ITSIServiceTemplate serviceTemplate;
        // A service is found in the cache only if an earlier call resolved it as a neighbour; a
        // template fetched on the else branch is not stored.
        if(this.serviceIdTemplateMapping.containsKey(serviceId)) {
            serviceTemplate = this.serviceIdTemplateMapping.get(serviceId);
        } else {
            serviceTemplate = this.kvstore.retrieveITSIServiceById(serviceId);
        }
        // An ID the store does not know falls back to DEFAULT rather than failing.
        if(serviceTemplate == null) {
            // assigns a default topology to all the seed groups here.
            return this.setGroupsToDefaultService(seedGroups);
        }
        String serviceTitle = serviceTemplate.getTitle();
        ArrayList<String> serviceIdsDependingOnMe = serviceTemplate.getServicesDependingOnMeAsIds();

        ArrayList<String> serviceIdsDependsOn = serviceTemplate.getServicesDependsOnAsIds();
        // One Topology is built per call and shared by all groups of this service.
        Topology topo = this.getTopology(serviceId, serviceTitle, serviceIdsDependingOnMe, serviceIdsDependsOn);
        for(Group seedGroup : seedGroups) {
            seedGroup.setTopology(topo);
        }
        return seedGroups;
    }

    /**
     * Resolves each neighbour ID to its title, checking the cache first and the store second. IDs
     * the store does not return are skipped, so the topology lists only neighbours that resolve,
     * and a null ID list counts as empty. A store exception propagates and discards the partly
     * built topology.
     */
    private Topology getTopology(String serviceId, String serviceTitle, ArrayList<String> serviceIdsDependingOnMe,
                                    ArrayList<String> serviceIdsDependsOn) throws Exception {
        Topology topology = new Topology(serviceId, serviceTitle);
        if(serviceIdsDependingOnMe != null) {
            for(String dependingServiceId : serviceIdsDependingOnMe) {
                if(this.serviceIdTemplateMapping.containsKey(dependingServiceId) && this.serviceIdTemplateMapping.get(dependingServiceId) != null) {
                    topology.addDepengingOnMe(this.serviceIdTemplateMapping.get(dependingServiceId).getTitle());
                } else {
                    ITSIServiceTemplate serviceTemplate = this.kvstore.retrieveITSIServiceById(dependingServiceId);
                    if(serviceTemplate != null) {
                        topology.addDepengingOnMe(serviceTemplate.getTitle());
                        // Caching only found templates keeps the cache free of null values, so
                        // later lookups of this ID skip the store.
                        this.serviceIdTemplateMapping.put(dependingServiceId, serviceTemplate);
                    }
                }
            }
        }
        if(serviceIdsDependsOn != null) {
            for(String dependentServiceId : serviceIdsDependsOn) {
                if(this.serviceIdTemplateMapping.containsKey(dependentServiceId) && this.serviceIdTemplateMapping.get(dependentServiceId) != null) {
                    topology.addDependsOn(this.serviceIdTemplateMapping.get(dependentServiceId).getTitle());
                } else {
                    ITSIServiceTemplate serviceTemplate = this.kvstore.retrieveITSIServiceById(dependentServiceId);
                    if(serviceTemplate != null) {
                        topology.addDependsOn(serviceTemplate.getTitle());
                        this.serviceIdTemplateMapping.put(dependentServiceId, serviceTemplate);
                    }
                }
            }
        }
        return topology;
    }

    private ArrayList<Group> setGroupsToDefaultService(ArrayList<Group> seedGroups) {
        // A fresh DEFAULT topology is made per call and shared only by the groups passed in that
        // call.
        Topology topology = new Topology("DEFAULT", "DEFAULT");
        for(Group seedGroup : seedGroups) {
            seedGroup.setTopology(topology);
        }
        return seedGroups;
    }


}
