/*
 * Checks the launch flow: how the splash screen chooses between its two ad networks and when it
 * leaves, the policy screen, and MainActivity's tabs and built-in ad dialog. Interstitials are
 * counted with TestHost.adsShown, which counts matching log lines. Each started activity is read
 * back with next(). Timing tests move the main looper's virtual clock with waitMs, so a delay is
 * checked just before it ends and again when it ends. Config values are set through
 * TestHost.config before launch, because the screens read them while they start.
 */
package com.prirorio.mp3downloader;

import static com.prirorio.mp3downloader.TestHost.adsShown;
import static com.prirorio.mp3downloader.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prirorio.mp3downloader.activities.MainActivity;
import com.prirorio.mp3downloader.activities.PolicyActivity;
import com.prirorio.mp3downloader.activities.SplashActivity;
import com.prirorio.mp3downloader.utils.Constants;
import com.prirorio.mp3downloader.utils.RemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The placement and unit ids that the splash screen's two interstitials are logged under when
     * shown.
     */
    private static final String SPLASH_FACEBOOK = "YOUR_FACEBOOK_PLACEMENT_ID";
    private static final String SPLASH_ADMOB = "YOUR_ADMOB_SPLASH_INTER_UNIT_ID";

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * The launcher is looked up from the manifest rather than named, so the first test can confirm
     * the launcher is SplashActivity.
     */
    private static Activity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Each call takes the next intent off the activity's started queue, so a second call does not
     * return the same one again; it gives null when nothing was started.
     */
    private static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Moves the virtual clock forward and runs every task that falls due in that span.
     */
    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashLeavesForThePolicyOnceBothNetworksAnswerShowingFacebooksAd() throws Exception {
        Activity splash = launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // By default both networks answer at once, so one idle() is enough for the splash to show
        // Facebook's ad and leave for the policy screen.
        idle();
        assertEquals(PolicyActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        assertEquals(1, adsShown(SPLASH_FACEBOOK));
        assertEquals(0, adsShown(SPLASH_ADMOB));
    }

    @Test
    public void splashShowsAdMobFirstWhenPreferredAndGoesToMainWithoutThePolicyPage() throws Exception {
        // With AdMob first and the policy page off, the splash opens MainActivity directly after
        // AdMob's ad.
        TestHost.config(RemoteConfig.AD_IS_ADMOB_FIRST_KEY, true);
        TestHost.config(RemoteConfig.AD_POLICY_PAGE_ENABLE_KEY, false);
        Activity splash = launch();
        idle();
        assertEquals(MainActivity.class.getName(), next(splash));
        assertEquals(1, adsShown(SPLASH_ADMOB));
        assertEquals(0, adsShown(SPLASH_FACEBOOK));
    }

    @Test
    @Config(instrumentedPackages = "com.facebook.ads", shadows = TestHost.SilentFacebookInterstitial.class)
    public void withOneNetworkSilentTheSplashWaitsSevenSecondsAndShowsTheOtherNetworksAd() throws Exception {
        // The shadow's empty loadAd means Facebook's interstitial never answers.
        Activity splash = launch();
        // 6900 ms is just short of the seven-second wait, so nothing has started; the next 100 ms
        // reaches 7000 ms and the splash leaves, having shown AdMob's ad.
        waitMs(6900);
        assertNull(next(splash));
        waitMs(100);
        assertEquals(PolicyActivity.class.getName(), next(splash));
        assertEquals(1, adsShown(SPLASH_ADMOB));
    }

    @Test
    @Config(instrumentedPackages = "com.facebook.ads", shadows = TestHost.SilentFacebookInterstitial.class)
    public void withAdsDisabledTheSplashWaitsTwoSecondsAndShowsNoAd() throws Exception {
        // With all ads off, the splash skips the ad race and leaves after 2000 ms, so 1900 ms is
        // still too early.
        TestHost.config(RemoteConfig.AD_ALL_ADS_ENABLE_KEY, false);
        Activity splash = launch();
        waitMs(1900);
        assertNull(next(splash));
        waitMs(100);
        assertEquals(PolicyActivity.class.getName(), next(splash));
        assertEquals(0, adsShown(SPLASH_ADMOB));

        // Accepting the policy also shows no ad while ads are disabled.
        Robolectric.buildActivity(PolicyActivity.class).setup().get().accept(null);
        assertEquals(0, adsShown("YOUR_ADMOB_POLICY_INTER_UNIT_ID"));
    }

    @Test
    public void policyAcceptOrBackOpensMainWithTheAdAndItsLinkShowsThePolicy() throws Exception {
        launch();
        idle();
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // gotoPolicyPage shows an alert dialog whose view is a WebView loading the policy URL.
        policy.gotoPolicyPage(null);
        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(Constants.privacyPolicyUrl, shadowOf(webView).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // An ordinary https link loads inside the WebView, since false means the client does not
        // handle it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://privacy.example/more"));
        // An intent: link is handled by loading its URL-decoded browser_fallback_url instead.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://x#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertEquals("https://fallback.example/", shadowOf(webView).getLastLoadedUrl());
        // A market: link is handled too, but nothing new loads, so the last URL stays the
        // fallback.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("https://fallback.example/", shadowOf(webView).getLastLoadedUrl());

        // Lets the policy screen's interstitial finish loading before back is pressed.
        idle();
        // Back acts like Accept: MainActivity starts, the policy screen finishes and the Facebook
        // policy ad shows.
        policy.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(policy));
        assertTrue(policy.isFinishing());
        assertEquals(1, adsShown("YOUR_FACEBOOK_POLICY_PLACEMENT_ID"));
    }

    @Test
    public void mainShowsThreeTabsWithIconsAnAdEverySecondChangeAndBackReturnsToTheFirstTab() {
        MainActivity main = TestHost.openMain();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewPager pages = main.findViewById(R.id.mainViewPager);
        // Icons are expected in tab order: Popular, Discover, Downloaded.
        int[] icons = {R.drawable.popular_tab_icon, R.drawable.discover_tab_icon, R.drawable.downloaded_tab_icon};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.imagetab);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        String tabAd = "YOUR_ADMOB_INAPP_INTER_UNIT_ID";
        // The first tab change shows no interstitial and the second shows one.
        pages.setCurrentItem(1);
        assertEquals(0, adsShown(tabAd));
        pages.setCurrentItem(2);
        assertEquals(1, adsShown(tabAd));
        // Back from another tab returns to tab 0 without finishing; only back on tab 0 finishes
        // the activity.
        main.onBackPressed();
        assertEquals(0, pages.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void builtInAdShowsUntilAcceptedAndOpensItsLink() {
        MainActivity main = TestHost.openMain();
        // The built-in ad dialog appears as soon as MainActivity opens, once idle() has run.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do You Want to Watch Best HD Funny Videos?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // No app on the device opens the link: nothing is recorded, so the ad shows again.
        TestHost.openMain();
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // the positive button's link cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The link failed to open above, so the dialog still appears on the next launch.
        TestHost.openMain();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A successful open starts an ACTION_VIEW intent for the Remote Config link.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(RemoteConfig.getInstance().getString(RemoteConfig.BUILTINAD_LINK_KEY), opened.getDataString());

        TestHost.openMain();
        // After the link has opened once, a new MainActivity shows no new dialog, so the latest
        // dialog is still the old one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
