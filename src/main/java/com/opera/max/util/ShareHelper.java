/*
 * Starts Android activities to open URLs, share text or images, open a store page, and compose a
 * feedback email. Each launch catches ActivityNotFoundException and usually shows a short toast
 * with the generic action-error string. The share methods log a "shared" event through
 * AppboyDataCollector only when the chooser actually started. Feedback mail is assembled in
 * composeEmail. It builds the full send intent, then narrows the choice to apps that both handle a
 * mailto address and accept that send intent.
 */
package com.opera.max.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.appboy.AppboyDataCollector;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassSettings;
import com.opera.max.web.RoamingMonitor;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * The caller's flags are ORed with NEW_TASK, which Android requires when the context is not an
     * activity.
     */
    public static void openUrl(Context context, String url, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On failure the method returns before the analytics call, so a failed share is never logged
     * as "shared".
     */
    public static void shareText(Context context, String title, String subject, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(shareIntent, title));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
            return;
        }
        AppboyDataCollector.getInstance(context).logCustomEvent("shared");
    }

    /**
     * The operator name from buildAppPassText fills the single placeholder of the share-text
     * template.
     */
    public static void shareAppPass(Context context) {
        String code = buildAppPassText(context);
        shareText(context, context.getString(R.string.v2_share_with), context.getString(R.string.v2_share_app_pass_title),
                String.format(context.getString(R.string.v2_share_app_pass_text), code));
    }

    /**
     * A non-empty shareMessage on the pass is sent as is; otherwise a body is built from the pass
     * name and operator name.
     */
    public static void shareSpecificAppPass(Context context, Pass pass) {
        String body = StringUtils.isNullOrEmpty(pass.shareMessage) ?
                buildSpecificAppPassText(context, pass) :
                pass.shareMessage;

        shareText(context, context.getString(R.string.v2_share_with), pass.name, body);
    }

    private static String buildSpecificAppPassText(Context context, Pass pass) {
        String link = buildAppPassText(context);
        String body = String.format(context.getString(R.string.v2_share_specific_app_pass_text), pass.name, link);
        return body;
    }

    // Operator name from the pass settings, then from co-branding, then the default one
    private static String buildAppPassText(Context context) {
        // The cast selects the getName overload that takes a String. The same call is made twice,
        // once for the test and once for the value.
        PassSettings passData = PassManager.getInstance(context).getSettings();
        OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(context);

        String link;
        if (!StringUtils.isNullOrEmpty(passData.getOperatorName())) {
            link = passData.getOperatorName();
        } else if (!StringUtils.isNullOrEmpty(operatorInfo.getName((String) null))) {
            link = operatorInfo.getName((String) null);
        } else {
            link = context.getString(R.string.v2_share_app_pass_default_operator);
        }

        return link;
    }

    /**
     * Same flow as shareText, but with a JPEG stream extra. setFlags replaces all flags with
     * NEW_TASK on the inner send intent.
     */
    public static void shareImage(Context context, String title, Uri imageUri, final String subject, final String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/jpeg");
        try {
            context.startActivity(Intent.createChooser(shareIntent, title));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
            return;
        }
        AppboyDataCollector.getInstance(context).logCustomEvent("shared");
    }


    /**
     * Returns null for a null package name, and also when the package manager reports no launch
     * intent, for example for an app that is not installed.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent launchIntent = null;

        if (packageName != null) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        return launchIntent;
    }

    /**
     * First tries the market: scheme, but only if some activity resolves it. Then it tries the web
     * store page without that check. The toast appears only when both attempts fail. NEW_TASK with
     * CLEAR_TASK makes the store open in a fresh task instead of on top of an existing one.
     */
    public static void openAppStore(Context context, String packageName) {
        boolean success = false;

        String appStoreUrl = "market://details?id=" + packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            appStoreUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An extraInfoResID of 0 means no extra text is appended after the request id.
     */
    public static void sendFeedback(Context context, String requestId, boolean includeDiagnostics) {
        composeEmail(context, "support@feedback.example",
                R.string.v2_report_bug_chooser_prompt,
                R.string.v2_report_bug_subject,
                R.string.v2_report_bug_disclaimer,
                0, requestId, includeDiagnostics);
    }

    private static void composeEmail(Context context,
            String address, int chooserPromptResID, int subjectResID, int disclaimerResID,
            int extraInfoResID, String requestId, boolean attachDiagnostics) {
        Resources resources = context.getResources();
        PackageManager packageManager = context.getPackageManager();

        // compose candidate mail intents
        StringBuilder text = new StringBuilder(resources.getString(disclaimerResID));
        // The body is ordered as follows: disclaimer, then device info, then the request id after
        // a blank line, then optional extra text appended directly.
        appendPhoneInfo(context, text);
        if (!StringUtils.isNullOrEmpty(requestId)) {
            text.append("\n\n");
            text.append(requestId);
        }
        if (extraInfoResID != 0) {
            text.append(resources.getString(extraInfoResID));
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits resolution to apps that can send mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(subjectResID));
        emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The diagnostics URI is fetched even when it is not wanted, but it is attached only when
        // requested and non-null.
        Uri diagnostics = DiagnosticsTask.getDiagnosticsUri(context);
        if (attachDiagnostics && diagnostics != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, diagnostics);
            // The read grant lets the mail app open the content URI, and the ClipData set next
            // carries that same URI so the grant covers it.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setClipDataImage(emailIntent, text.toString(), diagnostics);
        }

        // The mailto SENDTO intent is used to find mail apps. replaceExtras copies the subject,
        // body and attachment, so the fallback chooser built from it still carries them.
        Intent filter = new Intent(Intent.ACTION_SENDTO);
        filter.setData(Uri.parse("mailto:" + address));
        filter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        filter.replaceExtras(emailIntent);

        // keep only the mail apps that also accept the full send intent
        List<Intent> intents = new ArrayList<Intent>();
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(filter, 0);
        for (ResolveInfo info : resolveInfos) {
            // setPackage changes the shared emailIntent on each pass. The copy made on a match
            // freezes that package into the list entry.
            emailIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveActivity(emailIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                intents.add(new Intent(emailIntent));
            }
        }

        // If no app matches, a chooser over the mailto filter is shown. One match is started
        // directly with no chooser. With three matches, the first becomes the chooser target and
        // the other two are added as initial intents, so all three are offered.
        Intent chooser = null;
        if (intents.isEmpty()) {
            chooser = Intent.createChooser(filter, resources.getString(chooserPromptResID));
        } else if (intents.size() == 1) {
            chooser = intents.get(0);
        } else {
            Intent firstIntent = intents.remove(0);
            chooser = Intent.createChooser(firstIntent, resources.getString(chooserPromptResID));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        }

        // A failure here is only printed; unlike the other launches, no toast is shown.
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private static void setClipDataImage(Intent intent, String label, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clip = new ClipData(null, new String[] { "*/*" },
                    new ClipData.Item(label, null, null, uri));
            intent.setClipData(clip);
        }
    }

    /**
     * A missing package info skips only the device line. The operator line is still added, and
     * only when the operator name is non-empty.
     */
    private static void appendPhoneInfo(Context context, StringBuilder text) {
        Resources resources = context.getResources();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String phoneInfo = resources.getString(R.string.v2_report_phone_info,
                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, packageInfo.versionName);
            text.append(phoneInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String operatorName = RoamingMonitor.getInstance(context).getOperatorName();
        if (operatorName != null && !operatorName.isEmpty()) {
            text.append(resources.getString(R.string.v2_report_phone_info_operator_name, operatorName));
        }
    }
}
