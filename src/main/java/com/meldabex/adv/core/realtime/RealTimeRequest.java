package com.meldabex.adv.core.realtime;

import java.util.Map;

/**
 * The bid request a real-time source sends: "get" or post, url, body, headers and timeout in ms.
 */
public class RealTimeRequest {
    public String method;
    public String url;
    public String body;
    public Map<String, String> headers;
    public int timeout;
}
