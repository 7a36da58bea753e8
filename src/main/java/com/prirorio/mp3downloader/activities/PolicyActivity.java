/*
 * Shows the policy screen. Accepting, or pressing back, opens MainActivity and may show one
 * preloaded interstitial before this screen closes. loadAd must run beforehand to fill the static
 * AdMob and Facebook ads. accept picks between them by AD_IS_ADMOB_FIRST, falls back to the other,
 * and shows neither when ads are off globally. gotoPolicyPage shows the policy page in a WebView
 * dialog.
 */
package com.prirorio.mp3downloader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import java.net.URISyntaxException;

public class PolicyActivity extends AppCompatActivity {
    private static InterstitialAd admobAd;
    private static com.facebook.ads.InterstitialAd faceAd;
    private static int tryLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
    }

    @Override
    public void onBackPressed() {
        accept(null);
    }

    /**
     * Replaces both ads with new ones on each call and starts loading them.
     */
    public static void loadAd(Activity activity) {
        //admob
        admobAd = new InterstitialAd(activity);
        admobAd.setAdUnitId(activity.getString(R.string.admob_policy_inter));
        admobAd.loadAd(new AdRequest.Builder().build());

        //facebook
        faceAd = new com.facebook.ads.InterstitialAd(activity, "YOUR_FACEBOOK_POLICY_PLACEMENT_ID");
        faceAd.loadAd();
    }

    public void accept(View view) {
        startActivity(new Intent(this, MainActivity.class));

        if (!Constants.isAllAdEnable) {
            // The global switch overrides the remote flag, as on the splash screen: no ad shows.
        } else if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {
            if (admobAd != null && admobAd.isLoaded()) {
                admobAd.show();
            } else if (faceAd != null && faceAd.isAdLoaded()) {
                faceAd.show();
            }
        } else {
            if (faceAd != null && faceAd.isAdLoaded()) {
                faceAd.show();
            } else if (admobAd != null && admobAd.isLoaded()) {
                admobAd.show();
            }
        }
        // The AdMob ad is dropped after this point, so a later accept can show one only after a
        // new loadAd.
        admobAd = null;

        finish();
    }

    public void gotoPolicyPage(View view) {
        //show the privacy policy page in a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links load inside the WebView. An intent: link loads its
                // browser_fallback_url when it has one, and any other scheme is blocked by
                // returning true.
                if (url.startsWith("http")) {
                    return false;
                } else if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                        }
                    } catch (URISyntaxException ignored) {
                    }
                    return true;
                }
                return true;
            }
        });
        webView.loadUrl(Constants.privacyPolicyUrl);
        builder.setView(webView);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
