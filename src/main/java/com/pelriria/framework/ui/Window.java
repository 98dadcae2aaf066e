/*
 * Builds one floating app window entirely in code and turns touches on it into window manager
 * updates. The constructor stacks a title bar, the app's rendered view and a corner handle. It
 * wires the Hide and Close controls to the owning PelririaAppFramework's hide and close, and Max
 * to toggleMax. DragListener and toggleMax both change the WindowManager.LayoutParams the
 * framework attached the window with, push them through updateViewLayout and then call the
 * matching app callback, so they work only after the framework has added this view.
 */
package com.pelriria.framework.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of one app window: a title bar with the app's name and its hide, maximise and close
 * controls, the app's rendered view, and a corner handle that resizes a resizable window. Built in
 * code, since the framework has no resources of its own.
 */
public class Window extends LinearLayout {
    /**
     * The owning service: it holds this window in its map, supplies the window manager and
     * receives every callback.
     */
    private final PelririaAppFramework app;
    private final int appId;
    private final View renderedView;
    /**
     * isResizable is read twice: when the window is built, to show or hide the handle, and again
     * on each corner touch.
     */
    private final WindowConfig config;

    /**
     * These are package-visible, so tests can click the controls and drag the bar and the handle
     * directly.
     */
    final LinearLayout titleBar;
    final TextView hideButton;
    final TextView maxButton;
    final TextView closeButton;
    final View cornerHandle;

    /** x, y, width and height before the window was maximised; null while it is not. */
    private int[] sizeBeforeMax;

    public Window(PelririaAppFramework app, int appId, View renderedView, WindowConfig config) {
        super(app);
        this.app = app;
        this.appId = appId;
        this.renderedView = renderedView;
        this.config = config;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        titleBar = new LinearLayout(app);
        titleBar.setBackgroundColor(Color.DKGRAY);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(app);
        title.setText(app.getAppName());
        title.setTextColor(Color.WHITE);
        title.setPadding(dp(8), 0, dp(8), 0);
        // Width 0 with weight 1 gives the title whatever room the three controls leave, which
        // pushes them to the end of the bar.
        titleBar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        hideButton = addControl("Hide");
        maxButton = addControl("Max");
        closeButton = addControl("Close");
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 makes the rendered view fill the height left after the bar and
        // the handle, whatever size the window has.
        addView(renderedView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        cornerHandle = new View(app);
        cornerHandle.setBackgroundColor(Color.GRAY);
        // The handle is always added but is hidden when the window is not resizable. DragListener
        // checks the flag again, so touches dispatched straight to the handle are ignored as well.
        cornerHandle.setVisibility(config.isResizable() ? VISIBLE : GONE);
        LayoutParams handleParams = new LayoutParams(dp(16), dp(16));
        // End gravity puts the square handle at the end side of the bottom row, which is the right
        // side in left-to-right layouts.
        handleParams.gravity = Gravity.END;
        addView(cornerHandle, handleParams);

        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the framework so that the app's onHide runs; the window stays
                // attached.
                Window.this.app.hide(Window.this.appId);
            }
        });
        maxButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMax();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the framework, which detaches this view, calls onClose and stops
                // the service if this was the last window.
                Window.this.app.close(Window.this.appId);
            }
        });
        // Each listener keeps its own last position: the title-bar one moves the window and the
        // handle one resizes it.
        titleBar.setOnTouchListener(new DragListener(false));
        cornerHandle.setOnTouchListener(new DragListener(true));
    }

    public int getAppId() {
        return appId;
    }

    public View getRenderedView() {
        return renderedView;
    }

    /**
     * Appends a tappable word to the title bar after the title, in call order, so the bar reads
     * Hide, Max, Close.
     */
    private TextView addControl(String word) {
        TextView control = new TextView(getContext());
        control.setText(word);
        control.setTextColor(Color.WHITE);
        control.setPadding(dp(8), dp(8), dp(8), dp(8));
        titleBar.addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return control;
    }

    /**
     * Converts dp to pixels by the display density and truncates: at density 2, dp(8) is 16, and
     * at density 1.5, dp(16) is 24.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * These are the params the framework passed to addView; callers change this object in place
     * and hand it back through updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams() {
        return (WindowManager.LayoutParams) getLayoutParams();
    }

    /**
     * Toggles between the size the window had and the whole display.
     */
    private void toggleMax() {
        WindowManager.LayoutParams params = windowParams();
        // A null sizeBeforeMax means the window is not maximised, so the current bounds are saved
        // and the window takes the whole reported display size from the top-left corner.
        if (sizeBeforeMax == null) {
            sizeBeforeMax = new int[] {params.x, params.y, params.width, params.height};
            Point display = new Point();
            app.getWindowManager().getDefaultDisplay().getSize(display);
            params.x = 0;
            params.y = 0;
            params.width = display.x;
            params.height = display.y;
        } else {
            params.x = sizeBeforeMax[0];
            params.y = sizeBeforeMax[1];
            params.width = sizeBeforeMax[2];
            params.height = sizeBeforeMax[3];
            sizeBeforeMax = null;
        }
        app.getWindowManager().updateViewLayout(this, params);
        // The app hears onMax in both directions and is not told which one happened.
        app.onMax(appId, this, renderedView);
    }

    /**
     * Moves the window by the drag of the title bar, or resizes it by the drag of the corner.
     */
    private class DragListener implements OnTouchListener {
        /**
         * True for the corner handle, which changes width and height; false for the title bar,
         * which changes x and y.
         */
        private final boolean resize;
        /**
         * Raw screen coordinates of the previous event, so each event applies only the delta since
         * the one before it.
         */
        private float lastX;
        private float lastY;

        DragListener(boolean resize) {
            this.resize = resize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed and sends no callback.
            if (resize && !config.isResizable())
                return false;
            // DOWN only records the start point; every later event, UP and CANCEL included, moves
            // by the delta. For example, DOWN at (10,10) and then MOVE at (30,45) gives dx 20 and
            // dy 35.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                WindowManager.LayoutParams params = windowParams();
                // Raw coordinates are used because the view itself moves under the finger while it
                // is dragged.
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                if (resize) {
                    // Resizing changes only width and height; x and y stay, so the top-left corner
                    // stays put.
                    params.width += dx;
                    params.height += dy;
                } else {
                    params.x += dx;
                    params.y += dy;
                }
                app.getWindowManager().updateViewLayout(Window.this, params);
            }
            // Stored after every event, DOWN included, so the next delta starts from here.
            lastX = event.getRawX();
            lastY = event.getRawY();
            // The callback fires on every handled event, DOWN too, so a down followed by one move
            // gives two calls.
            if (resize)
                app.onResize(appId, Window.this, renderedView, event);
            else
                app.onMove(appId, Window.this, renderedView, event);
            // The event is consumed so the rest of the gesture comes to this listener.
            return true;
        }
    }
}
