// Stand-in for Google Mobile Ads SDK com.google.android.gms.ads.mediation.MediationAdRequest.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
