// Stand-in for Unity Ads 3.x (ads are not served here): after initialize every placement is ready
// and a show reports start then completed, later on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        SHOW_ERROR,
        INTERNAL_ERROR
    }

    // Process-wide, as in the real SDK.
    private static final List<IUnityAdsListener> listeners = new ArrayList<IUnityAdsListener>();
    private static volatile boolean initialized;

    private UnityAds() {
    }

    public static void addListener(IUnityAdsListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(IUnityAdsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        // The gameId and testMode arguments are ignored and onUnityAdsReady is never sent, while
        // the real SDK initializes over the network and reports each placement as it becomes
        // ready.
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        // Any placement id counts as ready here, unlike the real SDK, which tracks each placement.
        return initialized;
    }

    public static void show(Activity activity, final String placementId) {
        final boolean ready = initialized;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<IUnityAdsListener> current;
                synchronized (listeners) {
                    current = new ArrayList<IUnityAdsListener>(listeners);
                }
                if (!ready) {
                    for (IUnityAdsListener listener : current) {
                        listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED,
                                "Unity Ads is not initialized; cannot show " + placementId);
                    }
                    return;
                }
                for (IUnityAdsListener listener : current) {
                    listener.onUnityAdsStart(placementId);
                }
                for (IUnityAdsListener listener : current) {
                    listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
    }
}
