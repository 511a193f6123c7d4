package kh.ipay.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;
import kh.ipay.mobile.ui.common.ActSplashScreen;

/**
 * The app's start (README "Start"): the host's part, done by Robolectric. Starts the backend
 * stand-in, points the base URL at it, launches the manifest's launcher, follows every screen the
 * app opens, prints each one and writes a PNG of the last one to target/start-screen.png.
 * Run only by the start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = Harness.startBackend();
        Activity screen = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        System.out.println("screen: " + screen.getClass().getName());
        long quietUntil = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < quietUntil) {
            Harness.idle(50);
            Intent next = Harness.nextStarted();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen: " + type.getName() + (next.getExtras() == null ? "" : " " + next.getExtras()));
                quietUntil = System.currentTimeMillis() + 5000;
            }
        }
        System.out.println("server calls: " + backend.getLog());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen written to target/start-screen.png");
        backend.stop();
    }
}
