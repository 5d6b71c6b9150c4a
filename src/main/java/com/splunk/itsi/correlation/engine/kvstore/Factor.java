package com.splunk.itsi.correlation.engine.kvstore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Extra fields stored with a factor record are ignored on read instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Factor {

    @JsonProperty("factor_name")
    private String factorName;
    @JsonProperty("meta_data")
    private ArrayList<String> metaData = new ArrayList<String>();
    private Double sensitivity;

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public ArrayList<String> getMetaData() {
        return metaData;
    }

    public void setMetaData(ArrayList<String> metaData) {
        this.metaData = metaData;
    }

    /**
     * Recreates the list if setMetaData was given null.
     */
    public void addMetaData(String metadata){
        if (this.metaData == null){
            this.metaData = new ArrayList<String>();
            this.metaData.add(metadata);
        }else{
            this.metaData.add(metadata);
        }
    }

    public Double getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Double sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Joins "key=value" entries with ";;", skipping null entries and those whose key or value is
     * blank, quote-only or "null". The separator is written only before an accepted entry that
     * follows another. Example: ["host=a", "os=null", "svc=b"] gives "host=a;;svc=b".
     */
    public String constructMetaDataString(){

        StringBuffer metadataBuffer = new StringBuffer();

        String prefix = "";

        for(String metadata : this.getMetaData()){
            if(metadata!=null) {
                try {
                    //Parsing metadata for empty values
                    String[] keyValue = metadata.split("=");
                    // Only the first two parts are checked, so "k=v=w" passes and is appended
                    // whole.
                    if(!(isInvalidValue(keyValue[0]) || isInvalidValue(keyValue[1]))) {
                        metadataBuffer.append(prefix);
                        metadataBuffer.append(metadata);
                        prefix = ";;";
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    //Not valid metadata field to be included in the group
                }
            }
        }
        return metadataBuffer.toString();
    }

    /**
     * Determines if the string is empty or contains the "null" keyword.
     *
     */
    private boolean isInvalidValue(String value) {

        // Unlike the factor extractors, "none" counts as a valid value here.
        if(value.replaceAll("\\s", "").equals("")
                || value.replaceAll("\\s", "").equals("''")
                || value.replaceAll("\\s", "").equals("\"\"")
                || value.toLowerCase().equals("null")) {

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Factor{" +
                "factorName='" + factorName + '\'' +
                ", metaData=" + metaData +
                ", sensitivity=" + sensitivity +
                '}';
    }
}
