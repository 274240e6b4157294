// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBFetchManager: fetches never
// produce a bid, so peek() always answers null.
package com.amazon.device.ads;

public class DTBFetchManager {
    private final DTBAdRequest request;

    DTBFetchManager(DTBAdRequest request) {
        this.request = request;
    }

    public void start() {}

    public void stop() {}

    public DTBAdResponse peek() { return null; }

    public void dispense() {}
}
