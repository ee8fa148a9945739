/*
 * Process-wide cache of the uid-to-packages map and the blocked package set, with change
 * notifications. updateUidPackages rebuilds two indexes (uid to Entry, package to Entry) under the
 * uidToEntry lock and then starts the deferred uid listeners. setBlockedPackages replaces the
 * blocked set under its own lock and starts the block listeners. notifyBlockedPackages gathers
 * blocked packages not yet reported and posts one change callback per batch; drainNotifiedPackages
 * hands over that batch and starts a new one. getBlockedUids takes the blockedPackages lock and
 * then uidToEntry, and no method takes them in the reverse order.
 */
package com.opera.max.interop.state;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.interop.AppsInterop;
import com.opera.max.interop.ListenerHub;
import com.opera.max.interop.DeferredListenerHub.DeferredHandlerRegistry;
import com.opera.max.interop.DeferredListenerHub.DeferredListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppsCache {
    private static AppsCache instance;
    /**
     * Also serves as the lock for packageToEntry; the two indexes always change together.
     */
    private final SparseArray uidToEntry = new SparseArray();
    private final Map packageToEntry = new HashMap();
    /**
     * Also guards notifiedPackages and dispatcher.
     */
    private final Set blockedPackages = new HashSet();
    private final ListenerHub.HandlerRegistry blockListeners = new ListenerHub.HandlerRegistry();
    private final DeferredHandlerRegistry uidListeners = new DeferredHandlerRegistry();
    /**
     * Blocked packages reported since the last drain. The set is swapped out rather than cleared
     * on drain, so the returned set is not changed afterwards.
     */
    private Set notifiedPackages = new HashSet();
    private CallbackDispatcher dispatcher;
    
    public interface ChangeListener {
        public void onChanged();
    }
    
    private AppsCache() {
        // singleton
    }
    
    public static synchronized AppsCache getInstance() { 
        if (instance == null)
            instance = new AppsCache();
        return instance;
    }
    
    /**
     * Entries with uid <= 0 or no packages are skipped. A package listed under two uids ends up
     * mapped to the later one. Listeners are started after the lock is released.
     */
    public void updateUidPackages(AppsInterop.UidsWithPackages uidsWithPackages) {
        synchronized (uidToEntry) {
            uidToEntry.clear();
            packageToEntry.clear();

            for (int i = 0; i < uidsWithPackages.uidPackages.size(); i++) {
                int uid = uidsWithPackages.uidPackages.keyAt(i);
                Set<String> packages = (Set<String>) uidsWithPackages.uidPackages.valueAt(i);
                assert uid > 0 && packages != null && packages.size() > 0;
                if (uid > 0 && packages != null && packages.size() > 0) {
                    Entry entry = new Entry(uid, packages.toArray(new String[packages.size()]));
                    uidToEntry.append(uid, entry);
                    for (String packageName : packages) {
                        Entry prev = (Entry)packageToEntry.put(packageName, entry);
                        assert prev == null;
                    }
                }
            }
        }
        
        uidListeners.startAll();        
    }
    
    /**
     * Returns 0 for a null, empty or unknown package name.
     */
    public int getUid(String packageName) {
        int uid = 0;
        if (packageName != null && !packageName.isEmpty()) {
            synchronized (uidToEntry) {
                Entry entry = (Entry)packageToEntry.get(packageName);
                uid = (entry != null ? entry.uid : 0);
            }
        }
        return uid;
    }
    
    /**
     * For a uid shared by several packages, returns the first one; returns null for uid 0 or an
     * unknown uid.
     */
    public String getPackageName(int uid) {
        assert uid >= 0;
        String packageName = null;
        if (uid > 0) {
            synchronized (uidToEntry) {
                Entry entry = (Entry)uidToEntry.get(uid);
                if (entry != null && entry.packageNames.length > 0)
                    packageName = entry.packageNames[0];
            }
        }
        return packageName;
    }
    
    /**
     * Unlike getPackageName, a shared uid gives null. For example, a uid with [a, b] yields null
     * and a uid with [a] yields "a". Output indexes match the input indexes.
     */
    public String[] getPackageNames(int[] uids) {
        String[] packageNames = new String[uids.length];
        synchronized (uidToEntry) {
            for (int i = 0; i < uids.length; i++) {
                assert uids[i] >= 0;
                String packageName = null;
                if (uids[i] > 0) {
                    Entry entry = (Entry)uidToEntry.get(uids[i]);
                    if (entry != null && entry.packageNames.length == 1)
                        packageName = entry.packageNames[0];
                }
                packageNames[i] = packageName;
            }
        }
        return packageNames;
    }
    
    /**
     * Removes the old dispatcher's pending callback and clears the current batch, so a new
     * listener starts with nothing reported. Passing null just removes the listener.
     */
    public void setChangeListenerOn(ChangeListener changeListener, Looper looper) {
        synchronized (blockedPackages) {
            if (dispatcher != null) {
                dispatcher.cancelNotify();
                dispatcher = null;
            }
            notifiedPackages.clear();
            if (changeListener != null)
                dispatcher = new CallbackDispatcher(looper, changeListener);
        }
    }    
    
    /**
     * Callbacks run on the calling thread's looper.
     */
    public void setChangeListener(ChangeListener changeListener) {
        setChangeListenerOn(changeListener, Looper.myLooper());
    }
    
    public void addBlockListener(ListenerHub.Listener listener) {
        blockListeners.register(listener, Looper.myLooper());
    }
    
    public void removeBlockListener(ListenerHub.Listener listener) {
        blockListeners.unregister(listener);
    }

    public void addUidListener(DeferredListener listener) {
        uidListeners.register(listener, Looper.myLooper());
    }
    
    public void removeUidListener(DeferredListener listener) {
        uidListeners.unregister(listener);
    }

    /**
     * Only packages in the blocked set that are not yet in the batch count. A callback is posted
     * only when the batch grows from empty to one. For example, a, b, a posts once and leaves {a,
     * b}. Nothing is recorded while no dispatcher is set.
     */
    public void notifyBlockedPackages(String[] packageNames) {        
        if (packageNames != null && packageNames.length != 0) {
            synchronized (blockedPackages) {
                if (dispatcher != null) {
                    for (String packageName : packageNames) {
                        if (packageName != null && !packageName.isEmpty() 
                                && blockedPackages.contains(packageName) && !notifiedPackages.contains(packageName)) {
                            notifiedPackages.add(packageName);
                            if (notifiedPackages.size() == 1)
                                dispatcher.scheduleNotify();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * After a drain, the next newly reported package posts a fresh callback.
     */
    public AppsInterop.BlockedPackages drainNotifiedPackages() {
        synchronized (blockedPackages) {
            Set<String> packages = notifiedPackages;
            notifiedPackages = new HashSet<String>();
            return new AppsInterop.BlockedPackages(packages);
        }
    }
    
    /**
     * Block listeners are started while the lock is still held.
     */
    public void setBlockedPackages(AppsInterop.BlockedPackages packages) {
        synchronized (blockedPackages) {
            blockedPackages.clear();
            if (!packages.isEmpty())
                blockedPackages.addAll(packages.packages);
            blockListeners.startAll();
        }
    }
    
    /**
     * Blocked packages missing from the uid map are dropped. Takes blockedPackages first, then
     * uidToEntry.
     */
    public Set getBlockedUids() {
        synchronized (blockedPackages) {
            synchronized (uidToEntry) {
                Set<Integer> blockedUids = new HashSet<Integer>();
                for (String packageName : (Set<String>) blockedPackages) {
                    Entry entry = (Entry)packageToEntry.get(packageName);
                    if (entry != null)
                        blockedUids.add(entry.uid);
                }
                return blockedUids;
            }
        }
    }
    
    /**
     * Joins each uid's packages with commas and removes the trailing comma; for example, [a, b]
     * becomes "a,b".
     */
    public SparseArray getUidPackageMap() {
        synchronized (uidToEntry) {
            SparseArray map = new SparseArray();
            for (int i = 0; i < uidToEntry.size(); i++) {
                int key = uidToEntry.keyAt(i);
                Entry entry = (Entry)uidToEntry.get(key);
                StringBuilder strBuilder = new StringBuilder();
                for (String pkg : entry.packageNames) {
                    strBuilder.append(pkg).append(',');
                }
                if (strBuilder.length() > 1) {
                    strBuilder.deleteCharAt(strBuilder.length() - 1);
                    map.append(entry.uid, strBuilder.toString());
                }
            }
            return map;
        }
    }
    
    private static class Entry {
        public final int uid;
        public final String[] packageNames;
        
        public Entry(int uid, String[] packageNames) {
            this.uid = uid;
            this.packageNames = packageNames;
        }
    }
    
    /**
     * Always posts the same Runnable, so cancelNotify can remove any callback still pending.
     */
    private class CallbackDispatcher {
        private final Handler mHandler;
        private final ChangeListener mListener;
        private final Runnable mNotifier = new Runnable() {
            @Override
            public void run() {
                mListener.onChanged();
            }
        };

        public CallbackDispatcher(Looper looper, ChangeListener listener) {
            mHandler = new Handler(looper);
            mListener = listener;
        }
        
        public void scheduleNotify() {
            mHandler.post(mNotifier);
        }
        
        public void cancelNotify() {
            mHandler.removeCallbacks(mNotifier);
        }
    }
}
