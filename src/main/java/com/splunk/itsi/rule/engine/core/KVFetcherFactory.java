package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.kvstore.Service;
import com.splunk.itsi.utils.CommonUtils;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Factory for {@link KVStorePolicyFetcher}
 */
public class KVFetcherFactory {

	/**
	 * Returns an instance of {@link KVStorePolicyFetcher}
	 * 
	 * @param splunkduri Splunk uri
	 * @param sessionKey Auth token
	 * @param app App name
	 * @param user User name
	 * @return an instance of {@link KVStorePolicyFetcher}
	 * @throws MalformedURLException If uri is malformed or bad
	 */
	public static PolicyFetcher getPolicyFetcher(String splunkduri,
			String sessionKey, String app, String user)
			throws MalformedURLException {
		// Argument order differs from this method's: user comes before app in the fetcher
		// constructor.
		return new KVStorePolicyFetcher(splunkduri, sessionKey, user, app);
	}


	/**
	 * Returns an instance of {@link Service}
	 * 
	 * @param splunkduri Splunk uri
	 * @param sessionKey Auth token
	 * @param app App name
	 * @param user User name
	 * @return an instance of {@link Service}
	 * @throws MalformedURLException If uri is malformed or bad
	 */
	public static Service getKvStoreInstance(String splunkduri,
			String sessionKey, String app, String user)
			throws MalformedURLException {
		// The host, port and scheme are parsed from the URI; the casts assume getUriComponents
		// stores the port as Integer and the others as String.
		Map<String, Object> splunkUriComponents = CommonUtils
				.getUriComponents(splunkduri);
		return new Service((String) splunkUriComponents.get("host"),
				(Integer) splunkUriComponents.get("port"),
				(String) splunkUriComponents.get("scheme"), sessionKey, user,
				app);
	}

}
