/*
 * Holds a reward tied to a viewer id and a referrer id, with a coin amount and an untyped time.
 */
package sub4sub.subchat.model;

public class ViewerReward {
    public String viewerId;
    public String referredBy;
    /**
     * Unlike the public id fields, time and coin are private, so code outside the class reads and
     * writes them only through the accessors.
     */
    private Object time;
    private long coin;


    public ViewerReward(){}

    public long getCoin() {
        return coin;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public Object getTime() {
        return time;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public ViewerReward(String viewerId, String referredBy, long coin, Object time) {
        this.viewerId = viewerId;
        this.referredBy = referredBy;
        this.time = time;
        this.coin = coin;
    }
}
