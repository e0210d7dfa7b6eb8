/*
 * Boots the login screen under Robolectric with the local cloud server running, as a manual check
 * rather than an assertion. The nested Run test prints the view tree and writes a PNG of the
 * screen, and main drives that test through JUnitCore so it can be started as a plain program.
 */
package com.prinedex.intelligentdoorlock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinedex.intelligentdoorlock.module.login.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric (the host) against the cloud-server stand-in: opens the
 * launcher activity, prints its views with their texts and saves a PNG of the screen to
 * target/screens/login.png. Run with: mvn -q test-compile exec:exec@start
 */
public class StartApp {

    /**
     * Runs the Run class outside the build's test phase, prints the stack trace of each failure,
     * and exits with code 0 only if every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw render real pixels, so the saved PNG shows the screen
     * instead of a blank image.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Rule
        public CloudServerRule cloud = new CloudServerRule();

        @Test
        public void start() throws IOException {
            System.out.println("cloud server stand-in at " + cloud.server.url());
            // setupActivity takes the activity through create, start and resume and makes it
            // visible, so the decor view is laid out and has the non-zero width and height the
            // bitmap needs.
            Activity activity = Robolectric.setupActivity(LoginActivity.class);
            View root = activity.getWindow().getDecorView();
            print(root, "");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Creates the output folder if it is absent; the result is ignored because mkdirs
            // returns false when the folder already exists.
            new java.io.File("target/screens").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screens/login.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to target/screens/login.png");
        }

        /**
         * Prints the tree depth first, adding two spaces per level: the class name, then
         * #entry-name when the view has an id, then the quoted text for any TextView. A button
         * with id tv_login and text x two levels down prints as four spaces followed by its class,
         * #tv_login and "x".
         */
        private static void print(View view, String indent) {
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
