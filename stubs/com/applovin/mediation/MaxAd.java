// Stand-in for AppLovin MAX com.applovin.mediation.MaxAd (no ad is ever loaded, so none exists).
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();
}
