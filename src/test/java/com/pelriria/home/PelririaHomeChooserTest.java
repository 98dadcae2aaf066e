/*
 * Checks the home chooser against two installed home apps, one of which the shadow package manager
 * gives no icon. The setup method installs both through StartHome.installHome and builds the
 * activity. The tests then check which apps the grid lists, and what a tap and the OK button store
 * in the option preferences.
 */
package com.pelriria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.GridView;

import com.pelriria.home.support.HomeLauncherDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelririaHomeChooserTest.ShadowIconlessPackageManager.class)
public class PelririaHomeChooserTest {
    /** A package manager that finds no icon for com.example.iconless. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowIconlessPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
            // Only this one package loses its icon; every other lookup, such as the green square
            // installHome registers for com.example.launcher, falls through to the normal shadow.
            return "com.example.iconless".equals(itemInfo.packageName) ? null : super.loadUnbadgedItemIcon(itemInfo, appInfo);
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private PelririaHomeChooser chooser;
    private GridView grid;

    @Before
    public void openChooser() {
        // Both apps are installed before the activity is built, so they are present when setup()
        // runs; the label Launcher comes from installHome capitalising the last part of the
        // package name.
        StartHome.installHome(shadowOf(application.getPackageManager()), "com.example.launcher", Color.GREEN);
        StartHome.installHome(shadowOf(application.getPackageManager()), "com.example.iconless", Color.RED);
        chooser = Robolectric.buildActivity(PelririaHomeChooser.class).setup().get();
        grid = chooser.findViewById(R.id.home_chooser_gridView);
    }

    private String stored() {
        // Reads the chosen package from the same preference that PelririaHomeLauncherTest writes;
        // null means no choice was stored.
        return application.getSharedPreferences("option", Context.MODE_PRIVATE).getString("user_default_phone_launcher", null);
    }

    @Test
    public void listsOnlyOtherHomeAppsWithIcons() {
        // Two home apps are installed but only one is expected, the one whose icon loads.
        assertEquals(1, grid.getAdapter().getCount());
        HomeLauncherDetails launcher = (HomeLauncherDetails) grid.getAdapter().getItem(0);
        assertEquals("com.example.launcher", launcher.getPackageName());
        assertEquals("Launcher", launcher.getLabel());
    }

    @Test
    public void aPickThenOkStoresThePackageAndFinishes() {
        assertNull(chooser.getCurrentSelectedUserHomeLauncher());
        // A null view at position 0 stands for a tap on the first tile.
        grid.performItemClick(null, 0, 0);
        assertTrue(chooser.findViewById(R.id.home_chooser_ok_button).isEnabled());
        chooser.findViewById(R.id.home_chooser_ok_button).performClick();

        assertEquals("com.example.launcher", stored());
        assertEquals("com.example.launcher", chooser.getCurrentSelectedUserHomeLauncher().getPackageName());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void okBeforeAPickStoresNothing() {
        // Without a pick the OK button stays disabled, and a click on it must neither store a
        // package nor finish the chooser.
        assertFalse(chooser.findViewById(R.id.home_chooser_ok_button).isEnabled());
        chooser.findViewById(R.id.home_chooser_ok_button).performClick();

        assertNull(stored());
        assertFalse(chooser.isFinishing());
    }
}
