/*
 * Plays a shared list of tracks one at a time, showing artwork, name, elapsed and total time and a
 * seek bar, and shows banner and interstitial ads at counted intervals. A caller must call
 * initializeTrackList before opening the screen, and onCreate finishes at once if the list is
 * missing or the start position is past its end. Each track change goes through initializePlayer,
 * which fills the views and starts a CreateMediaPlayer task. That task releases the old player,
 * prepares a new one off the UI thread and installs it in onPostExecute. A repeating Runnable
 * keeps the seek bar and elapsed time in step while the screen is started, and the
 * AD_IS_ADMOB_FIRST remote flag sets which ad network is tried first, with the other as fallback.
 */
package com.prirorio.mp3downloader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.prirorio.mp3downloader.R;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import java.util.List;

public class MusicPlayerActivity extends AppCompatActivity {
    private MediaPlayer mediaPlayer;
    /**
     * Static, so the list and position set by initializeTrackList outlive this instance; every
     * button handler and nextTrack index into them.
     */
    private static List<Track> currentList;
    /**
     * Index into currentList; nextTrack and previousTrackButton wrap it around both ends of the
     * list.
     */
    private static int currentTrackPos;
    /**
     * Milliseconds between seek bar and elapsed-time refreshes.
     */
    private long updateSeekbarInterval = 100;

    private SeekBar seekBar;
    private ImageView trackImage;
    private TextView trackNameText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView playPauseButton;
    private ImageView downloadButton;
    private AdView adView;

    /**
     * Shared by all instances; loadFaceInter creates it once and reloads it after each dismissal.
     */
    private static InterstitialAd interFaceAd;
    /**
     * Created lazily by isOpenPlayerAdLoaded and kept across openings, so an ad that finishes
     * loading after one screen closes can show on the next.
     */
    private static com.google.android.gms.ads.InterstitialAd openPlayerInter;
    private com.google.android.gms.ads.InterstitialAd musicPlayerCloseInter;
    /**
     * Counts openings of this screen over the life of the process. onCreate shows the open ad when
     * it is a multiple of AD_OPEN_PLAYER_FREQ, and onDestroy tests the count plus one against
     * AD_CLOSE_PLAYER_FREQ.
     */
    private static int openPlayerAdCount;
    /**
     * Per instance, so the change-track ad cadence starts again from zero with each opening.
     */
    private int changeMusicAdCount = 0;
    private com.google.android.gms.ads.InterstitialAd changeMusicInter;

    private Handler updateSeekbarHandler = new Handler();

