/*
 * Mutable holder that pairs an event with the id of a template it may join, with flags for whether
 * this choice won and whether the template is a seed group; a new instance starts as a non-winning
 * seed group.
 */
package com.splunk.itsi.correlation.engine.message;

public class GroupSelection {

	private String templateId;
	private EventInfo eventInfo;
	private boolean isWinner = false;
	private boolean isSeedGroup = true;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public EventInfo getEventInfo() {
		return eventInfo;
	}

	public void setEventInfo(EventInfo eventInfo) {
		this.eventInfo = eventInfo;
	}

	public boolean isWinner() {
		return isWinner;
	}

	public void setIsWinner(boolean isWinner) {
		this.isWinner = isWinner;
	}

	public boolean isSeedGroup() {
		return isSeedGroup;
	}

	public void setSeedGroup(boolean seedGroup) {
		isSeedGroup = seedGroup;
	}
}
