// Stand-in for the host SDK's JobArgs: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

/** Only the execution mode names the callers pass as exec_mode. */
public class JobArgs {

    public enum ExecutionMode {
        NORMAL;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }
}
