/*
 * Tests the Popular list's rows, track downloads, the Downloaded tab and the music player. All of
 * them run against JamendoReflector and the shared state that TestHost.setUp clears.
 * DownloadManager is Robolectric's shadow, so finishDownload does the system's part: it writes the
 * file, sets the status and sends ACTION_DOWNLOAD_COMPLETE. MediaPlayer reports TRACK_MS as every
 * track's length, through TestHost's media provider. PublicDirRequest lets a download target the
 * app's own public folder. MainActivity is opened through a held controller, so a test can
 * recreate or destroy it. The player takes its list through the static initializeTrackList before
 * it is built.
 */
package com.prirorio.mp3downloader;

import static com.prirorio.mp3downloader.TestHost.TRACK_MS;
import static com.prirorio.mp3downloader.TestHost.adsShown;
import static com.prirorio.mp3downloader.TestHost.field;
import static com.prirorio.mp3downloader.TestHost.fragment;
import static com.prirorio.mp3downloader.TestHost.grantStorage;
import static com.prirorio.mp3downloader.TestHost.idle;
import static com.prirorio.mp3downloader.TestHost.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.activities.MusicPlayerActivity;
import com.prirorio.mp3downloader.fragments.DownloadedTrackListFragment;
import com.prirorio.mp3downloader.fragments.PopularTracksFragment;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.DownloadFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import reflector.JamendoReflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PublicDirRequest.class)
public class TracksTest {
    /**
     * Kept so tests can recreate MainActivity, as on rotation, or destroy it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView popularList;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    private void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main = controller.get();
        popularList = fragment(main, PopularTracksFragment.class).getView().findViewById(R.id.musicList);
    }

    /**
     * Builds a fresh view for an adapter position, ad rows included, since no convertView is
     * passed.
     */
    private View row(int position) {
        return popularList.getAdapter().getView(position, null, popularList);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Looks the view up in the activity's decor view, for screens other than main.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** What the system does when a download ends: the file, the status, the broadcast. */
    private void finishDownload(long id, int status) throws Exception {
        // The shadow keeps each enqueued request by its download id, starting at 0.
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        // Only a successful download writes a file, copied from stubs/reflector/track.mp3 relative
        // to the working directory, so the Downloaded tab can find it.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/reflector/track.mp3")));
        }
        shadowOf(request).setStatus(status);
        // Sent through the current activity after any recreate, so the receiver the app registered
        // gets it; idle() runs the handling.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private MusicPlayerActivity openPlayer(Intent intent) {
        // The player reads its tracks when it opens, so idle() must run before assertions.
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        idle();
        return player;
    }

