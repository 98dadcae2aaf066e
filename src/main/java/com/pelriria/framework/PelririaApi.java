/*
 * Declares a contract keyed by an int app id: window callbacks that receive the Window and, for
 * maximize, move and resize, the rendered View and MotionEvent, plus getters for a layout int and
 * a WindowConfig.
 */
package com.pelriria.framework;

import android.view.MotionEvent;
import android.view.View;

import com.pelriria.framework.ui.Window;
import com.pelriria.framework.ui.WindowConfig;

public interface PelririaApi {
    void initializeAndPopulateView(int appId, View renderedView);
    void onClose(int appId, Window appWindow);
    void onHide(int appId, Window appWindow);
    void onMax(int appId, Window appWindow, View renderedView);
    void onShow(int appId, Window appWindow);
    void onMove(int appId, Window appWindow, View renderedView, MotionEvent event);
    void onResize(int appId, Window appWindow, View renderedView, MotionEvent event);
    int getAppLayoutXml();
    WindowConfig getWindowConfiguration();
}
