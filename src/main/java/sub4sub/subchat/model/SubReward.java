/*
 * Holds one subscription reward: the sub's id, a referredBy id, a coin amount and an untyped time.
 * Fields are public, yet getters, setters and both constructors also reach them.
 */
package sub4sub.subchat.model;

public class SubReward {
    public long coin;
    public String subId;
    public String referredBy;
    public Object time;

    public SubReward() {}

    public long getCoin() {
        return coin;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public String getSubId() {
        return subId;
    }

    public Object getTime() {
        return time;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    /**
     * Coin comes third and time last here, unlike the field order; the no-argument constructor
     * instead leaves both strings null and coin 0.
     */
    public SubReward(String subId, String referredBy, long coin, Object time) {
        this.subId = subId;
        this.referredBy = referredBy;
        this.time = time;
        this.coin = coin;
    }
}
