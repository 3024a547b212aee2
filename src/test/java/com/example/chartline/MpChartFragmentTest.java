/*
 * Starts DeviceTest and repeatedly renders its LineChart at a fixed 800 by 700, then reads the
 * recorded line draws. It checks that each scan result's level is plotted in its own colour at the
 * expected place. It then stops the activity, changes the first network's level, restarts it and
 * waits for the chart to reach the new level. LEGACY graphics mode keeps the ShadowCanvas line
 * history that these checks read.
 */
package com.example.chartline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.ui.DeviceTest;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.List;

/** The item-test menu's chart draws each network's level in that network's colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MpChartFragmentTest {
    /**
     * W and H set both the measure and layout of the chart and the expected coordinates.
     */
    private static final int W = 800;
    private static final int H = 700;
    /**
     * Colour of each scan result in order: result k is drawn with COLORS[k], so seven networks at
     * most get a colour here.
     */
    private static final int[] COLORS = {R.color.first, R.color.two, R.color.three, R.color.four,
            R.color.five, R.color.six, R.color.seven};

    @Test
    public void chartDrawsTheScanLevels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Read before the activity starts, so the expected positions use the same levels the chart
        // is given.
        List<ScanResult> scan = app.getSystemService(WifiManager.class).getScanResults();
        ActivityController<DeviceTest> controller = Robolectric.buildActivity(DeviceTest.class).setup();
        LineChart chart = controller.get().findViewById(R.id.line);
        ShadowCanvas[] drawn = new ShadowCanvas[1];
        // the first tick posts the update from the fragment's timer thread
        assertTrue(Flow.until(() -> firstLine(drawn[0] = draw(chart), app.getColor(COLORS[0])) != null, 5000));

        assertEquals(3, scan.size());
        for (int k = 0; k < scan.size(); k++) {
            ShadowCanvas.LinePaintHistoryEvent line = firstLine(drawn[0], app.getColor(COLORS[k]));
            assertNotNull("line " + k, line);
            // x 0..8 across the width; y -20 at the top, -90 at the bottom
            assertEquals(0f, line.startX, 0.01f);
            // With y running from -20 at the top to -90 at the bottom, a level of -55 gives 700 ×
            // 35 / 70 = 350, the middle.
            assertEquals(H * (-20f - scan.get(k).level) / 70f, line.startY, 0.01f);
            // x spans 0 to 8 over the width, so the first segment ends at x 1, which is 800 / 8 =
            // 100 px.
            assertEquals(W / 8f, line.stopX, 0.01f);
        }

        // the user leaves and comes back: the chart goes on with the levels scanned since
        controller.pause().stop();
        // Lets the work posted by pause and stop run before the scan results change.
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the first result so that only its level differs from what was shown before.
        ScanResult nearer = new ScanResult(scan.get(0));
        nearer.level = -33;
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(List.of(nearer, scan.get(1), scan.get(2)));
        controller.start().resume();
        // For a level of -33 this gives 700 × 13 / 70 = 130 px from the top.
        float y = H * (-20f + 33) / 70f;
        assertTrue(Flow.until(() -> reaches(draw(chart), app.getColor(COLORS[0]), y), 5000));
        controller.pause().stop().destroy();
    }

    /**
     * True when any line in that colour ends within 0.01 px of y, so the new level may show as the
     * end of any segment.
     */
    private static boolean reaches(ShadowCanvas canvas, int color, float y) {
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
            if (line.paint.getColor() == color && Math.abs(line.stopY - y) < 0.01f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Measures and lays out at exactly W by H on every call, so the coordinates do not depend on
     * the activity's window. It then draws onto a real ARGB bitmap.
     */
    private static ShadowCanvas draw(LineChart chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, W, H);
        Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * The earliest recorded line with that paint colour, or null when none was drawn in it.
     */
    private static ShadowCanvas.LinePaintHistoryEvent firstLine(ShadowCanvas canvas, int color) {
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            if (canvas.getDrawnLine(i).paint.getColor() == color) {
                return canvas.getDrawnLine(i);
            }
        }
        return null;
    }
}
