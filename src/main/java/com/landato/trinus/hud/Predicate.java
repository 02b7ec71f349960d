/*
 * Test that decides whether a control matches, returning true on a match.
 */
package com.landato.trinus.hud;

public interface Predicate {
    boolean test(Control control);
}
