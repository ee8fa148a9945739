package com.opera.max.util;

/**
 * The VPN side's view of the Max servers: the cluster the API server placed this client in (it
 * says so in the X-Max-Cluster header of its answers), and the host name the VPN proxy is asked
 * for, in the X-Opera-Host header, to reach a server host of that cluster.
 */
public class HttpClient {
    public static final String HEADER_CLUSTER = "X-Max-Cluster";

    public static class ClusterSetting {
        private volatile String value = "0";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static final ClusterSetting cluster = new ClusterSetting();

    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** The host with the cluster's label ("0": unchanged). */
    public String getXOperaHost(String host) {
        return HostAddress.parseWithDefaultPort(host, false).withLabel(cluster.getValue()).getHost();
    }
}
