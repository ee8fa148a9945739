/*
 * Robolectric tests of fetching an operator co-branding archive from a local MaxApiServer.
 * startServer builds a zip with one properties entry naming the operator and serves it at
 * /cobranding with an optional ETag. It then points AppConfig.MAX_SERVER at that server, so the
 * server started last is the one the manager fetches from. Each test inits the manager and
 * registers a listener that appends every update status to results, and update blocks until that
 * list grows. setUp and tearDown reset the CoBrandingManager singleton, and tearDown stops every
 * server a test started, including ones added by hand.
 */
package com.opera.max.pass;

import android.content.Context;

import com.opera.max.AppConfig;
import com.opera.max.OperatorInfo;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: the operator co-branding archive fetched from the Max server, and the channel hash rules. */
@RunWith(RobolectricTestRunner.class)
public class CoBrandingTest {
    /**
     * Every server a test starts, in start order, so tearDown can stop them all and tests can
     * reach one by index.
     */
    private final List<MaxApiServer> servers = new ArrayList<>();
    /**
     * Statuses from the update pass listener in arrival order; update waits on its size and the
     * tests read its last element.
     */
    private final List<ChannelUpdatePass.UpdateStatus> results = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset(CoBrandingManager.class);
    }

    @After
    public void tearDown() throws Exception {
        for (MaxApiServer server : servers) {
            server.stop();
        }
        // The next test's app starts without this co-branding.
        Singletons.reset(CoBrandingManager.class);
    }

    private MaxApiServer startServer(String id, String operatorName) throws Exception {
        return startServer(id, operatorName, null);
    }

    /**
     * The archive holds one entry named CoBrandingManager.PROPERTIES_ENTRY with a single UTF-8
     * line such as the name key, an equals sign and Alpha; the two-argument overload passes a null
     * etag.
     */
    private MaxApiServer startServer(String id, String operatorName, String etag) throws Exception {
        MaxApiServer server = new MaxApiServer(id);
        servers.add(server);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(CoBrandingManager.PROPERTIES_ENTRY));
        zip.write((OperatorInfo.KEY_NAME + "=" + operatorName + "\n").getBytes("UTF-8"));
        zip.closeEntry();
        // close writes the zip's central directory, so toByteArray after it returns a complete
        // archive.
        zip.close();
        server.putFile("/cobranding", bytes.toByteArray(), "application/zip", etag);
        // Moving this global sends later fetches to the new server, while earlier servers keep
        // running until tearDown.
        AppConfig.MAX_SERVER = server.getAddress();
        return server;
    }

    /**
     * The count is taken before the pass starts, and the wait ends once the listener adds at least
     * one more status, so the last element belongs to this call.
     */
    private void update(CoBrandingManager manager) throws Exception {
        final int before = results.size();
        manager.getUpdatePass().update();
        Await.until(() -> results.size() > before);
    }

    @Test
    public void operatorArchiveBecomesCurrentAndHashesHoldPerServer() throws Exception {
        MaxApiServer first = startServer("a", "Alpha");
        CoBrandingManager.init(context);
        CoBrandingManager manager = CoBrandingManager.getInstance(context);
        manager.getUpdatePass().addListener((status, e) -> results.add(status));
        // init starts a first fetch on its own, and the test waits for that fetch instead of
        // calling update.
        Await.until(() -> CoBrandingManager.getOperatorInfo(context).isCoBranded());
        assertEquals("Alpha", CoBrandingManager.getOperatorInfo(context).getName(null));

        // Asked again, the server sees the held hash and answers 304: nothing changes.
        update(manager);
        // The second fetch from server a, the first one made through update.
        assertEquals(ChannelUpdatePass.UpdateStatus.SUCCESS_UP_TO_DATE, results.get(results.size() - 1));
        assertEquals("Alpha", CoBrandingManager.getOperatorInfo(context).getName(null));

        // A hash held for server "a" means nothing to server "b": its archive is fetched whole.
        startServer("b", "Beta");
        update(manager);
        assertEquals(ChannelUpdatePass.UpdateStatus.SUCCESS_CHANGED, results.get(results.size() - 1));
        assertEquals("Beta", CoBrandingManager.getOperatorInfo(context).getName(null));
        // Server a saw two GETs, the fetch started by init and the up-to-date check, and server b
        // saw exactly one.
        assertEquals(2, first.getRequests().stream().filter("GET /cobranding"::equals).count());
        assertEquals(1, servers.get(1).getRequests().stream().filter("GET /cobranding"::equals).count());
    }

    @Test
    public void failedFetchKeepsTheOperator() throws Exception {
        startServer("a", "Alpha");
        CoBrandingManager.init(context);
        CoBrandingManager manager = CoBrandingManager.getInstance(context);
        manager.getUpdatePass().addListener((status, e) -> results.add(status));
        Await.until(() -> CoBrandingManager.getOperatorInfo(context).isCoBranded());

        // Same id as the first server, but no file is put on it, so its fetch fails.
        MaxApiServer empty = new MaxApiServer("a");
        servers.add(empty);
        AppConfig.MAX_SERVER = empty.getAddress();
        update(manager);
        // An ERROR status leaves the operator from the earlier fetch in place.
        assertEquals(ChannelUpdatePass.UpdateStatus.ERROR, results.get(results.size() - 1));
        assertEquals("Alpha", CoBrandingManager.getOperatorInfo(context).getName(null));
        // The request did reach the empty server, so the error comes from its answer and not from
        // a request that was never sent.
        assertTrue(empty.getRequests().contains("GET /cobranding"));
    }

    @Test
    public void hashWithWhitespaceIsRefused() throws Exception {
        // The quoted ETag value contains a space.
        startServer("a", "Alpha", "\"ab cd\"");
        CoBrandingManager.init(context);
        CoBrandingManager manager = CoBrandingManager.getInstance(context);
        manager.getUpdatePass().addListener((status, e) -> results.add(status));
        // There is no wait on isCoBranded here because no operator is expected; the wait is on the
        // listener alone.
        update(manager);
        assertEquals(ChannelUpdatePass.UpdateStatus.ERROR, results.get(results.size() - 1));
        // After the refused hash, no operator is stored at all.
        assertFalse(CoBrandingManager.getOperatorInfo(context).isCoBranded());
    }
}
