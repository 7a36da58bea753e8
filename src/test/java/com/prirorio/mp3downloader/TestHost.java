package com.prirorio.mp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.activities.MusicPlayerActivity;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import reflector.JamendoReflector;

/**
 * What the tests share: the Jamendo replacement running, background work run at once, and the
 * app's static state (kept by Robolectric between tests) cleared.
 */
public class TestHost {
    public static final int TRACK_MS = 4000;
    private static Map<String, Object> values;

    public static void setUp() throws Exception {
        JamendoReflector.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stands for the device's decoder: every track plays for TRACK_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ((Map<?, ?>) declaredField(Track.class, "allTracks").get(null)).clear();
        ((Map<?, ?>) declaredField(JamendoApi.class, "apiCache").get(null)).clear();
        Constants.downloadingTracks.clear();
        values = RemoteConfig.getInstance().getRemoteConfigDefaults();
        // Robolectric gives each test its own external storage, as a new install would have.
        Constants.TRACK_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MusicDownloader/";
        declaredField(Track.class, "downloadAdCount").set(null, 0);
        declaredField(MusicPlayerActivity.class, "openPlayerAdCount").set(null, 0);
    }

    private static Field declaredField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets a Remote Config value, as a fetched value would. */
    public static void config(String key, Object value) {
        values.put(key, value);
        FirebaseRemoteConfig.getInstance().setDefaults(values);
        Constants.isAllAdEnable = RemoteConfig.getInstance().getBoolean(RemoteConfig.AD_ALL_ADS_ENABLE_KEY);
    }

    /** The user's "Allow" for the storage permission. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Object field(Object owner, String name) throws Exception {
        return declaredField(owner.getClass(), name).get(owner);
    }

    public static ListAdapter list(Fragment fragment) {
        return ((ListView) fragment.getView().findViewById(R.id.musicList)).getAdapter();
    }

    /** How many times an interstitial of this placement or unit showed. */
    public static int adsShown(String placement) {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.equals("interstitial shown: " + placement)) shown++;
        return shown;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A device lets an app that targets API 28 download into a public folder of its own naming;
     * Robolectric's request refuses any folder but the standard ones.
     */
    @Implements(DownloadManager.Request.class)
    public static class PublicDirRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
            return request;
        }
    }

    /** Facebook's network giving no answer; needs instrumentedPackages = "com.facebook.ads". */
    @Implements(com.facebook.ads.InterstitialAd.class)
    public static class SilentFacebookInterstitial {
        @Implementation
        protected void loadAd() {
        }
    }
}
