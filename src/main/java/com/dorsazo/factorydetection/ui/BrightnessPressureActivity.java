/*
 * Runs a screen-brightness stress test that sweeps the system brightness up to 255, down to 10 and
 * back, one step per timer tick, and restores the starting level on exit. init reads the current
 * level through MagicShellClient, saves it in the "pressuretest" preferences and registers
 * BrightnessDetectionTime with the shared TimeAndThreadUtil. Each tick runs checkBrightness on the
 * UI thread, which counts passes through the saved level, moves brightnessInitValue one step and
 * writes it to the system settings. In limit mode the run ends when the count is spent and the
 * level is back at its start; in auto mode the rest of a queued test list then goes to the next
 * page.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.SettingsModule;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;
import com.socks.library.KLog;

import java.util.ArrayList;

/**
 * 亮度压力测试页面
 */
public class BrightnessPressureActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Singleton from getInstance; init registers mDetectionTime on it, and onDestroy passes the
     * same handler to stopTime.
     */
    private TimeAndThreadUtil mTimeAndThreadUtil;
    private final BrightnessDetectionTime mDetectionTime = new BrightnessDetectionTime();
    private Button brightnessLimitNnumberDetection;
    /**
     * Sweep direction: true steps up toward 255, false steps down toward 10; it flips at each
     * bound.
     */
    private boolean isAddBrightnessValue = true;
    /**
     * Level written to the system on each tick. It starts at the level read in init (at least 10)
     * and changes by one per tick; close reloads it from preferences before restoring it.
     */
    private int brightnessInitValue;
    private EditText brightnessNumber;
    /**
     * Cycles left in limit mode, 50 by default; one is taken off per two visits to the starting
     * level.
     */
    private int brightnessDetectionNumber = 50;
    /**
     * Either "limit" or "infinite"; only "limit" counts visits and can end the run.
     */
    private String isBrightnessType = "limit";
    /**
     * Visits to the saved starting level since the last decrement; at 2 it goes back to 0 and
     * brightnessDetectionNumber drops by one.
     */
    int isCompleteBrightness = 0;
    /**
     * Queued test types for auto mode, kept parallel to mListNumber; both are consumed from index
     * 0 together.
     */
    private ArrayList<String> mListType;
    private ArrayList<Integer> mListNumber;
    /**
     * Taken from the "isauto" extra; any click sets it to false, so a manual action takes this
     * page out of the queue.
     */
    private boolean isAuto;
    private Context mContext;
    /**
     * Key "brightness" holds the starting level, read on every tick and again when the page
     * closes.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private TextView brightnessValue;
    private SeekBar mSeekBar;
    private InputMethodManager imm = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brightness_pressure);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeAndThreadUtil != null) {
            mTimeAndThreadUtil.stopTime(mDetectionTime);
        }
    }

    private void init() {
        mContext = this;
        mSharedPreferences = getSharedPreferences("pressuretest", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mSeekBar = findViewById(R.id.brightness_seekbar);
        brightnessValue = findViewById(R.id.brightness_value);
        mTimeAndThreadUtil = TimeAndThreadUtil.getInstance();
        // The read runs once MagicShellClient is ready, which can be after init returns, so
        // brightnessInitValue and the saved preference are filled in then; the views are updated
        // through runOnUiThread.
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {

                brightnessInitValue = Integer.parseInt(SettingsModule.get().get(SettingsModule.TABLE_SYSTEM,
                        Settings.System.SCREEN_BRIGHTNESS));
                // Example: a system level of 4 is raised to 10, the sweep's lower bound.
                if (brightnessInitValue <= 10) {//最小亮度不能小于10
                    brightnessInitValue = 10;
                }

                MothedUtils.writeFile(mContext, "brightness initial value is " + brightnessInitValue);
                KLog.d("stcLog", brightnessInitValue);
                // Saved so checkBrightness can detect returns to this level and the exit button
                // can restore it.
                mEditor.putInt("brightness", brightnessInitValue);
                mEditor.apply();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        brightnessValue.setText(String.valueOf(brightnessInitValue));
                        mSeekBar.setProgress(brightnessInitValue);
                    }
                });

            }
        });
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        brightnessLimitNnumberDetection = findViewById(R.id.brightness_number_detection);
        brightnessLimitNnumberDetection.setOnClickListener(this);
        Button brightnessInfiniteNumberDetection = findViewById(R.id.brightness_infinite_number_detection);
        brightnessInfiniteNumberDetection.setOnClickListener(this);
        Button brightnessCloseAndExit = findViewById(R.id.brightness_close_and_exit);
        brightnessCloseAndExit.setOnClickListener(this);
        brightnessNumber = findViewById(R.id.brightness_number);
        brightnessNumber.setOnFocusChangeListener(this);
        brightnessNumber.setOnClickListener(this);
        isCompleteBrightness = 0;
        KLog.d("stcLog", brightnessInitValue);
        // Giving focus to the exit button keeps it off brightnessNumber, whose focus listener
        // would open the soft keyboard.
        brightnessCloseAndExit.requestFocus();
        mTimeAndThreadUtil.setDealImpl(mDetectionTime, null);

        //判断是否是自动模式，然后设置视图展示
        Intent intent = getIntent();
        // Auto mode expects the extras "listtype", "listnumber" and "number" alongside "isauto".
        isAuto = intent.getBooleanExtra("isauto", false);
        if (isAuto) {
            brightnessNumber.setVisibility(View.GONE);
            mListType = intent.getStringArrayListExtra("listtype");
            mListNumber = intent.getIntegerArrayListExtra("listnumber");
            // A missing extra and an explicit 0 both give 50, since getIntExtra also defaults to
            // 50.
            if (0 == intent.getIntExtra("number", 50)) {//次数为0时使用默认值50
                brightnessDetectionNumber = 50;
            } else {
                brightnessDetectionNumber = intent.getIntExtra("number", 50);
            }
            MothedUtils.writeFile(mContext, "brightness detection is auto,number:" + brightnessDetectionNumber);
            isAddBrightnessValue = true;
            isBrightnessType = "limit";
            brightnessNumber.setText(String.valueOf(brightnessDetectionNumber));
            brightnessLimitNnumberDetection.setText(String.format(getString(R.string.format_detection_number), brightnessDetectionNumber));
            // Auto mode starts a limit run at once, with no button press.
            mTimeAndThreadUtil.statrTime(50);
        } else {
            brightnessNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext, "brightness detection is manual");
        }
        brightnessCloseAndExit.requestFocus();

    }

    @Override
    public void onClick(View v) {
        // This runs for every click, including a tap on the number field, so the sweep pauses and
        // auto mode ends before any branch.
        mTimeAndThreadUtil.stopTime();  //点击事件先停止定时器
        isAuto = false;
        switch (v.getId()) {
            case R.id.brightness_number_detection:
                isAddBrightnessValue = true;
                isBrightnessType = "limit";
                // A run stopped halfway leaves no pass to the new one.
                isCompleteBrightness = 0;
                String number = brightnessNumber.getText().toString().trim();
                // An empty field means 50; text that is not an integer makes Integer.parseInt
                // throw NumberFormatException.
                if (TextUtils.isEmpty(number)) {
                    brightnessDetectionNumber = 50;
                } else {
                    brightnessDetectionNumber = Integer.parseInt(number);
                }
                brightnessLimitNnumberDetection.setText(String.format(getString(R.string.format_detection_number), brightnessDetectionNumber));
                MothedUtils.writeFile(mContext, "start limit detection brightness,number:" + brightnessDetectionNumber);
                // A count of 0 or less leaves the timer stopped, so no run starts.
                if (brightnessDetectionNumber > 0) {
                    mTimeAndThreadUtil.statrTime(50);
                }
                break;
            case R.id.brightness_infinite_number_detection:
                isAddBrightnessValue = true;
                isBrightnessType = "infinite";
                // Infinite mode never counts visits, so it runs until another button stops the
                // timer.
                mTimeAndThreadUtil.statrTime(50);
                MothedUtils.writeFile(mContext, "start infinite detection brightness");
                break;
            case R.id.brightness_close_and_exit:
                MothedUtils.writeFile(mContext, "close brightness detection and reduction brightness values");
                //关闭亮度测试并恢复初始值，数值调整正常
                isCompleteBrightness = 0;
                brightnessNumber.setText("");
                brightnessDetectionNumber = 50;
                brightnessLimitNnumberDetection.setText(getString(R.string.detection_nember_50));
                // Restores the level saved at start, or 10 if none was saved; the write is queued
                // on MagicShellClient and finish does not wait for it.
                brightnessInitValue = mSharedPreferences.getInt("brightness", 10);
                KLog.d("stcLog", brightnessInitValue);
                MagicShellClient.runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        SettingsModule.get().put(SettingsModule.TABLE_SYSTEM,
                                Settings.System.SCREEN_BRIGHTNESS, String.valueOf(brightnessInitValue));
                    }
                });
                finish();
                break;
            case R.id.brightness_number:
                showSoftInput(brightnessNumber);
                break;
        }

    }

    /**
     * Timer callback; it posts checkBrightness to the UI thread because that method updates views.
     */
    class BrightnessDetectionTime implements TimeAndThreadUtil.TimeDealDetectionImpl {

        @Override
        public void dealDetection() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkBrightness();
                }
            });

        }
    }

    /**
     * Brightness detection method.
     */
    private void checkBrightness() {
        // The starting level is reloaded from preferences on each tick and clamped the same way as
        // in init.
        int anInt = mSharedPreferences.getInt("brightness", 10);
        if (anInt <= 10) {//最小亮度不能小于10
            anInt = 10;
        }
        // Example with a start of 100: the first tick counts 1 and the way back down from 255
        // counts 2, taking one cycle off. After that, each further cycle runs 100→10→255→100.
        if (isBrightnessType.equals("limit") && brightnessInitValue == anInt) {
            // The count is checked only while the level equals the start, so a finished run leaves
            // the brightness at its starting value; the return skips any further step or write.
            if (brightnessDetectionNumber == 0) {
                mTimeAndThreadUtil.stopTime();
                brightnessLimitNnumberDetection.setText(getString(R.string.detection_finish));
                MothedUtils.writeFile(mContext, "manual detection brightness finish");
                if (isAuto) {
                    // The head of each list is taken as the next test, and the shortened lists are
                    // passed on to it.
                    if (!mListNumber.isEmpty() && !mListType.isEmpty()) {
                        String type = mListType.get(0);
                        int number = mListNumber.get(0);
                        mListType.remove(0);
                        mListNumber.remove(0);
                        MothedUtils.writeFile(mContext, "auto detection brightness finish,next type:" + type + ",number:" + number);
                        //根据下一条测试类别，数量跳转对应测试页面
                        switch (type) {
                            case "reboot"://测试重启
                                MothedUtils.jumpDataActivity(mContext, RebootPressureActivity.class, number, mListType, mListNumber);
                                break;
                            case "volume"://测试音量
                                MothedUtils.jumpDataActivity(mContext, VolumePressureActivity.class, number, mListType, mListNumber);
                                break;
                            case "video"://测试视频播放
                                MothedUtils.jumpDataActivity(mContext, VideoPressureActivity.class, number, mListType, mListNumber);
                                break;
                            case "brightness":
                                MothedUtils.jumpDataActivity(mContext, BrightnessPressureActivity.class, number, mListType, mListNumber);
                                break;
                            case "wifi":
                                MothedUtils.jumpDataActivity(mContext, WifiPressureActivity.class, number, mListType, mListNumber);
                                break;
                            case "camera":
                                MothedUtils.jumpDataActivity(mContext, CameraPressureActivity.class, number, mListType, mListNumber);
                                break;
                            default:
                                break;
                        }
                        finish();
                    } else {
                        // With the queue empty, the page stays open with the timer stopped.
                        MothedUtils.writeFile(mContext, "auto all item complete");
                    }
                }


                return;
            } else {
                isCompleteBrightness++;
                if (isCompleteBrightness == 2) {
                    // Pre-decrement, so the label shows the cycles still left.
                    brightnessLimitNnumberDetection.setText(String.format(getString(R.string.format_detection_number), --brightnessDetectionNumber));
                    isCompleteBrightness = 0;
                }
            }
        }
        if (isAddBrightnessValue) {
            // At a bound the tick only flips direction without stepping, so 255 and 10 are each
            // held for two ticks.
            if (brightnessInitValue >= 255) {//最大亮度不能超过255
                brightnessInitValue = 255;
                isAddBrightnessValue = false;
            } else {
                brightnessInitValue++;
            }
        } else {
            if (brightnessInitValue <= 10) {//最小亮度不能小于10
                brightnessInitValue = 10;
                isAddBrightnessValue = true;
            } else {
                brightnessInitValue--;
            }
        }
        brightnessValue.setText(String.valueOf(brightnessInitValue));
        mSeekBar.setProgress(brightnessInitValue);
        // Each step is written to the system settings through MagicShellClient, after the views
        // show it.
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                SettingsModule.get().put(SettingsModule.TABLE_SYSTEM,
                        Settings.System.SCREEN_BRIGHTNESS, String.valueOf(brightnessInitValue));
            }
        });

    }

    /**
     * Makes v focusable and focuses it, then asks for the keyboard twice: at once with
     * SHOW_IMPLICIT, and again 200 ms later with no flags.
     */
    private void showSoftInput(final View v) {
        v.setFocusable(true);//获取焦点
        v.setFocusableInTouchMode(true);//触摸时获取焦点
        v.requestFocus();
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(v, 0);
            }
        }, 200);
    }

    /**
     * Clears focus at once; the keyboard is hidden 200 ms later using the view's window token.
     */
    private void hideSoftInputFromWindow(final View v) {
        v.clearFocus();

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Registered on brightnessNumber only, so focus on the field opens the keyboard and losing
     * focus hides it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        KLog.d("stcLog");
        if (hasFocus) {
            showSoftInput(v);
        } else {
            hideSoftInputFromWindow(v);
        }
    }
}
