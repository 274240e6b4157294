// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBFetchFactory.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class DTBFetchFactory {
    private static final DTBFetchFactory INSTANCE = new DTBFetchFactory();

    private final Map<String, DTBFetchManager> managers = new HashMap<>();

    private DTBFetchFactory() {}

    public static DTBFetchFactory getInstance() { return INSTANCE; }

    public synchronized DTBFetchManager createFetchManager(String name, DTBAdRequest request) {
        DTBFetchManager manager = new DTBFetchManager(request);
        managers.put(name, manager);
        return manager;
    }

    public synchronized void removeFetchManager(String name) {
        DTBFetchManager manager = managers.remove(name);
        if (manager != null) manager.stop();
    }
}
