/*
 * Queues three kinds of usage events as timestamps: app opens, periodic alive ticks and a finished
 * introduction. It uploads them to the stats server as AES-encrypted, Base64-encoded JSON posts.
 * Each kind keeps a lazily loaded list that is persisted as comma-separated text after every
 * change, and has at most one background sender task; a finished task removes only the timestamps
 * it posted and saves the list again. trySend starts idle senders when the device is connected and
 * not in error backoff, and it runs after each new event and each connectivity change. start
 * registers the listeners and schedules the six-hour alive alarm.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.opera.max.AppConfig;
import com.opera.max.AppStateMonitor;
import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.web.ConnectivityMonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class StatsManager360 {
	/**
	 * Holds the last failure from any of the three senders; whichever sender finishes next
	 * overwrites it, so a success clears it and ends the backoff in canSendNow.
	 */
	private Throwable lastError;
	/**
	 * Elapsed-realtime of the last switch to a different connected network type; an error older
	 * than this may be retried at once.
	 */
	private long lastConnectedTime;
	private int lastNetworkType = -1;
	private long lastErrorTime;

	//
	// Control
	//

	private static StatsManager360 instance;

	/**
	 * The singleton is created lazily, and synchronized makes concurrent first calls share one
	 * instance.
	 */
	public static synchronized StatsManager360 getInstance() {
		if (instance == null) {
			instance = new StatsManager360();
		}
		return instance;
	}

	private StatsManager360() {
	}

	public void start() {
		// Passing true records an alive event only if at least six hours have passed since the
		// last logged one.
		recordAlive(true);
		AppStateMonitor.getInstance().addListener(appStateListener);
		ConnectivityMonitor.getInstance(context).addListener(connectivityListener);
		lastNetworkType = ConnectivityMonitor.getInstance(context).getNetworkType();
		lastConnectedTime = SystemClock.elapsedRealtime();

		// Six hours in milliseconds: 6*60*60*1000 = 21,600,000.
		long period = 6 * 60 * 60 * 1000;

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent aliveIntent = new Intent(context, AlarmReceiver.class);
		// FLAG_UPDATE_CURRENT yields the same PendingIntent on every start, so setRepeating
		// replaces the earlier alarm instead of adding another.
		PendingIntent pendingAliveIntent = PendingIntent.getBroadcast(context, 0, aliveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		long t = System.currentTimeMillis();
		long lastAliveTime = BoostSettings.getInstance(context).maxAliveTimes360LastLog.get();
		// A missing last-log time, or one in the future after a clock change, is treated as now,
		// which puts the first trigger a full period ahead.
		if (lastAliveTime <= 0 || lastAliveTime > t) {
			lastAliveTime = t;
		}

		// The first trigger is aligned to the last logged alive time. If the last log was 2 hours
		// ago, the alarm fires in 6 − 2 = 4 hours and then every 6 hours. recordAlive above has
		// already reset a log six or more hours old to now, so the first trigger is never more
		// than six hours away.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() - (t - lastAliveTime) + period, period, pendingAliveIntent);
	}

	/**
	 * Only the listeners are removed; the repeating alarm and any running sender keep going.
	 */
	public void stop() {
		ConnectivityMonitor.getInstance(context).removeListener(connectivityListener);
		AppStateMonitor.getInstance().removeListener(appStateListener);
	}

	//
	// Open Event
	//

	private ArrayList openTimestamps;
	private OpenEventSender openTask;
	private final AppStateMonitor.AppStateListener appStateListener = new AppStateMonitor.AppStateListener() {
		@Override
		public void onBeforeStateChange() {
			//do nothing
		}

		@Override
		public void onStateChanged() {
			if (AppStateMonitor.getInstance().hasState(1)) {
				recordOpen();
			}
		}
	};

	/**
	 * The timestamp is persisted before the upload attempt and stays queued until a sender posts
	 * it.
	 */
	public void recordOpen() {
		loadOpenTimestamps();
		long t = System.currentTimeMillis();
		openTimestamps.add(t);
		saveOpenTimestamps();
		trySend();
	}

	private void loadOpenTimestamps() {
		if (openTimestamps == null) {
			openTimestamps = parseTimestamps(BoostSettings.getInstance(context).maxOpenTimes360);
		}
	}

	// Setting text is a comma-separated list of timestamps
	private ArrayList parseTimestamps(BoostSettings.StringPref setting) {
		ArrayList timestamps = new ArrayList();
		String settingText = setting.get();
		if (settingText != null) {
			// Empty tokens, such as the one after the trailing comma that saveTimestamps writes,
			// are skipped, and so are tokens that are not numbers; "10,20,x," parses to [10, 20].
			for (String text : settingText.split(",")) {
				try {
					if (!TextUtils.isEmpty(text)) {
						long t = Long.valueOf(text);
						timestamps.add(t);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return timestamps;
	}

	private void saveOpenTimestamps() {
		saveTimestamps(BoostSettings.getInstance(context).maxOpenTimes360, openTimestamps);
	}

	private void saveTimestamps(BoostSettings.StringPref setting, List timestamps) {
		StringBuilder sb = new StringBuilder();
		for (long t: (List<Long>) timestamps) {
			// Each value gets a trailing comma, so [10, 20] is stored as "10,20,".
			sb.append(t).append(",");
		}
		setting.set(sb.toString());
	}

	private void sendOpenEvents() {
		// The task works on its own copy of the list, so opens recorded while it runs wait for the
		// next trySend.
		if (openTask == null && openTimestamps != null && !openTimestamps.isEmpty()) {
			openTask = new OpenEventSender(openTimestamps);
			openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Removing by value rather than clearing keeps any timestamps that were added while the task
	 * ran.
	 */
	private void onOpenSendFinished(ArrayList sentTimestamps, Throwable error) {
		openTask = null;

		lastError = error;
		if (lastError != null) {
			lastErrorTime = SystemClock.elapsedRealtime();
		}

		if (!sentTimestamps.isEmpty()) {
			openTimestamps.removeAll(sentTimestamps);
			saveOpenTimestamps();
		}
	}

	private class OpenEventSender extends WakeLockTask {
		private final String url = AppConfig.STATS_SERVER + "/max/initiative";
		private final ArrayList pendingTimestamps = new ArrayList();
		private volatile Throwable lastError;

		public OpenEventSender(ArrayList timestamps) {
			pendingTimestamps.addAll(timestamps);
		}

		@Override
		protected void onPreExecute() {
			acquire();
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			ArrayList sent = new ArrayList();
			try {
				// One request is posted per open timestamp. An exception stops the loop, and only
				// the timestamps posted before it are returned as sent.
				for (Object o: pendingTimestamps) {
					long t = (Long)o;

					String text = new StatsBuilder(context).buildJson(t);
					if (text != null) {
						byte[] encrypted = encrypt(text);
						postData(url, encrypted);
					}

					// When StatsBuilder returns null nothing is posted, yet the timestamp still
					// counts as sent and leaves the queue.
					sent.add(o);
				}
				AnalyticsTracker.trackVpnEvent(context, AnalyticsTracker.AnalyticsEvent.STATS_360_SEND_OPEN_OK);
			} catch (Throwable e) {
				lastError = e;
				AnalyticsTracker.trackVpnEventWithDimension(context, AnalyticsTracker.AnalyticsEvent.STATS_360_SEND_OPEN_ERROR, AnalyticsTracker.CustomDimension.ERROR_META, e.toString());
			}
			return sent;
		}

		@Override
		protected void onPostExecute(ArrayList sentTimestamps) {
			// The wake lock is released only after the bookkeeping, so it covers the task from
			// onPreExecute to the end.
			onOpenSendFinished(sentTimestamps, lastError);
			release();
		}
	}

	//
	// Alive events
	//

	private ArrayList aliveTimestamps;
	private AliveEventSender aliveTask;

	/**
	 * start passes true; the alarm receiver passes false and always records.
	 */
	public void recordAlive(boolean isBoot) {
		loadAliveTimestamps();

		long t = System.currentTimeMillis();

		boolean needRecord = false;
		if (isBoot) {
			long lastAliveTime = BoostSettings.getInstance(context).maxAliveTimes360LastLog.get();
			// On boot, an event is recorded only if the last log lies in the future or is at least
			// six hours old. A log 7 hours old leads to a record; one 3 hours old does not.
			needRecord = lastAliveTime > t || (t - lastAliveTime) >= 6 * 60 * 60 * 1000;
		} else {
			needRecord = true;
		}

		if (needRecord) {
			aliveTimestamps.add(t);
			// The last-log time moves only when an event is actually recorded, and start aligns
			// the alarm to it.
			BoostSettings.getInstance(context).maxAliveTimes360LastLog.set(t);
			saveAliveTimestamps();
		}

		// trySend runs even when nothing new was recorded, so a backlog left by earlier failures
		// can still go out.
		trySend();
	}

	private void loadAliveTimestamps() {
		if (aliveTimestamps == null) {
			aliveTimestamps = parseTimestamps(BoostSettings.getInstance(context).maxAliveTimes360);
		}
	}

	private void saveAliveTimestamps() {
		saveTimestamps(BoostSettings.getInstance(context).maxAliveTimes360, aliveTimestamps);
	}

	private void sendAliveEvents() {
		if (aliveTask == null && aliveTimestamps != null && !aliveTimestamps.isEmpty()) {
			aliveTask = new AliveEventSender(aliveTimestamps);
			aliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void onAliveSendFinished(ArrayList sentTimestamps, Throwable error) {
		aliveTask = null;

		lastError = error;
		if (lastError != null) {
			lastErrorTime = SystemClock.elapsedRealtime();
		}

		if (!sentTimestamps.isEmpty()) {
			aliveTimestamps.removeAll(sentTimestamps);
			saveAliveTimestamps();
		}
	}

	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on each alarm tick and creates the singleton if none exists yet.
			StatsManager360.getInstance().recordAlive(false);
		}
	}

	private class AliveEventSender extends WakeLockTask {
		private final int batchSize = 1000;
		private final String url = AppConfig.STATS_SERVER + "/max/events";
		private final ArrayList pendingTimestamps = new ArrayList();
		private volatile Throwable lastError;

		public AliveEventSender(ArrayList timestamps) {
			pendingTimestamps.addAll(timestamps);
		}

		@Override
		protected void onPreExecute() {
			acquire();
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			ArrayList sent = new ArrayList();
			try {
				while (!pendingTimestamps.isEmpty()) {
					// subList is a view of the list, so batch.clear removes those entries from
					// pendingTimestamps and the loop ends once the copy is empty. For example,
					// 2,500 timestamps go out as batches of 1000, 1000 and 500.
					List batch = pendingTimestamps.subList(0, Math.min(batchSize, pendingTimestamps.size()));
					String text = new StatsBuilder(context).buildJsonWithEvents(batch);
					if (text != null) {
						byte[] encrypted = encrypt(text);
						postData(url, encrypted);
					}
					// If a later batch fails, only the batches completed before the exception are
					// returned in sent.
					sent.addAll(batch);
					batch.clear();
				}
				AnalyticsTracker.trackVpnEvent(context, AnalyticsTracker.AnalyticsEvent.STATS_360_SEND_ALIVE_OK);
			} catch (Throwable e) {
				lastError = e;
				AnalyticsTracker.trackVpnEventWithDimension(context, AnalyticsTracker.AnalyticsEvent.STATS_360_SEND_ALIVE_ERROR, AnalyticsTracker.CustomDimension.ERROR_META, e.toString());
			}
			return sent;
		}

		@Override
		protected void onPostExecute(ArrayList sentTimestamps) {
			onAliveSendFinished(sentTimestamps, lastError);
			release();
		}
	}

	//
	// Introduction events
	//

	private ArrayList introductionTimestamps;
	private IntroductionEventSender introductionTask;

	public void onIntroductionFinished() {
		loadIntroductionTimestamps();
		introductionTimestamps.add(System.currentTimeMillis());
		saveIntroductionTimestamps();
		trySend();
	}

	private void loadIntroductionTimestamps() {
		if (introductionTimestamps == null) {
			introductionTimestamps = parseTimestamps(BoostSettings.getInstance(context).maxIntroductionTimes360);
		}
	}

	private void saveIntroductionTimestamps() {
		saveTimestamps(BoostSettings.getInstance(context).maxIntroductionTimes360, introductionTimestamps);
	}

	private void sendIntroductionEvents() {
		if (introductionTask == null && introductionTimestamps != null && !introductionTimestamps.isEmpty()) {
			introductionTask = new IntroductionEventSender(introductionTimestamps);
			introductionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void onIntroductionSendFinished(ArrayList sentTimestamps, Throwable error) {
		introductionTask = null;

		lastError = error;
		if (lastError != null) {
			lastErrorTime = SystemClock.elapsedRealtime();
		}

		if (!sentTimestamps.isEmpty()) {
			introductionTimestamps.removeAll(sentTimestamps);
			saveIntroductionTimestamps();
		}
	}

	// Sent like the alive events, as events of their own id.
	private class IntroductionEventSender extends WakeLockTask {
		private final String url = AppConfig.STATS_SERVER + "/max/events";
		private final ArrayList pendingTimestamps = new ArrayList();
		private volatile Throwable lastError;

		public IntroductionEventSender(ArrayList timestamps) {
			pendingTimestamps.addAll(timestamps);
		}

		@Override
		protected void onPreExecute() {
			acquire();
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			ArrayList sent = new ArrayList();
			try {
				// Every pending timestamp goes into one request tagged "introduction_finished";
				// unlike the other senders, this one does not batch and tracks no analytics event.
				String text = new StatsBuilder(context).buildJsonWithEvents(pendingTimestamps, "introduction_finished");
				if (text != null) {
					byte[] encrypted = encrypt(text);
					postData(url, encrypted);
				}
				// Sending is all or nothing here: sent stays empty if the post throws.
				sent.addAll(pendingTimestamps);
			} catch (Throwable e) {
				lastError = e;
			}
			return sent;
		}

		@Override
		protected void onPostExecute(ArrayList sentTimestamps) {
			onIntroductionSendFinished(sentTimestamps, lastError);
			release();
		}
	}

	//
	// Helpers
	//

	private abstract class WakeLockTask extends AsyncTask<Void, Void, ArrayList> {
		/**
		 * All tasks share the one wakeLock, while held is kept per task. It makes each task
		 * release only what it acquired, and only once.
		 */
		private boolean held = false;

		protected void acquire() {
			try {
				if (!held) {
					wakeLock.acquire();
					held = true;
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		protected void release() {
			try {
				if (held) {
					wakeLock.release();
					held = false;
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Instance fields are initialized in textual order, so context must stay above wakeLock, which
	 * reads it during its own initialization.
	 */
	private final Context context = BoostApplication.getAppContext();
	private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
		@Override
		public void onConnectivityChanged(NetworkInfo networkInfo) {
			if (networkInfo != null && networkInfo.isConnected()) {
				int newNetworkType = networkInfo.getType();
				// Only a connection on a different network type resets the backoff clock;
				// reconnecting on the same type does not.
				if (newNetworkType != lastNetworkType) {
					lastConnectedTime = SystemClock.elapsedRealtime();
				}
			}
			// This is updated on every callback, disconnects included, so the next connection is
			// compared with the latest reported state.
			lastNetworkType = ConnectivityMonitor.getNetworkType(networkInfo);

			trySend();
		}
	};

	private void trySend() {
		if (canSendNow()) {
			// Each sender starts only if it is idle and its list is nonempty, so repeated calls do
			// not start duplicate uploads.
			sendAliveEvents();
			sendOpenEvents();
			sendIntroductionEvents();
		}
	}

	// After a failure, retry only once the network has changed or 15 minutes have passed
	private boolean canSendNow() {
		// Example: after an error at minute 0 with no network change, sending resumes once minute
		// 15 has passed; a switch of network type at minute 5 allows it at once, since the error
		// then predates lastConnectedTime.
		return ConnectivityMonitor.getInstance(context).isConnected() && (lastError == null || lastErrorTime < lastConnectedTime || (lastErrorTime + 1000 * 60 * 15) < SystemClock.elapsedRealtime());
	}

	private PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StatsManager360");

	private static byte[] encrypt(String s)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The whole UTF-8 JSON is encrypted in one doFinal with AES in ECB mode with PKCS7
		// padding. The ciphertext is then Base64-encoded with DEFAULT flags, which insert line
		// breaks.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

		String keyStr = "";
		Key key = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] source = s.getBytes("UTF-8");
		byte[] encrypted = cipher.doFinal(source);

		return Base64.encode(encrypted, Base64.DEFAULT);
	}

	private static void postData(String url, byte[] data) throws IOException {
		HttpURLConnection httpCon = null;
		try {
			httpCon = (HttpURLConnection)new URL(url).openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setUseCaches(false);

			httpCon.setDoInput(true);
			httpCon.setDoOutput(true);

			OutputStream os = httpCon.getOutputStream();
			os.write(data);
			os.close();

			// getResponseCode completes the request and waits for the reply. Any status other than
			// 200 throws, which stops the caller's loop and leaves that timestamp queued.
			int responseCode = httpCon.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Wrong response code" + responseCode);
			}
		} finally {
			// disconnect runs in finally, so the connection is released on both success and
			// failure.
			if (httpCon != null) {
				httpCon.disconnect();
			}
		}
	}
}
