package biz.rennefen.ads_sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Fetches a batch of native ads for one site id and hash, then hands out one at random per
 * getLoadedAd() call.
 */
public final class NativeAdLoader {
    private static String TAG = NativeAdLoader.class.getSimpleName();

    private Context context;
    private AdRequest adRequest;
    private Map<String, String> additionalParams;
    private List<NativeAd> loadedAds;
    private String siteId;
    private String hash;
    private AdListener listener;
    /**
     * Non-null exactly while a request is in flight; isLoading() relies on this.
     */
    private Future<?> loadTask;

    private ResultCallback<ArrayList<NativeAd>> callback = new ResultCallback<ArrayList<NativeAd>>() {
        @Override
        public void onResult(ArrayList<NativeAd> result) {
            Logger.logDebug(TAG, "onAdLoaded()");
            // Replaces any earlier batch, so ads from the previous load are no longer returned.
            loadedAds = result;
            loadTask = null;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Logger.logError(TAG, message);
            loadTask = null;
            onLoadError(errorCode);
        }
    };

    public NativeAdLoader(Context context) {
        this.context = context.getApplicationContext();
        // Default extra URL parameter type=0. setAdditionalParams replaces the whole map.
        additionalParams = new HashMap<>(1);
        additionalParams.put(
                "type",
                String.valueOf(0));
    }

    private void onLoadError(int errorCode) {
        if (listener != null) {
            listener.onAdError(errorCode);
        }
    }

    private void requestAds() {
        Logger.logDebug(TAG, "load()");
        loadTask = AdsSdk.getInstance()
                .submitAdRequest(callback, new PlacementAdRequest(
                        adRequest,
                        siteId,
                        hash,
                        additionalParams,
                        2));
    }


    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Every rejected call reports error code 4 to the listener before logging. Only the last
     * branch starts a request; a call made while loading is rejected, not queued.
     */
    public void loadAd(AdRequest adRequest) {
        Logger.logDebug(TAG, "loadAd()");
        if (AdsSdk.getInstance() == null) {
            onLoadError(4);
            Logger.logError(TAG, "Can't make Ad Request. Did you forget to initialize RennefenSDK?");
        } else if (adRequest == null) {
            onLoadError(4);
            Logger.logError(TAG, "AdRequest can't be null!");
        } else if (TextUtils.isEmpty(siteId)) {
            onLoadError(4);
            Logger.logError(TAG, "You have to set up Site Id before making ad requests!");
        } else if (TextUtils.isEmpty(hash)) {
            onLoadError(4);
            Logger.logError(TAG, "You have to set up unique Hash before making ad requests!");
        } else if (isLoading()) {
            onLoadError(4);
            Logger.logError(TAG, "You are already loading content!");
        } else {
            this.adRequest = adRequest;
            requestAds();
        }
    }

    public void setSiteId(String siteId) {
        Logger.logDebug(TAG, "setSiteId()");
        if (TextUtils.isEmpty(siteId)) {
            Logger.logError(TAG, "Site Id can't be empty or null!");
            // An empty value keeps the previous site id and still reports error 4.
            onLoadError(4);
        } else {
            this.siteId = siteId;
        }
    }

    /* package */ void setAdditionalParams(Map<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    /* package */ boolean isConfigured() {
        return !TextUtils.isEmpty(siteId) && !TextUtils.isEmpty(hash);
    }

    public void cancel() {
        // Clearing loadTask lets a new loadAd() start right away.
        AdsSdk.cancelFuture(loadTask);
        loadTask = null;
    }

    public void setHash(String hash) {
        Logger.logDebug(TAG, "setHash()");
        if (TextUtils.isEmpty(hash)) {
            Logger.logError(TAG, "Hash can't be empty or null!");
            // An empty value keeps the previous hash and still reports error 4.
            onLoadError(4);
        } else {
            this.hash = hash;
        }
    }

    public boolean isLoading() {
        return loadTask != null;
    }

    public boolean hasLoadedAds() {
        return loadedAds != null && !loadedAds.isEmpty();
    }

    public String getSiteId() {
        return siteId;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Returns null and reports error 4 when nothing is loaded. Returned ads stay in the list, so
     * the same ad can come back on later calls.
     */
    public NativeAd getLoadedAd() {
        Logger.logDebug(TAG, "getLoadedAd()");
        NativeAd ad;
        if (!hasLoadedAds()) {
            onLoadError(4);
            Logger.logError(TAG, "Native ad hasn't been loaded yet!");
            ad = null;
        } else {
            int loadedCount = loadedAds.size();
            // With one ad the random draw is skipped; otherwise each index from 0 to size-1 is
            // equally likely.
            if (loadedCount == 1) {
                ad = loadedAds.get(0);
            } else {
                int adNumber = new Random().nextInt(loadedCount);
                ad = loadedAds.get(adNumber);
            }
        }
        return ad;
    }

}
