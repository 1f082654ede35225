/*
 * Runs the launch-and-screenshot flow as a plain program: main hands the nested Robolectric test
 * class to JUnitCore, which builds the Android environment around it, and turns the JUnit result
 * into the process exit status. The test launches the launcher activity through AppHost and lets
 * posted work run. It follows at most one activity that the first one started, prints the screen's
 * texts, and renders the decor view into a PNG.
 */
package com.veltadex.moocmate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start outside the tests: starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric with the real MoocMate application, lets posted work run, prints the
 * texts on the screen and writes a PNG of it (target/screen.png).
 */
public class AppLauncher {

    public static void main(String[] args) {
        // Set before runClasses so the runner already sees it when it configures itself for the
        // nested class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when every test passed; each failure's trace was printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            System.out.println("stand-in server on port " + AppHost.server().port());
            Activity activity = AppHost.launch();
            AppHost.run(3000);
            // follow gives the activity the launcher started, or null when none was started; the
            // second run lets the new screen settle before its texts are read.
            Activity next = AppHost.follow(activity);
            if (next != null) {
                activity = next;
                AppHost.run(3000);
            }
            System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
            for (String text : AppHost.texts(activity)) {
                System.out.println("  " + text);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream does not create the target directory, so it must exist before this
            // line.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        }
    }
}
