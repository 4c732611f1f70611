/*
 * Holds one chat message as Firebase stores it, with the sender, the video promoted and the cost.
 */
package sub4sub.subchat.model;

public class ChatMessage {
    public String uid;
    public String uName;
    public String videoId;
    public String mess;
    /**
     * The coin cost carried with the message.
     */
    public long cost;
    /**
     * Typed Object so a write can carry ServerValue.TIMESTAMP and a read gets back the stored
     * number.
     */
    public Object time;

    /**
     * Argument order is sender uid, sender name, video id, text, cost, time.
     */
    public ChatMessage(String uid, String uName, String videoId, String mess, long cost, Object time) {
        this.uid = uid;
        this.uName = uName;
        this.videoId = videoId;
        this.mess = mess;
        this.cost = cost;
        this.time = time;
    }

    /**
     * Firebase needs this constructor to deserialize snapshots.
     */
    public ChatMessage() {
    }

    public String getMess() {
        return mess;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getuName() {
        return uName;
    }
}
