/*
 * Starts a track download through the system DownloadManager after checking for a network and for
 * write permission. downloadTrack returns the id from enqueue, or -1 when a check fails, and a
 * toast then says why. checkWritePermission both tests for the permission and, when it is missing,
 * asks for it. So the first attempt without it fails, and the user must retry after granting.
 */
package com.prirorio.mp3downloader.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.jamendo.Track;

import java.io.File;

public class DownloadUtils {
    public static long downloadTrack(Activity activity, Track track) {
        if (!isNetworkConnected(activity)) {
            Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_LONG).show();
            return -1;
        }
        // The permission result arrives in the activity under MainActivity's request code. This
        // call returns before the user answers.
        if (!checkWritePermission(activity, MainActivity.WRITE_STORAGE_PERMISSION_REQUEST_CODE)) {
            Toast.makeText(activity, "Permission has not been guaranteed", Toast.LENGTH_LONG).show();
            return -1;
        }
        DownloadManager downloadmanager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // A failed mkdirs is ignored, and the download is enqueued regardless.
        File folder = new File(Constants.TRACK_DOWNLOAD_PATH);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Uri uri = Uri.parse(track.audiodownload);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Downloads may use Wi-Fi or mobile data but not while roaming. The file lands in the
        // public folder under the name the track generates.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(Constants.DOWNLOAD_FOLDER_NAME, track.generateDownloadFileName())
                .setTitle(track.name)
                .setDescription(activity.getResources().getString(R.string.app_name));
        return downloadmanager.enqueue(request);
    }

    private static boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only checks that an active network exists, not that it is connected.
        if (ni == null) {
            return false;
        } else
            return true;
    }

    public static boolean checkWritePermission(Activity activity, int PERMISSION_CODE_WRITE_STORAGE) {
        int permissionCheckWrite = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PERMISSION_CODE_WRITE_STORAGE);
        }
        return false;
    }
}
