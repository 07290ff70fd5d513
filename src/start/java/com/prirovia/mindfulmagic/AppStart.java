package com.prirovia.mindfulmagic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prirovia.audioengine.activities.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host (README's start command; no test): AppHost starts SplashActivity as
 * the launcher does, lets its 2.5 s pass and starts the AppActivity intent that the splash sent;
 * this saves the screen reached as target/start.png and prints the texts shown on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Returns the AppActivity that the splash's intent started, once the splash's wait has
        // passed.
        AppActivity app = AppHost.start();

        View screen = app.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size at 4 bytes per pixel; 1080 by 1920 takes
        // 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must exist or the stream
        // cannot open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/start.png; texts shown:");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
