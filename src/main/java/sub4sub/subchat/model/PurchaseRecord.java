/*
 * Carries the details of one purchase: owner and order ids, package name, sku, purchase time,
 * token and a coin amount. Values come from the seven-argument constructor, or one at a time
 * through setters after the no-argument constructor.
 */
package sub4sub.subchat.model;

public class PurchaseRecord {
    public String ownID;
    public String orderID;
    public String packageName;
    public String sku;
    /**
     * A boxed Long, so purchaseTime can be null, unlike the primitive coin, which defaults to 0.
     */
    public Long purchaseTime;
    public String token;
    public long coin;

    /**
     * Arguments map one-to-one onto fields in declaration order; two String arguments swapped by a
     * caller would still compile.
     */
    public PurchaseRecord(String ownID, String orderID, String packageName, String sku, Long purchaseTime, String token, long coin) {
        this.ownID = ownID;
        this.orderID = orderID;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.token = token;
        this.coin = coin;
    }
    public long getCoin() {
        return coin;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getOwnID() {
        return ownID;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setOwnID(String ownID) {
        this.ownID = ownID;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Leaves every String and purchaseTime null and coin 0 until setters fill them.
     */
    public PurchaseRecord() {}
}
