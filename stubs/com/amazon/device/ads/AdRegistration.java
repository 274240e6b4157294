// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.AdRegistration: registration is kept
// in memory; no server is contacted.
package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRegistration {
    private static AdRegistration instance;
    private static final Map<String, SlotGroup> slotGroups = new HashMap<>();
    private static String[] mraidVersions = new String[0];

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("App key must not be empty.");
        }
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    /**
     * Returns a fixed string here, whereas the real SDK reports the version of the library in use.
     */
    public static String getVersion() { return "aps-android-0.0.0"; }

    /**
     * Does nothing here, whereas the real SDK switches its logging.
     */
    public static void enableLogging(boolean enable, DTBLogLevel level) {}

    public static void setMRAIDPolicy(MRAIDPolicy policy) {}

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions == null ? new String[0] : versions.clone();
    }

    public static synchronized void addSlotGroup(SlotGroup group) {
        if (group != null) slotGroups.put(group.name, group);
    }

    public static synchronized SlotGroup getSlotGroup(String name) { return slotGroups.get(name); }

    public static class SlotGroup {
        final String name;
        private final List<DTBAdSize> slots = new ArrayList<>();

        public SlotGroup(String name) {
            this.name = name;
        }

        public void addSlot(DTBAdSize size) {
            if (size != null) slots.add(size);
        }

        public DTBAdSize getSizeBySlotType(DTBSlotType type) {
            for (DTBAdSize size : slots) {
                if (size.getWidth() == type.width && size.getHeight() == type.height) {
                    return size;
                }
            }
            return null;
        }
    }
}
