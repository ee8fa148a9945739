/*
 * A bound service that, for a caller whose uid belongs to a PackageFilters.globalPackages app,
 * stops another process of this package, zips its database, files and preferences, and hands back
 * a FileProvider Uri. Control runs from the Messenger returned by onBind into IncomingHandler,
 * which stamps the caller's uid, then to handleClientMessage. That method checks the uid, keeps
 * replyTo and starts MigrationShutdownClient. On a successful onResult the main process is killed
 * and a MigrationZipTask runs; its onPostExecute grants read access and replies. allowedUids is
 * filled only in onCreate, so a global package installed later is refused until the service is
 * created again.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;

import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MigrationService extends Service implements MigrationShutdownClient.ShutdownResultListener {

    /**
     * Uids of global packages installed when the service was created; only these may trigger a
     * migration.
     */
    private final Set<Integer> allowedUids = new HashSet<>();

    private Messenger serviceMessenger;
    /**
     * Only the latest requester's replyTo is kept; a newer request replaces it, so an earlier
     * client gets no reply.
     */
    private Messenger clientMessenger;

    private MigrationShutdownClient taskScheduler;
    private MigrationZipTask migrationTask;

    private static class IncomingHandler extends Handler {
        /**
         * A weak reference lets queued messages outlive a destroyed service without keeping it
         * alive; such messages are then dropped.
         */
        private final WeakReference<MigrationService> serviceRef;

        public IncomingHandler(MigrationService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Messenger delivers remote messages by calling into this handler on the incoming
            // binder thread, where getCallingUid still names the remote caller; by handleMessage
            // it would not. Any arg2 the client set is overwritten, so it cannot pose as another
            // uid.
            msg.arg2 = Binder.getCallingUid(); // record the calling client's uid
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            MigrationService service = serviceRef.get();
            if (service != null) {
                service.handleClientMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        serviceMessenger = new Messenger(new IncomingHandler(this));
        // This service is passed as the ShutdownResultListener, so onResult receives the outcome
        // of startShutdown.
        taskScheduler = new MigrationShutdownClient(this, this, 100L);

        PackageManager pm = getPackageManager();
        // A global package that is not installed throws NameNotFoundException and is skipped, so
        // allowedUids may end up empty and refuse every caller.
        for (String pkg : PackageFilters.globalPackages) {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                if (appInfo != null) {
                    allowedUids.add(appInfo.uid);
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // OK
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending work so no zip result or shutdown callback comes after destroy.
        if (migrationTask != null) {
            migrationTask.cancel(true);
        }
        if (taskScheduler != null) {
            taskScheduler.cancelShutdown();
        }
    }

    public void handleClientMessage(Message msg) {
        int callingUid = msg.arg2;

        // The uid comes from arg2 as set in sendMessageAtTime; a caller outside the set gets only
        // a log entry and no reply.
        if (!allowedUids.contains(callingUid)) {
            Logger.error("MigrationService", "Unauthorized access: UID=" + Integer.toString(callingUid));
            return;
        }

        switch (msg.what) {
            // A request with no replyTo, or with any other what value, is ignored and starts
            // nothing.
            case 1: // migration request
                clientMessenger = msg.replyTo;
                if (clientMessenger != null) {
                    taskScheduler.startShutdown();
                }
                break;
        }
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // The main process is killed before the zip is built; a task still running from an
            // earlier request is cancelled and replaced.
            killMainProcess(this);

            if (migrationTask != null) {
                migrationTask.cancel(true);
            }
            migrationTask = new MigrationZipTask(this);
            migrationTask.execute();
        } else {
            Logger.error("MigrationService", "Services shutdown failed");
            // A null Uri makes sendResult reply with arg1 set to -1.
            sendResult(null); // deny
        }
    }

    private void sendZipFile(File file) {
        Uri mediaUri = null;
        if (file != null) {
            Context appContext = getApplicationContext();
            // The authority is this package name plus ".fileprovider"; FileProvider throws
            // IllegalArgumentException if no provider with that authority covers the cache file.
            mediaUri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".fileprovider", file);
            // Read access is granted to every global package, whether or not it is installed.
            for (String pkg : PackageFilters.globalPackages) {
                appContext.grantUriPermission(pkg, mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        sendResult(mediaUri);
    }

    private void sendResult(Uri mediaUri) {
        if (clientMessenger != null) {
            Message msg;
            if (mediaUri != null) {
                // Reply code is what=1; arg1 is 0 with the Uri in obj on success, or -1 with no
                // obj on failure.
                msg = Message.obtain(null, 1, 0, 0, mediaUri);
            } else {
                msg = Message.obtain(null, 1, -1, 0);
            }

            try {
                clientMessenger.send(msg);
            } catch (RemoteException re) {
                Logger.error("MigrationService", "Migration client has died");
            }
        }
    }


    /**
     * Reads and zips files in doInBackground off the main thread; onPostExecute runs on the main
     * thread and sends the reply.
     */
    private class MigrationZipTask extends AsyncTask<Void, Void, File> {

        private final Context appContext;

        public MigrationZipTask(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        protected File doInBackground(Void... params) {
            return buildMigrationZip(params);
        }

        protected File buildMigrationZip(Void... params) {
            return createZip(appContext);
        }

        @Override
        protected void onPostExecute(File file) {
            deliverZip(file);
        }

        protected void deliverZip(File file) {
            sendZipFile(file);
        }

        private File createZip(Context context) {
            // Always the same cache file, overwritten by each run.
            File zipFile = new File(context.getCacheDir(), "migration.zip");

            List<ZipItem> zipItems = new ArrayList<>();

            // All entries are named by cutting this data directory prefix off their path, so items
            // must lie under it to be kept by writeZip.
            String appDir = context.getApplicationInfo().dataDir;

            String dbPath = context.getDatabasePath("boost.db").getAbsolutePath();
            zipItems.add(new ZipItem(dbPath));

            File filesDir = context.getFilesDir();
            String filesPath = filesDir.getPath();

            // Adds only plain top-level files of the files directory, leaving out gaClientId and
            // boost.properties, which is added below under another name.
            collectFiles(zipItems, filesPath, false, Arrays.asList(new String[] {
                    filesPath + "/gaClientId",
                    filesPath + "/boost.properties"
            }));

            collectFiles(zipItems, filesPath + "/pass_cache", false, null);
            collectFiles(zipItems, filesPath + "/pass_icons", false, null);
            // Only cobranding is collected recursively; the other directories contribute only
            // their direct files.
            collectFiles(zipItems, filesPath + "/cobranding", true, null);

            // Every shared preferences file except preinstall.discovery.xml is included.
            collectFiles(zipItems, appDir + "/shared_prefs", false, Arrays.asList(new String[] {
                    appDir + "/shared_prefs/preinstall.discovery.xml"

            }));

            File props = new File(filesDir, "boost.properties");
            if (props.exists()) {
                // Given an explicit entry name such as files/boost.properties.tmp, which, unlike
                // derived names, has no leading slash.
                zipItems.add(new ZipItem(props.getAbsolutePath(), filesDir.getName() + "/boost.properties.tmp"));
            }

            File retFile;
            try {
                writeZip(zipItems, zipFile, appDir);
                // A cancelled run returns null even though writeZip returned normally.
                retFile = isCancelled() ? null : zipFile;
            } catch (IOException ioe) {
                retFile = null;
                zipFile.delete();
                Logger.error("MigrationService", "Create zip file exception: " + ioe.toString());
            }

            return retFile;
        }

        /**
         * Appends matching files to zipItems; exclusions compare absolute paths exactly, and a
         * missing directory makes listFiles return null, so nothing is added.
         */
        private void collectFiles(final List<ZipItem> zipItems, String path, final boolean recursive, final List<String> exclude) {
            File dir = new File(path);
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // With recursive false, subdirectories are filtered out here; with recursive
                    // true they pass and are descended into below.
                    return (exclude == null || !exclude.contains(file.getAbsolutePath())) && (recursive || !file.isDirectory());
                }
            });

            if (files != null) {
                for (File file : files) {
                    if (recursive && file.isDirectory()) {
                        collectFiles(zipItems, file.getAbsolutePath(), recursive, exclude);
                    } else {
                        zipItems.add(new ZipItem(file.getAbsolutePath()));
                    }
                }
            }
        }

        private void writeZip(List<ZipItem> zipItems, File outFile, String rootPath) throws IOException {
            FileOutputStream fout = new FileOutputStream(outFile);
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fout));
            byte[] buffer = new byte[2048];
            try {
                for (ZipItem item : zipItems) {
                    String itemPath = item.path;

                    // Items outside rootPath are skipped, even those with an explicit entry name,
                    // since a derived name needs rootPath as prefix.
                    if (!itemPath.startsWith(rootPath)) {
                        continue;
                    }

                    File itemFile = new File(itemPath);

                    // Files that vanished since collection, such as an absent boost.db, are
                    // skipped rather than failing the zip.
                    if (!itemFile.exists()) {
                        continue;
                    }

                    String entryName;
                    if (item.entryName != null) {
                        entryName = item.entryName;
                    } else {
                        // Keeps the leading separator, so a database at appDir/databases/boost.db
                        // becomes entry /databases/boost.db.
                        entryName = itemPath.substring(rootPath.length());
                    }

                    BufferedInputStream origin = new BufferedInputStream(new FileInputStream(itemFile), 2048);
                    try {
                        zip.putNextEntry(new ZipEntry(entryName));
                        int count;
                        while ((count = origin.read(buffer, 0, 2048)) != -1) {
                            zip.write(buffer, 0, count);
                            // Cancellation is checked after each 2048-byte chunk; returning here
                            // leaves the entry open and the finally block closes the stream.
                            if (isCancelled()) {
                                return;
                            }
                        }
                        zip.closeEntry();
                    } finally {
                        IoUtils.closeQuietly(origin);
                    }
                }
                // Closing here lets a failure writing the central directory surface as
                // IOException; the later closeQuietly then does nothing further.
                zip.close();
            } finally {
                IoUtils.closeQuietly(zip);
            }
        }

        private class ZipItem {
            public final String path;
            public final String entryName;

            public ZipItem(String path, String entryName) {
                this.path = path;
                this.entryName = entryName;
            }

            public ZipItem(String path) {
                this.path = path;
                this.entryName = null;
            }
        }
    }

    private static void killMainProcess(Context context) {
        int pid = findMainProcessPid(context);
        if (pid != -1) {
            Process.killProcess(pid);
        } else {
            Logger.error("MigrationService", "Can't get main process id");
        }
    }

    /**
     * Returns the pid of the first running process, other than this one, whose package list holds
     * this package, or -1 if none is found or the list can't be read.
     */
    private static int findMainProcessPid(Context context) {
        List<ActivityManager.RunningAppProcessInfo> plist = null;
        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses may return null, and any Throwable from the lookup is
            // swallowed, both ending in -1.
            plist = am.getRunningAppProcesses();
        } catch (Throwable t) {
        }

        if (plist != null) {
            String pkgName = context.getPackageName();
            int myPid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo pi: plist) {
                // The current pid is skipped so the service never kills its own process.
                if (pi.pid != myPid) {
                    for (String pkg : pi.pkgList) {
                        if (pkg.equals(pkgName)) {
                            return pi.pid;
                        }
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

}
