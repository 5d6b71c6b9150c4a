package com.splunk.itsi.kvlogging;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class LogHelper {

    private static final String MESSAGE_TYPE_POST_FIX = "message";
    /**
     * Keys are lower-cased before the suffix test, so these suffixes must stay lower case.
     */
    private static final List<String> textValueKeyPostFixsStream = Arrays.asList(MESSAGE_TYPE_POST_FIX, "text");
    private static final char[] alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final Random randObj = new Random();

    /**
     *
     * @param logMessageBuilder: string builder that will be used to format logKeyValues
     * @param key: first key
     * @param value: first value
     * @param logKeyValues: logKeyValues to be appended to the builder
     * @return: string, the formatted message
     */
    public static String GenerateLogMessage(StringBuilder logMessageBuilder, Object key, Object value, Object... logKeyValues) {
        if (logMessageBuilder == null) logMessageBuilder = new StringBuilder();
        try {
            // Extra arguments are read as key/value pairs; an odd last one is dropped, e.g. three
            // extras log one pair.
            appendLogKV(logMessageBuilder, key, value, true);
            // append the rest
            for (int indx = 0 ; indx < logKeyValues.length-1 ; indx += 2) {
                appendLogKV(logMessageBuilder, logKeyValues[indx], logKeyValues[indx+1], false);
            }
        } catch(Exception e) {
            // formatting failures are ignored; whatever was built so far is returned
        }
        // convert builder to string, and clear the builder
        String res = logMessageBuilder.toString();
        // Emptied even when formatting failed, so the caller can reuse one builder; it must not be
        // shared between threads.
        logMessageBuilder.delete(0, logMessageBuilder.length());
        return res;
    }

    /**
     * Generate a log message from collection of kvs. Each kv will converted into key=value with comma to seperate between kvs
     * @param key: first key
     * @param value: first value
     * @param logKeyValues: logKeyValues to be appended to the builder
     * @return: string, the formatted message
     */
    public static String GenerateLogMessage(Object key, Object value, Object... logKeyValues) {
        // if an exception is raised, the message built so far is returned
        StringBuilder logMessageBuilder = new StringBuilder();
        try {
            // As above, an unpaired last argument is skipped.
            appendLogKV(logMessageBuilder, key, value, true);
            // append the rest
            for (int indx = 0 ; indx < logKeyValues.length-1 ; indx += 2) {
                appendLogKV(logMessageBuilder, logKeyValues[indx], logKeyValues[indx+1], false);
            }
        } catch(Exception e) {
            // formatting failures are ignored
        }
        return logMessageBuilder.toString();
    }

    /**
     * Produces key=value, joined by ", ": GenerateLogMessage("a", 1, "b", 2) gives a=1, b=2. A
     * null value prints as null.
     */
    private static void appendLogKV(StringBuilder logMessageBuilder, Object key, Object value, boolean isFirstKV) {
        // comma all subsequent KVs
        if (!isFirstKV) logMessageBuilder.append(", ");
        logMessageBuilder.append(key);
        logMessageBuilder.append("=");
        // if the value should be surrounded by '"'
        if (textValueKeyPostFixsStream.stream().anyMatch(pfx -> key.toString().toLowerCase().endsWith(pfx))) {
            logMessageBuilder.append('"');
            logMessageBuilder.append(value);
            logMessageBuilder.append('"');
        } else {
            logMessageBuilder.append(value);
        }
    }

    /**
     * Each character is drawn uniformly from 62 letters and digits; a length of 0 or less returns
     * an empty string.
     */
    public static String generateRandomId(int length) {
        StringBuilder randBuilder = new StringBuilder();
        while (randBuilder.length() < length) { // length of the random string.
            randBuilder.append(alphanum[randObj.nextInt(alphanum.length)]);
        }
        return randBuilder.toString();
    }

    /**
     * Preview wins over mod input, which wins over queue: r1 with false, true, true gives
     * itsi_re(reId=r1,reMode=Adhoc). A null flag that gets evaluated throws NullPointerException
     * on unboxing.
     */
    public static String getRulesEngineThreadContextLogName(String rulesEngineId, Boolean isPreview, Boolean isModInput, Boolean isQueueMode) {
        return String.format("itsi_re(%s=%s,%s=%s)",
                REMODE_FIELD, rulesEngineId,
                REMODE, isPreview ? "Preview" : (isModInput ? "Adhoc" : (isQueueMode ? "Queue" : "RealTime"))
                );
    }

    public static String getRulesEngineThreadContextLogName(String rulesEngineId, Boolean isPreview) {
        return String.format("itsi_re(%s=%s,%s=%s)",
                REMODE_FIELD, rulesEngineId,
                REMODE, isPreview ? "Preview" : "RealTime"
        );
    }

    public static String getRulesEngineThreadContextLogName(String rulesEngineId) {
        return String.format("itsi_re(%s=%s)",
                REMODE_FIELD, rulesEngineId
        );
    }
    private static final String REMODE_FIELD = "reId";
    private static final String REMODE = "reMode";
}
