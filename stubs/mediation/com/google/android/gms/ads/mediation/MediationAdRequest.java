// Stand-in for Google mobile ads' MediationAdRequest, which the mediation host hands in; compile-time only.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
