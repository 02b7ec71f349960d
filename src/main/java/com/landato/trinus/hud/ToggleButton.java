/*
 * Text button whose Boolean value is shown by text color: accent when on, gray when off.
 */
package com.landato.trinus.hud;

import android.text.TextPaint;

public class ToggleButton extends TextButton {
    boolean on;
    TextPaint paint = new TextPaint();
    int defaultSize = 120;

    public ToggleButton(HudView view, ControlType type, String text, boolean on, int x, int y, int w, int h, int textSize) {
        super(view, type, text, x, y, w, h, textSize);
        // Runs after the superclass constructor so this color replaces the shadow color it sets.
        setValue(on);
    }

    @Override
    public Object getValue() {
        return on;
    }

    @Override
    public void setValue(Object v) {
        on = (Boolean) v;
        if (on) {
            setTextColor(HudView.colorAccent);
        } else {
            setTextColor(HudView.colorGray);
        }
    }
}
