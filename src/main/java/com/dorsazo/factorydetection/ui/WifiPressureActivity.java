/*
 * Drives a Wi-Fi on/off stress test. Each time the shared TimeAndThreadUtil timer reaches
 * WifiDetectionTime.dealDetection, the UI thread flips Wi-Fi, using the Switch as the record of
 * the current state. After each turn-on, a pool thread waits 4.5 s and then reloads the scan list
 * on the UI thread. A run lasts either a counted number of turn-ons or until it is stopped, and
 * failed setWifiEnabled calls, empty scans and interrupted waits all add to one error count
 * written to the log file. Launched with the "isauto" extra, it starts counting by itself and,
 * when done, hands the head of two parallel type/number lists to the next test screen.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.WifiBean;
import com.dorsazo.factorydetection.custom.WifiListViewAdapter;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WifiPressureActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private List<WifiBean> mList;
    private Switch mSwitch;
    //无限检测或指定次数检测
    private String isWifiLimit = "limit";
    /**
     * Remaining turn-ons in limit mode; openAndCloseWifi shows and then decrements it on each
     * turn-on, and stops the test when it finds it at 0.
     */
    private int openWifiNumber = 50;
    private WifiManager mWifiManager;
    private WifiListViewAdapter mWifiListViewAdapter;
    /**
     * Failures counted since the last click or start: failed setWifiEnabled calls, empty scan
     * lists and interrupted waits; every click and onDestroy reset it to 0.
     */
    private int error = 0;
    /**
     * Runs the delayed scan reads. Because the queue holds 128 tasks, work stays on the single
     * core thread and extra threads, up to five, start only once the queue is full.
     */
    private ThreadPoolExecutor mExecutorWifi = new ThreadPoolExecutor(1, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<>(128));
    private Button wifiLimitNumberDetection;
    private EditText wifiNumber;
    private InputMethodManager imm = null;
    private Context mContext;
    /**
     * True only for a run launched with the isauto extra; any click clears it, so a counted run
     * that then finishes no longer jumps to the next test.
     */
    private boolean isAuto;
    /**
     * Parallel queues of test types and counts for automatic runs; index 0 is the next test and
     * the remainder is forwarded to it.
     */
    private ArrayList<String> mListType;
    private ArrayList<Integer> mListNumber;
    private TimeAndThreadUtil mTimeAndThreadUtill;
    /**
     * A single handler instance, so the object registered in init is the same one passed to
     * stopTime in onDestroy.
     */
    private final WifiDetectionTime mDetectionTime = new WifiDetectionTime();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_pressure);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        error = 0;
        // Stops the util's timer for this activity's handler before the screen goes away.
        if (null != mTimeAndThreadUtill) {
            mTimeAndThreadUtill.stopTime(mDetectionTime);
        }
        // Scan reads already queued still run; then the pool's thread ends.
        mExecutorWifi.shutdown();
    }

    private void init() {
        mList = new ArrayList<>();
        mContext = this;

        mTimeAndThreadUtill = TimeAndThreadUtil.getInstance();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mSwitch = findViewById(R.id.wifi_switch);
        ListView conten = findViewById(R.id.wifi_list);

        wifiNumber = findViewById(R.id.wifi_number);
        wifiNumber.setOnFocusChangeListener(this);
        wifiNumber.setOnClickListener(this);

        wifiLimitNumberDetection = findViewById(R.id.wifi_number_detection);
        wifiLimitNumberDetection.setOnClickListener(this);

        findViewById(R.id.wifi_infinite_number_detection).setOnClickListener(this);

        Button wifi_close_and_exit = findViewById(R.id.wifi_close_and_exit);
        wifi_close_and_exit.setOnClickListener(this);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiListViewAdapter = new WifiListViewAdapter(mList, WifiPressureActivity.this);
        conten.setAdapter(mWifiListViewAdapter);
        // The switch is set from the real Wi-Fi state only here; after this, openAndCloseWifi
        // treats the switch alone as the state to flip.
        if (null != mWifiManager) {
            if (mWifiManager.isWifiEnabled()) {
                mSwitch.setChecked(true);
            } else {
                mSwitch.setChecked(false);
            }
        }

        // Shows whatever scan results are already available before any toggling starts.
        getWifiList();
        // Registers mDetectionTime with the shared util before statrTime below, so the timer
        // already has this handler when it starts.
        mTimeAndThreadUtill.setDealImpl(mDetectionTime, null);
        //根据传递进来的值判断是自动测试还是手动测试
        Intent intent = getIntent();
        isAuto = intent.getBooleanExtra("isauto", false);
        if (isAuto) {
            wifiNumber.setVisibility(View.GONE);

            mListType = intent.getStringArrayListExtra("listtype");
            mListNumber = intent.getIntegerArrayListExtra("listnumber");

            //传入的数字为0时默认为50
            if (intent.getIntExtra("number", 50) == 0) {
                openWifiNumber = 50;
            } else {
                openWifiNumber = intent.getIntExtra("number", 50);
            }
            MothedUtils.writeFile(mContext,"wifi pressure is auto, number:"+openWifiNumber);
            isWifiLimit = "limit";
            wifiNumber.setText(String.valueOf(openWifiNumber));
            wifiLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), openWifiNumber));
            // Automatic runs start at once with a 7000 ms argument, whereas manual starts in
            // onClick pass 5000.
            mTimeAndThreadUtill.statrTime(7000);
        } else {
            wifiNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext,"wifi pressure is manual");
        }

        wifi_close_and_exit.requestFocus();

    }

    @Override
    public void onClick(View v) {
        // Every click, even on the count field, stops the running timer, clears the error count
        // and leaves automatic mode before acting.
        mTimeAndThreadUtill.stopTime();
        error = 0;
        isAuto = false;
        switch (v.getId()) {
            case R.id.wifi_number_detection: {
                isWifiLimit = "limit";
                String number = wifiNumber.getText().toString().trim();
                // 如果没有输入相关的次数或者输入的值为空，则默认执行50次
                if (TextUtils.isEmpty(number)) {
                    openWifiNumber = 50;
                } else {
                    // Example: typing 3 gives turn-ons labelled 3, 2, 1, and the run ends on the
                    // fourth turn-on.
                    openWifiNumber = Integer.parseInt(number);
                }
                wifiLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), openWifiNumber));
                MothedUtils.writeFile(mContext,"start limit detection wifi,number:"+openWifiNumber);
                // A count of 0 or less updates the label but never starts the timer.
                if (openWifiNumber > 0) {
                    mTimeAndThreadUtill.statrTime(5000);
                }
                break;
            }
            case R.id.wifi_infinite_number_detection:
                MothedUtils.writeFile(mContext,"start infinite detection wifi");
                isWifiLimit = "infinite";
                mTimeAndThreadUtill.statrTime(5000);
                break;
            case R.id.wifi_close_and_exit:
                MothedUtils.writeFile(mContext,"close wifi detection");

                wifiNumber.setText("");
                // 默认为50
                openWifiNumber = 50;
                wifiLimitNumberDetection.setText(getString(R.string.detection_nember_50));
                // Leaves Wi-Fi enabled on exit, whichever phase the test stopped in.
                if (null != mWifiManager && !mWifiManager.isWifiEnabled()) {
                    mWifiManager.setWifiEnabled(true);
                }
                finish();
                break;
            case R.id.wifi_number:
                showSoftInput(wifiNumber);
                break;
            default:
                break;
        }
    }

    /**wifi压测事件处理*/
    class WifiDetectionTime implements TimeAndThreadUtil.TimeDealDetectionImpl {
        @Override
        public void dealDetection() {
            // Posts the toggle to the UI thread because it updates the switch, the list and the
            // label.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 如果没有指定进行WIFI开启关闭测试的次数则执行一直测试,否则进行相关的次数
                    openAndCloseWifi();
                }
            });
        }
    }

    /**
     * 打开和关闭WIFI
     */
    private void openAndCloseWifi() {
        // The switch, not a query of WifiManager, decides the direction: a checked switch means
        // Wi-Fi is turned off on this tick.
        if (mSwitch.isChecked()) {
            mSwitch.setChecked(false);
            mList.clear();
            if (!mWifiManager.setWifiEnabled(false)) {
                // A refused request still flips the switch, so the next tick tries the opposite
                // direction anyway.
                error++;
                MothedUtils.writeFile(mContext,"Wifi shutdown failed");
            }
            mWifiListViewAdapter.notifyDataSetChanged();
        } else {
            if (!mWifiManager.setWifiEnabled(true)) {
                error++;
                MothedUtils.writeFile(mContext,"Failed to open wifi");
            }
            mSwitch.setChecked(true);
            // Reads the scan list 4.5 s after the turn-on request on a pool thread, so the UI
            // thread is not blocked during the wait.
            mExecutorWifi.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4500);
                    } catch (InterruptedException e) {
                        // An interrupted wait counts as an error, but the list is still read
                        // afterwards.
                        error++;
                        MothedUtils.writeFile(mContext,"InterruptedException:"+ e);
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 在UI线程中更新数据
                            getWifiList();
                        }
                    });
                }
            });
            //如果是测试次数为指定的,当循环到0的时候结束测试 如果测试方式为自动,则结束跳转页面进入下一个类型的测试
            if (isWifiLimit.equals("limit")) {
                if (openWifiNumber != 0) {
                    // Post-decrement: the label shows the count before it drops, so with 2 left it
                    // shows 2 and leaves 1.
                    wifiLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), openWifiNumber--));
                } else {
                    // Reached on the turn-on that finds the count at 0: Wi-Fi has already been
                    // asked to enable and a scan read is queued, then the timer stops.
                    mTimeAndThreadUtill.stopTime();
                    wifiLimitNumberDetection.setText(getString(R.string.detection_finish));
                    MothedUtils.writeFile(mContext,"wifi manual detection is finish,error number:" + error);
                    if (isAuto) {
                        //跳入下一个测试类型的界面(自动时从list集合种取出需要测试的类型,通过判断进入相应的测试界面)
                        if (!mListNumber.isEmpty() && !mListType.isEmpty()) {
                            // Takes and removes the head pair, so the next activity receives only
                            // the tests still to run.
                            String type = mListType.get(0);
                            int number = mListNumber.get(0);
                            mListType.remove(0);
                            mListNumber.remove(0);
                            MothedUtils.writeFile(mContext,"wifi auto detection is finish,error number:" + error + "next type:" + type + ",number:" + number);
                            // A type outside these six jumps nowhere, yet the screen still
                            // finishes below.
                            switch (type) {
                                case "camera":
                                    MothedUtils.jumpDataActivity(mContext,CameraPressureActivity.class, number,mListType,mListNumber);
                                    break;
                                case "wifi":
                                    MothedUtils.jumpDataActivity(mContext,WifiPressureActivity.class, number,mListType,mListNumber);
                                    break;
                                case "brightness":
                                    MothedUtils.jumpDataActivity(mContext,BrightnessPressureActivity.class, number,mListType,mListNumber);
                                    break;
                                case "video":
                                    MothedUtils.jumpDataActivity(mContext,VideoPressureActivity.class, number,mListType,mListNumber);
                                    break;
                                case "volume":
                                    MothedUtils.jumpDataActivity(mContext,VolumePressureActivity.class, number,mListType,mListNumber);
                                    break;
                                case "reboot":
                                    MothedUtils.jumpDataActivity(mContext,RebootPressureActivity.class, number,mListType,mListNumber);
                                    break;
                            }
                            finish();
                        } else {
                            MothedUtils.writeFile(mContext,"auto all item complete");
                        }
                    }

                }
            }
        }
    }

    /**
     * Get the wifi signal list
     */
    private void getWifiList() {
        // Rebuilds the list from scratch on each call, so repeated reads do not pile up duplicate
        // entries.
        if (null != mList) {
            mList.clear();
        }
        if (null != mWifiManager) {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            // An empty scan result counts as an error, and the loop below then adds nothing.
            if (scanResults.isEmpty()) {
                MothedUtils.writeFile(mContext,"Wifi does not get the list");
                error++;
            }
            for (ScanResult scanResult : scanResults) {
                int level = scanResult.level;
                KLog.a("stcLog", level, scanResult.SSID);
                int signal = 0;
                // Each band includes its upper bound: -65 and -50 give 3, -70 gives 2; 0 or above
                // and -100 or below give 0.
                if (level > -50 && level < 0) {
                    signal = 4;
                } else if (level > -70 && level <= -50) {
                    signal = 3;
                } else if (level > -80 && level <= -70) {
                    signal = 2;
                } else if (level > -100 && level <= -80) {
                    signal = 1;
                } else {
                    signal = 0;
                }
                // Example: level -85 falls in the band above -100 and up to -80, so it is stored
                // as signal 1.
                mList.add(new WifiBean(signal, scanResult.SSID));
            }
        }
        // Notifies even when the WifiManager is missing, so the view shows the emptied list.
        mWifiListViewAdapter.notifyDataSetChanged();
    }

    // 显示输入法
    private void showSoftInput(final View v) {
        // Makes the view focusable, including in touch mode, before requesting focus, since
        // requestFocus has no effect on a view that cannot take focus.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Asks first with SHOW_IMPLICIT, then again plainly 200 ms later, after the focus
        // request has had time to apply.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(v, 0);
            }
        }, 200);
    }

    /**
     * Hide the soft keyboard
     */
    private void hideSoftInputFromWindow(final View v) {
        // Clears focus first, then hides the keyboard 200 ms later using the view's window token,
        // matching the delay in showSoftInput.
        v.clearFocus();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }, 200);
    }

    // 输入时
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        KLog.d("stcLog");
        // Opens the keyboard when the count field gains focus and hides it when focus moves away,
        // such as to the exit button focused at the end of init.
        if (hasFocus) {
            showSoftInput(v);
        } else {
            hideSoftInputFromWindow(v);
        }
    }
}
