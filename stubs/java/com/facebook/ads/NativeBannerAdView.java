// Stand-in for Facebook Audience Network's NativeBannerAdView (an ad service, not to be had here):
// render gives a plain grey view of the template's height.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_100(100);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }

    public static View render(Context context, NativeBannerAd ad, Type type) {
        Log.i("FacebookAds", "native banner shown: " + ad.placementId);
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (type.height * context.getResources().getDisplayMetrics().density)));
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
