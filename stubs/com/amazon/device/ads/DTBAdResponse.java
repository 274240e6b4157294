// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBAdResponse (never produced: no bid
// is ever won).
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdResponse {
    DTBAdResponse() {}

    public String getMoPubKeywords() { return ""; }

    public Bundle getRenderingBundle(String group) { return new Bundle(); }
}
