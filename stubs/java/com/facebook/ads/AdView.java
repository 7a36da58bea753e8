// Stand-in for Facebook Audience Network's banner AdView (an ad service, not to be had here):
// a grey strip of the banner's height; there is no ad server, so nothing fills it.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (adSize.height * context.getResources().getDisplayMetrics().density)));
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd() {
        Log.i("FacebookAds", "banner loaded: " + placementId);
    }

    public void destroy() {
        Log.i("FacebookAds", "banner destroyed: " + placementId);
    }
}
