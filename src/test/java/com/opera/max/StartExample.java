/*
 * Starts the app as a launcher would and records what appears: the manifest's Application, the
 * package's first LAUNCHER activity, and, if that activity starts another screen of the same
 * package, that screen too. Text of visible text views goes to standard output, and the last
 * screen shown is drawn into a PNG under target.
 */
package com.opera.max;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, as a phone does it at launch: the Application from the manifest, then the manifest's
 * LAUNCHER activity (and what it opens on top). Prints the texts on screen and saves a screenshot to
 * target/start.png.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // setPackage limits the search to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // An app with no LAUNCHER activity ends the run here without failing.
        if (found.isEmpty()) {
            System.out.println("No LAUNCHER activity in the manifest yet: the Application has started.");
            return;
        }
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist and are attached.
        Activity activity = Robolectric.buildActivity(cls, launch.setClassName(app, name)).setup().get();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        // A screen the launcher activity opens on top of itself (the first-run introduction) is what shows.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Only an intent with an explicit component in this package is followed; anything else
        // leaves the launcher screen as the one captured.
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            Class<? extends Activity> top = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(top, next).setup().get();
            System.out.println("On top: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which an unmeasured decor view would
        // give, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        // The path is relative to the working directory, and target may not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, so texts under an invisible or gone
        // parent are not printed; the rest print depth-first, two spaces in, with empty texts
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
