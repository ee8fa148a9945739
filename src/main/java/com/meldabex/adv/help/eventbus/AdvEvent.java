package com.meldabex.adv.help.eventbus;

import com.meldabex.adv.help.AdvType;

import java.util.List;

/**
 * Posted when the spaces of a mid have been filled; advSpaces holds the filled AdvSpace copies.
 */
public class AdvEvent {
    public final AdvType advType;
    public final List advSpaces;

    public AdvEvent(AdvType advType, List advSpaces) {
        this.advType = advType;
        this.advSpaces = advSpaces;
    }
}
