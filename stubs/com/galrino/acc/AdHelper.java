// Stand-in for the ad service front (AdHelper), which is not rebuilt: it shows no ad and leaves
// R.id.contentAdLayout empty.
package com.galrino.acc;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
