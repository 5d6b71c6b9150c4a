package com.splunk.itsi.kvstore;

import com.splunk.ResponseMessage;
import com.splunk.itsi.utils.CommonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for common KVStore utilities
 */
public class KvHelper {

    /**
     * MONGODB conditional operator
     */
    public static enum ConditionalOperator {
        GREATERTHAN, GREATERTHANEQUAL, LESSTHAN, LESSTHANEQUAL, NOTEQUAL
    }

    /**
     * MONGODB logical operator
     */
    public static enum LogicalOperator {
        AND, OR, NOT
    }

    /**
     * Join a list of string with ","
     * @param listOfString
     * @return String[joined single string]
     */
    private String joinListString(List<String> listOfString) {
        // A null list returns null, which getLogicalExpression then rejects with an exception.
        if (null == listOfString) return null;

        // Join
        StringBuffer sb = new StringBuffer();
        for (String ele : listOfString) {
            if (ele != null) {
                sb.append(ele);
                sb.append(",");
            }
        }
        // Delete the last comma if any entry was appended
        if (sb.length() > 0) {
            // Drops the trailing comma, so ["a", null, "b"] gives "a,b". A list that is empty or
            // holds only nulls gives "".
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Return a KV store query expression in JSON
     * for a KV store field
     * @param op conditional operator
     * @param field field name
     * @param value field value
     * @return a KV store query expression in JSON
     */
    public String getConditionalExpression(ConditionalOperator op, String field, Object value) {
        String conditionalExpression = null;

        if (null == op) {
            throw new IllegalArgumentException("Null operator");
        }
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Null field name");
        }

        // Set operation
        String operation = null;
        // Each new ConditionalOperator constant needs a branch here. Without one, operation stays
        // null and the word null ends up in the JSON.
        if (op.equals(ConditionalOperator.GREATERTHAN)) {
            operation = "$gt";
        }
        else if (op.equals(ConditionalOperator.GREATERTHANEQUAL)) {
            operation = "$gte";
        }
        else if (op.equals(ConditionalOperator.LESSTHAN)) {
            operation = "$lt";
        }
        else if (op.equals(ConditionalOperator.LESSTHANEQUAL)) {
            operation = "$lte";
        }
        else if (op.equals(ConditionalOperator.NOTEQUAL)) {
            operation = "$ne";
        }

        // The expression differs based on the type of value
        if (value == null) {
            // A null value becomes a JSON null, e.g. {"age":{"$ne":null}}.
            conditionalExpression = String.format("{\"%s\":{\"%s\":null}}"
                    , field, operation);
        }
        else if (value instanceof Integer) {
            Integer iValue = (Integer) value;
            conditionalExpression = String.format("{\"%s\":{\"%s\":%d}}"
                    , field, operation, iValue);
        }
        else if (value instanceof Long) {
            Long lValue = (Long) value;
            conditionalExpression = String.format("{\"%s\":{\"%s\":%d}}"
                    , field, operation, lValue);
        }
        else if (value instanceof Double) {
            Double dValue = (Double) value;
            // Doubles are written in full precision, so 3.14159 is sent as 3.14159.
            conditionalExpression = String.format("{\"%s\":{\"%s\":%s}}"
                    , field, operation, String.valueOf(dValue));
        }
        else if (value instanceof String) {
            conditionalExpression = String.format("{\"%s\":{\"%s\":\"%s\"}}"
                    , field, operation, escapeJson((String) value));
        }
        else {
            // Any other type is rejected, including Float, Short and Boolean, because Float is not
            // a Double.
            throw new IllegalArgumentException("Unsupported value type");
        }

        return conditionalExpression;
    }

    /**
     * Return a KV store query expression in JSON
     * for a KV store field
     * @param field field name
     * @param value field value
     * @return a KV store query expression in JSON
     */
    public String getSimpleExpression(String field, Object value) {
        // Builds the equality form {"field":value}, with the same type rules as
        // getConditionalExpression but no operator.
        String simpleExpression = null;

        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Null field name");
        }

        // The expression differs based on the type of value
        if (value == null) {
            simpleExpression = String.format("{\"%s\":null}"
                    , field);
        }
        else if (value instanceof Integer) {
            Integer iValue = (Integer) value;
            simpleExpression = String.format("{\"%s\":%d}"
                    , field, iValue);
        }
        else if (value instanceof Long) {
            Long lValue = (Long) value;
            simpleExpression = String.format("{\"%s\":%d}"
                    , field, lValue);
        }
        else if (value instanceof Double) {
            Double dValue = (Double) value;
            simpleExpression = String.format("{\"%s\":%s}"
                    , field, String.valueOf(dValue));
        }
        else if (value instanceof String) {
            simpleExpression = String.format("{\"%s\":\"%s\"}"
                    , field, escapeJson((String) value));
        }
        else {
            throw new IllegalArgumentException("Unsupported value type");
        }

        return simpleExpression;
    }

    /**
     * Return a KV store query expression in JSON
     * for a KV store field
     * @param op logical operator
     * @param expression List of Strings
     * @return a KV store query expression in JSON
     */
    public String getLogicalExpression(LogicalOperator op, List<String> expression) {
        // Wraps the given sub-expressions in one array. AND with ["{\"a\":1}", "{\"b\":2}"] gives
        // {"$and":[{"a":1},{"b":2}]}. NOT is wrapped in an array the same way.
        String operation = null;
        if (null == op) {
            throw new IllegalArgumentException("Null operator");
        }

        // Set operation
        if (op.equals(LogicalOperator.AND)) {
            operation = "$and";
        }
        else if (op.equals(LogicalOperator.OR)) {
            operation = "$or";
        }
        else if (op.equals(LogicalOperator.NOT)) {
            operation = "$not";
        }

        String value = joinListString(expression);
        // A null list, an empty list or a list of only nulls has nothing to combine, so it is
        // rejected.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Null expression for the operator:" + operation);
        }
        return String.format("{\"%s\":[%s]}", operation, value);
    }


    /**
     * Parses the response body into a map through CommonUtils.
     */
    public static Map<String, Object> getResultMap(ResponseMessage responseMessage) throws IOException {
        String recordString = CommonUtils.formatContent(responseMessage.getContent());
        return CommonUtils.toMap(recordString);
    }

    public static boolean isNotValidResponse(ResponseMessage responseMessage) throws IOException {
        Map<String, Object> document = getResultMap(responseMessage);
        // A document with no "_key", or a null "_key", counts as not valid.
        if (document.get("_key") == null) {
            return true;
        } else {
            return false;
        }
    }
}
