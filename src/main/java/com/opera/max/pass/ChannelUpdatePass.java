/*
 * Refreshes a fixed set of channel passes from a server and hands what changed to a ChannelStore.
 * A background UpdateTask drives an UpdateWorker. Channels with a dynamic id are refreshed through
 * one batched query whose JSON reply is keyed by id. Every other channel is fetched on its own
 * with a conditional request. Each new body goes to its pass's loadFromSource, but nothing is
 * saved or announced until handleResult runs with a successful result. The worker pins the server
 * identity of its first response and aborts if a later response comes from another server, so
 * cached hashes are only sent back to the server they came from.
 */
package com.opera.max.pass;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.max.util.ApiClient;
import com.opera.max.util.ApiClient.ApiException;
import com.opera.max.util.ApiClient.HttpRequest;
import com.opera.max.util.ApiClient.ServerErrorException;
import com.opera.max.util.ApiClient.ServerInfo;
import com.opera.max.util.ApiClient.ServerResponse;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.ManagedTask;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedMessage;
import com.opera.max.util.TurboClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUpdatePass extends ManagedTask {
    /**
     * Channels refreshed on every run; the constructor asserts this is non-empty, and its order
     * fixes the order of ChannelSet.channels.
     */
    private final ChannelPass[] passes;
    private final ChannelStore store;
    private final ListenerSet listeners = new ListenerSet();
    /**
     * The running background task, or null; start() launches one only when this is null, and
     * finishUpdate() or stop() clear it.
     */
    private UpdateTask updateTask;

    public enum UpdateStatus {
        SUCCESS_UP_TO_DATE,
        SUCCESS_CHANGED,
        ERROR;

        public boolean isChanged() {
            return this == SUCCESS_CHANGED;
        }
    }

    public interface UpdateListener {
        void onResult(UpdateStatus status, Exception e);
    }

    /**
     * Per-pass persistence: cached hash and server info feed the conditional requests, and loaded
     * state is saved here once a run succeeds.
     */
    public interface ChannelStore {
        String getHash(ChannelPass channelPass);
        boolean checkState(ChannelPass pass, String hash, String tmpPath, ApiClient.ServerInfo serverInfo);
        void saveState(ChannelPass pass, Object stat, String hash, ApiClient.ServerInfo serverInfo);
        void clearAll();
        void notifyChanged(Set<ChannelPass> set);
        String getSavedHash(ChannelPass pass, String hash);
        /**
         * Asked by storeChannelState when a response carried no hash; an empty or null return
         * makes that channel fail the run.
         */
        String resolveHash(ChannelPass pass, String oldHash);
        ServerInfo getServerInfo(ChannelPass pass);
    }

    public ChannelUpdatePass(String title, ChannelPass[] passes, ChannelStore store) {
        super(title);
        assert passes != null && passes.length > 0;
        this.passes = passes;
        this.store = store;
    }

    public void addListener(UpdateListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * States are saved and listeners told only when finish(result.error) returns true. In a
     * SUCCESS_CHANGED result, changedChannels holds every channel of the run, so the null-hash
     * check keeps only those loaded this time. For example, with three passes of which one got a
     * new body, one state is saved and notifyChanged receives a one-element set.
     */
    private void handleResult(UpdateResult result, ServerInfo serverInfo) {
        if (finish(result.error)) {
            if (result.status.isChanged()) {
                assert serverInfo != null;
                assert result.changedChannels != null;
                Set<ChannelPass> changed = new HashSet(result.changedChannels.length);
                for (ChannelState state : result.changedChannels) {
                    if (state.hash != null) {
                        store.saveState(state.pass, state.state, state.hash, serverInfo);
                        changed.add(state.pass);
                    }
                }
                assert !changed.isEmpty();
                store.notifyChanged(changed);
            }
            listeners.notifyResult(result);
        }
    }

    @Override // com.opera.max.util.ManagedTask
    protected void start() {
        // A run already in progress is left alone rather than restarted.
        if (this.updateTask == null) {
            this.updateTask = new UpdateTask();
            this.updateTask.execute(new Void[0]);
        }
    }

    @Override // com.opera.max.util.ManagedTask
    protected void stop() {
        if (this.updateTask != null) {
            // AsyncTask does not call onPostExecute for a cancelled task, so this run's result is
            // never delivered.
            this.updateTask.cancel(true);
            this.updateTask = null;
        }
    }

    /**
     * Gives callers that already hold a response their own worker; they pass the response to
     * fetch() and the result to deliver(), which commits it like a background run.
     */
    public UpdateFetcher createWorker() {
        return new UpdateWorker();
    }

    public static class UpdateResult {
        public final UpdateStatus status;
        public final Exception error;
        public final ChannelState[] changedChannels;

        private static UpdateResult upToDate() {
            return new UpdateResult();
        }

        private static UpdateResult changed(ChannelState[] changed) {
            return new UpdateResult(changed);
        }

        /**
         * Non-Exception throwables are wrapped so that the error field is always an Exception.
         */
        private static UpdateResult failed(Throwable error) {
            if (error instanceof Exception) {
                return new UpdateResult((Exception) error);
            }
            return new UpdateResult(new Exception(error));
        }

        private UpdateResult() {
            this.status = UpdateStatus.SUCCESS_UP_TO_DATE;
            this.error = null;
            this.changedChannels = null;
        }

        private UpdateResult(ChannelState[] changed) {
            this.status = UpdateStatus.SUCCESS_CHANGED;
            this.error = null;
            this.changedChannels = changed;
        }

        private UpdateResult(Exception error) {
            this.status = UpdateStatus.ERROR;
            this.error = error;
            this.changedChannels = null;
        }
    }

    private class UpdateWorker implements UpdateFetcher {
        /**
         * Server identity pinned by the first response this worker checks; volatile because it is
         * written by the fetching code and later read in deliver().
         */
        private volatile ApiClient.ServerInfo serverInfo;

        public UpdateWorker() {
        }

        /**
         * The batched hash query runs first so that dynamic-id channels have their streams before
         * updateAll; a failure there ends the run before any path-based channel is requested.
         */
        public UpdateResult updateChannels(ChannelSet channelSet) {
            if (!channelSet.byId.isEmpty()) {
                try {
                    fetchHashes(channelSet.byId);
                } catch (Throwable error) {
                    ApiClient.logError("ChannelUpdater", error);
                    return UpdateResult.failed(error);
                }
            }
            return updateAll(channelSet.channels);
        }

        @Override
        public UpdateResult fetch(ApiClient.ServerResponse response) throws IOException {
            // Only dynamic-id passes take part; the given response is treated as the batched JSON
            // reply, and path-based passes are not requested.
            ChannelSet channelSet = ChannelSet.ofWithId(ChannelUpdatePass.this.passes);
            checkServerVersion(response);
            if (!channelSet.byId.isEmpty()) {
                parseChannelsJson(channelSet.byId, response);
            }
            return updateAll(channelSet.channels);
        }

        /**
         * True when the traffic-routing-rules channel received a body in this run; updateAll then
         * treats server errors on path-based channels as "no change" instead of failing the run.
         */
        private boolean hasRoutingRules(ChannelState[] changed) {
            boolean found = false;
            for (ChannelState state : changed) {
                if (state.pass.getDynamicId() != null && state.pass.getDynamicId().intValue() == TurboClient.DCChannelId.TRAFFIC_ROUTING_RULES.value && state.stream != null) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        /**
         * Updates channels in order and stops at the first exception, calling store.clearAll()
         * first if some channels had already loaded. When anything changed, the result carries all
         * states, not only the changed ones.
         */
        private UpdateResult updateAll(ChannelState[] channelInfos) {
            boolean ignoreServerErrors = hasRoutingRules(channelInfos);
            int changes = 0;
            for (ChannelState state : channelInfos) {
                try {
                    if (updateChannel(state, ignoreServerErrors)) {
                        changes++;
                    }
                } catch (Throwable error) {
                    if (changes > 0) {
                        ChannelUpdatePass.this.store.clearAll();
                    }
                    ApiClient.logError("ChannelUpdater", error);
                    return UpdateResult.failed(error);
                }
            }
            return changes > 0 ? UpdateResult.changed(channelInfos) : UpdateResult.upToDate();
        }

        @Override
        public void deliver(UpdateResult result) {
            ChannelUpdatePass.this.handleResult(result, this.serverInfo);
        }

        /**
         * Returns true when new content was loaded into channelInfo, and false when the server
         * reported no change or a tolerated server error occurred.
         */
        private boolean updateChannel(ChannelState channelInfo, boolean ignoreServerErrors) throws IOException {
            boolean updated = true;
            if (channelInfo.pass.getDynamicId() != null) {
                // A dynamic-id channel changes only when the batched JSON supplied a body; the
                // state is itself the stream source and already holds the hash from
                // parseChannelsJson.
                if (channelInfo.stream != null) {
                    storeChannelState(channelInfo, channelInfo, channelInfo.hash);
                } else {
                    updated = false;
                }
            } else {
                HttpRequest request = ApiClient.request(channelInfo.pass.getPath() + channelInfo.pass.getName());
                // Before the first response no server is pinned, so any stored hash with recorded
                // server info is sent; afterwards only hashes from the pinned server are sent.
                String hash = getCachedHash(channelInfo.pass);
                if (hash != null) {
                    request.header("If-None-Match", hash);
                }
                ServerResponse response = request.build().send();
                boolean changed = checkServerVersion(response);
                // A 304 is trusted unless this was the worker's first response and the stored hash
                // turns out to belong to another server. For example, with the store holding
                // server A and the reply coming from B, getCachedHash now returns null and the
                // channel is requested again.
                if (hash != null && response.getStatusCode() == 304) {
                    if (!changed || getCachedHash(channelInfo.pass) != null) {
                        return false;
                    }
                    // The cached hash belonged to another server, so fetch the channel again without it
                    response = ApiClient.request(channelInfo.pass.getPath() + channelInfo.pass.getName()).build().send();
                    checkServerVersion(response);
                }
                try {
                    response.ensureSuccess();
                } catch (ServerErrorException error) {
                    ApiClient.logError("ChannelUpdater", error);
                    // A server error is swallowed only when hasRoutingRules was true; the channel
                    // then counts as unchanged and keeps a null hash.
                    if (!ignoreServerErrors) {
                        throw error;
                    }
                    return false;
                }
                // The response's Etag becomes the channel's hash.
                storeChannelState(channelInfo, response, response.header("Etag"));
            }
            return updated;
        }

        private void storeChannelState(ChannelState channelInfo, IoUtils.StreamSource data, String hash) throws IOException {
            // A missing hash gets one last chance from the store before the channel is rejected.
            if (StringUtils.isEmpty(hash)) {
                hash = ChannelUpdatePass.this.store.resolveHash(channelInfo.pass, hash);
            }
            if (StringUtils.isEmpty(hash)) {
                String error = "Empty hash for channel=" + channelInfo.pass.getName();
                Logger.error("ChannelUpdater", error);
                throw new ApiException(error);
            }
            // A hash with any whitespace, like "abc def", is rejected.
            if (hash.matches("(?s).*\\s.*")) {
                String error2 = "Whitespaces in hash for channel=" + channelInfo.pass.getName();
                Logger.error("ChannelUpdater", error2);
                throw new ApiException(error2);
            }
            // The hash is passed as the second loadFromSource argument; a null state counts as a
            // failed load.
            channelInfo.state = loadChannel(channelInfo.pass, data, hash, this.serverInfo);
            if (channelInfo.state == null) {
                String error3 = "saveChannelState() failed for channel=" + channelInfo.pass.getName();
                Logger.error("ChannelUpdater", error3);
                throw new ApiException(error3);
            }
            // Set only after a successful load, so a non-null hash marks exactly the channels that
            // handleResult saves.
            channelInfo.hash = hash;
        }

        /**
         * Returns true only for the first response this worker sees. A response from a different
         * server resets the task and aborts the run, so states from two servers are never combined
         * in one run.
         */
        private boolean checkServerVersion(ServerResponse response) throws ApiException {
            ServerInfo info = response.getInfo().parse();
            if (this.serverInfo == null) {
                this.serverInfo = info;
                return true;
            } else if (this.serverInfo.isSameServer(info)) {
                return false;
            } else {
                ChannelUpdatePass.this.reset();
                throw new ApiException("Server suddenly changed while updating channels");
            }
        }

        /**
         * Returns null, meaning no usable hash, when the store has no server info for the pass or
         * that info differs from the pinned server.
         */
        private String getCachedHash(ChannelPass channelPass) {
            ServerInfo cachedServerInfo = ChannelUpdatePass.this.store.getServerInfo(channelPass);
            if (cachedServerInfo == null || (this.serverInfo != null && !cachedServerInfo.isSameServer(this.serverInfo))) {
                return null;
            }
            return StringUtils.normalize(ChannelUpdatePass.this.store.getHash(channelPass));
        }

        /**
         * Builds the batched query parameter as comma-joined id=hash pairs, using 0 where no hash
         * is usable. For example, ids 3 and 7 where only 3 has hash ab give 3=ab,7=0, in HashMap
         * iteration order.
         */
        private String buildHashParam(HashMap<Integer, ChannelState> byId) {
            ArrayList<String> parts = new ArrayList();
            for (Map.Entry<Integer, ChannelState> entry : byId.entrySet()) {
                String hash = getCachedHash(((ChannelState) entry.getValue()).pass);
                parts.add(entry.getKey() + "=" + (hash != null ? hash : "0"));
            }
            return TextUtils.join(",", parts);
        }

        private void fetchHashes(HashMap<Integer, ChannelState> byId) throws IOException {
            String hashParam = buildHashParam(byId);
            ServerResponse response = ApiClient.query(hashParam);
            // The first parameter was built before any server was pinned and may include hashes
            // from another server; if filtering against the now-pinned server changes it, the
            // query is repeated.
            if (checkServerVersion(response)) {
                String newHashParam = buildHashParam(byId);
                if (!StringUtils.equal(hashParam, newHashParam)) {
                    response = ApiClient.query(newHashParam);
                    checkServerVersion(response);
                }
            }
            parseChannelsJson(byId, response);
        }

        private void parseChannelsJson(HashMap<Integer, ChannelState> byId, ServerResponse response) throws IOException {
            // A 304 leaves every stream null, so no dynamic-id channel changes.
            if (response.getStatusCode() != 304) {
                response.ensureSuccess();
                response.checkContentType("application/json", "text/json");
                String etag = response.header("Etag");
                try {
                    JSONObject json = new JSONObject(IoUtils.readString(response));
                    Iterator i = json.keys();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        try {
                            // Keys are channel ids; ids not in byId are skipped, and non-numeric
                            // keys are logged and skipped.
                            ChannelState info = (ChannelState) byId.get(Integer.valueOf(Integer.parseInt(key)));
                            if (info != null) {
                                // Each channel's hash combines the single response Etag with that
                                // channel's own key.
                                info.hash = ApiClient.makeHash(etag, key);
                                // The channel's JSON value is kept as UTF-8 bytes for
                                // updateChannel to load.
                                info.stream = new ByteArrayInputStream(json.getString(key).getBytes("UTF-8"));
                            }
                        } catch (NumberFormatException e) {
                            Logger.error("ChannelUpdater", "Could not convert dynamic key to integer, key=", key);
                        }
                    }
                } catch (JSONException error) {
                    // JSON errors become IOExceptions so they fail the run like network errors.
                    throw new IOException("JSON error", error);
                }
            }
        }

        private Object loadChannel(ChannelPass pass, IoUtils.StreamSource data, String hash, ServerInfo serverInfo) throws IOException {
            return pass.loadFromSource(data, hash, serverInfo, ChannelUpdatePass.this.store);
        }
    }

    /**
     * Delivers a result to one listener as a targeted message, passing its status and error but
     * not the changed channels.
     */
    private static class ListenerNotifier extends TargetedMessage {
        public ListenerNotifier(UpdateListener client) {
            super(client);
        }

        @Override
        protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
            UpdateResult result = (UpdateResult) obj;
            ((UpdateListener) getTarget()).onResult(result.status, result.error);
            return true;
        }
    }

    private static class ListenerSet extends MessageRegistry {
        private ListenerSet() {
        }

        public void addListener(UpdateListener listener) {
            add(new ListenerNotifier(listener));
        }

        /**
         * Sends the result to every registered notifier with what code 0.
         */
        public void notifyResult(UpdateResult result) {
            dispatch(result, 0);
        }
    }

    /**
     * Pairs each pass with a fresh ChannelState. The channels array keeps pass order, and byId
     * indexes the same objects by dynamic id, so filling a state through either view is seen by
     * both. A repeated id keeps only the last pass in byId.
     */
    private static class ChannelSet {
        public final HashMap<Integer, ChannelState> byId;
        public final ChannelState[] channels;

        private ChannelSet(ChannelPass[] passes) {
            this.byId = new HashMap();
            this.channels = new ChannelState[passes.length];
            for (int i = 0; i < passes.length; i++) {
                this.channels[i] = new ChannelState(passes[i]);
                Integer id = passes[i].getDynamicId();
                if (id != null) {
                    this.byId.put(id, this.channels[i]);
                }
            }
        }

        public static ChannelSet of(ChannelPass[] passes) {
            return new ChannelSet(passes);
        }

        /**
         * Same as of(), but passes without a dynamic id are dropped.
         */
        public static ChannelSet ofWithId(ChannelPass[] passes) {
            ArrayList<ChannelPass> passesWithId = new ArrayList();
            for (ChannelPass pass : passes) {
                if (pass.getDynamicId() != null) {
                    passesWithId.add(pass);
                }
            }
            return new ChannelSet((ChannelPass[]) passesWithId.toArray(new ChannelPass[passesWithId.size()]));
        }
    }

    /**
     * Scratch state of one channel for one run; for dynamic-id channels it also serves as the
     * stream source, with the stream set by parseChannelsJson.
     */
    private static class ChannelState implements IoUtils.StreamSource {
        public String hash;
        public final ChannelPass pass;
        public Object state;
        public InputStream stream;

        public ChannelState(ChannelPass pass) {
            this.pass = pass;
        }

        @Override
        public InputStream open() {
            return this.stream;
        }
    }

    public interface UpdateFetcher {
        void deliver(UpdateResult updateResult);

        UpdateResult fetch(ServerResponse serverResponse) throws IOException;
    }

    /**
     * Runs one update off the main thread and commits it in onPostExecute.
     */
    private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {
        private final UpdateWorker worker;

        private UpdateTask() {
            this.worker = new UpdateWorker();
        }

        @Override
        protected UpdateResult doInBackground(Void... params) {
            return doUpdate(params);
        }

        @Override
        protected void onPostExecute(UpdateResult result) {
            finishUpdate(result);
        }

        protected UpdateResult doUpdate(Void... params) {
            return this.worker.updateChannels(ChannelSet.of(ChannelUpdatePass.this.passes));
        }

        /**
         * Delivers only while this run is still registered; the field is cleared first so that
         * start() can launch the next run.
         */
        protected void finishUpdate(UpdateResult result) {
            assert ChannelUpdatePass.this.updateTask != null;
            if (ChannelUpdatePass.this.updateTask != null) {
                ChannelUpdatePass.this.updateTask = null;
                this.worker.deliver(result);
            }
        }
    }
}
