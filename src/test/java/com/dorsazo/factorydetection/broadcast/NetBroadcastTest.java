package com.dorsazo.factorydetection.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A12: the manifest receiver hands each connectivity change to its listener. */
@RunWith(RobolectricTestRunner.class)
public class NetBroadcastTest {
    private final List<String> calls = new ArrayList<>();

    @After
    public void clear() {
        NetBroadcast.setNetMethodImpl(null);
    }

    @Test
    public void connectivityChangeReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        NetBroadcast.setNetMethodImpl(new NetBroadcast.netStateChangeImpl() {
            @Override
            public void showNetType(boolean isConnected) {
                calls.add("type " + isConnected);
            }

            @Override
            public void showIp(boolean isConnected) {
                calls.add("ip " + isConnected);
            }
        });
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(List.of("ip true", "type true", "ip false", "type false"), calls);
    }
}
