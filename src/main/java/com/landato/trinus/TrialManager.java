/*
 * Tracks the trial in static fields copied from a private preferences file named trial. load must
 * run before the getters, because getDaysRemaining and getMinutesRemaining read only the in-memory
 * copies. consumeMinutes reloads, adds and writes back synchronously with commit. The status
 * helpers combine the remaining amounts with Edition's paid check.
 */
package com.landato.trinus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The trial runs for a number of days from the first start, plus a pool of streaming minutes.
 * The state lives in the app's preferences and is loaded from a Context.
 */
public class TrialManager {
    static final int trialDays = 7;
    static final int trialMinutes = 120;
    static final long dayMillis = 24 * 60 * 60 * 1000L;
    private static long firstStart = 0;
    private static int minutesUsed = 0;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("trial", Context.MODE_PRIVATE);
    }

    /**
     * The first start is recorded once and never moved.
     */
    public static void load(Context context) {
        SharedPreferences prefs = preferences(context);
        firstStart = prefs.getLong("firstStart", 0);
        if (firstStart == 0) {
            // A stored 0 means the trial has never started, so the current time is written once
            // with commit; later loads find it and keep it.
            firstStart = System.currentTimeMillis();
            prefs.edit().putLong("firstStart", firstStart).commit();
        }
        minutesUsed = prefs.getInt("minutesUsed", 0);
    }

    public static void consumeMinutes(Context context, int minutes) {
        // Reloading first makes the addition start from the stored count, not from whatever an
        // earlier load left in memory.
        load(context);
        minutesUsed += minutes;
        preferences(context).edit().putInt("minutesUsed", minutesUsed).commit();
    }

    public static int getMinutesRemaining() {
        // Clamped at zero: 130 used minutes gives 0, not -10.
        return Math.max(0, trialMinutes - minutesUsed);
    }

    /**
     * Never more than the trial's days, so a clock set back gives no extra time.
     */
    public static float getDaysRemaining() {
        // Elapsed days as a fraction: 36 hours after the first start gives 1.5, which leaves 5.5
        // of the 7 days.
        float elapsed = (System.currentTimeMillis() - firstStart) / (float) dayMillis;
        return Math.max(0, Math.min(trialDays, trialDays - elapsed));
    }

    public static boolean isTrialEnding() {
        return getDaysRemaining() <= 0 && !Edition.isPaidEdition();
    }

    public static boolean isLowOnMinutes() {
        // Strictly below 10, so exactly 10 minutes left does not count as low.
        return getMinutesRemaining() < 10;
    }

    public static boolean isFullyUnlocked() {
        return Edition.isPaidEdition();
    }

    public static String getStatusText() {
        // Days print as a float, so 1.5 days used and 120 minutes unused gives "5.5 days 120
        // minutes left".
        return getDaysRemaining() + " days " + getMinutesRemaining() + " minutes left";
    }
}
