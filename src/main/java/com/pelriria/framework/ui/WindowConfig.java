package com.pelriria.framework.ui;

/** Class that defines the Android Window Size
 */
public class WindowConfig {
    /**
     * All fields are set once in the constructor and have no setters, so a config never changes
     * after it is built.
     */
    private int width;
    private int height;
    private boolean resizable;
    private boolean scaleWindow;

    /**
     * WindowConfig Constructor, the window is scaled
     *
     * @param width     The desired initial Android width
     * @param height    The desired initial Android height
     * @param resizable Can window be resized
     */
    public WindowConfig(int width, int height, boolean resizable){
        // Leaving scaling out means the window is scaled; only the four-argument form can turn
        // scaling off.
        this(width, height, resizable, true);
    }

    /**  WindowConfig Constructor
     *
     * @param width         The desired initial Android width
     * @param height        The desired initial Android height
     * @param resizable     Can window be resized
     * @param scaleWindow   Scale the window?
     */
    public WindowConfig(int width, int height, boolean resizable, boolean scaleWindow){
        // Values are stored as given with no range check, so zero or negative sizes pass through
        // unchanged.
        this.width = width;
        this.height = height;
        this.resizable = resizable;
        this.scaleWindow = scaleWindow;
    }

    /**  Gets the width field
     *
     * @return  The android initial width
     */
    public int getWidth() {
        return width;
    }

    /**  Gets the height field
     *
     * @return The android initial height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Can Window be resized?
     * @return True if window can be resized
     */
    public boolean isResizable() {
        return resizable;
    }

    /**
     * Should the window be scaled?
     * @return True if window is scaled
     */
    public boolean isScaleWindow() {
        return scaleWindow;
    }
}
