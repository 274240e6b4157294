// Stand-in for Firebase Remote Config com.google.firebase.remoteconfig.FirebaseRemoteConfigValue.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    int getSource();

    String asString();

    boolean asBoolean();

    long asLong();

    double asDouble();
}
