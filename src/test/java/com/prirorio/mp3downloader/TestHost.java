package com.prirorio.mp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.activities.MusicPlayerActivity;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

import reflector.JamendoReflector;

/**
 * What the tests share: the Jamendo replacement running, background work run at once, and the
 * app's static state (kept by Robolectric between tests) cleared.
 */
public class TestHost {

    public static void setUp() throws Exception {
        JamendoReflector.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((Map<?, ?>) staticField(Track.class, "allTracks").get(null)).clear();
        ((Map<?, ?>) staticField(JamendoApi.class, "apiCache").get(null)).clear();
        Constants.downloadingTracks.clear();
        staticField(Track.class, "downloadAdCount").set(null, 0);
        staticField(MusicPlayerActivity.class, "openPlayerAdCount").set(null, 0);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets a Remote Config value, as a fetched value would. */
    public static void config(String key, Object value) {
        Map<String, Object> values = RemoteConfig.getInstance().getRemoteConfigDefaults();
        values.put(key, value);
        FirebaseRemoteConfig.getInstance().setDefaults(values);
        Constants.isAllAdEnable = RemoteConfig.getInstance().getBoolean(RemoteConfig.AD_ALL_ADS_ENABLE_KEY);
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
}
