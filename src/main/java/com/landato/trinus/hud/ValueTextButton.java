package com.landato.trinus.hud;

public class ValueTextButton extends TextButton {
    String value;
    String label;

    public ValueTextButton(HudView view, ControlType type, String text, String value, int x, int y, int w, int h, int textSize) {
        super(view, type, text, x, y, w, h, textSize);
        label = text;
        setValue(value);
        // Resets the colour after setValue has rebuilt the layout.
        super.setTextColor(HudView.colorShadow);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object v) {
        // v must be a String. The shown text becomes the label, a space, then the value.
        value = (String)v;
        setText(label + " " +  value);
    }
}
