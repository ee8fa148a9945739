package com.meldabex.adv.help;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.meldabex.adv.util.ProcessUsageUtils;

import java.util.List;
import java.util.TreeMap;

/**
 * Looks up the package of the foreground app. Most paths return "" when it is unknown, but the
 * usage-events path returns null when no events are found.
 */
public class GetTopPackageUtil {

	private Context context;
	private boolean useUsageStats=true;
	/**
	 * Look-back window for usage events: 10,000 ms before now.
	 */
	public static final int USAGE_INTERVAL_TIME = 1000 * 10;

	public GetTopPackageUtil(Context ctx) {
		context = ctx.getApplicationContext();
        // Decided once at construction and never refreshed.
        useUsageStats= ProcessUsageUtils.isOtherAppRunning(context);
	}

	public String getTopPackageName() {
        String topPackage="";
		try {
			// Below API 21 the running-task list is used. On 21 and above, a true useUsageStats
			// selects the process list and a false one selects usage events.
			if (Build.VERSION.SDK_INT < 21) {
				topPackage = getTopPackageByTasks();
			} else if(useUsageStats){
				topPackage = getTopPackageByProcess();
			}else{
                topPackage = getTopPackageByUsageStats();
            }
        } catch (Exception e) {}
		return topPackage;
	}

	@SuppressWarnings("deprecation")
	private String getTopPackageByTasks() {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
		try {
			// Only the single top task is requested.
			runningTaskInfos = activityManager.getRunningTasks(1);
		} catch (Exception e) {
		}
		String topPackageName="";
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			topPackageName = runningTaskInfos.get(0).topActivity
					.getPackageName();
		}
		return topPackageName;
	}

	private String getTopPackageByProcess() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 获取正在运行的进程
		List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
		// 对每个进程进行解析
		if (appProcesses != null && appProcesses.size() > 0) {
			// The first process marked IMPORTANCE_FOREGROUND wins, and its first pkgList entry is
			// returned.
			for (ActivityManager.RunningAppProcessInfo app : appProcesses) {
				if (app.pkgList.length > 0) {
					// 取得进程的第一个包名
					String procName = app.pkgList[0];
					// 判断其状态是否属于前台状态
					if (isForeground(app)) {
						return procName;
					}
				}
			}
			return "";
		}
		return "";
	}

	private boolean isForeground(ActivityManager.RunningAppProcessInfo app) {
		return app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	@SuppressLint("NewApi")
	private String getTopPackageByUsageStats() {
		UsageStatsManager usageStatsProvider = (UsageStatsManager) context
				.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsProvider.queryEvents(time-USAGE_INTERVAL_TIME,time);
        String topPackageName = "";
		if(usageEvents!=null) {
			// Events are keyed by timestamp, so of two events with the same time only the one read
			// later is kept.
			TreeMap<Long, UsageEvents.Event> sortedEvents = new TreeMap<Long, UsageEvents.Event>();
			try {
				while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    sortedEvents.put(event.getTimeStamp(), event);
				}
			} catch (Exception e) {
			}
            try {
				if (sortedEvents.isEmpty()) {
					// Returns null, not "", when the window holds no events.
					return null;
				}
				UsageEvents.Event event = sortedEvents.get(sortedEvents.lastKey());
				// Counts only when the newest event is MOVE_TO_FOREGROUND. Any other newest event
				// gives "".
				if(event.getEventType()==UsageEvents.Event.MOVE_TO_FOREGROUND) {
					topPackageName =  event.getPackageName();
				}
			} catch (Exception e) {
			}
		}
		return topPackageName;
	}
}
