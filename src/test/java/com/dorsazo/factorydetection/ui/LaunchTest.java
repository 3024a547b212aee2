/*
 * These tests check the launcher's storage permission step and the dashboard's log file. The
 * launcher is started from the package's launch intent, and its permission requests are answered
 * by hand. started reads the next activity it started. Logging is checked twice. One test counts
 * the process's open descriptors across many writes. Another follows the log through the
 * dashboard's start, its serial test and Exit, joining the serial threads before reading what
 * remains. DeviceSetup.Permissions shadows the permission handling for every test here.
 */
package com.dorsazo.factorydetection.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's storage permission step; the log the dashboard writes, Exit deletes and the paused dashboard writes no more. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSetup.Permissions.class)
public class LaunchTest {
    /**
     * The permission the launcher must ask for before it moves on.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceSetup.apply(app);
    }

    @After
    public void leave() {
        Flow.leave();
    }

    private Activity launch() throws Exception {
        // This is the intent a home screen would use, so the activity declared as launcher is the
        // one started.
        return Flow.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call yields the following
        // start, or null when there is none.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherAsksForStorageAndGoesOnlyOnGrant() throws Exception {
        // The denial makes the launcher ask instead of moving straight on to the dashboard.
        shadowOf(app).denyPermissions(STORAGE);
        Activity launcher = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // Draining this intent means started() later sees only activities that the launcher itself
        // starts.
        shadowOf(launcher).getNextStartedActivity(); // the system's permission dialog

        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must neither start the dashboard nor close the launcher, so the user can still
        // grant later.
        assertNull(started(launcher));
        assertFalse(launcher.isFinishing());

        shadowOf(app).grantPermissions(STORAGE);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The toast's text is compared verbatim with the launcher's own string.
        assertEquals("已授权", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(launcher));
    }

    /** Runtime permissions apply from M on, so there too the launcher asks first. */
    @Test
    public void launcherAsksOnMarshmallowToo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is set through reflection, and the finally block restores it so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            shadowOf(app).denyPermissions(STORAGE);
            Activity launcher = launch();
            ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
            assertEquals(STORAGE, request.requestedPermissions[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Each log line opens the log and closes it again. */
    @Test
    public void loggingKeepsNoFileOpen() {
        int before = openFiles();
        // With 200 writes, one descriptor left open per write would raise the count by about 200.
        // The limit of 20 leaves room for descriptors that other code opens meanwhile.
        for (int i = 0; i < 200; i++) {
            MothedUtils.writeFile(app, "line " + i);
        }
        assertTrue(openFiles() - before < 20);
    }

    private static int openFiles() {
        // /proc/self/fd has one entry per descriptor this process holds open.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void dashboardStepsAreLoggedAndExitDeletesTheLog() throws Exception {
        File log = new File(DeviceSetup.SDCARD, "factorydetection.log");
        // a port that does not answer: each pass of the serial test logs the error, then sleeps
        ShadowSystemProperties.override("ro.product.com", ".." + new File(DeviceSetup.DEVICE, "dev/ttyGone"));
        Activity launcher = launch();
        // Storage is not denied here, so the launcher finishes at once and starts the dashboard
        // without asking.
        assertTrue(launcher.isFinishing());
        Activity main = Flow.next(launcher);
        // A log line is a date and time, a tab, the class with a method and line number in
        // brackets, a tab, the model, then CRLF, for example "MainActivity[onCreate#42]" between
        // the tabs.
        Pattern line = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\t"
                + Pattern.quote(MainActivity.class.getName()) + "\\[\\S+#\\d+]\\t" + Pattern.quote(Build.MODEL) + "\r\n");
        assertTrue(line.matcher(read(log)).find());
        // The serial test runs on its own threads, so its error is awaited for up to 5 s.
        assertTrue(Flow.until(() -> read(log).contains("serial test error"), 5000));

        Flow.click(main, R.id.closefirstrun);
        assertTrue(main.isFinishing());
        // Ending the activities must stop the serial threads. Each thread gets up to 2 s to finish
        // before the check that none is left.
        Flow.leave();
        for (Thread test : serialTests()) {
            test.join(2000);
        }
        assertTrue(serialTests().isEmpty());
        // Exit deleted the log; a pass under way then may have logged once more, nothing after
        String left = read(log);
        assertFalse(line.matcher(left).find());
        // After the delete, a pass already under way may append one line, so at most one line is
        // allowed and no dashboard line.
        assertTrue(left.split("\r\n").length <= 1);
    }

    /** The log's text, empty when there is none. */
    private static String read(File log) {
        try {
            // A missing log counts as empty, so the test can read it after Exit has deleted it.
            return log.exists() ? Files.readString(log.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The dashboard's serial test threads still running. */
    private static List<Thread> serialTests() {
        // Threads are matched by the nested class's binary name, because the class is not visible
        // to the test.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals(MainActivity.class.getName() + "$ComTestThread"))
                .collect(Collectors.toList());
    }
}
