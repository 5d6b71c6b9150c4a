/*
 * Small helpers for the alerts classes.
 */
package com.splunk.alerts;

public class Utils {

    /**
     * The SPLUNK_HOME environment variable; unset gives "", so config paths are read relative to
     * the working directory.
     */
    public static String getSplunkHome() {
        String splunkHome = System.getenv("SPLUNK_HOME");
        return splunkHome == null ? "" : splunkHome;
    }

    private Utils() {
    }
}
