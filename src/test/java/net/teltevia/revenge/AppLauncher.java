package net.teltevia.revenge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.teltevia.revenge.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the game-server stand-in, the device set up as a phone, then the manifest's launcher activity under
 * Robolectric (the Android host here). Prints the texts on screen and saves target/screenshot-start.png.
 * Not a test (no Test suffix): mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Device.setUp();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.settle(3000);
        show(activity, new File("target/screenshot-start.png"));
    }

    /** Prints the visible texts of the activity's window and saves it as a PNG. */
    public static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + Session.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREENSHOT " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.out.println("FAILURE: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
