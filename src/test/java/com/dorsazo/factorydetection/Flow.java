/*
 * Plays the system's role for screens, broadcasts and time in tests. start builds an activity
 * through a Robolectric controller, raises its surfaces and records the controller in RUNNING,
 * keyed by the activity. next follows the intent an activity started, in the platform's order: the
 * old screen pauses, the new one starts, then the old one stops. leave pauses and stops resumed
 * screens, and deliver hands an intent to the matching manifest receivers. click and until advance
 * the main looper, and until also lets real time pass for background threads. RUNNING is static
 * and shared with DeviceSetup.NewProcess, which clears it for each test.
 */
package com.dorsazo.factorydetection;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The system's part when screens start screens, and time: device time with real time for threads. */
public final class Flow {
    /**
     * Package-private, so DeviceSetup.NewProcess can clear it before each application.
     */
    static final Map<Activity, ActivityController<? extends Activity>> RUNNING = new HashMap<>();

    private Flow() {
    }

    /** Starts the activity the intent names, its surfaces up as when its window shows. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, or getComponent is null. A class that is not
        // an Activity fails the asSubclass cast.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs after setup, so the decor view exists and the callbacks added during onCreate
        // receive a surface.
        DeviceSetup.showSurfaces(controller.get().getWindow().getDecorView());
        RUNNING.put(controller.get(), controller);
        return controller.get();
    }

    /** Starts the activity {@code from} started; {@code from} pauses first, and a finished one is destroyed after. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent. A second call returns the one after it, or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from + " started nothing", intent);
        // from must have been started through this class. Otherwise old is null and pause fails.
        ActivityController<? extends Activity> old = RUNNING.get(from);
        old.pause();
        Activity next = start(intent);
        old.stop();
        if (from.isFinishing()) {
            // Only a screen that called finish() is destroyed and forgotten. Others stay stopped
            // in RUNNING.
            RUNNING.remove(from).destroy();
        }
        return next;
    }

    /** The user leaves: each screen still in front pauses and stops, as when a finished one goes or the test ends. */
    public static void leave() {
        // Controllers stay in RUNNING after this. Only resumed ones are touched, so stopped
        // screens are not stopped twice.
        for (ActivityController<? extends Activity> controller : RUNNING.values()) {
            if (controller.get().isResumed()) {
                controller.pause().stop();
            }
        }
    }

    /** As the system delivers it: to each manifest receiver whose filter (with its data scheme) matches. */
    public static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves receivers from the manifest only, so receivers registered at run time are not
        // reached. Each gets a new instance from its no-argument constructor and is called on the
        // calling thread.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    public static void click(Activity screen, int id) {
        // Runs the click handler, then drains the work it posted to the main looper. An id missing
        // from the screen makes findViewById return null.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until {@code done}, at most {@code ms} of real time. */
    public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        // Wall-clock limit. Each round advances device time by 50 ms and sleeps 10 ms of real
        // time. So ms = 1000 allows at most about 100 rounds, or about 5 s of device time.
        long end = System.currentTimeMillis() + ms;
        // done is checked first, so a condition already true returns at once without advancing
        // time.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }
}
