package com.meldabex.adv.core.request;

import android.content.Context;
import android.text.TextUtils;

import com.meldabex.adv.core.realtime.RealTimeRequest;
import com.meldabex.adv.util.NetworkUtils;

/**
 * One ad source of a space: the network (source type, AdvEnv.ADV_SID_*), its placement id, the
 * networks it may be requested on ("wifi" or any) and, for real-time sources, the request to send.
 */
public class AdRequest {
    private String placementId;
    private int sourceType;
    private String net;
    public RealTimeRequest realTimeRequest;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Loaders keep one pending load and one cached ad per key; the placement id identifies the ad
     * unit, so it is the key.
     */
    public String getKey() {
        return placementId;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    /**
     * False without a placement id or a connected network; a "wifi" source also needs Wi-Fi
     * (network type 1).
     */
    public boolean canRequest(Context context, int from) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }
        int networkType = NetworkUtils.getNetworkType2(context);
        if (networkType == 0) {
            return false;
        }
        return !"wifi".equalsIgnoreCase(net) || networkType == 1;
    }
}
