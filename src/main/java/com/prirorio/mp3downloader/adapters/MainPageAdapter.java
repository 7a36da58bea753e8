/*
 * Supplies the pager's three tabs (popular tracks, discover and downloaded tracks) and their
 * titles. It keeps a reference to the downloads tab fragment so that new or reloaded downloads can
 * be forwarded to it.
 */
package com.prirorio.mp3downloader.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prirorio.mp3downloader.fragments.DownloadedTrackListFragment;
import com.prirorio.mp3downloader.fragments.PopularTracksFragment;
import com.prirorio.mp3downloader.fragments.SearchTrackFragment;
import com.prirorio.mp3downloader.jamendo.Track;

public class MainPageAdapter extends FragmentPagerAdapter {
    /**
     * These references are set only when the pager asks for a page. They stay null until then, and
     * only the downloads reference is ever read.
     */
    private PopularTracksFragment popularTracksFragment;
    private SearchTrackFragment searchFragment;
    private DownloadedTrackListFragment downloadedTrackListFragment;

    public MainPageAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Each call builds a new fragment. The assignment records whichever instance the
                // pager last requested for that tab.
                return popularTracksFragment = PopularTracksFragment.newInstance();
            case 1:
                return searchFragment=SearchTrackFragment.newInstance();
            case 2:
                return downloadedTrackListFragment=DownloadedTrackListFragment.newInstance();
            default:
                return PopularTracksFragment.newInstance();
        }

    }

    /**
     * A recreated activity's pager takes the restored fragments without calling getItem, so the
     * downloads tab is kept here too.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (position == 2)
            downloadedTrackListFragment = (DownloadedTrackListFragment) fragment;
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Popular Tracks";
            case 1:
                return "Discover";
            case 2:
                return "Downloaded Tracks";
            default:
                return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle; positions 0 to 2 are the only ones
        // used.
        return 3;
    }



    /**
     * Does nothing until the downloads tab has been created, so a download finished before then is
     * not pushed to the tab.
     */
    public void newDownloadedTrack(Track track){
        if(downloadedTrackListFragment!=null)
            downloadedTrackListFragment.newDownloadedTrack(track);
    }

    /**
     * Asks the downloads tab to rebuild its list; like newDownloadedTrack, it is silently skipped
     * while no downloads fragment is attached.
     */
    public void initializeDownloadedTracks(){
        if(downloadedTrackListFragment!=null)
            downloadedTrackListFragment.initializeDownloadedTracks();
    }
}
