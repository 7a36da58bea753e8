/*
 * Checks how the app's Jamendo layer fills the Popular and Discover tabs and answers direct calls
 * from JamendoApi. Each test resets shared state through TestHost.setUp and opens MainActivity. It
 * then clicks views or calls JamendoApi, and drains the main looper with idle() before asserting,
 * because results arrive as posted work. JamendoReflector.requests logs request paths, so a test
 * can tell whether an answer needed a new request. List order is checked by reading track ids
 * back, such as 1001, 1009, 1003.
 */
package com.prirorio.mp3downloader;

import static com.prirorio.mp3downloader.TestHost.fragment;
import static com.prirorio.mp3downloader.TestHost.idle;
import static com.prirorio.mp3downloader.TestHost.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.fragments.PopularTracksFragment;
import com.prirorio.mp3downloader.fragments.SearchTrackFragment;
import com.prirorio.mp3downloader.jamendo.JamendoApi;
import com.prirorio.mp3downloader.jamendo.Track;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import reflector.JamendoReflector;

@RunWith(RobolectricTestRunner.class)
public class JamendoTest {
    private MainActivity main;

    /**
     * Runs before every test so the Track registry, the API cache and the config values that an
     * earlier test changed do not carry over; openMain has already idled, so the Popular list is
     * loaded on return.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        main = TestHost.openMain();
    }

    /**
     * Joins the ids of the first count adapter items with spaces, e.g. items 1001, 1009, 1003 and
     * count 3 give "1001 1009 1003"; trim drops the trailing space, and the cast expects each of
     * those items to be a Track.
     */
    private static String firstIds(ListAdapter adapter, int count) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++) ids.append(((Track) adapter.getItem(i)).id).append(' ');
        return ids.toString().trim();
    }

    /**
     * The tab opens in this month's order, each radio button reloads it in its own order, and a
     * second visit to the week order must be answered without a new request.
     */
    @Test
    public void popularTabShowsThisMonthThenTheChosenOrderAndAnswersRepeatsFromTheCache() {
        PopularTracksFragment popular = fragment(main, PopularTracksFragment.class);
        ListView listView = popular.getView().findViewById(R.id.musicList);
        assertEquals("1001 1009 1003", firstIds(listView.getAdapter(), 3));

        // Duration is shown as minutes and seconds, e.g. 215 seconds gives 3:35; the image loads
        // as posted work, so idle() must run before the bitmap is set on both the Track and this
        // row's ImageView.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Granite Road", ((TextView) row.findViewById(R.id.trackName)).getText().toString());
        assertEquals("The Low Ridges", ((TextView) row.findViewById(R.id.artistName)).getText().toString());
        assertEquals("3:35", ((TextView) row.findViewById(R.id.trackDuration)).getText().toString());
        idle();
        Track first = (Track) listView.getAdapter().getItem(0);
        assertNotNull(first.imageBitmap);
        assertSame(first.imageBitmap, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.trackImage)).getDrawable()).getBitmap());

        View progressBar = popular.getView().findViewById(R.id.progressBar);
        popular.getView().findViewById(R.id.radioButtonWeek).performClick();
        // The progress bar is visible while the week list loads and gone once idle() has delivered
        // it.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        idle();
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("1003 1009 1002", firstIds(listView.getAdapter(), 3));

        popular.getView().findViewById(R.id.radioButtonTotal).performClick();
        idle();
        assertEquals("1007 1002 1006", firstIds(listView.getAdapter(), 3));

        // The count is taken after week and total have both been fetched, so returning to week
        // must be served from the cache with the request log unchanged.
        int asked = JamendoReflector.requests.size();
        popular.getView().findViewById(R.id.radioButtonWeek).performClick();
        idle();
        assertEquals(asked, JamendoReflector.requests.size());
        assertEquals("1003 1009 1002", firstIds(listView.getAdapter(), 3));
    }

    @Test
    public void discoverListsTheChosenGenreAndKeepsItWhenAGenreHasNoTracks() {
        ((ViewPager) main.findViewById(R.id.mainViewPager)).setCurrentItem(1);
        // Switching the pager to the Discover page is only settled after idle().
        idle();
        SearchTrackFragment discover = fragment(main, SearchTrackFragment.class);
        Spinner spinner = discover.getView().findViewById(R.id.spinner);
        View progressBar = discover.getView().findViewById(R.id.progressBar);
        // Position 0 is the starting choice: no adapter is set and no request under /list/choose
        // is sent.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertNull(list(discover));
        assertTrue(JamendoReflector.requests.stream().noneMatch(path -> path.startsWith("/list/choose")));

        // Passing false skips the selection animation; position 1 leads to a /list/rock request.
        spinner.setSelection(1, false);
        idle();
        assertTrue(JamendoReflector.requests.contains("/list/rock"));
        assertEquals("1001 1002", firstIds(list(discover), 2));
        assertEquals(View.GONE, progressBar.getVisibility());

        // No interstitial has shown for the first genre choice; the second choice shows one.
        assertEquals(0, TestHost.adsShown("FACEBOOK_PLACEMENT_ID"));
        // Position 7 requests /list/reggae, yet the list still holds the rock tracks and the
        // progress bar is hidden, so an empty answer leaves the old list in place.
        spinner.setSelection(7, false);
        idle();
        assertEquals(1, TestHost.adsShown("FACEBOOK_PLACEMENT_ID"));
        assertTrue(JamendoReflector.requests.contains("/list/reggae"));
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("1001 1002", firstIds(list(discover), 2));
    }

    @Test
    public void getTrackFillsTheHeldTrackAndAnswersNullForAnUnknownId() {
        // getTrack must fill and hand back this same object for id 1005, not a new one.
        Track held = Track.newTrack("1005");
        List<Track> answers = new ArrayList<>();
        JamendoApi.instance().getTrack(main, "1005", answers::add);
        // An id the reflector does not know, 9999, answers null rather than failing.
        JamendoApi.instance().getTrack(main, "9999", answers::add);
        idle();
        // Answers arrive in call order, so index 0 belongs to 1005.
        assertSame(held, answers.get(0));
        assertTrue(held.isComplete);
        assertEquals("Blue Hour Walk", held.name);
        assertEquals(342, held.duration);
        assertEquals("http://jreflector.example:5678/audio/1005", held.audiodownload);
        assertNull(answers.get(1));
        // generateDownloadUrl only joins the client id and track id into the file URL; no request
        // is made.
        assertEquals("http://api.jamendo.com/v3.0/tracks/file/?client_id=YOUR_JAMENDO_CLIENT_ID&id=1005",
                JamendoApi.instance().generateDownloadUrl("1005"));
    }

    /**
     * "Mila" matches a name or artist in two tracks, 1003 before 1004 by month popularity, while
     * "#2" matches only 1006.
     */
    @Test
    public void searchMatchesNamesAndArtistsByMonthPopularity() {
        List<List<Track>> answers = new ArrayList<>();
        JamendoApi.instance().searchTrack(main, "Mila", answers::add);
        JamendoApi.instance().searchTrack(main, "#2", answers::add);
        idle();
        assertEquals("1003", answers.get(0).get(0).id);
        assertEquals("1004", answers.get(0).get(1).id);
        assertEquals(1, answers.get(1).size());
        assertEquals("1006", answers.get(1).get(0).id);
    }

    @Test
    public void aCallSentStraightToJamendoSkipsTheReflector() {
        // With the percentage key at 100, the call goes straight to Jamendo: the reflector's
        // request count stays the same and the callback gets null.
        TestHost.config(RemoteConfig.JAMENDO_API_CALL_PERCENT_KEY, 100);
        int asked = JamendoReflector.requests.size();
        List<List<Track>> answers = new ArrayList<>();
        JamendoApi.instance().searchForGenre(main, "Jazz", answers::add);
        idle();
        assertEquals(asked, JamendoReflector.requests.size());
        assertNull(answers.get(0));
    }
}
