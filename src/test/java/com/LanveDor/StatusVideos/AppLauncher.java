/*
 * Launches the app once against whichever API server the setting names and lets it settle for
 * about three seconds of main-looper idling. It then prints every visible, non-empty text and
 * saves a picture of the window. It asserts nothing, so it is a way to look at the app rather than
 * a check.
 */
package com.LanveDor.StatusVideos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device does: the activity of the manifest's LAUNCHER intent, then runs the
 * main looper a few seconds, prints the texts on screen and writes target/screen.png. Its name
 * matches no test pattern, so it runs only when asked for: mvn -B test -Dtest=AppLauncher
 * (the API server is the setting api.url, by default the one on this machine: stubs/api_server.py).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity activity = AppHarness.launch().get();

        // 60 rounds of idling plus a 50 ms sleep, about 3 s, give network answers time to arrive
        // and post their callbacks.
        for (int step = 0; step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen (" + activity.getClass().getSimpleName() + "):");
        printTexts(screen);
        // The bitmap is sized from the decor view's laid-out size; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // Hidden or fully clipped views are skipped along with all their children, so pages the
        // pager keeps off screen print nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                printTexts(((ViewGroup) view).getChildAt(child));
            }
        }
    }
}
