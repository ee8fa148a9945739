package com.opera.max.pass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.JsonReader;

import com.opera.max.R;
import com.opera.max.ui.v2.pass.AppInstallSuccessActivity;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
import com.opera.max.util.ApiClient;
import com.opera.max.util.Callback;
import com.opera.max.util.ConsumerCallback;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.HostAddress;
import com.opera.max.util.Logger;
import com.opera.max.util.MessageRegistry;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedMessage;
import com.opera.max.util.TurboClient;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ServerTimeManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The pass store: the passes the Max server offers this client and their state. The passes come
 * on the "passes" channel, fetched and kept up to date by a ChannelUpdatePass and saved in
 * preferences between runs. The manager activates passes (PassActivator), runs the PassTimer that
 * moves passes through their states, and tells listeners about state changes and pass logos.
 */
public class PassManager {
    private static final String TAG = "PassManager";
    private static final long REFRESH_PERIOD = 6 * DateUtils.HOUR_IN_MILLIS;
    private static final long RETRY_PERIOD = 15 * DateUtils.MINUTE_IN_MILLIS;
    private static final int MSG_STATE = 1;
    private static final int MSG_CHANGE = 2;

    /** Something about a pass changed that screens show, such as its logo: the key tells what. */
    public interface PassChangeListener {
        void onPassChanged(String key);
    }

    public interface PassStateListener {
        void onPassStateChanged(Pass pass, Pass.PassState previousState);
    }

    public enum StoreState {
        EMPTY,
        LOADED;

        /** The store holds the server's passes (saved or fetched). */
        public boolean isValid() {
            return this == LOADED;
        }
    }

    /** Maps server host names to the addresses the server wants them reached at. */
    public static class HostMap {
        private final Map<String, HostAddress> hosts;

        HostMap(Map<String, HostAddress> hosts) {
            this.hosts = hosts;
        }

        public HostAddress lookup(String host) {
            return host == null ? null : hosts.get(host);
        }
    }

    private static class StoreData {
        final PassSettings settings;
        final String logoKey;
        final HostMap hostMap;
        final Map<String, Pass> passes;

        StoreData(PassSettings settings, String logoKey, HostMap hostMap, Map<String, Pass> passes) {
            this.settings = settings;
            this.logoKey = logoKey;
            this.hostMap = hostMap;
            this.passes = passes;
        }
    }

    /**
     * The passes channel: {"operator_name": s, "logo": url, "hosts": {host: "host:port"},
     * "passes": [pass, ...]}. Passes that fail to parse are left out.
     */
    public class PassStore extends ChannelPass {
        private StoreData data = new StoreData(new PassSettings(null), null,
                new HostMap(new HashMap<String, HostAddress>()), new LinkedHashMap<String, Pass>());

        PassStore() {
            super("passes", TurboClient.DCChannelId.PASSES.value, null);
        }

        public Map<String, Pass> getPassMap() {
            return data.passes;
        }

        public List<Pass> getAllPasses() {
            return new ArrayList<>(data.passes.values());
        }

        public String getLogoKey() {
            return data.logoKey;
        }

        @Override
        protected Object parseJson(JsonReader jr, ApiClient.ServerInfo state) {
            try {
                return readStore(jr);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to parse passes: ", e.toString());
                return null;
            }
        }

        @Override
        protected Object process(Object object) {
            data = (StoreData) object;
            return object;
        }
    }

    private static PassManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final ApplicationManager appManager;
    private final PassStore store;
    private final ChannelUpdatePass updatePass;
    private final PassTimer timer;
    private final MessageRegistry stateListeners = new MessageRegistry();
    private final MessageRegistry changeListeners = new MessageRegistry();
    private final Map<String, Pass.PassState> knownStates = new HashMap<>();
    private boolean firstConnectionMode;
    private String popupPassId;

