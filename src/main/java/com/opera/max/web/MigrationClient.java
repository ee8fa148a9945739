/*
 * Migrates data from an older installed package. It binds to that package's migration service,
 * asks it for an archive, extracts the archive into this app's data directory and imports a VPN
 * client id from it. start sets the state to in progress and binds; onServiceConnected sends
 * request message 1 with replyMessenger and starts a 60-second timeout. ReplyHandler cancels the
 * timeout and, given a Uri, launches UnzipTask. The outcomes end in finish or finishWithNotify,
 * which unbind, cancel the timeout, persist the result state and, for finish, notify listeners
 * through MigrationListenerHub.
 */
package com.opera.max.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.TargetedMessage;
import com.opera.max.vpn.VpnConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MigrationClient {
    private static final String TAG = "MigrationClient";

    /**
     * Persisted by ordinal under STATE_PREF, so reordering or removing constants changes how saved
     * states are read back.
     */
    public enum MigrationState {
        MIGRATION_NOT_STARTED,
        MIGRATION_IN_PROGRESS,
        MIGRATION_FINISHED_OK,
        MIGRATION_FINISHED_FAIL,
        MIGRATION_DONE,
        ;

        /**
         * MIGRATION_DONE also counts as finished; within this class it is set only through
         * markDone.
         */
        public boolean isFinished() {
            return this == MIGRATION_FINISHED_OK || this == MIGRATION_FINISHED_FAIL || this == MIGRATION_DONE;
        }
    }

    public interface MigrationListener {
        public void onMigrationFinished(boolean success);
    }

    private static final String PROPERTIES_PREFS_NAME = "com.opera.max.migration";
    private static final String STATE_PREF = "state";
    /**
     * Milliseconds the client waits for the service's reply after a request is sent.
     */
    private static final int TIMEOUT = 60000;

    private static MigrationClient instance;

    private final Context context;
    private final MigrationListenerHub listeners;
    private final Handler handler;
    /**
     * Carries the service's replies into ReplyHandler, which runs on the looper of the thread that
     * constructed the client.
     */
    final Messenger replyMessenger;
    private final SharedPreferences prefs;
    private final MigrationChecker checker;

    private Messenger serviceMessenger;
    private UnzipTask unzipTask;
    private boolean bound;
    private MigrationState state = MigrationState.MIGRATION_NOT_STARTED;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "Connected to migration service");
            serviceMessenger = new Messenger(service);
            sendMigrationRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect is treated as a failed migration, and listeners are notified.
            Logger.error(TAG, "Unexpectly disconnected from migration service");
            serviceMessenger = null;
            finish(false);
        }
    };


    /**
     * Must run on a thread with a Looper, because the timeout Handler and ReplyHandler are both
     * created here on the calling thread's looper. The application context is kept because the
     * singleton outlives its callers.
     */
    private MigrationClient(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler();
        this.listeners = new MigrationListenerHub();
        this.replyMessenger = new Messenger(new ReplyHandler(this));
        this.prefs = this.context.getSharedPreferences(PROPERTIES_PREFS_NAME, 0);
        this.checker = MigrationChecker.getInstance(context);
        // Restores the last persisted state, or MIGRATION_NOT_STARTED when nothing is saved; a
        // saved MIGRATION_IN_PROGRESS is restored unchanged.
        int stateOrdinal = this.prefs.getInt(STATE_PREF, MigrationState.MIGRATION_NOT_STARTED.ordinal());
        this.state = MigrationState.values()[stateOrdinal];
    }

    public static synchronized MigrationClient getInstance(Context context) {
        if (instance == null)
            instance = new MigrationClient(context);
        return instance;
    }

    public void addListener(MigrationListener callback) {
        this.listeners.addListener(callback);
    }

    public void removeListener(MigrationListener callback) {
        this.listeners.remove(callback);
    }

    /**
     * Once markDone has been called, this stays false whatever the checker reports.
     */
    public boolean needsMigration() {
        return state != MigrationState.MIGRATION_DONE && this.checker.isMigrationPending();
    }

    public MigrationState getState() {
        return state;
    }

    /**
     * Returns whether the request is under way, not whether migration succeeded; the result
     * arrives later through listeners. When already bound, it resends the request; if the service
     * is still connecting, that call returns true and onServiceConnected sends the request.
     */
    public boolean start() {
        boolean result = false;
        setState(MigrationState.MIGRATION_IN_PROGRESS);
        if (!bound) {
            try {
                // bindService already calls finish(false) on its own failures; this catch covers
                // exceptions thrown by the bind call itself.
                result = bindService();
            } catch (Exception e) {
                Logger.error(TAG, "bindToService exception: " + e.toString());
                finish(false);
                result = false;
            }
        } else {
            result = sendMigrationRequest();
        }

        return result;
    }

    public void uninstallOldPackage() {
        String oldPackage = checker.getServicePackage();
        if (oldPackage != null) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            // NEW_TASK is required because context is the application context, not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + oldPackage));
            this.context.startActivity(intent);
        } else {
            Logger.error(TAG, "Can't uninstall old package. Package not detected.");
        }
    }

    public void markDone() {
        setState(MigrationState.MIGRATION_DONE);
    }

    private void finish(boolean success) {
        finishWithNotify(success, true);
    }

    /**
     * The timeout is cancelled before the state is recorded, so it cannot fire after the migration
     * has finished. notify is false only for a cancelled UnzipTask.
     */
    private void finishWithNotify(boolean success, boolean notify) {
        unbindService();
        cancelTimeout();
        setState(success ? MigrationState.MIGRATION_FINISHED_OK : MigrationState.MIGRATION_FINISHED_FAIL);
        if (notify)
            listeners.notifyResult(success);
    }

    /**
     * Writes only when the state changes; apply() commits asynchronously.
     */
    private void setState(MigrationState state) {
        if (state != this.state) {
            this.state = state;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(STATE_PREF, this.state.ordinal());
            edit.apply();
        }
    }

    private boolean bindService() {
        boolean result;
        String packageName = this.checker.getServicePackage();
        if (packageName != null) {
            Intent intent = new Intent();
            // The service component class name is fixed; only the package comes from the checker.
            ComponentName componentName = new ComponentName(packageName, "com.opera.max.web.MigrationService");
            intent.setComponent(componentName);
            if (this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                result = true;
                bound = true;
            } else {
                result = false;
                bound = false;
                finish(false);
                Logger.error(TAG, "Cannot bind to service.");
            }
        } else {
            result = false;
            bound = false;
            finish(false);
            Logger.error(TAG, "Cannot bind to service: No old package detected.");
        }

        return result;
    }

    private void unbindService() {
        // bound prevents unbinding a connection that is not bound, which Android rejects with an
        // exception.
        if (bound) {
            this.context.unbindService(serviceConnection);
            bound = false;
        }
    }

    private boolean sendMigrationRequest() {
        boolean result = true;
        // Still connecting: onServiceConnected sends the request once the connection is up.
        if (serviceMessenger == null)
            return result;
        // What value 1 is the request; ReplyHandler handles replies that carry the same what
        // value.
        Message message = Message.obtain(null, 1);
        message.replyTo = replyMessenger;
        try {
            serviceMessenger.send(message);
            // The timeout starts only after a successful send; a failed send ends the migration
            // immediately.
            scheduleTimeout();
        } catch (RemoteException e) {
            Logger.error(TAG, "can't send message to service: " + e.toString());
            finish(false);
            result = false;
        }
        return result;
    }

    private void scheduleTimeout() {
        // Cancelling first keeps at most one timeout pending when a request is resent.
        cancelTimeout();
        handler.postDelayed(timeoutRunnable, TIMEOUT);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.error(TAG, "Migration timeout");
            finish(false);
        }
    };

    /**
     * A running task is cancelled before the new one starts; its onCancelled then records failure
     * through finishWithNotify without notifying listeners.
     */
    private void startUnzip(Uri uri) {
        if (unzipTask != null)
            unzipTask.cancel(true);

        unzipTask = new UnzipTask(context, uri);
        unzipTask.execute();
    }


    private class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        private final Uri uri;
        private final Context appContext;

        public UnzipTask(Context context, Uri uri) {
            this.appContext = context.getApplicationContext();
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; onCancelled or onPostExecute then runs on the main thread.
            return unzipFrom(appContext, this.uri);
        }

        @Override
        protected void onCancelled() {
            finishWithNotify(false, false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUnzipResult(result);
        }

        /**
         * Success depends only on the extraction result; a missing properties file, unreadable
         * properties or an absent turbo.clientId still finish with true.
         */
        protected void onUnzipResult(Boolean result) {
            if (result) {
                // Looked up under getFilesDir(), while entries are extracted relative to dataDir,
                // so the archive must place the file at the matching relative path.
                File propFile = new File(appContext.getFilesDir() + "/boost.properties.tmp");
                if (propFile.exists()) {
                    Properties props = loadProperties(appContext, propFile);
                    // Deleted after loading, whether or not parsing succeeded.
                    propFile.delete();
                    if (props != null) {
                        // Load vpn client id
                        String clientIdString = props.getProperty("turbo.clientId", null);
                        if (clientIdString != null) {
                            VpnConfig vpnConfig = VpnConfig.getInstance();
                            // The config is saved only when updateClientId returns true.
                            if (vpnConfig.updateClientId(clientIdString))
                                VpnConfig.save(appContext);
                        }
                    }
                }
            }

            finish(result);
        }

        /**
         * Returns false without touching disk when the Uri can't be opened. The list of written
         * files is local and is used only for cleanup inside unzipEntries.
         */
        private boolean unzipFrom(Context context, Uri uri) {
            boolean success = false;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception e) {
                Logger.error(TAG, "can't open file descriptor: " + e.toString());
                return success;
            }

            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            List<File> files = new ArrayList<>();
            success = unzipEntries(fis, context.getApplicationInfo().dataDir, files);
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(pfd);
            return success;
        }

        private boolean unzipEntries(FileInputStream fis, String path, List<File> files) {
            boolean success = false;
            ZipInputStream zip = null;
            try {
                zip = new ZipInputStream(fis);
                // Canonical path plus separator: for target /data/app, an entry resolving to
                // /data/app2/x shares the prefix /data/app but not /data/app/, so it is rejected.
                // Canonicalisation also resolves .. segments in entry names.
                String targetDir = new File(path).getCanonicalPath() + File.separator;
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(path, entry.getName());
                    // Reject entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetDir))
                        throw new IOException("zip entry outside of target directory: " + entry.getName());
                    // Recorded before writing, so a partly written file is deleted if copying
                    // fails.
                    files.add(file);
                    File dir = file.getParentFile();
                    // Parent directories are created for entries nested below the target root.
                    if (dir != null && !dir.getAbsolutePath().equals(path)) {
                        if (!dir.exists())
                            file.getParentFile().mkdirs();
                    }

                    if (entry.isDirectory())
                        file.mkdirs();
                    else
                        IoUtils.copyToFile(zip, file);
                    zip.closeEntry();

                    // Cancellation is checked only after a whole entry has been written, so the
                    // current entry is finished first.
                    if (isCancelled())
                        break;
                }

                // A cancelled unzip counts as a failure
                success = entry == null;
            } catch (IOException e) {
                Logger.error(TAG, "unzip exception: " + e.toString());
                success = false;
            } finally {
                IoUtils.closeQuietly(zip);
            }

            // On failure, each path recorded so far is deleted, including those from earlier
            // complete entries.
            if (!success) {
                for (File entry: files) {
                    entry.delete();
                }

                files.clear();
            }

            return success;
        }
    }

    /**
     * A static handler that holds the client explicitly; messages reach it through replyMessenger.
     */
    private static class ReplyHandler extends Handler {
        private final MigrationClient client;

        public ReplyHandler(MigrationClient client) {
            this.client = client;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Cancelled first so the timeout cannot fire while extraction runs.
                    this.client.cancelTimeout();
                    // A reply succeeds only with arg1 equal to 0 and a Uri payload; any other arg1
                    // or payload fails the migration.
                    if (msg.arg1 == 0 && msg.obj != null && msg.obj instanceof Uri) {
                        Uri uri = (Uri) msg.obj;
                        client.startUnzip(uri);
                    } else {
                        Logger.error(TAG, "Unexpected reply message from Migration service: " + msg.arg1);
                        this.client.finish(false);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private static class ResultCallback extends TargetedMessage {
        public ResultCallback(MigrationListener callback) {
            super(callback);
        }

        @Override
        protected boolean onMessage(int id, int arg1, int arg2, Object object) {
            MigrationListener callback = (MigrationListener)getTarget();
            // arg1 0 means success, matching the 0 / -1 codes sent by notifyResult.
            callback.onMigrationFinished(arg1 == 0);
            return true;
        }
    }

    private class MigrationListenerHub extends MessageRegistry {
        public void addListener(MigrationListener callback) {
            add(new ResultCallback(callback));
        }

        public void notifyResult(boolean success) {
            dispatch(null, success ? 0 : -1);
        }
    }

    /**
     * Returns null when the file can't be opened or its contents can't be read; the stream is
     * closed after either read outcome.
     */
    private static Properties loadProperties(Context context, File propFile) {
        Properties result = null;

        FileInputStream propStream = null;
        try {
            propStream = new FileInputStream(propFile);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "can't open properties file: " + e.toString());
        }

        if (propStream != null) {
            result = new Properties();

            try {
                result.load(propStream);
            } catch (IOException e) {
                Logger.error(TAG, "can't read properties: " + e.toString());
                result = null;
            }

            IoUtils.closeQuietly(propStream);
        }

        return result;
    }
}
