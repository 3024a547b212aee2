/*
 * These tests start MainActivity's dashboard on the input that DeviceSetup prepares and check each
 * row. Most drive the activity through Flow and change the device's state through Robolectric
 * shadows: scan results, storage volumes, cameras, the media player and key events. Changes reach
 * the dashboard as broadcasts, or through Flow.deliver for media mounts. The main looper is then
 * idled, or stepped by the second for the recording countdown. Private fields are read by
 * reflection where the screen shows nothing to check. ShadowDeviceCamera makes opening a missing
 * camera fail.
 */
package com.dorsazo.factorydetection.ui;

import static com.dorsazo.factorydetection.ui.Screen.shows;
import static com.dorsazo.factorydetection.ui.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.ConstomTextView;
import com.dorsazo.factorydetection.custom.KeyTestView;
import com.dorsazo.factorydetection.util.NetMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** MainActivity's dashboard on the device set-up's input (the serial rows: SerialTestRowTest). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One intent is reused, so a test that starts the dashboard twice gets the same component and
     * extras both times.
     */
    private final Intent main = new Intent(app, MainActivity.class);

    @Before
    public void device() {
        DeviceSetup.apply(app);
    }

    @After
    public void leave() {
        Flow.leave();
    }

    /** The info rows show the device's values, or "query failed" where it has none; each is logged. */
    @Test
    public void dashboardShowsDeviceInfo() throws Exception {
        Activity a = Flow.start(main);
        TextView serial = a.findViewById(R.id.serial_number);
        // The serial number fills in asynchronously, so the row is polled for up to 5 s.
        assertTrue(Flow.until(() -> text(serial).contains(DeviceSetup.SERIAL_NO), 5000));
        assertEquals(Build.MODEL, text(a.findViewById(R.id.product_name)));
        // The device setup provides no Bluetooth address, so the row ends with the query-failed
        // text rather than an address.
        assertTrue(text(a.findViewById(R.id.bt_address)).endsWith(a.getString(R.string.chaxun_failed)));
        String log = Files.readString(new File(DeviceSetup.SDCARD, "factorydetection.log").toPath());
        assertTrue(log.contains("get serial number:" + DeviceSetup.SERIAL_NO));
    }

    /** The clock: back on the dashboard, a new clock thread replaces the old one. */
    @Test
    public void clockIsReplacedOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // The clock executor is taken before the pause and resume, so the test holds the old
        // instance.
        ScheduledThreadPoolExecutor clock = ReflectionHelpers.getField(controller.get(), "mExecutor");
        controller.pause().resume();
        // Shutting down the old executor on the pause and resume is what keeps two clock threads
        // from running at once.
        assertTrue(clock.isShutdown());
        // This activity was built by its own controller rather than by Flow, so it is torn down
        // here.
        controller.pause().stop().destroy();
    }

    /** The Bluetooth row before M on a device without Bluetooth: no address, no crash. */
    @Test
    public void noBluetoothAddressWithoutAnAdapter() {
        int sdk = Build.VERSION.SDK_INT;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Below M the address is read from the Bluetooth adapter. With Bluetooth unsupported there
        // is no adapter, and getBtMac must return the empty string instead of throwing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals("", new NetMethod(app).getBtMac());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The Wi-Fi row tests until a scan finds a network. */
    @Test
    public void wifiRowSucceedsOnScanResults() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The results the device setup provided are saved, cleared, then restored, so the
        // dashboard first sees an empty scan.
        List<android.net.wifi.ScanResult> found = wifi.getScanResults();
        shadowOf(wifi).setScanResults(new ArrayList<>());
        ConstomTextView row = Flow.start(main).findViewById(R.id.wifitestview);
        // With no scan results the row stays in the testing state instead of failing.
        assertTrue(shows(row, R.color.state_testing));

        shadowOf(wifi).setScanResults(found);
        // The scan-results broadcast, once the looper is idled, makes the row retest and succeed.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(row, R.color.state_succeed));
    }

    /** SD and USB rows need a mounted, writable volume; a USB disk mounted later is found and tested. */
    @Test
    public void storageRowsFollowMountedVolumes() throws Exception {
        mount();
        Activity a = Flow.start(main);
        ConstomTextView sd = a.findViewById(R.id.sdcardtestview);
        ConstomTextView usb = a.findViewById(R.id.usbhosttestview);
        assertTrue(shows(sd, R.color.state_succeed));
        // Only the emulated SD volume is mounted at start, so the USB row fails.
        assertTrue(shows(usb, R.color.state_failed));

        File stick = new File(DeviceSetup.USB_STORAGE, "USB_DISK0");
        stick.mkdirs();
        // The volume list is rebuilt with the stick before the mount intent is delivered, so the
        // dashboard finds it when it reacts.
        mount(stick);
        Flow.deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(usb, R.color.state_succeed));
        // The test file written on the stick is removed after the check.
        assertFalse(new File(stick, "test/storagetest.txt").exists());
    }

    /** The SD volume mounted, and the USB volumes given. */
    private void mount(File... usb) {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Resetting first keeps the volumes from piling up across calls; every call describes the
        // whole set.
        shadowOf(sm).resetStorageVolumeList();
        // The emulated volume is always listed first, and the USB directories after it.
        List<File> dirs = new ArrayList<>(List.of(DeviceSetup.EMULATED));
        dirs.addAll(List.of(usb));
        for (File dir : dirs) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(dir.getName(), dir,
                    dir.getName(), Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        }
    }

    /** As on a device: opening a camera it lacks fails. Each camera opened is kept in OPENED. */
    @Implements(Camera.class)
    public static class ShadowDeviceCamera extends ShadowCamera {
        /**
         * This static list keeps every camera opened through this shadow during the run.
         */
        static final List<Camera> OPENED = new ArrayList<>();

        @Implementation
        protected static Camera open(int id) {
            // getNumberOfCameras counts the cameras with registered info. With two cameras, ids 0
            // and 1 open and id 2 throws, as the camera service does on a device.
            if (id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // A valid id is delegated to ShadowCamera, so the last-opened id and preview state are
            // still tracked.
            Camera camera = ShadowCamera.open(id);
            OPENED.add(camera);
            return camera;
        }
    }

    /** Preview on camera 0, the switch button moves to camera 1; no camera shows the placeholder. */
    @Test
    @Config(shadows = ShadowDeviceCamera.class)
    public void cameraPreviewSwitchAndPlaceholder() throws Exception {
        Activity a = Flow.start(main);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, a.findViewById(R.id.nocamera).getVisibility());
        a.findViewById(R.id.camera_switch_btu).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The private camera field gives the switched camera, whose preview state the screen
        // cannot show.
        Camera switched = ReflectionHelpers.getField(a, "mCameraDevice");
        assertTrue(shadowOf(switched).isPreviewing());

        // With no camera info the count is 0, so opening camera 0 throws, and a fresh dashboard
        // shows the placeholder and hides the switch button.
        ShadowCamera.clearCameraInfo();
        a = Flow.start(main);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nocamera).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.camera_switch_btu).getVisibility());
    }

    /** A 5 s countdown; nothing captured shows RecordError, a capture is played back. */
    @Test
    public void microphoneRecordsAndPlaysBack() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener captures the shadow of every media player created, so the test can tell
        // whether playback started.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        Activity a = Flow.start(main);

        // The first entry is read right after the press, then one per second for six seconds. The
        // countdown reads 5, 5, 4, 3, 2, 1 and then the result.
        assertEquals(List.of("5", "5", "4", "3", "2", "1", a.getString(R.string.RecordError)), record(a, false));
        // Without a capture no player is ever created.
        assertNull(player[0]);
        List<String> shown = record(a, true);
        assertEquals(a.getString(R.string.HeadsetRecodrSuccess), shown.get(shown.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    /** Presses record and follows the text each second; the microphone captures bytes if told. */
    private static List<String> record(Activity a, boolean capture) throws Exception {
        TextView text = a.findViewById(R.id.recordtext);
        a.findViewById(R.id.recordtestbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (capture) {
            // Bytes are written, after the press, to a file named recordtest.amr in the temp
            // directory, standing in for the microphone's capture. The dashboard must find them
            // before the countdown ends.
            Files.write(new File(System.getProperty("java.io.tmpdir"), "recordtest.amr").toPath(),
                    "#!AMR\n<voice>".getBytes());
        }
        List<String> shown = new ArrayList<>(List.of(text(text)));
        // Six one-second steps cover the 5 s countdown and the result shown after it.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown.add(text(text));
        }
        return shown;
    }

    /** A key is drawn down, then tested, on the panel that lists it; the other panel is unchanged. */
    @Test
    public void keyPressMarksOnlyItsPanel() throws Exception {
        Activity a = Flow.start(main);
        KeyTestView first = a.findViewById(R.id.key1);
        KeyTestView second = a.findViewById(R.id.key2);
        int idle = a.getColor(R.color.key_idle);

        // Only the first panel lists UP, so only its cell turns to the down colour and every cell
        // of the second panel stays idle.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(a.getColor(R.color.key_down), (int) keyColours(first).get("UP"));
        assertTrue(keyColours(second).values().stream().allMatch(c -> c == idle));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        // Releasing the key turns its cell to the tested colour, while an untouched key such as
        // MENU stays idle.
        assertEquals(a.getColor(R.color.key_tested), (int) keyColours(first).get("UP"));
        assertEquals(idle, (int) keyColours(first).get("MENU"));
    }

    /** The colour of the cell each key name is drawn on. */
    private static Map<String, Integer> keyColours(View view) {
        ShadowCanvas drawn = Screen.draw(view);
        Map<String, Integer> colours = new HashMap<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // The i-th text is paired with the i-th rectangle, which relies on each cell drawing
            // exactly one rectangle and then its label, in the same order.
            colours.put(drawn.getDrawnTextEvent(i).text, drawn.getDrawnRect(i).paint.getColor());
        }
        return colours;
    }
}
