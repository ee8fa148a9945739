/*
 * Sends ad entries to ReportManager, using per-entry flags so each entry is reported at most once
 * per kind: 3 for a single entry, 2 for a batch.
 */
package com.qihoo.security.lib.appbox.data.d;

import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.report.a.ReportManager;

import java.util.ArrayList;
import java.util.List;

public class AdReporter {

    /**
     * The flag is set before reporting, so a repeat call sends nothing.
     */
    public static void reportSingle(AdEntry entry) {
        if (!entry.reported) {
            List<AdEntry> list = new ArrayList<>();
            entry.reported = true;
            list.add(entry);
            ReportManager.getInstance().report(3, list);
        }
    }

    /**
     * Only entries not yet batch reported are sent, but report is called even when none remain.
     */
    public static void reportBatch(List adList) {
        List<AdEntry> entries = new ArrayList<>();
        for (Object obj : adList) {
            AdEntry entry = (AdEntry) obj;
            if (!entry.batchReported) {
                entry.batchReported = true;
                entries.add(entry);
            }
        }
        ReportManager.getInstance().report(2, entries);
    }
}
