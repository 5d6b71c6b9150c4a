package com.splunk.itsi.correlation.engine.factor.text;

import com.splunk.itsi.correlation.engine.factor.FactorMetaData;
import com.splunk.itsi.correlation.engine.metadata.TextMetaData;
import com.splunk.itsi.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class extracts text field values defined in notable events as metadata.
 */
public class TextFactorMetaData implements FactorMetaData {
    private static final Logger LOGGER = LogManager.getLogger(TextFactorMetaData.class.getName());
    private final String EVENTID = "event_id";
    private String[] listOfTextFields;

    /**
     *
     * @param listOfTextFields An array of text fields whose values are extracted as metadata.
     */
    public TextFactorMetaData(String[] listOfTextFields) {
        this.listOfTextFields = listOfTextFields;
    }

    /**
     * @param eventMap A map of field names and their values for a notable event.
     * @return A list of metadata for all text fields specified for an event.
     */
    @Override
    public TextMetaData extractFactorMetaData(Map<String, String> eventMap) throws Exception {
        return extractFactorMetaData(eventMap, false);
    }

    /**
     * @param eventMap A map of field names and their values for a notable event.
     * @param retailAllFields A boolean value indicating whether to return metadata even for
     *                        fields with no value. Defaults to false.
     * @return A list of metadata for all text fields specified for an event.
     */
    public TextMetaData extractFactorMetaData(Map<String, String> eventMap, boolean retailAllFields) throws Exception {
        TextMetaData textMetadata = new TextMetaData();

        for(String textField : this.listOfTextFields) {
            if(eventMap.containsKey(textField)) {

                String textFieldValue = eventMap.get(textField);
                // Date/time parts are removed before the validity check, so validity is judged on
                // the stripped value.
                textFieldValue = CommonUtils.removeDateTime(textFieldValue);

                String extractedTextFieldValue = extractTextFieldValue(textFieldValue);
                // Null means the value was null, empty, a none/null keyword or a plain number.
                // With retailAllFields the field is still recorded, with "".
                if(extractedTextFieldValue!=null) {
                    textMetadata.addMetaData(textField,CommonUtils.removeDateTime(extractedTextFieldValue));
                } else if (retailAllFields) {
                    textMetadata.addMetaData(textField,"");
                }
            }
        }

        if(!textMetadata.getMetaData().isEmpty()) {
            return textMetadata;
        }

        return null;
    }

    /**
     * Returns the cleaned-up value, or null if the value is null or invalid.
     */
    private String extractTextFieldValue(String textFieldValue) {
        // The event map may hold a key with a null value, which containsKey accepts; such values
        // are treated as invalid.
        if(textFieldValue!=null && !isInvalidValue(textFieldValue)) {
            textFieldValue = cleanUpTextValue(textFieldValue);
            return textFieldValue;
        }
        return null;
    }

    /**
     * Determines if the string is empty or contains "none" or "null" keywords or a numeric value.
     *
     */
    private boolean isInvalidValue(String value) {

        // Unlike entity fields, plain numbers are also rejected here, so a text field holding only
        // "404" yields no metadata.
        if(value.replaceAll("\\s", "").equals("")
                || value.replaceAll("\\s", "").equals("''")
                || value.replaceAll("\\s", "").equals("\"\"")
                || value.toLowerCase().equals("none")
                || value.toLowerCase().equals("null")
                || isNumericValue(value)) {

            return true;
        }

        return false;
    }

    /**
     * Determines if the string contains a numeric value.
     */
    private boolean isNumericValue(String value) {
        // Matches the whole string only: "42", "-3.5" and "007" match, while "+1", "3.", "1e5" and
        // " 42" do not.
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Clean up the text values: line breaks and repeated whitespace.
     */
    private String cleanUpTextValue(String textFieldValue) {
        // Newlines become spaces first, so later patterns that mention \n do not find any.
        textFieldValue = textFieldValue.replace("\n", " ");
        textFieldValue = textFieldValue.replaceAll("\\r. |\\n", "");
        textFieldValue = textFieldValue.replaceAll("\\r\\n. |\\r. |\\n", " ");
        // Final pass collapses every whitespace run, including leftover \r and tabs, into one
        // space: "a\r\n\tb" becomes "a b". Leading and trailing spaces shrink to one but are not
        // trimmed.
        textFieldValue = textFieldValue.replaceAll("\\s+", " ");

        return textFieldValue;
    }

    @Override
    public String toString() {
        return "TextFactorMetaData{" +
                "EVENTID='" + EVENTID + '\'' +
                ", listOfTextFields=" + Arrays.toString(listOfTextFields) +
                '}';
    }

}