    private final HandlerTask refreshTask = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            updatePass.update();
        }
    };

    private final ChannelUpdatePass.UpdateListener updateListener = new ChannelUpdatePass.UpdateListener() {
        @Override
        public void onResult(ChannelUpdatePass.UpdateStatus status, Exception e) {
            if (!firstConnectionMode) {
                refreshTask.postDelayed(status == ChannelUpdatePass.UpdateStatus.ERROR ? RETRY_PERIOD : REFRESH_PERIOD);
            }
        }
    };

    /** An app got installed: the passes waiting for it start. */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                onAppInstalled(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    private final LogoCache.LogoLoadCallback logoCallback = new LogoCache.LogoLoadCallback() {
        @Override
        public void onLogoLoaded(String key, android.graphics.drawable.BitmapDrawable drawable) {
            changeListeners.dispatch(key, MSG_CHANGE);
            if (drawable != null) {
                offerPopup();
            }
        }
    };

    public static synchronized PassManager getInstance(Context context) {
        if (instance == null) {
            instance = new PassManager(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    /** The manager once created, or null before. */
    public static synchronized PassManager getInstance() {
        return instance;
    }

    private PassManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.passes", Context.MODE_PRIVATE);
        // Made here, on the main thread: the passes are read on a worker thread.
        appManager = ApplicationManager.getInstance(context);
        store = new PassStore();
        updatePass = new ChannelUpdatePass("PassUpdater", new ChannelPass[] {store}, new ChannelPrefsStore(prefs) {
            @Override
            public void notifyChanged(Set<ChannelPass> set) {
                onStoreChanged();
            }
        });
        timer = new PassTimer(this);
    }

    private void start() {
        ChannelPrefsStore saved = new ChannelPrefsStore(prefs);
        String json = prefs.getString(ChannelPrefsStore.key(store, "data"), null);
        ApiClient.ServerInfo serverInfo = saved.getServerInfo(store);
        if (json != null && serverInfo != null) {
            Object data = store.parseString(json, serverInfo);
            if (data != null) {
                store.apply(data, saved.getHash(store), serverInfo, false);
            }
        }
        for (Pass pass : store.getAllPasses()) {
            knownStates.put(pass.id, pass.getState());
        }
        addListener(new PassNotifier(context));
        addListener(PassExpirationNotificationControl.getInstance(context));
        LogoCache.getInstance(context).addListener(logoCallback);
        // Logos that failed to load are fetched again once a network is back.
        ConnectivityMonitor.getInstance(context).addListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(NetworkInfo info) {
                LogoCache.getInstance(PassManager.this.context).onNetworkChanged(info);
            }
        });
        updatePass.addListener(updateListener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        timer.update();
        updatePass.update();
    }

    private StoreData readStore(JsonReader reader) throws IOException {
        String operatorName = null;
        String logoKey = null;
        Map<String, HostAddress> hosts = new HashMap<>();
        Map<String, Pass> passes = new LinkedHashMap<>();
        String language = ChannelPass.getLocale();
        String country = Locale.getDefault().getCountry();
        ApplicationManager.AppSnapshot snapshot = appManager.getAppSnapshot();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("operator_name")) {
                operatorName = reader.nextString();
            } else if (name.equals("logo")) {
                logoKey = reader.nextString();
            } else if (name.equals("hosts")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String host = reader.nextName();
                    hosts.put(host, HostAddress.parseWithDefaultPort(reader.nextString(), false));
                }
                reader.endObject();
            } else if (name.equals("passes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    try {
                        Pass pass = new Pass(reader, language, country, snapshot);
                        passes.put(pass.id, pass);
                    } catch (Pass.PassException e) {
                        // The pass object is read whole before it is checked: the next one follows.
                        Logger.error(TAG, e.getMessage());
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new StoreData(new PassSettings(operatorName), logoKey, new HostMap(hosts), passes);
    }

    /** After new passes arrived: their logos are fetched and state changes reported. */
    private void onStoreChanged() {
        for (Pass pass : store.getAllPasses()) {
            pass.cacheIcon(context);
        }
        checkStates();
        timer.update();
    }

    /**
     * Moves every pass to its current state and reports each pass whose state differs from the one
     * last reported (a new pass reports from its first state, with a null previous state).
     */
    void checkStates() {
        Pass offered = null;
        for (Pass pass : store.getAllPasses()) {
            pass.updateState();
            Pass.PassState previous = knownStates.get(pass.id);
            if (previous != pass.getState()) {
                knownStates.put(pass.id, pass.getState());
                stateListeners.dispatch(new Object[] {pass, previous}, MSG_STATE);
                if (previous == null && offered == null && PassQueries.isPassVisible(pass, this)) {
                    offered = pass;
                }
            }
        }
        // One popup for the passes new in the store: the first of them, once its logos are loaded.
        if (offered != null) {
            popupPassId = offered.id;
            offerPopup();
        }
    }

    /** Shows the popup of the pass that waits for it, when its logos are there. */
    private void offerPopup() {
        Pass offered = popupPassId != null ? store.getPassMap().get(popupPassId) : null;
        if (offered != null && TicketPopupActivity.shouldShowPopup(context, offered)) {
            popupPassId = null;
            TicketPopupActivity.start(context, offered.id, offered.maxPromo != null && !offered.maxPromo.isEmpty()
                    ? offered.maxPromo.text : offered.briefDescription);
        }
    }

    public PassStore getPassStore() {
        return store;
    }

    public ChannelUpdatePass getUpdatePass() {
        return updatePass;
    }

    public StoreState getState() {
        return store.getResponseState() != null ? StoreState.LOADED : StoreState.EMPTY;
    }

    public HostMap getHostMap() {
        return store.data.hostMap;
    }

    public PassSettings getSettings() {
        return store.data.settings;
    }

    public ServerTimeManager getServerTimeManager() {
        return ServerTimeManager.getInstance();
    }

    public PassTimer getTimer() {
        return timer;
    }

    /** The state of a stored pass; null for an unknown id. */
    public Pass.PassState getPassState(String passId) {
        Pass pass = store.getPassMap().get(passId);
        return pass != null ? pass.getState() : null;
    }

    /**
     * While the first connection runs, it drives the updates itself: the manager plans no refresh
     * of its own. Leaving the mode with refreshNow plans the next refresh at once.
     */
    public void setFirstConnectionMode(boolean enabled, boolean refreshNow) {
        firstConnectionMode = enabled;
        if (enabled) {
            refreshTask.cancel2();
        } else if (refreshNow) {
            refreshTask.post2();
        }
    }

    /** The label of a pass's action button: install, free, or its price. */
    public String getActionLabel(Pass pass) {
        String label = pass.getButtonLabel(context);
        return StringUtils.isEmpty(label) ? formatPrice(pass) : label;
    }

    /** The price in the pass's currency; prices are in the currency's minor unit (cents). */
    public String formatPrice(Pass pass) {
        Long price = pass.getPrice();
        if (price == null || pass.currencyCode == null) {
            return pass.getButtonLabel(context);
        }
        Currency currency = Currency.getInstance(pass.currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        return format.format(BigDecimal.valueOf(price, Math.max(0, currency.getDefaultFractionDigits())));
    }

    /**
     * Hands the event to every stored pass it may activate (a user confirmation to the one pass,
     * an app install to all waiting for that app) and starts the activation of each that accepts.
     */
    public void handleEvent(Pass pass, PassEvent.PassEventInfo eventInfo, PassActivator.ActivationListener listener) {
        List<Pass> targets = pass != null ? Collections.singletonList(pass) : store.getAllPasses();
        for (Pass target : targets) {
            if (target.handleEvent(eventInfo)) {
                new PassActivator(context, target, listener).start();
            }
        }
    }

    /** The user confirmed the pass: activates it on the server. */
    public void activate(Pass pass, PassActivator.ActivationListener listener) {
        handleEvent(pass, PassEvent.PassEventInfo.userConfirmed(), listener);
    }

    /** An app got installed: activates the passes that wait for it, and says so once one runs. */
    public void onAppInstalled(String packageName) {
        handleEvent(null, PassEvent.PassEventInfo.appInstalled(packageName), new PassActivator.ActivationListener() {
            @Override
            public void onActivationResult(Pass pass, PassActivator.ActivationResult result) {
                if (result.getStatus().isSuccess()) {
                    AppInstallSuccessActivity.launch(context, pass.id,
                            context.getString(R.string.v2_pass_install_success, pass.name));
                }
            }
        });
    }

    /** After an activation the server holds the new pass state: fetch it. */
    void onActivated() {
        updatePass.update();
    }

    public Callback addListener(PassStateListener listener) {
        stateListeners.add(new TargetedMessage(listener) {
            @Override
            protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
                Object[] change = (Object[]) obj;
                ((PassStateListener) getTarget()).onPassStateChanged((Pass) change[0], (Pass.PassState) change[1]);
                return true;
            }
        });
        return new ConsumerCallback(stateListeners, listener);
    }

    public void removeListener(PassStateListener listener) {
        stateListeners.remove(listener);
    }

    public Callback addListener(PassChangeListener listener) {
        changeListeners.add(new TargetedMessage(listener) {
            @Override
            protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
                ((PassChangeListener) getTarget()).onPassChanged((String) obj);
                return true;
            }
        });
        return new ConsumerCallback(changeListeners, listener);
    }

    public void removeListener(PassChangeListener listener) {
        changeListeners.remove(listener);
    }

    public Callback addListener(PassTimer.PassTimerListener listener) {
        return timer.addListener(listener);
    }

    public void removeListener(PassTimer.PassTimerListener listener) {
        timer.removeListener(listener);
    }
}
