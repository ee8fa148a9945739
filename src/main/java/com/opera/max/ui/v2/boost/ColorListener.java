/*
 * Callback that receives the primary and dark colors each time a boost button area's colors
 * change.
 */
package com.opera.max.ui.v2.boost;

public interface ColorListener {
    void onColorsChanged(int color, int darkColor);
}
