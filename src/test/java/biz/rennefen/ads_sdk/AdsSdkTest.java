package biz.rennefen.ads_sdk;

import static biz.rennefen.ads_sdk.StandIn.await;
import static biz.rennefen.ads_sdk.StandIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Touching server first starts the shared server and sets the system property the SDK
        // reads, so this must stay ahead of AdsSdk.init. The data folder is reset because a test
        // may have pointed the shared server at another folder.
        server.setData(StandIn.DATA);
        AdsSdk.init(app);
    }

    private NativeAdLoader loader(String siteId, String hash, StandIn.Events events) {
        NativeAdLoader loader = new NativeAdLoader(app);
        loader.setListener(events);
        loader.setSiteId(siteId);
        loader.setHash(hash);
        return loader;
    }

    @Test
    public void initLoadsTheSettingsAndTheDialogTexts() throws Exception {
        // Settings load in the background, so the test waits for a value from the data files
        // before reading the others.
        await(() -> RemoteConfigManager.getInstance().getConfig().getCloseButtonDelay() == 5);
        assertEquals(80, RemoteConfigManager.getInstance().getConfig().getAdSizePercent());
        CategoryContentCache cache = CategoryContentCache.getInstance();
        // Until the texts arrive, getTitle gives back the name it was given, so this waits for the
        // first real text.
        await(() -> !"Block Puzzle".equals(cache.getTitle(7012, "Block Puzzle")));
        // the first title was used by the wait above: the texts rotate
        assertEquals("Block Puzzle is waiting for you", cache.getTitle(7012, "Block Puzzle"));
        assertEquals("Thousands already play Block Puzzle.", cache.getDescription(6014, "Block Puzzle"));
        // a title as it is, with $ and \ in it
        assertEquals("Install Save $5 \\ day for free.", cache.getDescription(6014, "Save $5 \\ day"));
    }

    @Test
    public void nativeAdLoaderLoadsTheSiteAds() throws Exception {
        StandIn.Events events = new StandIn.Events();
        NativeAdLoader loader = loader("1002", "hash-load", events);
        loader.loadAd(new AdRequest.Builder().build());
        await(events.hear("loaded"));

        NativeAd ad = loader.getLoadedAd();
        // Either ad of the site may be the one loaded, so both titles are accepted.
        assertTrue(ad.getTitle(), ad.getTitle().equals("Sky Watch") || ad.getTitle().equals("Quick Notes"));
        // The server keeps the requests of every test in this class, so the request is picked out
        // by this test's hash.
        String request = server.hits("/api/v2.0/units/native").stream()
                .filter(hit -> hit.contains("hash=hash-load")).findFirst().get();
        assertTrue(request, request.contains("site_id=1002") && request.contains("timezone="));
        // The request log is sent after the load has been reported, so it has to be waited for.
        await(() -> server.hits("/api/v1.0/clk/sdk/banner/request").stream()
                .anyMatch(hit -> hit.contains("hash-load") && hit.contains("response=success")));
    }

    @Test
    public void anImpressionReachesTheServerOnce() throws Exception {
        StandIn.Events events = new StandIn.Events();
        NativeAdLoader loader = loader("1001", "hash-impression", events);
        loader.loadAd(new AdRequest.Builder().build());
        await(events.hear("loaded"));
        NativeAd ad = loader.getLoadedAd();
        // Earlier tests on the same site may already have sent impressions for offer 501, so only
        // the increase is checked.
        int before = server.hits("/impression?offer=501").size();

        ad.sendImpression();
        ad.sendImpression();
        await(() -> server.hits("/impression?offer=501").size() == before + 1);
        // This gives a second, wrongly sent impression time to arrive before the count is checked
        // again.
        Thread.sleep(300);
        assertEquals(before + 1, server.hits("/impression?offer=501").size());
    }

    @Test
    public void errorsReachTheListenerWithTheirCodes() throws Exception {
        // a missing hash: nothing is requested
        StandIn.Events noHash = new StandIn.Events();
        NativeAdLoader loader = new NativeAdLoader(app);
        loader.setListener(noHash);
        loader.setSiteId("1001");
        loader.loadAd(new AdRequest.Builder().build());
        // The error is reported during loadAd itself, so no wait is needed.
        assertEquals(List.of("error 4"), noHash.heard);

        // a site with no ads
        StandIn.Events empty = new StandIn.Events();
        loader("9999", "hash-empty", empty).loadAd(new AdRequest.Builder().build());
        await(empty.hear("error 5"));
        await(() -> server.hits("/api/v1.0/clk/sdk/banner/request").stream()
                .anyMatch(hit -> hit.contains("hash-empty") && hit.contains("response=fail")));

        // the server is down
        StandIn.Events down = new StandIn.Events();
        server.stop();
        try {
            loader("1001", "hash-down", down).loadAd(new AdRequest.Builder().build());
            await(down.hear("error 0"));
        } finally {
            // The server restarts on the same port, so the address the SDK was given stays valid
            // for later tests.
            server.start();
        }

        // a response that is not JSON
        File broken = Files.createTempDirectory("broken").toFile();
        // This JSON is cut off and cannot be parsed.
        Files.write(new File(broken, "settings.json").toPath(), "{\"locale\": ".getBytes());
        // This folder stays in use after the test, and setUp switches back to DATA.
        server.setData(broken);
        List<String> errors = new ArrayList<>();
        AdsSdk.getInstance().submitConfigRequest(new ResultCallback<RemoteConfigManager.AdConfig>() {
            @Override
            public void onResult(RemoteConfigManager.AdConfig data) {
                errors.add("result");
            }

            @Override
            public void onError(int code, String message) {
                errors.add(code + " " + message);
            }
        });
        await(() -> !errors.isEmpty());
        assertEquals(List.of("3 Malformed server response"), errors);
    }
}
