/*
 * Runs each pressure screen from the pressure menu under Robolectric and checks what it does to
 * the device: the camera preview cycles, brightness and music volume sweeps with their restore on
 * exit, a music player that survives recreation, a volume run with a high maximum, and video
 * completion counts. Before every test, setUp applies DeviceSetup and starts a fresh menu. Each
 * test then calls open to click one menu button and get back the screen that click launched. The
 * DeviceSetup.Permissions and DeviceSetup.Video shadows from the class Config hold for every test
 * here.
 */
package com.dorsazo.factorydetection.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.dorsazo.factorydetection.ui.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pressure screens opened from the pressure menu, in manual mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSetup.Permissions.class, DeviceSetup.Video.class})
public class PressureScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The pressure menu started fresh for each test; open clicks on it, so no screen state carries
    // over between tests.
    private Activity menu;

    @Before
    public void setUp() throws Exception {
        // Applied before Flow.start so the menu is created on the already prepared application.
        DeviceSetup.apply(app);
        menu = Flow.start(new Intent(app, PressureActivity.class));
    }

    // Clicks the given menu button and returns what Flow.next gives for the menu, the screen that
    // click started.
    private Activity open(int button) throws Exception {
        Flow.click(menu, button);
        return Flow.next(menu);
    }

    /** With two back cameras, the first is released before the second opens. */
    @Test
    @Config(shadows = MainActivityTest.ShadowDeviceCamera.class)
    public void cameraPreviewGoesOnAndOffTheTypedNumberOfTimes() throws Exception {
        // Registers one more camera under id 2; together with what is already present, the screen
        // is expected to open exactly two cameras.
        ShadowCamera.addCameraInfo(2, new Camera.CameraInfo());
        // OPENED is static and outlives earlier tests, so it is cleared before this screen is
        // opened, which makes indexes 0 and 1 this screen's cameras.
        MainActivityTest.ShadowDeviceCamera.OPENED.clear();
        Activity screen = open(R.id.camera_pressure);
        List<Camera> opened = MainActivityTest.ShadowDeviceCamera.OPENED;
        assertEquals(2, opened.size());
        // By the time the screen is shown, the first camera must already be released, even though
        // the second was opened after it.
        assertTrue(shadowOf(opened.get(0)).isReleased());
        ((EditText) screen.findViewById(R.id.camera_number)).setText("1");
        Flow.click(screen, R.id.camera_number_detection);
        TextView count = screen.findViewById(R.id.camera_number_detection);
        // Read by reflection from the screen; it must be the second camera opened, the one that
        // the count drives.
        Camera camera = ReflectionHelpers.getField(screen, "mCamera");
        assertEquals(opened.get(1), camera);
        // With a count of 1, the preview must come on within 2 s and the label must show count 1.
        // The preview must then go off, the label must turn to the finish text, and the preview
        // must be on again.
        assertTrue(Flow.until(() -> shadowOf(camera).isPreviewing(), 2000));
        assertEquals(screen.getString(R.string.format_detection_number, 1), text(count));
        assertTrue(Flow.until(() -> !shadowOf(camera).isPreviewing(), 5000));
        String finished = screen.getString(R.string.detection_finish);
        assertTrue(Flow.until(() -> finished.equals(text(count)), 5000));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    private int brightness() {
        // Gives -1 when the setting is absent, so a missing value can never equal
        // DeviceSetup.BRIGHTNESS.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void brightnessIsSweptThroughTheShellAndRestoredOnExit() throws Exception {
        Activity screen = open(R.id.background_brightness_pressure);
        Flow.click(screen, R.id.brightness_infinite_number_detection);
        // The endless sweep must lift the brightness at least 5 above DeviceSetup.BRIGHTNESS
        // within 3 s. The label must then show the value currently set.
        assertTrue(Flow.until(() -> brightness() >= DeviceSetup.BRIGHTNESS + 5, 3000));
        assertEquals(String.valueOf(brightness()), text(screen.findViewById(R.id.brightness_value)));
        Flow.click(screen, R.id.brightness_close_and_exit);
        // Close and exit must put back exactly the value DeviceSetup set, not the last swept
        // value, and finish the screen.
        assertEquals(DeviceSetup.BRIGHTNESS, brightness());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicPlaysWhileTheVolumeIsSweptAndTheVolumeIsRestoredOnExit() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so players.get(0) is the one the
        // volume screen makes when it opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Read before the screen opens, so both the change check and the restore check compare
        // against the volume from before the sweep.
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        Activity screen = open(R.id.volume_pressure);
        assertTrue(players.get(0).isPlaying());
        Flow.click(screen, R.id.volume_infinite_number_detection);
        // Any change of the music volume within 2 s counts as the sweep running, whichever way it
        // moves.
        assertTrue(Flow.until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) != start, 2000));
        Flow.click(screen, R.id.volume_close_and_exit);
        assertEquals(start, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.isFinishing());
    }

    /** Rotated, the screen's music stops with the old screen and plays once on the new one. */
    @Test
    public void recreatedVolumeScreenPlaysOneMusic() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<VolumePressureActivity> controller =
                Robolectric.buildActivity(VolumePressureActivity.class).setup();
        // recreate destroys this activity and builds a new one. Player 0 therefore belongs to the
        // old screen and player 1 to the new one.
        controller.recreate();
        // END is the shadow state after release, so the old screen's player must have been
        // released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    /** Above a maximum of 15, the sweep still comes back to the start volume and the run ends. */
    @Test
    public void limitedVolumeRunEndsWhenTheMaximumIsAboveFifteen() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A maximum of 17 and a start volume of 16 put the starting point above 15, which is the
        // case under test.
        shadowOf(audio).setStreamMaxVolume(17);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 16, 0);
        Activity screen = open(R.id.volume_pressure);
        ((EditText) screen.findViewById(R.id.volume_number)).setText("2");
        Flow.click(screen, R.id.volume_number_detection);
        // the ticks are run here one after another instead of every 500 ms
        TimeAndThreadUtil timer = TimeAndThreadUtil.getInstance();
        // stopTime halts the timer, and mTimeDealDetection is the callback each tick calls, so the
        // test can invoke it by hand.
        timer.stopTime();
        TimeAndThreadUtil.TimeDealDetectionImpl tick = ReflectionHelpers.getField(timer, "mTimeDealDetection");
        TextView count = screen.findViewById(R.id.volume_number_detection);
        String finished = screen.getString(R.string.detection_finish);
        // At most 100 ticks, each followed by idling the main looper so the UI updates that tick
        // posted are applied. The loop ends early once the label shows the finish text, and the
        // cap lets a sweep that never ends fail the assertion rather than hang.
        for (int i = 0; i < 100 && !finished.equals(text(count)); i++) {
            tick.dealDetection();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(finished, text(count));
        // After the run the volume must be back at 16, the value it started from.
        assertEquals(16, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void localAndNetVideoCountTheirCompletionsDown() throws Exception {
        Activity screen = open(R.id.video_pressure);
        ((EditText) screen.findViewById(R.id.local_number)).setText("2");
        ((EditText) screen.findViewById(R.id.net_number)).setText("1");
        // Local is started with a count of 2 and net with a count of 1, so both counters run at
        // once.
        Flow.click(screen, R.id.local_number_detection);
        Flow.click(screen, R.id.net_number_detection);
        TextView local = screen.findViewById(R.id.local_number_detection);
        String one = screen.getString(R.string.format_detection_number, 1);
        // After local's first completion, its label must show count 1.
        assertTrue(Flow.until(() -> one.equals(text(local)), 3000));
        String finished = screen.getString(R.string.detection_finish);
        // Checked only once local has reached 1. By then the net video's single run must be over
        // and its label must show the finish text.
        assertEquals(finished, text(screen.findViewById(R.id.net_number_detection)));
        assertTrue(Flow.until(() -> finished.equals(text(local)), 3000));
    }
}
