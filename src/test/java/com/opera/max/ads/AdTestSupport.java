package com.opera.max.ads;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.util.AdvPrefs;
import com.opera.max.ads.meldabex.SdkInitListener;
import com.qihoo.security.lib.appbox.data.report.ReportContract;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One ad server stand-in for all ad tests (the SDK keeps the address it first read), helpers to
 * wait for its answers and to read the report database.
 */
public final class AdTestSupport {
    private static AdServer server;

    public static synchronized AdServer server() throws IOException {
        if (server == null) {
            server = new AdServer();
        }
        return server;
    }

    /**
     * Points the ad SDK (started as AdManagerImpl starts it, unless already running) at the
     * stand-in; returns the SDK's context.
     */
    public static Context pointSdkAtServer() throws IOException {
        if (MagicSdk.getInstance().getContext() == null) {
            Context app = RuntimeEnvironment.getApplication();
            MagicSdk.getInstance().sdkInitialize(app, new SdkInitListener(app));
        }
        Context context = MagicSdk.getInstance().getContext();
        AdvPrefs.putString(context, MagicSdk.PREF_SERVER_URL, server().url());
        return context;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Number of report rows of a type (2 shown, 3 clicked) for an ad id.
     */
    public static int reports(int type, String adid) {
        Context context = MagicSdk.getInstance().getContext();
        ReportContract.getAuthority(context);
        try (Cursor cursor = context.getContentResolver().query(ReportContract.ReportColumns.contentUri, null,
                "type=? AND adid=?", new String[]{String.valueOf(type), adid}, null)) {
            return cursor.getCount();
        }
    }
}
