/*
 * Stand-in for the Facebook Audience Network SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
