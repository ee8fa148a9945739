package com.qihoo.security.lib.appbox.ui;

public final class ClickGuard {
  private static long lastClickTime;

  // True when called again within 800 ms of the last accepted click.
  public static synchronized boolean isRapidClick() {
    boolean rapid = false;
    long currentTime = System.currentTimeMillis();
    // A clock that moved backwards gives delta <= 0. That call is accepted and resets the
    // timestamp.
    long delta = currentTime - lastClickTime;
    if (delta > 0 && delta < 800L) {
      rapid = true;
    } else {
      lastClickTime = currentTime;
    }
    return rapid;
  }
}
