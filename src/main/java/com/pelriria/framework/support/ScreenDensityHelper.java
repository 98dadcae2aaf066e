/*
 * Computes per-axis scale factors of the default display against a 1920x1080 target, caching them
 * in static fields the first time they are requested.
 */
package com.pelriria.framework.support;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenDensityHelper {

    /**
     * -1 marks a value as not computed yet; each getter recomputes while its value is 0 or less.
     */
    private static double widthDensityAdjustment = -1;
    private static double heightDensityAdjustment = -1;
    private static int targetWidth = 1920;
    private static int targetHeight = 1080;

    public static double getDisplayWidthDensityAdjustment(Context context){
        if(widthDensityAdjustment <= 0)
            calculateDisplayDensityAdjustment(context);
        return widthDensityAdjustment;
    }

    public static double getDisplayHeightDensityAdjustment(Context context){
        if(heightDensityAdjustment <= 0)
            calculateDisplayDensityAdjustment(context);
        return heightDensityAdjustment;
    }

    private static void resetDisplayDensityAdjustment(Context context){
        widthDensityAdjustment = 1.0;
        heightDensityAdjustment = 1.0;
    }

    /**
     * Calculates the ratio between the size of the default display and the 1920x1080 target
     * resolution, separately for width and height.
     */
    private static void calculateDisplayDensityAdjustment(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Adding 0.0 forces floating-point division: a 1280x720 display gives 0.667 on both axes,
        // while 2560x1600 gives 1.333 wide and 1.481 high.
        widthDensityAdjustment = (size.x + 0.0) / targetWidth;
        heightDensityAdjustment = (size.y + 0.0) / targetHeight;
    }
}
