/*
 * Immutable bundle of one group template, one event and a flag saying whether the template is a
 * seed, all fixed at construction; none of the three values is checked for null.
 */
package com.splunk.itsi.correlation.engine.message;

import com.splunk.itsi.correlation.engine.kvstore.GroupTemplate;

/**
 * Helper class to encapsulate the seed/group Id and event
 */
public class GroupEventInfo {
	private GroupTemplate groupTemplate;
	private EventInfo eventInfo;
	private boolean isSeed;

	public GroupEventInfo(GroupTemplate group, EventInfo eventInfo, boolean isSeed) {
		this.groupTemplate = group;
		this.eventInfo = eventInfo;
		this.isSeed = isSeed;
	}

	public GroupTemplate getGroupTemplate() {
		return groupTemplate;
	}

	public EventInfo getEventInfo() {
		return eventInfo;
	}

	public boolean isSeed() {
		return isSeed;
	}
}
