package biz.rennefen.ads_sdk;

import static biz.rennefen.ads_sdk.StandIn.await;
import static biz.rennefen.ads_sdk.StandIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests share one server and one JVM, so counts of hits are measured against a baseline or an
 * exact path.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One test switches the data folder, so every test starts from the usual one.
        server.setData(StandIn.DATA);
        // screens that an earlier test left open
        PopUpAd.PopUpAdActivity.isShowing = false;
        InterstitialEpomAd.InterstitialAdActivity.isShowing = false;
        InterstitialNativeAd.InterstitialNativeAdActivity.isShowing = false;
        DialogAd.DialogAdActivity.dialogShowing = false;
        // Initialises again for each test, so each one starts from a fresh instance and fresh
        // settings.
        AdsSdk.init(app);
        // The pop-up tests depend on the 5 s close delay from the remote settings, so they wait
        // until it has arrived.
        await(() -> RemoteConfigManager.getInstance().getConfig().getCloseButtonDelay() == 5);
    }

    private static final class Mediation implements CustomEventBannerListener {
        /**
         * Records the callbacks in the order they arrived, so tests can compare whole sequences.
         */
        final List<String> heard = new ArrayList<>();
        View view;

        @Override
        public void onAdLoaded(View view) {
            this.view = view;
            heard.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            heard.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onAdOpened() {
            heard.add("shown");
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }

        @Override
        public void onAdLeftApplication() {
        }
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mediationBannerLoadsShowsAndClicks() throws Exception {
        Mediation listener = new Mediation();
        new RennefenEventBanner().requestBannerAd(app, listener, "{\"siteId\":\"1001\",\"hash\":\"hash-banner\"}", null, null, null);
        await(() -> listener.heard.contains("loaded"));

        // The banner reports onAdOpened as soon as it loads, without any click.
        assertTrue(listener.heard.contains("shown"));
        View view = listener.view;
        assertNotNull(((ImageView) view.findViewById(R.id.iv_background)).getDrawable());
        assertEquals("Block Puzzle", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(4.5f, ((RatingBar) view.findViewById(R.id.rating_bar)).getRating(), 0.01f);
        assertEquals("12,873", ((TextView) view.findViewById(R.id.tv_ratings)).getText().toString());
        assertEquals("Fit the blocks, clear the lines.", ((TextView) view.findViewById(R.id.tv_description)).getText().toString());
        assertTrue(server.hits("/api/v2.0/units/native").stream().anyMatch(hit -> hit.contains("hash-banner") && hit.contains("type=banner")));
        // Exactly one impression is sent per banner shown.
        await(() -> server.hits("/impression?offer=501&site=1001&type=banner").size() == 1);

        view.findViewById(R.id.iv_icon).performClick();
        assertTrue(listener.heard.contains("clicked"));
        assertEquals(server.base() + "/click?offer=501&site=1001&type=banner", nextStartedActivity().getDataString());
    }

    @Test
    public void mediationBannerReportsAnEmptySiteIdAndLogsBadJson() {
        Mediation listener = new Mediation();
        new RennefenEventBanner().requestBannerAd(app, listener, "{\"siteId\":\"\",\"hash\":\"hash\"}", null, null, null);
        // The failure is reported before requestBannerAd returns, so no await is needed.
        assertTrue(listener.heard.contains("failed 4"));

        Mediation badJson = new Mediation();
        new RennefenEventBanner().requestBannerAd(app, badJson, "siteId=1001", null, null, null);
        assertTrue(ShadowLog.getLogsForTag("RennefenEventBanner").stream().anyMatch(log -> log.type == Log.ERROR));
        // JSON that cannot be parsed is logged as an error and reported exactly once, with code 4.
        assertEquals(List.of("failed 4"), badJson.heard);
    }

    @Test
    public void theBannerFlipsOnlyOnceItsAdViewIsThere() throws Exception {
        // an icon that takes long to load: its request waits on a pipe until the test ends
        File slow = Files.createTempDirectory("slow").toFile();
        // The icon is a FIFO: reading it blocks until something opens it for writing, so the icon
        // request hangs.
        Files.copy(new File(StandIn.DATA, "ads.json").toPath(), new File(slow, "ads.json").toPath());
        File icon = new File(slow, "icon.png");
        // mkfifo requires a Unix-like system.
        assertEquals(0, new ProcessBuilder("mkfifo", icon.getPath()).start().waitFor());
        server.setData(slow);
        // A baseline, since earlier tests have already fetched the icon.
        int icons = server.hits("/icon.png").size();
        AdBannerView banner = new AdBannerView(app);
        // Lets the banner load while it is not yet on a screen.
        banner.setLoadOnlyIfShown(false);
        banner.setSiteId("1001");
        banner.setHash("hash-slow-icon");
        banner.loadAd(new AdRequest.Builder().build());
        await(() -> server.hits("/icon.png").size() > icons);
        try {
            // shown while the icon still loads
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
            // Well past 5 s, yet with no icon the banner must still have no child view.
            idleFor(5000);
            assertEquals(0, banner.getChildCount());
        } finally {
            // off the screen, the banner drops its icon requests: no ad of it is shown in a later test
            banner.setVisibility(View.GONE);
            server.setData(StandIn.DATA);
            // Opening the FIFO for writing and then closing it gives the blocked reader end of
            // file, so the hanging request finishes.
            new FileOutputStream(icon).close();
        }
    }

    // Loads site 1001's ad into a pop-up or dialog ad and shows it
    private void loadAndShow(NativeAdBase ad, StandIn.Events events) throws Exception {
        ad.setListener(events);
        ad.setSiteId("1001");
        // The class name in the hash tells the pop-up's requests from the dialog's.
        ad.setHash("hash-" + ad.getClass().getSimpleName());
        ad.loadAd(new AdRequest.Builder().build());
        await(events.hear("loaded"));
        ad.show();
    }

    private void loadPopUp(StandIn.Events events) throws Exception {
        loadAndShow(new PopUpAd(app), events);
    }

    @Test
    public void popUpAdShowsItsScreenAndReportsEachEvent() throws Exception {
        StandIn.Events events = new StandIn.Events();
        // Hits from earlier tests stay on the server, so only the growth from this count is
        // checked.
        int impressions = server.hits("/impression?offer=501&site=1001&type=interstitial").size();
        loadPopUp(events);
        ActivityController<PopUpAd.PopUpAdActivity> controller =
                Robolectric.buildActivity(PopUpAd.PopUpAdActivity.class, nextStartedActivity()).setup();
        PopUpAd.PopUpAdActivity activity = controller.get();
        assertEquals("Block Puzzle", text(activity, R.id.tv_title));
        assertEquals("Fit the blocks, clear the lines.", text(activity, R.id.tv_description));
        await(() -> server.hits("/impression?offer=501&site=1001&type=interstitial").size() == impressions + 1);

        View close = activity.findViewById(R.id.b_close);
        // 4900 ms and then 100 more pin down the exact 5000 ms moment the close button appears.
        idleFor(4900);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, close.getVisibility());

        // a rotation recreates the screen: the ad is still shown
        activity = controller.recreate().get();
        activity.findViewById(R.id.b_market).performClick();
        assertEquals(server.base() + "/click?offer=501&site=1001&type=interstitial", nextStartedActivity().getDataString());
        // A click on the market button also finishes the screen.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        await(events.hear("closed"));
        assertEquals(List.of("loaded", "shown", "clicked", "closed"), events.heard);
    }

    @Test
    public void theCloseButtonCountdownGoesOnAcrossASavedState() throws Exception {
        loadPopUp(new StandIn.Events());
        Intent intent = nextStartedActivity();
        Bundle saved = new Bundle();
        Robolectric.buildActivity(PopUpAd.PopUpAdActivity.class, intent).setup().saveInstanceState(saved);
        // The saved start time is what lets the countdown go on after a restore rather than start
        // again.
        long countdownStart = saved.getLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP");

        // restored 3 s into the 5 s countdown: 2 s are left
        saved.putLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP", countdownStart - 3000);
        // 3000 ms earlier leaves 2000 ms: still hidden after 1000, visible after 2000.
        View close = Robolectric.buildActivity(PopUpAd.PopUpAdActivity.class, intent).setup(saved).get().findViewById(R.id.b_close);
        idleFor(1000);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, close.getVisibility());

        // restored past the delay: shown at once
        saved.putLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP", countdownStart - 6000);
        // 6000 ms is past the 5000 ms delay, so the button is visible without any idling.
        close = Robolectric.buildActivity(PopUpAd.PopUpAdActivity.class, intent).setup(saved).get().findViewById(R.id.b_close);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void anErrorBroadcastReachesTheListener() throws Exception {
        StandIn.Events events = new StandIn.Events();
        loadPopUp(events);
        // An intent that carries none of the ad's data makes the screen report internal error 3.
        Robolectric.buildActivity(PopUpAd.PopUpAdActivity.class, new Intent(app, PopUpAd.PopUpAdActivity.class)).setup();
        await(events.hear("error 3"));
    }

    private InterstitialLoader interstitial(String epomSiteId, StandIn.Events events) {
        InterstitialLoader loader = new InterstitialLoader(app);
        loader.setListener(events);
        loader.setEpomSiteId(epomSiteId);
        loader.setNativeSiteId("1002");
        loader.setNativeHash("hash-interstitial");
        // Test mode adds test=1 to the requests, as the tests below check.
        loader.setTestMode(true);
        loader.loadAd(new AdRequest.Builder().build());
        return loader;
    }

    @Test
    public void interstitialShowsTheEpomPlacement() throws Exception {
        StandIn.Events events = new StandIn.Events();
        InterstitialLoader loader = interstitial("epom-7001", events);
        await(events.hear("loaded"));
        assertTrue(server.hits("/ads-api-v3?key=epom-7001").stream().anyMatch(hit -> hit.contains("test=1")));
        loader.show();
        assertTrue(events.heard.contains("shown"));

        ActivityController<InterstitialEpomAd.InterstitialAdActivity> controller =
                Robolectric.buildActivity(InterstitialEpomAd.InterstitialAdActivity.class, nextStartedActivity()).setup();
        // a rotation recreates the screen: the ad is still shown
        InterstitialEpomAd.InterstitialAdActivity activity = controller.recreate().get();
        // Runs the posted work that shows the ad on the recreated screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InterstitialEpomAd.InterstitialAdActivity.isShowing);
        assertEquals(List.of("loaded", "shown"), events.heard);
        WebView webView = activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Play now"));
        // Robolectric loads no page, so the callback that sends the impressions is called by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        await(() -> server.hits("/impression?placement=epom-7001&test=1&net=").size() == 2);

        // the loader is free for the next ad
        interstitial("epom-7001", events);
        // A second request shows that the loader accepts a new ad after it has shown one.
        await(() -> server.hits("/ads-api-v3?key=epom-7001").size() == 2);
    }

    @Test
    public void interstitialFallsBackToTheNativeAdWhenEpomFails() throws Exception {
        StandIn.Events events = new StandIn.Events();
        // An unknown epom key fails, and the loader falls back to the native ad of type
        // fullscreen.
        InterstitialLoader loader = interstitial("epom-unknown", events);
        await(events.hear("loaded"));
        assertTrue(server.hits("/api/v2.0/units/native").stream()
                .anyMatch(hit -> hit.contains("hash-interstitial") && hit.contains("type=fullscreen") && hit.contains("test=1")));
        loader.show();

        ActivityController<InterstitialNativeAd.InterstitialNativeAdActivity> controller = Robolectric.buildActivity(
                InterstitialNativeAd.InterstitialNativeAdActivity.class, nextStartedActivity()).setup();
        // a rotation recreates the screen: the ad is still shown
        InterstitialNativeAd.InterstitialNativeAdActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InterstitialNativeAd.InterstitialNativeAdActivity.isShowing);
        String title = text(activity, R.id.tv_title);
        // Either of the two native ads may be picked.
        assertTrue(title, title.equals("Sky Watch") || title.equals("Quick Notes"));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_background)).getDrawable());
        assertEquals(List.of("loaded", "shown"), events.heard);
        controller.pause().stop().destroy();
        await(events.hear("closed"));
    }

    private ActivityController<DialogAd.DialogAdActivity> showDialogAd(StandIn.Events events) throws Exception {
        loadAndShow(new DialogAd(app), events);
        ActivityController<DialogAd.DialogAdActivity> controller =
                Robolectric.buildActivity(DialogAd.DialogAdActivity.class, nextStartedActivity()).setup();
        // Runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void dialogAdShowsTheCategoryTextsAndOpensTheClickUrl() throws Exception {
        // getTitle gives the fallback "x" until the category texts have loaded.
        await(() -> !"x".equals(CategoryContentCache.getInstance().getTitle(6001, "x")));
        StandIn.Events events = new StandIn.Events();
        showDialogAd(events);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the category of the ad's last category id, its texts rotating
        assertEquals("Play Block Puzzle now", shadowOf(dialog).getTitle().toString());
        assertEquals("Thousands already play Block Puzzle.", shadowOf(dialog).getMessage().toString());
        await(() -> server.hits("/impression?offer=501&site=1001&type=dialogads").size() == 1);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.base() + "/click?offer=501&site=1001&type=dialogads", nextStartedActivity().getDataString());
        await(events.hear("closed"));
        assertEquals(List.of("loaded", "shown", "clicked", "closed"), events.heard);
    }

    @Test
    public void dialogTemplatesRotateFromOneToThree() throws Exception {
        List<String> templates = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ActivityController<DialogAd.DialogAdActivity> controller = showDialogAd(new StandIn.Events());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            templates.add(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "/"
                    + (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE));
            dialog.dismiss();
            controller.pause().stop().destroy();
        }
        // The templates cycle with a period of three, so the fourth matches the first.
        assertEquals(List.of("OK/true", "Install/true", "Install/false", "OK/true"), templates);
    }
}
