package com.splunk.itsi.correlation.engine.message;

/**
 * This class contains information about
 * winner/loser group for a given event
 */
public class GroupSelection {
    private String templateId;
    private EventInfo eventInfo;
    /**
     * Stays false until the matcher sets the result.
     */
    private boolean isWinner = false;

    /** Flag which tells if it is currently Seed group or searching for similarity */
    private boolean isSeedGroup = true;

    /** Gets templateId for the particular group */
    public String getTemplateId() {
        return templateId;
    }

    /** Sets templateId for the particular group */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** Gets event info object having all the required meta-data */
    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    /** Gets if this group has been selected in this iteration */
    public boolean isWinner() {
        return isWinner;
    }

    /** Sets group is winner/loser for the current event */
    public void setIsWinner(boolean isWinner) {
        this.isWinner = isWinner;
    }

    /** Is this a seed group or searching for a similarity group */
    public boolean isSeedGroup() {
        return isSeedGroup;
    }

    /**
     * The flag defaults to true, so a selection built without calling this reads as a seed group.
     */
    public void setSeedGroup(boolean seedGroup) {
        isSeedGroup = seedGroup;
    }

    @Override
    public String toString() {
        // Leaves out eventInfo; only the id and the two flags are printed.
        return "GroupSelection{" +
                "templateId='" + templateId + '\'' +
                ", isWinner=" + isWinner +
                ", isSeedGroup=" + isSeedGroup +
                '}';
    }
}
