/*
 * Cycle button whose icon changes with the index, taken from icons at the same position as
 * options.
 */
package com.landato.trinus.hud;

import android.graphics.drawable.BitmapDrawable;

public class IconCycleButton extends CycleTextButton {
    BitmapDrawable[] icons;

    public IconCycleButton(HudView view, ControlType type, BitmapDrawable icon, BitmapDrawable icons[], String[] options, int index, int x, int y, int w, int h, int textSize) {
        super(view, type, icon, options, index, x, y, w, h, textSize);
        this.icons = icons;
        setValue(index);
    }

    @Override
    public void setValue(Object v) {
        index = (Integer)v;
        // icons is still null when the superclass constructor calls this override, hence this
        // check and the second setValue in the constructor.
        if (icons != null) {
            icon = icons[(Integer)v];
        }
        setText(options[(Integer)v]);
    }
}
