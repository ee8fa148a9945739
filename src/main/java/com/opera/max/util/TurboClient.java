package com.opera.max.util;

import com.opera.max.pass.PassManager;
import com.opera.max.web.ServerPushPinger;

/**
 * The data channels between the Max server and this client. The server pushes short messages on
 * them through the VPN connection: an HTTP ping request, or word that a channel's data changed.
 * The same ids name the dynamic channels the pass store fetches from the API server.
 */
public class TurboClient {

    public enum DCChannelId {
        HTTP_PING(1),
        TRAFFIC_ROUTING_RULES(2),
        PASSES(3);

        public final int value;

        DCChannelId(int value) {
            this.value = value;
        }

        public static DCChannelId fromValue(int value) {
            for (DCChannelId id : values()) {
                if (id.value == value) {
                    return id;
                }
            }
            return null;
        }
    }

    public static class DataChannel {
        public final DCChannelId id;

        public DataChannel(DCChannelId id) {
            this.id = id;
        }
    }

    public static class DataChannelMessage {
        public final DataChannel channel;
        public final byte[] payload;

        public DataChannelMessage(DataChannel channel, byte[] payload) {
            this.channel = channel;
            this.payload = payload;
        }
    }

    /**
     * A message pushed on a data channel: a ping request goes to ServerPushPinger; any other known
     * channel changed on the server, so the pass store fetches its channels again. Unknown channel
     * ids are ignored.
     */
    public static void onDataChannelMessage(int channelId, byte[] payload) {
        DCChannelId id = DCChannelId.fromValue(channelId);
        if (id == null) {
            Logger.warn("TurboClient", "Unknown data channel ", channelId);
        } else if (id == DCChannelId.HTTP_PING) {
            ServerPushPinger.sendPing(new DataChannelMessage(new DataChannel(id), payload));
        } else {
            PassManager passManager = PassManager.getInstance();
            if (passManager != null) {
                passManager.getUpdatePass().update();
            }
        }
    }
}
