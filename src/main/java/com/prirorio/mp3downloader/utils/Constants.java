/*
 * Mutable static values shared by the download, remote-config and ad code.
 */
package com.prirorio.mp3downloader.utils;

import android.os.Environment;

import com.prirorio.mp3downloader.jamendo.Track;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    //jamendo api
    public static String JAMENDO_CLIENT_ID = "YOUR_JAMENDO_CLIENT_ID";

    public static String TRACK_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MusicDownloader/";

    /**
     * DownloadUtils passes this as the public external directory for the download, so it must name
     * the same folder as the end of TRACK_DOWNLOAD_PATH.
     */
    public static String DOWNLOAD_FOLDER_NAME = "/MusicDownloader/";

    //Remote Configs
    public static boolean isAllAdEnable = true;

    public static Map<Long, Track> downloadingTracks = new HashMap<>();

    public static String privacyPolicyUrl = "https://privacy.example/privacy_policy";
}
