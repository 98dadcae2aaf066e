/*
 * Drives the example end to end without a device. The tracker's launch only records a start
 * intent; ServiceHost delivers it to a newly built ExampleApp, and idling the main looper runs the
 * queued work. The window is then read back from Robolectric's window manager and drawn into a
 * bitmap.
 */
package com.pelriria.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.pelriria.framework.ServiceHost;
import com.pelriria.framework.support.RunningAppTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the README's example in Robolectric: mvn -B -q test -Dtest=RunExample
 * It launches ExampleApp through the running-app tracker, hands the started service its intents,
 * prints the tracker's running apps and writes the app's window to target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RunningAppTracker tracker = RunningAppTracker.getInstance();
        // False asks for a plain launch, with no close and relaunch first.
        tracker.launchPelririaApp(ExampleApp.class, context, false);
        // Until this runs, the SHOW intent is only recorded and no window exists.
        new ServiceHost().deliver();
        shadowOf(Looper.getMainLooper()).idle();

        for (RunningAppTracker.RunningAppDetail app : tracker.getMinizedAppList())
            System.out.println("running: " + app.getName() + " (id " + app.getId() + ")");

        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // The first added view is the example's only Window.
        View window = windowManager.getViews().get(0);
        // The bitmap takes the window's laid-out size; the NATIVE graphics mode makes draw render
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/example.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app window " + window.getWidth() + "x" + window.getHeight() + ", written to " + png.getAbsolutePath());
    }
}
