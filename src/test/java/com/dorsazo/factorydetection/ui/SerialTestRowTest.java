/*
 * Feeds MainActivity's serial test three device paths through the ro.product.com property: the
 * first DeviceSetup port, a file full of bytes, and an empty file. It then waits up to 10 s for
 * the first row to pass and the other two to show the failed colour. Flow.leave runs after the
 * test.
 */
package com.dorsazo.factorydetection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.Constant;
import com.dorsazo.factorydetection.custom.ConstomTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

/** A port that echoes "test" passes its row; one that answers other bytes or nothing fails. */
@RunWith(RobolectricTestRunner.class)
public class SerialTestRowTest {

    @After
    public void leave() {
        Flow.leave();
    }

    @Test
    public void echoPassesOtherBytesAndSilenceFail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        // DeviceSetup.PORTS[0] in the dev folder under DeviceSetup.DEVICE is the port expected to
        // echo.
        File dev = new File(DeviceSetup.DEVICE, "dev");
        File echo = new File(dev, DeviceSetup.PORTS[0]);
        // plain files: a read returns what lies after the bytes written
        File noise = new File(dev, "ttyNoise");
        // The six dots match the six bytes of "test\r\n". The write overwrites the dots, and the
        // read then gets "0123456789", which is not an echo.
        Files.writeString(noise.toPath(), "......0123456789");
        File mute = new File(dev, "ttyMute");
        // Empty, so after the write nothing lies beyond it and the read gets no bytes at all.
        Files.writeString(mute.toPath(), "");
        // The three paths are joined by commas, each one after "..", in the order rows tty1, tty2
        // and tty3 take them.
        ShadowSystemProperties.override("ro.product.com", ".." + echo + ",.." + noise + ",.." + mute);

        // onResume marks the rows FAILED and starts the test thread
        Activity activity = Flow.start(new Intent(app, MainActivity.class));
        ConstomTextView pass = activity.findViewById(R.id.tty1);
        ConstomTextView other = activity.findViewById(R.id.tty2);
        ConstomTextView none = activity.findViewById(R.id.tty3);
        // verdicts reach the rows through the main looper, so from here FAILED is a verdict
        other.setStatus(Constant.DETECTION_STATE.WAITING);
        none.setStatus(Constant.DETECTION_STATE.WAITING);
        int failed = app.getColor(R.color.state_failed);
        assertTrue(Flow.until(() -> pass.isSuccess() && other.getCurrentTextColor() == failed
                && none.getCurrentTextColor() == failed, 10000));
        // The silent file now holds exactly "test\r\n", which shows the row wrote its probe and
        // found nothing to read back.
        assertEquals("test\r\n", Files.readString(mute.toPath()));
    }
}
