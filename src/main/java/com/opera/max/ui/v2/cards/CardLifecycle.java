/*
 * Callbacks a host drives on a card: create with host, resume, pause, destroy.
 */
package com.opera.max.ui.v2.cards;

public interface CardLifecycle {
    void onCreate(Object host);

    void onResume();

    void onPause();

    void onDestroy();
}
