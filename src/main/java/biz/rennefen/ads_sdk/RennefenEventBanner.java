/*
 * Adapts a banner view to the Google Mobile Ads custom-event banner interface. requestBannerAd
 * creates the view and forwards its load, error, shown, click and close events to the mediation
 * listener. It then reads the siteId and hash from the JSON server parameter and starts a load.
 * Unparsable JSON instead fails the request with code 4. onDestroy detaches the view, and pause
 * and resume do nothing.
 */
package biz.rennefen.ads_sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RennefenEventBanner implements CustomEventBanner {
    /**
     * This is null until the first request, which is why onDestroy checks it.
     */
    private AdBannerView bannerView;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener,
            String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Bundle bundle) {
        bannerView = new AdBannerView(context);
        bannerView.setLoadOnlyIfShown(false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerView.setLayoutParams(layoutParams);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.logDebug(getClass().getSimpleName(), "load");
                // The view itself goes to mediation, which displays it once loading succeeds.
                listener.onAdLoaded(bannerView);
            }

            @Override
            public void onAdError(int err) {
                Logger.logDebug(getClass().getSimpleName(), "fail");
                // The banner's error code is passed through unchanged.
                listener.onAdFailedToLoad(err);
            }

            @Override
            public void onAdShown() {
                // The banner being shown is reported to mediation as the ad opening.
                listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            // optString returns an empty string for a missing key, so only malformed JSON reaches
            // the catch.
            bannerView.setSiteId(jsonObject.optString("siteId"));
            bannerView.setHash(jsonObject.optString("hash"));
            Logger.logDebug(getClass().getSimpleName(), jsonObject.optString("siteId"));
            bannerView.loadAd(new AdRequest.Builder().build());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "ServerString format error", e);
            listener.onAdFailedToLoad(4);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            // The detach callback is invoked directly to release the view when mediation destroys
            // the adapter.
            bannerView.onDetachedFromWindow();
        }
    }

    @Override
    public void onResume() {

    }
}
