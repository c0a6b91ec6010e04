/*
 * Loads a full-screen HTML ad for a placement key and shows it in its own activity. loadAd needs a
 * key set first; it stores the request and submits a placement request to the SDK. The callback
 * either stores the returned placement, notifies the listener and optionally shows it, or reports
 * the error. show starts InterstitialAdActivity and registers a broadcast receiver that turns the
 * activity's clicked, closed and error broadcasts back into listener calls. The activity sizes its
 * web view to a configured share of the screen while keeping the ad's aspect ratio, and records
 * one impression. It reveals a close button after a configured delay, resuming the countdown after
 * recreation through saved state.
 */
package biz.rennefen.ads_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.concurrent.Future;

final class InterstitialEpomAd {
    private static String TAG = InterstitialEpomAd.class.getSimpleName();

    /**
     * Created by show and dropped when the closed broadcast arrives.
     */
    private InterstitialEventReceiver eventReceiver;

    private String placementKey;
    private AdListener adListener;
    private Context context;

    /**
     * Set by loadAd and cleared when the load ends, whether it succeeds or fails.
     */
    private AdRequest adRequest;
    /**
     * Handle for the in-flight request; it is cleared in both completion paths.
     */
    private Future<?> loadFuture;
    /**
     * Result of the last successful load; show consumes it, so each load can be shown once.
     */
    private AdPlacement adPlacement;

    private boolean showWhenLoaded;
    private boolean testMode;

    public InterstitialEpomAd(Context context) {
        // Keeping the application context avoids holding an activity; it is also why
        // showAdActivity needs NEW_TASK.
        this.context = context.getApplicationContext();
    }

    /**
     * This also handles error broadcasts from the activity after the ad is on screen, not only
     * failed loads.
     */
    private void onLoadError(int errorCode) {
        Logger.logError(TAG, "Error: " + AdsSdk.errorMessage(errorCode));
        adRequest = null;
        loadFuture = null;
        if (adListener != null) {
            adListener.onAdError(errorCode);
        }
    }

    private void onPlacementLoaded(AdPlacement adPlacement) {
        Logger.logDebug(TAG, "onAdLoaded()");
        this.adPlacement = adPlacement;
        adRequest = null;
        loadFuture = null;
        if (adListener != null) {
            adListener.onAdLoaded();
        }

        // Auto-show runs after the listener hears onAdLoaded, so the loaded callback always comes
        // first.
        if (this.showWhenLoaded) {
            show();
        }
    }

    private void requestAd() {
        Logger.logDebug(TAG, "load()");
        ResultCallback<AdPlacement> callback = new ResultCallback<AdPlacement>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.logError(TAG, errorMessage);
                onLoadError(errorCode);
            }

