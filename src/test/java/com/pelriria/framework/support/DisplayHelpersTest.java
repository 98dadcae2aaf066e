/*
 * Checks two display helpers on the Robolectric display: the density adjustments equal the display
 * width over 1920 and the height over 1080, and hideSystemUI sets the immersive sticky group of
 * system UI flags.
 */
package com.pelriria.framework.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayHelpersTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void theAdjustmentsAreTheDisplayOver1920By1080() {
        Point display = new Point();
        ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(display);

        // On a 1920x1080 display both adjustments are exactly 1.0; on a narrower display the width
        // adjustment falls below 1.
        assertEquals(display.x / 1920.0, ScreenDensityHelper.getDisplayWidthDensityAdjustment(application), 1e-9);
        assertEquals(display.y / 1080.0, ScreenDensityHelper.getDisplayHeightDensityAdjustment(application), 1e-9);
    }

    @Test
    public void hideSystemUiSetsTheImmersiveStickyFlags() {
        View view = new View(application);
        WindowManagementUtils.hideSystemUI(view);

        int flags = view.getSystemUiVisibility();
        // isFlagSet is given all six flags combined, so it passes only if every bit of the mask is
        // set.
        assertTrue(WindowManagementUtils.isFlagSet(flags, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
        // LOW_PROFILE is not set, and this combined check fails even though FULLSCREEN is set,
        // which shows that isFlagSet needs all bits of the mask, not just one.
        assertFalse(WindowManagementUtils.isFlagSet(flags, View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }
}
