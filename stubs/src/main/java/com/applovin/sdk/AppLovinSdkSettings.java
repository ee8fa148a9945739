/*
 * Stand-in for the AppLovin SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private String autoPreloadSizes;
    private String autoPreloadTypes;

    public void setAutoPreloadSizes(String sizes) {
        autoPreloadSizes = sizes;
    }

    public void setAutoPreloadTypes(String types) {
        autoPreloadTypes = types;
    }
}
