/*
 * Holds a service template record read from JSON: its key, its title and two lists of linked
 * services, bound to the JSON names services_depends_on and services_depending_on_me. JSON fields
 * with no matching property are skipped on read. The two AsIds helpers flatten each list into
 * service ids, and are marked JsonIgnore so they are not written out as extra properties.
 */
package com.splunk.itsi.topology.kvstore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ITSIServiceTemplate {
	private String _key;
	@JsonProperty("services_depends_on")
	private ArrayList<ITSIService> servicesDependsOn;
	@JsonProperty("services_depending_on_me")
	private ArrayList<ITSIService> servicesDependingOnMe;
	private String title;

	public String get_key() {
		return _key;
	}

	public ArrayList<ITSIService> getServicesDependsOn() {
		return servicesDependsOn;
	}

	public ArrayList<ITSIService> getServicesDependingOnMe() {
		return servicesDependingOnMe;
	}

	public String getTitle() {
		return title;
	}

	public void set_key(String _key) {
		this._key = _key;
	}

	public void setServicesDependsOn(ArrayList<ITSIService> servicesDependsOn) {
		this.servicesDependsOn = servicesDependsOn;
	}

	public void setServicesDependingOnMe(ArrayList<ITSIService> servicesDependingOnMe) {
		this.servicesDependingOnMe = servicesDependingOnMe;
	}

	@JsonIgnore
	public ArrayList<String> getServicesDependingOnMeAsIds() {
		ArrayList<String> serviceIds = new ArrayList<>();
		// A null list, as when the JSON omits the field, yields an empty list rather than null.
		// Ids keep the stored order, and duplicates are kept.
		if (getServicesDependingOnMe() != null) {
			for (ITSIService is : getServicesDependingOnMe()) {
				serviceIds.add(is.getServiceId());
			}
		}
		return serviceIds;
	}

	@JsonIgnore
	public ArrayList<String> getServicesDependsOnAsIds() {
		ArrayList<String> serviceIds = new ArrayList<>();
		// Same null handling as the dependents helper, applied to the list this template depends
		// on.
		if (getServicesDependsOn() != null) {
			for (ITSIService is : getServicesDependsOn()) {
				serviceIds.add(is.getServiceId());
			}
		}
		return serviceIds;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
