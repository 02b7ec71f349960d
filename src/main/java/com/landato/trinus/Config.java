/*
 * Holds one process-wide switch, on by default, which tests write directly through the
 * package-private field.
 */
package com.landato.trinus;

/**
 * Whether user-data delivery is on.
 */
public class Config {
    static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
