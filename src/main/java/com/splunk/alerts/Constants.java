/*
 * Fixed values shared by the field selector and the alert grouper.
 */
package com.splunk.alerts;

public class Constants {
    /**
     * The app folder under SPLUNK_HOME; the YAML configs lie in its default/ and local/ folders.
     */
    public static final String APP_BASE_PATH = "etc/apps/SA-ITOA";

    /**
     * How many groups, most recently used first, one incoming alert is compared with.
     */
    public static final int MAX_GROUPS_PER_META_ALERT = 50;

    /**
     * A field must appear in at least this share of the events to be kept by the field selector.
     */
    public static final double MIN_FIELD_OCCURRENCE = 0.1;

    private Constants() {
    }
}
