/*
 * Describes one order placed on a video: owner and video ids, three untyped time values, the int
 * values order, timeR, rate and curView, a key string and an ip flag. The constructor used decides
 * the starting key and ip.
 */
package sub4sub.subchat.model;

public class VideoOrder {
    public String ownId;
    public String videoId;
    public Object creTime;
    public Object lasTime;
    public Object finTime;
    public int order;
    public int timeR;
    public int rate;
    public int curView;
    public String key;
    public boolean ip;


    /**
     * Takes eight values, but always starts curView at 0, key at the fixed string shown and ip at
     * true; those three change only later through their setters or fields.
     */
    public VideoOrder(String ownId, String videoId, int order, int timeR, int rate, Object creTime, Object lasTime, Object finTime){
        this.ownId = ownId;
        this.videoId = videoId;
        this.creTime = creTime;
        this.lasTime = lasTime;
        this.finTime = finTime;
        this.order = order;
        this.timeR = timeR;
        this.rate = rate;
        this.curView = 0;
        this.key = "wrongkey";
        this.ip = true;
    }

    public Object getCreTime() {
        return creTime;
    }

    public int getCurView() {
        return curView;
    }

    public Object getFinTime() {
        return finTime;
    }

    public String getKey() {
        return key;
    }

    public Object getLasTime() {
        return lasTime;
    }

    public int getOrder() {
        return order;
    }

    public String getOwnId() {
        return ownId;
    }

    /**
     * Widens the int field to double, so a rate of 3 set through setRate reads back as 3.0.
     */
    public double getRate() {
        return rate;
    }

    public int getTimeR() {
        return timeR;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isIp() {
        return ip;
    }

    public void setCreTime(Object creTime) {
        this.creTime = creTime;
    }

    public void setCurView(int curView) {
        this.curView = curView;
    }

    public void setFinTime(Object finTime) {
        this.finTime = finTime;
    }

    public void setIp(boolean ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLasTime(Object lasTime) {
        this.lasTime = lasTime;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOwnId(String ownId) {
        this.ownId = ownId;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setTimeR(int timeR) {
        this.timeR = timeR;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Leaves every field at its Java default: strings and times null, ints 0 and ip false, unlike
     * the true that the eight-argument constructor sets.
     */
    public VideoOrder() {

    }
}
