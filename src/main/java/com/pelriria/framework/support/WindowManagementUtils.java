/*
 * Applies immersive-sticky full-screen system UI flags to a view and tests bit flags within system
 * UI visibility values.
 */
package com.pelriria.framework.support;

import android.util.Log;
import android.view.View;

public class WindowManagementUtils {

    private static class PelririaSystemUiChangeListener implements View.OnSystemUiVisibilityChangeListener {
        public View view;

        public PelririaSystemUiChangeListener(View view) {
            this.view = view;
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Only logs the new visibility bits; nothing is changed.
            Log.i("Pelriria OS", "Touch Event - UI focus changed: " + visibility);
        }
    }

    /**
     * Hides the status and navigation bars while laying content out beneath them; sticky immersive
     * mode brings the bars back only briefly on a swipe.
     */
    public static void hideSystemUI(View view) {
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private static boolean isNavBarHidden(View view) {

        int systemUiFlag = view.getSystemUiVisibility();

        if (isFlagSet(systemUiFlag, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
            return true;
        }
        return false;
    }

    public static boolean isFlagSet(int options, int flag) {
        // True only when every bit of flag is present: options 0x6 with flag 0x2 gives true, but
        // with flag 0x5 gives false, because 0x6 & 0x5 is 0x4.
        return ((options & flag) == flag);
    }

}
