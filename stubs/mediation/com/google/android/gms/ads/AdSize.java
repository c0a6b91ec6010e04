// Stand-in for Google mobile ads' AdSize, which the mediation host hands in; compile-time only.
package com.google.android.gms.ads;

public final class AdSize {
}
