/*
 * Runs the app's three-tab main screen, loads its ads and watches for finished system downloads.
 * onCreate sets up the Jamendo client and the ViewPager tabs, starts the banner and interstitial
 * loads, may show a remotely configured in-app message, and then registers the download receiver
 * that onDestroy unregisters. Each tab selection counts toward an interstitial whose frequency
 * comes from remote config. When a download listed in Constants.downloadingTracks finishes, the
 * receiver reads its status from DownloadManager, updates the Track's state and, on success,
 * passes it to the page adapter.
 */
package com.prirorio.mp3downloader.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.adapters.MainPageAdapter;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.BuiltInAd;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult; the permission request that carries this code is made
     * elsewhere.
     */
    public static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 1111;

    private TabLayout mainTab;
    private ViewPager mainPageView;
    private MainPageAdapter mainPageAdapter;
    private DownloadManager downloadManager;
    private AdView faceBanner;
    private InterstitialAd changeTabInter;

    /**
     * Counts page selections since the activity was created and is never reset, so the modulo
     * check fires on every Nth selection overall.
     */
    private int changeTabAdCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        JamendoApi.instance().initialize(Constants.JAMENDO_CLIENT_ID);

        // Kept in a field because the receiver queries download status through it by id.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        setTabs();

        loadAds();
        Track.initializeInterstitial(this);
        MusicPlayerActivity.initializeInterstitial(this);
        MusicPlayerActivity.loadFaceInter(this);

        showBuiltInAd();

        // Registered last and paired with unregisterReceiver in onDestroy, so completions are only
        // seen while this activity exists.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // faceBanner is only created when ads are enabled, hence the null check.
        if(faceBanner != null)
            faceBanner.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than the first returns to tab 0; only on tab 0 does back leave
        // the activity.
        if(mainPageView != null && mainPageView.getCurrentItem() != 0)
            mainPageView.setCurrentItem(0);
        else super.onBackPressed();
    }

    private void setTabs(){
        mainTab = findViewById(R.id.tabLayout);
        mainPageView = findViewById(R.id.mainViewPager);
        mainPageAdapter = new MainPageAdapter(getSupportFragmentManager());
        mainPageView.setAdapter(mainPageAdapter);
        // With three pages, a limit of 2 keeps every page alive whichever tab is selected.
        mainPageView.setOffscreenPageLimit(2);
        mainPageView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Answers.getInstance().logCustom(new CustomEvent("Change Tab"));
                // Example: with AD_CHANGE_TAB_FREQ = 3, selections 3, 6, 9 and so on can show the
                // ad; a value of 0 or less disables it and avoids a modulo by zero;
                // changeTabAdIsLoaded starts a load when none is ready, so a missed chance
                // prepares a later one.
                changeTabAdCount++;
                // Show the interstitial every AD_CHANGE_TAB_FREQ tab changes
                if(RemoteConfig.getInstance().getLong("AD_CHANGE_TAB_FREQ") > 0
                        && changeTabAdCount % RemoteConfig.getInstance().getLong("AD_CHANGE_TAB_FREQ") == 0
                        && changeTabAdIsLoaded() && Constants.isAllAdEnable)
                    changeTabInter.show();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // setupWithViewPager builds the tabs from the adapter, so getTabAt(0) to getTabAt(2) below
        // rely on the adapter reporting at least three pages.
        mainTab.setupWithViewPager(mainPageView);

        View popularTab = getTabView(R.drawable.popular_tab_icon);
        mainTab.getTabAt(0).setCustomView(popularTab);

        View discoverTab = getTabView(R.drawable.discover_tab_icon);
        mainTab.getTabAt(1).setCustomView(discoverTab);

        View downloadedTab = getTabView(R.drawable.downloaded_tab_icon);
        mainTab.getTabAt(2).setCustomView(downloadedTab);
    }

    private View getTabView(int iconId){
        // Inflated with no parent; the caller attaches the view as a tab's custom view.
        View tabView = getLayoutInflater().inflate(R.layout.tab_layout,null);
        ((ImageView)tabView.findViewById(R.id.imagetab)).
                setImageDrawable(getResources().getDrawable(iconId));
        return tabView;
    }

    private void loadAds(){
        if(Constants.isAllAdEnable){
            faceBanner = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            // The banner is placed in banner_container before loadAd is called.
            adContainer.addView(faceBanner);
            faceBanner.loadAd();
        }
        // Called for its side effect of creating the change-tab interstitial and starting its
        // first load; the returned flag is ignored here.
        changeTabAdIsLoaded();
    }

    private void showBuiltInAd(){
        // Shown only when BUILTINAD_IS_ENABLE is true, and every text in the dialog comes from
        // remote config keys.
        if(RemoteConfig.getInstance().getBoolean("BUILTINAD_IS_ENABLE")){
            new BuiltInAd(this).setTitle(RemoteConfig.getInstance().getString("BUILTINAD_TITLE"))
                    .setBody(RemoteConfig.getInstance().getString("BUILTINAD_BODY"))
                    .setLink(RemoteConfig.getInstance().getString("BUILTINAD_LINK"))
                    .setPositiveButton(RemoteConfig.getInstance().getString("BUILTINAD_POSITIVE_BUTTON"))
                    .setNegativeButton(RemoteConfig.getInstance().getString("BUILTINAD_NEGATIVE_BUTTON"))
                    .smartShow();
        }
    }

    /**
     * Returns true only when an ad is ready. Otherwise it creates the interstitial on the first
     * call and requests a load unless one is already running, then returns false, so the ad is
     * available on a later call.
     */
    private boolean changeTabAdIsLoaded(){
        if(changeTabInter != null && changeTabInter.isLoaded())
            return true;
        if(changeTabInter == null){
            changeTabInter = new InterstitialAd(this);
            changeTabInter.setAdUnitId(getString(R.string.admob_inapp_inter));
            changeTabInter.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloads after each close so the next qualifying tab change has an ad ready.
                    changeTabInter.loadAd(new AdRequest.Builder().build());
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
        // Prevents stacking a second load request while one is already in flight.
        if(!changeTabInter.isLoading()){
            changeTabInter.loadAd(new AdRequest.Builder().build());
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty results array means the request was cancelled; only a granted first result
            // makes the adapter rebuild its downloaded tracks.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                mainPageAdapter.initializeDownloadedTracks();
        }
    }

     BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Only ids present in downloadingTracks are handled, so downloads this app does
                // not track are ignored.
                if(Constants.downloadingTracks.containsKey(downloadId)){
                    Track track = Constants.downloadingTracks.get(downloadId);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // A query filtered by a single id yields at most one row; with no row nothing
                    // changes.
                    if(cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        // Success marks the track downloaded, adds it to the downloaded tab and
                        // drops it from the pending map; failure resets the track to not
                        // downloaded and also drops it; any other status leaves the entry in
                        // place.
                        if (DownloadManager.STATUS_SUCCESSFUL == status){
                            track.downloadState = Track.DOWNLOAD_STATE.DOWNLOADED;
                            mainPageAdapter.newDownloadedTrack(track);
                            Constants.downloadingTracks.remove(downloadId);
                        }
                        else if(DownloadManager.STATUS_FAILED == status){
                            track.downloadState = Track.DOWNLOAD_STATE.NOT_DOWNLOADED;
                            Constants.downloadingTracks.remove(downloadId);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
    };
}
