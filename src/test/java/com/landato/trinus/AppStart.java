/*
 * Launches MainActivity under Robolectric on an 800x450 dp landscape mdpi screen with native
 * graphics. It renders the menu view into an ARGB bitmap, saves it as a PNG, then prints the text
 * of each TextButton among the menu controls. It asserts nothing, so it fails only if start-up,
 * drawing or the file write throws.
 */
package com.landato.trinus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.hud.Control;
import com.landato.trinus.hud.TextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on its host, Robolectric: launches the main activity, draws its first screen to
 * target/screen.png and prints the texts the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup drives create, start and resume, so both onCreate and onResume have run before
        // drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View hud = TestKit.hud(activity);
        // mdpi is one pixel per dp, so a view filling the screen gives an 800x450 bitmap.
        Bitmap screen = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
        hud.draw(new Canvas(screen));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (Control control : TestKit.items(activity)) {
            if (control instanceof TextButton) {
                System.out.println(((TextButton) control).getText());
            }
        }
        System.out.println("Screen drawn to target/screen.png");
    }
}
