package com.splunk.itsi.correlation.engine.algorithm;

import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.EventMetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.correlation.engine.utils.AttributeFactorValue;
import com.splunk.itsi.correlation.engine.utils.FactorValue;
import com.splunk.itsi.correlation.engine.utils.TextFactorValue;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.utils.EventManagementArg;
import com.splunk.itsi.utils.PropertyLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @description Clustering algorithm. It clusters events into groups based on the similarity of its metadata and
 *              creates the list of seed groups. It is impacted by various input factors such as number of events,
 *              number of factors in each event, weights and the configured thresholds.
 *              <p>
 *              If customized thresholds are enabled (the default), the number of fields in event metadata selects one
 *              of a set of predefined threshold values, each of which can still be overridden by a property.
 *              Otherwise the generic threshold properties are used.
 */
public class EventCorrelationAlgo {

    /** Logger Object. */
    private final static Logger LOGGER = LogManager.getLogger(EventCorrelationAlgo.class.getName());

    private ArrayList<Group> seedGroups;
    private ArrayList<Group> firstLevelSeedGroups;
    private ArrayList<ArrayList<Group>> levelWiseGroups;
    private TreeMap<Double, ArrayList<Group>> groupMeritMap;
    private int clusterLevels = 0;
    private int totalEvents = 0;
    private int minEventsInFirstLevelGroup = 5;
    private double eventCountThresholdConstant = 0.7;
    private int commonEventsBetweenGroups = 80;
    private int eligibleGroupToCombine = 30;
	/**
	 * Share of the merit given to the factor merit; the rest goes to the event merit.
	 */
	private double importanceOfFactorEvent = 0.5;
    /**
     * Used as the pruning step in selectSeedGroups and as the factor allowance in calThreshold.
     */
    private int factorDifferenceAllowed = 2;
	/**
	 * Upper bound on the number of groups findGrouping returns.
	 */
	private int maxSeedGroupLimit = 200;
    private double textWeight = 0;
    private double attributeWeight = 0;

	/**
	 * Set by setMaxGroupInfo and used as denominators in the merit calculations.
	 */
	private int maxTextFactorCount = 0;
	private int maxAttributeFactorCount = 0;
	private int maxEventCount = 0;

	/**
	 * @description Initialize the algorithm with all the tunable thresholds that decide the clustering scenarios.
	 * 
	 * @param splunkArgs
	 * 			An object of type EventManagementArg having data received from
	 * 			the input filter to the script
	 */
	public EventCorrelationAlgo(EventManagementArg splunkArgs) {
		seedGroups = new ArrayList<Group>();
		firstLevelSeedGroups = new ArrayList<Group>();
		levelWiseGroups = new ArrayList<ArrayList<Group>>();
		// Reverse order makes iteration yield the highest merit first, which getSeedGroups relies
		// on.
		groupMeritMap = new TreeMap<Double, ArrayList<Group>>(Collections.reverseOrder());

        int totalNumOfFields = 0;
        // Without arguments, both weights stay 0 and the field count stays 0.
        if(splunkArgs != null && splunkArgs.getEventMngArgs() != null && !splunkArgs.getEventMngArgs().isEmpty()) {
            // Both weights must be present as numeric strings. parseDouble throws
            // NumberFormatException on non-numeric text and NullPointerException on a missing key.
            double textRelativeWeight = Double.parseDouble(splunkArgs.getEventMngArgs().get(SupportedFactors.TEXT.toString()));
            double attributeRelativeWeight = Double.parseDouble(splunkArgs.getEventMngArgs().get(SupportedFactors.ATTRIBUTE.toString()));

            String[] listOfTextFields = splunkArgs.getEventMngArgValue("text_fields", ",");
            String[] listOfAttributeFields = splunkArgs.getEventMngArgValue("attribute_fields", ",");

            // Weights are normalised to sum to about 1 and rounded to two decimals. For example,
            // relative weights 2 and 1 give 0.67 and 0.33.
            textWeight = (double) Math.round(textRelativeWeight / (textRelativeWeight + attributeRelativeWeight) * 100) / 100;
            attributeWeight = (double) Math.round(attributeRelativeWeight / (textRelativeWeight + attributeRelativeWeight) * 100) / 100;

            int numOfTextFields = (listOfTextFields == null) ? 0 : listOfTextFields.length;
            int numOfAttributeFields = (listOfAttributeFields == null) ? 0 : listOfAttributeFields.length;

            // Compute the total number of fields
            totalNumOfFields = numOfTextFields + numOfAttributeFields;
        }

        boolean useCustomizedThresholds = PropertyLoader.getProperty("use_customized_thresholds", true);
        if(useCustomizedThresholds) {
            // Grouping number of fields into 5 different sets and taking a different set of empirical thresholds for each of the above buckets
	        int minEventsInFirstLevelGroup1 = 0, minEventsInFirstLevelGroup2 = 2, minEventsInFirstLevelGroup3 = 3, minEventsInFirstLevelGroup4 = 4, minEventsInFirstLevelGroup5 = 5;
	        double eventCountThresholdConstantGroup1 = 0.0, eventCountThresholdConstantGroup2 = 0.4, eventCountThresholdConstantGroup3 = 0.5, eventCountThresholdConstantGroup4 = 0.6,
	            eventCountThresholdConstantGroup5 = 0.7;

            // A field count of 0 matches no bucket, so the field defaults of 5 and 0.7 remain.
            if (totalNumOfFields >=1 && totalNumOfFields <=5) {
                minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_first_level_group1", minEventsInFirstLevelGroup1);
                eventCountThresholdConstant = PropertyLoader.getProperty("event_count_threshold_constant_group1", eventCountThresholdConstantGroup1);
            } else if(totalNumOfFields >=6 && totalNumOfFields <=10) {
                minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_first_level_group2", minEventsInFirstLevelGroup2);
                eventCountThresholdConstant = PropertyLoader.getProperty("event_count_threshold_constant_group2", eventCountThresholdConstantGroup2);
            } else if(totalNumOfFields >=11 && totalNumOfFields <=15) {
                minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_first_level_group3", minEventsInFirstLevelGroup3);
                eventCountThresholdConstant = PropertyLoader.getProperty("event_count_threshold_constant_group3", eventCountThresholdConstantGroup3);
            } else if(totalNumOfFields >=16 && totalNumOfFields <=20) {
                minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_first_level_group4", minEventsInFirstLevelGroup4);
                eventCountThresholdConstant = PropertyLoader.getProperty("event_count_threshold_constant_group4", eventCountThresholdConstantGroup4);
            } else if(totalNumOfFields > 20) {
                minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_first_level_group5", minEventsInFirstLevelGroup5);
                eventCountThresholdConstant = PropertyLoader.getProperty("event_count_threshold_constant_group5", eventCountThresholdConstantGroup5);
            }

        } else {
	        // The generic properties fall back to the field defaults of 5 and 0.7.
	        minEventsInFirstLevelGroup = PropertyLoader.getProperty("min_events_in_group", minEventsInFirstLevelGroup);
            eventCountThresholdConstant = PropertyLoader.getProperty("higher_level_event_threshold_constant", eventCountThresholdConstant);
        }

        // These are read in both modes. commonEventsBetweenGroups is a percentage of the smaller
        // group, and eligibleGroupToCombine is a percentage of all events.
        commonEventsBetweenGroups = PropertyLoader.getProperty("common_events_between_groups", commonEventsBetweenGroups);
        eligibleGroupToCombine = PropertyLoader.getProperty("eligible_group_to_combine", eligibleGroupToCombine);
        importanceOfFactorEvent = PropertyLoader.getProperty("relative_importance_of_factor_event", importanceOfFactorEvent);
        factorDifferenceAllowed = PropertyLoader.getProperty("factor_difference_allowed", factorDifferenceAllowed);
        maxSeedGroupLimit = PropertyLoader.getProperty("max_seedgroup_limit", maxSeedGroupLimit);
	}

