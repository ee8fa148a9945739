package com.meldabex.adv.help.init;

import android.content.Context;

import com.meldabex.adv.config.AdvConfigParser;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.util.AdvPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad SDK's entry point: holds the application context, the per-mid settings of
 * res/xml/adv_config.xml (replaced by the ad server's configuration when one arrives) and the ad
 * server address.
 */
public class MagicSdk {
    /**
     * Preference holding the ad server address; without it the address of the ad_server_url
     * resource is used.
     */
    public static final String PREF_SERVER_URL = "adv_server_url";

    public interface InitListener {
        void onSdkInitialized(MagicSdk sdk);
    }

    private static final MagicSdk instance = new MagicSdk();

    private Context context;
    private final AdvProvider provider = new AdvProvider();
    private final Map<Integer, AdvType> advTypes = new HashMap<>();

    public static MagicSdk getInstance() {
        return instance;
    }

    /**
     * Only the first call initializes; the listener of every call hears of it right away.
     */
    public synchronized void sdkInitialize(Context ctx, InitListener listener) {
        if (context == null) {
            context = ctx.getApplicationContext();
            advTypes.putAll(AdvConfigParser.parseConfig(context));
        }
        if (listener != null) {
            listener.onSdkInitialized(this);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public AdvProvider getProvider() {
        return provider;
    }

    /**
     * The settings of a mid; a mid that no configuration names gets the defaults.
     */
    public synchronized AdvType getAdvType(int mid) {
        AdvType type = advTypes.get(mid);
        if (type == null) {
            type = new AdvType(mid);
            advTypes.put(mid, type);
        }
        return type;
    }

    /**
     * Copies the server's settings into the AdvType objects already handed out, so their holders
     * see them.
     */
    public synchronized void updateAdvType(AdvType update) {
        AdvType type = getAdvType(update.getMid());
        type.setSupport(update.getSupport());
        type.setFlag(update.getFlag());
        type.setMaxShow(update.getMaxShow());
        type.setMaxClick(update.getMaxClick());
        type.setMaxRequest(update.getMaxRequest());
    }

    public String getServerUrl() {
        String url = AdvPrefs.getStringOrDefault(context, PREF_SERVER_URL,
                context.getString(com.opera.max.R.string.ad_server_url));
        return url.endsWith("/") ? url : url + "/";
    }
}
