/*
 * Holds a coin amount paired with a time value of any type, filled either through setters or in
 * one step by the two-argument constructor.
 */
package sub4sub.subchat.model;

public class CoinRecord {
    public long coin;
    public Object time;
    public CoinRecord() {}

    public long getCoin() {
        return coin;
    }

    public Object getTime() {
        return time;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public CoinRecord(long coin, Object time) {
        this.time = time;
        this.coin = coin;
    }
}
