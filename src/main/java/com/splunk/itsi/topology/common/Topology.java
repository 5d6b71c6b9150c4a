/*
 * Holds a service's ID and name plus two lists of related service IDs: those depending on it and
 * those it depends on. The constructors differ in what they set. The no-arg and three-argument
 * forms leave the ID null, and the no-arg form also leaves both lists null. The add methods cope
 * with that by creating a list on first use, while the getters can still return null.
 */
package com.splunk.itsi.topology.common;

import java.util.ArrayList;

public class Topology{

    private String serviceId;
    String name;
    ArrayList<String> dependingOnMe;
    ArrayList<String> dependsOn;

    public Topology() {
    }

    public Topology(String serviceId) {
        this.serviceId = serviceId;
        dependingOnMe = new ArrayList<String>();
        dependsOn = new ArrayList<String>();
    }

    public Topology(String serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
        dependingOnMe = new ArrayList<String>();
        dependsOn = new ArrayList<String>();
    }

    public Topology(String name, ArrayList<String> dependingOnMe, ArrayList<String> dependsOn) {
        this.name = name;
        this.dependingOnMe = dependingOnMe;
        this.dependsOn = dependsOn;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getDependingOnMe() {
        return dependingOnMe;
    }

    public ArrayList<String> getDependsOn() {
        return dependsOn;
    }

	public void setName(String name) {
		this.name = name;
	}

	public void setDependingOnMe(ArrayList<String> dependingOnMe) {
		this.dependingOnMe = dependingOnMe;
	}

	/**
	 * Creates the dependents list if a constructor or setter left it null, then appends. Duplicate
	 * IDs are kept.
	 */
	public void addDepengingOnMe(String serviceId) {
		if(dependingOnMe == null) {
			dependingOnMe = new ArrayList<>();
		}
		dependingOnMe.add(serviceId);
	}

	public void setDependsOn(ArrayList<String> dependsOn) {
		this.dependsOn = dependsOn;
	}
	
	public void addDependsOn(String serviceId) {
		if(dependsOn == null) {
			dependsOn = new ArrayList<>();
		}
		dependsOn.add(serviceId);
	}
}
