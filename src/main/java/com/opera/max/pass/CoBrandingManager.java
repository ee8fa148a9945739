package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.OperatorInfo;
import com.opera.max.util.ApiClient;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.OperatorLookupTask;
import com.opera.max.util.TargetedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Operator co-branding: the operator's name, texts, colours and logos, sent by the Max server as a
 * zip archive on the "cobranding" channel (a ZipChannelPass). Each archive is unpacked into a
 * folder named by its hash; the operator of the archive last saved is the current one. Hash "0"
 * is the server's way to say: no co-branding.
 */
public class CoBrandingManager {
    private static final String TAG = "CoBranding";
    /** The archive's text entries, as properties with the OperatorInfo.KEY_* names. */
    public static final String PROPERTIES_ENTRY = "operator.properties";

    public interface CoBrandingListener {
        void onCoBrandingChanged(OperatorInfo operatorInfo);
    }

    private static final OperatorInfo DEFAULT = new OperatorInfo(null, null, null);
    private static CoBrandingManager instance;

    private static final String KEY_OPERATOR = "looked_up_operator";

    private final Context context;
    private final File rootDir;
    private final SharedPreferences prefs;
    private final ZipChannelPass channel;
    private final ChannelUpdatePass updatePass;
    private final MessageRegistry listeners = new MessageRegistry();
    private volatile String registeredName;
    private OperatorInfo current = DEFAULT;

    public static synchronized CoBrandingManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoBrandingManager(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    /** The manager once created, or null before. */
    public static synchronized CoBrandingManager getInstance() {
        return instance;
    }

    /** Creates the manager, which restores the saved operator and asks the server for changes. */
    public static void init(Context context) {
        getInstance(context);
    }

    public static OperatorInfo getOperatorInfo(Context context) {
        return getInstance(context).current;
    }

    /** The operator info used when there is no co-branding. */
    public static OperatorInfo getDefault() {
        return DEFAULT;
    }

    private CoBrandingManager(Context context) {
        this.context = context;
        rootDir = new File(context.getFilesDir(), "cobranding");
        prefs = context.getSharedPreferences("com.opera.max.cobranding", Context.MODE_PRIVATE);
        channel = new ZipChannelPass("cobranding");
        updatePass = new ChannelUpdatePass("CoBrandingUpdater", new ChannelPass[] {channel},
                new ChannelPrefsStore(prefs) {
                    @Override
                    public void notifyChanged(Set<ChannelPass> set) {
                        setCurrent(channel.getCache());
                    }
                });
    }

    private void start() {
        ChannelPrefsStore saved = new ChannelPrefsStore(prefs);
        String hash = saved.getHash(channel);
        ApiClient.ServerInfo serverInfo = saved.getServerInfo(channel);
        OperatorInfo info = hash != null ? find(hash) : null;
        if (info != null && serverInfo != null) {
            channel.apply(channel.wrapCache(info), hash, serverInfo, false);
            current = info;
        }
        updatePass.update();
        // The co-branding follows the operator the server sees this client on: when that
        // operator is another than last time, the archive is asked for again.
        OperatorLookupTask.fetchOperatorDetails(context, new OperatorLookupTask.OperatorCallback() {
            @Override
            public void onFailure() {
                Logger.warn(TAG, "Operator lookup failed");
            }

            @Override
            public void onSuccess(String operator) {
                if (!operator.equals(prefs.getString(KEY_OPERATOR, null))) {
                    prefs.edit().putString(KEY_OPERATOR, operator).apply();
                    updatePass.update();
                }
            }
        }).execute();
    }

    private void setCurrent(OperatorInfo info) {
        current = info;
        removeExcept(info.getHash());
        listeners.dispatch(info, 0);
    }

    public ChannelUpdatePass getUpdatePass() {
        return updatePass;
    }

    /**
     * While the first connection runs, it starts the updates itself; leaving the mode with
     * updateNow asks the server again at once.
     */
    public void setFirstConnectionMode(boolean enabled, boolean updateNow) {
        if (!enabled && updateNow) {
            updatePass.update();
        }
    }

    /** Unpacks an archive into the folder for its name (replacing one left from before). */
    public void load(IoUtils.StreamSource archive, String name) throws IOException {
        File dir = new File(rootDir, name);
        IoUtils.recreateDirectory(dir);
        ZipInputStream zip = new ZipInputStream(archive.open());
        try {
            ZipEntry entry;
            int count = 0;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    IoUtils.copyToFile(zip, new File(dir, new File(entry.getName()).getName()));
                    count++;
                }
            }
            if (count == 0) {
                throw new ZipException("Empty co-branding archive " + name);
            }
        } finally {
            IoUtils.closeQuietly(zip);
        }
    }

    /** The operator of an unpacked archive; null when it is missing or has no properties. */
    public OperatorInfo find(String name) {
        File dir = new File(rootDir, name);
        File file = new File(dir, PROPERTIES_ENTRY);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            Logger.error(TAG, "Can't read ", file.getPath());
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
        return new OperatorInfo(name, properties, dir);
    }

    public void remove(String name) {
        IoUtils.deleteRecursively(new File(rootDir, name));
    }

    /** Records the archive the channel just loaded; it becomes current once the load is saved. */
    public void register(ZipChannelPass pass, String name, ApiClient.ServerInfo serverInfo) {
        registeredName = name;
        Logger.debug(TAG, "Loaded co-branding ", name, " of ", pass.getName(), " from ", serverInfo);
    }

    private void removeExcept(String keep) {
        File[] dirs = rootDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String name = dir.getName();
                if (!name.equals(keep) && !name.equals(registeredName)) {
                    remove(name);
                }
            }
        }
    }

    public void addListener(CoBrandingListener listener) {
        listeners.add(new TargetedMessage(listener) {
            @Override
            protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
                ((CoBrandingListener) getTarget()).onCoBrandingChanged((OperatorInfo) obj);
                return true;
            }
        });
    }

    public void removeListener(CoBrandingListener listener) {
        listeners.remove(listener);
    }
}
