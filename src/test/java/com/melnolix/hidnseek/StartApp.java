package com.melnolix.hidnseek;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in Robolectric, its host, as Android would (the
 * Application, then MainActivity), against the server stand-in, and saves what the screen shows
 * to target/screenshot.png. With -Demail=... -Dpassword=... it signs in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void run() throws Exception {
        MainActivity activity = super.start();
        String email = System.getProperty("email");
        if (email != null) {
            signIn(email, System.getProperty("password", ""));
            waitFor(() -> global().getUser() != null && view(android.R.id.list) != null);
            Thread.sleep(1000);
        }
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screenshot.png");
    }
}
