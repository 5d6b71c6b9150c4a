/*
 * Decides which fields the field selector leaves out: fields named, prefixed or containing a term
 * the config lists, fields found in too few events, and all but one of each set of columns that
 * hold the same value in every event.
 */
package com.splunk.alerts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.splunk.alerts.alertCorrelation.config.FieldSelectorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public class FieldFilter {

    /**
     * Returns three lists under the keys "fieldsToDropBasedOnName" (config names, prefixes and
     * search terms), "fieldsToDrop" (found in fewer than Constants.MIN_FIELD_OCCURRENCE of the
     * events) and "fieldsForNER" (names containing one of the config's searchTermsForAiFields;
     * these may be dropped as well, they are only read for AI fields). Names are compared without
     * regard to case.
     */
    public static Map<String, List<String>> identifyFieldsToDrop(ListMultimap<String, String> fields,
                                                                  FieldSelectorConfig config, int eventCount) {
        List<String> fieldsToDropBasedOnName = new ArrayList<>();
        List<String> fieldsToDrop = new ArrayList<>();
        List<String> fieldsForNER = new ArrayList<>();
        for (String field : fields.keySet()) {
            String name = field.toLowerCase(Locale.ROOT);
            if (anyMatches(config.namesToDrop, name::equals) || anyMatches(config.prefixesToDrop, name::startsWith)
                    || anyMatches(config.searchTermsToDrop, name::contains)) {
                fieldsToDropBasedOnName.add(field);
            }
            if (fields.get(field).size() < Constants.MIN_FIELD_OCCURRENCE * eventCount) {
                fieldsToDrop.add(field);
            }
            if (anyMatches(config.searchTermsForAiFields, name::contains)) {
                fieldsForNER.add(field);
            }
        }
        Map<String, List<String>> result = new HashMap<>();
        result.put("fieldsToDropBasedOnName", fieldsToDropBasedOnName);
        result.put("fieldsToDrop", fieldsToDrop);
        result.put("fieldsForNER", fieldsForNER);
        return result;
    }

    /**
     * Groups fields whose value lists are equal, i.e. the same values in the same order. Each set
     * is keyed by its alphabetically first field, with the others as values; fields that equal no
     * other field do not appear. The multimap does not say which event a value came from, so two
     * fields found in different events with the same values in the same order also count.
     */
    public static ListMultimap<String, String> identifyDuplicateColumns(ListMultimap<String, String> fields) {
        ListMultimap<String, String> firstFieldNameToDuplicates = ArrayListMultimap.create();
        Map<List<String>, String> firstFieldByValues = new HashMap<>();
        for (String field : new TreeSet<>(fields.keySet())) {
            List<String> values = fields.get(field);
            String first = firstFieldByValues.putIfAbsent(values, field);
            if (first != null) {
                firstFieldNameToDuplicates.put(first, field);
            }
        }
        return firstFieldNameToDuplicates;
    }

    /**
     * Returns fieldsToDrop plus fieldsToDropBasedOnName plus, from each set of duplicates, every
     * field but one. The one kept is the first of the set that is on neither list, so a set
     * whose first field is dropped by name is still represented by another of its fields.
     */
    public static List<String> dropDuplicates(ListMultimap<String, String> firstFieldNameToDuplicates,
                                              List<String> fieldsToDrop, List<String> fieldsToDropBasedOnName) {
        Set<String> dropped = new LinkedHashSet<>(fieldsToDrop);
        dropped.addAll(fieldsToDropBasedOnName);
        for (String first : firstFieldNameToDuplicates.keySet()) {
            List<String> duplicates = new ArrayList<>();
            duplicates.add(first);
            duplicates.addAll(firstFieldNameToDuplicates.get(first));
            String kept = null;
            for (String field : duplicates) {
                if (kept == null && !dropped.contains(field)) {
                    kept = field;
                }
            }
            for (String field : duplicates) {
                if (!field.equals(kept)) {
                    dropped.add(field);
                }
            }
        }
        return new ArrayList<>(dropped);
    }

    /** Whether the test holds for one of the lower-cased entries; none when the list is null. */
    private static boolean anyMatches(List<String> entries, Predicate<String> test) {
        return entries != null && entries.stream().anyMatch(entry -> test.test(entry.toLowerCase(Locale.ROOT)));
    }
}