    @Test
    public void everyTrackHasARowWithItsImageAndEveryFifthRowIsAnAd() {
        openMain();
        ListAdapter adapter = popularList.getAdapter();
        // The adapter has 15 rows: 12 tracks plus ads at rows 4, 9 and 14.
        assertEquals(15, adapter.getCount());
        for (int position = 4; position < 15; position += 5)
            assertNotNull(row(position).findViewById(R.id.native_banner_ad_container));
        // Track index i sits at row i + i / 4 in integer division, e.g. getItem(11) is shown at
        // row 11 + 2 = 13.
        assertEquals("Morning Sonatina", text(row(13), R.id.trackName));

        Track afterTheFirstAd = (Track) adapter.getItem(4);
        // Clearing the bitmap makes the row at 4 + 4 / 4 = 5 load the image again when it is
        // built.
        afterTheFirstAd.imageBitmap = null;
        View row = row(5);
        assertEquals(afterTheFirstAd.name, text(row, R.id.trackName));
        idle();
        assertNotNull(afterTheFirstAd.imageBitmap);
        assertSame(afterTheFirstAd.imageBitmap,
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.trackImage)).getDrawable()).getBitmap());
    }

    @Test
    public void rowButtonsOpenThePlayerOnThatTrackShowTheLicenceAndAskForStorage() {
        openMain();
        // getItem(5) is drawn at row 5 + 5 / 4 = 6, so row 6's play button opens the player on it.
        Track sixth = (Track) popularList.getAdapter().getItem(5);
        row(6).findViewById(R.id.play).performClick();
        MusicPlayerActivity player = openPlayer(shadowOf(main).getNextStartedActivity());
        assertEquals(sixth.name + "\n" + sixth.artist_name, text(player, R.id.trackNameText));

        // The text area and the image open the player too.
        row(1).findViewById(R.id.textContainer).performClick();
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(1).findViewById(R.id.trackImage).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity());

        row(0).findViewById(R.id.info).performClick();
        assertEquals("License Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Without storage permission, download shows a toast, asks for WRITE_EXTERNAL_STORAGE and
        // leaves the track NOT_DOWNLOADED.
        row(0).findViewById(R.id.download).performClick();
        assertEquals("Permission has not been guaranteed", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Track.DOWNLOAD_STATE.NOT_DOWNLOADED, ((Track) popularList.getAdapter().getItem(0)).downloadState);
    }

    @Test
    public void aFinishedDownloadIsMarkedAndListedInTheDownloadedTab() throws Exception {
        grantStorage();
        openMain();
        Track track = (Track) popularList.getAdapter().getItem(0);
        row(0).findViewById(R.id.download).performClick();

        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(0);
        // The file name is MD_, id, duration in seconds, name and a trailing _.mp3, e.g. 1001, 215
        // and Granite Road.
        assertEquals(new File(Constants.TRACK_DOWNLOAD_PATH, "MD_1001_215_Granite Road_.mp3").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals(track.audiodownload, shadowOf(request).getUri().toString());
        assertEquals(Track.DOWNLOAD_STATE.DOWNLOADING, track.downloadState);
        // downloadingTracks maps the download id, 0 for the first request, to the very Track
        // object.
        assertSame(track, Constants.downloadingTracks.get(0L));
        // Pressing download again while the file is downloading only shows a toast, with no new
        // request.
        row(0).findViewById(R.id.download).performClick();
        assertEquals("Video downloding!!!", ShadowToast.getTextOfLatestToast());

        // The screen is turned while the file downloads.
        main = controller.recreate().get();
        // The Track in downloadingTracks outlives the recreate, so completing the download marks
        // the same object DOWNLOADED.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Track.DOWNLOAD_STATE.DOWNLOADED, track.downloadState);
        // The Downloaded tab of the new activity lists that same Track object.
        assertSame(track, list(fragment(main, DownloadedTrackListFragment.class)).getItem(0));
        row(0).findViewById(R.id.download).performClick();
        assertEquals("Video already downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadCanStartAgainEverySecondDownloadShowsAnAdAndNoNetworkRefuses() throws Exception {
        grantStorage();
        openMain();
        Track track = (Track) popularList.getAdapter().getItem(1);
        row(1).findViewById(R.id.download).performClick();
        // A failure resets the track to NOT_DOWNLOADED and removes it from downloadingTracks, so
        // download can start again.
        finishDownload(0, DownloadManager.STATUS_FAILED);
        assertEquals(Track.DOWNLOAD_STATE.NOT_DOWNLOADED, track.downloadState);
        assertTrue(Constants.downloadingTracks.isEmpty());
        // The first download showed no ad; the retry is the second download and shows one.
        assertEquals(0, adsShown("YOUR_FACEBOOK_PLACEMENT_ID"));

        row(1).findViewById(R.id.download).performClick();
        assertEquals(Track.DOWNLOAD_STATE.DOWNLOADING, track.downloadState);
        assertEquals(1, adsShown("YOUR_FACEBOOK_PLACEMENT_ID"));

        // With no active network, download refuses with a toast and enqueues nothing, so the total
        // stays at two requests.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(2).findViewById(R.id.download).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(Track.DOWNLOAD_STATE.NOT_DOWNLOADED, ((Track) popularList.getAdapter().getItem(2)).downloadState);
        assertEquals(2, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void downloadedTabAsksForStorageThenListsMdFilesAndKeepsTheirDetails() throws Exception {
        File folder = new File(Constants.TRACK_DOWNLOAD_PATH);
        folder.mkdirs();
        // Only the file whose duration part is a number is listed: the name with abc and the
        // non-MD file are skipped.
        for (String name : new String[]{"MD_1003_203_Neon Summer_.mp3", "MD_1004_abc_Paper_.mp3", "notes.txt"})
            Files.write(new File(folder, name).toPath(), new byte[]{1});
        openMain();
        DownloadedTrackListFragment tab = fragment(main, DownloadedTrackListFragment.class);
        // Opening MainActivity without permission asks for storage with this request code and
        // leaves the tab's list unset.
        assertEquals(MainActivity.WRITE_STORAGE_PERMISSION_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(list(tab));

        grantStorage();
        // Passes the grant through the activity's result callback, as the system would after the
        // user allows it.
        main.onRequestPermissionsResult(MainActivity.WRITE_STORAGE_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, list(tab).getCount());
        Track track = (Track) list(tab).getItem(0);
        assertEquals("1003", track.id);
        assertEquals(Track.DOWNLOAD_STATE.DOWNLOADED, track.downloadState);
        // The artist comes from Jamendo, since the file name holds only id, duration and name.
        assertEquals("Mila Voss", track.artist_name);

        controller.pause().stop().destroy();
        // Resets the Track registry and API cache as a fresh start would.
        TestHost.setUp();
        int asked = JamendoReflector.requests.size();
        openMain();
        track = (Track) list(fragment(main, DownloadedTrackListFragment.class)).getItem(0);
        assertEquals("Mila Voss", track.artist_name);
        assertEquals("https://www.jamendo.com/track/1003", track.shareurl);
        // Artist and share URL come back with no /track/1003 request in the new requests, so they
        // do not come from the registry or cache that setUp cleared.
        assertFalse(JamendoReflector.requests.subList(asked, JamendoReflector.requests.size()).contains("/track/1003"));
    }

    @Test
    public void downloadFileNamesKeepSlashesOutOfThePath() {
        Track track = Track.newTrack("77");
        track.duration = 61;
        track.name = "AC/DC\\Live";
        // Each slash and backslash in the name becomes an underscore, e.g. AC/DC\Live gives
        // AC_DC_Live.
        assertEquals("MD_77_61_AC_DC_Live_.mp3", track.generateDownloadFileName());
    }

    @Test
    public void playerStreamsPausesWrapsSeeksAndPlaysTheNextTrackAtTheEnd() throws Exception {
        openMain();
        ListAdapter adapter = popularList.getAdapter();
        Track first = (Track) adapter.getItem(0), second = (Track) adapter.getItem(1), last = (Track) adapter.getItem(11);
        row(0).findViewById(R.id.play).performClick();
        MusicPlayerActivity player = openPlayer(shadowOf(main).getNextStartedActivity());
        MediaPlayer mediaPlayer = (MediaPlayer) field(player, "mediaPlayer");
        // A track that is not downloaded streams from its audiodownload URL.
        assertEquals(DataSource.toDataSource(first.audiodownload), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        // The total comes from the track's own 215 seconds, not from the media player's TRACK_MS
        // of 4000 ms.
        assertEquals("3:35", text(player, R.id.totalDuration));
        assertEquals("0:00", text(player, R.id.currentDuration));

        View playPause = player.findViewById(R.id.playPauseButton);
        playPause.performClick();
        assertFalse(mediaPlayer.isPlaying());
        playPause.performClick();
        assertTrue(mediaPlayer.isPlaying());

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // The seek bar's maximum is the media player's length in milliseconds.
        assertEquals(TRACK_MS, seekBar.getMax());
        // After seeking to 1000 ms, 1200 ms of playback brings progress to at least 2000 and the
        // time text to 0:02.
        seekBar.setProgress(1000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(player, R.id.currentDuration));

        // Previous from the first track wraps to the last one, index 11, and the old MediaPlayer
        // is released to END.
        player.previousTrackButton(null);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertEquals(last.name + "\n" + last.artist_name, text(player, R.id.trackNameText));
        player.nextTrackButton(null);
        idle();
        assertEquals(first.name + "\n" + first.artist_name, text(player, R.id.trackNameText));

        // Playing through TRACK_MS reaches the end, and the player moves on to the second track in
        // a new playing MediaPlayer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        idle();
        assertEquals(second.name + "\n" + second.artist_name, text(player, R.id.trackNameText));
        assertTrue(((MediaPlayer) field(player, "mediaPlayer")).isPlaying());

        player.backButton(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerKeepsItsTrackOnRotationSkipsATrackThatFailsAndPlaysNothingAfterClosingWhileLoading() throws Exception {
        openMain();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) tracks.add((Track) popularList.getAdapter().getItem(i));
        // The player takes its list and start index from static state set before it is built.
        MusicPlayerActivity.initializeTrackList(tracks, 0);
        ActivityController<MusicPlayerActivity> opened = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        idle();
        MediaPlayer before = (MediaPlayer) field(opened.get(), "mediaPlayer");
        // After recreate the player stays open; the old MediaPlayer is released and a new one
        // plays.
        MusicPlayerActivity player = opened.recreate().get();
        idle();
        assertFalse(player.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        assertTrue(((MediaPlayer) field(player, "mediaPlayer")).isPlaying());

        // setDataSource now throws for track 1, so next shows a toast and leaves no MediaPlayer.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tracks.get(1).audiodownload), new IOException("network down"));
        player.nextTrackButton(null);
        idle();
        assertEquals("Track is not available!!!", ShadowToast.getTextOfLatestToast());
        assertNull(field(player, "mediaPlayer"));
        // Next from the failed track moves on to track 2 and plays.
        player.nextTrackButton(null);
        idle();
        assertTrue(((MediaPlayer) field(player, "mediaPlayer")).isPlaying());
        opened.pause().stop().destroy();

        List<Runnable> loading = new ArrayList<>();
        // Tasks are held instead of run, so the player can be closed while its track is still
        // loading.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        MusicPlayerActivity.initializeTrackList(tracks, 0);
        opened = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        opened.pause().stop().destroy();
        // Loading finishes after destroy, and no MediaPlayer is left set.
        loading.forEach(Runnable::run);
        idle();
        assertNull(field(opened.get(), "mediaPlayer"));
    }

    @Test
    public void playerPlaysDownloadedFilesSharesInformsDownloadsAndShowsItsAds() throws Exception {
        grantStorage();
        openMain();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) tracks.add((Track) popularList.getAdapter().getItem(i));
        tracks.get(0).downloadState = Track.DOWNLOAD_STATE.DOWNLOADED;
        MusicPlayerActivity.initializeTrackList(tracks, 0);
        ActivityController<MusicPlayerActivity> opened = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        idle();
        MusicPlayerActivity player = opened.get();
        // A DOWNLOADED track plays from its local file path rather than streaming.
        assertEquals(DataSource.toDataSource(tracks.get(0).getFullPath()), shadowOf((MediaPlayer) field(player, "mediaPlayer")).getDataSource());

        player.shareButton(null);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The shared text sits in the chooser's wrapped intent and holds the store link and the
        // track's share URL.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("https://play.google.com/store/apps/details?id=com.prirorio.mp3downloader"));
        assertTrue(shared.contains(tracks.get(0).shareurl));
        player.infoButton(null);
        assertEquals("License Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        player.nextTrackButton(null);
        // Download acts on the current track, here the second one after next.
        player.downloadButton(null);
        assertEquals(Track.DOWNLOAD_STATE.DOWNLOADING, tracks.get(1).downloadState);

        String playerAd = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
        // This second track change shows no player interstitial; the third shows the first.
        player.nextTrackButton(null);
        idle();
        assertEquals(0, adsShown(playerAd));
        player.nextTrackButton(null);
        idle();
        assertEquals(1, adsShown(playerAd));
        // Closing the player shows another interstitial.
        opened.pause().stop().destroy();
        assertEquals(2, adsShown(playerAd));
        idle();

        MusicPlayerActivity.initializeTrackList(tracks, 0);
        // Opening the player again shows a third.
        openPlayer(new Intent());
        assertEquals(3, adsShown(playerAd));
    }

    @Test
    public void playerWithNoListCloses() {
        // A null list closes the player at once with a toast.
        MusicPlayerActivity.initializeTrackList(null, 0);
        MusicPlayerActivity player = openPlayer(new Intent());
        assertTrue(player.isFinishing());
        assertEquals("No available list!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFileFetchesIntoThePathOrAnswersMinusOne() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        // DownloadFile returns 0 and writes the fetched bytes to the given folder and name.
        assertEquals(0, (int) new DownloadFile("http://jreflector.example:5678/audio/1001", dir.getPath(), "a.mp3").execute().get());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/reflector/track.mp3")), Files.readAllBytes(new File(dir, "a.mp3").toPath()));
        // For this URL it returns -1 and does not throw.
        assertEquals(-1, (int) new DownloadFile("http://api.jamendo.com/v3.0/tracks/file/?id=1001", dir.getPath(), "b.mp3").execute().get());
    }
}
