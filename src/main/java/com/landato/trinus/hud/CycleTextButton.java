/*
 * Text button that steps through a fixed list of labels, with the current index as its value.
 */
package com.landato.trinus.hud;

import android.graphics.drawable.BitmapDrawable;

public class CycleTextButton extends TextButton {
    int index = 0;
    String[] options;

    public CycleTextButton(HudView view, ControlType type, String[] options, int index, int x, int y, int w, int h, int textSize) {
        this(view, type, null, options, index, x, y, w, h, textSize);
    }

    public CycleTextButton(HudView view, ControlType type, BitmapDrawable icon, String[] options, int index, int x, int y, int w, int h, int textSize) {
        super(view, type, icon, options[index], x, y, w, h, textSize);
        this.options = options;
        this.index = index;
        // Runs any subclass override too, before that subclass's own fields are set.
        setValue(index);
    }

    /**
     * For "Mode" and {"A", "B"} this gives {"Mode A", "Mode B"}.
     */
    public static String[] prefixAll(String prefix, String[] options) {
        String[] prefixed = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            prefixed[i] = prefix + " " + options[i];
        }
        return prefixed;
    }

    @Override
    public Object getValue() {
        return index;
    }

    @Override
    public void setValue(Object v) {
        index = (Integer)v;
        // v must be an Integer within options; no paint given means the first measured paint is
        // reused.
        setMainText(options[(Integer)v], null);
    }

    /**
     * Wraps past the last label: with three options, index 2 becomes 0.
     */
    public int next() {
        index++;
        if (index > options.length - 1) {
            index = 0;
        }
        setValue(index);
        return index;
    }
}
