// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBFetchManager: fetches never
// produce a bid, so peek() always answers null.
package com.amazon.device.ads;

public class DTBFetchManager {
    private final DTBAdRequest request;
    private boolean started;

    DTBFetchManager(DTBAdRequest request) {
        this.request = request;
    }

    public void start() { started = true; }

    public void stop() { started = false; }

    public boolean isStarted() { return started; }

    public DTBAdResponse peek() { return null; }

    public void dispense() {}
}
