/*
 * Holds one like reward: the like's id, a referredBy id, a coin amount and an untyped time. Fields
 * are public, yet getters, setters and both constructors also reach them.
 */
package sub4sub.subchat.model;

public class LikeReward {
    public long coin;
    public String likeId;
    public String referredBy;
    public Object time;

    public LikeReward() {}

    public long getCoin() {
        return coin;
    }

    public String getLikeId() {
        return likeId;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public Object getTime() {
        return time;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setLikeId(String likeId) {
        this.likeId = likeId;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    /**
     * Coin comes third and time last here, unlike the field order; the no-argument constructor
     * instead leaves both strings null and coin 0.
     */
    public LikeReward(String likeId, String referredBy, long coin, Object time) {
        this.likeId = likeId;
        this.referredBy = referredBy;
        this.time = time;
        this.coin = coin;
    }
}
