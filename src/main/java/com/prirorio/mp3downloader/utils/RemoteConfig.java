/*
 * Wraps one Firebase Remote Config instance behind an eagerly created singleton.
 * initializeFirebaseRemoteConfig must run before any getter, since the getters read a field it
 * assigns. It activates values fetched earlier, installs the defaults map and copies the all-ads
 * switch into Constants. It then starts a background fetch that updates the switch again on
 * success. Other code reads values through the typed getters, using the key constants declared
 * here.
 */
package com.prirorio.mp3downloader.utils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {

    /**
     * Each key string must match the parameter name on the server, and each has a default in
     * getRemoteConfigDefaults.
     */
    public static final String AD_ALL_ADS_ENABLE_KEY = "AD_ALL_ADS_ENABLE";
    public static final String AD_SPLASH_ENABLE_KEY = "AD_SPLASH_ENABLE";
    public static final String AD_CHANGE_TAB_FREQ_KEY = "AD_CHANGE_TAB_FREQ";
    public static final String AD_DOWNLOAD_FREQ_KEY = "AD_DOWNLOAD_FREQ";
    public static final String AD_PLAY_MUSIC_FREQ_KEY = "AD_PLAY_MUSIC_FREQ_FREQ";
    public static final String AD_OPEN_PLAYER_FREQ_KEY = "AD_OPEN_PLAYER_FREQ";
    public static final String AD_CLOSE_PLAYER_FREQ_KEY = "AD_CLOSE_PLAYER_FREQ";
    public static final String AD_SEARCH_BUTTON_FREQ_KEY = "AD_SEARCH_BUTTON_FREQ";
    public static final String AD_POLICY_PAGE_ENABLE_KEY = "AD_POLICY_PAGE_ENABLE";
    public static final String AD_IS_ADMOB_FIRST_KEY = "AD_IS_ADMOB_FIRST";
    public static final String BUILTINAD_BODY_KEY = "BUILTINAD_BODY";
    public static final String BUILTINAD_TITLE_KEY = "BUILTINAD_TITLE";
    public static final String BUILTINAD_NEGATIVE_BUTTON_KEY = "BUILTINAD_NEGATIVE_BUTTON";
    public static final String BUILTINAD_POSITIVE_BUTTON_KEY = "BUILTINAD_POSITIVE_BUTTON";
    public static final String BUILTINAD_IS_ENABLE_KEY = "BUILTINAD_IS_ENABLE";
    public static final String BUILTINAD_LINK_KEY = "BUILTINAD_LINK";

    public static final String JAMENDO_API_CALL_PERCENT_KEY = "JAMENDO_API_CALL_PERCENT";


    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Created at class load. The constructor is private, so this is the only instance.
     */
    private static RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    private RemoteConfig() {
    }

    /**
     * A new map is built on each call. The value types decide what the getters return before any
     * fetch: for example, AD_DOWNLOAD_FREQ_KEY gives getLong 2 until the server sends another
     * value.
     */
    public Map<String, Object> getRemoteConfigDefaults() {
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put(AD_ALL_ADS_ENABLE_KEY, true);
        remoteConfigDefaults.put(AD_SPLASH_ENABLE_KEY, true);
        remoteConfigDefaults.put(AD_CHANGE_TAB_FREQ_KEY, 2L);
        remoteConfigDefaults.put(AD_DOWNLOAD_FREQ_KEY, 2L);
        remoteConfigDefaults.put(AD_PLAY_MUSIC_FREQ_KEY, 3L);
        remoteConfigDefaults.put(AD_OPEN_PLAYER_FREQ_KEY, 2L);
        remoteConfigDefaults.put(AD_CLOSE_PLAYER_FREQ_KEY, 2L);
        remoteConfigDefaults.put(AD_SEARCH_BUTTON_FREQ_KEY, 2L);
        remoteConfigDefaults.put(AD_POLICY_PAGE_ENABLE_KEY, true);
        remoteConfigDefaults.put(AD_IS_ADMOB_FIRST_KEY, false);

        remoteConfigDefaults.put(BUILTINAD_BODY_KEY, "Do You Want to Watch Best HD Funny Videos?");
        remoteConfigDefaults.put(BUILTINAD_TITLE_KEY, "Funny Videos");
        remoteConfigDefaults.put(BUILTINAD_NEGATIVE_BUTTON_KEY, "Later");
        remoteConfigDefaults.put(BUILTINAD_POSITIVE_BUTTON_KEY, "YES");
        remoteConfigDefaults.put(BUILTINAD_IS_ENABLE_KEY, true);
        remoteConfigDefaults.put(BUILTINAD_LINK_KEY, "https://play.google.com/store/apps/details?id=com.example.promoapp");

        remoteConfigDefaults.put(JAMENDO_API_CALL_PERCENT_KEY, 0);

        return remoteConfigDefaults;
    }

    public void initializeFirebaseRemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Applies values from a fetch that finished in an earlier session, so they take effect
        // before the new fetch completes.
        firebaseRemoteConfig.activateFetched();
        firebaseRemoteConfig.setDefaults(getRemoteConfigDefaults());

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        firebaseRemoteConfig.setConfigSettings(configSettings);

        // Set before the fetch so ad code has a value at once, taken from activated or default
        // values.
        Constants.isAllAdEnable = getBoolean(RemoteConfig.AD_ALL_ADS_ENABLE_KEY);
        // Developer mode is disabled above, so this value is always the one passed to fetch.
        long cacheExpiration = 3 * 60 * 60; // 3 hours in seconds.
        // With developer mode off, a fetch within three hours of the last successful one returns
        // cached values instead of calling the server.
        firebaseRemoteConfig.fetch(firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only after activation, and the switch is then
                    // refreshed. On failure, the earlier values stay.
                    firebaseRemoteConfig.activateFetched();
                    Constants.isAllAdEnable = getBoolean(RemoteConfig.AD_ALL_ADS_ENABLE_KEY);
                }

            }
        });
    }

    public String getString(String key) {
        return this.firebaseRemoteConfig.getString(key);
    }

    public Long getLong(String key) {
        return this.firebaseRemoteConfig.getLong(key);
    }

    public Boolean getBoolean(String key) {
        return this.firebaseRemoteConfig.getBoolean(key);
    }


}
