// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBAdSize.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;

    /**
     * The slotUUID is dropped here, whereas the SDK keeps it.
     */
    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
