package com.splunk.itsi.correlation.engine.core;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.splunk.itsi.correlation.engine.kvstore.Factor;
import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;
import com.splunk.itsi.correlation.engine.message.EventInfo;
import com.splunk.itsi.correlation.engine.message.GroupEventInfo;
import com.splunk.itsi.correlation.engine.message.GroupSelection;
import com.splunk.itsi.correlation.engine.metadata.AttributeMetaData;
import com.splunk.itsi.correlation.engine.metadata.MetaData;
import com.splunk.itsi.correlation.engine.metadata.SupportedFactors;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Decides whether an event matches a group template and replies to the sender
 * with the resulting GroupSelection.
 */
public class EventMatcher extends UntypedActor {

  private final LoggingAdapter LOGGER = Logging.getLogger(getContext().system(), this);

  @Override
  public void onReceive(Object message) throws Exception {

    if (message instanceof GroupEventInfo) {
      GroupSelection groupSelection = getGroupSelection((GroupEventInfo) message);
      // The reply goes to whoever sent the request and carries no sender, so the receiver cannot
      // reply back through it.
      getSender().tell(groupSelection, ActorRef.noSender());
    } else {
      LOGGER.warning("Invalid message received by policy executor= {}", message);
      unhandled(message);
    }

  }

  private GroupSelection getGroupSelection(GroupEventInfo groupEventInfo) {

    GroupTemplate groupTemplate = groupEventInfo.getGroupTemplate();
    EventInfo eventInfo = groupEventInfo.getEventInfo();
    GroupSelection groupSelection = new GroupSelection();
    groupSelection.setTemplateId(groupTemplate.get_key());
    groupSelection.setEventInfo(eventInfo);
    // The seed flag is copied into the reply and also decides which threshold applies below.
    groupSelection.setSeedGroup(groupEventInfo.isSeed());


    try {
      LOGGER.debug("Received event scoring request between group {} and {}",
              groupEventInfo.getGroupTemplate().get_key(), eventInfo.getEventId());

      MetaData textMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.TEXT.toString());
      MetaData attributeMetaData = eventInfo.getFactorMetaData().get(SupportedFactors.ATTRIBUTE.toString());
      boolean isEventMatchesSeedGroup = isEventMatchesSeed(groupTemplate, attributeMetaData, textMetaData, groupEventInfo.isSeed());
      groupSelection.setIsWinner(isEventMatchesSeedGroup);

    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      // On error the exception is rethrown, so no reply is sent and the supervisor handles it.
      throw e;
    }

