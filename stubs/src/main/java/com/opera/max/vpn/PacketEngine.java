/*
 * Plain stand-in for the VPN's native packet engine (a device-level native library that cannot be
 * had here). It keeps the tunnel and the settings the VPN service hands it, forwards and counts no
 * packets, loads nothing from a network, and tells the service through the Callback it registers
 * when it has started and stopped, and of each server push or session cookie handed to it
 * (receiveDataChannelMessage, receiveSessionCookie).
 */
package com.opera.max.vpn;

import android.os.ParcelFileDescriptor;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class PacketEngine {
    public interface Callback {
        void onEngineStarted();

        void onEngineStopped(boolean engineRequested);

        void onDataChannelMessage(int channelId, byte[] payload);

        void onSessionCookie(String cookie);
    }

    private final Callback callback;
    private ParcelFileDescriptor tunnel;
    private URI server;
    private String clientId;
    private Set<Integer> blockedUids = new HashSet<Integer>();
    private boolean directModeMobile;
    private boolean directModeWifi;
    private boolean running;

    /**
     * Loads the engine library; the stand-in has nothing to load.
     */
    public static boolean load() {
        return true;
    }

    public PacketEngine(Callback callback) {
        this.callback = callback;
    }

    /**
     * tunnel is null when the firmware's own VPN carries the traffic.
     */
    public synchronized void start(ParcelFileDescriptor tunnel, URI server, String clientId) {
        if (running)
            return;
        this.tunnel = tunnel;
        this.server = server;
        this.clientId = clientId;
        running = true;
        callback.onEngineStarted();
    }

    public synchronized void stop() {
        if (!running)
            return;
        running = false;
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
            tunnel = null;
        }
        callback.onEngineStopped(false);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setBlockedUids(Set<Integer> uids) {
        blockedUids = new HashSet<Integer>(uids);
    }

    public synchronized void setDirectMode(boolean mobile, boolean wifi) {
        directModeMobile = mobile;
        directModeWifi = wifi;
    }

    /**
     * A server push on a data channel, as the engine receives it while connected.
     */
    public void receiveDataChannelMessage(int channelId, byte[] payload) {
        if (isRunning())
            callback.onDataChannelMessage(channelId, payload);
    }

    /**
     * The session cookie the server hands out, as the engine receives it while connected.
     */
    public void receiveSessionCookie(String cookie) {
        if (isRunning())
            callback.onSessionCookie(cookie);
    }

    public synchronized void dumpDiagnostics(String path) {
        try {
            FileWriter writer = new FileWriter(path);
            try {
                writer.write("running=" + running + "\nserver=" + server + "\nclient=" + clientId
                        + "\nblocked uids=" + blockedUids + "\ndirect mode mobile=" + directModeMobile
                        + "\ndirect mode wifi=" + directModeWifi + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
