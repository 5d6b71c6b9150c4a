/*
 * Orders the fields the filter kept by how well they split the events into groups, keeps the
 * config's maxFields best, and, when the config's addAiFields is true, appends the AI fields that
 * RegexNerProvider finds in the values of the fields chosen for NER.
 */
package com.splunk.alerts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.splunk.alerts.alertCorrelation.config.FieldSelectorConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldRanker {

    /**
     * Ranks every field of fields not in fieldsToDrop, best first, cut to config.maxFields (no cut
     * when unset). AI fields are named "<field>_<kind>", ranked among themselves and added after
     * the cut, so they do not count against maxFields.
     */
    public static FieldSelectorResult getRanking(List<String> fieldsForNER, List<String> fieldsToDrop,
                                                 FieldSelectorConfig config, ListMultimap<String, String> fields,
                                                 int eventCount) {
        Set<String> dropped = new HashSet<>(fieldsToDrop);
        List<FieldSelectorResult.RankedField> ranked = new ArrayList<>();
        for (String field : fields.keySet()) {
            if (!dropped.contains(field)) {
                ranked.add(new FieldSelectorResult.RankedField(field, score(fields.get(field), eventCount), null, null));
            }
        }
        sort(ranked);
        if (config.maxFields != null && ranked.size() > config.maxFields) {
            ranked = new ArrayList<>(ranked.subList(0, config.maxFields));
        }

        if (Boolean.TRUE.equals(config.addAiFields) && fieldsForNER != null) {
            List<FieldSelectorResult.RankedField> aiFields = new ArrayList<>();
            for (String field : fieldsForNER) {
                // "<field>_<kind>" -> one value per event value of field that holds the kind: its
                // matches joined by spaces.
                ListMultimap<String, String> aiValues = ArrayListMultimap.create();
                Map<String, String> aiTypes = new HashMap<>();
                for (String value : fields.get(field)) {
                    ListMultimap<String, String> extracted = RegexNerProvider.extract(value);
                    for (String kind : extracted.keySet()) {
                        String aiField = field + "_" + kind;
                        aiValues.put(aiField, String.join(" ", extracted.get(kind)));
                        aiTypes.put(aiField, kind);
                    }
                }
                for (String aiField : aiValues.keySet()) {
                    aiFields.add(new FieldSelectorResult.RankedField(aiField,
                            score(aiValues.get(aiField), eventCount), field, aiTypes.get(aiField)));
                }
            }
            sort(aiFields);
            ranked.addAll(aiFields);
        }
        return new FieldSelectorResult(ranked);
    }

    /**
     * Share of events holding the field times 4h(1-h), where h is the entropy of its values
     * divided by the largest it could be for that many values: a field with one value throughout
     * (h = 0) or a new value in every event (h = 1) scores 0, one that splits the events into
     * several repeated values scores highest.
     */
    static double score(List<String> values, int eventCount) {
        int n = values.size();
        if (n < 2 || eventCount < 1) {
            return 0;
        }
        Map<String, Integer> counts = new HashMap<>();
        for (String value : values) {
            counts.merge(value, 1, Integer::sum);
        }
        double entropy = 0;
        for (int count : counts.values()) {
            double p = (double) count / n;
            entropy -= p * Math.log(p);
        }
        double h = entropy / Math.log(n);
        double coverage = Math.min(1.0, (double) n / eventCount);
        return coverage * 4 * h * (1 - h);
    }

    private static void sort(List<FieldSelectorResult.RankedField> fields) {
        fields.sort(Comparator.comparingDouble((FieldSelectorResult.RankedField f) -> -f.score)
                .thenComparing(f -> f.field));
    }
}
