// Stands in for the ad network's content-ad loader, which can't be had here: it shows no ads.
package com.ixlerel.dev17179.app820909;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader the screens call: it loads no ads and hides the ad slot.
 */
public final class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
