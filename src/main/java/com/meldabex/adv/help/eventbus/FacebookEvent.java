package com.meldabex.adv.help.eventbus;

import com.meldabex.adv.help.AdvType;

/**
 * Posted when a network native ad request for a placement ended, loaded or not.
 */
public class FacebookEvent {
    public final AdvType advType;
    public final String facebookId;

    public FacebookEvent(AdvType advType, String facebookId) {
        this.advType = advType;
        this.facebookId = facebookId;
    }
}
