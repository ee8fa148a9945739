package com.opera.max;

/**
 * Settings fixed per build: debug headers for the push ping, a manufacturer the build is limited
 * to, a forced operator code, and the addresses of the servers the app talks to. The server
 * addresses are plain fields so that a test run can point them at servers on this machine.
 */
public class AppConfig {
    // Header name/value added to every push ping (empty in a release build: none added).
    public static final String DEBUG_PING_MSISDN_HEADER_NAME = "";
    public static final String DEBUG_PING_MSISDN_HEADER_VALUE = "";
    // Extra ping headers as "Name:Value|Name:Value" (empty: none).
    public static final String EXTRA_HEADERS = "";
    // When set, the app runs only on devices of this manufacturer.
    public static final String MANUFACTURER_RESTRICTION = "";
    // When set, used instead of the SIM's MCC+MNC.
    public static final String FORCED_MCC_MNC = "";

    // The app's own server (passes, logos, app stats, recommendations, client update, first connection).
    public static String MAX_SERVER = "https://max.example";
    // The stats endpoint.
    public static String STATS_SERVER = "https://stats.example";
    // The VPN (savings) server the packet engine connects to.
    public static String VPN_SERVER = "https://vpn.example";
}
