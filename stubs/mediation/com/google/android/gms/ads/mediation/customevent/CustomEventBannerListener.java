// Stand-in for Google mobile ads' banner listener, which the mediation host hands in; compile-time only.
// a(): the ad was clicked, b(): the ad was shown, c(): the ad was closed.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void a();

    void b();

    void c();
}
