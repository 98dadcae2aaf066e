/*
 * Exercises PelririaAppFramework through its own intents and Window's controls, without a device.
 * RecordingApp logs each callback with its id and keeps the window it was given. The test starts
 * intents on the Robolectric application and ServiceHost runs them on the service, and the effects
 * are read from the window manager's view list and the recorded broadcasts. WindowConfig is passed
 * through a static field because ServiceHost, not the test, builds the service.
 */
package com.pelriria.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelriria.framework.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelririaAppFrameworkTest {
    /** An app that records its callbacks and the last window that a callback was given. */
    public static class RecordingApp extends PelririaAppFrameworkStub {
        /**
         * Static because ServiceHost builds the service instance; it is set before each SHOW is
         * delivered so that getWindowConfiguration returns it.
         */
        static WindowConfig config;
        final List<String> calls = new ArrayList<>();
        /**
         * Last window any callback saw, which is how the tests get hold of the Window.
         */
        Window window;

        @Override public String getAppName() { return "Recorder"; }
        @Override public int getAppIcon() { return android.R.drawable.sym_def_app_icon; }
        @Override public int getAppLayoutXml() { return android.R.layout.simple_list_item_1; }
        @Override public WindowConfig getWindowConfiguration() { return config; }
        @Override public void initializeAndPopulateView(int appId, View renderedView) { calls.add("init " + appId); }
        @Override public void onClose(int appId, Window appWindow) { record("close", appId, appWindow); }
        @Override public void onHide(int appId, Window appWindow) { record("hide", appId, appWindow); }
        @Override public void onMax(int appId, Window appWindow, View renderedView) { record("max", appId, appWindow); }
        @Override public void onShow(int appId, Window appWindow) { record("show", appId, appWindow); }
        @Override public void onMove(int appId, Window appWindow, View renderedView, MotionEvent event) { record("move", appId, appWindow); }
        @Override public void onResize(int appId, Window appWindow, View renderedView, MotionEvent event) { record("resize", appId, appWindow); }

        private void record(String call, int appId, Window appWindow) {
            calls.add(call + " " + appId);
            window = appWindow;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    /**
     * Sends one intent to RecordingApp and runs it; the same service instance comes back unless it
     * has stopped itself.
     */
    private RecordingApp send(Intent intent) throws Exception {
        application.startService(intent.setClass(application, RecordingApp.class));
        host.deliver();
        return host.service(RecordingApp.class);
    }

    /**
     * Queues one SHOW per id, in order, then delivers them all to one service.
     */
    private RecordingApp show(WindowConfig config, int... ids) throws Exception {
        RecordingApp.config = config;
        for (int id : ids)
            PelririaAppFramework.show(application, RecordingApp.class, id);
        host.deliver();
        return host.service(RecordingApp.class);
    }

    /**
     * Views the Robolectric window manager holds, in the order they were added; a window that is
     * shown again moves to the end.
     */
    private List<View> shownWindows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private Point displaySize() {
        Point display = new Point();
        ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(display);
        return display;
    }

    private static WindowManager.LayoutParams params(Window window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * Sends a DOWN and then a MOVE. The listener uses raw coordinates, which here equal the given
     * x and y, so the arguments the tests pass move the window by (20, 35).
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
    }

    /**
     * Collects the status broadcasts as name and status, for example Recorder focus.
     */
    private List<String> statusBroadcasts() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents())
            if ("com.pelriria.app.status.update".equals(intent.getAction()))
                statuses.add(intent.getStringExtra("com.pelriria.app.name") + " " + intent.getStringExtra("com.pelriria.app.status"));
        return statuses;
    }

    @Test
    public void showMakesAWindowOfTheScaledConfiguredSize() throws Exception {
        RecordingApp.config = new WindowConfig(960, 540, false);
        RecordingApp app = send(new Intent("SHOW").putExtra("id", 7).putExtra("pelriria_os_scaling", 2f));

        Point display = displaySize();
        assertEquals(Arrays.asList("init 7", "show 7"), app.calls);
        assertEquals(Arrays.asList(app.window), shownWindows());
        assertEquals(7, app.window.getAppId());
        // Scaling 2 doubles the density-adjusted size: 960 times the display width over 1920,
        // times 2, then truncated.
        assertEquals((int) (960 * (display.x / 1920.0) * 2), params(app.window).width);
        assertEquals((int) (540 * (display.y / 1080.0) * 2), params(app.window).height);
        assertEquals(Arrays.asList("Recorder focus"), statusBroadcasts());
    }

    @Test
    public void aWindowThatIsNotScaledKeepsTheConfiguredSize() throws Exception {
        // With the four-argument config, scaling is off, so both the scaling extra of 2 and the
        // display adjustment are ignored.
        RecordingApp.config = new WindowConfig(300, 200, false, false);
        RecordingApp app = send(new Intent("SHOW").putExtra("id", 7).putExtra("pelriria_os_scaling", 2f));

        assertEquals(300, params(app.window).width);
        assertEquals(200, params(app.window).height);
    }

    @Test
    public void hideAllHidesEveryWindowAndShowOfAHeldIdShowsItAgain() throws Exception {
        RecordingApp app = show(new WindowConfig(960, 540, false), 1, 2);
        PelririaAppFramework.hideAll(application, RecordingApp.class);
        host.deliver();
        for (View window : shownWindows())
            assertEquals(View.GONE, window.getVisibility());

        // Showing id 1 again reuses its window: there is no new init, the window becomes visible
        // and moves to the end of the window list, and the count stays 2.
        show(RecordingApp.config, 1);
        assertEquals(Arrays.asList("init 1", "show 1", "init 2", "show 2", "hide 1", "hide 2", "show 1"), app.calls);
        assertEquals(View.VISIBLE, app.window.getVisibility());
        assertEquals(app.window, shownWindows().get(shownWindows().size() - 1));
        assertEquals(2, shownWindows().size());
    }

    @Test
    public void closeAllRemovesEveryWindowAndStopsTheService() throws Exception {
        RecordingApp app = show(new WindowConfig(960, 540, false), 1, 2);
        PelririaAppFramework.closeAll(application, RecordingApp.class);
        host.deliver();

        // Windows close in the order they were shown, and only the last close sends exit.
        assertEquals(Arrays.asList("init 1", "show 1", "init 2", "show 2", "close 1", "close 2"), app.calls);
        assertTrue(shownWindows().isEmpty());
        assertTrue(shadowOf(app).isStoppedBySelf());
        assertEquals(Arrays.asList("Recorder focus", "Recorder focus", "Recorder exit"), statusBroadcasts());
    }

    @Test
    public void draggingTheTitleBarMovesTheWindow() throws Exception {
        RecordingApp app = show(new WindowConfig(960, 540, false), 1);
        Window window = app.window;
        int x = params(window).x, y = params(window).y;
        // Dragging the title bar from (10,10) to (30,45) moves the window by (20,35).
        drag(window.titleBar, 10, 10, 30, 45);

        assertEquals(x + 20, params(window).x);
        assertEquals(y + 35, params(window).y);
        // subList(2, 4) skips init and show; the DOWN and the MOVE each call onMove.
        assertEquals(Arrays.asList("move 1", "move 1"), app.calls.subList(2, 4));
    }

    @Test
    public void theCornerResizesOnlyAResizableWindow() throws Exception {
        RecordingApp app = show(new WindowConfig(960, 540, true), 1);
        int width = params(app.window).width, height = params(app.window).height;
        drag(app.window.cornerHandle, 10, 10, 30, 45);
        assertEquals(width + 20, params(app.window).width);
        assertEquals(height + 35, params(app.window).height);
        assertEquals(Arrays.asList("resize 1", "resize 1"), app.calls.subList(2, 4));

        // Window 2 has the same 960x540 config, so its width starts equal to window 1's; the drag
        // on its handle changes nothing, and no resize call follows show 2.
        app = show(new WindowConfig(960, 540, false), 2);
        drag(app.window.cornerHandle, 10, 10, 30, 45);
        assertEquals(width, params(app.window).width);
        assertEquals(height, params(app.window).height);
        assertEquals("show 2", app.calls.get(app.calls.size() - 1));
    }

    @Test
    public void theTitleBarControlsMaximiseHideAndClose() throws Exception {
        RecordingApp app = show(new WindowConfig(960, 540, false), 1);
        Window window = app.window;
        int width = params(window).width;
        Point display = displaySize();

        // The first click fills the display and the second restores the saved width.
        window.maxButton.performClick();
        assertEquals(display.x, params(window).width);
        assertEquals(display.y, params(window).height);
        window.maxButton.performClick();
        assertEquals(width, params(window).width);
        window.hideButton.performClick();
        assertEquals(View.GONE, window.getVisibility());
        // Closing the only window stops the service, and exit becomes the second broadcast, after
        // the single focus.
        window.closeButton.performClick();

        assertEquals(Arrays.asList("max 1", "max 1", "hide 1", "close 1"), app.calls.subList(2, 6));
        assertTrue(shownWindows().isEmpty());
        assertTrue(shadowOf(app).isStoppedBySelf());
        assertEquals("Recorder exit", statusBroadcasts().get(1));
    }
}
