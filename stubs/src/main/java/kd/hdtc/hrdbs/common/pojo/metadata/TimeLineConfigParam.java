// Sibling-app replacement: the timeline settings an entity made from a template takes.
package kd.hdtc.hrdbs.common.pojo.metadata;

public class TimeLineConfigParam {
    private String timelineType;
    private String tplNumber;

    public String getTimelineType() {
        return timelineType;
    }

    public void setTimelineType(String timelineType) {
        this.timelineType = timelineType;
    }

    public String getTplNumber() {
        return tplNumber;
    }

    public void setTplNumber(String tplNumber) {
        this.tplNumber = tplNumber;
    }
}
