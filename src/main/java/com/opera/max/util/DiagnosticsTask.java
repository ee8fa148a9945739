/*
 * Collects a plain-text diagnostics report in the background and writes it to a "diagnostics" file
 * in the app cache directory, through the stream returned by BlowfishCipher.wrapStream.
 * onPreExecute asks the VPN service listener, when there is one, to dump native diagnostics into a
 * second cache file. doInBackground then writes the report sections in a fixed order through the
 * shared writer field, and last polls for that native file and appends it. Each section is a "###
 * name ###" header followed by "name;value" entries or copied raw lines. getDiagnosticsUri exposes
 * the finished file through FileProvider, and onPostExecute marks the task finished and notifies
 * the callback.
 */
package com.opera.max.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.interop.state.ServiceEvents;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.SavingsMasterNotification;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

public final class DiagnosticsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Called once on the main thread after the report was written or discarded; the task does not
     * signal which, so the receiver should check getDiagnosticsUri, which returns null when the
     * file was deleted.
     */
    public interface DiagnosticsCallback {
        void getActivityName();
    }

    private final Context context;
    private final DiagnosticsCallback callback;
    /**
     * Opened in doInBackground and used by every write helper, which all assume it is non-null, so
     * the helpers may only run inside doInBackground.
     */
    private OutputStreamWriter writer;
    /**
     * Set on the main thread in onPostExecute; stays false if the task is cancelled, because
     * AsyncTask then calls onCancelled instead of onPostExecute.
     */
    private boolean finished;
    /**
     * True only when onPreExecute found a VPN service listener and requested a native dump; it
     * tells doInBackground to wait for that file.
     */
    private boolean hasNativeDiagnostics;

    public DiagnosticsTask(Context context, DiagnosticsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the dump is requested before the
        // report starts; the file name must stay equal to the one polled in
        // writeNativeDiagnostics.
        ServiceEvents.Listener vpnService = VpnServiceManager.getListener();
        if (vpnService != null) {
            File tmpFile = new File(context.getCacheDir(), "diagnostics_native");
            vpnService.dumpDiagnostics(tmpFile.getAbsolutePath());
            hasNativeDiagnostics = true;
        }
    }

    private static File getDiagnosticsFile(Context _context) {
        return new File(_context.getCacheDir(), "diagnostics");
    }

    /**
     * Returns null when no report file exists, for example before the first run or after a failed
     * run deleted it. The authority is the package name plus ".fileprovider", which getUriForFile
     * only accepts if a FileProvider with that authority is registered for the app.
     */
    static Uri getDiagnosticsUri(Context _context) {
        File diagnosticsFile = getDiagnosticsFile(_context);
        if (!diagnosticsFile.exists())
            return null;

        String authority = _context.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(_context, authority, diagnosticsFile);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Pauses one second before collecting anything; an interrupt only shortens the pause
            // and the report is still written.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Just continue
        }

        File outputFile = getDiagnosticsFile(context);
        try {
            // FileOutputStream(File) truncates an existing file, so each run replaces the previous
            // report.
            writer = new OutputStreamWriter(BlowfishCipher.wrapStream(new FileOutputStream(outputFile)));

            // The call order here is the section order in the file, since every helper appends to
            // the same writer.
            writeAppInfo();
            writeStorageInfo();
            writeTrafficData();
            writeSystemInfo();
            writeNetworkInterfaces();
            writeProcNetFiles();

            if (hasNativeDiagnostics) {
                writeNativeDiagnostics();
            }

        } catch (Exception e) {
            // Any exception, including runtime ones from the managers queried, discards the
            // partial report: the writer is closed and the file deleted, so getDiagnosticsUri
            // returns null instead of exposing a truncated report.
            IoUtils.closeQuietly(writer);
            writer = null;
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
            return null;
        } finally {
            // On success this close flushes the characters still buffered in the
            // OutputStreamWriter into the wrapped stream; without it the end of the report could
            // be lost.
            IoUtils.closeQuietly(writer);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // finished is set before the callback runs, so a callback that queries isFinished already
        // sees true.
        finished = true;
        callback.getActivityName();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Writes a blank line and a header, e.g. writeSection("storage") writes "\n### storage ###\n".
     */
    private void writeSection(String sectionName) throws IOException {
        writer.write("\n### " + sectionName + " ###\n");
    }

    /**
     * One semicolon-separated line per entry, e.g. writeEntry("external", "emulated") writes
     * "external;emulated\n"; a null value appears as the text "null" through string concatenation.
     */
    private void writeEntry(String name, String value) throws IOException {
        writer.write(name + ";" + value + "\n");
    }

    private void writeAppInfo() throws IOException {

        writeSection("max");

        // Fallback kept only when the package manager cannot find this app's own package.
        String versionStr = "not available";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionStr = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        writeEntry("version", versionStr);
        writeEntry("state", VpnStateManager.getInstance(context).getState().name());

        SavingsMasterNotification.MasterState masterNotificationState = SavingsMasterNotification.getInstance(context).getState();
        // A null master notification state is reported as "none" rather than calling name() on
        // null.
        writeEntry("master notification", masterNotificationState == null ? "none" : masterNotificationState.name());

        writeEntry("direct mode mobile", String.valueOf(BoostSettings.getInstance(context).getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)));
        writeEntry("direct mode wifi", String.valueOf(BoostSettings.getInstance(context).getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)));

        writeEntry("id", VpnConfig.getInstance().id);
        writeEntry("cluster", HttpClient.cluster.getValue());

        writeEntry("mobile video quality", String.valueOf(BoostSettings.getInstance(context).getIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_MOBILE)));
        writeEntry("wifi video quality", String.valueOf(BoostSettings.getInstance(context).getIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_WIFI)));

        writeEntry("mobile audio quality", String.valueOf(BoostSettings.getInstance(context).getIntSetting(BoostSettings.IntSetting.AUDIO_QUALITY_ON_MOBILE)));
        writeEntry("wifi audio quality", String.valueOf(BoostSettings.getInstance(context).getIntSetting(BoostSettings.IntSetting.AUDIO_QUALITY_ON_WIFI)));

        // Up time
        writeEntry("up time", DurationFormatter.format(Locale.US, TimeManager.getInstance().getUpTime() / 1000));


        HttpClient httpClient = HttpClient.getInstance();

        writeEntry("XOperaHost", httpClient.getXOperaHost(VpnConfig.getInstance().connectionInfo.getServer().getHost()));
    }

    /**
     * Formats the free space of the file system holding path; a null path, or a path StatFs
     * rejects with IllegalArgumentException, gives a formatted size of 0. API 18 and later use
     * getAvailableBytes directly.
     */
    @SuppressLint("NewApi")
    private String formatAvailableSpace(File path) {
        long availableBytes = 0;
        if (path != null) {
            try {
                StatFs stat = new StatFs(path.getAbsolutePath());

                if (BoostSettings.isApi18) {
                    availableBytes = stat.getAvailableBytes();
                } else {
                    @SuppressWarnings("deprecation")
                    long availableBlocks = stat.getAvailableBlocks();
                    // The int block size is widened by the long block count, so e.g. 4096 ×
                    // 1,000,000 = 4,096,000,000 bytes stays correct beyond the int range.
                    availableBytes = stat.getBlockSize() * availableBlocks;
                }
            } catch (IllegalArgumentException e) {
            }
        }

        return DataUsageUtils.formatSizeWithUnit(availableBytes);
    }

    private void writeStorageInfo() throws IOException {
        writeSection("storage");

        writeEntry("internal", formatAvailableSpace(Environment.getDataDirectory()));
        // Emulated external storage is written as "emulated" without a size; otherwise space is
        // measured only while the state is MEDIA_MOUNTED.
        if (Environment.isExternalStorageEmulated()) {
            writeEntry("external", "emulated");
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // getExternalFilesDir can return null, which formatAvailableSpace turns into a
                // size of 0.
                writeEntry("external", formatAvailableSpace(context.getExternalFilesDir(null)));
            } else {
                writeEntry("external", "not available");
            }
        }
    }

    /**
     * Writes "uid;label;" then tx, rx, other, tx surplus and surplus percent with a "%" suffix,
     * e.g. uid 10050 with counts 100, 200, 0, 50, 25 gives "10050;label;100;200;0;50;25%". A null
     * ByteCounts leaves the row as just "uid;label;".
     */
    private void writeTrafficRow(String uid, String label, ByteCounts byteCounts) throws IOException {
        writer.write(uid + ";" + label + ";");
        if (byteCounts != null) {
            writer.write(
                    byteCounts.getTxBytes() + ";" + byteCounts.getRxBytes() + ";" + byteCounts.getOtherBytes() +
                    ";" + byteCounts.getTxSurplus() + ";" + byteCounts.getSurplusPercent() + "%" + "\n");
        } else {
            writer.write("\n");
        }
    }

    private void writeTrafficData() throws IOException {
        writeSection("data (uid/package original/received/sent/free/savings)");

        // 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647); the literal 1000l
        // makes the last multiplication long, while the earlier int product 2,592,000 still fits.
        final long duration = 30 * 24 * 60 * 60 * 1000l; // 30 days
        // The window ends now and starts 30 days earlier; with the cellular-only filter it feeds
        // both the total row and the per-app monitor, so the rows cover the same traffic.
        TimeSpan timeSpan = new TimeSpan(TimeSpan.now() - duration, duration);
        final TrafficFilter mobileFilter = TrafficFilter.ofConnectionTypes(new CarrierType[]{CarrierType.CARRIER_CELLULAR});
        ByteCounts byteCounts = StatsManager.getInstance(context).createTotalMonitor(timeSpan, mobileFilter, null).takeTotals();
        // The total row has an empty uid column.
        writeTrafficRow("", "total", byteCounts);

        Set<AppInfo> appInfos = ApplicationManager.getInstance(context).getApps(3);

        AppTrafficMonitor appTrafficMonitor = StatsManager.getInstance(context).createAppTrafficMonitor(timeSpan, mobileFilter, null);

        // One row per app returned by getApps(3), labelled with its package name and looked up by
        // uid in the shared monitor.
        for (AppInfo appInfo : appInfos) {
            writeTrafficRow(String.valueOf(appInfo.getUid()), appInfo.getPackageName(), appTrafficMonitor.getUidUsage(appInfo.getUid()));
        }
    }

    private void writeNetworkInterfaces() throws IOException {
        writeSection("interfaces");

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    String name = networkInterface.getName();
                    if (networkInterface.isUp()) {
                        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                            InetAddress ipAddress = address.getAddress();
                            if (ipAddress != null)
                                writeEntry(name, ipAddress.toString());
                        }
                    } else {
                        writeEntry(name, "down");
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException only cuts this section short; it is logged and the report goes on.
            Logger.writeException("Diagnostics", e);
        }
    }

    private void writeSystemInfo() throws IOException {
        writeSection("system");
        // elapsedRealtime is milliseconds since boot, divided by 1000 before formatting, e.g.
        // 90,500 ms becomes 90.
        writeEntry("up time", DurationFormatter.format(Locale.US, SystemClock.elapsedRealtime() / 1000));
        // Unset properties come back null, so with no proxy configured the entry reads
        // "null:null".
        writeEntry("proxy", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // On CDMA phones both operator entries are written as "not available" instead of querying
        // TelephonyManager.
        boolean isCDMA = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        writeEntry("MCC/MNC", isCDMA ? "not available" : telephonyManager.getNetworkOperator());
        writeEntry("operator", isCDMA ? "not available" : telephonyManager.getNetworkOperatorName());

        writeEntry("brand", android.os.Build.BRAND);
        writeEntry("product", android.os.Build.PRODUCT);
        writeEntry("model", android.os.Build.MODEL);
        writeEntry("release", android.os.Build.VERSION.RELEASE);
        writeEntry("version", System.getProperty("os.version"));
        writeEntry("fingerprint", Build.FINGERPRINT);
        writeEntry("description", getAndroidProperty("ro.build.description"));
    }

    /**
     * Reads a system property by reflection on the hidden android.os.SystemProperties.get(String);
     * any failure, such as a missing class or method or refused access, returns null, which
     * writeEntry writes as "null".
     */
    private static String getAndroidProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends the file line by line with "\n" endings; a missing file leaves its section empty,
     * while any other read error propagates and makes doInBackground discard the whole report. The
     * reader is closed in every case.
     */
    private void copyFileContents(String filePath) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line + "\n");
            }
        } catch (FileNotFoundException e) {
            // ok
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Each header is written even when its file cannot be opened, so the report then shows an
     * empty section.
     */
    private void writeProcNetFiles() throws IOException {
        writeSection("/proc/net/route");
        copyFileContents("/proc/net/route");

        writeSection("/proc/net/tcp");
        copyFileContents("/proc/net/tcp");

        writeSection("/proc/net/tcp6");
        copyFileContents("/proc/net/tcp6");

        writeSection("/proc/net/udp");
        copyFileContents("/proc/net/udp");

        writeSection("/proc/net/udp6");
        copyFileContents("/proc/net/udp6");
    }

    /**
     * Tracing the loop: i = 0 to 3 each check for the file and sleep 500 ms after a miss, and i =
     * 4 returns, so it waits about 2 seconds at most. The temp file is deleted only after being
     * copied.
     */
    private void writeNativeDiagnostics() throws IOException {
        File tmpFile = new File(context.getCacheDir(), "diagnostics_native");
        // Wait for the native dump; give up without a section after four attempts
        for (int i = 0; ; i++) {
            if (i >= 4)
                return;

            if (tmpFile.exists())
                break;

            try {
                // An interrupt just moves on to the next check.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        writeSection("native diagnostics");
        copyFileContents(tmpFile.getAbsolutePath());
        //noinspection ResultOfMethodCallIgnored
        tmpFile.delete();
    }

}
