/*
 * A channel pass whose payload is an archive loaded into CoBrandingManager. On success the
 * resulting operator info is wrapped in a ChannelHolder, which becomes the active holder when
 * process() receives it as saved state. The hash "0" selects the default operator info without
 * reading the archive.
 */
package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.OperatorInfo;
import com.opera.max.util.ApiClient;
import com.opera.max.util.IoUtils;

import java.io.IOException;
import java.util.zip.ZipException;

public class ZipChannelPass extends ChannelPass {
    /**
     * Replaced by process() with the holder that a successful load returned.
     */
    private ChannelHolder holder;

    static class ChannelHolder {
        public final OperatorInfo cache;

        public ChannelHolder() {
            this.cache = CoBrandingManager.getDefault();
        }

        public ChannelHolder(OperatorInfo cache) {
            if (cache != null) {
                this.cache = cache;
            } else {
                this.cache = CoBrandingManager.getDefault();
            }
        }
    }

    public ZipChannelPass(String title) {
        super(title, "0", null, "/");
        this.holder = new ChannelHolder();
    }

    public OperatorInfo getCache() {
        return this.holder.cache;
    }

    /**
     * A pass whose operator info has no hash counts as up to date.
     */
    public boolean isUpToDate() {
        String cacheHash = this.holder.cache.getHash();
        return cacheHash == null || cacheHash.equals(getHash());
    }

    @Override
    protected Object parseJson(JsonReader reader, ApiClient.ServerInfo serverInfo) {
        return null;
    }

    /**
     * The filename argument receives the channel hash from the update pass and names the entry
     * loaded into CoBrandingManager; returning null makes the update pass fail this channel.
     */
    @Override
    protected Object loadFromSource(IoUtils.StreamSource archive, String filename, ApiClient.ServerInfo serverInfo, ChannelUpdatePass.ChannelStore store) throws IOException {
        CoBrandingManager mgr = CoBrandingManager.getInstance();
        OperatorInfo cache;
        if ("0".equals(filename)) {
            cache = CoBrandingManager.getDefault();
        } else {
            try {
                mgr.load(archive, filename);
            } catch (ZipException error) {
                return null;
            }
            cache = mgr.find(filename);
            // If the archive loaded but no operator info exists under that name, the entry is
            // removed again.
            if (cache == null) {
                mgr.remove(filename);
                return null;
            }
        }
        // Registration happens only on success and links this pass to the hash and server.
        mgr.register(this, filename, serverInfo);
        return new ChannelHolder(cache);
    }

    @Override
    protected Object process(Object savedState) {
        assert savedState != null && (savedState instanceof ChannelHolder);
        // The saved state is expected to be a ChannelHolder from loadFromSource; its operator info
        // becomes the one getCache() returns.
        this.holder = (ChannelHolder) savedState;
        return null;
    }

    protected ChannelHolder wrapCache(OperatorInfo cache) {
        return new ChannelHolder(cache);
    }
}
