// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBSlotType.
package com.amazon.device.ads;

public enum DTBSlotType {
    SLOT_320_50(320, 50),
    SLOT_300_250(300, 250),
    SLOT_728_90(728, 90);

    final int width;
    final int height;

    DTBSlotType(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
