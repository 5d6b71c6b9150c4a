/*
 * Chooses the group of an alert for a policy with AICE on. The alert is compared with the recent
 * alerts the ML state map keeps per group id, on the policy's AICE fields; it joins the group it
 * resembles most if that group passes AggregateConfig's thresholds, or else starts a new group
 * with a random UUID. The chosen id goes into the metadata map under "groupId", and the alert is
 * added to that group's list in the ML state map, which keeps at most bagLimit alerts per group.
 */
package com.splunk.alerts;

import com.google.common.collect.ListMultimap;
import com.splunk.alerts.alertCorrelation.config.AggregateConfig;
import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertGrouper {
    private static final Logger LOGGER = LogManager.getLogger(AlertGrouper.class);

    /**
     * Read from the YAML files on first use and again after clearInternalState; a key found in
     * neither file takes the value the default file ships.
     */
    private AggregateConfig config;
    /**
     * Group ids this grouper has assigned, least recently used first.
     */
    private final LinkedHashSet<String> recentGroups = new LinkedHashSet<>();

    public void clearInternalState() {
        config = null;
        recentGroups.clear();
    }

    /**
     * Compares the event with at most maxGroupsPerMetaAlert groups of mlState, the ones this
     * grouper used most recently first, then the others (such as restored ones). A group is a
     * candidate when its closest alert reaches minAlertMatchSimilarity and its mean similarity
     * reaches similarityThreshold; the candidate with the highest mean wins, a later one only if
     * it beats the best so far by more than delta, so near ties go to the more recent group.
     */
    public void groupAlert(Map<String, String> event, Policy policy, Map<String, List<Map<String, String>>> mlState,
                           HashMap<String, String> meta) {
        AggregateConfig config = getConfig();
        Map<String, String> features = features(event, policy);

        String bestGroupId = null;
        double bestScore = 0;
        for (String groupId : candidateGroups(mlState, config)) {
            List<Map<String, String>> groupEvents = mlState.get(groupId);
            if (groupEvents == null || groupEvents.isEmpty()) {
                continue;
            }
            double sum = 0;
            double closest = 0;
            for (Map<String, String> groupEvent : groupEvents) {
                double similarity = similarity(features, features(groupEvent, policy), config);
                sum += similarity;
                closest = Math.max(closest, similarity);
            }
            double score = sum / groupEvents.size();
            if (closest >= value(config.minAlertMatchSimilarity, 0.6)
                    && score >= value(config.similarityThreshold, 0.5)
                    && (bestGroupId == null || score > bestScore + value(config.delta, 0.05))) {
                bestGroupId = groupId;
                bestScore = score;
            }
        }

        String groupId = bestGroupId != null ? bestGroupId : UUID.randomUUID().toString();
        LOGGER.debug("EventId={} GroupId={} NewGroup={} Score={}", event.get("event_id"), groupId,
                bestGroupId == null, bestScore);

        List<Map<String, String>> groupEvents = mlState.computeIfAbsent(groupId, k -> new ArrayList<>());
        groupEvents.add(new HashMap<>(event));
        int bagLimit = Math.max(1, value(config.bagLimit, 5));
        while (groupEvents.size() > bagLimit) {
            groupEvents.remove(0);
        }
        recentGroups.remove(groupId);
        recentGroups.add(groupId);
        meta.put("groupId", groupId);
    }

    private AggregateConfig getConfig() {
        if (config == null) {
            config = (AggregateConfig) new AggregateConfig().loadConfig();
            LOGGER.info("AICE grouping config={}", config);
        }
        return config;
    }

    private List<String> candidateGroups(Map<String, List<Map<String, String>>> mlState, AggregateConfig config) {
        // Groups closed meanwhile were removed from mlState by the caller.
        recentGroups.retainAll(mlState.keySet());
        List<String> candidates = new ArrayList<>(recentGroups);
        Collections.reverse(candidates);
        for (String groupId : mlState.keySet()) {
            if (!recentGroups.contains(groupId)) {
                candidates.add(groupId);
            }
        }
        int max = value(config.maxGroupsPerMetaAlert, Constants.MAX_GROUPS_PER_META_ALERT);
        return candidates.size() > max ? candidates.subList(0, max) : candidates;
    }

    /**
     * The values compared: one per inner list of aice_fields_list, named by its fields joined
     * with "+" and holding their non-empty values joined by spaces; and for each field and kinds
     * in aice_generated_fields, "<field>_<kind>" holding the matches RegexNerProvider finds in
     * the field's value. With both empty, every field of the event except those starting with "_"
     * or "itsi_" and event_id.
     */
    private static Map<String, String> features(Map<String, String> event, Policy policy) {
        Map<String, String> features = new LinkedHashMap<>();
        for (List<String> fieldList : policy.getAice_fields_list()) {
            List<String> values = new ArrayList<>();
            for (String field : fieldList) {
                String value = event.get(field);
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }
            if (!values.isEmpty()) {
                features.put(String.join("+", fieldList), String.join(" ", values));
            }
        }
        for (Map.Entry<String, List<String>> entry : policy.getAice_generated_fields().entrySet()) {
            String value = event.get(entry.getKey());
            if (value == null || value.isEmpty()) {
                continue;
            }
            ListMultimap<String, String> extracted = RegexNerProvider.extract(value);
            for (String kind : entry.getValue()) {
                if (extracted.containsKey(kind)) {
                    features.put(entry.getKey() + "_" + kind, String.join(" ", extracted.get(kind)));
                }
            }
        }
        if (policy.getAice_fields_list().isEmpty() && policy.getAice_generated_fields().isEmpty()) {
            for (Map.Entry<String, String> entry : event.entrySet()) {
                String field = entry.getKey();
                if (!field.startsWith("_") && !field.startsWith("itsi_") && !field.equals("event_id")
                        && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    features.put(field, entry.getValue());
                }
            }
        }
        return features;
    }

    /**
     * alignmentWeight * (share of the fields of either alert on which both agree) + (1 -
     * alignmentWeight) * (Jaccard similarity of all their words, whatever the field). Two values
     * agree fully when equal ignoring case; with partial on, unequal values agree by the Jaccard
     * similarity of their words. Each value gives at most maxValLimit words.
     */
    private static double similarity(Map<String, String> a, Map<String, String> b, AggregateConfig config) {
        Set<String> fields = new HashSet<>(a.keySet());
        fields.addAll(b.keySet());
        if (fields.isEmpty()) {
            return 0;
        }
        boolean partial = !Boolean.FALSE.equals(config.partial);
        int maxWords = value(config.maxValLimit, 20);
        double aligned = 0;
        Set<String> wordsA = new HashSet<>();
        Set<String> wordsB = new HashSet<>();
        for (String field : fields) {
            String valueA = a.get(field);
            String valueB = b.get(field);
            Set<String> fieldWordsA = words(valueA, maxWords);
            Set<String> fieldWordsB = words(valueB, maxWords);
            wordsA.addAll(fieldWordsA);
            wordsB.addAll(fieldWordsB);
            if (valueA != null && valueB != null) {
                if (valueA.equalsIgnoreCase(valueB)) {
                    aligned += 1;
                } else if (partial) {
                    aligned += jaccard(fieldWordsA, fieldWordsB);
                }
            }
        }
        double alignmentWeight = value(config.alignmentWeight, 0.7);
        return alignmentWeight * aligned / fields.size() + (1 - alignmentWeight) * jaccard(wordsA, wordsB);
    }

    private static Set<String> words(String value, int maxWords) {
        Set<String> words = new LinkedHashSet<>();
        if (value != null) {
            for (String word : value.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}]+")) {
                if (words.size() >= maxWords) {
                    break;
                }
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static double jaccard(Set<String> a, Set<String> b) {
        if (a.isEmpty() && b.isEmpty()) {
            return 0;
        }
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        int common = 0;
        for (String word : a) {
            if (b.contains(word)) {
                common++;
            }
        }
        return (double) common / union.size();
    }

    private static double value(Double configured, double fallback) {
        return configured != null ? configured : fallback;
    }

    private static int value(Integer configured, int fallback) {
        return configured != null ? configured : fallback;
    }
}