	/**
	 * @description Clusters events into groups based on the similarity of its metadata and creates seed
	 *              groups.
	 * 
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 * @return seedGroups
	 * 			A list of seed groups created by cluster algorithm, ordered by merit.
	 */
	public ArrayList<Group> findGrouping(ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData) {
		ArrayList<BitSet> firstLevelBitGroups;
		ArrayList<BitSet> candidateSeedBitGroups;
		HashMap<Integer, ArrayList<Group>> levelWiseSeedGroups;

        LOGGER.info(LogHelper.GenerateLogMessage(
	        "Status", "Started",
	        "FunctionName", "findGrouping",
	        "FunctionMessage", MessageFormat.format("Running Smart Mode algorithm to identify seed groups from {0} events and {1} event metadata.", eventsMetaData.size(), bagOfWords.size())
        ));

		totalEvents = eventsMetaData.size();
		if (totalEvents > 0) {
			// Step 1
			// ------
			// Create "first level clusters"
			firstLevelBitGroups = createFirstLevelGroupings(bagOfWords, eventsMetaData);

			// Step 2
			// ------
			candidateSeedBitGroups = getCandidateSeedGroups(firstLevelBitGroups, eventsMetaData.size());

			// Step 3
			// ------
			// Create groups using prominent factors (but its level will be 1
			// because only one factor has contributed in grouping the events
			if (candidateSeedBitGroups.size()==0)
				LOGGER.debug(LogHelper.GenerateLogMessage(
					"Status", "FoundZero",
					"FunctionName", "findGrouping",
					"FunctionMessage", "No seed groups from first-level grouping."
				));
			else {
				processCandidateSeedGroups(candidateSeedBitGroups, bagOfWords, eventsMetaData);
				LOGGER.debug(LogHelper.GenerateLogMessage(
					"Status", "Processing",
					"FunctionName", "findGrouping",
					"FunctionMessage", MessageFormat.format("Number of seed groups formed by merging candidate level 1 groups: {0}", getFirstLevelSeedGroups().size())
				));
			}

			// Step 4
			// ------
			// Get the remaining first level groups and list of records which
			// are not at all part of grouping
			GroupInfo remainingGroupInfo = getRemainingFirstLevelGroups(firstLevelBitGroups, candidateSeedBitGroups, bagOfWords, eventsMetaData);
			LOGGER.debug(LogHelper.GenerateLogMessage(
				"Status", "Processing",
				"FunctionName", "findGrouping",
				"FunctionMessage", MessageFormat.format("Number of remaining level 1 groups participating in higher-level grouping: {0}",remainingGroupInfo.getGroups().size())
			));

			// From here on only the Group member sets are used, so the caller's lists are emptied
			// whenever there was at least one event.
			bagOfWords.clear();
			eventsMetaData.clear();

			// create higher level groups
			// Step 5 to 7
			// -----------
			createHigherLevelGroups(remainingGroupInfo);
			LOGGER.debug(LogHelper.GenerateLogMessage(
				"Status", "Processing",
				"FunctionName", "findGrouping",
				"FunctionMessage", "Finished creating grouping at different levels."
			));

			// Step 8
			// ------
			// Select seed groups using the groups formed in step 5 to step 7
            LOGGER.debug(LogHelper.GenerateLogMessage(
                "Status", "Processing",
                "FunctionName", "findGrouping",
                "FunctionMessage", "Initiating the logic of selecting seed groups."
            ));
			// Level-wise list index 0 is level 2, so its size + 1 is the highest level number.
			// setMaxGroupInfo, calAndAddLevelWiseSeedGroupMerit and getDescription all read it.
			setClusterLevels(getLevelWiseGroups().size() + 1);
			levelWiseSeedGroups = selectSeedGroups();
			// This only empties the outer list. The inner level lists already placed in
			// levelWiseSeedGroups are the same objects and stay intact.
			getLevelWiseGroups().clear();

			// This must run before any merit is computed, because the merits divide by the maxima
			// it sets.
			setMaxGroupInfo(levelWiseSeedGroups, getFirstLevelSeedGroups());

			// First-level seed groups enter the merit map before the higher levels, so they come
			// first among groups with equal merit.
			calAndAddSeedGroupMerit(getFirstLevelSeedGroups(), 1);
			calAndAddLevelWiseSeedGroupMerit(levelWiseSeedGroups);

            LOGGER.debug(LogHelper.GenerateLogMessage(
                "Status", "Processing",
                "FunctionName", "findGrouping",
                "Status", "Completed"
            ));
		}

		return getSeedGroups();
	}

	/**
	 * @description Creates the first level clusters.
	 * 
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 * @return bitGroups
	 * 			A list of bitgroups and each element in the list represents a
	 * 			factor and its corresponding list of events. However, this list
	 * 			contains data only for the factors which satisfies the event
	 * 			count criteria for first level grouping.
	 */
	private ArrayList<BitSet> createFirstLevelGroupings(
			ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData) {

		int numOfFirstLevelGroups = 0;
		// minEventsInFirstLevelGroup is a percentage of all events, and a factor needs strictly
		// more matches than the result. For example, 5 with 250 events gives 12.5, truncated to
		// 12, so at least 13 matching events are needed. With 0, a single match is enough.
		double thresholdMinEventCount = getMinEventsInFirstLevelGroup() / 100.0;
		int threshold = (int) (thresholdMinEventCount * eventsMetaData.size());
		int totalEvents = eventsMetaData.size();
		ArrayList<BitSet> bitGroups = new ArrayList<BitSet>();

		// Each bagOfWords index gets one slot in bitGroups, with null where the factor is too
		// rare, so index i here, in the candidate list and in bagOfWords all refer to the same
		// factor. createSeedGroup and getRemainingFirstLevelGroups depend on this alignment.
		for (FactorValue factorValue : bagOfWords) {
			BitSet bitGroup = new BitSet(totalEvents);
			for (int i=0; i<eventsMetaData.size(); i++) {
				EventMetaData eventData = eventsMetaData.get(i);
				if (factorValue instanceof TextFactorValue) {
					TextMetaData eventTextMetaData = (TextMetaData) eventData.getFactorMetaData(SupportedFactors.TEXT.toString());
					// A text factor matches when any text value of the event equals it, under
					// whichever field name.
					if (eventTextMetaData != null && eventTextMetaData.getMetaData().values().contains(((TextFactorValue)factorValue).getValue()))
						bitGroup.set(i);
				}

				if (factorValue instanceof AttributeFactorValue) {
					AttributeMetaData eventAttributeMetaData = (AttributeMetaData) eventData.getFactorMetaData(SupportedFactors.ATTRIBUTE.toString());
					if (eventAttributeMetaData != null) {
						AttributeFactorValue attributeFactorValue = (AttributeFactorValue)factorValue;
						HashMap<String,String> eventMetadataValue = eventAttributeMetaData.getMetaData();
						// An attribute factor matches only when the event has the same key with an
						// equal value.
						if (eventMetadataValue.containsKey(attributeFactorValue.getKey()) &&
								eventMetadataValue.get(attributeFactorValue.getKey()).equals(attributeFactorValue.getValue())) {
							bitGroup.set(i);
						}
					}
				}
			}

			// Rejected factors keep their slot as null so indices stay aligned.
			if (bitGroup.cardinality() > threshold) {
				numOfFirstLevelGroups++;
				bitGroups.add(bitGroup);
			} else bitGroups.add(null);
		}

        LOGGER.debug(LogHelper.GenerateLogMessage(
            "Status", "Completed",
            "FunctionName", "createFirstLevelGroupings",
            "FunctionMessage", MessageFormat.format("Number of level 1 groups: {0}", numOfFirstLevelGroups)
        ));

		return bitGroups;
	}

