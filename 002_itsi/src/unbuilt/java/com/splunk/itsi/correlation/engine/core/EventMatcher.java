/*
 * Decides, for one event and one group template, whether the event matches the group, and replies
 * with the result as an Akka actor. A GroupEventInfo message goes from createReceive into
 * getGroupSelection, which reads the event's text and attribute metadata and passes them to
 * isEventMatchesSeed. That method sets a required match count and adds up per-factor counts from
 * getAttributeMatchCount and getTextFactorMatchCount. Both of those use getMatchingFactorCount to
 * compare the template's "key=value" entries with the event's fields. The result goes back to the
 * sender as a GroupSelection, and the logging context lives in static state shared by every
 * instance of the class.
 */
package com.splunk.itsi.correlation.engine.core;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.event.DiagnosticLoggingAdapter;
import akka.event.Logging;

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
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

/**
 * This class matches the received event with the seed group factors and
 * returns true if matches. It implements Actor interface to process messages.
 */
public class EventMatcher extends AbstractActor {

    /**
     * Per-instance Akka diagnostic logger; its MDC is replaced with the shared static map at the
     * start of each message.
     */
    private final DiagnosticLoggingAdapter LOGGER = Logging.getLogger(this);
    /**
     * Random id from LogHelper that tags every log line of this actor instance, so lines from
     * separate instances can be told apart.
     */
    private String actorInstanceId = LogHelper.generateRandomId(4);

    /**
     * Computed once, when the class is first loaded; later changes to the RulesEngineSearch fields
     * it is built from are not picked up.
     */
    private static String threadContextComponentName;
    /**
     * Static, so one map is shared by every EventMatcher instance; it only ever holds the
     * component entry set in the static block.
     */
    private static Map<String, Object> mdc = new HashMap<>();

    static {
        // Whatever values these RulesEngineSearch static fields hold when this class loads are
        // used for as long as the class stays loaded.
        threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(
                RulesEngineSearch.rulesEngineInstanceId,
                RulesEngineSearch.isPreview,
                RulesEngineSearch.isModInput);
        // The same component name is also put into the log4j ThreadContext on each message.
        mdc.put("component", threadContextComponentName);
    }

