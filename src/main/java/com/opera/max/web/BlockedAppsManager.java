/*
 * Keeps per-uid block states and a set of background uids for one network type, persists both to
 * preferences, and notifies one ChangeListener when blocking may have changed. A uid is blocked
 * when its entry is in any state but TEMP_UNBLOCKED, or when it is a background uid that isn't the
 * currently active app. Entering a temporary state starts a SessionManager session, and when that
 * session ends onSessionEnded turns the uid back to BLOCKED. Public methods lock this object and
 * the inner tracker takes the same lock, so state changes are serialized.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BlockedAppsManager implements SessionManager.SessionListener {

	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * UNBLOCKED is never stored: a uid with no entry in blockStates reads as UNBLOCKED.
	 */
	public enum BlockStatus {
		UNBLOCKED,
		BLOCKED,
		TEMP_UNBLOCKED,
		TEMP_BLOCKED
	  }

	/**
	 * Tells updateSessionState who asked for a change, so a change coming from an ended session
	 * doesn't try to stop that session again.
	 */
	private enum BlockOrigin {
		  ORIGIN_PUBLIC,
		  ORIGIN_SESSION_MANAGER,
		  ORIGIN_BLOCKING_MANAGER
	  }

	private static class BlockEntry {
	    private BlockStatus state;
	    private boolean persistent;

	    public BlockEntry(BlockStatus initialState) {
	      assert initialState != BlockStatus.UNBLOCKED;
	      state = initialState;
	    }

	    public BlockStatus getState() { return state; }

	    /**
	     * Every state except TEMP_UNBLOCKED blocks traffic.
	     */
	    public boolean isBlocking() { return state != BlockStatus.TEMP_UNBLOCKED; }

	    public boolean setState(BlockStatus newState) {
	      if (state == newState) return false;
	      state = newState;
	      return true;
	    }

	    public boolean isPersistent() {
	      assert !persistent || state == BlockStatus.BLOCKED || state == BlockStatus.TEMP_BLOCKED;
	      return persistent;
	    }

	    /**
	     * Returns true only on the first call, so callers save state only when the flag actually
	     * changed.
	     */
	    public boolean markPersistent() {
	      assert !persistent;
	      if (!persistent) {
	        persistent = true;
	        return true;
	      }
	      return false;
	    }

	}

	/**
	 * Holds uids that are blocked only while in the background. Each stays blocked unless it
	 * equals currentUid, the uid the ActiveUidWatcher reports as active. The set is saved as a
	 * comma-separated string under "background".
	 */
	private class BackgroundUidTracker implements ActiveUidWatcher.Listener {
	    private final HashSet<Integer> uids = new HashSet<Integer>();
	    // -3 stands for no current uid
	    private int currentUid = ApplicationManager.UID_NONE;

	    /**
	     * True while this tracker is listening to the ActiveUidWatcher.
	     */
	    private boolean registered = false;
	    private final Context context;
	    private final boolean wifi;

	    /**
	     * True while screenListener is registered with DataSaverState.
	     */
	    private boolean sessionRegistered = false;
	    private final DataSaverState.VpnListener screenListener = new DataSaverState.VpnListener() {
	      @Override
	      public void onStateChanged() {
	        // This runs from a DataSaverState callback, so it takes the outer lock before touching
	        // tracker state.
	        synchronized (BlockedAppsManager.this) {
	          updateMonitoring();
	        }
	      }
	    };

	    BackgroundUidTracker(Context context, boolean wifi) {
	      this.context = context;
	      this.wifi = wifi;
	    }

	    public void loadUids(final SharedPreferences prefs) {
	        for (String uidString : StringUtils.split(prefs.getString("background", ""), ',', false)) {
	          try {
	            Integer uid = Integer.parseInt(uidString);
	            uids.add(uid);
	          } catch (NumberFormatException e) { }
	        }
	    }

	    private void saveUids(final SharedPreferences.Editor editor) {
	        StringBuilder backgroundsString = new StringBuilder();
	        // For uids 5 and 7 this writes "5,7," or "7,5,", since the order follows the HashSet.
	        for (int uid : uids) {
	          backgroundsString.append(uid);
	          backgroundsString.append(",");
	        }
	        editor.putString("background", backgroundsString.toString());
	        editor.apply();
	    }

	    public int getUidCount() { return uids.size(); }

	    public Set<Integer> getUidsExceptCurrent() {
	      // Returns a new set, so getBlockedUids can add to it without touching the tracked uids.
	      Set<Integer> uidsExceptCurrent = new HashSet<Integer>(uids);
	      uidsExceptCurrent.remove(currentUid);
	      return uidsExceptCurrent;
	    }

	    public boolean containsUid(int uid) { return uids.contains(uid); }

	    public boolean addUid(int uid) {
	      // Monitoring is re-evaluated even when the set didn't change.
	      boolean modified = uids.add(uid);
	      updateMonitoring();
	      return modified;
	    }

	    public boolean removeUid(int uid) {
	      boolean modified = uids.remove(uid);
	      updateMonitoring();
	      return modified;
	    }

	    public boolean clearUids() {
	      boolean modified = !uids.isEmpty();
	      uids.clear();
	      updateMonitoring();
	      return modified;
	    }

	    private void startMonitoring() {
	      // Creating DataSaverState here is what lets peekInstance in updateMonitoring return
	      // non-null; until this runs, updateMonitoring returns without doing anything.
	      DataSaverState.getInstance(context);
	      synchronized (BlockedAppsManager.this) {
	        updateMonitoring();
	      }
	    }

	    private void updateMonitoring() {
	      DataSaverState dataSaverState = DataSaverState.peekInstance();
	      if (dataSaverState == null) return;

	      // With tracked uids, the active uid is watched only while DataSaverState is not enabled.
	      // While it is enabled, watching stops and currentUid drops to UID_NONE, so every tracked
	      // uid counts as restricted. The listener stays registered while any uid is tracked, so a
	      // later toggle re-runs this.
	      if (uids.size() > 0) {
	        if (dataSaverState.isEnabled())
	          stopNetworkWatch();
	        else
	          startNetworkWatch();

	        if (!sessionRegistered) {
	          dataSaverState.addListener(screenListener);
	          sessionRegistered = true;
	        }
	      } else {
	        // With no tracked uids, both the uid watch and the DataSaverState listener are
	        // dropped.
	        stopNetworkWatch();
	        if (sessionRegistered) {
	          dataSaverState.removeListener(screenListener);
	          sessionRegistered = false;
	        }
	      }
	    }

	    public boolean isUidTracked(int uid) {
	      return containsUid(uid);
	    }

	    public boolean isRestrictedUid(int uid) {
	      // The app in the foreground is exempt even though it is tracked.
	      return containsUid(uid) && uid != currentUid;
	    }

	    private void startNetworkWatch() {
	      if (!registered) {
	        ActiveUidWatcher uidWatcher = ActiveUidWatcher.getInstance(context);
	        uidWatcher.addListener(this, Looper.getMainLooper(), true);
	        registered = true;
	        // Seeds currentUid from the watcher's present value, so the exemption applies at once
	        // instead of waiting for the next change callback.
	        updateCurrentUid(uidWatcher.getActiveUid(3, true));
	      }
	    }

	    private void stopNetworkWatch() {
	      if (registered) {
	        ActiveUidWatcher.getInstance(context).removeListener(this);
	        registered = false;
	        // Clears the exemption once the tracker is no longer watching.
	        updateCurrentUid(ApplicationManager.UID_NONE);
	      }
	    }

	    private void updateCurrentUid(int uid) {
	      // Special uids are treated as no current uid, so they never exempt anything.
	      if (ApplicationManager.isSpecialUid(uid)) uid = ApplicationManager.UID_NONE;
	      synchronized (BlockedAppsManager.this) {
	        if (currentUid != uid) {
	          int oldUid = currentUid;
	          currentUid = uid;
	          // The listener fires only when the old or new uid is tracked, since only then does
	          // the blocked set change. It also fires only if the network this manager covers is
	          // connected: wifi or mobile, chosen by the wifi flag.
	          if (listener != null && (containsUid(oldUid) || containsUid(uid))) {
	            boolean connected = wifi ? ConnectivityMonitor.getInstance(context).isWifiConnected() : ConnectivityMonitor.getInstance(context).isMobileConnected();
	            if (connected) listener.onChanged();
	          }
	        }
	      }
	    }

	    @Override
	    public void onActiveUidChanged(int oldUid, int newUid) {
	      // Callbacks arrive on the main looper, as registered in startNetworkWatch.
	      updateCurrentUid(newUid);
	    }
	  }

    private final BackgroundUidTracker backgroundTracker;
	/**
	 * Maps each uid to its entry; filled from "all" and "persistent" in loadState and written back
	 * by saveState.
	 */
	private final SparseArray<BlockEntry> blockStates = new SparseArray<BlockEntry>();
	private final SessionManager handler;

	private final SharedPreferences prefs;
	/**
	 * One editor is reused for every write made by this manager and its tracker.
	 */
	private final SharedPreferences.Editor prefsEditor;

	private ChangeListener listener;

	public BlockedAppsManager(Context context, boolean wifi) {
		String prefId = wifi ? "com.opera.boost.apps2.blocked" : "com.opera.max.wifi.blocked";
        prefs = context.getApplicationContext().getSharedPreferences(prefId, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        backgroundTracker = new BackgroundUidTracker(context, wifi);
        handler = new SessionManager(context, this, Looper.myLooper());

        // State is loaded before the preinstall check, so the reset below clears what was loaded
        // and saveState then overwrites the stored lists.
        loadState();

        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(context);
        if (preinstallHandler.isPreinstalled() && preinstallHandler.getConfig().resetBlockedApps) {
          clearBackground();

          if (blockStates.size() > 0) {
            blockStates.clear();
            saveState();
          }
        }

        // Start background monitoring on the main handler
        MainHandler.getInstance().getHandler().post(new Runnable() {
          @Override
          public void run() {
            // Runs on the main thread, where DataSaverState is created and monitoring is evaluated
            // for the first time.
            backgroundTracker.startMonitoring();
          }
        });
	}

	public synchronized boolean isBlocked(int uid) {
		// Example: a background uid that is the active app and has no entry is not blocked; once
		// another app becomes active, it is.
		return isEnforced(uid) || backgroundTracker.isRestrictedUid(uid);
	}

	public synchronized boolean isEnforced(int uid) {
		BlockEntry entry = blockStates.get(uid);
		return entry != null && entry.isBlocking();
	}

	public synchronized boolean isBackground(int uid) {
		return backgroundTracker.isUidTracked(uid);
	}

	public synchronized boolean hasBlockState(int uid) {
		return blockStates.get(uid) != null;
	}

	public synchronized void setBlockStatus(int uid, BlockStatus status) {
		applyBlockStatus(uid, status, BlockOrigin.ORIGIN_PUBLIC);
	}

	public synchronized void setBackgroundUid(int uid, boolean background) {
		Set<Integer> uids = new HashSet<Integer>();
        uids.add(uid);
        setBackgroundUids(uids, background);
	}

    public synchronized void clearBackground() {
      if (backgroundTracker.clearUids()) {
        backgroundTracker.saveUids(prefsEditor);
        if (listener != null) listener.onChanged();
      }
    }

    public synchronized void persistBlockState(int uid) {
      BlockEntry entry = blockStates.get(uid);
      assert entry != null;
      if (entry != null && entry.markPersistent())
        saveState();
    }

	public synchronized boolean isPersistent(int uid) {
		BlockEntry entry = blockStates.get(uid);
		return entry != null && entry.isPersistent();
	}

	public synchronized void releaseTempUnblock(int uid, boolean applyTempBlock) {
		// Stops the uid's session when it is TEMP_UNBLOCKED; this method doesn't change that uid's
		// own entry.
		if (getBlockStatus(uid) == BlockStatus.TEMP_UNBLOCKED) handler.stopSession(uid);
		if (applyTempBlock) {
			Set<Integer> activeSessions = handler.getActiveAppIds();
			if (activeSessions != null) {
			  Iterator<Integer> iterator = activeSessions.iterator();
			  while (iterator.hasNext()) {
			    Integer appId = iterator.next();
			    // Keeps only the other active-session uids still in TEMP_UNBLOCKED, which are then
			    // set to BLOCKED in one batch.
			    if (uid == appId || blockStates.get(appId) == null || blockStates.get(appId).getState() != BlockStatus.TEMP_UNBLOCKED)
			      iterator.remove();
			  }
			  applyBlockStatuses(activeSessions, BlockStatus.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
			}
		}
	}

	private synchronized void applyBlockStatus(int uid, BlockStatus status, BlockOrigin origin) {
        Set<Integer> uids = new HashSet<Integer>();
        uids.add(uid);
        applyBlockStatuses(uids, status, origin);
	}

	/**
	 * Applies one status to a batch of uids, saving preferences at most once and notifying the
	 * listener at most once for the whole batch.
	 */
	private synchronized void applyBlockStatuses(Set<Integer> uids, BlockStatus status, BlockOrigin origin) {
        if (uids == null || uids.isEmpty()) return;

        boolean stateModified = false;
        boolean persistStateModified = false;

		for (int uid : uids) {
			BlockStatus oldStatus = getBlockStatus(uid);
			// A uid already at the target status is skipped, and an UNBLOCKED uid accepts only
			// BLOCKED. Example: UNBLOCKED to TEMP_BLOCKED is ignored; BLOCKED to TEMP_UNBLOCKED
			// updates the entry and starts a session; TEMP_BLOCKED to UNBLOCKED removes the entry
			// and stops the session.
			if ((oldStatus != BlockStatus.UNBLOCKED || status == BlockStatus.BLOCKED) && oldStatus != status) {
			  if (status != BlockStatus.UNBLOCKED) {
				  BlockEntry blockEntry = blockStates.get(uid);
				  if (blockEntry == null) {
					  blockEntry = new BlockEntry(status);
					  blockStates.put(uid, blockEntry);
					  // Only a new or removed entry changes what saveState writes, because
					  // temporary states are stored as plain uids; changing the state of an
					  // existing entry leaves preferences alone.
					  persistStateModified = true;
				  } else {
				    blockEntry.setState(status);
				  }
				  stateModified = true;
			  } else {
			    // UNBLOCKED is represented by having no entry, so the entry is removed.
			    if (blockStates.get(uid) != null) {
			    	blockStates.remove(uid);
			    	stateModified = true;
			    	persistStateModified = true;
			    }
			  }
			  // Called for each uid whose status changed, after its entry has been updated.
			  updateSessionState(uid, oldStatus, status, origin);
			}
		}

		if (persistStateModified) saveState();
		if (stateModified && listener != null) listener.onChanged();
	}

	public synchronized void setBackgroundUids(Set<Integer> uids, boolean background) {
	    if (uids == null || uids.isEmpty()) return;
	    boolean modified = false;
        for (int uid : uids) {
          if (background) {
            modified |= backgroundTracker.addUid(uid);
          } else {
            modified |= backgroundTracker.removeUid(uid);
          }
        }
        // Preferences are written and the listener is called once, and only if at least one uid
        // was actually added or removed.
        if (modified) {
          backgroundTracker.saveUids(prefsEditor);
          if (listener != null) listener.onChanged();
        }
	}

	public synchronized BlockStatus getBlockStatus(int uid) {
		BlockEntry entry = blockStates.get(uid);
		return entry == null ? BlockStatus.UNBLOCKED : entry.getState();
	}

	public synchronized int[] getBlockedUids() {
		// Starts from the background uids minus the active app, then adds every entry that blocks;
		// the set drops duplicates, so a uid in both appears once.
		Set<Integer> blockedUids = backgroundTracker.getUidsExceptCurrent();
		for (int i = 0; i < blockStates.size(); ++i) {
		    int uid = blockStates.keyAt(i);
		    if (blockStates.valueAt(i).isBlocking()) blockedUids.add(uid);
		}
		int[] blockedUidsArray = new int[blockedUids.size()];
		int index = 0;
		for (int uid : blockedUids) blockedUidsArray[index++] = uid;
		return blockedUidsArray;
	}

	public synchronized void setListener(ChangeListener l) {
		listener = l;
	}

	public static boolean isTempStatus(BlockStatus status) {
	    return status == BlockStatus.TEMP_UNBLOCKED || status == BlockStatus.TEMP_BLOCKED;
	  }

	/**
	 * A session starts when a uid enters a temporary state and stops when it leaves one, unless
	 * the session manager itself caused the change. Moving between the two temporary states keeps
	 * the running session.
	 */
	private void updateSessionState(int uid, BlockStatus oldStatus, BlockStatus newStatus, BlockOrigin origin) {
	    boolean oldTemp = isTempStatus(oldStatus);
	    boolean newTemp = isTempStatus(newStatus);

	    if (!oldTemp && newTemp)
	      handler.startSession(uid);
	    else if (oldTemp && !newTemp && origin != BlockOrigin.ORIGIN_SESSION_MANAGER)
	      handler.stopSession(uid);
	  }

	// Restores block states and background uids from preferences
	private void loadState() {
        // Every uid in "all" comes back as BLOCKED, since temporary states aren't saved.
        // "persistent" is read afterwards so it can mark entries that now exist; uids listed there
        // without an entry are skipped.
        assert (blockStates.size() == 0 && backgroundTracker.getUidCount() == 0);

        for (String uidString : StringUtils.split(prefs.getString("all", ""), ',', false)) {
          try {
            int uid = Integer.parseInt(uidString);
            blockStates.put(uid, new BlockEntry(BlockStatus.BLOCKED));
          } catch (NumberFormatException e) { }
        }

        backgroundTracker.loadUids(prefs);

        for (String uidString : StringUtils.split(prefs.getString("persistent", ""), ',', false)) {
          try {
            int uid = Integer.parseInt(uidString);
            BlockEntry blockEntry = blockStates.get(uid);
            assert blockEntry != null;
            if (blockEntry != null)
              blockEntry.markPersistent();
          } catch (NumberFormatException e) { }
        }
	}

	/**
	 * Example: uid 1001, BLOCKED and persistent, plus uid 1002, TEMP_BLOCKED, give "all" =
	 * "1001,1002," and "persistent" = "1001,".
	 */
	private void saveState() {
    StringBuilder allBuilder = new StringBuilder();
    StringBuilder persistentBuilder = new StringBuilder();
    for (int i = 0; i < blockStates.size(); ++i) {
      String uidString = Integer.toString(blockStates.keyAt(i));
      allBuilder.append(uidString);
      allBuilder.append(",");
      if (blockStates.valueAt(i).isPersistent()) {
        persistentBuilder.append(uidString);
        persistentBuilder.append(",");
      }
    }
    prefsEditor.putString("all", allBuilder.toString());
    prefsEditor.putString("persistent", persistentBuilder.toString());
    prefsEditor.apply();
  }

	@Override
	public synchronized void onSessionEnded(int appId) {
		// An ending session returns a temporary uid to BLOCKED. The session-manager origin keeps
		// updateSessionState from stopping the session that just ended.
		BlockStatus status = getBlockStatus(appId);
		if (isTempStatus(status)) applyBlockStatus(appId, BlockStatus.BLOCKED, BlockOrigin.ORIGIN_SESSION_MANAGER);
	}

	@Override
	public synchronized void onSessionUpdate(int previousAppId, int currentAppId) {
	    // Every TEMP_BLOCKED uid except the app now in the session is made BLOCKED.
	    Set<Integer> tempBlocked = new HashSet<Integer>();
	    for (int i = 0; i < blockStates.size(); ++i) {
	      int uid = blockStates.keyAt(i);
	      if (uid != currentAppId && blockStates.valueAt(i).getState() == BlockStatus.TEMP_BLOCKED)
	        tempBlocked.add(uid);
	    }
	    applyBlockStatuses(tempBlocked, BlockStatus.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
	}

    public static boolean isUidEligible(int uid) {
      return isAppEligible(ApplicationManager.getInstance(BoostApplication.getAppContext()).getAppInfo(uid));
    }

    public static boolean isAppEligible(ApplicationManager.AppInfo appInfo) {
      if (appInfo == null) return false;
      // The remainder by 100000 is the per-user app id on Android, and only the application range
      // 10000 to 19999 is accepted. Example: 1010123 gives 10123 and passes; 1000 fails.
      long localAppId = appInfo.getUid() % 100000;
      if (localAppId < 10000 || localAppId > 19999) return false;
      if (!appInfo.isInstalled()) return false;
      if (!appInfo.hasInternetAccess()) return false;
      String packageName = appInfo.getPackageName();
      // After the installation and internet checks, special packages and a fixed list of package
      // names are excluded.
      if (ApplicationManager.isSpecialPackage(packageName)) return false;
      if ("com.google.uid.shared".equals(packageName)) return false;
      if ("com.opera.browser".equals(packageName) ||
          "com.opera.browser.beta".equals(packageName)) return false;
      if ("com.opera.mini.native".equals(packageName) ||
          "com.opera.mini.native.beta".equals(packageName)) return false;
      return true;
    }

}
