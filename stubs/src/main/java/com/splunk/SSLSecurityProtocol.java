// Stand-in for the host SDK's SSLSecurityProtocol: replaces that enum, which can't be had here. Written from the callers.
package com.splunk;

/** TLS protocol names as given to SSLContext.getInstance. */
public enum SSLSecurityProtocol {
    TLSv1_2;

    @Override
    public String toString() {
        return name().replace('_', '.');
    }
}
