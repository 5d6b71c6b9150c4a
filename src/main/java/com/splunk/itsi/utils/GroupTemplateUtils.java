/*
 * Indexes correlation group templates by the service or entity their factors target, and picks the
 * templates that match a given value. Each mapping scans every template's factors and uses only
 * the first metadata entry of matching TOPOLOGY or ENTITY factors. A template with several
 * matching factors is added once per match, so it can repeat under one key. getUpdatedSeedGroups
 * checks service IDs first and builds the entity map only when no service matches.
 */
package com.splunk.itsi.utils;

import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.topology.common.Topology;
import com.splunk.itsi.topology.common.TopologyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTemplateUtils {
	
	public static Map<String, ArrayList<GroupTemplate>> mappingServiceToGroupTemplates(
			List<GroupTemplate> seedGroupTemplates) throws IOException {

		Map<String, ArrayList<GroupTemplate>> seedGroupsPerService = new HashMap<String, ArrayList<GroupTemplate>>();
		for (GroupTemplate seedGroup : seedGroupTemplates) {
			ArrayList<Factor> seedFactors = seedGroup.getFactors();

			for (Factor eachFactor : seedFactors) {
				if (eachFactor.getFactorName().equals(SupportedFactors.TOPOLOGY.toString())) {
					ArrayList<String> topoMetaData = eachFactor.getMetaData();
					if (!topoMetaData.isEmpty()) {
						// The first metadata string is converted by TopologyUtils, and the
						// resulting serviceId is the key. A null serviceId becomes a HashMap null
						// key.
						Topology topo = TopologyUtils.toTopologyObject(topoMetaData.get(0));
						ArrayList<GroupTemplate> groupTemplatesOfService = seedGroupsPerService.get(topo.getServiceId());
						if (groupTemplatesOfService == null) {
							groupTemplatesOfService = new ArrayList<GroupTemplate>();
						}
						groupTemplatesOfService.add(seedGroup);
						seedGroupsPerService.put(topo.getServiceId(), groupTemplatesOfService);
					}
				}
			}
		}
		return seedGroupsPerService;
	}

	public static Map<String, ArrayList<GroupTemplate>> mappingEntityToGroupTemplates(
			List<GroupTemplate> seedGroupTemplates) throws IOException {

		Map<String, ArrayList<GroupTemplate>> seedGroupsPerEntity = new HashMap<String, ArrayList<GroupTemplate>>();
		for (GroupTemplate seedGroup : seedGroupTemplates) {
			ArrayList<Factor> seedFactors = seedGroup.getFactors();
			for (Factor eachFactor : seedFactors) {
				if (eachFactor.getFactorName().equals(SupportedFactors.ENTITY.toString())) {
					ArrayList<String> entityMetaData = eachFactor.getMetaData();
					if (!entityMetaData.isEmpty()) {
						// Metadata is read as name=value and the part after the first "=" is the
						// key, so host=web01 maps under web01. A string with no "=" makes
						// entity[1] throw.
						String[] entity = entityMetaData.get(0).split("=");
						ArrayList<GroupTemplate> groupTemplatesOfEntity = seedGroupsPerEntity.get(entity[1]);
						if (groupTemplatesOfEntity == null) {
							groupTemplatesOfEntity = new ArrayList<GroupTemplate>();
						}
						groupTemplatesOfEntity.add(seedGroup);
						seedGroupsPerEntity.put(entity[1], groupTemplatesOfEntity);
					}
				}
			}
		}
		return seedGroupsPerEntity;
	}

	public static List<GroupTemplate> getUpdatedSeedGroups(List<GroupTemplate> seedGroupTemplates, String factor)
			throws IOException {
		List<GroupTemplate> updatedSeedGroupTemplates = new ArrayList<GroupTemplate>();

		Map<String, ArrayList<GroupTemplate>> seedGroupsPerService = mappingServiceToGroupTemplates(
				seedGroupTemplates);

		// Check if factor is a service id
		if (seedGroupsPerService.containsKey(factor)) {
			// Returns the list held in the map, not a copy. A value equal to both a service ID and
			// an entity value resolves as a service.
			return seedGroupsPerService.get(factor);

		} else {
			// check if factor is an entity value
			Map<String, ArrayList<GroupTemplate>> seedGroupsPerEntity = mappingEntityToGroupTemplates(
					seedGroupTemplates);
			if (seedGroupsPerEntity.containsKey(factor)) {
				return seedGroupsPerEntity.get(factor);
			}
		}
		// When nothing matches, an empty new list is returned, never null.
		return updatedSeedGroupTemplates;
	}
}
