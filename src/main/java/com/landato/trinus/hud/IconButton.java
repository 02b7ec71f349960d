/*
 * Control that draws a bitmap icon over bounds centered on a point, with a pressed flag as its
 * value, shown by tint or a separate pressed icon. With a parent set, each draw moves it beside
 * the parent.
 */
package com.landato.trinus.hud;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class IconButton extends Control {
    BitmapDrawable icon;
    BitmapDrawable pressedIcon;
    boolean pressed = false;
    boolean visible = true;

    public IconButton(HudView view, ControlType type, BitmapDrawable icon, int x, int y, int w, int h, int color) {
        super(view, type);
        width = w;
        height = h;
        this.icon = icon;
        // Centered on x, y: x 200 with w 100 gives left 150 and right 250.
        bounds = new Rect(x - w/2, y - h/2, x + w/2, y + h/2);
        setTint(Color.WHITE);
    }

    @Override
    public Object getValue() {
        return pressed;
    }

    public void setTint(int tint) {
        // MULTIPLY with white leaves the icon's colors as they are; red keeps only its red
        // channel.
        icon.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        view.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (visible) {
            if (parent != null) {
                // Right edge on the parent's left edge, top raised a quarter of the parent's
                // height: parent left 500, top 300, height 80 and width 60 give left 440 and top
                // 280.
                setPosition(parent.bounds.left - width, parent.bounds.top - parent.height / 4);
            }
            if (pressed && pressedIcon != null) {
                pressedIcon.setBounds(bounds);
                pressedIcon.draw(canvas);
            } else {
                icon.setBounds(bounds);
                icon.draw(canvas);
            }
            if (highlighted) {
                canvas.drawRect(bounds, outlinePaint);
            }
        }
    }

    public void setPressedIcon(BitmapDrawable d) {
        pressedIcon = d;
    }

    @Override
    public void setValue(Object v) {
        pressed = (Boolean)v;
        if (pressed) {
            setTint(Color.RED);
        } else {
            setTint(Color.WHITE);
        }
        view.invalidate();
    }

    /**
     * Hidden buttons skip drawing, but contains still tests their bounds.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public ControlType getType() {
        return type;
    }

    public void setIcon(BitmapDrawable icon) {
        this.icon = icon;
        // The new icon takes the tint of the current pressed state.
        setTint(pressed ? Color.RED : Color.WHITE);
    }
}
