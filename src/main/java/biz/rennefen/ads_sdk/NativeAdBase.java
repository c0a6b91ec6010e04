/*
 * Drives one native ad through load, show and close, and leaves the display itself to subclasses.
 * loadAd merges subclass request parameters into a NativeAdLoader. The loader's success callback
 * stores the loaded ad and hands it to bindAd, while its errors go straight to the listener.
 * show() requires isReady(), registers a broadcast receiver for the three subclass-named actions,
 * lets the subclass display the ad, then drops the stored ad, so each load serves one show. Site
 * id and hash must be set before loadAd, or the load is skipped.
 */
package biz.rennefen.ads_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

/**
 * Base class for native ads: loads ad data and shows it.
 */
abstract class NativeAdBase {
    private static String logTag = NativeAdBase.class.getSimpleName();
    private final NativeAdLoader loader;
    protected final Context context;
    /**
     * Set when the loader reports success and cleared by consumeAd in show(), so it is non-null
     * only between a load and the next show.
     */
    protected NativeAd ad;
    private AdRequest loadRequest;
    /**
     * Only stored and returned by isAutoShow; nothing in this class acts on it.
     */
    private boolean autoShow;
    private AdListener listener;
    /**
     * Non-null from show() until the closed broadcast arrives and unregisterReceiver runs.
     */
    private AdEventReceiver receiver;
    private boolean testMode;

    public NativeAdBase(Context context) {
        // Keeping the application context lets the loader and the receiver registration live
        // independently of the Activity or other context passed in.
        this.context = context.getApplicationContext();
        loader = new NativeAdLoader(this.context);
        loader.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                NativeAdBase.this.onAdLoaded();
            }

            @Override
            public void onAdError(int code) {
                NativeAdBase.this.notifyError(code);
            }
        });
    }

    private void registerReceiver() {
        receiver = new AdEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(this.getAdClickedAction());
        filter.addAction(this.getAdClosedAction());
        filter.addAction(this.getAdErrorAction());

        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The listener is not told here; notifyLoaded is there for subclasses to call when they
     * choose.
     */
    private void onAdLoaded() {
        clearLoadRequest();
        ad = loader.getLoadedAd();
        bindAd(ad);
    }

    protected abstract void bindAd(NativeAd ad);

    private void clearLoadRequest() {
        loadRequest = null;
    }

    /**
     * Clearing ad makes isReady() false, so a second show() without a new loadAd() is rejected.
     */
    private void consumeAd() {
        ad = null;
        onAdConsumed();
    }

    /**
     * Notifies about error which has been occured during ad loading and rendering.
     *
     * @param errorCode      One of {@link biz.rennefen.ads_sdk.AdsSdk} error codes.
     */
    protected void notifyError(int errorCode) {
        if (listener != null) {
            listener.onAdError(errorCode);
        }
    }

    /**
     * Notifies that the ad has been loaded and is ready to be shown.
     */
    protected void notifyLoaded() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * Sets listener which will be notified when ad will be shown, displayed, closed or any error occured.
     *
     * @param listener     The listener ad events notifications should be delivered to.
     */
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads data for the native ad.
     *
     * @param request request describing ad specifications.
     */
    public final void loadAd(AdRequest request) {
        Logger.logDebug(logTag, "loadAd()");

        // Without a site id or hash the call only logs; no error reaches the listener.
        if (!loader.isConfigured()) {
            Logger.logError(logTag, "Can't load native ad - native ad loader hasn't been setted up yet. " +
                    "Did you forget to set up site id or hash?");
            return;
        }

        this.loadRequest = request;
        Map<String, String> params = getRequestParams();
        // getRequestParams() must return a mutable map, since the test flag is added to it in
        // place.
        if (testMode) {
            params.put("test", "1");
        }
        loader.setAdditionalParams(params);
        loader.loadAd(this.loadRequest);
    }

    protected abstract Map<String, String> getRequestParams();

    public final void setSiteId(String siteId) {
        loader.setSiteId(siteId);
    }

    public final void setHash(String hash) {
        loader.setHash(hash);
    }

    public final boolean isReady() {
        return ad != null && isDataReady();
    }

    /**
     * Shows the loaded ad.
     */
    public final void show() {
        Logger.logDebug(logTag, "show()");

        // Both rejections below only log; the listener hears nothing.
        if (!isReady()) {
            Logger.logError(logTag, "Ad data hasn't been ready yet!");
            return;
        }

        if (isShowing()) { // banner is showing
            Logger.logError(logTag, "The ad is already showing. Please, wait for previous banner " +
                    "to be closed before showing new one.");
            return;
        }

        // The receiver is registered before onBeforeShow so that broadcasts sent while the
        // subclass displays the ad are caught. The ad is consumed afterwards so that onBeforeShow
        // can still read the ad field.
        registerReceiver();
        onBeforeShow();

        consumeAd();

        if (listener != null) {
            listener.onAdShown();
        }
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public boolean isAutoShow() {
        return this.autoShow;
    }

    protected abstract boolean isDataReady();

    /**
     * Called from show() to display the ad.
     */
    protected abstract void onBeforeShow();

    protected abstract boolean isShowing();

    /**
     * Called when the ad has been clicked.
     */
    protected void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    protected void onAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * Called when ad has been completely consumed.
     */
    protected abstract void onAdConsumed();

    protected abstract String getAdClickedAction();

    protected abstract String getAdClosedAction();

    protected abstract String getAdErrorAction();

    private final class AdEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NativeAdBase.this.getAdClickedAction())) {
                NativeAdBase.this.onAdClicked();
            } else if (intent.getAction().equals(NativeAdBase.this.getAdClosedAction())) {
                // Unregistering must come before onAdClosed: a listener that calls show() from
                // onAdClosed registers a fresh receiver, which the reverse order would immediately
                // unregister.
                NativeAdBase.this.unregisterReceiver();
                NativeAdBase.this.onAdClosed();
            } else if (intent.getAction().equals(NativeAdBase.this.getAdErrorAction())) {
                // A missing extra falls back to 3, the same code ResultTask.handleError uses for
                // unrecognised failures.
                int errorCode = intent.getIntExtra("ERROR_CODE", 3);

                NativeAdBase.this.notifyError(errorCode);
            }
        }
    }
}
