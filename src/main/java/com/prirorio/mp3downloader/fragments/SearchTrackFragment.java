/*
 * Searches Jamendo tracks by a genre picked from a spinner and lists the results, showing an
 * interstitial ad between searches at a frequency read from remote config. Each pick after the
 * first entry shows the progress bar, counts the search, may show an ad, and then requests the
 * genre in lower case; a non-null result goes to updateList. loadAds creates the AdMob and
 * Facebook interstitials once per fragment instance, preloads them, and reloads each one after it
 * is closed. showAd tries the network that AD_IS_ADMOB_FIRST puts first, falls back to the other,
 * and starts loading when neither is ready.
 */
package com.prirorio.mp3downloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.adapters.MusicListAdapter;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import java.util.List;

public class SearchTrackFragment extends Fragment {

    private ProgressBar progressBar;
    private Spinner spinner;
    private MusicListAdapter adapter;
    private ListView listView;
    private List<Track> currentTrackList;
    /**
     * Built once in loadAds and kept when the view is recreated; its listener reloads it after
     * each close.
     */
    InterstitialAd searchButtonAdmobInters;
    com.facebook.ads.InterstitialAd searchButtonFaceInters;
    /**
     * Counts genre searches for the whole life of the fragment instance, not per view, and sets
     * when ads appear.
     */
    int searchAdCount = 0;

    public SearchTrackFragment() {
        // Required empty public constructor
    }

    public static SearchTrackFragment newInstance() {
        Bundle args = new Bundle();
        SearchTrackFragment fragment = new SearchTrackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_search, container, false);
        listView = view.findViewById(R.id.musicList);
        // A recreated list view gets the adapter that an earlier search made, if any.
        listView.setAdapter(adapter);
        spinner = view.findViewById(R.id.spinner);
        progressBar = view.findViewById(R.id.progressBar);
        // Runs on every view creation, but the null checks inside keep a single ad object per
        // network and start a load only when needed.
        loadAds();


        progressBar.setVisibility(View.GONE);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.genres_array, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // the first position starts no search
                if(pos == 0){
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
                // The item text is the genre itself; it is lowercased before the request is sent.
                String genre = (String)parent.getItemAtPosition(pos);

                searchAdCount++;
                // With a frequency of 3, ads come on the 3rd, 6th, 9th search and so on. The
                // greater-than-zero test runs first, so zero or a negative value turns these ads
                // off and the modulo never divides by zero, which would throw for long values.
                if (RemoteConfig.getInstance().getLong("AD_SEARCH_BUTTON_FREQ")>0
                        && searchAdCount % RemoteConfig.getInstance().getLong("AD_SEARCH_BUTTON_FREQ") == 0
                        && Constants.isAllAdEnable ){
                    // The ad is shown before the search request starts, and the search runs
                    // whether or not an ad appears.
                    showAd();
                }

                JamendoApi.instance().searchForGenre(getActivity(), genre.toLowerCase(), new JamendoApi.TaskCompleteResult<List<Track>>() {
                    @Override
                    public void onComplete(List<Track> tracks) {
                        // A null track list leaves the earlier results on screen; the bar is
                        // hidden in either case.
                        progressBar.setVisibility(View.GONE);
                        if(tracks != null) {
                            updateList(tracks);
                        }
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * Unlike the progress bar handling elsewhere, the bar is hidden by the search callback and not
     * here.
     */
    public void updateList(List<Track> trackList){
        currentTrackList = trackList;
        if(adapter == null) {
            adapter = new MusicListAdapter(getActivity(), currentTrackList);
            listView.setAdapter(adapter);
        }
        else{
            adapter.updateList(currentTrackList);
        }
    }
    private void loadAds() {

        if (searchButtonAdmobInters == null) {
            searchButtonAdmobInters =  new InterstitialAd(getContext());
            searchButtonAdmobInters.setAdUnitId(getString(R.string.admob_search_button));
            searchButtonAdmobInters.setAdListener(new AdListener(){

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Loading again right after a close gets the next ad ready for a later showAd.
                    searchButtonAdmobInters.loadAd(new AdRequest.Builder().build());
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
        // Skips a new request while an ad is already loaded or a load is in progress.
        if (!searchButtonAdmobInters.isLoaded() && !searchButtonAdmobInters.isLoading()) {
            searchButtonAdmobInters.loadAd(new AdRequest.Builder().build());
        }


        // The Facebook interstitial is also created only once per fragment instance.
        if (searchButtonFaceInters == null) {
            searchButtonFaceInters = new com.facebook.ads.InterstitialAd(getContext(), "FACEBOOK_PLACEMENT_ID");
            // Set listeners for the Interstitial Ad
            searchButtonFaceInters.setAdListener(new com.facebook.ads.InterstitialAdListener() {

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                }

                // Dismissal starts the next load, so a later showAd can find an ad ready.
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    searchButtonFaceInters.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed

                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });
        }
        // Unlike the AdMob check above, only the loaded state is tested here.
        if (!searchButtonFaceInters.isAdLoaded()) {
            searchButtonFaceInters.loadAd();
        }
    }

    /**
     * For example, when AD_IS_ADMOB_FIRST is true and only the Facebook ad is loaded, the Facebook
     * ad is shown. When neither is loaded, no ad appears for this search. searchAdCount has
     * already advanced, so the next chance is the next multiple of the frequency.
     */
    private void showAd() {
        if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {

            if (searchButtonAdmobInters != null && searchButtonAdmobInters.isLoaded()) {
                searchButtonAdmobInters.show();
            }
            else if (searchButtonFaceInters != null && searchButtonFaceInters.isAdLoaded()) {
                searchButtonFaceInters.show();
            }else{
                // Nothing is shown this time; loadAds only starts the loads that are missing.
                loadAds();
            }
        } else {
            if (searchButtonFaceInters != null && searchButtonFaceInters.isAdLoaded()) {
                searchButtonFaceInters.show();
            } else if (searchButtonAdmobInters != null && searchButtonAdmobInters.isLoaded()) {
                searchButtonAdmobInters.show();
            }else{
                loadAds();
            }
        }
    }
}
