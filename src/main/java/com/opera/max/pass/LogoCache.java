/*
 * Caches logo bitmaps by key (a URL template) in a private pass_icons directory, with a
 * SharedPreferences index that maps each file name to its key. On creation it rebuilds entries
 * from index rows whose file still exists, then deletes every other file in the directory.
 * requestLogo creates or reuses a LogoEntry, which starts a LogoLoader AsyncTask to download,
 * decode and scale the image, or fall back to a default bitmap. Results are not returned from the
 * call: each entry sends its key and drawable to every registered LogoLoadCallback through the
 * message registry. A network reconnect restarts loading for entries that have neither a running
 * loader nor a file.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.opera.max.util.ApiClient;
import com.opera.max.util.HostAddress;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.TargetedMessage;
import com.opera.max.vpn.VpnConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogoCache {
    /**
     * Created on the first getInstance call and reused after that, so later context arguments are
     * ignored.
     */
    private static LogoCache instance;

    private Context context;
    private MessageRegistry registry = new MessageRegistry();
    private final String iconDir;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    /**
     * One entry per key. Keys are the URL templates handed to LogoLoader.
     */
    private final Map<String, LogoEntry> entries = new HashMap<String, LogoEntry>();
    private int defaultResId = -1;
    /**
     * Built from the first fallback bitmap delivered by any loader and shared by all later
     * fallbacks, so each entry that falls back dispatches the same drawable.
     */
    private BitmapDrawable defaultIcon;

    public interface LogoLoadCallback {
        void onLogoLoaded(String key, BitmapDrawable drawable);
    }

    private static class LogoChangedMessage extends TargetedMessage {
        public LogoChangedMessage(LogoLoadCallback target) {
            super(target);
        }

        public static class LogoPayload {
            public final String key;
            public final BitmapDrawable drawable;

            @SuppressWarnings("hiding")
            public LogoPayload(String key, BitmapDrawable drawable) {
                this.key = key;
                this.drawable = drawable;
            }
        }

        @Override
        protected boolean onMessage(int what, int arg1, int arg2, Object msg) {
            // The payload is the object passed to registry.dispatch in notifyLogoLoaded.
            LogoPayload payload = (LogoPayload)msg;
            ((LogoLoadCallback) getTarget()).onLogoLoaded(payload.key, payload.drawable);
            return true;
        }
    }

    public static LogoCache getInstance(Context context) {
        if (instance == null) {
            instance = new LogoCache(context);
        }
        return instance;
    }

    public LogoCache(Context context) {
        this.context = context.getApplicationContext();
        iconDir = context.getFilesDir().getAbsolutePath() + File.separatorChar + "pass_icons";
        // Order matters: the directory must exist before files are listed, and the index must be
        // loaded before deleteUnusedFiles, or every cached icon would count as unused and be
        // deleted.
        createIconDir();
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.max.pass.icon.index", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        loadSavedEntries();
        deleteUnusedFiles();
    }

    public void addListener(LogoLoadCallback listener) {
        registry.add(new LogoChangedMessage(listener));
    }

    public void removeListener(LogoLoadCallback listener) {
        registry.remove(listener);
    }

    public boolean hasIcon(PassConstants pass) {
        boolean res = false;
        // Only remote pass sources can have a cached icon, looked up by the pass URL.
        if (pass != null && pass.getSource().isRemote()) {
            res = getDrawable(pass.getUrl()) != null;
        }
        return res;
    }

    public BitmapDrawable getDrawable(String key) {
        BitmapDrawable res = null;
        if (key != null) {
            LogoEntry e = entries.get(key);
            if (e != null) {
                res = e.getDrawable();
            }
        }
        return res;
    }

    /**
     * The first request for a key creates its entry. load then either sends the cached drawable
     * again or starts a download.
     */
    public void requestLogo(String key) {
        assert(key != null);
        if (key != null) {
            LogoEntry e = entries.get(key);
            if (e == null) {
                e = new LogoEntry(key);
                entries.put(key, e);
            }
            e.load();
        }
    }

    public void cancelAll() {
        for (LogoEntry e : entries.values()) {
            e.cancel();
        }
    }

    /**
     * A null set removes every entry. Each removed entry stops its loader and deletes its file,
     * unless a cancellation is pending, in which case the loader deletes the file when it finishes
     * cancelling.
     */
    public void removeExcept(Set<String> keys, boolean force) {
        Iterator<Map.Entry<String, LogoEntry>> i = entries.entrySet().iterator();
        while (i.hasNext()) {
            LogoEntry e = i.next().getValue();
            String key = e.getKey();
            if (keys == null || !keys.contains(key)) {
                e.release(force);
                i.remove();
            }
        }
    }

    private Bitmap getDefaultBitmap() {
        return defaultIcon != null ? defaultIcon.getBitmap() : null;
    }

    private BitmapDrawable getDefaultDrawable() {
        return defaultIcon;
    }

    private void setDefaultDrawable(BitmapDrawable drawable) {
        defaultIcon = drawable;
    }

    private int getDefaultResId() {
        return defaultResId;
    }

    private String getIconDir() { return iconDir; }

    private void notifyLogoLoaded(String logoKey, BitmapDrawable drawable) {
        registry.dispatch(new LogoChangedMessage.LogoPayload(logoKey, drawable), 0);
    }

    /**
     * Any file whose name is missing from the rebuilt index is deleted, such as a temp file whose
     * index row was removed after a failed load.
     */
    private void deleteUnusedFiles() {
        File iconDir = new File(getIconDir());
        File[] files = iconDir.listFiles();
        assert(files != null);
        if (files != null) {
            Set<String> names = new HashSet<String>();
            for (LogoEntry e : entries.values()) {
                if (e.getFileName() != null) {
                    names.add(e.getFileName());
                }
            }

            for (File f : files) {
                if (!names.contains(f.getName())) {
                    f.delete();
                }
            }
        }
    }

    /**
     * The index is keyed by file name, so each cached file maps back to the logo key it holds.
     * apply writes in the background.
     */
    private void saveEntry(LogoEntry entry) {
        if (entry.getFileName() != null) {
            prefsEditor.putString(entry.getFileName(), entry.getKey());
            prefsEditor.apply();
        }
    }

    private void removeSaved(String fileName) {
        if (fileName != null) {
            prefsEditor.remove(fileName);
            prefsEditor.apply();
        }
    }

    private void loadSavedEntries() {
        Map<String, ?> map = prefs.getAll();
        List<String> toRemove = new ArrayList<String>();
        if (map != null && map.size() > 0) {
            Set<? extends Map.Entry<String, ?>>set = map.entrySet();
            for (Map.Entry<String, ?>e : set) {
                String fileName = e.getKey();
                // Values are read back through toString, because saveEntry stores the key as a
                // string.
                String key = e.getValue().toString();
                assert(fileName != null && key != null);
                if (fileName == null || key == null) {
                    continue;
                }

                String path = getIconDir() + File.separatorChar + fileName;
                File f = new File(path);
                // Index rows whose file has disappeared are dropped from the index and get no
                // entry.
                if (f.exists()) {
                    LogoEntry entry = new LogoEntry(key, fileName);
                    entries.put(key, entry);
                } else {
                    toRemove.add(fileName);
                }
            }

            for (String fileName : toRemove) {
                prefsEditor.remove(fileName);
            }

            prefsEditor.apply();
        }
    }

    private void createIconDir() {
        File dir = new File(getIconDir());
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Only a connected network triggers a retry, and only for entries that are neither loading nor
     * backed by an existing file, such as ones that failed while offline.
     */
    public void onNetworkChanged(NetworkInfo info) {
        if (info != null && info.isConnected()) {
            Set<Map.Entry<String, LogoEntry>> entrySet = entries.entrySet();
            for (Map.Entry<String,LogoEntry>e : entrySet) {
                LogoEntry entry = e.getValue();
                if (!entry.isReady()) {
                    entry.load();
                }
            }
        }
    }

    /**
     * Tracks one key's file, its decoded drawable and at most one running loader. Every loader
     * callback clears loader first, so isLoading becomes false again before anything else reacts.
     */
    private class LogoEntry implements LogoLoader.LoadResultListener {
        private final String key;
        private File file;
        private BitmapDrawable drawable;
        private LogoLoader loader;
        /**
         * cancelled stays true from cancelLoading until onLoadCancelled arrives. A load request in
         * that gap only sets pendingRestart, and the restart happens once the old loader has
         * finished.
         */
        private boolean cancelled;
        private boolean pendingRestart;

        public LogoEntry(String key) {
            this.key = key;
        }

        public LogoEntry(String key, String fileName) {
            this.key = key;
            file = new File(getIconDir() + File.separatorChar + fileName);
        }

        public String getKey() {
            return key;
        }

        public void cancel() {
            cancelLoading();
        }

        /**
         * With force set, an entry still loading first sends a null drawable to listeners. The
         * file is deleted here only when no loader was running; otherwise the loader's onCancelled
         * deletes it.
         */
        public void release(boolean force) {
            if (isLoading() && force) {
                setDrawable(null);
            }
            cancelLoading();
            if (!cancelled) {
                deleteFile();
            }
        }

        public String getFileName() {
            return file == null ? null : file.getName();
        }

        /**
         * There are three cases: a cached drawable is sent again, an idle entry starts a loader,
         * and an entry whose cancellation is still pending restarts after onLoadCancelled. A
         * running load that was not cancelled is left alone.
         */
        public void load() {
            pendingRestart = false;
            if (drawable == null) {
                if (!isLoading()) {
                    if (file == null) {
                        try {
                            // The temp file gets a unique name in the icon directory and is
                            // indexed at once, so the constructor keeps it on the next start. If
                            // creation fails, the file stays null and the loader skips the
                            // download and goes straight to the fallback.
                            file = File.createTempFile("icon", "", new File(getIconDir()));
                            saveEntry(this);
                        } catch (IOException e) {
                        }
                    }
                    startLoad();
                } else {
                    if (cancelled) {
                        pendingRestart = true;
                    }
                }
            } else {
                setDrawable(drawable);
            }
        }

        public BitmapDrawable getDrawable() {
            return drawable;
        }

        public boolean isReady() {
            // An entry counts as ready while a load is running or once its file exists.
            // onNetworkChanged reloads only entries that are not ready.
            return isLoading() || (file != null && file.exists());
        }

        private void cancelLoading() {
            if (loader != null) {
                // cancel(true) may interrupt the background thread. The entry learns that
                // cancellation is complete only later, through onLoadCancelled.
                loader.cancel(true);
                cancelled = true;
                pendingRestart = false;
            }
        }

        private void setDrawable(BitmapDrawable value) {
            // Only dispatches to listeners. The drawable field is set by onLoaded alone.
            notifyLogoLoaded(key, value);
        }

        private boolean isLoading() {
            return loader != null;
        }

        private void startLoad() {
            assert(loader == null);
            if (loader != null) {
                loader.cancel(true);
            }

            // The shared default bitmap, if one exists yet, is handed to the loader so a failed
            // load can reuse it instead of decoding the resource.
            loader = new LogoLoader(context, key, file, getDefaultResId(), getDefaultBitmap(), this);
            loader.execute();
        }

        @Override
        public void onLoaded(Bitmap bitmap) {
            loader = null;
            // Only a real download is cached in drawable. Fallback and failure leave it null, so a
            // later load tries the download again.
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            setDrawable(drawable);
        }

        @Override
        public void onFallback(Bitmap bitmap) {
            loader = null;
            // The loader has already deleted an unusable file. Forgetting it removes the index
            // row, and the next load creates a fresh temp file.
            forgetFile();

            BitmapDrawable defaultDrawable = getDefaultDrawable();
            if (defaultDrawable == null) {
                defaultDrawable = new BitmapDrawable(context.getResources(), bitmap);
                setDefaultDrawable(defaultDrawable);
            }

            setDrawable(defaultDrawable);
        }

        @Override
        public void onLoadFailed() {
            loader = null;
            forgetFile();
            setDrawable(null);
        }

        @Override
        public void onLoadCancelled() {
            loader = null;
            forgetFile();
            // The loader's onCancelled deleted the file. A restart requested during cancellation
            // runs now with a new temp file.
            cancelled = false;
            if (pendingRestart) {
                load();
            }
        }

        private void deleteFile() {
            if (file != null) {
                file.delete();
                forgetFile();
            }
        }

        private void forgetFile() {
            if (file != null) {
                removeSaved(getFileName());
                file = null;
            }
        }

    }

    /**
     * Runs off the main thread to fetch one logo into its file and decode it. The result reaches
     * LoadResultListener on the main thread through onPostExecute, or through onCancelled if the
     * task was cancelled.
     */
    private static class LogoLoader extends AsyncTask<Void, Void, Void> {
        private final String urlTemplate;
        private ApiClient.HostSelector hosts = new ApiClient.HostSelector();
        private final File file;
        private final LoadResultListener listener;
        private boolean usingFallback;
        private final Context context;
        private final int resId;
        /**
         * The screen's densityDpi, used as the decode target width when the image is too large.
         */
        private final int density;
        private Bitmap result;
        private final Bitmap fallback;

        public interface LoadResultListener {
            void onLoaded(Bitmap bitmap);
            void onFallback(Bitmap bitmap);
            void onLoadFailed();
            void onLoadCancelled();
        }

        public LogoLoader(Context context, String urlTemplate, File file, int resId, Bitmap fallback, LoadResultListener listener) {
            assert(urlTemplate != null && file != null && listener != null);
            this.urlTemplate = urlTemplate;
            this.file = file;
            this.listener = listener;
            this.context = context;
            this.resId = resId;
            this.density = context.getResources().getDisplayMetrics().densityDpi;
            this.fallback = fallback;
        }

        /**
         * Cancellation is checked before the download, after it, and after decoding. Each later
         * check deletes the file, so a partial or unwanted file never stays on disk.
         */
        protected Void load(Void... args) {
            if (isCancelled()) {
                return null;
            }

            boolean ok = file != null;

            // A file that already exists with content is reused without network access. A missing
            // or empty file is downloaded, and a failed download deletes it.
            if (ok && (!file.exists() || file.length() == 0)) {
                ok = fetchWithRetry();
                if (!ok) {
                    deleteFile();
                }
            }

            if (isCancelled()) {
                deleteFile();
                return null;
            }

            if (ok) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A bounds-only decode reads the width without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // Downscale to the screen density when the scaled width exceeds it
                float coeff = 1.0f * 60 / 64;
                int width = (int)(opts.outWidth * coeff);
                if (width > density) {
                    opts = new BitmapFactory.Options();
                    opts.inDensity = width;
                    opts.inTargetDensity = density;
                    result = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                } else {
                    result = BitmapFactory.decodeFile(file.getAbsolutePath());
                }

                // An undecodable file is deleted so that the next attempt downloads it again.
                if (result == null) {
                    deleteFile();
                    ok = false;
                }
            }

            if (isCancelled()) {
                deleteFile();
                return null;
            }

            // The shared default bitmap takes precedence, and the resource is decoded only when
            // resId is positive. If neither is available, result stays null and deliver reports
            // failure.
            if (!ok) {
                if (fallback != null || resId > 0) {
                    if (fallback != null) {
                        result = fallback;
                    } else {
                        result = android.graphics.BitmapFactory.decodeResource(context.getResources(), resId);
                    }
                    usingFallback = true;
                }
            }

            return null;
        }

        /**
         * A non-null result goes to onFallback or onLoaded depending on usingFallback. Otherwise
         * onLoadFailed is called.
         */
        protected void deliver(Void result) {
            if (this.result != null) {
                if (usingFallback) {
                    listener.onFallback(this.result);
                } else {
                    listener.onLoaded(this.result);
                }
            } else {
                listener.onLoadFailed();
            }
        }

        private void deleteFile() {
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        @Override
        protected void onCancelled() {
            deleteFile();
            listener.onLoadCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            deliver(result);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return load(arg0);
        }

        /**
         * Replaces the placeholders with the selected host and port. For example, with host h and
         * port 80, "%{turbo.host}:%{turbo.port}/icon" becomes "h:80/icon".
         */
        private String buildUrl() {
            HostAddress endpoint = hosts.getAddress();

            String s = urlTemplate;
            s = s.replace("%{turbo.host}", endpoint.getHost());
            s = s.replace("%{turbo.port}", String.valueOf(endpoint.getPort()));

            return s;
        }

        /**
         * Retries by recursion for as long as the host selector's shouldRetry accepts the error.
         * buildUrl runs again on each attempt, so the selector is asked for an address each time.
         */
        private boolean fetchWithRetry() {
            boolean res = false;
            try {
                res = fetchOnce();
            } catch (Throwable t) {
                Logger.error("AppPassIcons", t.getMessage());
                if (hosts.shouldRetry(t)) {
                    res = fetchWithRetry();
                }
            }
            return res;
        }

        private boolean fetchOnce() throws IOException {
            // Only the read timeout is set here: 30,000 ms.
            final int TIMEOUT = 30 * 1000;

            HttpURLConnection http = null;
            try {
                String urlString = buildUrl();
                URL url = new URL(urlString);
                http = (HttpURLConnection) url.openConnection();
                http.setReadTimeout(TIMEOUT);
                String operaId = VpnConfig.getInstance().clientId;
                http.setRequestProperty("X-Opera-Id", operaId);
                IoUtils.disableConnectionReuse(http);
                ApiClient.applyDefaults(http);

                // Checked before getInputStream, which waits for the response.
                if (isCancelled()) {
                    return false;
                }

                InputStream in = http.getInputStream();

                return writeStream(in, file);
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
        }

        // Reports success unless the copy was cancelled or a read or write failed
        private boolean writeStream(InputStream in, File dst) {
            boolean done = false;
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                byte[] buffer = new byte[1024];
                int bytes;
                // A read of zero or fewer bytes ends the loop. An empty response therefore reports
                // success with an empty file, which then fails to decode and is deleted.
                // Cancellation leaves a partial file, which load deletes at its next isCancelled
                // check.
                while (!done && (bytes = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        done = true;
                    } else {
                        out.write(buffer, 0, bytes);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                done = true;
            } finally {
                IoUtils.closeQuietly(out);
            }

            return !done;
        }
    }
}
