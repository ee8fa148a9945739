/*
 * Feeds messages into TurboClient's HTTP ping data channel and checks that a local MaxApiServer
 * counts one ping request for each. One message carries a full URL and the other only host, port
 * and path. Each test gets a fresh server, stopped afterwards.
 */
package com.opera.max.web;

import com.opera.max.server.MaxApiServer;
import com.opera.max.util.TurboClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A ping pushed on the HTTP ping data channel is answered with a request to the address it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPushPingerTest {
    private MaxApiServer server;

    @Before
    public void setUp() throws IOException {
        server = new MaxApiServer("test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Frames the text as a two-byte big-endian length from writeShort, followed by the UTF-8
     * bytes; a 20-byte address gives the bytes 0 and 20, then the text.
     */
    private static byte[] lengthPrefixed(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] data = text.getBytes("UTF-8");
        out.writeShort(data.length);
        out.write(data);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Polls the server's counter every 20 ms for up to 10 seconds, because the ping is sent away
     * from the test thread.
     */
    private void awaitPings(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (server.getPings() < count) {
            if (System.currentTimeMillis() > end)
                fail("no ping");
            Thread.sleep(20);
        }
    }

    @Test
    public void pushedPingReachesItsAddress() throws Exception {
        TurboClient.onDataChannelMessage(TurboClient.DCChannelId.HTTP_PING.value,
                lengthPrefixed(server.getAddress() + "/ping"));
        // The first ping must arrive before the second message is sent, so the count of two below
        // comes from one request each.
        awaitPings(1);

        // An address without a scheme is taken as http.
        TurboClient.onDataChannelMessage(TurboClient.DCChannelId.HTTP_PING.value,
                lengthPrefixed("127.0.0.1:" + server.getPort() + "/ping"));
        awaitPings(2);
        assertEquals(2, server.getPings());
    }
}