	/**
	 * @description Selects all the level1 groups, which is eligible to
	 * 				participate in merging process for initial seed group creation.
	 * 				The eligibility is determined by the percentage of events present
	 * 				in the group and it need to be higher than the configured threshold.
	 * 
	 * @param firstLevelGroups
	 * 			A list of level 1 groups created based on the similarity in metadata.
	 * @param noOfEvents
	 * 			Number of events present in the incident
	 * @return candidateSeedGroups
	 * 			A list of qualifying level1groups, which willing to participate in the group merging process.
	 * 			However, this list contains data only for the factors which satisfies the event
	 * 			count criteria for first level grouping.
	 */
	private ArrayList<BitSet> getCandidateSeedGroups(ArrayList<BitSet> firstLevelGroups, int noOfEvents) {
        int candidateForMerging = 0;
		double thresholdCandidateSeedGroups = eligibleGroupToCombine / 100.0;
		// eligibleGroupToCombine is a percentage of all events. For example, 30 with 250 events
		// gives 75, so a candidate needs at least 76 events. The output keeps the same size and
		// order as the input, with null for rejected groups.
		int threshold = (int) (thresholdCandidateSeedGroups * (float) noOfEvents);
		ArrayList<BitSet> candidateSeedGroups = new ArrayList<BitSet>();
		for (int i = 0; i < firstLevelGroups.size(); i++) {
			BitSet group = firstLevelGroups.get(i);
			if (group != null) {
				if (group.cardinality() > threshold) {
					candidateSeedGroups.add(group);
                    candidateForMerging++;
				} else candidateSeedGroups.add(null);
			} else candidateSeedGroups.add(null);
		}
        LOGGER.debug(LogHelper.GenerateLogMessage(
            "Status", "Completed",
            "FunctionName", "getCandidateSeedGroups",
            "Status", "Completed",
            "FunctionMessage", MessageFormat.format("Number of candidate level 1 groups selected for generating seed groups: {0}", candidateForMerging)
        ));
		return candidateSeedGroups;
	}

	/**
	 * @description Creates initial seed groups based on the merging process.
	 * 
	 * @param candidateSeedBitGroups
	 * 			A list of qualifying level1groups, which willing to participate in the merging process. 
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 */
	private void processCandidateSeedGroups(ArrayList<BitSet> candidateSeedBitGroups, ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData) {
		double thresholdCommonEvents = commonEventsBetweenGroups / 100.0;
		// A 1 marks a group already absorbed into an earlier seed group, so it is neither reused
		// as a partner nor started as a seed of its own.
		byte[] processedGroup = new byte[candidateSeedBitGroups.size()];
		// grouping groups
		for (int i = 0; i < candidateSeedBitGroups.size(); i++) {
			BitSet bitGroup = candidateSeedBitGroups.get(i);
			boolean isGrouped = false;
			HashMap <Integer, BitSet> similarBitGroups = new HashMap<Integer, BitSet>();

			// Process only those which are not processed in the earlier
			// iteration
			if (processedGroup[i] != 1 && bitGroup != null) {
				for (int j = i + 1; j < candidateSeedBitGroups.size(); j++) {
					BitSet otherBitGroup = candidateSeedBitGroups.get(j);
					if (processedGroup[j] != 1 && otherBitGroup != null) {
						BitSet groupClone = (BitSet) bitGroup.clone();

						int minCardinality, threshold, commonEventCount;

						// Doing AND operation on two bitgroups to get the
						// number of common events
						groupClone.and(otherBitGroup);
						commonEventCount = groupClone.cardinality();
						minCardinality = bitGroup.cardinality() < otherBitGroup.cardinality() ? bitGroup.cardinality() : otherBitGroup.cardinality();
						threshold = (int) (thresholdCommonEvents * minCardinality);
						if (commonEventCount > threshold) {
							isGrouped = true;
							int count = 0;

							// A new group joins only if it also passes the common-event test
							// against every group already accepted, not just against group i. On
							// an empty map count is 0, so the first match always joins. A match
							// that fails here stays unprocessed and can still start or join a
							// later seed group.
							for (Map.Entry<Integer, BitSet> similarBitGroup : similarBitGroups.entrySet()){
								BitSet otherSimilarBitGroup =  similarBitGroup.getValue();
								BitSet otherBitGroupClone = (BitSet) otherBitGroup.clone();
								otherBitGroupClone.and(otherSimilarBitGroup);
								commonEventCount = otherBitGroupClone.cardinality();
								minCardinality = otherSimilarBitGroup.cardinality() < otherBitGroup.cardinality() ? otherSimilarBitGroup.cardinality() : otherBitGroup.cardinality();
								threshold = (int) (thresholdCommonEvents * minCardinality);
								if (commonEventCount > threshold) count++;
							}
							if (count == similarBitGroups.size()) {
								processedGroup[j] = 1;
								similarBitGroups.put(j, otherBitGroup);
							}
						}
					}
				}
				// When isGrouped is true, the first matching group was always added, so the map is
				// never empty here.
				if (!isGrouped) {
					createSeedGroup(i, candidateSeedBitGroups, bagOfWords, eventsMetaData);
				} else {
					createSeedGroup(i, candidateSeedBitGroups, bagOfWords, eventsMetaData, similarBitGroups);
				}
			}
		}
	}

	/**
	 * @description Creates seed group based on the similarity of level one group with other groups.
	 * 
	 * @param index
	 * 			Current index of groups participating in merging process.
	 * @param candidateSeedBitGroups
	 * 			A list of qualifying level1groups, which willing to participate in the merging process.
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 */
	private void createSeedGroup(int index, ArrayList<BitSet> candidateSeedBitGroups, ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData) {
		createSeedGroup(index, candidateSeedBitGroups, bagOfWords, eventsMetaData, null);
	}

