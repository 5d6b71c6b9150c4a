package com.splunk.itsi.correlation.engine.core;

import com.google.common.base.Throwables;
import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.message.GroupEventInfo;
import com.splunk.itsi.correlation.engine.message.GroupSelection;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.search.chunk.RulesEngineSearch;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;

/**
 * Pekko actor that scores one event against one group template for each GroupEventInfo message and
 * replies to the sender with a GroupSelection. Any other message type is logged and passed to
 * unhandled.
 */
public class EventMatcher extends AbstractActor {

    private final Logger LOGGER = LogManager.getLogger(this);

    private String actorInstanceId = LogHelper.generateRandomId(4);
    /**
     * Static, so it is computed once, when the class is initialised, from the RulesEngineSearch
     * values at that moment. Later changes to those values do not reach it.
     */
    private static String threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, Boolean.valueOf(RulesEngineSearch.isPreview), Boolean.valueOf(RulesEngineSearch.isModInput), Boolean.valueOf(RulesEngineSearch.isQueueMode));
    public Receive createReceive() {
        return receiveBuilder()
                .match(GroupEventInfo.class, message -> {
                    try {
                        // Log4j ThreadContext is per thread, and the actor may run on a different
                        // dispatcher thread for each message. The component key is therefore set
                        // again on every message rather than once.
                        ThreadContext.put("component", threadContextComponentName);
                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                                "ActorMsg", message,
                                "Status", "Received",
                                "EventId", (null == message.getEventInfo()) ? null : (message.getEventInfo()).getEventId()));

                        // Any exception from scoring lands in the catch below, including a null
                        // template or event info. The sender then gets no reply at all, rather
                        // than a GroupSelection with a false flag.
                        GroupSelection groupSelection = getGroupSelection(message);
                        // getSender() is read while this message is still being handled, which is
                        // the only time it refers to this message's sender. The reply carries no
                        // sender, so answers to it do not come back here.
                        getSender().tell(groupSelection, ActorRef.noSender());

                        LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                                "ActorMsg", message,
                                "Status", "Processed",
                                "EventId", (null == message.getEventInfo()) ? null : (message.getEventInfo()).getEventId()));
                    } catch (Exception ex) {
                        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId,
                                "ActorMsg", message,
                                "Status", "Failed",
                                "EventId", (null == message.getEventInfo()) ? null : (message.getEventInfo()).getEventId(),
                                "ErrorMessage", Throwables.getStackTraceAsString(ex)));
                    }})
                .matchAny(message -> {
                            ThreadContext.put("component", threadContextComponentName);
                            LOGGER.info(LogHelper.GenerateLogMessage(
                                    "aiId", actorInstanceId, "ActorMsg", message, "Status", "Received"
                            ));
                            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed",
                                    "FunctionName", "PekkoMessageMatching",
                                    "PekkoMessage", message));
                            // Marks the message unhandled, so Pekko publishes it as an
                            // UnhandledMessage instead of dropping it silently.
                            unhandled(message);
                        }
                )
                .build();
    }

    /**
     * @param groupEventInfo
     * @return GroupSelection for EventMatcher
     */
    private GroupSelection getGroupSelection(GroupEventInfo groupEventInfo) {
        // The template key is read outside the try below. A null template therefore fails before
        // the debug log and is logged only by the caller's catch.
        GroupTemplate groupTemplate = groupEventInfo.getGroupTemplate();
        EventInfo eventInfo = groupEventInfo.getEventInfo();

        GroupSelection groupSelection = new GroupSelection();
        groupSelection.setTemplateId(groupTemplate.get_key());
        groupSelection.setEventInfo(eventInfo);
        groupSelection.setSeedGroup(groupEventInfo.isSeed());

        try {
            LOGGER.debug(LogHelper.GenerateLogMessage("Status", "Started", "FunctionName", "getGroupSelection",
                    "FunctionMessage", MessageFormat.format("Received event scoring request between group = {0} " +
                                    "and event = {1}",
                            groupEventInfo.getGroupTemplate().get_key(),
                            eventInfo.getEventId()),
                    "TemplateId", groupEventInfo.getGroupTemplate().get_key(),
                    "EventId", eventInfo.getEventId()));

            // For now let us assume factors are text and attribute.
            MetaData textMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.TEXT.toString());
            // Either lookup may be null when the event lacks that factor type. Only when both are
            // null is the match false outright.
            MetaData attributeMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.ATTRIBUTE.toString());

            boolean isEventMatchesSeedGroup = isEventMatchesSeed(
                    groupTemplate, attributeMetaData, textMetaData, groupEventInfo.isSeed());

            // Set winner flag
            groupSelection.setIsWinner(isEventMatchesSeedGroup);
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "getGroupSelection",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)));
            // Rethrown so the actor's handler sends no reply, and the selection built above is
            // discarded.
            throw e;
        }

        return groupSelection;
    }

    /**
     * isEventMatchesSeed will return true only if there is a match of given threshold count between the
     * the seed and event.
     *
     * @param groupTemplate     to retrieve a group's threshold count and list of seed factors
     * @param attributeMetaData of the event to compare against the seed
     * @param textMetaData      of the event to compare against the seed
     * @param isSeed            flag if EventInfo is a seed event
     * @return true if number of matching factors is equal to or above the threshold count, false otherwise
     */
    public boolean isEventMatchesSeed(GroupTemplate groupTemplate, MetaData attributeMetaData, MetaData textMetaData,
                                      boolean isSeed) {
        // One missing factor type is tolerated, because the other type can still reach the
        // threshold on its own.
        if (null == groupTemplate || (null == attributeMetaData && null == textMetaData)) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName",
                    "isEventMatchesSeed", "FunctionMessage",
                    MessageFormat.format("One of the following values is null, hence returning false: " +
                            "GroupTemplate={0}, attributeMetaData={1}, textMetaData={2}.",
                            groupTemplate, attributeMetaData, textMetaData)));
            return false;
        }

        int metaDataFactorMatchCount = 0;
        // Seed events use the template's threshold as is. A template threshold of 0 or less always
        // gives true, since 0 matches already meets it.
        int matchingFactorThreshold = groupTemplate.getThreshold();

        if (!isSeed) {
            // For non-seed events the threshold is derived from the event's own number of factors
            int totalEventFactors = getTotalEventFactors(attributeMetaData, textMetaData);
            // Examples: 1 factor needs 1 match, 2 need 2, 3 need 2, and 7 need 4. An event whose
            // factor maps are empty still needs 1 and therefore matches no template.
            if (totalEventFactors <= 2) {
                matchingFactorThreshold = Math.max(totalEventFactors, 1);
            } else {
                // In case of odd number, round up to the nearest whole number
                matchingFactorThreshold = (int) Math.ceil(totalEventFactors / (double) 2);
            }
        }

        // Factors named neither attribute nor text are skipped, and names compare
        // case-insensitively. Each helper receives the full threshold, not what remains, so the
        // running total can go past it.
        for (Factor factor : groupTemplate.getFactors()) {
            if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.ATTRIBUTE.toString())) {
                metaDataFactorMatchCount += getAttributeMatchCount(attributeMetaData, factor, matchingFactorThreshold);
            } else if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.TEXT.toString())) {
                metaDataFactorMatchCount += getTextFactorMatchCount(textMetaData, factor, matchingFactorThreshold);
            }

            // Stops once the combined count across factors reaches the threshold, leaving the
            // remaining factors unscored.
            if (metaDataFactorMatchCount >= matchingFactorThreshold) {
                break;
            }
        }

        return ((metaDataFactorMatchCount >= matchingFactorThreshold));
    }

    /**
     * Accounting for the current event has factors as well a pre-established threshold,
     * the event must match the seed by equal to or greater than the given number threshold.
     *
     * eg. Total factors: 1, threshold: 1
     *     Total factors: 7, threshold: 4
     *     Total factors: 2, threshold: 2
     *
     * @param attributeMetaData metadata for attribute factors
     * @param textMetaData metadata for text factors
     * @return total count of that current event, from both attribute & text
     */
    private int getTotalEventFactors(MetaData attributeMetaData, MetaData textMetaData) {
        // Counts map entries: 3 attribute entries and 4 text entries give 7, which sets a
        // threshold of 4. A null map counts as 0. The casts throw ClassCastException if the
        // MetaData is any other subtype.
        int numOfAttributeFactors = 0;
        int numOfTextFactors = 0;

        if (attributeMetaData != null) {
            Map<String, String> attributeFactors = ((AttributeMetaData) attributeMetaData).getMetaData();
            if (attributeFactors != null) {
                numOfAttributeFactors += attributeFactors.size();
            }
        }

        if (textMetaData != null) {
            Map<String, String> textFactors = ((TextMetaData) textMetaData).getMetaData();
            if (textFactors != null) {
                numOfTextFactors += textFactors.size();
            }
        }

        return numOfAttributeFactors + numOfTextFactors;
    }

    /**
     * getAttributeMatchCount will return the score/count of matching attribute factors between
     * the event and the seed factor.
     *
     * @param attributeMetaData metadata from event
     * @param factor            group factor/template
     * @param threshold         minimum matches
     * @return number of attribute factors that match
     */
    public int getAttributeMatchCount(MetaData attributeMetaData, Factor factor, int threshold) {
        // A threshold of 0 returns 0 without comparing anything, since no match is needed to meet
        // it. The caller's total check then passes.
        if (null == attributeMetaData || null == factor || 0 == threshold) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNullOrZero", "FunctionName",
                    "getAttributeMatchCount", "FunctionMessage",
                    MessageFormat.format("One of the following values is null, which leads to zero match count for " +
                            "attribute factor matching: {0}, {1}, {2}", attributeMetaData, factor, threshold)));
            return 0;
        }

        // The cast throws ClassCastException for any other MetaData subtype.
        Map<String, String> attributeFactors = ((AttributeMetaData) attributeMetaData).getMetaData();
        ArrayList<String> factorMetaData = factor.getMetaData();

        if (null == attributeFactors || null == factorMetaData) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName",
                    "getAttributeMatchCount", "FunctionMessage",
                    MessageFormat.format("Either attribute factor={0} or groupFactorMetadata={1} is null, hence " +
                                    "returning count=0.",
                            attributeFactors, factorMetaData)));

            return 0;
        }

        return getMatchingFactorCount(attributeFactors, factorMetaData, threshold);
    }

    /**
     * getTextFactorMatchCount will return the score/count of matching text factors between
     * the event and the seed factor.
     *
     * @param textMetaData metadata from event
     * @param factor       group factor/template
     * @param threshold    minimum matches
     * @return number of text factors that match
     */
    public int getTextFactorMatchCount(MetaData textMetaData, Factor factor, int threshold) {
        if (null == textMetaData || null == factor || 0 == threshold) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName",
                    "getTextFactorMatchCount", "FunctionMessage",
                    MessageFormat.format("Either {0}, {1}, or {2} is null," +
                            " which leads to zero match count for text factor matching.", textMetaData, factor, threshold)));
            return 0;
        }

        Map<String, String> textFactors = ((TextMetaData) textMetaData).getMetaData();
        ArrayList<String> factorMetaData = factor.getMetaData();

        if (null == textFactors || null == factorMetaData) {
            LOGGER.warn(LogHelper.GenerateLogMessage("Status", "FoundNull", "FunctionName",
                    "getTextFactorMatchCount", "FunctionMessage",
                    MessageFormat.format("Either textFactor={0} or groupFactorMetadata={1} is null, hence " +
                                    "returning 0.",
                            textFactors, factorMetaData)));
            return 0;
        }

        return getMatchingFactorCount(textFactors, factorMetaData, threshold);
    }

    /**
     * getMatchingFactorCount is a helper that compares the factors of the event to the seed. Based on
     * the calculation done for threshold, the number of factors that do match are tallied. This tally
     * is used to compare between the factor's overall metric and the threshold.
     *
     * @param eventFactors map of event's factors from the event
     * @param groupFactors list of group template's factors as key=value strings
     * @param threshold maximum number of matching factors
     * @return number of factors matching between the event and seed
     */
    private int getMatchingFactorCount(Map<String, String> eventFactors, ArrayList<String> groupFactors, int threshold) {
        // Each group entry is "key=value", split at the first '=' only, so "k=a=b" gives key "k"
        // and value "a=b". "k=" asks only for the key to be present. Entries without '=' are
        // skipped. Keys and values compare case-sensitively, and duplicate entries are each
        // counted.
        int matchedFactors = 0;

        for (String keyValue : groupFactors) {
            // trim removes only outer whitespace. "k = v" therefore yields key "k " and value "
            // v", which match only keys and values containing those spaces.
            String[] tokens = keyValue.trim().split("=", 2);
            if (tokens == null || tokens.length < 2) {
                continue;
            }

            String key = tokens[0];
            String value = tokens[1];

            // Regular match for values unless the group rule value is empty.
            // Empty value indicates that matching the presence by key alone is sufficient.
            if (eventFactors.containsKey(key)) {
                if (!"".equals(value) && !eventFactors.get(key).isEmpty() && eventFactors.get(key).equals(value)) {
                    matchedFactors++;
                } else if ("".equals(value)) {
                    // With an empty group value the key only has to exist; the event's value, even
                    // an empty one, is not checked.
                    matchedFactors++;
                }
            }

            // Return early if the number of matched factors meets or exceeds the minimum required
            if (matchedFactors >= threshold) {
                // Returns as soon as the count reaches the threshold, so for a threshold of 1 or
                // more the result never exceeds it.
                return matchedFactors;
            }
        }

        return matchedFactors;
    }
}