    return groupSelection;
  }


  /**
   * Returns true if given event factor metadata matches the group template factors.
   * <p>
   * If seed is true, the match count must reach the template threshold.
   * <p>
   * Otherwise the threshold is derived from the total number of event factors
   * (attribute and text):
   * 1. if total factors are at most 2 then all must match.
   * 2. otherwise at least ceil(total factors / 2) must match.
   */
  public boolean isEventMatchesSeed(GroupTemplate groupTemplate, MetaData attributeMetaData, MetaData textMetaData, boolean isSeed) {


    // If either metadata is present the check goes on; the missing one adds zero matches.
    if (null == groupTemplate || (null == attributeMetaData && null == textMetaData)) {
      LOGGER.warning("GroupTemplate={},attributeMetaData={},textMetaData={}, "
                      + "one of value is null, hence return false",
              groupTemplate, attributeMetaData, textMetaData);
      return false;
    }

    int matchingFactorThreshold = groupTemplate.getThreshold();

    // For non-seed groups the template threshold is replaced: 1 or 2 factors need all to match, 0
    // factors still needs 1 so no template matches, 5 factors need ceil(2.5) = 3.
    if (!isSeed) {
      int totalEventFactors = getTotalEventFactors(attributeMetaData, textMetaData);
      if (totalEventFactors <= 2) {
        matchingFactorThreshold = Math.max(totalEventFactors, 1);
      } else {
        matchingFactorThreshold = (int) Math.ceil(totalEventFactors / 2.0);
      }
    }

    int metaDataFactorMatchCount = 0;
    for (Factor factor : groupTemplate.getFactors()) {
      if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.ATTRIBUTE.toString())) {
        metaDataFactorMatchCount += getAttributeMatchCount(attributeMetaData, factor, matchingFactorThreshold);
      } else if (factor.getFactorName().equalsIgnoreCase(SupportedFactors.TEXT.toString())) {
        metaDataFactorMatchCount += getTextFactorMatchCount(textMetaData, factor, matchingFactorThreshold);
      }

      // Matches add up across factors, so attribute and text matches together count toward one
      // threshold.
      if (metaDataFactorMatchCount >= matchingFactorThreshold) {
        break;  // shortcut the loop, we have reached a match result.
      }
    }

    return metaDataFactorMatchCount >= matchingFactorThreshold;
  }

  /**
   * Returns combined size of event attribute factors and event text factors
   * If only either of factor(text/attribute) is null, then it returns size of
   * another factor metadata
   * If both are null then it returns zero
   */
  private int getTotalEventFactors(MetaData attributeMetaData, MetaData textMetaData) {
    int numOfAttributeFactors = 0;
    int numOfTextFactors = 0;

    if (attributeMetaData != null) {
      // The cast assumes the attribute entry in the factor map is AttributeMetaData; any other
      // type throws ClassCastException.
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

  public int getAttributeMatchCount(MetaData attributeMetaData, Factor factor, int threshold) {

    // A threshold of 0 returns 0 here, but the caller still succeeds because 0 >= 0.
    if (null == attributeMetaData || null == factor || threshold == 0) {
      LOGGER.warning("{}, {}, {} one of value is null, which leads to zero match count for"
                      + "attribute  factor matching",
              attributeMetaData, factor, threshold);
      return 0;
    }

    Map<String, String> attributeFactors = ((AttributeMetaData) attributeMetaData).getMetaData();
    ArrayList<String> factorMetaData = factor.getMetaData();

    if (null == attributeFactors || null == factorMetaData) {
      LOGGER.warning("Either attribute factor={} or groupFactorMetadata={} is null, hence returning count to zero",
              attributeFactors, factorMetaData);
      return 0;
    }

    return getMatchingFactorCount(attributeFactors, factorMetaData, threshold);

  }

  public int getTextFactorMatchCount(MetaData textMetaData, Factor factor, int threshold) {

    if (null == textMetaData || null == factor || threshold == 0) {
      LOGGER.warning("{}, {}, {} one of value is null, which leads to zero match count for"
                      + " text factor matching",
              textMetaData, factor, threshold);
      return 0;
    }

    Map<String, String> textFactors = ((TextMetaData) textMetaData).getMetaData();
    ArrayList<String> factorMetaData = factor.getMetaData();

    if (null == textFactors || null == factorMetaData) {
      LOGGER.warning("Either textFactor={} or groupFactorMetadata={} is null, hence returning 0",
              textFactors, factorMetaData);
      return 0;
    }

    return getMatchingFactorCount(textFactors, factorMetaData, threshold);

  }

  private int getMatchingFactorCount(Map<String, String> eventFactors,
                                     ArrayList<String> groupFactors, int threshold) {
    int matchedFactors = 0;
    for (String keyValue : groupFactors) {
      // Each group factor is "key=value" split at the first '=', so "a=b=c" gives key "a" and
      // value "b=c"; entries with no '=' are ignored.
      String[] tokens = keyValue.trim().split("=", 2);
      if (tokens != null && tokens.length >= 2) {
        String key = tokens[0];
        String value = tokens[1];

        // A key present in the event matches either when the group value is empty, meaning only
        // the key is checked, or when both values are non-empty and equal.
        if (eventFactors.containsKey(key)) {
          // If value is not empty then check event factor value is also same or not
          if (!"".equals(value) && !eventFactors.get(key).isEmpty() && eventFactors.get(key).equals(value)) {
            matchedFactors++;
          } else if ("".equals(value)) {
            // If factor value is empty then just check key exists into event factor or not.
            matchedFactors++;
          }

        }

        // The count stops at the threshold, so the result is at most threshold and is not the full
        // number of matches.
        if (matchedFactors >= threshold) {
          break; // shortcut the loop, we have reached a match result.
        }
      }
    }
    return matchedFactors;
  }

}
