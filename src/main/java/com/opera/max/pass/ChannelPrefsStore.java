package com.opera.max.pass;

import android.content.SharedPreferences;

import com.opera.max.util.ApiClient;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Saves each channel's text, hash and server in preferences, so the store survives restarts
 * and the next update sends the hash it holds.
 */
public class ChannelPrefsStore implements ChannelUpdatePass.ChannelStore {
    private final SharedPreferences prefs;
    private final Map<ChannelPass, String> pending = new HashMap<>();

    public ChannelPrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    static String key(ChannelPass pass, String what) {
        return pass.getName() + "." + what;
    }

    @Override
    public String getHash(ChannelPass channelPass) {
        return prefs.getString(key(channelPass, "hash"), null);
    }

    /** Keeps the channel text just loaded, for saveState to store; returns it as it is. */
    @Override
    public synchronized String getSavedHash(ChannelPass pass, String json) {
        pending.put(pass, json);
        return json;
    }

    /** A load counts only with its text, a hash and the server it came from. */
    @Override
    public boolean checkState(ChannelPass pass, String json, String hash, ApiClient.ServerInfo serverInfo) {
        return json != null && !StringUtils.isBlank(hash) && serverInfo != null;
    }

    @Override
    public synchronized void saveState(ChannelPass pass, Object state, String hash, ApiClient.ServerInfo serverInfo) {
        String json = pending.remove(pass);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(key(pass, "hash"), hash)
                .putString(key(pass, "server"), serverInfo.getServerId());
        if (json != null) {
            editor.putString(key(pass, "data"), json);
        }
        editor.apply();
        pass.apply(state, hash, serverInfo, true);
    }

    @Override
    public synchronized void clearAll() {
        pending.clear();
        prefs.edit().clear().apply();
    }

    @Override
    public void notifyChanged(Set<ChannelPass> set) {
        for (ChannelPass pass : set) {
            Logger.debug("ChannelStore", "Channel changed: ", pass.getName());
        }
    }

    /** Data the server sent without a hash keeps the hash already held for the channel. */
    @Override
    public String resolveHash(ChannelPass pass, String oldHash) {
        return getHash(pass);
    }

    @Override
    public ApiClient.ServerInfo getServerInfo(ChannelPass pass) {
        String serverId = prefs.getString(key(pass, "server"), null);
        return serverId != null ? new ApiClient.ServerInfo(serverId) : null;
    }
}
