package sub4sub.subchat.util;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ServerClock {
    private static final ServerClock instance = new ServerClock();

    public static ServerClock getInstance() {
        return instance;
    }

    private Date serverTime;
    private long lastElapsedTime;

    // Falls back to the device time until a server time has been set
    public Date getServerTime() {
        Date time;
        if (serverTime == null) {
            // Until setServerTime runs, device time is returned.
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            time = cal.getTime();
        } else {
            // Advances the stored Date in place by the elapsedRealtime since the last read, and
            // gives each caller a copy of it, so a kept time stays what it was.
            serverTime.setTime(serverTime.getTime() + SystemClock.elapsedRealtime() - lastElapsedTime);
            lastElapsedTime = SystemClock.elapsedRealtime();
            time = new Date(serverTime.getTime());
        }
        return time;
    }

    public void setServerTime(Date serverTime) {
        lastElapsedTime = SystemClock.elapsedRealtime();
        this.serverTime = serverTime;
    }
}
