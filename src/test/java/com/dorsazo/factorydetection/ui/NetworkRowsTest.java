/*
 * A connectivity broadcast reaches MainActivity's IP and network-type rows through the receiver
 * declared in the manifest. The test sets the active network on the shadow ConnectivityManager,
 * first to none and then to Wi-Fi. It sends the connectivity action and idles the main looper so
 * the receiver runs, then checks both rows after each change.
 */
package com.dorsazo.factorydetection.ui;

import static com.dorsazo.factorydetection.ui.Screen.shows;
import static com.dorsazo.factorydetection.ui.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.dorsazo.factorydetection.DeviceSetup;
import com.dorsazo.factorydetection.Flow;
import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.ConstomTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A connectivity change reaches MainActivity through the manifest's NetBroadcast. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRowsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() {
        Flow.leave();
    }

    @Test
    public void networkChangeUpdatesIpAndTypeRows() throws Exception {
        // The setup runs inside the test, since this class has no @Before step.
        DeviceSetup.apply(app);
        Activity a = Flow.start(new Intent(app, MainActivity.class));
        TextView ip = a.findViewById(R.id.ip_address);
        ConstomTextView type = a.findViewById(R.id.network_type);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is the no-connection case. The IP row must show the no-network
        // text and the type row the failed state.
        shadowOf(cm).setActiveNetworkInfo(null);
        change();
        assertEquals("无网络连接", text(ip));
        assertTrue(shows(type, R.color.state_failed));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        change();
        assertNotEquals("无网络连接", text(ip));
        assertFalse(text(ip).isEmpty());
        assertTrue(text(type).endsWith("WIFI"));
        assertTrue(shows(type, R.color.state_succeed));
    }

    private void change() {
        // The broadcast only queues delivery, and idling the main looper runs the receiver before
        // the rows are read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
