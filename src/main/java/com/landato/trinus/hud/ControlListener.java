/*
 * MainActivity implements this and returns true only for controls it acted on.
 */
package com.landato.trinus.hud;

/**
 * Gets the controls that HudView does not handle itself.
 */
public interface ControlListener {
    boolean onControlAction(Control control);
}
