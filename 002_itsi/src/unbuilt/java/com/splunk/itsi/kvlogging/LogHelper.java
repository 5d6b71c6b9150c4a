package com.splunk.itsi.kvlogging;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Builds key=value log lines and random ids. It is abstract only so it cannot be instantiated,
 * since every member is static.
 */
public abstract class LogHelper {

    private static final String MESSAGE_TYPE_POST_FIX = "message";

    /**
     * A key gets a double-quoted value when its lower-cased form ends with one of these suffixes.
     */
    private static final List<String> textValueKeyPostFixsStream
            = Arrays.asList(MESSAGE_TYPE_POST_FIX, "text");

    private final static char[] alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * One generator is shared by every call. java.util.Random is not cryptographically strong, so
     * these ids only tell log lines apart.
     */
    private final static Random randObj = new Random();

    /**
     * static method which generate log message of type key=value, key=value. If a key ends with "message" or "text"
     * (case-insensitive), then the value will be surrounded by quotes for ex :  key="value", otherwise key=value.
     * Also handles the null case of logMessageBuilder by creating a new builder. The given builder is cleared after use.
     * @param logMessageBuilder StringBuilder object Or null object :  StringBuilder builder=new StringBuilder();
     * @param key first object in the first key=value pair
     * @param value value of the key in the first  key=value pair
     * @param logKeyValues a set of key -> values i.e. A1, B1, A2, B2 => A1 = B1, A2 = B2
     * @return Built log line
     */
    public static String GenerateLogMessage(StringBuilder logMessageBuilder, Object key, Object value, Object... logKeyValues) {
        if (logMessageBuilder == null) {
            logMessageBuilder = new StringBuilder();
        }

        try {

            appendLogKV(logMessageBuilder, key, value, true);

            // Extra arguments are read two at a time, and an unpaired last key is dropped, so 3
            // extra arguments give one pair. A null array throws here, and the catch returns only
            // the first pair.
            for (int indx = 0; indx < logKeyValues.length - 1; indx = indx + 2) {
                Object ckey = logKeyValues[indx];
                Object cvalue = logKeyValues[indx + 1];
                appendLogKV(logMessageBuilder, ckey, cvalue, false);
            }
        } catch (Exception ex) {
            // errors while building the message are ignored; whatever was built so far is returned
        }

        // The text is read before the builder is cleared. The builder is emptied even after a
        // failure, and any text it held before the call is part of the result.
        String res = logMessageBuilder.toString();
        logMessageBuilder.delete(0, logMessageBuilder.length());
        return res;
    }

    /**
     * static method which generate log message of type key=value, key=value. If a key ends with "message" or "text"
     * (case-insensitive), then the value will be surrounded by quotes for ex :  key="value", otherwise key=value
     * @param key first object in the first key=value pair
     * @param value value of the key in the first key=value pair
     * @param logKeyValues a set of keys -> values i.e. A1, B1, A2, B2 => A1 = B1, A2 = B2
     * @return the log message
     */
    public static String GenerateLogMessage(Object key, Object value, Object... logKeyValues) {
        StringBuilder logMessageBuilder = new StringBuilder();

        try {

            appendLogKV(logMessageBuilder, key, value, true);

            // This follows the same pairing rule as the other overload, but the builder is new on
            // every call, so nothing is cleared.
            for (int indx = 0; indx < logKeyValues.length - 1; indx = indx + 2) {
                Object ckey = logKeyValues[indx];
                Object cvalue = logKeyValues[indx + 1];
                appendLogKV(logMessageBuilder, ckey, cvalue, false);
            }
        } catch (Exception ex) {
            // errors while building the message are ignored; whatever was built so far is returned
        }

        return logMessageBuilder.toString();
    }

    private static void appendLogKV(StringBuilder logMessageBuilder, Object key, Object value, boolean isFirstKV) {
        // There is no separator before the first pair, so (a, 1, b, 2) gives "a=1, b=2".
        if (isFirstKV == false) {
            logMessageBuilder.append(", ");
        }
        logMessageBuilder.append(key);
        logMessageBuilder.append("=");

        // Only the key is matched, so ErrorMessage="x" but JobSID=x. A null key has already been
        // written as "null=" when toString throws here, and the caller's catch returns that
        // partial line.
        if (textValueKeyPostFixsStream.stream().anyMatch(pfx -> key.toString().toLowerCase().endsWith(pfx))) {
            logMessageBuilder.append('\"');
            logMessageBuilder.append(value);
            logMessageBuilder.append('\"');
        }
        else {
            logMessageBuilder.append(value);
        }
    }

    /**
     * Generate a random alphanumeric id for logging purpose.
     * @param length number of characters in the id
     * @return the random id
     */
    public static String generateRandomId(int length) {
        StringBuilder randBuilder = new StringBuilder();
        // A zero or negative length returns an empty string.
        while (randBuilder.length() < length) {
            // using given alphanum to create a string of random chars with given length
            int index = (int) (randObj.nextInt(alphanum.length));
            randBuilder.append(alphanum[index]);

        }
        return randBuilder.toString();
    }

    /*
        Helper functions building the log name of a rules engine instance,
        including its id and, where given, its mode.
     */

    public static String getRulesEngineThreadContextLogName(String rulesEngineId, Boolean isPreview, Boolean isModInput) {
        // isPreview wins over isModInput, so ("r1", true, true) gives
        // itsi_re(reId=r1,reMode=Preview). A null isPreview throws on unboxing, and isModInput is
        // read only when isPreview is false.
        return String.format("itsi_re(%s=%s,%s=%s)",
                LogKeyValues.LogIds.RULES_ENGINE_ID, rulesEngineId,
                LogKeyValues.RulesEngineMode.KEY,
                isPreview ? LogKeyValues.RulesEngineMode.Values.PREVIEW :
                        (isModInput ? LogKeyValues.RulesEngineMode.Values.Adhoc : LogKeyValues.RulesEngineMode.Values.REAL_TIME)
        );
    }

    /**
     * This form has two modes: it writes RealTime unless isPreview is true, and a null isPreview
     * throws on unboxing.
     */
    public static String getRulesEngineThreadContextLogName(String rulesEngineId, Boolean isPreview) {
        return String.format("itsi_re(%s=%s,%s=%s)",
                LogKeyValues.LogIds.RULES_ENGINE_ID, rulesEngineId,
                LogKeyValues.RulesEngineMode.KEY,
                isPreview ? LogKeyValues.RulesEngineMode.Values.PREVIEW : LogKeyValues.RulesEngineMode.Values.REAL_TIME
        );
    }

    /**
     * This form has the id only, with no reMode part, for example itsi_re(reId=r1).
     */
    public static String getRulesEngineThreadContextLogName(String rulesEngineId) {
        return String.format("itsi_re(%s=%s)",
                LogKeyValues.LogIds.RULES_ENGINE_ID, rulesEngineId
        );
    }
}
