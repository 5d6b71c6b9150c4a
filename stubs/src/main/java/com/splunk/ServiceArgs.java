// Stand-in for the host SDK's ServiceArgs: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

/** Connection settings for a Service, kept under the keys Service(Map) reads. */
public class ServiceArgs extends Args {

    public void setHost(String host) { put("host", host); }

    public void setPort(int port) { put("port", port); }

    public void setScheme(String scheme) { put("scheme", scheme); }

    public void setToken(String token) { put("token", token); }

    public void setApp(String app) { put("app", app); }

    public void setOwner(String owner) { put("owner", owner); }

    public void setUsername(String username) { put("username", username); }

    public void setPassword(String password) { put("password", password); }
}
