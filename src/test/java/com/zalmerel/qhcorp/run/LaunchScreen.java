/*
 * Drives one launch of the app under Robolectric and reports where it ends up. launch() does the
 * work in order: it starts AppServer, resolves the launcher, builds activities through start(),
 * lets time pass, prints the view tree through dump(), writes the PNG and stops AppServer. start()
 * turns a class name and Intent into a visible activity. dump() walks the final window's views
 * recursively to stdout.
 */
package com.zalmerel.qhcorp.run;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a unit test (its name does not match surefire's patterns): driven by RunApp. Starts the
 * server stand-in, launches the manifest's launcher activity through the app's Application, lets
 * its routing run (storage permission granted, the 2 s delay), then prints the view tree of the
 * screen it ends on and draws it to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class LaunchScreen {
    @Test
    public void launch() throws Exception {
        // AppServer is up before the first activity is built, so any request made during start-up
        // can reach it.
        AppServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher is found by resolving MAIN/LAUNCHER inside the app's own package, so the
        // manifest decides which activity opens first; with no match, get(0) throws.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        Activity activity = start(found.get(0).activityInfo.name, main);
        System.out.println("launcher activity: " + activity.getClass().getName());
        // Three seconds of main-looper time pass, enough for work the first screen posts with a
        // shorter delay to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Robolectric only records an Intent the first screen starts; it is built here by hand,
        // and null means the first screen is where the app stays.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            activity = start(next.getComponent().getClassName(), next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // At mdpi one dp is one pixel, so the bitmap takes the decor view's laid-out size in
        // pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The output path can be set with -Dscreenshot; otherwise it is target/screen.png,
        // relative to the working directory.
        String out = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out);
        AppServer.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(String cls, Intent intent) throws ClassNotFoundException {
        // The name comes from a resolved or recorded Intent, so the unchecked cast holds as long
        // as that names an Activity subclass.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        // The activity is taken through its lifecycle and made visible, so its decor view is
        // attached and laid out before it is dumped or drawn.
        return Robolectric.buildActivity(c, intent).setup().visible().get();
    }

    private static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getName()
                + (v.getId() > 0 ? " id=" + v.getResources().getResourceEntryName(v.getId()) : "")
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
                + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces to the indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
