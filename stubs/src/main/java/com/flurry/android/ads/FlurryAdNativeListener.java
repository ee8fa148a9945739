/*
 * Stand-in for the Flurry SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.flurry.android.ads;

public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative adNative);

    void onShowFullscreen(FlurryAdNative adNative);

    void onError(FlurryAdNative adNative, FlurryAdErrorType errorType, int errorCode);

    void onDisplay(FlurryAdNative adNative);

    void onClose(FlurryAdNative adNative);

    void onCollapsed(FlurryAdNative adNative);

    void onExpanded(FlurryAdNative adNative);
}
