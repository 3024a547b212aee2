/*
 * Runs a camera stress test that alternately starts and stops the back camera's preview on a
 * SurfaceView, one step per timer tick with period 3000. Surface creation opens a back-facing
 * camera and attaches the preview. CameraDetectionTime posts each tick to controlCamera, which
 * toggles the preview and, in limit mode, counts one use per opening until openCameraNumber
 * reaches 0. Open and preview failures are tallied in error and logged at the end; in auto mode
 * the page then starts the next queued test with the remaining lists.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.dorsazo.factorydetection.util.TimeAndThreadUtil;
import com.socks.library.KLog;

import java.util.ArrayList;

public class CameraPressureActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, View.OnFocusChangeListener {
    /**
     * Null whenever no camera is held; releaseCamera sets it back to null.
     */
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private TimeAndThreadUtil mTimeAndThreadUtil;
    private final CameraDetectionTime mDetectionTime = new CameraDetectionTime();
    /**
     * Failures counted in initCamera; reset by every click and in onDestroy, and reported when a
     * limit run finishes.
     */
    private int error = 0;
    /**
     * True means the preview is open, so the next tick closes it.
     */
    private boolean isOpenCamera = false;
    /**
     * Openings left in limit mode, 50 by default; it is post-decremented on each opening.
     */
    private int openCameraNumber = 50;
    private String detectionCameraType = "limit";
    private Button limitDetection;
    private EditText inputNumber;
    /**
     * Queued test types for auto mode, consumed from index 0 together with mListNumber.
     */
    private ArrayList<String> mListType;
    private ArrayList<Integer> mListNumber;
    private boolean isAuto;
    private Context mContext;
    private InputMethodManager imm = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_pressure);
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released here as well as in surfaceDestroyed; the null check makes the
        // second call do nothing.
        releaseCamera();
        error = 0;
        if (null != mTimeAndThreadUtil) {//关闭定时器
            mTimeAndThreadUtil.stopTime(mDetectionTime);
        }

    }

    private void init() {
        mContext = this;
        mTimeAndThreadUtil = TimeAndThreadUtil.getInstance();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        limitDetection = findViewById(R.id.camera_number_detection);
        limitDetection.setOnClickListener(this);
        Button infiniteDetection = findViewById(R.id.camera_infinite_number_detection);
        infiniteDetection.setOnClickListener(this);
        Button exit = findViewById(R.id.close_and_exit);
        exit.setOnClickListener(this);
        inputNumber = findViewById(R.id.camera_number);
        inputNumber.setOnClickListener(this);
        inputNumber.setOnFocusChangeListener(this);
        mSurfaceView = findViewById(R.id.surfaceview);
        // The surface lifecycle drives the camera: creation opens it and destruction releases it.
        mSurfaceView.getHolder().addCallback(this);
        mTimeAndThreadUtil.setDealImpl(mDetectionTime, null);

        //判断是否是自动模式，如果是则设置视图可操作性
        Intent intent = getIntent();
        isAuto = intent.getBooleanExtra("isauto", false);
        if (isAuto) {
            inputNumber.setVisibility(View.GONE);
            mListType = intent.getStringArrayListExtra("listtype");
            mListNumber = intent.getIntegerArrayListExtra("listnumber");
            // A missing extra and an explicit 0 both give 50.
            if (0 == intent.getIntExtra("number", 50)) {//次数为0时使用默认值50
                openCameraNumber = 50;
            } else {
                openCameraNumber = intent.getIntExtra("number", 50);
            }
            MothedUtils.writeFile(mContext, "camera pressure is auto,number:" + openCameraNumber);
            detectionCameraType = "limit";
            inputNumber.setText(String.valueOf(openCameraNumber));
            limitDetection.setText(String.format(getString(R.string.format_detection_number), openCameraNumber));
            // Auto mode starts a limit run at once.
            mTimeAndThreadUtil.statrTime(3000);
        } else {
            inputNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext, "camera pressure is manual");
        }

        // Keeps focus off inputNumber, whose focus listener would open the soft keyboard.
        exit.requestFocus();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        KLog.d("stcLog", "surfaceCreated");
        // Runs on every surface creation, so a recreated surface gets a freshly opened camera.
        initCamera(holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        KLog.d("stcLog", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        KLog.d("stcLog", "surfaceDestroyed");
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, so any button pauses the test, leaves auto mode and clears the
        // failure tally.
        mTimeAndThreadUtil.stopTime();  //点击事件先停止定时器
        isAuto = false;
        error = 0;

        switch (v.getId()) {
            case R.id.camera_number_detection:  //按次数测试摄像头
                detectionCameraType = "limit";
                String s = inputNumber.getText().toString().trim();
                // An empty field means 50; text that is not an integer makes Integer.parseInt
                // throw NumberFormatException.
                if (TextUtils.isEmpty(s)) {
                    openCameraNumber = 50;
                } else {
                    openCameraNumber = Integer.parseInt(inputNumber.getText().toString().trim());
                }
                limitDetection.setText(String.format(getString(R.string.format_detection_number), openCameraNumber));
                MothedUtils.writeFile(mContext, "limit detection camera, number:" + openCameraNumber);
                // A count of 0 or less leaves the timer stopped.
                if (openCameraNumber > 0) {
                    mTimeAndThreadUtil.statrTime(3000);
                }
                break;
            case R.id.camera_infinite_number_detection://无限次测试摄像头
                MothedUtils.writeFile(mContext, "infinite detection camera");
                detectionCameraType = "infinite";
                mTimeAndThreadUtil.statrTime(3000);
                break;
                
            case R.id.close_and_exit://退出并关闭摄像头
                MothedUtils.writeFile(mContext, "close detection camera and release");
                mTimeAndThreadUtil.stopTime();
                // The camera is released and the fields are reset before the page closes.
                releaseCamera();
                inputNumber.setText("");
                isOpenCamera = false;
                openCameraNumber = 50;
                limitDetection.setText(getString(R.string.detection_nember_50));
                finish();
                break;
            case R.id.camera_number:
                showSoftInput(inputNumber);
                break;
        }
    }


    /**
     * Init camera.
     */
    private void initCamera(SurfaceHolder holder) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Every back-facing camera found is opened in turn, the one before released first, and the
        // last one keeps the preview. A failure to open one is counted in error.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    releaseCamera();
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    error++;
                    MothedUtils.writeFile(mContext, "camera open error,RuntimeException" + e);
                    e.printStackTrace();
                    KLog.d("stcLog", e);
                }


            }
        }
        // If no back-facing camera was opened, mCamera is null here; the exception from this call
        // is caught below and counted in error, like an open failure.
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            error++;
            MothedUtils.writeFile(mContext, "camera preview error,Exception" + e);
            e.printStackTrace();
        }

    }

    /**
     * With no camera held, only the surface's visibility changes.
     */
    private void openPerview() {
        mSurfaceView.setVisibility(View.VISIBLE);
        if (mCamera != null) {
            mCamera.startPreview();
        }

    }

    /**
     * The surface ends visible after both calls; only the preview stops.
     */
    private void closePerview() {
        if (mCamera != null) {
            mSurfaceView.setVisibility(View.INVISIBLE);
            mSurfaceView.setVisibility(View.VISIBLE);
            mCamera.stopPreview();
        }
    }

    /**
     * Release camera.
     */
    private void releaseCamera() {
        // The null check lets this run more than once; setting mCamera to null lets initCamera
        // open a camera again later.
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Timer callback; it posts controlCamera to the UI thread because it touches views and the
     * camera.
     */
    class CameraDetectionTime implements TimeAndThreadUtil.TimeDealDetectionImpl {

        @Override
        public void dealDetection() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlCamera();
                }
            });

        }
    }

    /**
     * Control camera.
     */
    private void controlCamera() {
        // Ticks alternate between opening and closing. Example with openCameraNumber 2: the open
        // ticks show 2, then 1, and the third open tick finds 0 and ends the run, leaving that
        // last preview running.
        if (isOpenCamera) {
            closePerview();

        } else {
            openPerview();
            if (detectionCameraType.equals("limit")) {
                // The check follows openPerview, so the finishing tick has already started the
                // preview.
                if (openCameraNumber == 0) {
                    MothedUtils.writeFile(mContext, "camera detection finish,failed number:" + error);
                    mTimeAndThreadUtil.stopTime();
                    limitDetection.setText(getString(R.string.detection_finish));
                    if (isAuto) {
                        // The heads of both lists are the next test; the shortened lists go with
                        // it.
                        if (!mListNumber.isEmpty() && !mListType.isEmpty()) {
                            String type = mListType.get(0);
                            int number = mListNumber.get(0);
                            mListType.remove(0);
                            mListNumber.remove(0);

                            MothedUtils.writeFile(mContext, "camera detection finish,failed number:, " + error + "next type:" + type + ",number:" + number);
                            //根据不同类型跳转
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
                    // Post-decrement, so the label shows the count before this opening is taken
                    // off.
                    limitDetection.setText(String.format(getString(R.string.format_detection_number), openCameraNumber--));
                }
            }
        }
        // Skipped by the finishing return, so the state flips only on ticks that continue the run.
        isOpenCamera = !isOpenCamera;
    }

    /**
     * Makes v focusable and focuses it, then asks for the keyboard at once with SHOW_IMPLICIT and
     * again 200 ms later with no flags.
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
     * Registered on inputNumber only; gaining focus opens the keyboard and losing it hides the
     * keyboard.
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
