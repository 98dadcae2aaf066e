/*
 * Example app on the stub base: a single TextView greeting the window id, in a 1440x600 window
 * with a resize handle, with every window callback left empty.
 */
package com.pelriria.example;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelriria.framework.ui.PelririaAppFrameworkStub;
import com.pelriria.framework.ui.Window;
import com.pelriria.framework.ui.WindowConfig;

/**
 * The README's example: a Pelriria app with one line of text in a resizable window.
 */
public class ExampleApp extends PelririaAppFrameworkStub {
    @Override
    public String getAppName() {
        return "Example";
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.sym_def_app_icon;
    }

    @Override
    public int getAppLayoutXml() {
        // simple_list_item_1 is a single platform TextView, which initializeAndPopulateView casts
        // to.
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public WindowConfig getWindowConfiguration() {
        // The third argument true makes the window resizable, so the corner handle is shown.
        return new WindowConfig(1440, 600, true);
    }

    /**
     * The cast holds because the layout root is a TextView; the text carries the id that came with
     * SHOW.
     */
    @Override
    public void initializeAndPopulateView(int appId, View renderedView) {
        ((TextView) renderedView).setText("Hello from the example app, window " + appId);
    }

    /**
     * The example needs no reaction to any window event.
     */
    @Override public void onClose(int appId, Window appWindow) { }
    @Override public void onHide(int appId, Window appWindow) { }
    @Override public void onMax(int appId, Window appWindow, View renderedView) { }
    @Override public void onShow(int appId, Window appWindow) { }
    @Override public void onMove(int appId, Window appWindow, View renderedView, MotionEvent event) { }
    @Override public void onResize(int appId, Window appWindow, View renderedView, MotionEvent event) { }
}
