/*
 * Holds a like campaign as Firebase maps it to and from the database. Public fields, getters and
 * setters, plus a no-arg constructor, let DataSnapshot.getValue and MutableData.setValue convert
 * it. The three times are typed Object so a write can carry ServerValue.TIMESTAMP and a read gets
 * back the stored number.
 */
package sub4sub.subchat.model;

/**
 * A like campaign: the same fields as SubCampaign, counting likes in curLike.
 */
public class Campaign {
    public String ownId;
    public String videoId;
    public String title;
    /**
     * The number of likes wanted; LikeFragment finishes the campaign once curLike reaches it.
     */
    public int order;
    public long rate;
    /**
     * LikeFragment passes this to the checker as its timer and adds it to the coin reward.
     */
    public int timeR;
    public Object creTime;
    public Object lasTime;
    public Object finTime;
    public int curLike;
    public String key;
    /**
     * True while the campaign is running; LikeFragment sends a campaign with false to the back of
     * the queue with Long.MAX_VALUE.
     */
    public boolean ip;

    /**
     * Argument order is order, rate, timeR, then the three times, as the like create screen passes
     * them. Like VideoOrder, key starts as "wrongkey" and ip as true.
     */
    public Campaign(String ownId, String videoId, String title, int order, long rate, int timeR, Object creTime, Object lasTime, Object finTime) {
        this.ownId = ownId;
        this.videoId = videoId;
        this.title = title;
        this.order = order;
        this.rate = rate;
        this.timeR = timeR;
        this.creTime = creTime;
        this.lasTime = lasTime;
        this.finTime = finTime;
        this.curLike = 0;
        this.key = "wrongkey";
        this.ip = true;
    }

    /**
     * Firebase needs this constructor to deserialize snapshots.
     */
    public Campaign() {
    }

    public int getCurLike() {
        return curLike;
    }

    public String getKey() {
        return key;
    }

    public int getOrder() {
        return order;
    }

    public String getOwnId() {
        return ownId;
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

    public void setCurLike(int curLike) {
        this.curLike = curLike;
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
}
