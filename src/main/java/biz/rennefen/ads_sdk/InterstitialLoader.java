package biz.rennefen.ads_sdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Loads one interstitial at a time. Epom is tried first when its site id is set, and native is the
 * fallback on error.
 */
public final class InterstitialLoader {
    private static String TAG = InterstitialLoader.class.getSimpleName();

    private static final int TYPE_EPOM = 0;
    private static final int TYPE_NATIVE = 1;

    private Context context;
    private AdListener listener;
    private AdRequest adRequest;
    private boolean testMode;

    private String nativeSiteId;
    private String epomSiteId;
    private String nativeHash;

    private InterstitialEpomAd epomAd;
    private InterstitialNativeAd nativeAd;
    /**
     * -1 means nothing is loading or loaded; show() then does nothing.
     */
    private int loadType = -1;

    private AdListener internalListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdError(int errorCode) {
            // An Epom failure is not reported to the listener; native is tried with the same
            // request instead. Only a native failure (or unknown type) resets all state and
            // reports the error.
            switch (loadType) {
                case TYPE_EPOM:
                    epomAd = null;
                    loadNative();
                    break;
                case TYPE_NATIVE:
                default:
                    nativeAd = null;
                    epomAd = null;
                    loadType = -1;
                    adRequest = null;
                    if (listener != null) {
                        listener.onAdError(errorCode);
                    }
                    break;
            }
        }

        @Override
        public void onAdShown() {
            // Clearing the request here is what lets the next loadAd() through.
            adRequest = null;
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    };


    public InterstitialLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    private void loadEpom() {
        loadType = TYPE_EPOM;
        epomAd = new InterstitialEpomAd(context);
        epomAd.setAdListener(internalListener);
        epomAd.setPlacementKey(epomSiteId);
        epomAd.setTestMode(testMode);
        epomAd.loadAd(adRequest);
    }

    private void loadNative() {
        loadType = TYPE_NATIVE;
        nativeAd = new InterstitialNativeAd(context);
        nativeAd.setListener(internalListener);
        nativeAd.setSiteId(nativeSiteId);
        nativeAd.setHash(nativeHash);
        nativeAd.setTestMode(testMode);
        nativeAd.loadAd(adRequest);
    }

    /**
     * Native site id and hash are required even when Epom is used, because native is the fallback.
     * While an ad is pending or loaded but not shown, further calls are rejected and only logged,
     * with no listener callback.
     */
    public void loadAd(AdRequest adRequest) {
        if (AdsSdk.getInstance() == null) {
            Logger.logError(TAG, "Can't make Ad Request. Did you forget to initialize RennefenSDK?");
        } else if (adRequest == null) {
            Logger.logError(TAG, "AdRequest can't be null!");
        } else if (this.adRequest != null) {
            Logger.logError(TAG, "You already have loaded ad, which you haven't displayed yet. Please, display it before requesting new ad!");
        } else if (TextUtils.isEmpty(nativeSiteId) || TextUtils.isEmpty(nativeHash)) {
            Logger.logError(TAG, "Can't load the ad. Did you forget to set up site id or hash?");
        } else {
            this.adRequest = adRequest;
            if (!TextUtils.isEmpty(epomSiteId)) {
                loadEpom();
            } else {
                loadNative();
            }
        }
    }

    /**
     * Shows the ad that has been loaded; once it is shown, the loader is free for the next loadAd().
     */
    public void show() {
        if (loadType == TYPE_EPOM) {
            epomAd.show();
        } else if (loadType == TYPE_NATIVE) {
            nativeAd.show();
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setEpomSiteId(String epomSiteId) {
        this.epomSiteId = epomSiteId;
    }

    public void setNativeSiteId(String nativeSiteId) {
        this.nativeSiteId = nativeSiteId;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setNativeHash(String nativeHash) {
        this.nativeHash = nativeHash;
    }
}
