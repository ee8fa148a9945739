/*
 * Handles HTTP_PING pushes whose payload carries a URL. A background task requests that URL with a
 * client id header plus optional debug headers and logs the status code. sendPing filters by
 * channel and non-null payload and runs HttpPingTask on the thread-pool executor, so several pings
 * can run at once.
 */
package com.opera.max.web;

import android.text.TextUtils;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerPushPinger {

    /**
     * Reads a two-byte big-endian unsigned length, as DataInputStream defines it, then exactly
     * that many bytes decoded as UTF-8. A payload shorter than its declared length throws
     * EOFException, and bytes after the string are ignored.
     */
    private static String readLengthPrefixedString(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);

            final int length = dis.readUnsignedShort();
            byte[] data = new byte[length];
            dis.readFully(data);

            String result;
            result = new String(data, "UTF-8");
            return result;

        } finally {
            IoUtils.closeQuietly(dis);
            IoUtils.closeQuietly(bais);
        }
    }

    private static URL buildPingUrl(TurboClient.DataChannelMessage push) throws IOException {
        String str = readLengthPrefixedString(push.payload);
        URL u;
        try {
            u = new URL(str);
        } catch (MalformedURLException e) {
            u = new URL("http://" + str);
        }

        return u;
    }

    private static class HttpPingTask extends android.os.AsyncTask<TurboClient.DataChannelMessage, Void, Boolean> {

        @Override
        protected Boolean doInBackground(TurboClient.DataChannelMessage... push) {
            // Starting at 1, the loop makes at most two attempts. Success or a malformed URL ends
            // it at once; any other exception uses up one retry.
            int retries = 1;
            boolean result = false;
            while (retries >= 0) {
                HttpURLConnection conn = null;
                try {
                    URL url = buildPingUrl(push[0]);
                    Logger.debug("ServerPushManager", "HTTP PING ", url, " retries left=", retries);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("X-Opera-Id", VpnConfig.getInstance().clientId);
                    IoUtils.disableConnectionReuse(conn);

                    // Both the name and the value must be non-empty for this header to be sent.
                    String name = StringUtils.nullIfEmpty(BoostSettings.getExistingInstance().debugPingMsisdnHeaderName.get());
                    String value = StringUtils.nullIfEmpty(BoostSettings.getExistingInstance().debugPingMsisdnHeaderValue.get());
                    if (name != null && value != null) {
                        conn.setRequestProperty(name, value);
                    }

                    String headers = BoostSettings.getExistingInstance().debugExtraHeaders.get();

                    if (!TextUtils.isEmpty(headers)) {
                        // Expects entries such as "Name: value|Other: value". Entries without a
                        // colon or with an empty name are skipped, and whitespace around names and
                        // values is trimmed.
                        for (String header : headers.split("\\|")) {
                            int colonPos = header.indexOf(':');
                            if (colonPos >= 0) {
                                String headerName = header.substring(0, colonPos).trim();
                                String headerValue = header.substring(colonPos+1).trim();
                                if (!headerName.isEmpty()) {
                                    conn.setRequestProperty(headerName, headerValue);
                                }
                            }
                        }
                    }

                    // getResponseCode is what actually performs the request, so all header setup
                    // must come before it.
                    Logger.debug("ServerPushManager", "HTTP PING done. Status code " + conn.getResponseCode());
                    result = true;
                    break;
                } catch (MalformedURLException e) {
                    Logger.error("ServerPushManager", "HTTP PING URL error ", e);
                    break;
                } catch (Exception e) {
                    Logger.error("ServerPushManager", "HTTP PING error ", e, " retries ", retries);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // retry if failed
                --retries;
            }

            return result;
        }
    }

    public static void sendPing(TurboClient.DataChannelMessage push) {
        if (push.channel.id == TurboClient.DCChannelId.HTTP_PING) {
            if (push.payload != null) {
                new HttpPingTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, push);
            }
        }
    }
}
