/*
 * Shows the tracks already on the device as a list, built by scanning the download folder for file
 * names shaped as MD_<id>_<digits>_<name>. onCreateView builds the list only when the
 * write-storage permission check passes, and initializeDownloadedTracks is public, so it can run
 * again once permission is granted. The folder is scanned only while the in-memory list is empty,
 * but a new MusicListAdapter is bound on every call. newDownloadedTrack appends to that same list,
 * and onDestroyView writes the list out under DOWNLOADED_TRACKS_FILE_NAME.
 */
package com.prirorio.mp3downloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.adapters.MusicListAdapter;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.DownloadUtils;
import com.prirorio.mp3downloader.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DownloadedTrackListFragment extends Fragment{

    private MusicListAdapter adapter;
    private ListView listView;
    /**
     * Null until initializeDownloadedTracks runs. As a field it outlives the view, so after the
     * view is recreated the scan is skipped and the existing list is rebound.
     */
    private List<Track> downloadedTrackList;
    private static String DOWNLOADED_TRACKS_FILE_NAME = "downloaded_tracks.json";


    public DownloadedTrackListFragment() {
        // Required empty public constructor
    }

    public static DownloadedTrackListFragment newInstance() {
        Bundle args = new Bundle();
        DownloadedTrackListFragment fragment = new DownloadedTrackListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_downloaded_track_list, container, false);
        listView = view.findViewById(R.id.musicList);

        Utils.readDownloadedTracksFromFile(getContext(), DOWNLOADED_TRACKS_FILE_NAME);

        // The list is built only when checkWritePermission returns true. A grant made later comes
        // back to MainActivity under this request code.
        if(DownloadUtils.checkWritePermission(getActivity(), MainActivity.WRITE_STORAGE_PERMISSION_REQUEST_CODE))
            initializeDownloadedTracks();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A null list means the list was never built, for example when permission was not granted,
        // so nothing is written.
        if(downloadedTrackList != null)
            Utils.writeListToFile(getContext(), downloadedTrackList, DOWNLOADED_TRACKS_FILE_NAME);
    }

    /**
     * If the list or adapter has not been built yet, the track is dropped without notice;
     * otherwise it is appended and the list view is refreshed.
     */
    public void newDownloadedTrack(Track track){

        if(downloadedTrackList != null && adapter != null){
            downloadedTrackList.add(track);
            adapter.notifyDataSetChanged();
        }
    }

    public void initializeDownloadedTracks(){

        if(this.downloadedTrackList == null){
            this.downloadedTrackList = new ArrayList<Track>();
        }

        // A list that is not empty, whether from an earlier scan or from newDownloadedTrack calls,
        // is reused without reading the folder again.
        if(this.downloadedTrackList.size() == 0) {

            File dir = new File(Constants.TRACK_DOWNLOAD_PATH);
            // A folder that no download has made yet lists no files.
            File[] files = dir.exists() ? dir.listFiles() : new File[0];
            downloadedTrackList.clear();

            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String[] arr = name.split("_");

                System.out.println("track name:" + name);

                // For example, "MD_123_245_Song.mp3" splits to MD, 123, 245 and Song.mp3: id 123,
                // duration 245, name "Song.mp3". Only the fourth part becomes the name, so
                // "MD_1_2_My_Song.mp3" is named "My". Any file that fails these tests is skipped.
                if (arr.length > 3 && arr[0].equals("MD") && isNumeric(arr[2])) {
                    Track track = Track.newTrack(arr[1]);
                    track.downloadState = Track.DOWNLOAD_STATE.DOWNLOADED;
                    downloadedTrackList.add(track);

                    // Values taken from the file name fill an incomplete track until getTrack
                    // answers; the callback only refreshes the adapter and adds nothing to the
                    // list.
                    if (!track.isComplete) {
                        track.duration = Long.parseLong(arr[2]);
                        track.name = arr[3];

                        JamendoApi.instance().getTrack(getActivity(), arr[1], new JamendoApi.TaskCompleteResult<Track>() {
                            @Override
                            public void onComplete(Track result) {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }

        adapter = new MusicListAdapter(getActivity(), downloadedTrackList);
        listView.setAdapter(adapter);
    }

    public boolean isNumeric(String text){

        // The whole string must match, so an empty string or "12a" returns false.
        return Pattern.matches("\\d+", text);
    }


}