	/**
	 * @description Creates seed group based on the similar level 1 groups.
	 * 
	 * @param index
	 * 			Current index of groups participating in merging process.
	 * @param candidateSeedBitGroups
	 * 			A list of qualifying level1groups, which willing to participate in the merging process.
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 * @param similarGroups
	 * 			List of similar qualified groups
	 */
	private void createSeedGroup(int index, ArrayList<BitSet> candidateSeedBitGroups, ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData, HashMap <Integer, BitSet> similarGroups) {
		Group seedGroup = new Group();
		HashSet<String> commonEventIds;

		BitSet bitGroup = candidateSeedBitGroups.get(index);
		// index selects both the bit group and its factor, relying on the list alignment made in
		// createFirstLevelGroupings.
		seedGroup.addFactorValue(bagOfWords.get(index));
		seedGroup.addFactorIndex(index);
		HashSet<String> group1Members = getGroupMembers(bitGroup, eventsMetaData);

		if (similarGroups != null) {
			Integer similarGroupIndex;
			BitSet similarBitGroup;
			HashSet<String> group2Members;
			commonEventIds = null;
			for (Map.Entry<Integer, BitSet> similarGroup : similarGroups.entrySet()){
				similarGroupIndex = similarGroup.getKey();
				similarBitGroup = similarGroup.getValue();
				
				seedGroup.addFactorIndex(similarGroupIndex);
				seedGroup.addFactorValue(bagOfWords.get(similarGroupIndex));
				group2Members = getGroupMembers(similarBitGroup, eventsMetaData);
				// Members narrow to events that carry every merged factor. Because intersection
				// order does not matter, HashMap iteration order only affects the order of factor
				// values, not the members.
				commonEventIds = intersectionOfEventIds(group1Members, group2Members);
				group1Members = commonEventIds;
			}
		}
		seedGroup.setMembers(group1Members);
		addFirstLevelSeedGroup(seedGroup);
	}

	/**
	 * @description Returns level one groups which are left unexplored due to the lack of similarity with other groups.
	 * 
	 * @param firstLevelBitGroups
	 * 			A list of all level 1groups.
	 * @param candidateSeedBitGroups
	 * 			A list of qualifying level1groups, which willing to participate in the merging process.
	 * @param bagOfWords
	 * 			A list containing unique factors of event metadata.
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 * @return GroupInfo
	 * 			Group information containing count of qualifying groups  and its events and the respective indices.
	 */
	private GroupInfo getRemainingFirstLevelGroups(ArrayList<BitSet> firstLevelBitGroups, ArrayList<BitSet> candidateSeedBitGroups,
			ArrayList<FactorValue> bagOfWords, ArrayList<EventMetaData> eventsMetaData) {
		int totalEvents = 0;
		ArrayList<Group> remainingFirstLevelGroups = new ArrayList<Group>();
		for (int i = 0; i < firstLevelBitGroups.size(); i++) {
			BitSet firstLevelBitGroup = firstLevelBitGroups.get(i);
			BitSet candidateSeedBitGroup = candidateSeedBitGroups.get(i);
			// Exclude those which were candidates for seed groups and those in which number of events in the group did not pass for inclusion in the grouping
			if (firstLevelBitGroup != null && candidateSeedBitGroup == null) {
				Group group = new Group();
				group.addFactorValue(bagOfWords.get(i));
				group.setMembers(getGroupMembers(firstLevelBitGroup, eventsMetaData));
				// This sum counts an event once for every group containing it. For example, groups
				// of 10 and 20 sharing 5 events add up to 30, not 25. It feeds the per-group
				// average in createHigherLevelGroups.
				totalEvents += group.getMembers().size();
				remainingFirstLevelGroups.add(group);
			}
		}

		GroupInfo remainingGroupInfo = new GroupInfo(remainingFirstLevelGroups, totalEvents);
		return remainingGroupInfo;
	}

	/**
	 * @description Returns set of events present in the grouping.
	 * 
	 * @param bitGroup
	 * 			A level1group
	 * @param eventsMetaData
	 * 			A list containing metadata of events.
	 * @return members
	 * 			A set of events present in the group.
	 */
	private HashSet<String> getGroupMembers(BitSet bitGroup, ArrayList<EventMetaData> eventsMetaData) {
		HashSet<String> members = new HashSet<String>();
		// size() is the allocated capacity in bits, which can exceed the number of events. Bits
		// are only ever set for valid event positions, so get(i) is false past them and
		// eventsMetaData is never indexed out of range.
		for (int i = 0; i < bitGroup.size(); i++) {
			if (bitGroup.get(i)) {
				EventMetaData eventData = eventsMetaData.get(i);
				members.add(eventData.getEventId());
			}
		}

		return members;
	}

	/**
	 * @description Begins the process of creating groups at level 2 and above.
	 * 
	 * @param firstLevelGroupInfo
	 * 			Group information containing count of qualifying groups  and its events and the respective indices.
	 */
	private void createHigherLevelGroups(GroupInfo firstLevelGroupInfo) {
		ArrayList<Group> firstLevelGroup = firstLevelGroupInfo.getGroups();
		int firstLevelEventCount = firstLevelGroupInfo.getEventCount();
		GroupInfo secondLevelGroupInfo;
		ArrayList<ArrayList<Group>> levelWiseGroups;
		// The threshold is the constant times the average size of the remaining groups. For
		// example, 4 groups totalling 120 with a constant of 0.5 gives 15, so a pair needs at
		// least 16 common events. With no remaining groups the division is 0/0, which is NaN, and
		// the cast turns it into 0.
		int level2EventCountThreshold = (int) (getEventCountThresholdConstant() * ((double) firstLevelEventCount / firstLevelGroup.size()));
		// level 2
		secondLevelGroupInfo = levelTwoGrouping(firstLevelGroup, level2EventCountThreshold);

		// If no pair of groups could be found which satisfies the
		// conditions to be combined together then take the first
		// level groups as a result
		if (secondLevelGroupInfo.getGroups().isEmpty()) {
			// When no pair qualifies, the remaining first-level groups become seed groups
			// unchanged.
			addFirstLevelSeedGroups(firstLevelGroup);
		}

		// The level-2 list is stored even when empty, so levelWiseGroups always holds at least one
		// entry and index 0 is level 2.
		this.levelWiseGroups.add(secondLevelGroupInfo.getGroups());
        LOGGER.debug(LogHelper.GenerateLogMessage(
            "Status", "Completed",
            "FunctionName", "createHigherLevelGroups",
            "Status", "Processing",
            "FunctionMessage", MessageFormat.format("Number of level 2 groups: {0}", secondLevelGroupInfo.getGroups().size())
        ));

		levelWiseGroups = higherLevelGrouping(firstLevelGroupInfo, secondLevelGroupInfo);
		this.levelWiseGroups.addAll(levelWiseGroups);
	}