            @Override
            public void onResult(AdPlacement result) {
                onPlacementLoaded(result);
            }
        };
        // In normal mode no parameters are sent; the only entry is the test flag.
        HashMap<String, String> params = new HashMap<>(1);
        if (testMode) {
            params.put("test", "1");
        }
        PlacementAdRequest request = new PlacementAdRequest(adRequest, placementKey, params, 1);
        loadFuture = AdsSdk.getInstance().submitAdRequest(callback, request);
    }

    private void showAdActivity() {
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.putExtra("AD_REQUEST", adRequest);
        intent.putExtra("AD_PLACEMENT", adPlacement);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Clearing the placement makes a second show() without a new load log "not ready" instead
        // of reshowing.
        adPlacement = null;
        if (adListener != null) {
            adListener.onAdShown();
        }
    }

    private void registerEventReceiver() {
        eventReceiver = new InterstitialEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLICKED");
        intentFilter.addAction("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLOSED");
        intentFilter.addAction("biz.rennefen.ads_sdkaction.INTERSTITIAL_ERROR_OCCURRED");
        context.registerReceiver(eventReceiver, intentFilter);
    }

    private void unregisterEventReceiver() {
        if (eventReceiver != null) {
            // The null check stops a second unregister, which would throw IllegalArgumentException
            // for an unknown receiver.
            context.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private void onAdClosed() {
        unregisterEventReceiver();
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    private void onAdClicked() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    public void show() {
        Logger.logDebug(TAG, "show()");

        // Readiness is checked before the showing flag, so a missing placement is reported even
        // when another ad is up.
        if (adPlacement == null) {
            Logger.logError(TAG, "Ad data hasn't been ready yet!");
            return;
        }
        if (InterstitialAdActivity.isShowing) {
            Logger.logError(TAG, "The ad is already showing. Please, wait for previous banner to be closed before showing new one.");
        } else {
            // The receiver is registered before the activity starts, so none of its broadcasts can
            // arrive unheard.
            registerEventReceiver();
            showAdActivity();
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Logger.logDebug(TAG, "loadAd()");

        // Without a key the load aborts with only a log entry; the listener gets no error
        // callback.
        if (TextUtils.isEmpty(placementKey)) {
            Logger.logError(TAG, "You have to set up Placement Key before making ad requests!");
            return;
        }
        this.adRequest = adRequest;
        requestAd();
    }

    public void setPlacementKey(String key) {
        Logger.logDebug(TAG, "setPlacementKey()");

        // A key can be stored only once: any later call while one is set is rejected, as is an
        // empty key.
        if (AdsSdk.getInstance() == null) {
            Logger.logError(TAG, "Can't set up Placement Key. Did you forget to initialize RennefenSDK?");
        } else if (!TextUtils.isEmpty(placementKey)) {
            Logger.logError(TAG, "Can't load ad, Placement Key hasn't been setted yet.");
        } else if (TextUtils.isEmpty(key)) {
            Logger.logError(TAG, "PlacementKey can't be null or empty!");
        } else {
            placementKey = key;
        }
    }

    public void setShowWhenLoaded(boolean showWhenLoaded) {
        this.showWhenLoaded = showWhenLoaded;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    private final class InterstitialEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLOSED")) {
                onAdClosed();
            } else if (intent.getAction().equals("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLICKED")) {
                onAdClicked();
            } else if (intent.getAction().equals("biz.rennefen.ads_sdkaction.INTERSTITIAL_ERROR_OCCURRED")) {
                // Code 3 is used when the broadcast carries no error code.
                int errorCode = intent.getIntExtra("ERROR_CODE", 3);
                onLoadError(errorCode);
            }
        }
    }

    public static final class InterstitialAdActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * This is true from a successful onCreate until an onDestroy that is not a configuration
         * change.
         */
        static boolean isShowing = false;

        private RelativeLayout rootLayout;
        private WebView webView;
        private ImageView closeButton;
        /**
         * A single Runnable instance lets onDestroy cancel the pending post with removeCallbacks.
         */
        private final Runnable closeButtonRunnable = new CloseButtonRunnable();

        private AdPlacement placement;
        private RemoteConfigManager.AdConfig config;

        /**
         * Wall-clock time the countdown began; 0 means not started. It is saved across recreation
         * so the delay resumes instead of restarting.
         */
        private long closeCountdownStart;
        private boolean closeButtonVisible;
        /**
         * This makes dispatchEvents run once per display, even if the page finishes again or the
         * activity is recreated.
         */
        private boolean impressionCalled;

        private void setupWebView() {
            AdWebViewClient webViewClient = new AdWebViewClient();
            WebSettings webSettings = webView.getSettings();
            webSettings.setAppCacheEnabled(false);
            webSettings.setJavaScriptEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setWebViewClient(webViewClient);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        private void sendErrorBroadcast(int errorCode) {
            Intent intent = new Intent("biz.rennefen.ads_sdkaction.INTERSTITIAL_ERROR_OCCURRED");
            intent.putExtra("ERROR_CODE", errorCode);
            sendBroadcast(intent);
        }

        private void handleClick(String urlString) {
            AdsSdk.openUrl(this, urlString);
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLICKED"));
            // finish leads to onDestroy, which sends the closed broadcast, so a click reports
            // clicked and then closed.
            finish();
        }

        private void onImpression() {
            if (!impressionCalled) {
                AdsSdk.getInstance().dispatchEvents(placement);
                impressionCalled = true;
            }
            // This runs on every page finish; after the first, the stored start time makes it
            // resume the remaining delay.
            scheduleCloseButton();
        }

        // Starts the close button countdown, or resumes it after the activity was recreated
        private void scheduleCloseButton() {
            long elapsed = System.currentTimeMillis() - closeCountdownStart;
            // The configured delay is turned into milliseconds to match currentTimeMillis. With a
            // 5-second delay, recreation 2000 ms in posts 3000 ms, and 6000 ms in shows the button
            // at once.
            int maxDelay = (int) (config.getCloseButtonDelay() * 1000L);
            long delay;
            // When no countdown exists, elapsed is meaningless and ignored; the full delay starts
            // now.
            if (closeCountdownStart == 0L) {
                closeCountdownStart = System.currentTimeMillis();
                delay = maxDelay;
            } else if (elapsed >= maxDelay) {
                showCloseButton();
                return;
            } else {
                delay = maxDelay - elapsed;
            }
            AdsSdk.mainHandler.postDelayed(closeButtonRunnable, delay);
        }

        private void showCloseButton() {
            closeButton.setVisibility(View.VISIBLE);
            closeButtonVisible = true;
        }

        @Override
        public void onBackPressed() {
            // Back does nothing until the close button has appeared.
            if (closeButtonVisible) {
                finish();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_interstitial);

            placement = getIntent().getParcelableExtra("AD_PLACEMENT");
            // A missing placement sends error 3 and finishes; onDestroy then also broadcasts
            // closed.
            if (placement == null) {
                sendErrorBroadcast(3);
                finish();
            } else {
                isShowing = true;
                config = RemoteConfigManager.getInstance().getConfig();
                rootLayout = findViewById(R.id.root_layout);
                webView = findViewById(R.id.web_view);
                closeButton = findViewById(R.id.iv_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Restoring these keeps a rotated screen from counting a second impression or
                // restarting the close delay.
                if (savedInstanceState != null) {
                    impressionCalled = savedInstanceState.getBoolean("IS_IMPRESSION_CALLED", false);
                    closeCountdownStart = savedInstanceState.getLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP", 0L);
                }
                setupWebView();
                ViewTreeObserver observer = rootLayout.getViewTreeObserver();
                // Sizing waits for the first layout, so the web view reports its real width and
                // height.
                observer.addOnGlobalLayoutListener(this);
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Cancels a pending close-button reveal so it cannot touch a destroyed view.
            AdsSdk.mainHandler.removeCallbacks(closeButtonRunnable);
            // a configuration change recreates the screen: the ad is still shown
            if (!isChangingConfigurations()) {
                // Only a real finish reports closed; the outer receiver then unregisters and calls
                // onAdClosed.
                isShowing = false;
                sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.INTERSTITIAL_CLOSED"));
            }
        }

        @Override
        public void onGlobalLayout() {
            ViewTreeObserver observer = rootLayout.getViewTreeObserver();
            // The listener is removed so sizing and loading happen once; resizing the root would
            // otherwise trigger layout again and reload the ad.
            if (observer.isAlive()) {
                // The removal method was renamed in API 16; older devices need the old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
            }
            int viewWidth = webView.getWidth();
            int viewHeight = webView.getHeight();

            int adSizePercent = config.getAdSizePercent();
            // On a 1080x1920 view at 80%, the box is 864x1536.
            int adViewWidth = viewWidth * adSizePercent / 100;
            int adViewHeight = viewHeight * adSizePercent / 100;

            int adWidth = placement.getWidthPixels();
            int adHeight = placement.getHeightPixels();
            // A 320x480 ad gives scales 2.7 and 3.2; the smaller, 2.7, yields 864x1296, fitting
            // the box without distortion.
            float scale = Math.min((float) adViewWidth / adWidth, (float) adViewHeight / adHeight);

            int adShownWidth = Math.round(adWidth * scale);
            int adShownHeight = Math.round(adHeight * scale);

            ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
            layoutParams.width = adShownWidth;
            layoutParams.height = adShownHeight;
            rootLayout.setLayoutParams(layoutParams);
            // Markup is loaded only after resizing, with no base URL.
            webView.loadDataWithBaseURL(null, placement.getCode(), "text/html", "utf-8", null);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("IS_IMPRESSION_CALLED", impressionCalled);
            outState.putLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP", closeCountdownStart);
        }

        private final class AdWebViewClient extends WebViewClient {
            @Override
            public void onPageFinished(WebView view, String url) {
                onImpression();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any page load error ends the ad with code 3; onDestroy then also reports closed.
                sendErrorBroadcast(3);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation counts as a click: the URL opens outside the ad, and returning
                // true keeps the web view from loading it.
                handleClick(url);
                return true;
            }
        }

        private final class CloseButtonRunnable implements Runnable {
            @Override
            public void run() {
                showCloseButton();
            }
        }
    }
}
