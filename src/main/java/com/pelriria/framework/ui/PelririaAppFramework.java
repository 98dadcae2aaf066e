/*
 * Runs a Pelriria app as a started Service whose windows float over other apps. The static show,
 * hideAll and closeAll helpers only build an intent with an action and start the service;
 * onStartCommand reads the action and calls the private show, or hide or close for each held id.
 * All windows live in one insertion-ordered map keyed by id. Window's title-bar controls call back
 * into hide and close on that same map. Every show broadcasts a focus status, and closing the last
 * window broadcasts an exit status, each carrying the app name.
 */
package com.pelriria.framework.ui;

import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_APP_EXIT_STATUS;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_APP_FOCUS_STATUS;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_APP_NAME;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_APP_STATUS;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_APP_STATUS_UPDATE_INTENT;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_SCALING_KEY;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pelriria.framework.PelririaApi;
import com.pelriria.framework.support.ScreenDensityHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Pelriria app: a Service that shows its app windows floating over other apps. Each app window
 * is keyed by the id given with SHOW; the app fills in the PelririaApi callbacks.
 */
public abstract class PelririaAppFramework extends Service implements PelririaApi {
    /**
     * Actions that the static helpers put on their intents and onStartCommand matches; the window
     * id travels as the EXTRA_ID int extra.
     */
    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_HIDE_ALL = "HIDE_ALL";
    public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    public static final String EXTRA_ID = "id";

    /**
     * Windows held by this service, by id. LinkedHashMap keeps insertion order, so HIDE_ALL and
     * CLOSE_ALL walk the windows in the order they were first shown.
     */
    private final Map<Integer, Window> windows = new LinkedHashMap<Integer, Window>();

    /**
     * Shown in each window's title bar and sent with every status broadcast.
     */
    public abstract String getAppName();

    /**
     * @return A drawable resource id
     */
    public abstract int getAppIcon();

    /**
     * Only asks the platform to start appClass with a SHOW intent; the window appears when
     * onStartCommand handles it. No scaling extra is sent, so the service scales by 1.
     */
    public static void show(Context context, Class<? extends PelririaAppFramework> appClass, int id) {
        context.startService(new Intent(context, appClass).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
    }

    /**
     * Like show, these helpers touch no window themselves; the running service acts on the action
     * in onStartCommand.
     */
    public static void hideAll(Context context, Class<? extends PelririaAppFramework> appClass) {
        context.startService(new Intent(context, appClass).setAction(ACTION_HIDE_ALL));
    }

    public static void closeAll(Context context, Class<? extends PelririaAppFramework> appClass) {
        context.startService(new Intent(context, appClass).setAction(ACTION_CLOSE_ALL));
    }

    /**
     * Binding is not offered; apps are driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_SHOW.equals(action)) {
            // A missing id extra becomes 0 and a missing scaling extra becomes 1.
            show(intent.getIntExtra(EXTRA_ID, 0), intent.getFloatExtra(PELRIRIA_SCALING_KEY, 1f));
        } else if (ACTION_HIDE_ALL.equals(action)) {
            for (int id : new ArrayList<Integer>(windows.keySet()))
                hide(id);
        } else if (ACTION_CLOSE_ALL.equals(action)) {
            // The keys are copied first because close removes each entry from windows, and walking
            // the live keySet while removing would throw ConcurrentModificationException.
            for (int id : new ArrayList<Integer>(windows.keySet()))
                close(id);
            // close already stops the service after the last window; this call also stops it when
            // no windows were held at all.
            stopSelf();
        }
        // After the process is killed the system does not restart the service on its own; another
        // start intent is needed.
        return START_NOT_STICKY;
    }

    /**
     * Shows the window held under the id again, or makes a new one, and brings it to the front.
     */
    private void show(int id, float scaling) {
        WindowManager windowManager = getWindowManager();
        Window window = windows.get(id);
        // First show of this id: inflate the app's layout, let the app fill it, then size the
        // window and add it.
        if (window == null) {
            // The null parent drops the layout root's own layout params; Window gives the view
            // full width and a weighted height instead.
            View renderedView = LayoutInflater.from(this).inflate(getAppLayoutXml(), null);
            initializeAndPopulateView(id, renderedView);
            WindowConfig config = getWindowConfiguration();
            int width = config.getWidth();
            int height = config.getHeight();
            // Scaling applies only when the config asks for it. The adjustments are the display
            // width over 1920 and the height over 1080, so a 960x540 config with scaling 2 on a
            // 1920x1080 display gives 960*1.0*2 = 1920 by 540*1.0*2 = 1080; the int cast
            // truncates.
            if (config.isScaleWindow()) {
                width = (int) (width * ScreenDensityHelper.getDisplayWidthDensityAdjustment(this) * scaling);
                height = (int) (height * ScreenDensityHelper.getDisplayHeightDensityAdjustment(this) * scaling);
            }
            // TYPE_APPLICATION_OVERLAY is used from API 26 (O) and TYPE_PHONE before it.
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it,
            // and TRANSLUCENT allows transparent pixels.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            // Top-start gravity makes params.x and params.y offsets from that corner; they start
            // at 0, and Window's drag and maximise code changes them.
            params.gravity = Gravity.TOP | Gravity.START;
            // Window builds the title bar, this rendered view and the corner handle around it.
            window = new Window(this, id, renderedView, config);
            windows.put(id, window);
            windowManager.addView(window, params);
        } else {
            // A held id may be hidden (GONE), so it is made visible again.
            window.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Removing and re-adding with the same params puts the window on top of the other
            // overlays while keeping its position and size.
            windowManager.removeView(window);
            windowManager.addView(window, params);
        }
        // onShow runs on both paths after the window is attached, and a focus status follows.
        onShow(id, window);
        sendStatus(PELRIRIA_APP_FOCUS_STATUS);
    }

    /**
     * Hides without detaching: the window stays in the map and in the window manager, so a later
     * SHOW of the id only makes it visible and brings it forward. Expects id to be held.
     */
    void hide(int id) {
        Window window = windows.get(id);
        window.setVisibility(View.GONE);
        onHide(id, window);
    }

    /**
     * Removes the window; the service stops with its last window.
     */
    void close(int id) {
        // Removes the window from the map first, so the emptiness check below already sees it
        // gone. Expects id to be held.
        Window window = windows.remove(id);
        getWindowManager().removeView(window);
        onClose(id, window);
        // Only the last close sends the exit status and stops the service; earlier closes leave it
        // running.
        if (windows.isEmpty()) {
            sendStatus(PELRIRIA_APP_EXIT_STATUS);
            stopSelf();
        }
    }

    /**
     * Looked up on every call rather than stored. Window uses it to move, resize and maximise.
     */
    WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The status is broadcast with the app name; the tests read the pair back as, for example,
     * Recorder focus or Recorder exit.
     */
    private void sendStatus(String status) {
        sendBroadcast(new Intent(PELRIRIA_APP_STATUS_UPDATE_INTENT)
                .putExtra(PELRIRIA_APP_NAME, getAppName())
                .putExtra(PELRIRIA_APP_STATUS, status));
    }
}