	/**
	 * @description Creates level 2 groups.
	 * 
	 * @param firstLevelGroups
	 * 			A list of all level 1group info.
	 * @param thresholdOnEventCount
	 * 			Minimum number of events a group should contain to qualify to be part of
	 * 			the list for creating next level group, which further prunes the
	 * 			number to groups which has a combination of factors and it should
	 * 			contain atleast minimum number of events
	 * @return GroupInfo
	 * 			Group information containing count of qualifying groups  and its events and the respective indices.
	 */
	public GroupInfo levelTwoGrouping(ArrayList<Group> firstLevelGroups, int thresholdOnEventCount) {
		int totalEvents = 0;
		Group newGroup;
		ArrayList<Group> levelGroups = new ArrayList<Group>();

		ArrayList<Group> groupsToCombine = null;
		// The indices added below are positions in the remaining first-level list, not bagOfWords
		// indices. The first-level seed groups built in createSeedGroup use bagOfWords indices
		// instead.
		for (int i = 0; i < firstLevelGroups.size() - 1; i++) {
			for (int j = i + 1; j < firstLevelGroups.size(); j++) {
				groupsToCombine = new ArrayList<Group>();
				groupsToCombine.add(firstLevelGroups.get(i));
				groupsToCombine.add(firstLevelGroups.get(j));

				newGroup = combineGroups(groupsToCombine);
				if (newGroup != null && newGroup.getMembers().size() > thresholdOnEventCount) {
					newGroup.addFactorIndex(i);
					newGroup.addFactorIndex(j);
					levelGroups.add(newGroup);
					totalEvents += newGroup.getMembers().size();
				}
			}
		}

		GroupInfo groupInfo = new GroupInfo(levelGroups, totalEvents);
		return groupInfo;
	}

	/**
	 * @description Creates level 3 and above groups.
	 * 
	 * @param firstLevelGroupInfo
	 * 			Group information of first level parent group containing count of qualifying groups and its events and the respective indices.
	 * @param secondLevelGroupInfo
	 * 			Group information containing count of qualifying groups from level 2 and its events and the respective indices.
	 * @return ArrayList<ArrayList<Group>>
	 * 			A list of groups for level>=3, one list per level.
	 */
	private ArrayList<ArrayList<Group>> higherLevelGrouping(GroupInfo firstLevelGroupInfo, GroupInfo secondLevelGroupInfo) {
		ArrayList<ArrayList<Group>> levelWiseGroups = new ArrayList<ArrayList<Group>>();
		int level = 2;
		GroupInfo previousLevelGroupInfo = secondLevelGroupInfo;
		// A level-n group combines n first-level groups, so levels stop at the number of remaining
		// groups. They also stop once a level has one group or none.
		while (previousLevelGroupInfo.getGroups() != null && previousLevelGroupInfo.getGroups().size() > 1 && level < firstLevelGroupInfo.getGroups().size()) {
			level++;
			// create all possible next level groups using level 1 groups and previous level groups
			GroupInfo levelGroupInfo = levelWiseGrouping(previousLevelGroupInfo, firstLevelGroupInfo);
			if (levelGroupInfo.getGroups() == null || levelGroupInfo.getGroups().size() <= 0) {
				break;
			}

            LOGGER.debug(LogHelper.GenerateLogMessage(
                "Status", "Completed",
                "FunctionName", "higherLevelGrouping",
                "Status", "Processing",
                "FunctionMessage", MessageFormat.format("Number of level {0} groups: {1}", level, levelGroupInfo.getGroups().size())
            ));
			levelWiseGroups.add(levelGroupInfo.getGroups());
			previousLevelGroupInfo = levelGroupInfo;
		}

		return levelWiseGroups;
	}

	/**
	 * @description Creates level 3 and above groups.
	 * 
	 * @param previousGroupInfo
	 * 			Group information of parent level groups containing count of qualifying groups and its events and the respective indices.
	 * @param firstLevelGroupInfo
	 * 			Group information containing count of qualifying groups from level 1 and its events and the respective indices.
	 * @return GroupInfo
	 * 			Group information containing count of qualifying groups from level n and its events and the respective indices.
	 */
	private GroupInfo levelWiseGrouping(GroupInfo previousGroupInfo, GroupInfo firstLevelGroupInfo) {
		int eventCount = 0;
		
		ArrayList<Group> previousGroups = previousGroupInfo.getGroups();
		ArrayList<Group> firstLevelGroups = firstLevelGroupInfo.getGroups();

		Group newGroup;
		ArrayList<Group> levelGroups;
		ArrayList<Group> groupsToCombine;

		int previousLevelEventCount = previousGroupInfo.getEventCount();

		// minimum number of events a group should contain
		int higherLevelEventCountThreshold = (int) (getEventCountThresholdConstant() * ((double) previousLevelEventCount / previousGroups.size()));
		levelGroups = new ArrayList<Group>();

		// Take each group from previous group list and iterate through the
		// lower level group list (after the factor index of the previous group)
		// to create this level group
		for(Group group : previousGroups) {
			// Only indices after getFactorIndexLast() are tried, and indices already in the group
			// are skipped, so a group is never combined with one of its own factors.
			for (int i = group.getFactorIndexLast() + 1; i < firstLevelGroups.size(); i++) {

				// If current lower level group's factor index
				// is part of the previous group then don't take it
				// for combination
				if (!group.getFactorIndex().contains(i)) {
					groupsToCombine = new ArrayList<Group>();
					groupsToCombine.add(group);
					groupsToCombine.add(firstLevelGroups.get(i));

					newGroup = combineGroups(groupsToCombine);

					// If the new group satisfies the eligibility criteria then
					// only add it to the list
					if (newGroup != null && newGroup.getMembers().size() > higherLevelEventCountThreshold) {
						newGroup.addFactorIndex(i);
						levelGroups.add(newGroup);
						eventCount += newGroup.getMembers().size();
					}
				}
			}

		}

		return new GroupInfo(levelGroups, eventCount);
	}

	/**
	 * @description Creates a new group using the common factors and events between the list of groups being considered for combining them together.
	 * 
	 * @param groupsToCombine
	 * 			List of all qualifying candidate groups participating in merging process at current level.
	 * @return combinedGroup
	 * 			Newly created combined group.
	 */
	public Group combineGroups(ArrayList<Group> groupsToCombine) {
		Group combinedGroup = new Group();

		for(Group group : groupsToCombine) {
			combinedGroup.getFactorIndex().addAll(group.getFactorIndex());
			combinedGroup.getFactorValues().addAll(group.getFactorValues());
		}

		// Requires at least two groups. With exactly one, commonEventIds stays null and the
		// members are set to null.
		HashSet<String> group1Members = groupsToCombine.get(0).getMembers();
		HashSet<String> group2Members;
		HashSet<String> commonEventIds = null;

		// Take the events of first group and do comparison with the
		// other followed group's event. Store all the common eventId
		// between them in the list of first group's event ids merged.
		for (int i = 1; i < groupsToCombine.size(); i++) {
			group2Members = groupsToCombine.get(i).getMembers();
			commonEventIds = intersectionOfEventIds(group1Members, group2Members);

			// Take the common event ids as a principal event group to
			// be compared with the next group passed by calling functions
			group1Members = commonEventIds;
		}

		combinedGroup.setMembers(commonEventIds);
		return combinedGroup;
	}

