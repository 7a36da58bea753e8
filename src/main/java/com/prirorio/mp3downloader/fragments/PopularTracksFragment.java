/*
 * Lists popular Jamendo tracks for a chosen period (month, week or all time), selected with a
 * radio group. The first time the view is created the monthly list is requested. When the view is
 * created again, the list and adapter kept on the fragment instance are reused and nothing is
 * fetched. searchTrack shows the progress bar and starts the request. Its callback hides the bar
 * and passes any non-null result to updateList, which creates the adapter on first use and
 * otherwise gives it the new list.
 */
package com.prirorio.mp3downloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.adapters.MusicListAdapter;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;

import java.util.List;

public class PopularTracksFragment extends Fragment {

    public PopularTracksFragment() {
        // Required empty public constructor
    }

    private MusicListAdapter adapter;
    private ProgressBar progressBar;
    private RadioGroup radioGroup;
    private ListView listView;
    /**
     * Non-null once any fetch has returned a list; onCreateView relies on this to skip the initial
     * request.
     */
    private List<Track> currentTrackList;

    public static PopularTracksFragment newInstance() {
        Bundle args = new Bundle();
        PopularTracksFragment fragment = new PopularTracksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_popular_music_list, container, false);
        listView = view.findViewById(R.id.musicList);
        radioGroup = view.findViewById(R.id.radioGroup);
        progressBar = view.findViewById(R.id.progressBar);

        // The default is checked before the listener is attached, so it starts no search; the
        // request further down covers it.
        radioGroup.check(R.id.radioButtonMonth);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                  @Override
                                                  public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                      // An id matching none of the three buttons starts no
                                                      // request.
                                                      switch (checkedId) {
                                                          case R.id.radioButtonMonth:
                                                              searchTrack(JamendoApi.POPULARITY.popularity_month);
                                                              break;
                                                          case R.id.radioButtonTotal:
                                                              searchTrack(JamendoApi.POPULARITY.popularity_total);
                                                              break;
                                                          case R.id.radioButtonWeek:
                                                              searchTrack(JamendoApi.POPULARITY.popularity_week);
                                                              break;
                                                      }
                                                  }
                                              }
        );

        if(currentTrackList != null){
            // A recreated list view gets the adapter kept on this instance.
            listView.setAdapter(adapter);
            // Passing the same list again pushes it to the adapter and hides the progress bar.
            updateList(currentTrackList);
        }
        else {
            searchTrack(JamendoApi.POPULARITY.popularity_month);
        }

        return view;
    }

    /**
     * Each period change starts its own request. When requests overlap, the list from the callback
     * that finishes last is the one shown.
     */
    private void searchTrack(JamendoApi.POPULARITY popularity){

        progressBar.setVisibility(View.VISIBLE);
        JamendoApi.instance().getPopularTracks(getActivity(), popularity, new JamendoApi.TaskCompleteResult<List<Track>>() {
            @Override
            public void onComplete(List<Track> result) {
                progressBar.setVisibility(View.GONE);
                // A null result, meaning a failed request, leaves the current list on screen; the
                // bar is hidden in either case.
                if (result != null) {
                    updateList(result);
                }
            }
        });
    }

    /**
     * The adapter is created only once and then receives each new list, so the list view keeps the
     * same adapter.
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

        progressBar.setVisibility(View.GONE);
    }

}
