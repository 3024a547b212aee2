/*
 * Hub screen for the device pressure tests: each test button opens one test activity for a manual
 * run, and the Auto button opens a dialog where the operator ticks tests and types counts.
 * Pressing Start fills two parallel queues, mListType and mListNumber, in a fixed order and logs
 * them through MothedUtils.writeFile. It then pops the first entry and hands its count and the
 * remaining queues to MothedUtils.jumpDataActivity for the matching activity. The dialog's views
 * are bound only after the first Auto click, so the field, start and close handlers depend on
 * getDialogViewAndOpen having run first.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.socks.library.KLog;

import java.util.ArrayList;

public class PressureActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnFocusChangeListener {

    private Context mContext;
    private AlertDialog mAlertDialog;
    private CheckBox cameraCheckbox;
    private CheckBox wifiCheckbox;
    private CheckBox brightnessCheckbox;
    private CheckBox videoCheckbox;
    private CheckBox volumeCheckbox;
    private CheckBox rebootCheckbox;
    private EditText cameraEdit;
    private EditText wifiEdit;
    private EditText brightnessEdit;
    private EditText videoEdit;
    private EditText volumeEdit;
    private EditText rebootEdit;
    /**
     * Test names queued for auto detection; the entry at index i pairs with the count in
     * mListNumber at index i, so the two lists must always be added to, removed from and cleared
     * together.
     */
    private ArrayList<String> mListType = new ArrayList<>();
    private ArrayList<Integer> mListNumber = new ArrayList<>();
    /**
     * Set in init and used by both keyboard helpers, so it stays null until onCreate has run.
     */
    private InputMethodManager imm = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pressure_activity);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {

        mContext = this;
        // Opens the "pressuretest" preferences file, which RebootPressureActivity also writes its
        // count into; applying an empty edit here changes no stored value.
        SharedPreferences sharedPreferences = getSharedPreferences("pressuretest", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPreferences.edit();
        mEditor.apply();
        //创建输入法管理器
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Button pressureCamera = findViewById(R.id.camera_pressure);
        Button pressureWifi = findViewById(R.id.wifi_reboot_pressure);
        Button pressureReboot = findViewById(R.id.device_reboot_pressure);
        Button pressureBrightness = findViewById(R.id.background_brightness_pressure);
        Button pressureVolume = findViewById(R.id.volume_pressure);
        Button pressureVideo = findViewById(R.id.video_pressure);
        Button autoTest = findViewById(R.id.auto_test);
        Button btExit = findViewById(R.id.exit);

        btExit.setOnClickListener(this);
        pressureCamera.setOnClickListener(this);
        pressureWifi.setOnClickListener(this);
        pressureReboot.setOnClickListener(this);
        pressureBrightness.setOnClickListener(this);
        pressureVolume.setOnClickListener(this);
        pressureVideo.setOnClickListener(this);
        autoTest.setOnClickListener(this);
        MothedUtils.writeFile(mContext,"start pressure detection");

    }


    @Override
    public void onClick(View v) {
        // One listener serves the main buttons bound in init and the dialog's fields and buttons
        // bound in getDialogViewAndOpen, dispatched by view id.
        switch (v.getId()) {
            case R.id.camera_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what camera");
                startActivity(new Intent(mContext, CameraPressureActivity.class));
                break;
            case R.id.wifi_reboot_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what wifi");
                startActivity(new Intent(mContext, WifiPressureActivity.class));
                break;
            case R.id.device_reboot_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what reboot");
                startActivity(new Intent(mContext, RebootPressureActivity.class));
                break;
            case R.id.background_brightness_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what brightness");
                startActivity(new Intent(mContext, BrightnessPressureActivity.class));
                break;
            case R.id.volume_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what volume");
                startActivity(new Intent(mContext, VolumePressureActivity.class));
                break;
            case R.id.video_pressure:
                MothedUtils.writeFile(mContext,"current detection is manual what video");
                startActivity(new Intent(mContext, VideoPressureActivity.class));
                break;
            case R.id.exit:
                finish();
                break;
            case R.id.close:
                closeDialog();
                break;
            case R.id.auto_test:
                getDialogViewAndOpen();
                break;
            // Clicking a field that already has focus fires no focus change, so the click path
            // opens the keyboard itself.
            case R.id.camera_edit:
                showSoftInput(cameraEdit);
                break;
            case R.id.wifi_edit:
                showSoftInput(wifiEdit);
                break;
            case R.id.brightness_edit:
                showSoftInput(brightnessEdit);
                break;
            case R.id.video_edit:
                showSoftInput(videoEdit);
                break;
            case R.id.volume_edit:
                showSoftInput(volumeEdit);
                break;
            case R.id.reboot_edit:
                showSoftInput(rebootEdit);
                break;
            case R.id.start:
                Log.d("stcLog", "85");
                autoDetection();
                break;
            default:
        }
    }

    /**
     * 打开自动检测的选择对话框
     */
    private void getDialogViewAndOpen() {
        // The dialog and its views are built once and kept in fields; later Auto clicks only show
        // the same dialog again.
        if (mAlertDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View viewInflate = inflater.inflate(R.layout.select_number_dialog, null, false);
            cameraCheckbox = viewInflate.findViewById(R.id.camera_checkbox);
            wifiCheckbox = viewInflate.findViewById(R.id.wifi_checkbox);
            brightnessCheckbox = viewInflate.findViewById(R.id.brightness_checkbox);
            videoCheckbox = viewInflate.findViewById(R.id.video_checkbox);
            volumeCheckbox = viewInflate.findViewById(R.id.volume_checkbox);
            rebootCheckbox = viewInflate.findViewById(R.id.reboot_checkbox);


            cameraEdit = viewInflate.findViewById(R.id.camera_edit);
            cameraEdit.setOnFocusChangeListener(this);
            cameraEdit.setOnClickListener(this);
            wifiEdit = viewInflate.findViewById(R.id.wifi_edit);
            wifiEdit.setOnFocusChangeListener(this);
            wifiEdit.setOnClickListener(this);
            brightnessEdit = viewInflate.findViewById(R.id.brightness_edit);
            brightnessEdit.setOnFocusChangeListener(this);
            brightnessEdit.setOnClickListener(this);
            videoEdit = viewInflate.findViewById(R.id.video_edit);
            videoEdit.setOnFocusChangeListener(this);
            videoEdit.setOnClickListener(this);
            volumeEdit = viewInflate.findViewById(R.id.volume_edit);
            volumeEdit.setOnFocusChangeListener(this);
            volumeEdit.setOnClickListener(this);
            rebootEdit = viewInflate.findViewById(R.id.reboot_edit);
            rebootEdit.setOnFocusChangeListener(this);
            rebootEdit.setOnClickListener(this);

            Button btStart = viewInflate.findViewById(R.id.start);
            Button btClose = viewInflate.findViewById(R.id.close);
            btStart.setOnClickListener(this);
            btClose.setOnClickListener(this);


            // Not cancelable, so back presses and outside taps do not dismiss it; the Close button
            // leaves through closeDialog.
            mAlertDialog = new AlertDialog.Builder(mContext).create();
            mAlertDialog.setCancelable(false);
            mAlertDialog.setView(viewInflate);
            mAlertDialog.show();
            Window window = mAlertDialog.getWindow();
            if (window == null) {
                return;
            }
            // An empty BitmapDrawable replaces the dialog window's default background; this step
            // runs only after show and only when the window exists.
            window.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mAlertDialog.show();
        }
    }

    /**
     * 将选择的数据加入到自动检测的ArrayList中
     *
     * @param checkBox 勾选状态
     * @param editText 内容
     * @param type     类型
     */
    private void addAutoData(CheckBox checkBox, EditText editText, String type) {
        // Unchecked items add nothing. A checked item always adds its type and a count: the parsed
        // number, or 0 when the field is blank (focus moves to it, but the item is still queued)
        // or not a valid integer, e.g. a ticked box with "abc" queues the count 0.
        if (checkBox.isChecked()) {
            KLog.d("stcLog");
            boolean isEmpty = TextUtils.isEmpty(editText.getText().toString().trim());
            int number = 0;
            if (isEmpty) {
                editText.requestFocus();
            } else {
                try {
                    number = Integer.parseInt(editText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    KLog.d("stcLog", e);
                }
            }
            mListType.add(type);
            mListNumber.add(number);
        }
    }


    private void autoDetection() {
        // Cleared first so that repeated Start presses rebuild the queues from the current dialog
        // state instead of appending to them.
        mListType.clear();
        mListNumber.clear();
        // The order of these calls fixes the queue order, so reboot is always queued after every
        // other checked test. Example: camera ticked with 5 and reboot ticked and blank give
        // [camera, reboot] and [5, 0].
        addAutoData(cameraCheckbox, cameraEdit, "camera");
        addAutoData(wifiCheckbox, wifiEdit, "wifi");
        addAutoData(brightnessCheckbox, brightnessEdit, "brightness");
        addAutoData(videoCheckbox, videoEdit, "video");
        addAutoData(volumeCheckbox, volumeEdit, "volume");
        addAutoData(rebootCheckbox, rebootEdit, "reboot");
        MothedUtils.writeFile(mContext,"start auto detection,detection item is :");
        // Logs each queued name with its count appended directly, e.g. "camera5".
        for (int i=0;i<mListType.size();i++){
            MothedUtils.writeFile(mContext,mListType.get(i)+String.valueOf(mListNumber.get(i)));
        }
        //先判断两个对象是否为空
        if (mListNumber.isEmpty() || mListType.isEmpty()) {
            return;
        }
        // Takes the head of both queues and removes it, so only the later tests are passed on:
        // with [camera, reboot] and [5, 0], the camera activity starts with 5 and receives
        // [reboot] and [0].
        int number = mListNumber.get(0);
        String type = mListType.get(0);
        mListType.remove(0);
        mListNumber.remove(0);
        // The strings must match those passed to addAutoData; a type with no case here is dropped
        // without starting anything.
        switch (type) {
            case "camera":
                MothedUtils.jumpDataActivity(mContext, CameraPressureActivity.class, number, mListType, mListNumber);
                break;
            case "wifi":
                MothedUtils.jumpDataActivity(mContext, WifiPressureActivity.class, number, mListType, mListNumber);
                break;
            case "reboot":
                MothedUtils.jumpDataActivity(mContext, RebootPressureActivity.class, number, mListType, mListNumber);
                break;
            case "volume":
                MothedUtils.jumpDataActivity(mContext, VolumePressureActivity.class, number, mListType, mListNumber);
                break;
            case "brightness":
                MothedUtils.jumpDataActivity(mContext, BrightnessPressureActivity.class, number, mListType, mListNumber);
                break;
            case "video":
                MothedUtils.jumpDataActivity(mContext, VideoPressureActivity.class, number, mListType, mListNumber);
                break;
            default:
        }
    }


    /**
     * 关闭dialog对话框
     */
    private void closeDialog() {
        if (mListNumber != null || mListType != null) {
            // Drops any queue left over from an earlier Start.
            mListType.clear();
            mListNumber.clear();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog.cancel();
        }
        // Only the checkboxes are reset; typed counts stay in the fields of the reused dialog for
        // its next opening.
        cameraCheckbox.setChecked(false);
        wifiCheckbox.setChecked(false);
        brightnessCheckbox.setChecked(false);
        videoCheckbox.setChecked(false);
        volumeCheckbox.setChecked(false);
        rebootCheckbox.setChecked(false);

    }


    /**
     * 当edittext获取焦点时，显示软键盘
     *
     * @param view 视图
     * @param hasFocus 状态焦点
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            showSoftInput(view);
        } else {
            //按键焦点回收时，隐藏软键盘
            hideSoftInputFromWindow(view);
        }
    }

    /**
     * 显示虚拟键盘
     *
     * @param v 输入控件
     */
    private void showSoftInput(final View v) {
        // Makes the view focusable and focuses it before asking for the keyboard, since
        // InputMethodManager shows it for the view holding input focus; the request is repeated
        // 200 ms later on the view's queue in case the first comes before the focus change has
        // taken effect.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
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
     * 隐藏软键盘
     *
     * @param ev 输入控件
     */
    private void hideSoftInputFromWindow(final View ev) {
        // Focus is dropped at once, but the keyboard is hidden 200 ms later using the window token
        // of the view that lost focus.
        ev.clearFocus();
        ev.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
            }
        }, 200);

    }
}
