// Stand-in for Firebase Remote Config: serves only the defaults the app ships in its XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> values = new HashMap<String, String>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    // Reads <defaultsMap><entry><key/><value/></entry>...</defaultsMap> now; the task completes later.
    public Task<Void> setDefaultsAsync(int xmlResourceId) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        Exception error = null;
        try {
            Map<String, String> read = readDefaults(xmlResourceId);
            synchronized (values) {
                values.putAll(read);
            }
        } catch (Exception e) {
            error = e;
        }
        final Exception failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    source.setResult(null);
                } else {
                    source.setException(failure);
                }
            }
        });
        return source.getTask();
    }

    public long getLong(String key) {
        String value = get(key);
        // A value that is not a whole number throws NumberFormatException here, while the real SDK
        // logs it and gives 0.
        return value == null ? 0L : Long.parseLong(value.trim());
    }

    public boolean getBoolean(String key) {
        String value = get(key);
        // Only "true", in any case, counts as true here; the real SDK also takes 1, t, yes, y and
        // on.
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    public String getString(String key) {
        String value = get(key);
        return value == null ? "" : value;
    }

    private String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    private static Map<String, String> readDefaults(int id) throws Exception {
        Map<String, String> read = new HashMap<String, String>();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(id);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        // An empty <value/> has no text event; it stands for "".
                        read.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return read;
    }
}
