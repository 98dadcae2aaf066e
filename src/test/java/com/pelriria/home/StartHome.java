/*
 * Runs the home app end to end under Robolectric with native graphics. start installs the homes
 * from the system property through installHome, which the other tests also call, then builds
 * PelririaHomeLauncher with a Home intent. It keeps draining the started-activity queue: starts
 * aimed elsewhere are only printed, a single-top start of the top activity is noted, and any other
 * start in this app builds that activity as the new top. The last top activity's decor view is
 * drawn into the PNG.
 */
package com.pelriria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the home app in Robolectric, its host here:
 * mvn -B -q test -Dtest=StartHome -Dhomes=com.example.launcher,com.example.trebuchet
 * It does the device's part: it installs the home apps named in -Dhomes, each with a label and an
 * icon, delivers Home to PelririaHomeLauncher, starts each activity of this app that it asks for,
 * prints every intent that leaves the app, and writes the screen on top to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {
    /**
     * Icons take these colours by position in the homes list, wrapping after four: the fifth
     * entry, i = 4, gets the first colour again.
     */
    private static final int[] ICON_COLOURS = {Color.rgb(0x2e, 0x7d, 0x32), Color.rgb(0xc6, 0x28, 0x28),
            Color.rgb(0x15, 0x65, 0xc0), Color.rgb(0xef, 0x6c, 0x00)};

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(application);
        device.checkActivities(true);
        // An unset property gives one empty entry, which the blank check skips; blank entries
        // still use up a colour index.
        String[] homes = System.getProperty("homes", "").split(",");
        for (int i = 0; i < homes.length; i++) {
            if (!homes[i].trim().isEmpty())
                installHome(shadowOf(application.getPackageManager()), homes[i].trim(), ICON_COLOURS[i % ICON_COLOURS.length]);
        }

        Activity top = Robolectric.buildActivity(PelririaHomeLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        System.out.println("Home -> PelririaHomeLauncher");
        // One second of main-looper time lets delayed work run, such as the repeat start 100 ms
        // after Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next;
        // Activities built inside the loop can queue more starts, so the loop runs until the queue
        // is empty.
        while ((next = device.getNextStartedActivity()) != null) {
            ComponentName target = next.getComponent();
            // An implicit intent has no component and counts as leaving the app, as does a start
            // for another package.
            if (target == null || !target.getPackageName().equals(application.getPackageName())) {
                System.out.println("leaves the app: " + next);
            } else if (top.getComponentName().equals(target) && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                System.out.println("to the activity on top (single top): " + target.getShortClassName());
            } else {
                System.out.println("starts " + target.getShortClassName());
                top = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // Idling after each build runs what the new activity posted before the queue is
                // read again.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (Intent broadcast : device.getBroadcastIntents())
            System.out.println("leaves the app (broadcast): " + broadcast);

        View screen = top.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size sets the bitmap's; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen on top: " + top.getLocalClassName() + ", written to " + png.getAbsolutePath());
    }

    /**
     * Installs a home app whose label is the last part of its package name, and whose icon is a
     * square of one colour.
     */
    static void installHome(ShadowPackageManager packageManager, String packageName, int iconColour) {
        String label = packageName.substring(packageName.lastIndexOf('.') + 1);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageManager.installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, packageName + ".Home");
        ActivityInfo home = packageManager.addActivityIfNotPresent(component);
        home.nonLocalizedLabel = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        // Icon id 1 is the key under which addDrawableResolution ties the colour square to this
        // package.
        home.icon = 1;
        ColorDrawable icon = new ColorDrawable(iconColour);
        packageManager.addDrawableResolution(packageName, home.icon, icon);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // CATEGORY_DEFAULT lets implicit MAIN/HOME intents resolve to this activity, on top of
        // matching MAIN and HOME.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
