package com.qihoo.security.lib.appbox.data.d.c;

import java.util.List;

/**
 * Posted with the box menu: its placements (PlacementRequest), empty when none could be had.
 */
public class AdListEvent {
    public List groups;

    public AdListEvent(List groups) {
        this.groups = groups;
    }
}
