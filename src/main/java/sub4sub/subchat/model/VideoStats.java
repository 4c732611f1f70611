/*
 * Holds sub, view and like counts with two untyped time values, and renders all five as one
 * labelled line of text.
 */
package sub4sub.subchat.model;

public class VideoStats {
    public long sub;
    public long view;
    public long like;
    public Object time;
    public Object lastTime;

    public VideoStats(long sub, long view, long like, Object time, Object lastTime) {
        this.sub = sub;
        this.view = view;
        this.like = like;
        this.time = time;
        this.lastTime = lastTime;
    }

    public Object getLastTime() {
        return lastTime;
    }

    public long getLike() {
        return like;
    }

    public long getSub() {
        return sub;
    }

    public Object getTime() {
        return time;
    }

    public long getView() {
        return view;
    }

    public void setLastTime(Object lastTime) {
        this.lastTime = lastTime;
    }

    public void setLike(long like) {
        this.like = like;
    }

    public void setSub(long sub) {
        this.sub = sub;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public void setView(long view) {
        this.view = view;
    }
    @Override
    public String toString() {
        return "Sub: " + sub + " : view: " + view + " like: " + like + " time: " + time + " lastTime: " + lastTime;
    }
    /**
     * Zeroes the counts and stores 0L in both time fields, so they start as Long zero rather than
     * null.
     */
    public VideoStats() {
        this.sub = 0;
        this.view = 0;
        this.like = 0;
        this.time = 0L;
        this.lastTime = 0L;
    }
}
