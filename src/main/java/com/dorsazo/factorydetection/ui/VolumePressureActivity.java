/*
 * Runs a loudness stress test on the music stream by stepping its volume one unit per timer tick
 * between zero and the stream maximum while a looping track plays. init saves the starting volume
 * to preferences, starts the player and registers VolumeDetectionTime with the shared
 * TimeAndThreadUtil. Each tick then lands in volumeConytrol on the main thread, which counts
 * cycles against the saved volume. A finite run ends when its count reaches zero; in auto mode it
 * then hands the remaining queue of test types to the next test activity. The exit button restores
 * the saved volume.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;
import com.socks.library.KLog;

import java.io.IOException;
import java.util.ArrayList;

public class VolumePressureActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private SharedPreferences mSharedPreferences;
    private SeekBar volumeSeekbar;
    private AudioManager mAudioManager;
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private TimeAndThreadUtil mTimeAndThreadUtil;
    /**
     * The same instance is registered as the tick handler in init and passed to stopTime in
     * onDestroy, so both calls refer to one handler.
     */
    private final VolumeDetectionTime mDetectionTime = new VolumeDetectionTime();
    //声音进度条值
    private TextView volumeValue;
    //自定义测试次数
    private EditText volumeNumber;

    private Button volumeLimitDumberDetection;
    /**
     * Cycles still to run in a finite test. volumeConytrol lowers it by one per counted cycle, and
     * reaching 0 ends the run.
     */
    private int volumeOpenNumber = 50;
    //是否为无限制测试
    private String isVolumeLimit = "limit";
    //当前设备声音
    private int currentDeviceVolume = 0;
    //声音递增为true，递减为false
    private boolean isAddVolumeVlaue = true;
    //测试次数完成
    private int isCompleteVolume = 0;
    //数据异常计算
    private int error = 0;

    /**
     * mListType and mListNumber form a pair of queues: index 0 of each is the next test type and
     * its cycle count, and both are popped together.
     */
    private ArrayList<String> mListType;
    private ArrayList<Integer> mListNumber;
    /**
     * Set from the "isauto" extra. Only when true does a finished run launch the next queued test.
     */
    private boolean isAuto;
    /**
     * Used by showSoftInput and hideSoftInputFromWindow, which are driven by clicks and focus
     * changes on the count field.
     */
    private InputMethodManager imm = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_pressure);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so none reach a destroyed activity, and the music with the screen, however
        // it is left. The volume is restored only by the exit button, not here.
        error = 0;
        if (mTimeAndThreadUtil != null) {
            mTimeAndThreadUtil.stopTime(mDetectionTime);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void init() {
        mContext = VolumePressureActivity.this;
        // The "volume" key in this file holds the starting volume, read both as the cycle
        // reference point and as the value restored on exit.
        mSharedPreferences = getSharedPreferences("pressuretest", MODE_PRIVATE);
        SharedPreferences.Editor mEdit = mSharedPreferences.edit();
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            // Seeds the sweep, so the first tick starts from the device's real volume rather than
            // from 0.
            currentDeviceVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            KLog.d("stcLog", currentDeviceVolume);
        }
        /**
         * 获取输入法管理器
         */
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        MothedUtils.writeFile(mContext, "volume initial value is " + currentDeviceVolume);
        //获取设备初始音量值,  退出时还原原音量
        mEdit.putInt("volume", currentDeviceVolume);
        mEdit.apply();

        //时间开启
        mTimeAndThreadUtil = TimeAndThreadUtil.getInstance();

        volumeSeekbar = findViewById(R.id.volume_seekbar);
        volumeValue = findViewById(R.id.volume_value);
        volumeNumber = findViewById(R.id.volume_number);
        volumeNumber.setOnClickListener(this);
        volumeNumber.setOnFocusChangeListener(this);

        volumeLimitDumberDetection = findViewById(R.id.volume_number_detection);
        volumeLimitDumberDetection.setOnClickListener(this);
        Button volumeInfiniteNumberDetection = findViewById(R.id.volume_infinite_number_detection);
        volumeInfiniteNumberDetection.setOnClickListener(this);
        Button volumeCloseAndExit = findViewById(R.id.volume_close_and_exit);
        volumeCloseAndExit.setOnClickListener(this);

        //声音每次递增
        isAddVolumeVlaue = true;

        getAudioPlay();

        //进入时，显示手机声音当前值
        volumeSeekbar.setProgress(currentDeviceVolume);
        volumeValue.setText(String.format("%s", currentDeviceVolume));

        // From here on each tick reaches volumeConytrol. The timer only starts in auto mode below
        // or from a start button.
        mTimeAndThreadUtil.setDealImpl(mDetectionTime, null);

        Intent mIntent = getIntent();
        isAuto = mIntent.getBooleanExtra("isauto", false);
        if (isAuto) {
            //1、获取开始测试第一项的参数
            volumeNumber.setVisibility(View.GONE);
            mListType = mIntent.getStringArrayListExtra("listtype");
            mListNumber = mIntent.getIntegerArrayListExtra("listnumber");
            //2、开始测试
            if (mIntent.getIntExtra("number", 50) == 0) {
                volumeOpenNumber = 50;
            } else {
                volumeOpenNumber = mIntent.getIntExtra("number", 50);
            }
            MothedUtils.writeFile(mContext, "volume detection is auto,number:" + volumeOpenNumber);
            isVolumeLimit = "limit";
            volumeNumber.setText(String.valueOf(volumeOpenNumber));
            volumeLimitDumberDetection.setText(String.format(getString(R.string.format_detection_number), volumeOpenNumber));
            // Auto mode starts at once without a button press, always as a finite run.
            mTimeAndThreadUtil.statrTime(500);
        } else {
            volumeNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext, "volume detection is manual");
        }

        //默认焦点在第一个 ， 防止弹键盘
        volumeCloseAndExit.requestFocus();

    }

    @Override
    public void onClick(View v) {
        // Any click, even on the count field, halts a running sweep first. Starting a new run
        // therefore never adds a second timer, and the error count begins again from zero, which
        // also drops a failed track load from init.
        mTimeAndThreadUtil.stopTime();
        error = 0;
        switch (v.getId()) {
            case R.id.volume_number_detection:
                //有限次数
                isVolumeLimit = "limit";
                // A run stopped halfway leaves no half cycle to the new one.
                isCompleteVolume = 0;
                String number = volumeNumber.getText().toString().trim();
                if (TextUtils.isEmpty(number)) {
                    volumeOpenNumber = 50;
                } else {
                    // An empty field falls back to 50. For example, entering "3" gives three
                    // counted cycles.
                    volumeOpenNumber = Integer.parseInt(number);
                }
                volumeLimitDumberDetection.setText(String.format(getString(R.string.format_detection_number), volumeOpenNumber));
                MothedUtils.writeFile(mContext, "start volume limit detection, number:" + volumeOpenNumber);
                // With 0 the label shows 0 and no timer starts, because volumeConytrol would never
                // see the count hit 0 and would sweep forever.
                if (volumeOpenNumber > 0) {
                    mTimeAndThreadUtil.statrTime(500);
                }
                break;
            case R.id.volume_infinite_number_detection:
                //无限次数
                MothedUtils.writeFile(mContext, "start volume infinite detection");
                // Infinite mode leaves isCompleteVolume and volumeOpenNumber untouched. The
                // counting branch in volumeConytrol is skipped, so only another button stops it.
                isVolumeLimit = "infinite";
                mTimeAndThreadUtil.statrTime(500);
                break;
            case R.id.volume_number:
                showSoftInput(volumeNumber);
                break;
            case R.id.volume_close_and_exit:
                MothedUtils.writeFile(mContext, "close volume detection and release");
                // Puts back the volume saved in init, with 0 if the key is absent, before the
                // player is released and the screen closes.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSharedPreferences.getInt("volume", 0), 0);
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                isCompleteVolume = 0;
                volumeOpenNumber = 50;
                volumeNumber.setText("");
                volumeLimitDumberDetection.setText(getString(R.string.detection_nember_50));
                finish();
                break;
            default:
                break;
        }
    }

    class VolumeDetectionTime implements TimeAndThreadUtil.TimeDealDetectionImpl {
        @Override
        public void dealDetection() {
            // Posts the step to the main thread because volumeConytrol changes the seek bar and
            // the label.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    volumeConytrol();
                }
            });
        }
    }

    private void getAudioPlay() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            //获取assets目录下的test_music.mp3
            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd("test_music.mp3");
            //设置文件描述、偏移量以及长度
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
            // The player keeps its own copy of the descriptor.
            assetFileDescriptor.close();
            mMediaPlayer.prepare();
        } catch (IOException e) {
            error++;
            MothedUtils.writeFile(mContext, "open music source failed");
            e.printStackTrace();
        }
        // Looping keeps sound playing for as long as the sweep runs, however many cycles it takes.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    private void volumeConytrol() {
        //有限次数：每两次回到初始音量计为一次
        if (isVolumeLimit.equals("limit") && currentDeviceVolume == mSharedPreferences.getInt("volume", 0)) {
            isCompleteVolume++;
            if (isCompleteVolume == 2) {
                volumeLimitDumberDetection.setText(String.format(getString(R.string.format_detection_number), --volumeOpenNumber));
                isCompleteVolume = 0;
            }
            // The check runs before stepping, so the run ends with the volume at the saved
            // starting value.
            if (volumeOpenNumber == 0) {
                mTimeAndThreadUtil.stopTime();
                volumeLimitDumberDetection.setText(getString(R.string.detection_finish));
                MothedUtils.writeFile(mContext, "manual detection volume is finish,error number:" + error);
                if (isAuto) {
                    // With nothing left in either queue the screen stays open showing the finished
                    // label, and finish is not called.
                    if (mListNumber.isEmpty() || mListType.isEmpty()) {
                        MothedUtils.writeFile(mContext, "auto all item complete");
                    } else {
                        // Pops the head of both lists so the next activity receives only the tests
                        // still to run.
                        String type = mListType.get(0);
                        int mNumber = mListNumber.get(0);
                        mListType.remove(0);
                        mListNumber.remove(0);
                        MothedUtils.writeFile(mContext, "auto detection volume is finsh,error number:" + error + "next type:" + type + "," + "number:" + mNumber);
                        switch (type) {
                            case "wifi":
                                MothedUtils.jumpDataActivity(mContext, WifiPressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            case "brightness":
                                MothedUtils.jumpDataActivity(mContext, BrightnessPressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            case "video":
                                MothedUtils.jumpDataActivity(mContext, VideoPressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            case "reboot":
                                MothedUtils.jumpDataActivity(mContext, RebootPressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            case "volume":
                                // A queued "volume" entry relaunches this screen with the rest of
                                // the queue.
                                MothedUtils.jumpDataActivity(mContext, VolumePressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            case "camera":
                                MothedUtils.jumpDataActivity(mContext, CameraPressureActivity.class, mNumber, mListType, mListNumber);
                                break;
                            default:
                                break;
                        }
                        // Called whenever the queues were not empty, including for an unknown type
                        // that launches nothing.
                        finish();
                    }
                }
                return;
            }
        }

        // With a stream maximum of 15, one sweep takes 32 ticks: 15 steps up, one turnaround tick
        // at 15 with no change, 15 steps down, one turnaround tick at 0. Because the turnaround
        // tick holds the volume, an initial value of 0 or the maximum is matched on two ticks in a
        // row and counts a cycle at once.
        if (isAddVolumeVlaue) {
            // The ceiling is the stream maximum, so the sweep always comes back to the initial
            // volume.
            if (currentDeviceVolume >= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                // Reaching the top only flips direction on this tick. The volume is held, which is
                // the turnaround tick.
                isAddVolumeVlaue = false;
            } else {
                currentDeviceVolume += 1;
            }
        } else {
            if (currentDeviceVolume <= 0) {
                isAddVolumeVlaue = true;
            } else {
                currentDeviceVolume -= 1;
            }
        }
        volumeSeekbar.setProgress(currentDeviceVolume);
        volumeValue.setText(String.format("%s", currentDeviceVolume));
        // Flags of 0 change the music stream without showing the system volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentDeviceVolume, 0);
    }

    //显示软键盘,并获取焦点
    private void showSoftInput(final View v) {
        //获取焦点
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        //弹窗
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        // A second request 200 ms later repeats the first one with no flags.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(v, 0);
            }
        }, 200);
    }

    //隐藏软键盘，并失去焦点
    private void hideSoftInputFromWindow(final View v) {
        v.clearFocus();
        // The keyboard is hidden 200 ms after the field loses focus, using the window token the
        // view has at that time.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }, 200);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        KLog.d("stcLog");
        // Registered only on the count field: gaining focus opens the keyboard and losing it
        // closes it.
        if (hasFocus) {
            showSoftInput(v);
        } else {
            hideSoftInputFromWindow(v);
        }
    }
}
