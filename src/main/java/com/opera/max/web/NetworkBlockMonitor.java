/*
 * Keeps a process-wide view of whether the active mobile network is blocked, recomputed from
 * ConnectivityManager whenever DeviceStateMonitor reports a network change. A change in either
 * stored flag posts every registered listener task through the TaskRegistry and, when blocked, may
 * show the background-data dialog. Both flags are read and written under the instance lock.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.DeviceStateMonitor;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

public class NetworkBlockMonitor implements DeviceStateMonitor.DeviceStateListener {

	private boolean blocked;
	private boolean roamingBlocked;
	private final ConnectivityManager connectivityManager;
	private final Context context;
	private static NetworkBlockMonitor instance;
	private final TaskRegistry lock = new TaskRegistry();
	private final DeviceStateMonitor notifier = DeviceStateMonitor.getInstance();

	public static synchronized NetworkBlockMonitor getInstance(Context c) {
		if (instance == null) {
			instance = new NetworkBlockMonitor(c);
		}
		return instance;
	}

	/**
	 * Returns null when no activity resolves for the settings screen, so callers must check the
	 * result before launching it.
	 */
	public static Intent createSettingsIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null ? null
				: intent;
	}

	public static PendingIntent createSettingsPendingIntent(Context context) {
		Intent intent = createSettingsIntent(context);
		return intent != null ? PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE) : null;
	}

	private NetworkBlockMonitor(Context context) {
        notifier.addListener(this);
        
		// Keeps the application context rather than the caller's, since the singleton outlives the
		// caller.
		this.context = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		refreshState();
	}

    @Override
    public void onNetworkStateChanged() {
        refreshState();
    }
    
    @Override
    public void onRoamingStateChanged() {
        
    }

	public void onNetworkChanged(NetworkInfo ai) {
		refreshState();
	}

	private void refreshState() {
		NetworkInfo ai = connectivityManager.getActiveNetworkInfo();

		// A mobile network in the BLOCKED state sets both flags, and a mobile network that is
		// connected and not roaming clears both. Other mobile states change nothing. No active
		// network, or a non-mobile one, clears only blocked.
		if (ai != null && ai.getType() == ConnectivityManager.TYPE_MOBILE) {

			if (ai.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
				updateState(true, true);
			} else if (ai.getState() == NetworkInfo.State.CONNECTED && !notifier.isRoaming()) {
                updateState(false, true);
			}
		} else {
			updateState(false, false);
		}
	}

	private synchronized void updateState(boolean blocked, boolean isDefault) {

		// isDefault also syncs roamingBlocked. Starting from blocked=false and
		// roamingBlocked=true, a call with (false, false) changes nothing, while (false, true)
		// clears roamingBlocked and notifies listeners.
		boolean changed = this.blocked != blocked;
		if (changed) {
			this.blocked = blocked;
		}

		if (isDefault && this.roamingBlocked != blocked) {
			this.roamingBlocked = blocked;
			changed = true;
		}

		if (changed) {
			lock.postAll();
			if (this.blocked)
				DialogBgDataRestricted.showIfRestricted(context);
		}
	}

	public synchronized boolean isBlocked() {
		return blocked;
	}

	public boolean checkBlocked() {
		return isBlocked();
	}

	public synchronized boolean isRoamingBlocked() {
		return roamingBlocked;
	}

	public boolean checkRoamingBlocked() {
		return isRoamingBlocked();
	}

	/**
	 * A task whose target is the listener; execute forwards to onStateChanged when the registry
	 * runs it.
	 */
	private static class ListenerNotifier extends TargetedTask {

		public ListenerNotifier(BlockStateListener l) {
			super(l);
		}

		@Override
		protected void execute() {
			((BlockStateListener) getTarget()).onStateChanged();
		}
	}

	public interface BlockStateListener {
		public void onStateChanged();
	}

	public void addListener(BlockStateListener listener) {
		lock.add(new ListenerNotifier(listener));
	}
	
	public void removeListener(BlockStateListener listener) {
		lock.remove(listener);
	}
}
