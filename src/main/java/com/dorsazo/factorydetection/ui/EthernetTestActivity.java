/*
 * Checks whether the device's active network is Ethernet and, if it is, shows its IP and MAC
 * addresses. It also pings a public host on a worker pool and hands the ping output, with a pass
 * or fail line, to a main-thread Handler that fills the result view. NetBroadcast receives a
 * NetMethod and this activity as its callback, so showIp re-runs the Ethernet check when the
 * network changes. A single-thread scheduler can sample receive speed every 500 ms after a
 * download starts, then stops itself. stopTime, called from onDestroy, shuts that sampling and its
 * connection down.
 */
package com.dorsazo.factorydetection.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.broadcast.NetBroadcast;
import com.dorsazo.factorydetection.util.ControlButtonUtil;
import com.dorsazo.factorydetection.util.NetMethod;
import com.dorsazo.factorydetection.util.NetSpeed;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementing NetBroadcast's callback interface lets init register this instance, so network
 * broadcasts reach showIp and showNetType.
 */
public class EthernetTestActivity extends AppCompatActivity implements NetBroadcast.netStateChangeImpl {
    private NetMethod mNetMethod;
    private Context mContext;
    private TextView isEth, ip, mac, isUsed, speed;
    private LinearLayout content;
    HttpURLConnection con;
    private BufferedReader in;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private ScheduledThreadPoolExecutor scheduledExecutorService;
    /**
     * The pool keeps 5 core threads and queues up to 128 tasks. It creates threads beyond the core
     * (up to 30) only when that queue is full, and those extra threads end after 1 idle second.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 30, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128));

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ethernet_layout);
        ControlButtonUtil.initControlButtonView(this);
        // init must follow setContentView because it looks up views with findViewById.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTime();
        // A ping under way still ends; then the pool's threads end with the screen.
        executor.shutdown();
    }

    private void init() {
        // This context supplies NetMethod and the label and result strings used on both the main
        // thread and the worker thread.
        mContext = getBaseContext();
        mNetMethod = new NetMethod(mContext);
        // Both setters are static. Registering them before the first check means later broadcasts
        // call back into this activity.
        NetBroadcast.setNetMethod(mNetMethod);
        NetBroadcast.setNetStateChangeImpl(this);
        // There is one sampling thread. It becomes null after stopTime or after the sampler's 20th
        // tick.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
        isEth = findViewById(R.id.isEth);
        content = findViewById(R.id.content);
        ip = findViewById(R.id.ip);
        mac = findViewById(R.id.mac);
        isUsed = findViewById(R.id.isUsed);
        speed = findViewById(R.id.speed);
        // The check runs on the main thread because it changes view visibility and text.
        isEthernet();
        // Run the ping off the main thread and post the result back to the UI
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String used = getUsed();
                Bundle data = new Bundle();
                data.putString("used", used);
                // obtainMessage takes a pooled Message already targeted at mHandler. The value of
                // what is never read by handleMessage.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = (Bundle) msg.obj;
            // If getUsed hit an exception, the bundle holds null and the view is given a null
            // string.
            isUsed.setText(data.getString("used"));
        }
    };

    /**
     * There are three outcomes. No active network, or one that is not Ethernet, shows the isEth
     * notice and hides content. Only Ethernet fills the IP and MAC rows.
     */
    private void isEthernet() {
        KLog.a("stcLog", Thread.currentThread().getName());
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                KLog.a("stcLog", "[EthernetTestActivity]");
                isEth.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                ip.setText(String.format("%s%s", mContext.getString(R.string.ip_addr), getIP()));
                mac.setText(String.format("%s%s", mContext.getString(R.string.mac_addr), getMAC()));
            } else {
                isEth.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
        } else {
            isEth.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }
    }

    private String getIP() {
        return mNetMethod.getLocalIpAddress();
    }

    private String getMAC() {
        return mNetMethod.getEthMac();
    }

    private String getUsed() {
        KLog.a("stcLog", Thread.currentThread().getName());
        Runtime run = Runtime.getRuntime();
        Process proc = null;
        StringBuffer sb = new StringBuffer();
        try {
            String ip = "www.baidu.com";
            // -c 3 sends three echo requests, and -w 100 caps the whole run at 100 seconds.
            String command = "ping -c 3 -w 100 " + ip;
            proc = run.exec(command);
            InputStream inputstream = proc.getInputStream();
            BufferedReader bufferedreader = new BufferedReader(
                    new InputStreamReader(inputstream));
            String line;
            // readLine blocks until ping writes a line or closes its output, so this loop lasts as
            // long as ping runs.
            while ((line = bufferedreader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // An exit status of 0 appends the ok string after the output. Any other status appends
            // the failed string instead.
            int status = proc.waitFor();
            if (status == 0) {
                return String.format("%s\n%s", sb, mContext.getString(R.string.ok));
            } else {
                return String.format("%s\n%s", sb, mContext.getString(R.string.failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends ping if it still runs and closes its streams.
            if (proc != null) {
                proc.destroy();
            }
        }
        // This is reached only after an exception, so the Handler receives null.
        return null;
    }

    /**
     * getSpeed reads the whole HTTP body line by line into the log. It then records a byte and
     * time baseline and starts a sampler with no initial delay that repeats every 500 ms.
     */
    private String getSpeed() {
        try {
            URL url = new URL("http://downloads.example/apk/MstarUpgrade.bin");
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            InputStream inputStream = con.getInputStream();
            final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            while ((str = in.readLine()) != null) {
                KLog.a("stcLog", str);
            }
            if (inputStream != null) {
                // NetSpeed's static baseline is set before the first tick, which runs at once.
                NetSpeed.lastTotalRxBytes = NetSpeed.getTotalRxBytes(getApplicationInfo().uid);
                NetSpeed.lastTimeStamp = System.currentTimeMillis();
                scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    int count = 0;

                    @Override
                    public void run() {
                        ++count;
                        // With ticks at 0, 500, … ms, the 20th tick comes 9500 ms after the first.
                        // Here in is the local reader captured above, not the field.
                        if (count == 20) {
                            if (scheduledExecutorService != null) {
                                if (con != null) {
                                    con.disconnect();
                                }
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                scheduledExecutorService.shutdownNow();
                                // Nulling the field makes a later stopTime skip a second shutdown.
                                // This 20th tick still logs one more speed value after the closes.
                                scheduledExecutorService = null;
                            }
                        }
                        KLog.a("stcLog", Integer.valueOf(NetSpeed.getNetSpeed(getApplicationInfo().uid)));
                    }
                }, 0, 500, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    private void stopTime() {
        // The null check lets stopTime run safely after the sampler has already stopped itself.
        // shutdownNow cancels the periodic task.
        if (scheduledExecutorService != null) {
            if (con != null) {
                con.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    @Override
    public void showNetType(boolean isWifi) {

    }

    @Override
    public void showIp(boolean isWifi) {
        isEthernet();
    }
}
