/*
 * Drives Home intents into PelririaHomeLauncher and checks where each one goes, given the OS
 * status flag and the launcher package stored under user_default_phone_launcher in the option
 * preferences. Each test sets up that state and builds the activity with a MAIN/HOME intent
 * through pressHome. It then reads started activities, broadcasts and toasts from the shadow
 * application.
 */
package com.pelriria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PelririaHomeLauncherTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(application);

    private void pressHome() {
        Robolectric.buildActivity(PelririaHomeLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
    }

    private void storeLauncher(String packageName) {
        application.getSharedPreferences("option", Context.MODE_PRIVATE).edit()
                .putString("user_default_phone_launcher", packageName).commit();
    }

    @Test
    public void homeWhileTheOsRunsGoesToThePelririaDesktop() {
        // The started broadcast sets the status flag, as the receiver test shows; idling the main
        // looper lets the receiver run before Home is pressed.
        application.sendBroadcast(new Intent("com.pelriria.os.started"));
        shadowOf(Looper.getMainLooper()).idle();
        pressHome();

        assertEquals("com.pelriria.home.button.action",
                device.getBroadcastIntents().get(device.getBroadcastIntents().size() - 1).getAction());
        Intent desktop = device.getNextStartedActivity();
        assertEquals("com.pelriria.HOME", desktop.getAction());
        // assertEquals on getFlags demands exactly FLAG_ACTIVITY_NEW_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, desktop.getFlags());
    }

    @Test
    public void homeOpensTheStoredPhoneLauncherAndAgain100MsLater() {
        StartHome.installHome(shadowOf(application.getPackageManager()), "com.example.launcher", Color.GREEN);
        storeLauncher("com.example.launcher");
        // With checkActivities on, starting an intent that no installed activity resolves fails
        // instead of being recorded, so the installed home app must match the start.
        device.checkActivities(true);
        pressHome();

        Intent launcher = device.getNextStartedActivity();
        assertEquals("com.example.launcher", launcher.getPackage());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        // Clearing the queue makes the next read see only starts from the work 100 ms later, not
        // the first start again.
        device.clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("com.example.launcher", device.getNextStartedActivity().getPackage());
    }

    @Test
    public void aStoredLauncherThatIsGoneShowsAToastAndTheChooser() {
        // Nothing is installed under this name, so with checkActivities on its start cannot
        // resolve; the test expects the toast and the chooser in its place.
        storeLauncher("com.example.uninstalled");
        device.checkActivities(true);
        pressHome();

        assertEquals("Choose a new Home Launcher", ShadowToast.getTextOfLatestToast());
        assertEquals(PelririaHomeChooser.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWithNoStoredChoiceOpensTheChooser() {
        pressHome();

        Intent chooser = device.getNextStartedActivity();
        assertEquals(PelririaHomeChooser.class.getName(), chooser.getComponent().getClassName());
        // Exactly FLAG_ACTIVITY_SINGLE_TOP is expected, and no toast, since there was no stored
        // choice that could fail.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, chooser.getFlags());
        assertNull(ShadowToast.getLatestToast());
    }
}
