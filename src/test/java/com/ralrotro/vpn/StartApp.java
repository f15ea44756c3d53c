/*
 * Starts the host, sets up MainActivity with native graphics so drawing yields real pixels, waits
 * for background work, then renders the decor view into an ARGB bitmap and saves it as a PNG.
 */
package com.ralrotro.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrotro.vpn.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (see README): the real MyApplication and launcher MainActivity under
 * Robolectric, the host here, with the stand-in servers; writes target/main-window.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The real-time sleep lets background requests answer. Idling the main looper then runs
        // what they posted, so the capture shows the loaded state.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws on a zero
        // width or height, so the activity must be set up first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist. PNG is
        // lossless and ignores the quality value of 100.
        try (FileOutputStream out = new FileOutputStream("target/main-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
