// Stand-in for AdMob: a rewarded ad that never loads (ads are not served here).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    // AdMob's "no fill" code.
    private static final int NO_FILL = 3;

    private RewardedAd() {
    }

    // Always fails later on the main looper.
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        // The context, ad unit id and request are ignored, while AdMob requests an ad for that
        // unit and can succeed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(NO_FILL, "No ad: ads are not served here"));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // No instance is ever loaded, so there is nothing to show.
    }
}