	/**
	 * @description Returns a list of event IDs which are common to both the groups.
	 * 
	 * @param eventIdList1
	 * 			List of eventIDs from Group 1.
	 * @param eventIdList2
	 * 			List of eventIDs from Group 2.
	 * @return commonEventIds
	 * 			List of event IDs which are common to both the groups.
	 */
	private HashSet<String> intersectionOfEventIds(HashSet<String> eventIdList1, HashSet<String> eventIdList2) {
		HashSet<String> commonEventIds = new HashSet<String>();
		for (String eventId : eventIdList1) {
			if (eventIdList2.contains(eventId)) {
				commonEventIds.add(eventId);
			}
		}
		return commonEventIds;
	}
	/**
	 * @description Selects seed groups from all level groups.
	 * 
	 * @return levelWiseSeedGroups
	 * 			a list of selected seed group at each level 
	 */
	private HashMap<Integer, ArrayList<Group>> selectSeedGroups() {

		HashMap<Integer, ArrayList<Group>> levelWiseSeedGroups = new HashMap<Integer, ArrayList<Group>>();
		// CASE 0: If there is only one level group available, no pruning
		// required
		if (getLevelWiseGroups().size() == 1) {
			levelWiseSeedGroups.put(2, getLevelWiseGroups().get(0));
		}

		// CASE 1: Take the list of last and second last groups and differentiate
		else if (getLevelWiseGroups().size() == 2 || getLevelWiseGroups().size() == 3) {
			int step = 1;
			levelWiseSeedGroups = selectLevelWiseSeedGroups(getLevelWiseGroups(), step, false);
		}

		// CASE 2: Take the steps for pruning to be constant at the beginning
		// then once enough levels are there reduce the pruning the level
		// difference, to gain more combinations
		else if (getLevelWiseGroups().size() > 3) {
			int step = factorDifferenceAllowed;
			levelWiseSeedGroups = selectLevelWiseSeedGroups(getLevelWiseGroups(), step, true);
		}

		return levelWiseSeedGroups;
	}

	/**
	 * @description Selects seed groups from all level groups.
	 * 
	 * @param levelWiseGroups
	 * 			A list of seed group at each level
	 * @param step
	 * 			Levels till which pruning is required
	 * @param switchMode
	 * 			Switch mode for iterations 
	 * @return levelWiseSeedGroups
	 * 			a list of selected seed group at each level 
	 */
	private HashMap<Integer, ArrayList<Group>> selectLevelWiseSeedGroups(ArrayList<ArrayList<Group>> levelWiseGroups, int step,
			boolean switchMode) {
		HashMap<Integer, ArrayList<Group>> levelSeedGroups = new HashMap<Integer, ArrayList<Group>>();
		ArrayList<Group> currentLevelGroups;
		ArrayList<Group> prevLevelSeedGroup;
		int currentLevel = levelWiseGroups.size() + 1;
		int currentIndexLevel = levelWiseGroups.size() - 1;
		// Map keys are level numbers, so list index k is stored under level k + 2. The top level
		// is kept whole. Each lower level is then pruned against the kept seed groups of the step
		// levels above it.
		levelSeedGroups.put(currentLevel, levelWiseGroups.get(currentIndexLevel));
		currentLevel--;
		currentIndexLevel--;
		int count = 0;
		while (currentIndexLevel > -1) {
			currentLevelGroups = levelWiseGroups.get(currentIndexLevel);

			// for each step remove all those level groups which is part of
			// other level groups
			for(count = 0; count < step; count++) {
				int prevLevel = currentLevel + count+1;
				int threshold = prevLevel - step;
				prevLevelSeedGroup = levelSeedGroups.get(prevLevel);
				if (prevLevelSeedGroup != null) {
					currentLevelGroups = removeGroupsContained(currentLevelGroups, prevLevelSeedGroup, threshold);
				}
			}
			if (!currentLevelGroups.isEmpty()) {
				levelSeedGroups.put(currentLevel, currentLevelGroups);
			} else {
				// A null entry marks a level that was fully pruned. The merit and maximum loops
				// skip it.
				levelSeedGroups.put(currentLevel, null);
			}

			currentLevel--;
			currentIndexLevel--;

			// This runs after the decrement, so the single-level step applies from level 4
			// downward.
			if (switchMode && currentLevel <= 4) {
				step = 1;
			}
		}
		return levelSeedGroups;
	}

	/**
	 * @description Remove all those groups which are completely part of other groups.
	 * 
	 * @param currentLevelGroups
	 * 			Groups which is considered for removal
	 * @param levelGroups
	 * 			Group which is considered as parent
	 * @param threshold
	 * 			Minimum number of factors which is part of group under consideration and the parent group.
	 * @return processLevelGroups
	 * 			List of groups to be considered for next iteration
	 */
	private ArrayList<Group> removeGroupsContained(ArrayList<Group> currentLevelGroups, ArrayList<Group> levelGroups, int threshold) {
		boolean isFactorsCompletelyContained;
		ArrayList<Group> processLevelGroups = new ArrayList<Group>();
		for (Group currentLevelGroup : currentLevelGroups) {
			Set<Integer> currentGroupFactorIndex = currentLevelGroup.getFactorIndex();
			isFactorsCompletelyContained = false;
			for(Group levelGroup : levelGroups) {
				int commonFactorCount = 0;
				Set<Integer> levelGroupFactorIndex = levelGroup.getFactorIndex();
				for (Integer index : currentGroupFactorIndex) {
					if (levelGroupFactorIndex.contains(index)) {
						commonFactorCount++;
					}
				}
				// If at least threshold factors of the group are present in the parent group, then we can remove it
				if (commonFactorCount >= threshold) {
					isFactorsCompletelyContained = true;
					break;
				}
			}
			if (!isFactorsCompletelyContained)
				processLevelGroups.add(currentLevelGroup);
		}

		return processLevelGroups;
	}

