/*
 * Starts the Wi-Fi pressure screen with a count of 1 and polls it for up to 30 s until the label
 * shows the finish text. Each poll records every change of the switch and the largest scan list
 * shown. The test then checks that the switch came on twice after the start, ends on, and that the
 * list reached 3 entries.
 */
package com.dorsazo.factorydetection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Wi-Fi switched off and on the typed number of times, the scan list shown after each on. */
@RunWith(RobolectricTestRunner.class)
public class WifiPressureTest {

    @Test
    public void wifiTogglesListsAndCountsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSetup.apply(app);
        Activity menu = Flow.start(new Intent(app, PressureActivity.class));
        Flow.click(menu, R.id.wifi_reboot_pressure);
        Activity screen = Flow.next(menu);
        Switch wifi = screen.findViewById(R.id.wifi_switch);
        ListView list = screen.findViewById(R.id.wifi_list);
        TextView count = screen.findViewById(R.id.wifi_number_detection);
        ((EditText) screen.findViewById(R.id.wifi_number)).setText("1");
        Flow.click(screen, R.id.wifi_number_detection);

        // Begins with the state before the run, so every later entry is a change from the one
        // before it.
        List<Boolean> switched = new ArrayList<>(List.of(wifi.isChecked()));
        // A one-element array because the lambda can update an array element but not a local
        // variable.
        int[] listed = {0};
        String finished = screen.getString(R.string.detection_finish);
        assertTrue(Flow.until(() -> {
            // Only changes are added, so a state seen on several polls is recorded once and the
            // list alternates.
            if (wifi.isChecked() != switched.get(switched.size() - 1)) {
                switched.add(wifi.isChecked());
            }
            // Keeps the largest count seen, so the check does not depend on what the list holds at
            // the final poll.
            listed[0] = Math.max(listed[0], list.getAdapter().getCount());
            return finished.contentEquals(count.getText());
        }, 30000));
        // off and on by turns, from whatever state Wi-Fi was in: one counted on, then the final one
        assertEquals(2, Collections.frequency(switched.subList(1, switched.size()), true));
        assertTrue(wifi.isChecked());
        // 3 is the number of scan results after DeviceSetup.apply, the same count
        // MpChartFragmentTest asserts.
        assertEquals(3, listed[0]);
    }
}
