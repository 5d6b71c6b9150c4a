/*
 * Tags substrings of one field value by kind (IP, URL, directory, compound word, id and so on)
 * using an ordered list of regexes. Each match is recorded under its kind and then replaced in a
 * working copy by a lowercase placeholder such as "[ip]", so later and looser patterns do not
 * claim the same text again. The order of entries therefore decides which kind wins when patterns
 * overlap.
 */
package com.splunk.alerts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexNerProvider {
    /**
     * A LinkedHashMap, filled in an anonymous subclass, keeps insertion order, which is the order
     * extract tries the patterns.
     */
    private static final Map<String, Pattern> REGEXES = new LinkedHashMap<String, Pattern>() {{
        // IPs, like 12.13.14.15
        put("IP", Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b"));
        // CICS, like ABCD on CICS
        put("CICS", Pattern.compile("\\b\\w{4} on CICS\\b"));
        // Files, like Files on ABCD
        put("FilesOn", Pattern.compile("Files on \\b\\w{4}\\b"));
        // On Port, like blah on port 0123
        put("OnPort", Pattern.compile("[^\\s]+ on port \\d{3,4}"));
        // IIS, with a trailing six-character id, like IIS - App.Pool_Name(ABC123)
        put("IIS", Pattern.compile("IIS - ([\\w.-]+(?:_\\w*)+\\([a-zA-Z0-9]{6}\\))"));
        // AWS_ID, like i-00c49ec8d0e6bfd2e_us-west-1_012345678901
        put("AWS_ID", Pattern.compile("i-[a-f0-9]+_us-(east|west)-\\d+_\\d{12}"));
        // URL, protocol optional
        put("URL", Pattern.compile(
                "https?://[a-zA-Z0-9._!~*'();:@&=+$,/?%#-]+" + // http/https + string
                        "|" +
                        // require >=2 dots and optional path
                        "[a-zA-Z0-9._!-]+\\.[a-zA-Z0-9._!-]+\\.[a-zA-Z]{2,}(?:/[a-zA-Z0-9._/?#=&%-]*)?" +
                        "(?<!\\.id)")); // filters anything ending with .id
        // Directories, like /ABC/sasljftahdies/adfuhweliesdkghlewfse12ih
        put("DIR", Pattern.compile("/[a-zA-Z0-9_-]*[a-zA-Z]+[a-zA-Z0-9_-]*(?:/[a-zA-Z0-9_-]*[a-zA-Z]+[a-zA-Z0-9_-]*)+"));
        // Compound words
        put("CompoundWord",
                Pattern.compile("\\b" + // There may be a neater way of writing this, but basically:
                        "(?:(" + // Word contains one of _.-, and contains lowercase and uppercase
                                "(?=[A-Za-z0-9_.-]*[a-z])(?=[A-Za-z0-9_.-]*[A-Z])(?=[A-Za-z0-9_.-]*[_.\\-])" + // OR
                                ")" + // Word contains lowercase and two uppercase letters
                                "|(" +
                                "(?=(?:[A-Za-z0-9]*[A-Z]){2})(?=[A-Za-z0-9]*[a-z])" +
                                ")" +
                        ")" +
                        "[A-Za-z0-9_.-]+\\b")); // Rest of word is also matched
        // A lowercase token with at least one letter and at least one of _ . - or a digit, neither
        // starting nor ending with a separator, such as "app-server01"; mixed-case tokens were
        // already taken by CompoundWord.
        put("LowercaseCompoundWord",
                Pattern.compile("\\b(?![_.\\-])(?=[a-z0-9_.\\-]*[a-z])(?=[a-z0-9_.\\-]*[_.\\-\\d])[a-z0-9](?:[a-z0-9_.\\-]*[a-z0-9])?\\b(?![_.\\-])"));
        put("UppercaseCompoundWord",
                Pattern.compile("\\b(?![_.\\-])(?=[A-Z0-9_.\\-]*[A-Z])(?=[A-Z0-9_.\\-]*[_.\\-\\d])[A-Z0-9](?:[A-Z0-9_.\\-]*[A-Z0-9])?\\b(?![_.\\-])"));

        // References:
        // AWS AMI or instance ids
        // OR Things with a minimum of 5 dashes
        // OR a digit followed by at least 15 alphanumerics or dashes
        put("ID", Pattern.compile("(?:ami|i)-[a-f0-9]{8,17}|"
                + "(?:[a-zA-Z0-9]+-){5,}[a-zA-Z0-9]+|"
                + "[a-zA-Z0-9]*\\d[a-zA-Z0-9-]{15,}|"
                + "[a-zA-Z0-9]*\\d[a-zA-Z0-9]{15,}"));
        // 12+ contiguous digits
        put("Digits", Pattern.compile("\\d{12,}"));
    }};

    /**
     * Returns kind -> matched strings in pattern order; an empty value gives an empty multimap,
     * and fieldValue must not be null because it is handed to Pattern.matcher.
     */
    public static ListMultimap<String, String> extract(String fieldValue) {
        String fieldValueCopy = fieldValue; // for replacements
        // for associating AI-type to AI-term
        final ListMultimap<String, String> extractedFields = ArrayListMultimap.create();

        for (Map.Entry<String, Pattern> e : REGEXES.entrySet()) {
            final String aiFieldName = e.getKey();
            final Pattern regex = e.getValue();
            Matcher m = regex.matcher(fieldValueCopy);

            // Reassigning fieldValueCopy inside this loop does not affect m, which keeps scanning
            // the string it was built on; a repeated term is therefore recorded once per
            // occurrence even though the first replace already removed all of them.
            while (m.find()) {
                final String s = m.group();

                // Add to the term-to-aiField map
                extractedFields.put(aiFieldName, s);

                // Replace it from the string, so it doesn’t catch another ID or whatever
                fieldValueCopy = fieldValueCopy.replace(s, "[" + aiFieldName.toLowerCase() + "]");
            }
        }
        return extractedFields;
    }
}
