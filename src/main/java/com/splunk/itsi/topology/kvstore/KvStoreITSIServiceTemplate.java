/*
 * Reads ITSI service records from the KV store collection named service and turns them into
 * ITSIServiceTemplate objects. The constructor splits the splunkd URI into host, port and scheme
 * and opens a Service client on the itoa_interface/vLatest path with the given session key, user
 * and app. Lookups by key then go through that client, and each successful response body is handed
 * to ITSIServiceTemplateUtils for conversion. A malformed URI fails the constructor with
 * MalformedURLException.
 */
package com.splunk.itsi.topology.kvstore;

import com.splunk.HttpException;
import com.splunk.ResponseMessage;
import com.splunk.itsi.kvstore.Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KvStoreITSIServiceTemplate {
	
	private static final Logger LOGGER = LogManager.getLogger(KvStoreITSIServiceTemplate.class.getName());
	private final String ITSI_SERVICE_COLLECTION = "service";
	
	private Service kvStore;
	private ITSIServiceTemplateUtils utils;
	
	public KvStoreITSIServiceTemplate(String splunkduri, String sessionKey, String user, String app) throws MalformedURLException {
	
		try {
			Map<String,Object> splunkUriComponents = getUriComponents(splunkduri);
			LOGGER.info("Connecting to Splunkd using parameters host={}, port={}, scheme={}, user={}, app={}.",
					splunkUriComponents.get("host"), splunkUriComponents.get("port"), splunkUriComponents.get("scheme"), user, app);
			// The port comes from URL.getPort, so a URI without an explicit port passes -1 here;
			// the cast unboxes the stored Integer.
			kvStore = new Service((String) splunkUriComponents.get("host"), (int) splunkUriComponents.get("port"), 
					(String) splunkUriComponents.get("scheme"), sessionKey, user, app, "itoa_interface/vLatest");
			
			utils = new ITSIServiceTemplateUtils();
			
		} catch (MalformedURLException ex) {
			throw ex;
		}
		
	}
		


	/**
	 * Get ITSIServiceTemplate from ID
	 * 
	 * Retrieve ITSI Service Template from ID
	 * 
	 * @param serviceId ID of the ITSI Service Template to retrieve
	 * @return null if not found,
	 * otherwise ITSIServiceTemplate that matches ID.
	 * @throws Exception 
	 */
	public ITSIServiceTemplate retrieveITSIServiceById(String serviceId) throws Exception {
		ITSIServiceTemplate service = null;
		try {
			ResponseMessage resp = kvStore.getCollectionByKey(ITSI_SERVICE_COLLECTION, serviceId);
			// A non-200 status that raises no exception leaves service null, which the caller sees
			// the same way as not found.
			if(resp.getStatus() == 200){
				service =  utils.getITSIServiceTemplates(resp.getContent());
			}
		} catch (HttpException e) {
			// A 404 means the key is absent and yields null, logged only at debug level. Any other
			// HTTP status is logged and rethrown to the caller.
			if (e.getStatus() == 404) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Service with ID {} is not found. It might have been deleted.", serviceId);
				}
			} else {
				LOGGER.error(e.getMessage(), e);
				throw e;
			}
		} catch (Exception e) {
			LOGGER.error("Unexpected error while retrieving ITSI service from collection {}.", ITSI_SERVICE_COLLECTION);
			throw e;
		}
		return service;
	}


	private Map<String, Object> getUriComponents(String uri) throws MalformedURLException {
		Map<String, Object> uriComponents = new HashMap<String, Object>();
		try {
			URL u = new URL(uri);
			uriComponents.put("host", u.getHost());
			// Keys match the lookups in the constructor, so renaming one here breaks the Service
			// arguments.
			uriComponents.put("port", u.getPort());
			uriComponents.put("scheme", u.getProtocol());
		} catch (MalformedURLException e) {
			LOGGER.error("Not a valid Splunk server.");
			throw e; 
		}
		return uriComponents;
	}
}
