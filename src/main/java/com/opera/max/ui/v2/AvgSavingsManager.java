/*
 * Fetches per-app average data-savings values from a server, stores them in private shared
 * preferences, and serves them from an in-memory snapshot. StatsFetcher starts a StatsPostTask
 * that posts the installed package names and requested stat keys to "/app_stats" and parses the
 * JSON reply. The task keeps only the top 100 "avg_savings" entries, after which saveStats
 * rewrites the prefs and replaces the snapshot. Reads go through getSnapshot, which lazily
 * rebuilds the snapshot from prefs and falls back to the bundled "avg_savings" asset when no
 * entries are stored. A refresh is queued whenever the app manager's snapshot version differs from
 * the stored one or the stored format version is not 1, and registered ExceptionListeners are told
 * the outcome of each completed fetch.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Pair;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.interop.DeferredListenerHub;
import com.opera.max.interop.ListenerHub;
import com.opera.max.util.ApiClient;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.MainHandler;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.ScheduledFetcher;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedMessage;
import com.opera.max.web.ApplicationManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvgSavingsManager {
    /**
     * Pairs a package name with one numeric stat value; the same type carries server results,
     * prefs contents, asset defaults and the hard-coded defaults.
     */
    public static class SavingsEntry {
        public final String name;
        public final float savings;

        public SavingsEntry(String name, float savings) {
            this.name = name;
            this.savings = savings;
        }
    }

    public interface ExceptionListener {
        public void onError(Exception e);
    }

    /**
     * Lets MessageRegistry deliver dispatches to an ExceptionListener; obj holds the fetch
     * exception, or null after a successful fetch.
     */
    private static class ExceptionCallbackAdapter extends TargetedMessage {
        public ExceptionCallbackAdapter(ExceptionListener target) {
            super(target);
        }

        @Override
        protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
            ((ExceptionListener) getTarget()).onError((Exception) obj);
            return true;
        }
    }

    /**
     * Does the network work in doInBackground and reports on the UI thread in onPostExecute. The
     * results, error and version fields are written in the background and read only after
     * completion, and results stays null when error is set.
     */
    public static class StatsPostTask extends AsyncTask<Void, Void, Void> {
        public interface ResultCallback {
            public void onResult(Map<String, List<SavingsEntry>> result, int snapshotVersion, Exception exception);
        }

        private Context appContext;
        private ResultCallback callback;
        private Map<String, List<SavingsEntry>> results;
        private Exception error;
        private int version;

        public StatsPostTask(Context context, ResultCallback callback) {
            appContext = context.getApplicationContext();
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // Obtains the ApplicationManager singleton with a context on the UI thread before the
            // background step calls getInstance again.
            ApplicationManager.getInstance(appContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchAndStore();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

        /**
         * Every failure along the way is caught and stored in error rather than thrown, so the
         * callback always fires once the task completes. A failure can come from opening the
         * request, a bad HTTP status from checkStatus, or a malformed reply. StatsFetcher saves
         * stats only when error is null.
         */
        private void fetchAndStore() {
            try {
                ApiClient.HttpRequest request = ApiClient.createRequest("/app_stats", 2);
                request.setHeader("Content-Type", "application/json");

                Writer postBodyWriter = new OutputStreamWriter(request.openOutputStream(ApiClient.HttpMethod.POST));
                Set<String> statsKeys = getPrefKeys();

                ApplicationManager applicationManager = ApplicationManager.getInstance(appContext);
                ApplicationManager.AppSnapshot appSnapshot = applicationManager.getAppSnapshot();
                // The version is read from the same snapshot whose apps are posted, so the stored
                // "#snapshot_version" describes the exact app list the stats were computed for.
                version = appSnapshot.getVersion();

                String postBody = buildPostBody(statsKeys, appSnapshot);
                postBodyWriter.write(postBody);

                // Closing the writer flushes the body; it must happen before getResponse or the
                // server would receive an incomplete request.
                postBodyWriter.close();

                ApiClient.ServerResponse response = request.getResponse();
                response.checkStatus();
                results = parseStats(response, statsKeys);

                // Only the "avg_savings" list is trimmed. For example, 250 entries are sorted high
                // to low and cut to the first 100, while 40 entries all stay. Other keys keep
                // their order and size.
                for (String defaultEntry : results.keySet()) {
                    List<SavingsEntry> statsEntries = results.get(defaultEntry);
                    if ("avg_savings".equals(defaultEntry)) {
                        // Sort and restrict to highest 100
                        sortByDescendingSavings(statsEntries);
                        results.put(defaultEntry, statsEntries.subList(0, Math.min(statsEntries.size(), 100)));
                    }
                }

            } catch (Exception e) {
                error = e;
            }

        }

        /**
         * Produces {"apps":[installed packages],"stats":[keys]} followed by a newline. If encoding
         * fails, the error is only logged and whatever the object holds so far is still sent.
         */
        private String buildPostBody(Set<String> statsKeys, ApplicationManager.AppSnapshot appSnapshot) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("apps", new JSONArray(collectAppIds(appSnapshot)));
                jsonObject.put("stats", new JSONArray(statsKeys));
            } catch (JSONException e) {
                Logger.error("AvgSavingsManager", "Unable to encode AvgStats POST data");
            }
            return jsonObject.toString() + '\n';
        }

        private List<String> collectAppIds(ApplicationManager.AppSnapshot appSnapshot) {
            Set<ApplicationManager.AppInfo> appInfos = appSnapshot.getApps(0);
            List<String> result = new ArrayList<>(appInfos.size());
            for (ApplicationManager.AppInfo appInfo : appInfos) {
                // Apps the manager knows but reports as not installed are left out of the request.
                if (appInfo.isInstalled()) {
                    result.add(appInfo.getPackageName());
                }
            }
            return result;
        }

        /**
         * Expects an object of objects, {packageName: {statKey: number, ...}, ...}, read leniently.
         * Every requested key starts with an empty list, so keys missing from the response still
         * map to an empty list.
         */
        private Map<String, List<SavingsEntry>> parseStats(IoUtils.StreamSource streamSource, Set<String> statsKeys) throws IOException {

            Map<String, List<SavingsEntry>> result = new HashMap<>(statsKeys.size());

            // Start with an empty entry list for each requested stat
            for (String key : statsKeys) {
                result.put(key, new ArrayList<SavingsEntry>());
            }

            InputStream inputStream = null;
            BufferedInputStream bis = null;
            InputStreamReader inputStreamReader = null;
            JsonReader jsonReader = null;
            try {
                inputStream = streamSource.open();
                bis = new BufferedInputStream(inputStream);
                // Each time a wrapper takes over a stream, the inner reference is nulled so that
                // finally closes only the outermost object that exists. If a constructor throws
                // midway, the last successfully opened layer is still closed.
                inputStream = null;
                inputStreamReader = new InputStreamReader(bis, "UTF-8");
                jsonReader = new JsonReader(inputStreamReader);
                inputStreamReader = null;
                bis = null;
                inputStream = null;
                jsonReader.setLenient(true);

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String packageName = jsonReader.nextName();
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String statsKey = jsonReader.nextName();
                        // A non-numeric value makes the reader throw, which fetchAndStore records
                        // as the fetch error. Values for stat keys that were not requested are
                        // read and dropped because result has no list for them.
                        float statValue = (float) jsonReader.nextDouble();
                        List<SavingsEntry> entries = result.get(statsKey);
                        if (entries != null) {
                            entries.add(new SavingsEntry(packageName, statValue));
                        }
                    }
                    jsonReader.endObject();
                }
                jsonReader.endObject();
            } finally {
                IoUtils.closeQuietly(jsonReader);
                IoUtils.closeQuietly(inputStreamReader);
                IoUtils.closeQuietly(bis);
                IoUtils.closeQuietly(inputStream);
            }

            return result;
        }

        /**
         * Passes the stored results, version and error together, so a failed fetch reports a null
         * map with its exception.
         */
        protected void deliverResult(Void result) {
            if (callback != null) {
                callback.onResult(results, version, error);
            }
        }
    }

    /**
     * Inner class so the callback can use the manager's appContext, listeners and saveStats.
     * Holding fetchTask allows at most one task in flight.
     */
    public class StatsFetcher extends ScheduledFetcher {
        private StatsPostTask fetchTask;
        private final StatsPostTask.ResultCallback resultCallback = new StatsPostTask.ResultCallback() {
            @Override
            public void onResult(Map<String, List<SavingsEntry>> result, int snapshotVersion, Exception exception) {
                // Cleared first so a later startFetch can launch a new task even if saving below
                // throws.
                fetchTask = null;
                onFetchResult(exception);
                if (exception == null) {
                    saveStats(result, snapshotVersion);
                    onFetchSucceeded();
                }
                // Dispatched after saveStats, so listeners reacting to a null exception already
                // see the new snapshot through getSavings.
                listeners.dispatch(exception, 0);
            }
        };

        public StatsFetcher() {
            super("avg_stats_manager");
        }

        @Override
        protected void startFetch() {
            if (fetchTask == null) {
                fetchTask = new StatsPostTask(appContext, resultCallback);
                fetchTask.execute();
            }
        }

        @Override
        protected void cancelFetch() {
            if (fetchTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so the callback above does not run
                // for it.
                fetchTask.cancel(true);
                fetchTask = null;
            }
        }

    }

    /**
     * Holds one float per entry under encodePrefKey names, plus "#max" per category and the
     * "#version" and "#snapshot_version" ints. Keys starting with "#" are metadata.
     */
    private SharedPreferences prefs;
    private StatsFetcher fetcher;
    private Context appContext;
    private MessageRegistry listeners = new MessageRegistry();

    private static AvgSavingsManager instance;

    /**
     * Synchronized so only one instance is created; the app listener is registered once, right
     * after the first construction.
     */
    public static synchronized AvgSavingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AvgSavingsManager(context);
            instance.registerAppListener();
        }
        return instance;
    }

    private AvgSavingsManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.max.avg_savings" , Context.MODE_PRIVATE);
        fetcher = new StatsFetcher();
    }

    /**
     * A missing "#version" reads as -1, so fresh or cleared prefs report true until saveStats
     * writes 1.
     */
    public boolean needsMigration() {
        return prefs.getInt("#version", -1) != 1;
    }

    /**
     * The first-connection stats step is in use until a stats snapshot has been stored.
     */
    public boolean isEnabled() {
        return needsMigration();
    }

    /**
     * For "avg_savings" the "#max" name is stored unencoded. Without it, the snapshot's maxSavings
     * is used, which is non-zero only when defaults came from the asset.
     */
    public float getMaxSavings() {
        String key = encodePrefKey("avg_savings", "#max");
        return prefs.contains(key) ? prefs.getFloat(key, 0f) : getSnapshot().maxSavings;
    }

    private static Set<String> getPrefKeys() {
        Set<String> keys = new HashSet<>();
        keys.add("avg_savings");
        return keys;
    }

    /**
     * Example: ("avg_savings", "com.x") gives "com.x", while ("other", "com.x") gives
     * "com.x$other".
     */
    private static String encodePrefKey(String statskey, String entryName) {
        return StringUtils.equals(statskey, "avg_savings") ? entryName : entryName + "$" + statskey;
    }

    /**
     * Reverses encodePrefKey using the first "$". "com.x$other" gives ("other", "com.x"), and a
     * name without "$" is filed under "avg_savings". A "$" at the start or end yields null, which
     * loadSnapshot skips.
     */
    private static Pair<String,String> decodePrefKey2(String encodedKey) {
        Pair<String,String> result = null;
        int pos = encodedKey.indexOf("$");
        if (pos < 0) {
            result = new Pair<>("avg_savings", encodedKey);
        } else if (pos != 0) {
            if (pos + 1 == encodedKey.length()) {
                Logger.error("AvgSavingsManager", "decodePrefKey(): SPLIT_TOKEN was at end of the string");
            } else {
                result = new Pair<>(encodedKey.substring(pos + 1), encodedKey.substring(0, pos));
            }
        }

        return result;
    }

    /**
     * Clearing first drops any entries the server no longer returns, along with the old metadata.
     * Each category's "#max" starts at 0, so an empty list or all-negative values store 0.
     */
    public void saveStats(Map<String, List<SavingsEntry>> statsMap, int snapshotVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        for (Map.Entry<String, List<SavingsEntry>> entry : statsMap.entrySet()) {
            String category = entry.getKey();
            List<SavingsEntry> entries = entry.getValue();
            float max = 0;
            for (SavingsEntry savingsEntry : entries) {
                editor.putFloat(encodePrefKey(category, savingsEntry.name), savingsEntry.savings);
                max = Math.max(max, savingsEntry.savings);
            }
            editor.putFloat(encodePrefKey(category, "#max"), max);
        }

        // Format version of the stored stats
        editor.putInt("#version", 1);
        editor.putInt("#snapshot_version", snapshotVersion);
        editor.apply();
        // The snapshot is built from the map directly rather than reloaded. buildSnapshot may add
        // asset defaults to an empty "avg_savings" list after the editor was filled, so those
        // defaults stay in memory only.
        setSnapshot(buildSnapshot(statsMap));
    }

    public List<SavingsEntry> getSavings() {
        return getStatsFor("avg_savings");
    }

    /**
     * Looks up by uid in the map built by buildAppSavings; apps without an entry get 0.
     */
    public float getAverageSavings(int uid) {
        return getSnapshot().savingsByApp.get(uid, 0f);
    }

    /**
     * Returns the snapshot's live list, not a copy, so callers share it.
     */
    private List<SavingsEntry> getStatsFor(String key) {
        return getSnapshot().map.get(key);
    }

    private SavingsSnapshot snapshot;
    /**
     * Loads on first use; loadSnapshot also queues a version check, so the first read can trigger
     * a fetch.
     */
    private synchronized SavingsSnapshot getSnapshot() {
        if (snapshot == null) {
            snapshot = loadSnapshot();
        }
        return snapshot;
    }

    private synchronized void setSnapshot(SavingsSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Any ApplicationManager event, such as an app change, reruns the version check.
     */
    private final ListenerHub.Listener appListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            scheduleRefreshIfChanged();
        }
    };

    /**
     * Rebuilds the category lists from prefs, skipping "#" metadata keys and names that
     * decodePrefKey2 rejects. Categories outside getPrefKeys are dropped.
     */
    private SavingsSnapshot loadSnapshot() {
        scheduleRefreshIfChanged();

        Map<String, List<SavingsEntry>> statsMap = new HashMap<>();

        for (String key : getPrefKeys()) {
            statsMap.put(key, new ArrayList<SavingsEntry>());
        }

        Map<String,?> all = prefs.getAll();
        for (String encodedKey : all.keySet()) {
            if (!encodedKey.startsWith("#")) {
                Pair<String, String> key2 = decodePrefKey2(encodedKey);
                if (key2 != null) {
                    float savings = prefs.getFloat(encodedKey, 0f);

                    List<SavingsEntry> entries = statsMap.get(key2.first);
                    if (entries != null) {
                        entries.add(new SavingsEntry(key2.second, savings));
                    }
                }
            }
        }

        return buildSnapshot(statsMap);
    }

    /**
     * maxSavings is computed only from asset defaults. When stored or fetched entries exist it
     * stays 0, and getMaxSavings relies on the stored "#max" instead.
     */
    private SavingsSnapshot buildSnapshot(Map<String, List<SavingsEntry>> statsMap) {
        float maxSavings = 0;

        if (getPrefKeys().contains("avg_savings")) {
            // Use default avg_savings entries if there are none in the stats map
            List<SavingsEntry> avgSavings = statsMap.get("avg_savings");
            if (avgSavings == null) {
                avgSavings = new ArrayList<>();
                statsMap.put("avg_savings", avgSavings);
            }
            // An empty list, whether from a fresh install or a server reply with no rows, is
            // filled from the asset in descending order. If the asset cannot be read, the list
            // stays empty.
            if (avgSavings.isEmpty()) {
                try {
                    Map<String, Float> defaultSavings = loadDefaultStats();
                    List<SavingsEntry> statsEntries = new ArrayList<>();
                    for (Map.Entry<String, Float> defaultEntry : defaultSavings.entrySet()) {
                        float savings = defaultEntry.getValue();
                        statsEntries.add(new SavingsEntry(defaultEntry.getKey(), savings));
                        maxSavings = savings > maxSavings ? savings : maxSavings;
                    }
                    sortByDescendingSavings(statsEntries);
                    avgSavings.addAll(statsEntries);
                } catch (IOException e) {
                    Logger.error("AvgSavingsManager", "Could not load default stats for average savings");
                }
            }
        }

        SparseArray<Float> savingsByApp = buildAppSavings(statsMap);

        return new SavingsSnapshot(statsMap, maxSavings, savingsByApp);
    }

    /**
     * Packages that findApp cannot resolve are omitted, so the uid map can be smaller than the
     * list.
     */
    private SparseArray<Float> buildAppSavings(Map<String, List<SavingsEntry>> statsMap) {
        SparseArray<Float> appSavings = new SparseArray<>();
        List<SavingsEntry> stats = statsMap.get("avg_savings");
        if (stats != null) {
            ApplicationManager appManager = ApplicationManager.getInstance();
            for (SavingsEntry entry : stats) {
                ApplicationManager.AppInfo appInfo = appManager.findApp(entry.name, 0);
                if (appInfo != null) {
                    appSavings.append(appInfo.getUid(), entry.savings);
                }
            }
        }

        return appSavings;
    }

    /**
     * Expects one "package value" pair per line. For example, "com.x 0.42" becomes com.x -> 0.42f
     * if that app is installed. Blank lines, lines without exactly two fields, and unparsable
     * numbers are skipped.
     */
    private Map<String, Float> loadDefaultStats() throws IOException {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        Map<String, Float> result = new HashMap<>();

        try {
            Context context = BoostApplication.getContext();
            ApplicationManager appManager = ApplicationManager.getInstance(context);
            inputStream = context.getAssets().open("avg_savings");
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            // Nulled because the reader now owns the stream; finally closes through the outermost
            // wrapper that was created.
            inputStream = null;
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    List<String> split = StringUtils.split(line, ' ', false);
                    if (split.size() == 2) {
                        String packageName = split.get(0);
                        String savings = split.get(1);
                        ApplicationManager.AppInfo appInfo = appManager.findApp(packageName, 0);
                        if (appInfo != null && appInfo.isInstalled()) {
                            try {
                                result.put(packageName, Float.parseFloat(savings));
                            } catch (NumberFormatException e) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(inputStreamReader);
            IoUtils.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * Applies the same check either to the fixed built-in list or to the current snapshot's
     * "avg_savings" entries.
     */
    public boolean hasEnoughSavings(Context context, boolean isDefault) {
        return isDefault ? countSavingApps(context, getDefaultStats()) : countSavingApps(context, getSavings());
    }

    /**
     * Counts installed apps whose savings are at least 0.30 and stops at three. For example,
     * installed entries 0.65, 0.20, 0.49 and 0.46 return true on the fourth entry, since 0.20 is
     * skipped. An empty list returns false.
     */
    private boolean countSavingApps(Context context, List<SavingsEntry> entries) {
        ApplicationManager appManager = ApplicationManager.getInstance(context);

        int count = 0;
        for (SavingsEntry entry : entries) {
            if (entry.savings < 0.30f) {
                // Don't count apps with less than 30% average savings
                continue;
            }

            ApplicationManager.AppInfo appInfo = appManager.findApp(entry.name, 0);
            if (appInfo != null && appInfo.isInstalled()) {
                if (++count >= 3) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a fresh five-entry list on each call, already in descending order.
     */
    public List<SavingsEntry> getDefaultStats() {
        List<SavingsEntry> result = new ArrayList<>();

        result.add(new SavingsEntry("com.google.android.youtube", 0.65f));
        result.add(new SavingsEntry("com.android.chrome", 0.49f));
        result.add(new SavingsEntry("com.google.android.videos", 0.46f));
        result.add(new SavingsEntry("com.google.android.apps.plus", 0.44f));
        result.add(new SavingsEntry("com.android.vending", 0.31f));

        return result;
    }

    /**
     * Runs the comparison later on the main thread instead of inline, so calls from getSnapshot or
     * listener callbacks return first. A missing stored version reads as 0.
     */
    private void scheduleRefreshIfChanged() {
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean snapshotVersionChanged = ApplicationManager.getInstance().getAppSnapshot().getVersion() != getSnapshotVersion();
                if (snapshotVersionChanged || needsMigration()) {
                    refresh();
                }
            }
        });
    }

    private int getSnapshotVersion() {
        return prefs.getInt("#snapshot_version", 0);
    }

    /**
     * Marks the fetcher's data invalid before requesting an update.
     */
    public void refresh() {
        fetcher.invalidate();
        fetcher.requestUpdate();
    }

    public void addListener(ExceptionListener listener) {
        listeners.add(new ExceptionCallbackAdapter(listener));
    }

    public void removeListener(ExceptionListener listener) {
        listeners.remove(listener);
    }

    public void registerAppListener() {
        ApplicationManager.getInstance().addListener(appListener);
    }

    /**
     * Also cancels any running fetch, so no result is saved after the manager stops listening.
     */
    public void unregisterAppListener() {
        fetcher.cancelFetch();
        ApplicationManager.getInstance().removeListener(appListener);
    }

    /**
     * Highest savings first; Float.compare gives a consistent order even for NaN.
     */
    private static void sortByDescendingSavings(List<SavingsEntry> statsEntries) {
        Collections.sort(statsEntries, new Comparator<SavingsEntry>() {
            @Override
            public int compare(SavingsEntry lhs, SavingsEntry rhs) {
                return Float.compare(rhs.savings, lhs.savings);
            }
        });
    }

    /**
     * Replaced as a whole by setSnapshot; the field references never change, though the lists
     * inside the map are mutable.
     */
    private static class SavingsSnapshot {
        final Map<String, List<SavingsEntry>> map;
        final float maxSavings;
        final SparseArray<Float> savingsByApp;

        SavingsSnapshot(Map<String, List<SavingsEntry>> map, float maxSavings, SparseArray<Float> savingsByApp) {
            this.map = map;
            this.maxSavings = maxSavings;
            this.savingsByApp = savingsByApp;
        }
    }

}
