package com.prirorio.mp3downloader;

import android.app.Application;

import com.prirorio.mp3downloader.utils.RemoteConfig;

/**
 * Initialises Remote Config before any screen reads it.
 */
public class MusicDownloaderApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteConfig.getInstance().initializeFirebaseRemoteConfig();
    }
}
