/*
 * Draws centered text within bounds, an optional line above it and an optional icon stretched over
 * the bounds. The text size is fitted once by shrinking a paint until the label fits on one line,
 * and that paint is kept for later labels unless a new one is given. The color lives in textColor
 * and in the layout's paint, so it survives relaying text.
 */
package com.landato.trinus.hud;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextButton extends Control {
    String text;
    StaticLayout layout;
    StaticLayout subLayout;
    int textColor;
    TextPaint textPaint = null;
    TextPaint subPaint = null;
    /**
     * Each constructor overwrites this shared value, so it sets the start size for later
     * measureText calls on all buttons and for the constructor that takes no size.
     */
    static int defaultTextSize = 50;
    BitmapDrawable icon;

    public TextButton(HudView view, ControlType type, BitmapDrawable icon, String text, int x, int y, int w, int h, int textSize) {
        super(view, type);
        this.textColor = HudView.colorShadow;
        width = w;
        height = h;
        defaultTextSize = textSize;
        bounds = new Rect(x - w/2, y - h/2, x + w/2, y + h/2);
        this.icon = icon;
        setText(text);
        setTextColor(HudView.colorShadow);
    }

    public TextButton(HudView view, ControlType type, String text, int x, int y, int w, int h, int textSize) {
        this(view, type, null, text, x, y, w, h, textSize);
    }

    public TextButton(HudView view, ControlType type, String text, int x, int y, int w, int h) {
        this(view, type, null, text, x, y, w, h, defaultTextSize);
    }

    private static StaticLayout fitLayout(String s, Rect bounds, TextPaint p) {
        StaticLayout l = new StaticLayout(s, p, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // Shrinks by one per pass until the layout fits bounds on one line, stopping at size 10; a
        // label still wrapping at 10 keeps that size. The paint passed in is changed.
        while (p.getTextSize() > 10 && (
                l.getWidth() > bounds.width() ||
                        l.getHeight() > bounds.height() ||
                        l.getLineCount() > 1)) {
            p.setTextSize(p.getTextSize() - 1);
            l = new StaticLayout(s, p, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        }
        return l;
    }

    /**
     * Only the fitted paint is returned; the layout is discarded.
     */
    public static TextPaint measureText(String label, Rect bounds) {
        TextPaint p = new TextPaint();
        p.setTextSize(defaultTextSize);
        fitLayout(label, bounds, p);
        return p;
    }

    public TextButton setTextColor(int c) {
        if (layout != null) {
            // The layout draws with textPaint, so this also colors the kept paint.
            layout.getPaint().setColor(c);
        }
        textColor = c;
        view.invalidate();
        return this;
    }

    public TextButton setTextPaint(TextPaint p) {
        this.textPaint = new TextPaint(p);
        setText(text);
        return this;
    }

    public TextButton setText(String text) {
        return setMainText(text, null);
    }

    public TextButton setSubText(String subText, TextPaint p) {
        TextPaint pp;
        if (p == null) {
            // With no paint given, the sub text reuses its earlier paint, or one fitted to the
            // main text rather than the sub text.
            pp = subPaint != null ? subPaint : measureText(text, bounds);
        } else {
            pp = new TextPaint(p);
        }
        subPaint = pp;
        this.subLayout = new StaticLayout(subText, pp, bounds.width(),
                Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        view.invalidate();
        return this;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (subLayout != null) {
            // Moves up one text size so the sub line sits above the main text, then back; save and
            // restore keep the shift from reaching the icon and outline.
            canvas.translate(0, -subLayout.getPaint().getTextSize());
            subLayout.draw(canvas);
            canvas.translate(0, subLayout.getPaint().getTextSize());
            layout.draw(canvas);
        } else {
            layout.draw(canvas);
        }
        canvas.restore();
        if (icon != null) {
            canvas.drawBitmap(icon.getBitmap(), null, bounds, outlinePaint);
        }
        if (highlighted) {
            canvas.drawRect(bounds, outlinePaint);
        }
    }

    @Override
    public void setValue(Object v) {
    }

    public TextButton setMainText(String text, TextPaint p) {
        this.text = text;
        TextPaint pp;
        if (p == null) {
            pp = textPaint != null ? textPaint : measureText(text, bounds);
        } else {
            // Copied so later color changes leave the caller's paint alone.
            pp = new TextPaint(p);
        }
        textPaint = pp;
        layout = new StaticLayout(text, pp, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // Applies textColor, which a freshly measured paint lacks.
        layout.getPaint().setColor(this.textColor);

        view.invalidate();
        return this;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return layout != null ? layout.getPaint().getColor() : textColor;
    }
}
