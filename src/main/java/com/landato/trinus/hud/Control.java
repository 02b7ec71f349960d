/*
 * Abstract base for HUD controls, holding bounds, size, type, highlight flag, parent and owning
 * view. Subclasses create bounds in their constructors and supply drawing and a typed value
 * through getValue and setValue; the position setters move bounds while keeping width and height.
 */
package com.landato.trinus.hud;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class Control {

    boolean highlighted;
    Rect bounds;
    HudView view;
    ControlType type;
    Control parent;
    int width;
    int height;
    /**
     * Shared by every control; each constructor sets the 3 pixel stroke again.
     */
    static Paint outlinePaint = new Paint();
    /**
     * -1 marks that setOffset has not yet recorded the origin.
     */
    int originX = -1;
    int originY = -1;


    public Control(HudView view, ControlType type) {
        this.view = view;
        this.type = type;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);
    }

    public abstract Object getValue();

    /**
     * Offsets are relative to the top-left recorded on the first call, not cumulative: with left
     * 100, setOffset(10, 0) gives 110 and a later setOffset(20, 0) gives 120.
     */
    public void setOffset(int x, int y) {
        if (originX == -1) {
            originX = bounds.left;
            originY = bounds.top;
        }
        bounds.left = originX + x;
        bounds.top = originY + y;
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
    }

    public abstract void draw(Canvas canvas);

    public void setParent(Control parent) {
        this.parent = parent;
    }

    public abstract void setValue(Object v);

    public ControlType getType() {
        return type;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Absolute move of the top-left; the origin kept for setOffset is left unchanged.
     */
    public void setPosition(int offsetX, int offsetY) {
        bounds.right = width + offsetX;
        bounds.bottom = height + offsetY;
        bounds.left = offsetX;
        bounds.top = offsetY;
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    public Rect getBounds() {
        return bounds;
    }

    public static enum ControlType {
        INERT,
        SWITCH_BUTTON,
        QUICK_SETTINGS_BUTTON,
        SETTINGS_BUTTON,
        LENS_CORRECTION,
        FRAME_SKIP,
        MAIN_BUTTON,
        CHECK_INTERNET, BUFFERING, SEE_THROUGH_GESTURE, HIGH_QUALITY, USB_ADB, VR_MODE,
        MAIN_PORT,
        NUM_KEY, MAIN_PORT_CANCEL, MAIN_PORT_OK, EXIT_BUTTON,
        SENSOR_JITTER_FILTER, SENSOR_TYPE, EXTRA_BUTTON, WIFI_AUTO, FLIP_VIEW,
        USB_BUTTON, FAKE_ROLL,
        SENSOR_DRIFT_FILTER, MOTION_COMPENSATION,
        HEALTH_WARNING, INERT_SPECIAL,
        INVERT_SBS
    }
}
