/*
 * Reports 30 % RAM use, opens the memory screen from DeviceTest's menu, and waits for a percentage
 * text and a drawn chart; at that use the arc must be green. It presses b70 and then b60, then
 * watches this process's resident memory, read from /proc/self/status, grow. It presses release
 * and checks that memory drops and stops growing. Finally it reports 75 % use and waits for the
 * arc to turn red.
 */
package com.example.memory;

import static com.dorsazo.factorydetection.ui.Screen.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.ui.DeviceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The memory test's use %, chart and arc; a fill button holds native memory, release frees it and stops the fill. */
@RunWith(RobolectricTestRunner.class)
public class MemoryMainActivityTest {
    private static final long GB = 1L << 30;

    @After
    public void leave() {
        Flow.leave();
    }

    @Test
    public void fillRaisesHeldMemoryReleaseFreesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Set before the screen starts, so its first reading is 30 %.
        use(am, 30);
        Activity menu = Flow.start(new Intent(app, DeviceTest.class));
        Flow.click(menu, com.dorsazo.factorydetection.R.id.item_memory);
        Activity screen = Flow.next(menu);
        TextView percent = screen.findViewById(com.dorsazo.factorydetection.R.id.memory_use);
        View chart = screen.findViewById(com.dorsazo.factorydetection.R.id.linechart);
        View arc = screen.findViewById(R.id.arc_progress);
        // Matches any text containing digits followed by "%". The chart must also have recorded at
        // least one line.
        assertTrue(Flow.until(() -> percent.getText().toString().matches(".*\\d+%.*")
                && draw(chart).getLinePaintHistoryCount() > 0, 5000));
        // The second arc the view draws; at 30 % use its paint must be green.
        assertEquals(app.getColor(R.color.green), draw(arc).getDrawnArc(1).paint.getColor());

        // Resident memory in kB before any fill, the baseline for the growth check.
        long before = rssKb();
        screen.findViewById(R.id.b70).performClick();
        screen.findViewById(R.id.b60).performClick();
        // below 60 %, each second's tick maps and touches 10 MB more
        assertTrue(Flow.until(() -> rssKb() - before >= 30 * 1024, 10000));
        Thread.sleep(300); // release between two ticks, not while one is still filling
        long held = rssKb();
        screen.findViewById(R.id.release).performClick();
        long released = rssKb();
        // A drop of at least 15 MB, half of the 30 MB filled, leaves room for unrelated changes in
        // resident memory.
        assertTrue(held - released >= 15 * 1024);
        // no fill goes on after release
        assertFalse(Flow.until(() -> rssKb() - released >= 15 * 1024, 3500));

        use(am, 75);
        assertTrue(Flow.until(() -> draw(arc).getDrawnArc(1).paint.getColor() == app.getColor(R.color.red), 3000));
    }

    /** The device's RAM use, in %. */
    private static void use(ActivityManager am, int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4 * GB;
        // With 30 %, availMem is 4 GB × 70 / 100, about 2.8 GB. The product stays well inside a
        // long.
        info.availMem = info.totalMem * (100 - percent) / 100;
        shadowOf(am).setMemoryInfo(info);
    }

    /** What this process holds in RAM, kB. */
    private static long rssKb() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    // Strips every non-digit, so "VmRSS:   123456 kB" gives 123456.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (java.io.IOException e) {
            // An unreadable status file fails the test instead of producing a reading.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no VmRSS");
    }
}
