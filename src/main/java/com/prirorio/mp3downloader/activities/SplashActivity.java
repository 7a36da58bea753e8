/*
 * Shows the splash screen while an AdMob interstitial and a Facebook interstitial load at the same
 * time, then opens the next screen and shows one loaded interstitial over it. onCreate starts both
 * loads and preloads the policy page ad when that page is enabled. It also arms a timer. Each ad
 * listener reports a finished or abandoned load to gotoNextPage with tag 0, and the timer reports
 * with tag 1. gotoNextPage moves on after both ads have reported or the timer fires, whichever
 * comes first, and the showed flag turns every later call into a no-op.
 */
package com.prirorio.mp3downloader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

public class SplashActivity extends AppCompatActivity {

    InterstitialAd interAdmobAd;
    com.facebook.ads.InterstitialAd interFaceAd;

    /**
     * count is the number of ad outcomes reported to gotoNextPage; tryLoad is the number of AdMob
     * load failures, which limits the retries.
     */
    int count = 0, tryLoad = 0;
    /**
     * Set when navigation happens, so later ad callbacks or the timer return at once instead of
     * opening the next screen a second time.
     */
    boolean showed = false;
    boolean splashEnable, policyPageEnable;
    String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");

        // policyPageEnable chooses whether PolicyActivity or MainActivity comes next. splashEnable
        // controls whether an interstitial is shown and how long the timer waits.
        splashEnable = RemoteConfig.getInstance().getBoolean("AD_SPLASH_ENABLE");
        policyPageEnable = RemoteConfig.getInstance().getBoolean("AD_POLICY_PAGE_ENABLE");
        // The app-wide ad switch overrides the remote flag, so with ads off no interstitial is
        // shown and the timer drops to 2 seconds, though both ads are still requested.
        if (!Constants.isAllAdEnable) {
            splashEnable = false;
        }

        //spending time for loading inter
        loadAdmobAd();
        loadFacebookAd();

        //spending time for loading inter
        if (policyPageEnable) {
            PolicyActivity.loadAd(this);
        }

        // Fallback so the splash never waits forever on slow ads: 7 s when the splash ad is
        // enabled, to give the interstitials time to load, otherwise 2 s. Two earlier ad outcomes
        // cut this short.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoNextPage(1);
            }
        }, splashEnable ? 7000L : 2000L);
    }

    // tag 0: an ad finished loading (or gave up), tag 1: the splash timer ran out
    private void gotoNextPage(int tag) {
        if (showed) return;
        // Only ad outcomes are counted. The first (count 1) returns, and the second (count 2, for
        // example AdMob loaded and Facebook failed) proceeds. The timer skips this check.
        if (tag == 0) count++;
        if (tag == 0 && count < 2) //if ad load but less tha 2
            return;
        showed = true;

        // The next activity is started before the interstitial is shown, so the ad opens over the
        // new screen and the splash finishes right after.
        if (policyPageEnable) {
            startActivity(new Intent(this, PolicyActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        //show the ad
        if (splashEnable) {
            // Remote config picks which network to try first. The other network is used only if
            // the first has not loaded, and if neither has loaded nothing is shown.
            if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {
                if (interAdmobAd != null && interAdmobAd.isLoaded()) {
                    interAdmobAd.show();
                } else if (interFaceAd != null && interFaceAd.isAdLoaded()) {
                    interFaceAd.show();
                }
            } else {
                if (interFaceAd != null && interFaceAd.isAdLoaded()) {
                    interFaceAd.show();
                } else if (interAdmobAd != null && interAdmobAd.isLoaded()) {
                    interAdmobAd.show();
                }
            }
        }
        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // come back here.
        finish();
    }

    private void loadFacebookAd() {
        interFaceAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");

        InterstitialAdListener adListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // A failed load still counts as an outcome, so a Facebook error does not hold the
                // splash until the timer runs out.
                gotoNextPage(0);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                gotoNextPage(0);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };
        interFaceAd.setAdListener(adListener);

        interFaceAd.loadAd();
    }

    /**
     * Loads the AdMob interstitial. Failed loads are retried, and only a success or the final
     * failure reaches gotoNextPage.
     */
    private void loadAdmobAd() {
        interAdmobAd = new InterstitialAd(this);
        interAdmobAd.setAdUnitId(getString(R.string.admob_splash_inter));
        interAdmobAd.loadAd(new AdRequest.Builder().build());

        interAdmobAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Failures 1 to 4 each schedule a reload after 500 ms. The fifth failure gives up
                // and reports, so AdMob makes at most five load attempts in total.
                tryLoad++;
                if (tryLoad < 5) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interAdmobAd.loadAd(new AdRequest.Builder().build());
                        }
                    }, 500);
                } else gotoNextPage(0);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                gotoNextPage(0);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

    }
}
