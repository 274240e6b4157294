// Stand-in for Google Mobile Ads SDK com.google.android.gms.ads.ResponseInfo (no ad response ever arrives).
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String adapterClassName;

    ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() { return adapterClassName; }
}
