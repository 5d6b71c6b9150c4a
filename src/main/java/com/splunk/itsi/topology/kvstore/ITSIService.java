package com.splunk.itsi.topology.kvstore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A service named in a service's dependency lists; other attributes of the entry are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ITSIService {
	@JsonProperty("serviceid")
	private String serviceId;

	public String getServiceId() {
		return serviceId;
	}
}
