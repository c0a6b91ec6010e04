/*
 * Callback contract for an ad finishing loading, delivering its payload and response, being
 * clicked and closing.
 */
package app.ads.callbacks;

import app.ads.core.AdPayload;
import app.ads.core.AdResponse;

public interface AdLoadListener {
    void onAdLoaded();
    void onAdDataReceived(AdPayload payload);
    void onAdResponse(AdResponse response);
    void onAdClicked();
    void onAdClosed();
}