    /**
     * Handles incoming akka messages
     *
     * @return the message handlers of this actor
     */
    @Override
    public Receive createReceive() {

        // A GroupEventInfo gets exactly one GroupSelection reply when matching completes; if
        // anything throws, the catch below logs it and the sender receives no reply.
        return receiveBuilder().match(GroupEventInfo.class, groupEventInfo -> {
            try {
                // ThreadContext is per thread, and an actor's messages may run on different
                // dispatcher threads, so both logging contexts are set again for each message.
                LOGGER.setMDC(mdc);
                ThreadContext.put("component", threadContextComponentName);

                // The event id is null-guarded because the message may carry no EventInfo;
                // getGroupSelection then throws and the catch below logs the failure.
                LOGGER.info(LogHelper.GenerateLogMessage(
                        "aiId", actorInstanceId,
                        "ActorMsg", groupEventInfo,
                        "Status", "Received",
                        "EventId", groupEventInfo.getEventInfo() != null ? groupEventInfo.getEventInfo().getEventId() : null
                ));

                GroupSelection groupSelection = getGroupSelection(groupEventInfo);
                // The reply is sent with no sender attached, so the receiver cannot answer this
                // actor through getSender().
                getSender().tell(groupSelection, ActorRef.noSender());

                LOGGER.info(LogHelper.GenerateLogMessage(
                        "aiId", actorInstanceId,
                        "ActorMsg", groupEventInfo,
                        "Status", "Processed",
                        "EventId", groupEventInfo.getEventInfo() != null ? groupEventInfo.getEventInfo().getEventId() : null
                ));
            } catch (Exception ex) {
                // This also logs failures rethrown by getGroupSelection, with the full stack trace
                // as text.
                LOGGER.error(LogHelper.GenerateLogMessage(
                        "aiId", actorInstanceId,
                        "ActorMsg", groupEventInfo,
                        "Status", "Failed",
                        "EventId", groupEventInfo.getEventInfo() != null ? groupEventInfo.getEventInfo().getEventId() : null,
                        "ErrorMessage", Throwables.getStackTraceAsString(ex)
                ));
            }
        }).matchAny(msg -> {
            // Any other message type is logged at info and warning level and then passed on as
            // unhandled.
            LOGGER.setMDC(mdc);
            ThreadContext.put("component", threadContextComponentName);

            LOGGER.info(LogHelper.GenerateLogMessage(
                    "aiId", actorInstanceId,
                    "ActorMsg", msg,
                    "Status", "Received"
            ));
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "Failed",
                    "FunctionName","AkkaMessageMatching",
                    "AkkaMessage", msg
            ));

            // Akka's unhandled publishes the message to the event stream as an UnhandledMessage.
            unhandled(msg);
        }).build();

    }

    /**
     * Finds given an event whether the group matches is the winner
     *
     * @param groupEventInfo
     * @return GroupSelection
     */
    private GroupSelection getGroupSelection(GroupEventInfo groupEventInfo) {

        // A null template throws at get_key() before the try below, so only the receive handler
        // logs that failure.
        GroupTemplate groupTemplate = groupEventInfo.getGroupTemplate();
        EventInfo eventInfo = groupEventInfo.getEventInfo();

        // Filled in before matching so any returned selection names the template, the event and
        // the seed flag; isWinner stays false unless set below.
        GroupSelection groupSelection = new GroupSelection();
        groupSelection.setTemplateId(groupTemplate.get_key());
        groupSelection.setEventInfo(eventInfo);
        groupSelection.setSeedGroup(groupEventInfo.isSeed());

        try {

            LOGGER.debug(LogHelper.GenerateLogMessage(
                    "Status", "Started",
                    "FunctionName", "getGroupSelection",
                    "FunctionMessage", 
                    MessageFormat.format("Received event scoring request between group = {0} and " +
                            "event = {1}", groupEventInfo.getGroupTemplate().get_key(), eventInfo.getEventId()),
                    "TemplateId", groupEventInfo.getGroupTemplate().get_key(),
                    "EventId", eventInfo.getEventId()
            ));
            // Metadata is keyed by the SupportedFactors names; a missing entry comes back as null,
            // which isEventMatchesSeed handles.
            MetaData textMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.TEXT.toString());
            MetaData attributeMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.ATTRIBUTE.toString());

            boolean isEventMatchesSeedGroup = isEventMatchesSeed(groupTemplate, attributeMetaData, textMetaData, groupEventInfo.isSeed());
            groupSelection.setIsWinner(isEventMatchesSeedGroup);
            return groupSelection;

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                    "Status", "Failed",
                    "FunctionName", "getGroupSelection",
                    "ErrorMessage", Throwables.getStackTraceAsString(e)
            ));
            // Rethrown so the receive handler logs it as well and skips the reply.
            throw e;
        }

    }

    /**
     * Returns whether the event reaches the required number of matching key/value pairs across the
     * template's attribute and text factors. For a seed group the required number is the template
     * threshold; otherwise it is derived from how many fields the event carries.
     */
    public boolean isEventMatchesSeed(GroupTemplate groupTemplate, MetaData attributeMetaData, MetaData textMetaData, boolean isSeed) {

        // Check for null arguments
        if (null == groupTemplate || (null == attributeMetaData && null == textMetaData)) {
            // This exit is taken only when both metadata are null; with one present, the factors
            // of the other kind simply add zero.
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "FoundNull",
                    "FunctionName","isEventMatchesSeed",
                    "FunctionMessage",
                    MessageFormat.format("One of the following values is null, hence returning false: GroupTemplate={0}, "+
                            "attributeMetaData={1}, textMetaData={2}.", groupTemplate, attributeMetaData, textMetaData)
            ));
            return false;
        }


        // Seed groups use the template threshold unchanged.
        int matchingFactorThreshold = groupTemplate.getThreshold();
        if (! isSeed) {
            // Non-seed example: 1 field needs 1 match, 2 fields need 2, 5 fields need ceil(5/2) =
            // 3, and 6 fields need 3.
            int totalEventFactors = getTotalEventFactors(attributeMetaData, textMetaData);
            
            // With 0 fields the threshold becomes 0; the helpers return 0, the check 0 >= 0 holds,
            // and the method returns true, even when the template has no factors.
            if (totalEventFactors <= 2) {
                matchingFactorThreshold = totalEventFactors;
            }
            else {
                // this will always round-up.
                matchingFactorThreshold = (int)Math.ceil((double)totalEventFactors / 2);
            }
        }

        // Counts add up over all factors of both kinds. Each call gets the full threshold, not
        // what remains, so the sum can exceed it.
        int metaDataFactorMatchCount = 0;
        // check attribute and text supported factors
        for (Factor factor : groupTemplate.getFactors()) {
            // check for attribute factor
            if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.ATTRIBUTE.toString())) {
                metaDataFactorMatchCount += getAttributeMatchCount(attributeMetaData, factor, matchingFactorThreshold);
            }
            // check for text factor
            else if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.TEXT.toString())) {
                metaDataFactorMatchCount += getTextFactorMatchCount(textMetaData, factor, matchingFactorThreshold);
            }
            // check if we found our threshold match
            if (metaDataFactorMatchCount >= matchingFactorThreshold) {
                // Stops scanning once enough matches are found; factor names other than attribute
                // or text add nothing.
                break;
            }
        }
        return (metaDataFactorMatchCount >= matchingFactorThreshold);
    }

    /**
     * Counts the event's fields as the sizes of the two metadata maps; a null metadata object or
     * map counts zero. The casts throw ClassCastException if the entries are other MetaData
     * subtypes.
     */
    private int getTotalEventFactors(MetaData attributeMetaData, MetaData textMetaData) {
        int numOfAttributeFactors = 0;
        int numOfTextFactors = 0;

        if (attributeMetaData != null) {
            Map<String, String> attributeFactors = ((AttributeMetaData)attributeMetaData).getMetaData();
            if (attributeFactors != null) {
                numOfAttributeFactors = numOfAttributeFactors + attributeFactors.size();
            }
        }
        if (textMetaData != null) {
            Map<String, String> textFactors = ((TextMetaData)textMetaData).getMetaData();
            if (textFactors != null) {
                numOfTextFactors = numOfTextFactors + textFactors.size();
            }
        }

        return numOfAttributeFactors + numOfTextFactors;
    }

    /**
     * This method returns number of matching attribute factors between given
     * event and the group to which this actor belongs to.
     *
     * @return matchCount
     */
    public int getAttributeMatchCount(MetaData attributeMetaData, Factor factor, int threshold) {

        // check if the given parameters are valid or not
        if (null == attributeMetaData || null == factor || 0 == threshold) {
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "FoundNullOrZero",
                    "FunctionName", "getAttributeMatchCount",
                    "FunctionMessage",
                    MessageFormat.format("One of the following values is null, which leads to zero match count for " +
                            "attribute factor matching: {0}, {1}, {2}",
                            attributeMetaData, factor, threshold
                    )
            ));
            // A threshold of zero also returns 0 here before any comparison, which
            // isEventMatchesSeed treats as enough because 0 >= 0.
            return 0;
        }

        // The cast assumes the attribute entry is an AttributeMetaData; the template factor's
        // metadata is a list of "key=value" strings.
        Map<String, String> attributeFactorData = ((AttributeMetaData) attributeMetaData).getMetaData();
        ArrayList<String> groupFactorMetadata = factor.getMetaData();

        // check if factor value is null or not
        if (null == attributeFactorData || null == groupFactorMetadata) {
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "FoundNull",
                    "FunctionName","getAttributeMatchCount",
                    "FunctionMessage",
                    MessageFormat.format("Either attribute factor={0} or groupFactorMetadata={1} is null, " +
                            "hence returning count=0.", attributeFactorData, groupFactorMetadata)
            ));

            return 0;
        }

        // The count stops growing once it reaches the threshold, so it may be lower than the true
        // number of matches.
        return getMatchingFactorCount(attributeFactorData, groupFactorMetadata, threshold);
    }

    /**
     * This method returns number of matching text factors between given
     * event and the group to which this actor belongs to.
     *
     * @return matchCount
     */
    public int getTextFactorMatchCount(MetaData textMetaData, Factor factor, int threshold) {

        // check if the given parameters are valid or not
        if (null == textMetaData || null == factor || 0 == threshold) {
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "FoundNull",
                    "FunctionName", "getTextFactorMatchCount",
                    "FunctionMessage",
                    MessageFormat.format("Either {0}, {1}, or {2} is null, " +
                            "which leads to zero match count for text factor matching.", textMetaData, factor, threshold)
            ));
            return 0;
        }

        // The cast assumes the text entry is a TextMetaData.
        Map<String, String> textFactor = ((TextMetaData) textMetaData).getMetaData();
        ArrayList<String> groupFactorMetadata = factor.getMetaData();

        // check if factor value is null or not
        if (null == textFactor || null == groupFactorMetadata) {
            LOGGER.warning(LogHelper.GenerateLogMessage(
                    "Status", "FoundNull",
                    "FunctionName", "getTextFactorMatchCount",
                    "FunctionMessage",
                    MessageFormat.format("Either textFactor={0} or groupFactorMetadata={1} is null, " +
                                 "hence returning 0.",  textFactor, groupFactorMetadata)));
            return 0;
        }

        // Text factors are compared exactly like attribute factors; only the metadata subtype
        // differs.
        return getMatchingFactorCount(textFactor, groupFactorMetadata, threshold);
    }

    /**
     * Counts the template entries of the form key=value that the event satisfies, stopping once
     * threshold is reached.
     */
    private int getMatchingFactorCount(Map<String, String> eventFactors, ArrayList<String> groupFactors,
                                       int threshold) {
        int matchedFactors = 0;

        for (String keyValue : groupFactors) {
            String key;
            String value;

            // ignore if there is no factor value
            String[] tokens = keyValue.trim().split("=", 2);
            // Splits at the first '=' only: "host=web01" gives host and web01, "a=b=c" gives a and
            // b=c, and "host=" keeps an empty value because a positive limit keeps trailing empty
            // strings. "host" gives one token and is skipped. trim only affects the outer ends, so
            // spaces around '=' stay in the key and value.
            if (null == tokens || tokens.length < 2) {
                continue;
            }

            key = tokens[0];
            value = tokens[1];
            // Increment matched factor count if event contains the key and the value if not empty.
            if (eventFactors.containsKey(key)) {
                // A non-empty template value must equal the event's value exactly, including case;
                // an empty event value never matches it.
                if (!"".equals(value) && !eventFactors.get(key).isEmpty() && eventFactors.get(key).equals(value)) {
                    matchedFactors++;
                }
                else if ("".equals(value)) {
                    // An empty template value such as "host=" matches whenever the event has the
                    // key, whatever its value.
                    matchedFactors++;
                }
            }

            // Checked only after entries that split into key and value; with threshold 2 and three
            // matching entries, the loop stops after the second.
            if (matchedFactors >= threshold) {
                break;
            }
        }

        return matchedFactors;
    }

}
