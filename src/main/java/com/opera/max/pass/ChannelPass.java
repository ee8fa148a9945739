/*
 * Holds the state of one server channel: subclasses turn JSON text into a result object in
 * parseJson and act on it in process. apply records the hash and response state, runs process,
 * and, when asked, posts a change notice to every subscribed listener on that listener's own
 * looper. The load path reads text from a stream source, lets the channel store handle it, parses
 * it, and throws the result away if the store rejects the state.
 */
package com.opera.max.pass;

import android.os.Looper;
import android.util.JsonReader;

import com.opera.max.util.ApiClient.ServerInfo;
import com.opera.max.util.Callback;
import com.opera.max.util.ConsumerCallback;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.web.LocaleUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;

abstract public class ChannelPass {
    public interface PassDataListener {
        void onDataChanged();
    }

    /**
     * Pairs a listener with a looper, so that tasks.postAll runs onDataChanged on that looper's
     * thread and not on the caller's.
     */
    private static class ListenerTask extends TargetedTask {
        public ListenerTask(PassDataListener target, Looper looper) {
            super(target, looper);
        }

        @Override
        protected void execute() {
            ((PassDataListener) getTarget()).onDataChanged();
        }
    }

    private final String name;
    private final String path;
    /**
     * Kept apart from hash so isHashChanged can tell whether any apply call has replaced the
     * starting value.
     */
    private final String initialHash;
    private final Integer dynamicId;
    protected final TaskRegistry tasks = new TaskRegistry();
    private String hash;
    private ServerInfo responseState;

    protected ChannelPass(String name, String initialHash, Integer dynamicId, String path) {
        this.name = name;
        this.initialHash = initialHash;
        this.hash = initialHash;
        this.dynamicId = dynamicId;
        this.path = path;
        // Exactly one of dynamicId and path must be non-null: both null or both set throws.
        if ((dynamicId == null && path == null) || (dynamicId != null && path != null)) {
            throw new RuntimeException("Need one of dynamicId or path to be set!");
        }
    }

    protected ChannelPass(String name, Integer dynamicId, String path) {
        this(name, "", dynamicId, path);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Integer getDynamicId() {
        return dynamicId;
    }

    public String getHash() {
        return hash;
    }

    public ServerInfo getResponseState() {
        return responseState;
    }

    public boolean isHashChanged() {
        return !StringUtils.areEqual(hash, initialHash);
    }

    public Callback subscribe(PassDataListener listener) {
        // Delivery goes to the calling thread's looper, so call this from the thread that should
        // receive the notices.
        return subscribe(listener, Looper.myLooper());
    }

    public Callback subscribe(PassDataListener listener, Looper looper) {
        tasks.add(new ListenerTask(listener, looper));
        return new ConsumerCallback(tasks, listener);
    }

    public void unsubscribe(PassDataListener listener) {
        tasks.remove(listener);
    }

    /**
     * Unlike the two-argument overload, this one replaces hash and response state before
     * processing, so isHashChanged and getResponseState reflect this data. Listeners are posted
     * only after process returns.
     */
    public Object apply(Object data, String hash, ServerInfo responseState, boolean notify) {
        assert data != null && hash != null && responseState != null;
        this.hash = hash;
        this.responseState = responseState;
        Object res = process(data);
        if (notify) {
            tasks.postAll();
        }
        return res;
    }

    public Object apply(Object data, boolean notify) {
        assert(data != null);
        Object res = process(data);
        if (notify) {
            tasks.postAll();
        }
        return res;
    }

    protected abstract Object parseJson(JsonReader jr, ServerInfo state);

    protected abstract Object process(Object object);

    public static String getLocale() {
        String lang = LocaleUtils.getLanguage();
        // A null language or any code not exactly two characters long falls back to "en". For
        // example, a three-letter code becomes "en".
        if (lang == null || lang.length() != 2) {
            lang = "en";
        }
        return lang;
    }

    protected Object parseString(String json, ServerInfo state) {
        assert(json != null);
        Object res = null;
        JsonReader jr = null;
        StringReader sr = null;
        try {
            sr = new StringReader(json);
            jr = new JsonReader(sr);
            // Once the JsonReader owns the StringReader, sr is cleared so finally closes it only
            // through jr. If the JsonReader constructor threw, sr is still set and gets closed
            // directly.
            sr = null;
            res = parseJson(jr, state);
        } catch (Throwable t) {
            Logger.error(name, "Failed to get channel state from string, error=", t.getMessage());
        } finally {
            IoUtils.closeQuietly(jr);
            IoUtils.closeQuietly((Closeable) sr);
        }
        return res;
    }

    protected Object loadFromSource(IoUtils.StreamSource source, String hash, ServerInfo state, ChannelUpdatePass.ChannelStore store) throws IOException {
        String json = IoUtils.readString(source);
        // The store receives the raw text, and its return value is what gets parsed and checked.
        json = store.getSavedHash(this, json);
        Object res = parseString(json, state);
        // The store's check runs only after a successful parse. A rejected state drops the result
        // and clears the whole store.
        if (res != null && !store.checkState(this, json, hash, state)) {
            res = null;
            store.clearAll();
        }
        return res;
    }
}
