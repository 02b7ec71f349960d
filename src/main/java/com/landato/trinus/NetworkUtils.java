/*
 * Small static helpers with no state besides one shared SecureRandom. They make random tokens from
 * a 62-character alphabet, look up the platform's ANDROID_ID, read the bundled terms text line by
 * line, and turn server control values from fixed-point millionths into floats.
 */
package com.landato.trinus;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;

public class NetworkUtils {
    private static final String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Random letters and digits, such as the handshake's ref.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently and uniformly from the 62 letters and digits,
            // so a length of 8 gives 62^8 possible strings.
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }
        return builder.toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The terms text shipped as the asset eula.txt, or null when it cannot be read.
     */
    public static String readEula(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("eula.txt"), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line, the last included, gets a newline
                // back: a file with lines a and b comes back as "a\nb\n".
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } catch (IOException e) {
            // Any read failure, a missing asset included, becomes null, so callers must check for
            // null rather than catch an exception.
            return null;
        }
    }

    /**
     * The server sends these control values in millionths: 500000 gives 0.5.
     */
    public static float getScaleFactor(int control, int value) {
        // Plain division by one million: 1500000 gives 1.5, and negative values stay negative.
        return value / 1E06f;
    }
}
