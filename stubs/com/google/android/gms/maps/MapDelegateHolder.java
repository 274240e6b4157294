package com.google.android.gms.maps;

/**
 * Stand-in for the maps SDK's internal holder of a map delegate, which MapReadyBridge takes in its
 * constructor and never reads; it is no public class of play-services-maps 18.0.2.
 */
class MapDelegateHolder {
}
