// Stand-in for AdMob: a banner view that stays empty (ads are not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * AdMob loads and shows a banner here.
     */
    public void loadAd(AdRequest adRequest) {
        // Nothing is loaded or shown.
    }
}
