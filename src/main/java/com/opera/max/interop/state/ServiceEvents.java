package com.opera.max.interop.state;

/**
 * Events the app sends to the VPN service running in this process (interop off). The running
 * service registers itself through VpnServiceManager.setListener.
 */
public class ServiceEvents {
    public interface Listener {
        /**
         * The blocked package set changed: the service hands the new set to its packet engine.
         */
        void onEvent();

        /**
         * Writes the packet engine's diagnostics to the file at path.
         */
        void dumpDiagnostics(String path);
    }
}
