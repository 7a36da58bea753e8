/*
 * Represents a Jamendo track and the user actions on it: downloading, showing its license and
 * sharing. Tracks are held in a static registry keyed by Jamendo id, so newTrack gives one shared
 * object per id, which JamendoApi fills from API responses and marks complete. download counts
 * calls across all tracks and, on every AD_DOWNLOAD_FREQ-th call, shows an interstitial if one is
 * loaded, then starts the file download through DownloadUtils. initializeInterstitial creates the
 * two static ad objects once and keeps them loading.
 */
package com.prirorio.mp3downloader.jamendo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.DownloadUtils;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import java.util.HashMap;

public class Track {
    /*
        all tracks holds singleton track objects.
        key is the JSON id which is unique to jamendo.
        this is the ONLY place where tracks get instantiated.
    */
    private static HashMap<String, Track> allTracks = new HashMap<>();
    /**
     * NOT_DOWNLOADED is set on creation and DOWNLOADING once a download id is obtained; DOWNLOADED
     * is not assigned within this class.
     */
    public enum DOWNLOAD_STATE {
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED,
    }

    public String id;
    public DOWNLOAD_STATE downloadState;
    public String name;
    public boolean isComplete;//true once the track details have been filled from an api response
    public String imageUrl;
    public Bitmap imageBitmap;
    public String shareurl;
    public long duration;
    public String artist_name;
    public String audiodownload;
    public String license_ccurl;

    //ad parameters
    private static int downloadAdCount = 0;
    /**
     * Both ad objects are static, created by initializeInterstitial and shared by every track.
     */
    private static InterstitialAd downloadInterAdmob;
    private static com.facebook.ads.InterstitialAd downloadInterFace;

    /**
     * Returns the registered Track for an id, creating and registering an incomplete one on first
     * use; a second call with the same id returns the same object.
     */
    public static Track newTrack(String id) {
        if (allTracks.containsKey(id)) {

            return allTracks.get(id);
        } else {

            Track track = new Track();
            track.id = id;
            track.downloadState = DOWNLOAD_STATE.NOT_DOWNLOADED;
            track.isComplete = false;
            allTracks.put(id, track);
            return track;
        }
    }

    /**
     * Returns null both for unknown ids and for tracks that are registered but not yet filled from
     * a response.
     */
    public static Track getCompleteTrack(String trackId) {
        Track track = allTracks.get(trackId);
        if (track != null && track.isComplete)
            return track;
        return null;
    }

    /**
     * Private, so instances come only from newTrack and each one is registered in allTracks.
     */
    private Track() {

    }

    public void download(Activity activity) {

        // The counter is static, so it counts downloads across all tracks rather than per track.
        downloadAdCount++;
        // Example with AD_DOWNLOAD_FREQ 3: the 3rd, 6th and 9th downloads qualify. The > 0 check
        // comes first, so a value of 0 never reaches the modulo, where it would throw
        // ArithmeticException.
        if (RemoteConfig.getInstance().getLong("AD_DOWNLOAD_FREQ") > 0 && downloadAdCount%RemoteConfig.getInstance().getLong("AD_DOWNLOAD_FREQ") == 0 && Constants.isAllAdEnable){
            // Chooses which network is tried first; the other one is used if the first has no
            // loaded ad.
            if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")){
                if (downloadInterAdmob != null && downloadInterAdmob.isLoaded()){
                    downloadInterAdmob.show();
                }else if (downloadInterFace != null && downloadInterFace.isAdLoaded()){
                    downloadInterFace.show();
                }else {
                    // Neither ad is ready: loading starts for a later qualifying download, and no
                    // ad shows this time.
                    initializeInterstitial(activity);
                }
            }else {
                if (downloadInterFace != null && downloadInterFace.isAdLoaded()){
                    downloadInterFace.show();
                }else if (downloadInterAdmob != null && downloadInterAdmob.isLoaded()){
                    downloadInterAdmob.show();
                }else {
                    initializeInterstitial(activity);
                }
            }
        }
        Answers.getInstance().logCustom(new CustomEvent("Download Track"));
        // The download starts whether or not an ad was shown.
        long downloadId = DownloadUtils.downloadTrack(activity, this);
        // -1 is treated as no download started, so the state stays unchanged and the track is not
        // added to downloadingTracks.
        if (downloadId != -1) {
            this.downloadState = DOWNLOAD_STATE.DOWNLOADING;
            // Maps the download id to this track, so the track can be found again from that id.
            Constants.downloadingTracks.put(downloadId, this);
        }
    }

    public void showLicense(Context context) {
        Answers.getInstance().logCustom(new CustomEvent("Info Track Button"));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("License Information");
        WebView browser = new WebView(context);
        // Loads license_ccurl inside the dialog's own WebView.
        browser.loadUrl(license_ccurl);
        browser.setWebViewClient(new WebViewClient() {
            /*
             * Load all pages in webview and don't open a new web browser.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(browser);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public void shareTrack(Activity activity) {
        Answers.getInstance().logCustom(new CustomEvent("Share Track"));
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The message combines the app's store listing, built from its package name, with the
        // track's shareurl.
        String shareBody = "You must try this music downloader. \n"
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\n\n" +
                "You must listen!!!\n" + this.shareurl;
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Music Downloader");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public String generateDownloadFileName() {
        String fileName = "MD_" + id + "_" + duration + "_" + this.name + "_.mp3";
        // Slashes and backslashes become underscores, so the name cannot add directory levels;
        // e.g. id 42, duration 180 and name Up/Down give MD_42_180_Up_Down_.mp3.
        return fileName.replace('/', '_').replace('\\', '_');
    }

    public String getFullPath() {
        // The path constant is joined directly to the file name, with no separator added between
        // them.
        return Constants.TRACK_DOWNLOAD_PATH + generateDownloadFileName();
    }

    /**
     * Can be called repeatedly: each ad object is created only while its field is null, and a load
     * starts only when no ad is loaded or, for AdMob, already loading.
     */
    public static void initializeInterstitial(Activity activity)

    {
        if (downloadInterAdmob == null) {
            downloadInterAdmob = new InterstitialAd(activity);
            downloadInterAdmob.setAdUnitId(activity.getString(R.string.admob_download_inter));
            downloadInterAdmob.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloads right after the ad is closed, so a later qualifying download can
                    // show it.
                    downloadInterAdmob.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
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
        // Skips the load when an ad is already loaded or loading, so repeated calls do not restart
        // it.
        if (downloadInterAdmob != null && !downloadInterAdmob.isLoaded() && !downloadInterAdmob.isLoading()) {
            downloadInterAdmob.loadAd(new AdRequest.Builder().build());
        }


        if (downloadInterFace == null) {

            downloadInterFace = new com.facebook.ads.InterstitialAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID");
            downloadInterFace.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Reloads after dismissal, matching the AdMob onAdClosed handler.
                    downloadInterFace.loadAd();


                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        }
        // Starts a load whenever no ad is loaded yet.
        if (downloadInterFace != null && !downloadInterFace.isAdLoaded()) {
            downloadInterFace.loadAd();
        }
    }
}
