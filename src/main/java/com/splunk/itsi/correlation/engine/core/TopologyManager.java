/*
 * Contract for attaching service topology to seed groups and for looking up a single service
 * template by its ID.
 */
package com.splunk.itsi.correlation.engine.core;

import com.splunk.itsi.correlation.engine.algorithm.Group;
import com.splunk.itsi.topology.kvstore.ITSIServiceTemplate;

import java.util.ArrayList;
import java.util.HashMap;

public interface TopologyManager {

    ITSIServiceTemplate getITSIService(String serviceId) throws Exception;

    ArrayList<Group> buildTopologyRelation(HashMap<String, ArrayList<Group>> seedGroupsPerService) throws Exception;

}
