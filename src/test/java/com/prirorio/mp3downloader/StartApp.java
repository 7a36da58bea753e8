/*
 * Drives the app from its launcher activity until the Popular tab has rows, then prints them, as a
 * console run rather than a set of assertions. The launcher intent is turned into an Activity
 * class and built with Robolectric. Each later screen is reached the same way, from the next
 * intent the application recorded as started. One 60-second wall-clock deadline bounds both the
 * loop over screens and the wait on each screen. The test fails only when that deadline passes
 * without MainActivity showing a Popular adapter.
 */
package com.prirorio.mp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.activities.PolicyActivity;
import com.prirorio.mp3downloader.fragments.PopularTracksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import reflector.JamendoReflector;

/**
 * Starts the app as a phone would, with the Jamendo replacement running: opens the launcher
 * activity, lets the app's timers and background work run, follows every activity it starts,
 * presses the policy screen's Accept button, and prints each screen and the Popular tab's rows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // TestHost.setUp is not called here, so background tasks keep their normal executor and
        // static state is left as the app sets it.
        JamendoReflector.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Resolving the class from the intent lets this loop build the launcher and each later
            // screen without naming them.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
            System.out.println("screen: " + type.getSimpleName());
            // The policy screen waits for a press before it moves on, so every Button in its
            // content view is clicked.
            if (screen instanceof PolicyActivity) pressButton(screen.findViewById(android.R.id.content));
            // Each pass advances the main looper's clock by 100 ms so posted timers fire, and the
            // short real sleep lets work on other threads progress; the pass ends when the app
            // starts another activity or the deadline runs out.
            for (intent = null; intent == null && System.currentTimeMillis() < deadline; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
                // Returns as soon as the rows have been printed; until then the loop keeps polling
                // for a started activity.
                if (screen instanceof MainActivity && printPopularRows((MainActivity) screen)) return;
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("the Popular tab showed no tracks");
    }

    /**
     * Walks the view tree depth-first in child order and clicks every Button it finds, logging
     * each one's text.
     */
    private static void pressButton(View view) {
        if (view instanceof Button) {
            System.out.println("  press: " + ((Button) view).getText());
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pressButton(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Returns false while the Popular fragment is absent or its adapter is not set yet, which
     * keeps the caller polling.
     */
    private static boolean printPopularRows(MainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof PopularTracksFragment)) continue;
            ListView list = fragment.getView().findViewById(R.id.musicList);
            ListAdapter adapter = list.getAdapter();
            if (adapter == null) return false;
            System.out.println("Popular tracks:");
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                TextView name = row.findViewById(R.id.trackName);
                // A row without a trackName view is printed as [ad]; the other rows print name,
                // artist and duration.
                System.out.println(name == null ? "  [ad]" : "  " + name.getText() + " - "
                        + ((TextView) row.findViewById(R.id.artistName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.trackDuration)).getText());
            }
            return true;
        }
        return false;
    }
}
