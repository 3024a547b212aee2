/*
 * Robolectric tests drive the single-item test menu and several of its item tests through the Flow
 * helpers. Flow starts activities, clicks views and returns the activity the last one started.
 * Flow.leave, run after each test, ends whatever is left. Before each test, DeviceSetup prepares
 * the application and fine location is granted, so the menu's start does not ask for it. Item
 * verdicts reach the menu only through answer, which hands back each finished test's result. The
 * Ethernet and LCD checks read text, visibility and the rectangles Screen.draw records on a shadow
 * canvas.
 */
package com.dorsazo.factorydetection.ui;

import static com.dorsazo.factorydetection.ui.Screen.draw;
import static com.dorsazo.factorydetection.ui.Screen.shows;
import static com.dorsazo.factorydetection.ui.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.ConstomTextView;
import com.example.chartline.MpChartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The item-test menu, the Ethernet test, the Wi-Fi chart and the LCD test. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTestTest {
    /**
     * A single application instance is shared by the setup, the permission grants and the
     * broadcasts, so the menu and its tests see the same state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        DeviceSetup.apply(app);
        // The permission test denies this grant again before it starts the menu; every other test
        // relies on it to keep the missing-permission dialog away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void leave() {
        Flow.leave();
    }

    private DeviceTest menu() throws Exception {
        // The menu is started directly rather than from MainActivity, because these tests only
        // need the menu.
        return (DeviceTest) Flow.start(new Intent(app, DeviceTest.class));
    }

    /** Each item test opens from the menu, and its pass or fail button gives the menu its verdict. */
    @Test
    public void itemsOpenAndReturnTheirVerdict() throws Exception {
        Activity main = Flow.start(new Intent(app, MainActivity.class));
        Flow.click(main, R.id.singletest);
        // Flow.next returns the activity that the click on the single-test button started, here
        // the menu.
        DeviceTest menu = (DeviceTest) Flow.next(main);
        Flow.click(menu, R.id.item_ethernet);
        Activity ethernet = Flow.next(menu);
        assertTrue(ethernet instanceof EthernetTestActivity);
        answer(menu, ethernet, R.id.btn_pass);
        Flow.click(menu, R.id.item_memory);
        Activity memory = Flow.next(menu);
        assertTrue(memory instanceof MemoryTestActivity);
        answer(menu, memory, R.id.btn_fail);

        // The rows are read only after both results have been handed back; before that neither row
        // has a verdict to show.
        ConstomTextView ethernetRow = menu.findViewById(R.id.ethernet_result);
        ConstomTextView memoryRow = menu.findViewById(R.id.memory_result);
        assertTrue(shows(ethernetRow, R.color.state_succeed));
        assertEquals(menu.getString(R.string.test_pass), text(ethernetRow));
        assertTrue(shows(memoryRow, R.color.state_failed));
        assertEquals(menu.getString(R.string.test_fail), text(memoryRow));
    }

    /** Presses the item test's button; its result goes back to the menu as the system returns it. */
    private static void answer(DeviceTest menu, Activity test, int button) {
        test.findViewById(button).performClick();
        // A finishing test shows that the button both set a result and closed the screen; answer
        // would otherwise pass on an unset result code.
        assertTrue(test.isFinishing());
        // Robolectric does not route a finished activity's result back to its caller.
        // receiveResult matches the test's own start intent to the menu's pending request and
        // passes on its code and data, which runs the menu's result callback.
        shadowOf(menu).receiveResult(test.getIntent(), shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
    }

    /** On Ethernet the IP and MAC rows and the ping's verdict are shown; when the network changes away, the warning. */
    @Test
    public void ethernetTestShowsLinkOrWarning() throws Exception {
        DeviceTest menu = menu();
        Flow.click(menu, R.id.item_ethernet);
        Activity eth = Flow.next(menu);
        // The warning row starts hidden under the network that the device setup provides.
        assertEquals(View.GONE, eth.findViewById(R.id.isEth).getVisibility());
        // The IP row must be longer than its bare label, so an address was appended to it.
        assertTrue(text(eth.findViewById(R.id.ip)).length() > eth.getString(R.string.ip_addr).length());
        assertTrue(text(eth.findViewById(R.id.mac)).startsWith(eth.getString(R.string.mac_addr)));
        // ping's exit status gives the verdict after its output
        TextView ping = eth.findViewById(R.id.isUsed);
        // The verdict appears only after ping ends, so the test polls for up to 10000 ms instead
        // of asserting once. Either ending is accepted, because only its presence matters.
        assertTrue(Flow.until(() -> text(ping).endsWith(eth.getString(R.string.ok))
                || text(ping).endsWith(eth.getString(R.string.failed)), 10000));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making Wi-Fi the active network and broadcasting the change is what makes the Ethernet
        // screen swap its content for the warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only queued on the main looper; idling it runs the receiver before the
        // visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, eth.findViewById(R.id.isEth).getVisibility());
        assertEquals(View.GONE, eth.findViewById(R.id.content).getVisibility());
    }

    /** Location refused, or the prompt cancelled: the missing-permission dialog, no chart. Granted: the chart is hosted (MpChartFragmentTest). */
    @Test
    public void locationRefusedShowsDialogGrantedShowsChart() throws Exception {
        // Location is denied before the menu starts, so its start records a permission request
        // that the test can answer.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceTest menu = menu();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        // An empty grant array is how a cancelled prompt arrives. It must leave the screen without
        // a chart, and this test does not check for a dialog at this step.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.wifi_chart));
        // An explicit denial must show the dialog with the missing-permission message and still
        // host no chart.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.location_permission_missing),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.wifi_chart));

        // The shadow grant comes first, so any permission check the menu makes while handling the
        // result also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets the fragment transaction commit, so the chart fragment and its line view can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.wifi_chart) instanceof MpChartFragment);
        // This checks for the chart's view, not just the fragment.
        assertNotNull(menu.findViewById(R.id.line));
    }

    /** The LCD item shows the grey bars; a tap shows the white border, another closes it. */
    @Test
    public void lcdShowsBarsThenBorder() throws Exception {
        DeviceTest menu = menu();
        View lcd = menu.findViewById(R.id.lcd_view);
        // The lcd_view is part of the menu's layout and is only made visible by the item click.
        menu.findViewById(R.id.item_lcd).performClick();
        assertEquals(View.VISIBLE, lcd.getVisibility());
        ShadowCanvas drawn = draw(lcd);
        List<Integer> colours = new ArrayList<>();
        List<Integer> greys = new ArrayList<>();
        // Every filled rectangle's colour is collected in drawing order.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            colours.add(drawn.getDrawnRect(i).paint.getColor());
        }
        // Sixteen grey steps are built, each channel i*16, from 0 up to 240; for example i=3 gives
        // rgb(48,48,48).
        for (int i = 0; i < 16; i++) {
            greys.add(Color.rgb(i * 16, i * 16, i * 16));
        }
        // indexOfSubList requires all sixteen greys to be drawn consecutively and in rising order
        // somewhere among the rectangles, not merely present.
        assertTrue(Collections.indexOfSubList(colours, greys) >= 0);

        lcd.performClick();
        // After the first tap the view is drawn again, and the border is the last rectangle drawn,
        // as a white outline.
        Paint border = draw(lcd).getLastDrawnRect().paint;
        assertEquals(Color.WHITE, border.getColor());
        assertEquals(Paint.Style.STROKE, border.getStyle());
        // The second tap hides the view rather than cycling back to the bars.
        lcd.performClick();
        assertEquals(View.GONE, lcd.getVisibility());
    }
}
