/*
 * Covers two flows under Robolectric. The first moves this installation's data to another package
 * through MigrationService and MigrationClient. The second is the client-update check: when the
 * server demands a newer version, it turns the VPN off and blocks data saving. The migration test
 * wires FileProvider, a fake installed package, ShutdownService and MigrationService by hand,
 * relays the service's replies into the client, then inspects the zip and the imported
 * configuration. The update tests run a local MaxApiServer whose address replaces
 * AppConfig.MAX_SERVER and start the check with a connectivity broadcast. setUp resets the shared
 * singletons, and tearDown restores the address and clears the forced-update state.
 */
package com.opera.max.web;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.v4.content.FileProvider;

import com.opera.max.AppConfig;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.VpnConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the data archive handed over by the migration service and imported by the migration
 * client; a 299 answer to the client update check blocks VPN and boost.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationAndUpdateTest {
    /**
     * Must match the provider's authority; the archive URI asserted below starts with it.
     */
    private static final String AUTHORITY = "com.opera.max.fileprovider";
    private Application app;
    private MaxApiServer server;
    private String savedServer;

    @Before
    public void setUp() throws Exception {
        // Reset first, so each test builds these managers against its own Application and
        // preferences.
        Singletons.reset(ConnectivityMonitor.class, VpnStateManager.class, DataSaverState.class, MigrationClient.class,
                MigrationChecker.class);
        app = RuntimeEnvironment.getApplication();
        // Saved because the update tests overwrite this static address, and tearDown puts it back.
        savedServer = AppConfig.MAX_SERVER;
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.MAX_SERVER = savedServer;
        if (server != null)
            server.stop();
        // Clears the forced-update state left by a demanding server answer, which would otherwise
        // keep the VPN unavailable in later tests.
        Singletons.clearForcedUpdate();
    }

    /**
     * Polls for up to 15 seconds, each round advancing the paused main looper by 50 ms so posted
     * and delayed messages run, and sleeping briefly so background threads make progress; fails
     * the test if the condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void archiveFromOldPackageIsImported() throws Exception {
        // FileProvider keeps the roots it found per authority for the whole process; another test's
        // data directory may be there. The provider is pointed at this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Method pathStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        pathStrategy.setAccessible(true);
        Field strategy = FileProvider.class.getDeclaredField("mStrategy");
        strategy.setAccessible(true);
        ContentProviderClient providerClient = app.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // Replaces the live provider's path strategy with one computed now for this Application,
        // so files under this test's cache directory map to content URIs.
        strategy.set(providerClient.getLocalContentProvider(), pathStrategy.invoke(null, app, AUTHORITY));
        providerClient.close();

        // The new package is installed under the caller's uid, so the service serves it.
        PackageInfo global = new PackageInfo();
        global.packageName = "com.opera.max.global";
        global.applicationInfo = new ApplicationInfo();
        global.applicationInfo.packageName = global.packageName;
        global.applicationInfo.uid = Process.myUid();
        shadowOf(app.getPackageManager()).installPackage(global);

        // Data of the old installation: the VPN client id and a cached pass.
        File props = new File(app.getFilesDir(), "boost.properties");
        // This id is the value later asserted as taken over by the import.
        write(props, "turbo.clientId=client-42\n");
        write(new File(app.getFilesDir(), "pass_cache/p1"), "pass");
        // And usage handed in just before the export, still held in memory.
        WebUsageTestSupport.add(TimeSpan.now() - 60000,
                WebUsageTestSupport.record(10131, CarrierTypes.CarrierType.CARRIER_CELLULAR, true, 0, 3000, 1000));

        // As on a device, unbinding does not report the service disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Registers this created instance's binder for bindService calls with this intent, so code
        // that binds to ShutdownService reaches a real service.
        ServiceController<ShutdownService> shutdown = Robolectric.buildService(ShutdownService.class).create();
        Intent shutdownIntent = new Intent(app, ShutdownService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(shutdownIntent,
                new ComponentName(app, ShutdownService.class), shutdown.get().onBind(shutdownIntent));
        ServiceController<MigrationService> migration = Robolectric.buildService(MigrationService.class).create();
        // Messenger over the service's binder; sends reach its handler directly.
        Messenger service = new Messenger(migration.get().onBind(new Intent()));

        MigrationClient client = MigrationClient.getInstance(app);
        final List<Boolean> results = new ArrayList<>();
        client.addListener(new MigrationClient.MigrationListener() {
            @Override
            public void onMigrationFinished(boolean success) {
                results.add(success);
            }
        });
        // What the client's bound connection sends: request 1, answers to its reply messenger.
        final List<Uri> archives = new ArrayList<>();
        // Stands in for the client's real connection: it records any Uri reply and forwards every
        // reply to the client's replyMessenger.
        Messenger watcher = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof Uri)
                    archives.add((Uri) msg.obj);
                try {
                    // A fresh Message is needed because the delivered one is still in use by the
                    // looper and can't be sent again.
                    Message forward = Message.obtain(null, msg.what, msg.arg1, msg.arg2, msg.obj);
                    client.replyMessenger.send(forward);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Message request = Message.obtain(null, 1);
        request.replyTo = watcher;
        service.send(request);

        // Waits for the client's listener to report; exactly one archive URI must have passed
        // through the relay.
        await(() -> !results.isEmpty());
        assertEquals(1, archives.size());
        assertTrue(results.get(0));
        assertEquals(MigrationClient.MigrationState.MIGRATION_FINISHED_OK, client.getState());
        // The old side stopped its VPN and wrote the held usage before archiving.
        assertEquals(VpnStateManager.State.DISABLED, VpnStateManager.getInstance(app).getState());

        // The archive holds the app's files and the properties under their import name.
        List<String> entries = new ArrayList<>();
        File archivedDb = new File(app.getCacheDir(), "archived.db");
        // The URI's cache/migration.zip path maps to the file read next from getCacheDir.
        assertEquals("content://com.opera.max.fileprovider/cache/migration.zip", archives.get(0).toString());
        try (InputStream in = new FileInputStream(new File(app.getCacheDir(), "migration.zip"));
             ZipInputStream zip = new ZipInputStream(in)) {
            // Files.copy reads the zip stream only to the end of the current entry, so only the
            // database entry's bytes land in archivedDb.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                // Entry names are matched exactly as written in the archive: database and app
                // files begin with a slash, while the properties entry does not.
                if (entry.getName().equals("/databases/boost.db"))
                    java.nio.file.Files.copy(zip, archivedDb.toPath());
            }
        }
        assertTrue(entries.toString(), entries.contains("/files/pass_cache/p1"));
        // The usage history is in the archived database.
        assertTrue(entries.toString(), archivedDb.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(archivedDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Exactly one row, the usage record added before the export.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "traffic"));
        db.close();
        // The properties file is archived under its .tmp import name, not as boost.properties.
        assertTrue(entries.toString(), entries.contains("files/boost.properties.tmp"));

        // Imported: the client id is taken over and the temporary file is gone.
        assertEquals("client-42", VpnConfig.getInstance().clientId);
        assertFalse(new File(app.getFilesDir(), "boost.properties.tmp").exists());
    }

    @Test
    public void callerOutsideNewPackageGetsNothing() throws Exception {
        // No package under this process's uid is installed in this test, so the service must
        // neither answer nor bind anything.
        ServiceController<MigrationService> migration = Robolectric.buildService(MigrationService.class).create();
        Messenger service = new Messenger(migration.get().onBind(new Intent()));
        final List<Message> replies = new ArrayList<>();
        Message request = Message.obtain(null, 1);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        service.send(request);
        // Advances two seconds of looper time, so any reply or bind would have happened by the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(replies.isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void updateStatus299BlocksVpnAndBoost() throws Exception {
        server = new MaxApiServer("test");
        // Set above the 1.0 that the request path asserted below carries, so the server answers
        // that an update is required.
        server.setMinimumClientVersion("2.0");
        AppConfig.MAX_SERVER = server.getAddress();

        // Fetched before the check, so their state can be polled while it runs.
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        DataSaverState dataSaver = DataSaverState.getInstance(app);
        // Precondition: the VPN is available before the update check.
        assertTrue(VpnStateManager.isVpnAvailable());

        // Created before the broadcast, so it sees the connectivity change that starts the check.
        ForceUpdateManager manager = new ForceUpdateManager(app);
        // A network change starts the check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> vpn.getState() == VpnStateManager.State.DISABLED);

        assertTrue(server.getRequests().contains("GET /clientupdate/1.0"));
        assertTrue(ForceUpdateManager.isForceUpdateRequired());
        assertFalse(VpnStateManager.isVpnAvailable());
        // Awaited on its own, because the data saver block may land after the VPN is already
        // disabled.
        await(dataSaver::isBlocked);
        assertTrue((dataSaver.getFlags() & DataSaverState.FLAG_BLOCKED) != 0);
        // The VPN can't be brought back while the update is outstanding.
        VpnStateManager.requestStart();
        assertEquals(VpnStateManager.State.DISABLED, vpn.getState());
        manager.release();
    }

    @Test
    public void currentVersionKeepsVpnAvailable() throws Exception {
        server = new MaxApiServer("test");
        // Equal to the version in the request path, so no update is forced.
        server.setMinimumClientVersion("1.0");
        AppConfig.MAX_SERVER = server.getAddress();

        ForceUpdateManager manager = new ForceUpdateManager(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.getRequests().contains("GET /clientupdate/1.0"));
        // After the request is seen, one more second of looper time lets the answer be handled
        // before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ForceUpdateManager.isForceUpdateRequired());
        assertTrue(VpnStateManager.isVpnAvailable());
        manager.release();
    }

    /**
     * Creates missing parent directories, so nested paths such as pass_cache/p1 can be written; an
     * existing file is overwritten.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
