// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

// Placeholder replaced by the current time (a Long) wherever it is written.
public class ServerValue {
    /**
     * Filled from the device clock here, not Firebase server time.
     */
    public static final Map<String, String> TIMESTAMP =
            Collections.unmodifiableMap(Collections.singletonMap(".sv", "timestamp"));
}
