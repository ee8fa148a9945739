package com.meldabex.adv.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meldabex.adv.help.init.MagicSdk;

/**
 * Icons of installed packages and of APK files, always as BitmapDrawables so image requests can
 * take their bitmaps.
 */
public class PackageDrawableLoader {
    private static final PackageDrawableLoader instance = new PackageDrawableLoader();

    public static PackageDrawableLoader getInstance() {
        return instance;
    }

    /**
     * Null when the package is not installed.
     */
    public Drawable getPackageDrawable(String packageName) {
        Context context = MagicSdk.getInstance().getContext();
        try {
            return toBitmapDrawable(context, context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null when the file is not a readable APK.
     */
    public Drawable getApkDrawable(String apkPath) {
        Context context = MagicSdk.getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return toBitmapDrawable(context, appInfo.loadIcon(pm));
    }

    private static Drawable toBitmapDrawable(Context context, Drawable drawable) {
        if (drawable == null || drawable instanceof BitmapDrawable) {
            return drawable;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
