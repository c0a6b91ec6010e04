/*
 * Callback contract for an ad becoming ready, failing, being shown and closing.
 */
package app.ads.callbacks;

import app.ads.core.AdPayload;

public interface AdEventListener {
    void onAdReady(AdPayload data);
    void onAdFailed(String err);
    void onAdShown();
    void onAdClosed();
}
