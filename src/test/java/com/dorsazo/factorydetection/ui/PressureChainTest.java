/*
 * These tests check the pressure tests' auto-test chain. Setup goes from the dashboard to the
 * pressure menu and opens its auto-test dialog. queue ticks a test and sets its count in that
 * dialog, and the start button begins the chain. Each pressure screen finishes itself and starts
 * the next ticked one. The MagicShellHost that DeviceSetup.apply returns records the shell
 * requests, such as a reboot, made along the way.
 */
package com.dorsazo.factorydetection.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ashy.earl.magicshell.host.MagicShellHost;

import static org.junit.Assert.assertTrue;

/** The pressure button opens the menu; its auto-test dialog queues the ticked tests and each hands over to the next. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSetup.Permissions.class, DeviceSetup.Video.class})
public class PressureChainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The host returned by the setup, whose recorded requests show what the pressure tests asked
    // the shell to do.
    private MagicShellHost host;
    private Activity pressure;

    @Before
    public void setUp() throws Exception {
        host = DeviceSetup.apply(app);
        Activity main = Flow.start(new Intent(app, MainActivity.class));
        Flow.click(main, R.id.pressure);
        pressure = Flow.next(main);
        // Clicking auto_test opens the dialog that queue and the tests read through ShadowDialog.
        Flow.click(pressure, R.id.auto_test);
    }

    @After
    public void leave() {
        Flow.leave();
    }

    private void queue(int checkbox, int count, String number) {
        // Every call looks up the latest dialog, which stays the auto-test dialog because the
        // tests open no other one in between.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(checkbox)).setChecked(true);
        ((EditText) dialog.findViewById(count)).setText(number);
    }

    @Test
    public void tickedTestsRunOneAfterAnother() throws Exception {
        queue(R.id.camera_checkbox, R.id.camera_edit, "1");
        queue(R.id.brightness_checkbox, R.id.brightness_edit, "1");
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        Activity camera = Flow.next(pressure);
        assertTrue(camera instanceof CameraPressureActivity);
        // With a count of 1 the camera test finishes itself once its run is done, which is awaited
        // for up to 10 s.
        assertTrue(Flow.until(camera::isFinishing, 10000));

        // the camera screen is destroyed after the brightness screen started its timer
        Activity brightness = Flow.next(camera);
        assertTrue(brightness instanceof BrightnessPressureActivity);
        TextView level = brightness.findViewById(R.id.brightness_value);
        String before = level.getText().toString();
        // A level that changes within 3 s shows the brightness timer keeps running after the
        // camera screen is gone.
        assertTrue(Flow.until(() -> !before.equals(level.getText().toString()), 3000));
    }

    @Test
    public void autoVideoHandsOverToTheNextTest() throws Exception {
        queue(R.id.video_checkbox, R.id.video_edit, "1");
        queue(R.id.reboot_checkbox, R.id.reboot_edit, "2");
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        Activity video = Flow.next(pressure);
        // The video test, with a count of 1, must finish on its own within 5 s.
        assertTrue(Flow.until(video::isFinishing, 5000));
        assertTrue(Flow.next(video) instanceof RebootPressureActivity);
        // The "reboot:null" entry in the host's requests shows that the reboot test asked the
        // shell host to reboot.
        assertTrue(host.requests().contains("reboot:null"));
    }
}
