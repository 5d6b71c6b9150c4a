/*
 * The field selector's answer: the kept fields in rank order, each with its score, and for AI
 * fields the field they were extracted from and the kind RegexNerProvider gave them.
 */
package com.splunk.alerts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldSelectorResult {

    public static class RankedField {
        final String field;
        final double score;
        /** Null for a field of the events. */
        final String sourceField;
        /** Null for a field of the events. */
        final String aiType;

        RankedField(String field, double score, String sourceField, String aiType) {
            this.field = field;
            this.score = score;
            this.sourceField = sourceField;
            this.aiType = aiType;
        }
    }

    private final List<RankedField> rankedFields;

    public FieldSelectorResult(List<RankedField> rankedFields) {
        this.rankedFields = rankedFields;
    }

    /**
     * One row per field, rank 1 first, every row with the same columns in the same order (as
     * CsvUtils needs): field, rank, score (4 decimals), type ("field" or "ai"), source_field and
     * ai_type (both empty for type field).
     */
    public List<Map<String, Object>> convertToJson() {
        List<Map<String, Object>> rows = new ArrayList<>();
        int rank = 1;
        for (RankedField rankedField : rankedFields) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field", rankedField.field);
            row.put("rank", rank++);
            row.put("score", Math.round(rankedField.score * 10000) / 10000.0);
            row.put("type", rankedField.aiType == null ? "field" : "ai");
            row.put("source_field", rankedField.sourceField == null ? "" : rankedField.sourceField);
            row.put("ai_type", rankedField.aiType == null ? "" : rankedField.aiType);
            rows.add(row);
        }
        return rows;
    }
}
