package sub4sub.subchat.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A Handler-driven countdown that can be paused and restarted. Remaining time is measured on
 * elapsedRealtime, so changes to the device clock do not shift it. The Handler binds to the Looper
 * of the thread that constructs the timer, and callbacks run there.
 */
public abstract class CountdownTimer {
    private long millisInFuture; // The number of millis in the future from the call to start() until the countdown is done and onFinish() is called.
    private long countdownInterval; // The interval along the way to receive onTick(long) callbacks.
    private long millisUntilFinished = -1; // Time left until the countdown finishes, -1 if not known
    private long stopTimeMillis; // The time at which the countdown will finish
    private boolean cancelled = false; // Boolean indicating whether the timer was canceled.
    private boolean paused = false; // Boolean indicating whether the timer is paused

    /**
     * @param millisInFuture    The number of millis in the future from the call
     * to start() until the countdown is done and onFinish()
     * is called.
     * @param countdownInterval The interval along the way to
     * receive onTick(long) callbacks.
     */
    public CountdownTimer(long millisInFuture, long countdownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countdownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // Resetting to -1 means a later start() runs the full millisInFuture.
        millisUntilFinished = -1;
        cancelled = true;
        handler.removeMessages(MSG);
    }

    public long getMillisUntilFinished() {
        return millisUntilFinished;
    }

    public long getMillisInFuture() {
        return millisInFuture;
    }


    /**
     * Pause the countdown, keeping the remaining time for the next start().
     */
    public final synchronized void pause() {
        paused = true;
        handler.removeMessages(MSG);
        // If no tick has run yet (-1) or the last value reached 0, millisInFuture is left as it
        // was; else it becomes the time left at this moment.
        if (millisUntilFinished > 0) {
            millisInFuture = stopTimeMillis - SystemClock.elapsedRealtime();
        }
    }

    public void setMillisInFuture(long millisInFuture) {
        this.millisInFuture = millisInFuture;
        // Without this reset, a pause() before the first tick would overwrite the new duration
        // with the old remainder.
        this.millisUntilFinished = -1;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /**
     * Start the countdown.
     */
    public final synchronized CountdownTimer start() {
        cancelled = false;
        paused = false;
        // A zero or negative duration calls onFinish synchronously on the caller's thread, with no
        // onTick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }


    private static final int MSG = 1;


    // handles counting down
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A message already queued when cancel() or pause() ran is dropped here.
            synchronized (CountdownTimer.this) {
                if (cancelled) {
                    return;
                } else if (paused) {
                    return;
                }

                millisUntilFinished = stopTimeMillis - SystemClock.elapsedRealtime();

                if (millisUntilFinished <= 0) {
                    // No further message is posted after onFinish, so the chain ends.
                    onFinish();
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisUntilFinished);

                    // take into account user's onTick taking time to execute
                    long delay = SystemClock.elapsedRealtime() - lastTickStart;

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    long next;
                    // In the last stretch the wait is shortened to the remainder: 400 ms left with
                    // a 50 ms onTick gives 350. Otherwise whole intervals are skipped: with a 1000
                    // ms interval and a 2500 ms onTick, -1500 becomes 500.
                    if (millisUntilFinished < countdownInterval) {
                        next = millisUntilFinished - delay;
                        if (next < 0) next = 0;
                    } else {
                        next = countdownInterval - delay;
                        while (next < 0) next += countdownInterval;
                    }

                    sendMessageDelayed(obtainMessage(MSG), next);
                }
            }
        }
    };
}
