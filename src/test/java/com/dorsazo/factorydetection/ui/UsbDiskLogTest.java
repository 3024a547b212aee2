/*
 * Seeds a stale factorydetection.log on DeviceSetup.USB_DISK, starts MainActivity and delivers a
 * MEDIA_MOUNTED intent for DeviceSetup.USB_STORAGE. It then answers the USB permission request
 * with a grant and idles the main looper. Finally it checks that the disk's copy now matches the
 * start of the log on DeviceSetup.SDCARD.
 */
package com.dorsazo.factorydetection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A USB disk mounted, then once the USB permission is granted, the log replaces the copy on the disk's partition. */
@RunWith(RobolectricTestRunner.class)
public class UsbDiskLogTest {

    @After
    public void leave() {
        Flow.leave();
    }

    @Test
    public void grantCopiesTheLogOverTheEarlierCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        File copy = new File(DeviceSetup.USB_DISK, "factorydetection.log");
        // Seeded before anything runs, so an appended copy would begin with "earlier copy" and
        // fail the line comparison.
        Files.writeString(copy.toPath(), "earlier copy\n");
        Flow.start(new Intent(app, MainActivity.class));
        Flow.deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(DeviceSetup.USB_STORAGE)));

        // the user allows it; the system answers through the app's PendingIntent
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Takes the first attached USB device; the list must not be empty, or next() throws.
        UsbDevice stick = usb.getDeviceList().values().iterator().next();
        // Marks the device as permitted in the shadow, so later permission checks for it succeed.
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);
        app.sendBroadcast(new Intent("com.demo.otgusb.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, stick)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the receiver for the permission broadcast, and the copy it makes, before the files
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> copied = Files.readAllLines(copy.toPath());
        List<String> log = Files.readAllLines(new File(DeviceSetup.SDCARD, "factorydetection.log").toPath());
        assertFalse(copied.isEmpty());
        // The log may grow after the copy is made, so only the copy's lines are compared with the
        // log's first lines; a non-empty copy rules out a blank file passing.
        assertEquals(log.subList(0, copied.size()), copied);
    }
}
