/*
 * Builds JSON statistics reports for the device and app, returned as strings. buildBaseJson
 * assembles six nested sections, and many of their keys are sent as empty strings.
 * buildJsonWithEvents adds an "events" array stamped with the current time. Identifier lookups
 * that fail become empty strings rather than aborting the report. A JSONException at any point
 * makes either public builder return null.
 */
package com.opera.max.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.web.PreinstallHandler;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsBuilder {
    final Context context;

    public StatsBuilder(Context context) {
        // Keeps the application context rather than the caller's, so a builder never holds on to
        // an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null instead of throwing if any put fails.
     */
    public String buildJson(long timestamp) {
        String result = null;
        try {
            result = buildBaseJson(timestamp).toString();
        } catch (JSONException e) {}
        return result;
    }

    /**
     * Uses "service_active" as the event id for every timestamp.
     */
    public String buildJsonWithEvents(List<Long> eventTimestamps) {
        return buildJsonWithEvents(eventTimestamps, "service_active");
    }

    public String buildJsonWithEvents(List<Long> eventTimestamps, String eventId) {
        String result = null;
        try {
            // The top-level timestamp is the build time, not any of the event times.
            long timestamp = System.currentTimeMillis();

            JSONObject root = buildBaseJson(timestamp);
            root.put("events", buildEventsArray(eventTimestamps, eventId));

            result = root.toString();
        } catch (JSONException e) {}
        return result;
    }

    /**
     * Calls every section builder on each report, so each report repeats all device and identifier
     * lookups.
     */
    private JSONObject buildBaseJson(long timestamp) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("protocol_version", 1);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("identifier", buildIdsJson());
        jsonObject.put("device", buildDeviceJson());
        jsonObject.put("product", buildAppJson());
        jsonObject.put("system", buildLocaleJson());
        jsonObject.put("connection_type", "");
        jsonObject.put("startup_timings", "");
        return jsonObject;
    }

    private JSONObject buildAppJson() throws JSONException {
        // The install referrer is sent raw, and its utm_source value is also sent separately as
        // channel_id.
        String installReferrer = PreinstallHandler.getInstance(context).getInstallReferrer();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("branding", "");
        jsonObject.put("turbo_branding", "");
        jsonObject.put("install_referrer", installReferrer);
        jsonObject.put("build_type", "");
        jsonObject.put("distribution_source", "");
        jsonObject.put("install_time", "");
        jsonObject.put("campaign", "");
        // The version is an integer from BitFlags, sent as a decimal string.
        jsonObject.put("version_name", Integer.toString(BitFlags.getAppVersion()));
        jsonObject.put("default_referrer", "");
        jsonObject.put("utm_source", "");
        jsonObject.put("package_abi", "");
        jsonObject.put("preinstall_provider", "");
        jsonObject.put("utm_campaign", "");
        jsonObject.put("utm_medium", "");
        jsonObject.put("channel_id", extractQueryParam(installReferrer, "utm_source"));
        jsonObject.put("active_channel_id", "");
        jsonObject.put("sub_channel_id", "");
        return jsonObject;
    }

    /**
     * For query "utm_source=abc&utm_medium=x" and param "utm_source", the match is at 0 and start
     * is 0+10+1=11. The next '&' is at 14, giving "abc". With no '&' after the start, the rest of
     * the string is returned. A null or empty query, or a missing "param=", gives "". The first
     * textual match wins and the value is not URL-decoded.
     */
    private String extractQueryParam(String query, String param) {
        String result;
        if (TextUtils.isEmpty(query)) {
            result = "";
        } else {
            int paramPosition = query.indexOf(param + "=");
            if (paramPosition == -1) {
                result = "";
            } else {
                int startPosition = paramPosition + param.length() + 1;
                int endPosition = query.indexOf("&", startPosition);
                if (endPosition == -1) {
                    result = query.substring(startPosition);
                } else {
                    result = query.substring(startPosition, endPosition);
                }
            }
        }
        return result;
    }

    /**
     * Each lookup helper maps a missing value to "", so every identifier key is always present.
     * The cookie comes from the VpnConfig singleton.
     */
    private JSONObject buildIdsJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cookie", VpnConfig.getInstance().cookie);
        jsonObject.put("advertising_id", getAdvertisingId(context));
        jsonObject.put("turbo_id", "");
        jsonObject.put("android_id", getAndroidId(context));
        jsonObject.put("news_user_id", "");
        jsonObject.put("imei", getImei(context));
        return jsonObject;
    }

    private JSONObject buildDeviceJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("neon_supported", "");
        jsonObject.put("id", StringUtils.emptyIfNull(Build.MODEL));
        jsonObject.put("total_storage", "");

        JSONObject resolutionObject = new JSONObject();
        // The resolution is sent as a nested object of pixel width x and height y.
        Point resolution = getScreenSize(context);
        resolutionObject.put("x", resolution.x);
        resolutionObject.put("y", resolution.y);
        jsonObject.put("resolution", resolutionObject);
        jsonObject.put("user_agent", "");
        jsonObject.put("form_factor", "");
        jsonObject.put("cpu_family", "");
        jsonObject.put("ram_size", getRamSize(context));
        jsonObject.put("available_storage", "");

        // supported_abis is always a one-element array holding "".
        JSONArray abiJsonArray = new JSONArray();
        abiJsonArray.put("");
        jsonObject.put("supported_abis", abiJsonArray);
        jsonObject.put("mac_address", getMacAddress(context));
        return jsonObject;
    }

    /**
     * Country and locale both come from the default Locale; en_US gives country "US" and locale
     * "en_US".
     */
    private JSONObject buildLocaleJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mcc", "");
        jsonObject.put("mnc", "");
        jsonObject.put("country_code", Locale.getDefault().getCountry());
        jsonObject.put("android_sdk", "");
        jsonObject.put("locale", Locale.getDefault().toString());
        jsonObject.put("clock_delta", "");

        JSONObject locationJsonObject = new JSONObject();
        locationJsonObject.put("long", "");
        locationJsonObject.put("lat", "");
        jsonObject.put("last_known_location", locationJsonObject);

        return jsonObject;
    }

    /**
     * Emits one object per timestamp, in list order, each with the same id.
     */
    private JSONArray buildEventsArray(List<Long> eventTimestamps, String id) throws JSONException {
        JSONArray eventsArray = new JSONArray();

        for (Long time: eventTimestamps) {
            JSONObject eventObject = new JSONObject();
            eventObject.put("time", time);
            eventObject.put("id", id);
            eventsArray.put(eventObject);
        }
        return eventsArray;
    }

    /**
     * getAdvertisingIdInfo blocks, and the Play services client rejects calls on the main thread,
     * so a report must be built off it. Any exception is logged and yields "".
     */
    private static String getAdvertisingId(Context context) {
        String adid = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                adid = adInfo.getId();
            }
        } catch (Exception e) {
            Logger.error("StatsBuilder360", "Error while retrieving Advertising Id: ", e.toString());
        }

        return StringUtils.emptyIfNull(adid);
    }

    private static String getImei(Context context) {
        String imei = SystemUtils.getDeviceId((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return StringUtils.emptyIfNull(imei);
    }

    /**
     * From API 17 the real size includes system decorations such as the navigation bar; the older
     * getSize excludes them.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point resolution = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(resolution);
        } else {
            wm.getDefaultDisplay().getSize(resolution);
        }
        return resolution;
    }

    /**
     * When BoostSettings.isApi23 is set the Wi-Fi MAC is not read and "" is sent. Otherwise a null
     * connection info or a null address also gives "".
     */
    private static String getMacAddress(Context context) {
        String result = "";
        if (!BoostSettings.isApi23) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return StringUtils.emptyIfNull(info != null ? info.getMacAddress() : null);
        }
        return result;
    }

    /**
     * totalMem exists only from API 16. The result is the total RAM in bytes as a decimal string,
     * or "" on older versions.
     */
    private static String getRamSize(Context context) {
        String result = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            result = Long.toString(memInfo.totalMem);
        }
        return result;
    }

    /**
     * Any exception from the settings lookup, like a null ID, yields "".
     */
    private static String getAndroidId(Context context) {
        String result = null;
        try {
            ContentResolver cr = context.getContentResolver();
            result = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {}
        return StringUtils.emptyIfNull(result);
    }
}
