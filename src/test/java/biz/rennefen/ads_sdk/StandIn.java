package biz.rennefen.ads_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

/** The ad-server stand-in that the tests run against, and ways to wait for what it and the SDK do. */
final class StandIn {
    /**
     * This path is resolved against the working directory of the test run.
     */
    static final File DATA = new File("stubs/server/data");
    /**
     * One server serves the whole run. It starts when this class is first used, and it keeps every
     * request it receives.
     */
    static final AdServer server = start();

    private static AdServer start() {
        AdServer server = new AdServer(DATA);
        try {
            server.start();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
        return server;
    }

    /** Runs the main looper until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds, after which the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Callbacks posted to the main looper run only when it is idled under Robolectric, and
            // the sleep gives the background threads time to finish their work.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records what an ad's listener hears. */
    static final class Events extends AdListener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onAdError(int errorCode) {
            heard.add("error " + errorCode);
        }

        @Override
        public void onAdShown() {
            heard.add("shown");
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }

        Callable<Boolean> hear(String event) {
            return () -> heard.contains(event);
        }
    }
}
