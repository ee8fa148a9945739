/*
 * Exposes an ad's name, URL, type, position, key and which types it accepts.
 */
package com.qihoo.security.lib.appbox.data.d;

public interface AdInfo {
    String getName();
    String getUrl();
    int getType();
    int getPosition();
    String getKey();
    boolean supportsType(int type);
}
