/*
 * Answers edition questions from one private string, so each check is a string comparison against
 * "full" or "supported". Paid status decides whether the trial is consulted at all. isTrialActive
 * loads TrialManager's stored state from the context before it reads the remaining days and
 * minutes. getUnlockIntent builds a store view intent from the package name, and only for unpaid
 * builds.
 */
package com.landato.trinus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.landato.trinus.test.R;

/**
 * The build's edition: "lite" is the trial, "full" is paid, and "supported" has sessions capped at
 * 15 minutes and no trial countdown.
 */
public class Edition {
    private static String edition = "lite";

    public static String getEdition() {
        return edition;
    }

    public static boolean isPaidEdition() {
        return "full".equals(edition);
    }

    public static boolean isSupported() {
        return "supported".equals(edition);
    }

    /**
     * Not paid, so the unlock button may show.
     */
    public static boolean isDisabled() {
        return !isPaidEdition();
    }

    /**
     * Paid, or the trial loaded from the context has days or minutes left.
     */
    public static boolean isTrialActive(Context context) {
        if (isPaidEdition()) {
            return true;
        }
        TrialManager.load(context);
        // Either pool is enough: with 0 days left but 30 minutes unused, the trial still counts as
        // active.
        return TrialManager.getDaysRemaining() > 0 || TrialManager.getMinutesRemaining() > 0;
    }

    /**
     * The store page of this app, or null when there is nothing to unlock.
     */
    public static Intent getUnlockIntent(Context context) {
        if (isPaidEdition()) {
            return null;
        }
        // The package name comes from the context, so the intent names whichever package is
        // running this code.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public static int getBackgroundResource(Context context, StreamConfig config) {
        return R.drawable.background;
    }

    /**
     * The overlay text for a banned server. No ban list is held, so every server passes.
     */
    public static String validateId(StreamConfig config) {
        return null;
    }
}
