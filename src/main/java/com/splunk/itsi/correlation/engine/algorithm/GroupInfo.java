/*
 * Pairs a list of correlation groups, kept by reference rather than copied, with an event count
 * fixed at construction.
 */
package com.splunk.itsi.correlation.engine.algorithm;

import java.util.ArrayList;

public class GroupInfo {
	private ArrayList<Group> groups;
	private int eventCount = 0;
	
	public GroupInfo(ArrayList<Group> groups, int eventCount) {
		this.groups = groups;
		this.eventCount = eventCount;
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	public int getEventCount() {
		return eventCount;
	}
	
	
	
}
