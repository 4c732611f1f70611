// Stand-in for AdMob: the status passed when initialization completes (nothing to report here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