	/**
	 * @description Sets max value of text factor count, attribute factor count and event count.
	 * 
	 * @param levelWiseSeedGroups
	 * 			List of all level wise groups	
	 * @param firstLevelSeedGroups
	 * 			List of first level group
	 */
	private void setMaxGroupInfo(HashMap<Integer, ArrayList<Group>> levelWiseSeedGroups, ArrayList<Group> firstLevelSeedGroups) {
		// Local maxima shadow the fields and are copied to them only at the end. They are the
		// denominators of the factor and event merits.
		ArrayList<Group> levelSeedGroups;
		ArrayList<FactorValue> factorValues;
		int textFactorCount,attributeFactorCount, totalSeedGroups;
		totalSeedGroups=0;
		int maxTextFactorCount = 0;
		int maxAttributeFactorCount = 0;
		int maxEventCount = 0;

		// Levels with no key or a null list, left when everything was pruned, are skipped.
		for (int clusterLevel = getClusterLevels(); clusterLevel >= 2; clusterLevel--) {
			levelSeedGroups = levelWiseSeedGroups.get(clusterLevel);
			if (levelSeedGroups != null) {
				for (Group seedGroup : levelSeedGroups) {
					totalSeedGroups++;
					textFactorCount = 0;
					attributeFactorCount = 0;
					factorValues = seedGroup.getFactorValues();
					for (FactorValue factorValue : factorValues) {
						if (factorValue instanceof TextFactorValue)
							textFactorCount++;
						if (factorValue instanceof AttributeFactorValue)
							attributeFactorCount++;
					}

					if (textFactorCount > maxTextFactorCount)
						maxTextFactorCount = textFactorCount;
					if (attributeFactorCount > maxAttributeFactorCount)
						maxAttributeFactorCount = attributeFactorCount;
					if (seedGroup.getMembers().size() > maxEventCount)
						maxEventCount = seedGroup.getMembers().size();
				}
			}
		}

		for (Group firstLevelSeedGroup : firstLevelSeedGroups) {
			totalSeedGroups++;
			textFactorCount = 0;
			attributeFactorCount = 0;
			factorValues = firstLevelSeedGroup.getFactorValues();
			for (FactorValue factorValue : factorValues) {
				if (factorValue instanceof TextFactorValue)
					textFactorCount++;
				if (factorValue instanceof AttributeFactorValue)
					attributeFactorCount++;
			}

			if (textFactorCount > maxTextFactorCount)
				maxTextFactorCount = textFactorCount;
			if (attributeFactorCount > maxAttributeFactorCount)
				maxAttributeFactorCount = attributeFactorCount;
			if (firstLevelSeedGroup.getMembers().size() > maxEventCount)
				maxEventCount = firstLevelSeedGroup.getMembers().size();
		}

        LOGGER.debug(LogHelper.GenerateLogMessage(
            "Status", "Completed",
            "FunctionName", "setMaxGroupInfo",
            "Status", "Processing",
            "FunctionMessage", MessageFormat.format("Generating {0} seed groups.", totalSeedGroups)
        ));
		this.maxTextFactorCount = maxTextFactorCount;
		this.maxAttributeFactorCount = maxAttributeFactorCount;
		this.maxEventCount = maxEventCount;
	}

	/**
	 * @description Returns factor merit for a cluster.
	 * 
	 * @param textFactorCount
	 * 			Total count of text factors in a group
	 * @param attributeFactorCount
	 * 			Total count of attribute factors in a group
	 * @return factorMerit
	 * 			Factor merit for a group
	 */
	private double getFactorMerit(int textFactorCount, int attributeFactorCount) {
		double factorMerit, weightedAttribute, weightedText, maxAttributeWeight, maxTextWeight;

		weightedAttribute = attributeWeight * attributeFactorCount;
		weightedText = textWeight * textFactorCount;
		maxAttributeWeight = attributeWeight * maxAttributeFactorCount;
		maxTextWeight = textWeight * maxTextFactorCount;
		// Each count is at most its maximum, so with non-negative weights the result lies in [0,
		// 1]. For example, weights 0.75 and 0.25 with maxima 3 text and 2 attribute: 2 text and 1
		// attribute give (1.5 + 0.25) / (2.25 + 0.5), about 0.636.
		factorMerit = (weightedAttribute + weightedText) / (maxAttributeWeight + maxTextWeight);

		return factorMerit;
	}

	/**
	 * @description Returns event merit for a cluster.
	 * 
	 * @param eventCount
	 * 			Total count of events in a group.
	 * @return eventMerit
	 * 			Event merit for a group.
	 */
	private double getEventMerit(int eventCount) {
		// maxEventCount is the largest size among the same groups being scored, so the result is
		// at most 1. For example, 30 of a maximum 120 gives 0.25.
		return eventCount / (double) maxEventCount;
	}

	/**
	 * @description Returns seed group merit for a cluster.
	 * 
	 * @param factorMerit
	 * 			Factor merit for a group.
	 * @param eventMerit
	 * 			Event merit for a group.
	 * @return seedGroupMerit
	 * 			Seed group merit for a group.
	 */
	private double calSeedGroupMerit(double factorMerit, double eventMerit) {
		double seedGroupMerit;

		// The 0.5 factor scales all merits equally, so it does not change the ranking. For
		// example, importance 0.5 with 0.636 and 0.25 gives 0.5 * (0.318 + 0.125), about 0.22.
		seedGroupMerit = 0.5 * ((importanceOfFactorEvent * factorMerit) + ((1-importanceOfFactorEvent) * eventMerit)); 

		return seedGroupMerit;
	}

	/**
	 * @description Returns threshold for factor count.
	 * 
	 * @param noOfFactors
	 * 			Total count of factors in a group.
	 * @return threshold
	 * 			Factor threshold for a group.
	 */
	private int calThreshold(int noOfFactors) {
		int threshold = 0;

		// For example, 6 factors with the default of 2 give 4, 3 factors give 2, 2 factors give 2,
		// and 0 factors give 0.
		if (noOfFactors > 4)
			threshold = noOfFactors - factorDifferenceAllowed;
		else if (noOfFactors == 4 || noOfFactors == 3)
			threshold = noOfFactors - 1;
		else if (noOfFactors == 2 || noOfFactors == 1)
			threshold = noOfFactors;

		return threshold;
	}

	/**
	 * @description Calculate and add seed group merit
	 * 
	 * @param seedGroups
	 * 			List of final seed groups in each cluster.
	 */
	private void calAndAddLevelWiseSeedGroupMerit(HashMap<Integer, ArrayList<Group>> seedGroups) {
		ArrayList<Group> levelSeedGroups;

		for (int clusterLevel = getClusterLevels(); clusterLevel >= 2; clusterLevel--) {
			levelSeedGroups = seedGroups.get(clusterLevel);
			if (levelSeedGroups != null) {
				calAndAddSeedGroupMerit(levelSeedGroups, clusterLevel);
			}
		}
	}

	/**
	 * @description Calculate and add seed group merit
	 * 
	 * @param seedGroups
	 * 			List of groups formed by grouping algorithm.
	 * @param clusterLevel
	 * 			Current cluster level under consideration.
	 */
	private void calAndAddSeedGroupMerit(ArrayList<Group> seedGroups, int clusterLevel) {
		ArrayList<FactorValue> factorValues;
		int textFactorCount, attributeFactorCount;
		double factorMerit, eventMerit, seedGroupMerit;
		for (Group seedGroup : seedGroups) {
			factorValues = seedGroup.getFactorValues();
			textFactorCount = 0;
			attributeFactorCount = 0;
			for (FactorValue factorValue : factorValues) {
				if (factorValue instanceof TextFactorValue)
					textFactorCount++;
				if (factorValue instanceof AttributeFactorValue)
					attributeFactorCount++;
			}
			factorMerit = getFactorMerit(textFactorCount, attributeFactorCount);
			eventMerit = getEventMerit(seedGroup.getMembers().size());
			seedGroupMerit = calSeedGroupMerit(factorMerit, eventMerit);
			seedGroup.setMerit(seedGroupMerit);
			// Level records the number of factors, which for a merged first-level seed group
			// differs from the clusterLevel of 1 used in its description.
			seedGroup.setLevel(factorValues.size());
			seedGroup.setEventCount(seedGroup.getMembers().size());
			seedGroup.setMembershipStrength(eventMerit);
			seedGroup.setThreshold(calThreshold(factorValues.size()));
			seedGroup.setDescription(getDescription(clusterLevel, factorValues.size(),seedGroup.getMembers().size()));
			addToGroupMeritMap(seedGroup,  seedGroupMerit);
		}
	}

