/*
 * Starts the reboot screen with a count of 1, then sends BOOT_COMPLETED twice to step through the
 * boots. Reboots are counted from the requests of the MagicShellHost that DeviceSetup.apply
 * returns. The stored count sits under "reboot" in the "pressuretest" preferences, and the tail of
 * the log file is read after the last boot.
 */
package com.dorsazo.factorydetection.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import ashy.earl.magicshell.host.MagicShellHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reboot screen stores the count and reboots; each boot uses one count and reboots again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSetup.Permissions.class)
public class RebootPressureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the recorded requests that start with "reboot:", whatever reason follows the colon.
     */
    private static long reboots(MagicShellHost host) {
        return host.requests().stream().filter(r -> r.startsWith("reboot:")).count();
    }

    @Test
    public void eachBootUsesOneCountUntilNoneIsLeft() throws Exception {
        MagicShellHost host = DeviceSetup.apply(app);
        Activity menu = Flow.start(new Intent(app, PressureActivity.class));
        Flow.click(menu, R.id.device_reboot_pressure);
        Activity screen = Flow.next(menu);
        ((EditText) screen.findViewById(R.id.reboot_number)).setText("1");
        Flow.click(screen, R.id.reboot_number_detection);
        // One click must both send one reboot request and store the typed count of 1.
        assertEquals(1, reboots(host));
        SharedPreferences prefs = app.getSharedPreferences("pressuretest", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("reboot", -1));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receiver before the stored
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first boot must use up the count, going from 1 to 0, before it reboots again.
        assertEquals(0, prefs.getInt("reboot", -1));
        // BootBroadcast waits 30 s before it reboots
        assertTrue(Flow.until(() -> reboots(host) == 2, 40000));

        File log = new File(DeviceSetup.SDCARD, "factorydetection.log");
        // The log length before the second boot, so only the text written after it is searched.
        long seen = log.length();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        byte[] bytes = Files.readAllBytes(log.toPath());
        // Decodes only the bytes from offset seen onward. A run with no count left must write
        // "reboot finish" there.
        assertTrue(new String(bytes, (int) seen, bytes.length - (int) seen).contains("reboot finish"));
    }
}
