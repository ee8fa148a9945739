package com.qihoo.security.lib.appbox.data.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement's groups (or, for the menu, its placements) with when they were fetched and for how
 * many seconds they stay fresh.
 */
public class PlacementConfig {
    public List groups = new ArrayList();
    public long updateTime;
    public long interval;
}
