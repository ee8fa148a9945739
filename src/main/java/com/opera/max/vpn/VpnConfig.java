package com.opera.max.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.opera.max.AppConfig;
import com.opera.max.BoostApplication;

import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The VPN client's configuration: the ids this install is known by on the server, the session
 * cookie the server handed out, the debug flag and the server to connect to. Kept in the VPN
 * config preferences; a new install creates its ids on first load.
 */
public class VpnConfig {
    private static final String PREFS_NAME = "com.opera.boost.vpn.config";
    private static final String KEY_ID = "id";
    private static final String KEY_CLIENT_ID = "client.id";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_DEBUG = "debug";

    private static VpnConfig instance;

    // This install's id, created once.
    public String id;
    // The id the VPN server knows this client by (an old install's id after migration).
    public String clientId;
    // The analytics user id: a one-way hash of the client id.
    public String userId;
    // The session cookie last handed out by the server, null until one was.
    public String cookie;
    public boolean debug;
    public final ConnectionInfo connectionInfo = new ConnectionInfo();

    /**
     * The server the VPN connects to.
     */
    public static class ConnectionInfo {
        public URI getServer() {
            return URI.create(AppConfig.VPN_SERVER);
        }
    }

    private VpnConfig() {
    }

    /**
     * Loads (or, on a new install, creates) the configuration at the application's start.
     */
    public static synchronized void init(Context context) {
        instance = load(context.getApplicationContext());
    }

    public static synchronized VpnConfig getInstance() {
        if (instance == null)
            instance = load(BoostApplication.getAppContext());
        return instance;
    }

    private static VpnConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        VpnConfig config = new VpnConfig();
        config.id = prefs.getString(KEY_ID, null);
        boolean created = config.id == null;
        if (created)
            config.id = UUID.randomUUID().toString();
        config.setClientId(prefs.getString(KEY_CLIENT_ID, config.id));
        config.cookie = prefs.getString(KEY_COOKIE, null);
        config.debug = prefs.getBoolean(KEY_DEBUG, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        instance = config;
        if (created)
            save(context);
        return config;
    }

    public static synchronized void save(Context context) {
        VpnConfig config = getInstance();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ID, config.id)
                .putString(KEY_CLIENT_ID, config.clientId)
                .putString(KEY_COOKIE, config.cookie)
                .putBoolean(KEY_DEBUG, config.debug)
                .apply();
    }

    /**
     * Returns true when the client id changed (the caller then saves).
     */
    public synchronized boolean updateClientId(String clientId) {
        if (clientId == null || clientId.isEmpty() || clientId.equals(this.clientId))
            return false;
        setClientId(clientId);
        return true;
    }

    /**
     * Returns true when the cookie changed (the caller then saves).
     */
    public synchronized boolean updateCookie(String cookie) {
        if (cookie == null ? this.cookie == null : cookie.equals(this.cookie))
            return false;
        this.cookie = cookie;
        return true;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
        this.userId = sha1(clientId);
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
