// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBLogLevel.
package com.amazon.device.ads;

public enum DTBLogLevel {
    Off, Error, Warn, Info, Debug, All
}
