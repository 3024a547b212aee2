/*
 * Launches the app as the launcher would, on a landscape 1280×720 mdpi screen with DeviceSetup's
 * permission shadow. It sets up the device, starts the launcher activity and follows each activity
 * that starts another. Then it runs 5 s of device time, prints the visible text views that have
 * ids, and saves the screen as a PNG. NATIVE graphics mode makes draw render real pixels for the
 * saved image.
 */
package com.dorsazo.factorydetection;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsazo.factorydetection.custom.ConstomTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a launch: the Application comes from the manifest, then the launcher
 * activity starts and the app goes where it goes; after a few seconds the screen is printed.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = DeviceSetup.Permissions.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        // null when the manifest declares no MAIN/LAUNCHER activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launch);
        Activity screen = Flow.start(launch);
        // follow each activity the app starts
        while (shadowOf(app).peekNextStartedActivity() != null) {
            screen = Flow.next(screen);
        }
        runFor(Duration.ofSeconds(5));
        // Names the activity the app ended on before its views are printed.
        System.out.println("== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        png(screen.getWindow().getDecorView(), new File("target/start.png"));
    }

    /** Device time on the main looper, with real time for the app's own threads. */
    private static void runFor(Duration time) throws InterruptedException {
        // Fifty rounds for 5 s: each advances the main looper 100 ms and sleeps 20 ms of real
        // time, about 1 s of real time in all.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with an id are printed, as "idname: text" with newlines turned into
        // spaces.
        if (view.getId() != View.NO_ID && view instanceof TextView) {
            String line = view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText().toString().replace("\n", " ");
            if (view instanceof ConstomTextView) {
                line += "  [" + state((ConstomTextView) view) + "]";
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** The row's state as its text colour shows it. */
    static String state(ConstomTextView row) {
        // Compares the current text colour with the four state colours in order; the first match
        // names the state, and no match gives "?".
        int color = row.getCurrentTextColor();
        String[] names = {"WAITING", "TESTING", "FAILED", "SUCCEED"};
        int[] ids = {R.color.state_waiting, R.color.state_testing, R.color.state_failed, R.color.state_succeed};
        for (int i = 0; i < ids.length; i++) {
            if (row.getResources().getColor(ids[i], null) == color) {
                return names[i];
            }
        }
        return "?";
    }

    private static void png(View root, File file) throws IOException {
        // A root that has not been laid out has no size, and then no file is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        // A full-size ARGB_8888 bitmap that the whole view tree draws into. PNG is lossless, so
        // the quality value has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