	/**
	 * @description Returns description for a cluster.
	 * 
	 * @param clusterLevel
	 * 			Cluster's level in tree
	 * @param factorCount
	 * 			Number of factors contain in cluster
	 * @param eventCount
	 * 			Number of events in cluster
	 * @return desc
	 * 			Description of the group.
	 */
	private String getDescription(int clusterLevel,int factorCount, int eventCount) {
		String desc = "";
		// For example, with 5 levels the upper bound is ceil(10 / 3) = 4 and the lower bound is
		// floor(5 / 3) = 1. Counts of 4 or more read as high, 1 or less as low, and others as
		// average.
		int aboveAvgClusterLevel = (int) Math.ceil(((double) 2 * getClusterLevels() / 3));
		int belowAvgClusterLevel = (int) Math.floor((double) getClusterLevels() / 3);
		if (clusterLevel == 1 && factorCount >= aboveAvgClusterLevel) {
			desc = String
					.format("%1$d/%2$d events are grouped because they share %3$d (relatively high) common field values.",
							eventCount, totalEvents, factorCount);
		} else if (clusterLevel == 1 && factorCount <= belowAvgClusterLevel) {
			desc = String.format("%1$d/%2$d events are grouped because they share %3$d common field values.",
					eventCount, totalEvents, factorCount);
		} else if (clusterLevel > 1 && factorCount >= aboveAvgClusterLevel) {
			desc = String
					.format("%1$d/%2$d events are grouped because they share %3$d (relatively high) common field values.",
							eventCount, totalEvents, factorCount);
		} else if (clusterLevel > 1 && factorCount <= belowAvgClusterLevel) {
			desc = String
					.format("%1$d/%2$d events are grouped because they share %3$d (relatively low) common field values.",
							eventCount, totalEvents, factorCount);
		} else {
			desc = String.format("%1$d/%2$d events are grouped because they share %3$d (average) common field values.",
					eventCount, totalEvents, factorCount);
		}

		return desc;
	}

	/**
	 * @description Returns the final list of seed groups, ordered by merit and limited to the maximum seed group count.
	 * 
	 * @return final seed group to be displayed 
	 */
	private ArrayList<Group> getSeedGroups() {
		ArrayList<Group> meritSeedGroups = new ArrayList<Group>();
		// Iterates from highest to lowest merit and stops once maxSeedGroupLimit groups are
		// collected. With no events the map is empty and so is the result.
		for (ArrayList<Group> seedGroups : groupMeritMap.values()) {
			for (Group group : seedGroups) {
				meritSeedGroups.add(group);
				if (meritSeedGroups.size() >= maxSeedGroupLimit)
					return meritSeedGroups;
			}
		}
		
		return meritSeedGroups;
	}

	/**
	 * @description Add a level 1 seed group in the list
	 * 
	 * @param seedGroup
	 * 			A first level seed group
	 */
	private void addFirstLevelSeedGroup(Group seedGroup) {
		firstLevelSeedGroups.add(seedGroup);
	}

	/**
	 * @description Add level 1 seed groups in the list
	 * 
	 * @param firstLevelGroups
	 * 			A list of first level groups
	 */
	private void addFirstLevelSeedGroups(ArrayList<Group> firstLevelGroups) {
		
		for (Group seedGroup : firstLevelGroups)
			firstLevelSeedGroups.add(seedGroup);
	}

	/**
	 * @description Returns list of level 1 seed groups
	 * 
	 * @return
	 * 			List of level 1 seed groups
	 */
	private ArrayList<Group> getFirstLevelSeedGroups() {

		return firstLevelSeedGroups;
	}


	/**
	 * @description Returns the groups of level 2 and above, one list per level
	 * 
	 * @return
	 * 			List of level wise groups
	 */
	private ArrayList<ArrayList<Group>> getLevelWiseGroups() {

		return levelWiseGroups;
	}

	/**
	 * @description Returns text weight to be used for summarizing result
	 * 
	 * @return textWeight
	 * 			Text metadata weight 
	 */
	public double getTextWeight() {

		return textWeight;
	}

	/**
	 * @description Returns attribute weight to be used for summarizing result
	 * 
	 * @return attributeWeight
	 * 			Attribute metadata weight
	 */
	public double getAttributeWeight() {

		return attributeWeight;
	}

	/**
	 * @description Adds the seed group into the final grouping results
	 * 
	 * @param group
	 * 			Final seed group to be added in the groups
	 * @param groupMerit
	 * 			Merit assigned to group which is used for ranking
	 */
	private void addToGroupMeritMap(Group group, double groupMerit) {
		ArrayList<Group> seedGroup = new ArrayList<Group>();
		// Groups with exactly equal merit share one list and keep the order in which they were
		// added.
		if (groupMeritMap.containsKey(groupMerit)) {
			seedGroup = groupMeritMap.get(groupMerit);
		}
		seedGroup.add(group);

		groupMeritMap.put(groupMerit, seedGroup);
	}

	/**
	 * @description Returns minimum number of events to fall in a first level group.
	 * 
	 * @return minEventsInFirstLevelGroup
	 */
	public int getMinEventsInFirstLevelGroup() {
		return minEventsInFirstLevelGroup;
	}

	/**
	 * @description Returns threshold on minimum number of events to fall in a event.
	 * 
	 * @return eventCountThresholdConstant
	 */
	public double getEventCountThresholdConstant() {
		return eventCountThresholdConstant;
	}

	/**
	 * @description Sets total number of levels in the grouping tree.
	 * 
	 * @param clusterLevels
	 * 			Levels in the grouping tree
	 */
	public void setClusterLevels(int clusterLevels) {
		this.clusterLevels = clusterLevels;
	}

	/**
	 * @description Returns total number of levels in the grouping tree.
	 * 
	 * @return clusterLevels
     */
	public int getClusterLevels() {
		return clusterLevels;
	}

	/**
	 * @description Returns the highest text factor count among the seed groups.
	 * 
	 * @return maxTextFactorCount
	 */
	public int getMaxTextFactorCount() {
		return maxTextFactorCount;
	}

	/**
	 * @description Returns the highest attribute factor count among the seed groups.
	 * 
	 * @return maxAttributeFactorCount
     */
	public int getMaxAttributeFactorCount() {
		return maxAttributeFactorCount;
	}

	/**
	 * @description Returns the highest event count among the seed groups.
	 * 
	 * @return maxEventCount
     */
	public int getMaxEventCount() {
		return maxEventCount;
	}
}
