package biz.rennefen.ads_sdk;

/**
 * Receives the events of an ad: override the ones you need.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    /**
     * The error codes listeners get are 0, 3, 4 or 5, as AdsSdk lists.
     */
    public void onAdError(int errorCode) {
    }

    public void onAdShown() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdDetached() {
    }
}
