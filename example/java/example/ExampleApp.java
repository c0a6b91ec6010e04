package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;
import biz.rennefen.ads_sdk.AdListener;
import biz.rennefen.ads_sdk.AdRequest;
import biz.rennefen.ads_sdk.AdsSdk;
import biz.rennefen.ads_sdk.DialogAd;
import biz.rennefen.ads_sdk.InterstitialLoader;
import biz.rennefen.ads_sdk.NativeAd;
import biz.rennefen.ads_sdk.NativeAdLoader;
import biz.rennefen.ads_sdk.PopUpAd;
import biz.rennefen.ads_sdk.R;
import biz.rennefen.ads_sdk.RennefenEventBanner;

/**
 * An app that shows each kind of Rennefen ad, and a mediation host that loads the Rennefen banner,
 * run under Robolectric (Android's stand-in here) against the ad-server stand-in.
 * Input: -Dexample.siteId, -Dexample.hash, -Dexample.epomSiteId, -Dexample.data (the stand-in's data folder).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Each id falls back to its default when the system property is not set.
     */
    private final String siteId = System.getProperty("example.siteId", "1001");
    private final String hash = System.getProperty("example.hash", "example-hash");
    private final String epomSiteId = System.getProperty("example.epomSiteId", "epom-7001");

    private Application app;
    private AdServer server;
    /**
     * How many of the server's hits earlier sections already printed; section prints only the ones
     * after it.
     */
    private int shownHits;

    /**
     * Runs the ad kinds one after the other on the one server, so each section shows only the
     * requests its ad caused.
     */
    @Test
    public void run() throws Exception {
        server = new AdServer(new File(System.getProperty("example.data", "stubs/server/data")));
        server.start();
        app = RuntimeEnvironment.getApplication();
        System.out.println("== AdsSdk.init");
        AdsSdk.init(app);
        // Both requests that init causes under /SDK/ are awaited, so the init section lists them
        // and the next section has none of them.
        await(() -> server.hits("/SDK/").size() == 2);
        // Robolectric's main looper is paused, so results posted to it are delivered only while it
        // is idled.
        idleFor(500);
        section("AdsSdk.init");

        nativeAd();
        popUpAd();
        // Runs twice, first with the epom site id and then with none, so both interstitial paths
        // are printed.
        interstitial(epomSiteId);
        interstitial(null);
        dialogAd();
        mediationBanner();
        server.stop();
    }

    private void nativeAd() throws Exception {
        Listener listener = new Listener("NativeAdLoader");
        NativeAdLoader loader = new NativeAdLoader(app);
        loader.setListener(listener);
        loader.setSiteId(siteId);
        loader.setHash(hash);
        loader.loadAd(new AdRequest.Builder().build());
        if (!loaded(listener)) {
            return;
        }
        NativeAd ad = loader.getLoadedAd();
        System.out.println("  ad: " + ad.getTitle() + ", rating " + ad.getRating() + ", " + ad.getVotes() + " votes, \""
                + ad.getDescription() + "\"");
        // The impression request goes out in the background; the idle lets its result arrive
        // before the section prints.
        ad.sendImpression();
        idleFor(300);
        section("NativeAdLoader");
    }

    private void popUpAd() throws Exception {
        Listener listener = new Listener("PopUpAd");
        PopUpAd popUp = new PopUpAd(app);
        popUp.setListener(listener);
        popUp.setSiteId(siteId);
        popUp.setHash(hash);
        popUp.loadAd(new AdRequest.Builder().build());
        if (!loaded(listener)) {
            return;
        }
        popUp.show();
        // Under Robolectric, show() only records the start intent, so the ad's screen has to be
        // built from that intent.
        ActivityController<? extends Activity> screen = startedActivity();
        printScreen(screen.get().findViewById(android.R.id.content));
        // Moves the looper's clock past the close button's 5 s delay; no real time passes.
        idleFor(5000);
        System.out.println("  close button after 5 s: " + visibility(screen.get().findViewById(R.id.b_close)));
        screen.get().findViewById(R.id.b_market).performClick();
        // getNextStartedActivity hands out each recorded intent once, so this reads the intent the
        // click started.
        System.out.println("  market button opens " + shadowOf(app).getNextStartedActivity().getDataString());
        // Closing the screen is what sends onAdClosed.
        screen.pause().stop().destroy();
        idleFor(300);
        section("PopUpAd");
    }

    private void interstitial(String epomSiteId) throws Exception {
        Listener listener = new Listener("InterstitialLoader");
        InterstitialLoader loader = new InterstitialLoader(app);
        loader.setListener(listener);
        loader.setNativeSiteId(siteId);
        loader.setNativeHash(hash);
        loader.setEpomSiteId(epomSiteId);
        loader.loadAd(new AdRequest.Builder().build());
        if (!loaded(listener)) {
            return;
        }
        loader.show();
        ActivityController<? extends Activity> screen = startedActivity();
        System.out.println("  screen: " + screen.get().getClass().getSimpleName());
        WebView webView = screen.get().findViewById(R.id.web_view);
        // Only the epom screen has a web view; the native screen is printed from its views.
        if (webView != null) {
            System.out.println("  page: " + shadowOf(webView).getLastLoadDataWithBaseURL().data);
            // Robolectric's WebView loads no page, so the page-finished callback that sends the
            // impressions is called by hand.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        } else {
            printScreen(screen.get().findViewById(android.R.id.content));
        }
        screen.pause().stop().destroy();
        idleFor(300);
        section("InterstitialLoader, epom site id " + epomSiteId);
    }

    private void dialogAd() throws Exception {
        Listener listener = new Listener("DialogAd");
        DialogAd dialogAd = new DialogAd(app);
        dialogAd.setListener(listener);
        dialogAd.setSiteId(siteId);
        dialogAd.setHash(hash);
        dialogAd.loadAd(new AdRequest.Builder().build());
        if (!loaded(listener)) {
            return;
        }
        dialogAd.show();
        ActivityController<? extends Activity> screen = startedActivity();
        // Runs the tasks already due, such as showing the dialog, without moving the clock.
        idleFor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog: \"" + shadowOf(dialog).getTitle() + "\" / \"" + shadowOf(dialog).getMessage() + "\"");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        System.out.println("  button opens " + shadowOf(app).getNextStartedActivity().getDataString());
        screen.pause().stop().destroy();
        idleFor(300);
        section("DialogAd");
    }

    private void mediationBanner() throws Exception {
        System.out.println("== RennefenEventBanner");
        // One-element arrays serve as holders the anonymous listener can write to, since it cannot
        // assign captured locals.
        final View[] banner = new View[1];
        final boolean[] failed = new boolean[1];
        CustomEventBannerListener listener = new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                banner[0] = view;
                System.out.println("  [mediation] onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                failed[0] = true;
                System.out.println("  [mediation] onAdFailedToLoad " + errorCode);
            }

            @Override
            public void onAdClicked() {
                System.out.println("  [mediation] onAdClicked");
            }

            @Override
            public void onAdOpened() {
                System.out.println("  [mediation] onAdOpened");
            }

            @Override
            public void onAdClosed() {
                System.out.println("  [mediation] onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
            }
        };
        // The server parameter is JSON built by concatenation, so a quote in siteId or hash would
        // break it.
        new RennefenEventBanner().requestBannerAd(app, listener,
                "{\"siteId\":\"" + siteId + "\",\"hash\":\"" + hash + "\"}", null, null, null);
        await(() -> banner[0] != null || failed[0]);
        if (banner[0] == null) {
            section("RennefenEventBanner");
            return;
        }
        // the mediation host puts the banner on its screen
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner[0]);
        printScreen(banner[0]);
        // Past the 5 s after which the banner shows its other side.
        idleFor(6000);
        System.out.println("  after 5 s the banner flips to:");
        printScreen(banner[0]);
        banner[0].findViewById(R.id.iv_icon).performClick();
        System.out.println("  icon opens " + shadowOf(app).getNextStartedActivity().getDataString());
        idleFor(300);
        section("RennefenEventBanner");
    }

    // Waits for the ad to load or fail; a failed one ends its section
    private boolean loaded(Listener listener) throws Exception {
        // A failed ad ends its section here and returns false, and the caller skips the rest.
        await(() -> listener.loaded || listener.failed);
        if (!listener.loaded) {
            section(listener.name);
        }
        return listener.loaded;
    }

    private ActivityController<? extends Activity> startedActivity() throws ClassNotFoundException {
        // Null if nothing was started, and then the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent must name its component class explicitly, and that class must be an Activity
        // subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    // Prints the texts and ratings that a screen shows
    private static void printScreen(View view) {
        // A hidden view is skipped along with all its children; INVISIBLE and GONE are treated
        // alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            System.out.println("  shows: " + ((TextView) view).getText());
        } else if (view instanceof RatingBar) {
            System.out.println("  shows: rating " + ((RatingBar) view).getRating());
        }
    }

    private static String visibility(View view) {
        // INVISIBLE and GONE both print as hidden.
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    // Prints the requests the stand-in got since the last section
    private void section(String name) {
        List<String> hits = server.hits("");
        System.out.println("  the ad server got, for " + name + ":");
        // Prints only the hits after shownHits; this throws if the server's list ever got shorter.
        for (String hit : hits.subList(shownHits, hits.size())) {
            System.out.println("    " + hit);
        }
        shownHits = hits.size();
        System.out.println();
    }

    /**
     * Gives up silently after 1000 rounds, about 10 s, so callers must check for themselves what
     * they waited on.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            // The looper is idled for the callbacks posted to the main thread, and the thread
            // sleeps so the background threads get real time.
            idleFor(10);
            Thread.sleep(10);
        }
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due by then.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static final class Listener extends AdListener {
        private final String name;
        /**
         * The flags are set in callbacks and polled by await; volatile makes each write visible to
         * the polling thread.
         */
        volatile boolean loaded;
        volatile boolean failed;

        Listener(String name) {
            this.name = name;
            System.out.println("== " + name);
        }

        @Override
        public void onAdLoaded() {
            loaded = true;
            System.out.println("  [" + name + "] onAdLoaded");
        }

        @Override
        public void onAdError(int errorCode) {
            failed = true;
            System.out.println("  [" + name + "] onAdError " + errorCode);
        }

        @Override
        public void onAdShown() {
            System.out.println("  [" + name + "] onAdShown");
        }

        @Override
        public void onAdClicked() {
            System.out.println("  [" + name + "] onAdClicked");
        }

        @Override
        public void onAdClosed() {
            System.out.println("  [" + name + "] onAdClosed");
        }
    }
}
