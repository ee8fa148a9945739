/*
 * Holds a host and port, plus the host as first given, so that labeled variants of that host can
 * be derived later. Addresses come from create or from parse, which splits text at its first
 * colon. withLabel and resolve always start from the original host, so repeated labeling never
 * stacks labels. resolve first asks the PassManager host map and falls back to the "-1" label.
 */
package com.opera.max.util;

import com.opera.max.pass.PassManager;

public class HostAddress {
    private final String originalHost;
    private final String host;
    private final int port;

    public static boolean isValidPort(int port) {
        return port > 0 && port < 65536;
    }

    /**
     * With requirePort, a null or empty host or a port outside 1..65535 throws. Without it, a null
     * or empty host becomes "" with port -1, and a non-empty host keeps whatever port was given.
     */
    public static HostAddress create(String host, int port, boolean requirePort) {
        if (requirePort) {
            if (host == null || host.isEmpty() || !isValidPort(port))
                throw new IllegalArgumentException();
        } else if (StringUtils.isNullOrEmpty(host)) {
            host = "";
            port = -1;
        }
        return new HostAddress(host, host, port);
    }

    /**
     * "srv:8080" gives host "srv" and port 8080, and "srv" alone gets defaultPort. "srv:" or
     * "srv:x" fails to parse, so it falls back to defaultPort unless a port is required, in which
     * case the NumberFormatException is rethrown.
     */
    public static HostAddress parse(String s, int defaultPort, boolean requirePort) {
        int pos = s.indexOf(":");
        if (pos >= 0) {
            int port;
            try {
                port = Integer.parseInt(s.substring(pos + 1, s.length()));
            } catch (NumberFormatException e) {
                if (requirePort)
                    throw e;
                else
                    port = defaultPort;
            }
            return create(s.substring(0, pos), port, requirePort);
        } else {
            return create(s, defaultPort, requirePort);
        }
    }

    public static HostAddress parseWithDefaultPort(String s, boolean requirePort) {
        return parse(s, 443, requirePort);
    }

    private HostAddress(String originalHost, String host, int port) {
        this.originalHost = originalHost;
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getHostPort() {
        return host + ":" + Integer.toString(port);
    }

    /**
     * Compares the possibly labeled host and the port; the original host is not compared.
     */
    public boolean matches(HostAddress other) {
        return other != null && StringUtils.areEqual(host, other.host) && port == other.port;
    }

    // Inserts "-label" after the first part of the original host; null or "0" keeps it unchanged
    public HostAddress withLabel(String label) {
        // Example: original "srv.lan" gives end 3, so label "2" yields "srv-2.lan"; "srv:80"
        // yields "srv-2:80".
        if (label != null && !label.equals("0")) {
            int end = findHostEnd(originalHost);
            String newHost = originalHost.substring(0, end) + "-" + label + originalHost.substring(end);
            return new HostAddress(originalHost, newHost, port);
        } else {
            return new HostAddress(originalHost, originalHost, port);
        }
    }

    public HostAddress withDefaultLabel() {
        return withLabel("1");
    }

    /**
     * Returns the index of the first dot, else of the first colon, else the length, so the result
     * is always a valid substring end.
     */
    public static int findHostEnd(String host) {
        int pos = host.indexOf('.');
        if (pos < 0) {
            pos = host.indexOf(':');
            if (pos < 0) {
                pos = host.length();
            }
        }
        return pos;
    }

    /**
     * A null PassManager instance, or no mapping for the original host, gives the default label
     * "1".
     */
    public HostAddress resolve() {
        HostAddress resolved = null;
        PassManager passMan = PassManager.getInstance();
        if (passMan != null) {
            resolved = passMan.getHostMap().lookup(originalHost);
        }
        if (resolved == null) {
            resolved = withDefaultLabel();
        }
        return resolved;
    }
}