    /**
     * Must run before the screen opens; the list is kept by reference. onCreate only checks that
     * startPos is below the list size.
     */
    public static void initializeTrackList(List<Track> trackList, int startPos) {
        MusicPlayerActivity.currentList = trackList;
        MusicPlayerActivity.currentTrackPos = startPos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        Answers.getInstance().logCustom(new CustomEvent("Open Music Player"));

        loadAds();

        // With AD_OPEN_PLAYER_FREQ of 3, openings 3, 6 and 9 try to show an ad. A value of 0 or
        // below turns the ad off, and the first test keeps the modulo from dividing by zero.
        openPlayerAdCount++;
        if (RemoteConfig.getInstance().getLong("AD_OPEN_PLAYER_FREQ") > 0 &&
                openPlayerAdCount % RemoteConfig.getInstance().getLong("AD_OPEN_PLAYER_FREQ") == 0 && Constants.isAllAdEnable) {
            // AdMob first: if that ad is not loaded, isOpenPlayerAdLoaded starts a load and a
            // loaded Facebook ad shows instead. Facebook first: AdMob is tried only when Facebook
            // had nothing ready.
            if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {
                if (isOpenPlayerAdLoaded(this)) {
                    openPlayerInter.show();
                } else {
                    showOrLoadFaceInter();
                }
            } else {
                if (!showOrLoadFaceInter()) {
                    if (isOpenPlayerAdLoaded(this)) {
                        openPlayerInter.show();
                    }
                }
            }
        }

        seekBar = findViewById(R.id.seekBar);
        trackImage = findViewById(R.id.trackImage);
        trackNameText = findViewById(R.id.trackNameText);
        totalTimeText = findViewById(R.id.totalDuration);
        downloadButton = findViewById(R.id.downloadButton);
        currentTimeText = findViewById(R.id.currentDuration);
        playPauseButton = findViewById(R.id.playPauseButton);

        // The player seeks only when the user lets go, not on every step of a drag. The bar's
        // range is the duration in milliseconds, set in onPostExecute.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        // Finishing here skips initializePlayer, which would fail on a missing list or an index
        // past its end.
        if (currentList == null || currentTrackPos >= currentList.size()) {
            finish();
            Toast.makeText(MusicPlayerActivity.this, "No available list!!!", Toast.LENGTH_LONG).show();
        } else {
            // Starts the current track at position 0 and plays it once it is prepared.
            initializePlayer(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared list makes a later open without a fresh initializeTrackList finish
        // at once. A configuration change keeps it for the recreated screen.
        if (!isChangingConfigurations()) {
            currentList = null;
        }

        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        // Uses the opening count plus one. With both frequencies at 2, the open ad fires on counts
        // 2 and 4 and the close ad on counts 1 and 3, so the two alternate.
        if (RemoteConfig.getInstance().getLong("AD_CLOSE_PLAYER_FREQ") > 0 &&
                (openPlayerAdCount + 1) % RemoteConfig.getInstance().getLong("AD_CLOSE_PLAYER_FREQ") == 0 && Constants.isAllAdEnable) {
            if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {
                if (musicPlayerCloseInter != null && musicPlayerCloseInter.isLoaded()) {
                    musicPlayerCloseInter.show();
                } else {
                    showOrLoadFaceInter();
                }
            } else {
                if (!showOrLoadFaceInter()) {
                    if (musicPlayerCloseInter != null && musicPlayerCloseInter.isLoaded()) {
                        musicPlayerCloseInter.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the refresh loop. onStop removes it, so no updates run while the screen is
        // hidden.
        updateSeekbar.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateSeekbarHandler.removeCallbacks(updateSeekbar);
    }

    /**
     * Reposts itself every updateSeekbarInterval ms even while no player exists, so the bar starts
     * moving as soon as a prepared player is installed. Elapsed time is shown in whole seconds: a
     * position of 125400 ms becomes 125 s, shown as 2:05.
     */
    private Runnable updateSeekbar = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && seekBar != null && currentTimeText != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(longToTime(currentPosition / 1000));
                updateSeekbarHandler.postDelayed(updateSeekbar, updateSeekbarInterval);
            } else {
                updateSeekbarHandler.postDelayed(updateSeekbar, updateSeekbarInterval);
            }
        }
    };

    private void loadAds() {
        if (Constants.isAllAdEnable) {
            // The banner is added only when ads are enabled globally. The interstitials below
            // always load, but every show path also checks Constants.isAllAdEnable.
            adView = new AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        }
        loadChangeMusicAdmob();
        musicPlayerCloseInter = new com.google.android.gms.ads.InterstitialAd(this);
        musicPlayerCloseInter.setAdUnitId(getString(R.string.admob_close_player));
        musicPlayerCloseInter.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Counts each next and previous press. With AD_PLAY_MUSIC_FREQ_FREQ of 4, presses 4 and 8 try
     * an ad, taking the networks in the order set by AD_IS_ADMOB_FIRST.
     */
    private void showChangeMusicAd() {
        changeMusicAdCount++;
        if (RemoteConfig.getInstance().getLong("AD_PLAY_MUSIC_FREQ_FREQ") > 0 && changeMusicAdCount % RemoteConfig.getInstance().getLong("AD_PLAY_MUSIC_FREQ_FREQ") == 0 && Constants.isAllAdEnable) {
            if (RemoteConfig.getInstance().getBoolean("AD_IS_ADMOB_FIRST")) {
                if (!showOrLoadChangeMusicAdmob()) {
                    showOrLoadFaceInter();
                }
            } else {
                if (!showOrLoadFaceInter()) {
                    showOrLoadChangeMusicAdmob();
                }
            }
        }
    }

    //button
    public void backButton(View view) {
        finish();
    }

    /**
     * The share, info and download handlers all act on the track at currentTrackPos.
     */
    public void shareButton(View view) {
        currentList.get(currentTrackPos).shareTrack(this);
    }

    public void infoButton(View view) {
        currentList.get(currentTrackPos).showLicense(this);
    }

    public void downloadButton(View view) {
        Track track = currentList.get(currentTrackPos);
        // Only a track that is not yet downloaded starts a download, matching the dimmed button
        // that initializePlayer shows for the other states.
        if (track.downloadState == Track.DOWNLOAD_STATE.NOT_DOWNLOADED) {
            track.download(this);
        }
    }

    //logic
    private void initializePlayer(boolean willPlay) {
        initializePlayer(willPlay, 0);
    }

    /**
     * startPos is the position in milliseconds to seek to after preparing. The views are filled at
     * once from the track's data while the audio prepares in the background.
     */
    private void initializePlayer(boolean willPlay, int startPos) {
        Answers.getInstance().logCustom(new CustomEvent("Play Track"));

        Track track = currentList.get(currentTrackPos);
        //set image
        if (track.imageBitmap != null) {
            trackImage.setImageBitmap(track.imageBitmap);
        } else {
            trackImage.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
        }

        //set name
        trackNameText.setText(track.name + "\n" + track.artist_name);

        //set time
        currentTimeText.setText(longToTime(0));
        totalTimeText.setText(longToTime(track.duration));

        //download
        if (track.downloadState == Track.DOWNLOAD_STATE.NOT_DOWNLOADED) {
            // A dimmed button marks a track that is already downloaded or in another download
            // state.
            downloadButton.setAlpha(1f);
        } else {
            downloadButton.setAlpha(0.3f);
        }

        //mediaPlayer
        new CreateMediaPlayer(track, willPlay, startPos).execute();
    }

    /**
     * Prepares a player for one track. onPreExecute releases the current player and shows a
     * loading dialog, doInBackground builds and prepares the new player, and onPostExecute
     * installs it, seeks, sets the completion handler and starts it if asked. Quick skips can
     * leave several tasks running, and each one drops the current player before installing its
     * own.
     */
    @SuppressLint("StaticFieldLeak")
    private class CreateMediaPlayer extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private Track track;
        private boolean isPlay;
        private int seekTo;
        /**
         * Made in the background and handed to the activity in onPostExecute, so the UI thread
         * never sees a player that is still being prepared.
         */
        private MediaPlayer player;

        public CreateMediaPlayer(Track track, boolean play, int start) {
            this.track = track;
            isPlay = play;
            seekTo = start;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //stop old mediaPlayer
            releasePlayer();
            // Showing a dialog on a closing activity can throw. The check and the catch keep a
            // failed dialog from stopping the load.
            try {
                if (!isFinishing()) {
                    progressDialog = ProgressDialog.show(MusicPlayerActivity.this, track.name, "loading...");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //create mediaPlayer
            try {
                // A downloaded track plays from its local file. MediaPlayer.create prepares it at
                // once and returns null on failure, so no player is installed. Otherwise the
                // audiodownload URL is streamed, and prepare blocks this background thread until
                // playback can start.
                if (track.downloadState == Track.DOWNLOAD_STATE.DOWNLOADED) {
                    player = MediaPlayer.create(MusicPlayerActivity.this, Uri.parse(track.getFullPath()));
                } else {
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(track.audiodownload);
                    player.prepare();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A player that failed to prepare is not kept.
                if (player != null) {
                    player.release();
                    player = null;
                }
                // A Toast must be shown from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MusicPlayerActivity.this, "Track is not available!!!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A player from an earlier load that ended first gives way to this one. A load that
            // ends after the screen is closed plays nothing.
            releasePlayer();
            mediaPlayer = player;
            if (isDestroyed()) {
                releasePlayer();
            }
            if (mediaPlayer != null) {
                // For every call in this class seekTo is 0, so playback starts at the beginning.
                mediaPlayer.seekTo(seekTo);
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setProgress(seekTo);
                //setting listener
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion before the end means the stream stopped early. In either case
                        // the next track then plays automatically.
                        if (mp.getCurrentPosition() < mp.getDuration()) {
                            //Player stop on error
                            Toast.makeText(MusicPlayerActivity.this, "Network error occurred!!!", Toast.LENGTH_SHORT).show();
                        }
                        // Plays the following track, wrapping to the first after the last.
                        nextTrack(true);
                    }
                });

                //play or pause
                if (isPlay) {
                    mediaPlayer.start();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                } else {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
                }
            }
        }
    }

    /**
     * Stops and releases the player, then clears the field, so the refresh loop and the button
     * handlers see no player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing until a player is prepared. The tapped view is the button whose icon flips
     * between play and pause.
     */
    public void playPauseButton(View view) {
        if (mediaPlayer == null) {
            return;
        }
        ImageView playPauseButton = (ImageView) view;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
        } else {
            mediaPlayer.start();
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        }
    }

    public void nextTrackButton(View view) {
        showChangeMusicAd();
        // Keeps the play state: a playing track leads to a playing next track and a paused one to
        // a paused one. If no player exists yet, because it is still loading or failed, the next
        // track plays.
        nextTrack(mediaPlayer == null || mediaPlayer.isPlaying());
    }

    /**
     * On a three-track list at position 2, the index wraps to 0.
     */
    public void nextTrack(boolean willPlay) {
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        currentTrackPos++;
        if (currentTrackPos >= currentList.size()) {
            currentTrackPos = 0;
        }
        initializePlayer(willPlay);
    }

    /**
     * The ad counter advances before the empty-list check, so every press counts toward the ad
     * frequency.
     */
    public void previousTrackButton(View view) {
        showChangeMusicAd();
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        // From position 0 on a three-track list, the index wraps to 2.
        currentTrackPos--;
        if (currentTrackPos < 0) {
            currentTrackPos = currentList.size() - 1;
        }
        initializePlayer(mediaPlayer == null || mediaPlayer.isPlaying());
    }

    @SuppressLint("DefaultLocale")
    private String longToTime(long time) {
        // Takes whole seconds: 125 gives 2:05, and 3600 gives 60:00 because hours are not split
        // out.
        return String.format("%d:%02d", time / 60, time % 60);
    }

    //====================ad====================
    public static void initializeInterstitial(Activity activity) {
        isOpenPlayerAdLoaded(activity);
    }

    /**
     * Returns true only when the ad is ready to show. Otherwise it creates the ad on the first
     * call, bound to the given activity, starts a load unless one is already running, and returns
     * false. After each close the ad reloads itself for the next opening.
     */
    private static boolean isOpenPlayerAdLoaded(Activity activity) {
        if (openPlayerInter != null && openPlayerInter.isLoaded()) {
            return true;
        }
        if (openPlayerInter == null) {
            openPlayerInter = new com.google.android.gms.ads.InterstitialAd(activity);
            openPlayerInter.setAdUnitId(activity.getString(R.string.admob_open_player));
            openPlayerInter.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    openPlayerInter.loadAd(new AdRequest.Builder().build());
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
        if (!openPlayerInter.isLoading()) {
            openPlayerInter.loadAd(new AdRequest.Builder().build());
        }
        return false;
    }

    //facebook
    public static void loadFaceInter(Activity activity) {
        // Creates the shared Facebook interstitial once and requests an ad whenever none is
        // loaded. After each dismissal the next ad loads.
        if (interFaceAd == null) {
            interFaceAd = new com.facebook.ads.InterstitialAd(activity, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
            interFaceAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interFaceAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }
            });
        }
        if (interFaceAd != null && !interFaceAd.isAdLoaded()) {
            interFaceAd.loadAd();
        }
    }

    /**
     * Returns whether an ad was shown, so callers can fall back to AdMob. When nothing is ready it
     * starts a load for a later try.
     */
    private boolean showOrLoadFaceInter() {
        if (interFaceAd != null && interFaceAd.isAdLoaded()) {
            interFaceAd.show();
            return true;
        }
        loadFaceInter(this);
        return false;
    }

    //admob play music
    private void loadChangeMusicAdmob() {
        // Built once per instance. A load starts only when no ad is loaded and none is loading,
        // and the ad reloads itself after each close.
        if (changeMusicInter == null) {
            changeMusicInter = new com.google.android.gms.ads.InterstitialAd(this);
            changeMusicInter.setAdUnitId(getString(R.string.admob_play_music));
            changeMusicInter.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    changeMusicInter.loadAd(new AdRequest.Builder().build());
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
        if (!changeMusicInter.isLoaded() && !changeMusicInter.isLoading()) {
            changeMusicInter.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Returns whether an ad was shown. If none was ready it starts a load and returns false, so
     * the caller can try Facebook.
     */
    private boolean showOrLoadChangeMusicAdmob() {
        if (changeMusicInter != null && changeMusicInter.isLoaded()) {
            changeMusicInter.show();
            return true;
        }
        loadChangeMusicAdmob();
        return false;
    }
}
