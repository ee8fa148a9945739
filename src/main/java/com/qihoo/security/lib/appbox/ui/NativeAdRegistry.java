/*
 * Keeps one shared registry, reached through InstanceHolder, that maps a caller's key to the
 * native ads whose views it registered for interaction, so those ads can be dropped together by
 * key.
 */
package com.qihoo.security.lib.appbox.ui;

import android.view.View;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;

public final class NativeAdRegistry {
  HashMap viewsByKey = new HashMap();

  NativeAdRegistry() {
  }

  public final void registerAd(Object key, NativeAd nativeAd, View container) {
    if (container == null) {
      return;
    }
    nativeAd.registerViewForInteraction(container);
    // An ad already listed under the key is not added twice, though registerViewForInteraction
    // still runs on the new container.
    if (viewsByKey.containsKey(key)) {
      ArrayList ads = (ArrayList) viewsByKey.get(key);
      if (!ads.contains(nativeAd)) {
        ads.add(nativeAd);
      }
    } else {
      ArrayList ads = new ArrayList();
      ads.add(nativeAd);
      viewsByKey.put(key, ads);
    }
  }

  /**
   * Forgets the ads registered under the key, so that a closed screen is not kept.
   */
  public final void unregisterAds(Object key) {
    viewsByKey.remove(key);
  }

  public static final class InstanceHolder {
    public static final NativeAdRegistry INSTANCE = new NativeAdRegistry();
  }
}
