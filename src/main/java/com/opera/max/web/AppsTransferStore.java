/*
 * Remembers every uid that has appeared in recorded traffic, plus the earliest start time seen, in
 * a private preferences file. Each uid is stored as its own key with the value true, and
 * "first_transfer" holds the time. The constructor rebuilds the in-memory set from those keys.
 * recordTransfers merges new traffic records and writes only what changed. getFirstTransfer reads
 * the cached time, which is -1 until something is recorded.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.util.TimeSpan;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppsTransferStore {
    private final Set<Integer> uids = new HashSet<Integer>();
    private final SharedPreferences prefs;
    private long firstTransfer;

    public AppsTransferStore(Context context) {
      prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.data_manager_apps_transfer", Context.MODE_PRIVATE);
      Map<String, ?> values = prefs.getAll();
      if (values != null && !values.isEmpty()) {
        for (String uidStr : values.keySet()) {
          if (!uidStr.equals("first_transfer")) {
            try {
              // Keys that don't parse as integers are skipped.
              uids.add(Integer.valueOf(uidStr));
            } catch (NumberFormatException e) {
            }
          }
        }
      }

      try {
        firstTransfer = prefs.getLong("first_transfer", -1);
      } catch (ClassCastException e) {
        firstTransfer = -1;
      }
    }

    public synchronized void recordTransfers(Map<?, List<WebUsageMonitors.TrafficRecord>> transfers) {
      // The search starts at the present time, so an empty batch stores now when no time is stored
      // yet.
      long firstTransfer = TimeSpan.now();
      SharedPreferences.Editor edit = null;

      for (Map.Entry<?, List<WebUsageMonitors.TrafficRecord>> entry : transfers.entrySet()) {
        for (WebUsageMonitors.TrafficRecord record : entry.getValue()) {
          if (firstTransfer > record.getStartTime()) {
            firstTransfer = record.getStartTime();
          }
          int uid = record.info.getUid();
          // Only uids new to the set are written, each as a boolean key.
          if (uids.add(uid)) {
            if (edit == null) edit = prefs.edit();
            edit.putBoolean(String.valueOf(uid), true);
          }
        }
      }

      if (this.firstTransfer == -1 || firstTransfer < this.firstTransfer) {
        this.firstTransfer = firstTransfer;
        if (edit == null) edit = prefs.edit();
        edit.putLong("first_transfer", firstTransfer);
      }

      // One apply covers the whole batch, and nothing is written when nothing changed.
      if (edit != null) edit.apply();
    }

    public synchronized long getFirstTransfer() {
      return firstTransfer;
    }

}
