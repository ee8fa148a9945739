package com.meldabex.adv.core.net;

public class UserAgentHelper {
    /**
     * The platform's HTTP user agent, so real-time bids look like the device's own requests.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
