package com.meldabex.adv.core.model;

import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad list of one mid as stored on disk: its spaces, when it was fetched and for how many
 * seconds it stays valid.
 */
public class AdvCacheEntry {
    private long maxAge;
    private long timestamp;
    private AdvType advType;
    private final List<AdvSpace> spaces = new ArrayList<>();

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AdvType getAdvType() {
        return advType;
    }

    public void setAdvType(AdvType advType) {
        this.advType = advType;
    }

    public List<AdvSpace> getSpaces() {
        return spaces;
    }
}
