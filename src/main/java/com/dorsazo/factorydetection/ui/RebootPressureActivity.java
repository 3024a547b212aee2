/*
 * Runs the device reboot pressure test, either from a typed count (manual mode) or from a count
 * passed in intent extras (auto mode). init reads the "isauto" extra: auto mode hides the count
 * field, stores the count under "reboot" in the "pressuretest" preferences and reboots at once.
 * Manual mode waits for the start button, which stores the count the same way and reboots only
 * when it is positive. Focus and click callbacks on the count field show or hide the soft
 * keyboard, and the exit button logs, resets the field and label, then finishes.
 */
package com.dorsazo.factorydetection.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ashy.earl.magicshell.clientapi.PowerManagerModule;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.util.MothedUtils;
import com.socks.library.KLog;

import java.util.ArrayList;

public class RebootPressureActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnFocusChangeListener {

    private EditText rebootNumber;
    private Button rebootLimitNumberDetection;
    /**
     * Number of reboots requested; set from the intent in auto mode or from the field on start,
     * and saved to preferences before each reboot call.
     */
    private int rebootOpenNumber;
    private Context mContext;
    private SharedPreferences.Editor mEditor;
    private InputMethodManager imm = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reboot_pressure);
        init();
    }

    private void init() {
        mContext = this;
        SharedPreferences sharedPreferences = getSharedPreferences("pressuretest", MODE_PRIVATE);
        // Kept as a field so that init and onClick both write the count through this editor.
        mEditor = sharedPreferences.edit();
        mEditor.apply();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rebootNumber = findViewById(R.id.reboot_number);
        rebootNumber.setOnClickListener(this);
        rebootNumber.setOnFocusChangeListener(this);
        rebootLimitNumberDetection = findViewById(R.id.reboot_number_detection);
        rebootLimitNumberDetection.setOnClickListener(this);
        Button rebootCloseAndExit = findViewById(R.id.reboot_close_and_exit);//关闭退出
        rebootCloseAndExit.setOnClickListener(this);
        Intent intent = getIntent();
        boolean isAuto = intent.getBooleanExtra("isauto", false);
        //处于自动检测下，直接检测，进入手动检测，需要点击按钮启动
        if (isAuto) {
            rebootNumber.setVisibility(View.GONE);
            ArrayList<String> stringArrayList = intent.getStringArrayListExtra("listtype");
            ArrayList<Integer> integerArrayList = intent.getIntegerArrayListExtra("listnumber");
            // A missing extra gives 50, and a zero count, which PressureActivity queues for a
            // ticked but blank or invalid field, becomes 10; e.g. 0 gives 10, missing gives 50, 7
            // gives 7.
            int number = intent.getIntExtra("number", 50);
            if (number == 0) {
                rebootOpenNumber = 10;
            } else {
                rebootOpenNumber = intent.getIntExtra("number", 50);
            }
            MothedUtils.writeFile(mContext, "reboot detection is auto,number:" + rebootOpenNumber);
            rebootNumber.setText(String.valueOf(rebootOpenNumber));
            rebootLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), rebootOpenNumber));
            mEditor.putInt("reboot", rebootOpenNumber);
            // Written at once, as the reboot follows.
            mEditor.commit();
            reboot();
        } else {
            rebootNumber.setVisibility(View.VISIBLE);
            MothedUtils.writeFile(mContext, "reboot detection is manual");

        }
        // Puts initial focus on the exit button so the number field does not start focused and
        // open the keyboard through onFocusChange.
        rebootCloseAndExit.requestFocus();
    }


    /**
     * 按键点击事件的监听
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reboot_close_and_exit:
                MothedUtils.writeFile(mContext, "close reboot");
                rebootNumber.setText("");
                rebootLimitNumberDetection.setText(getString(R.string.detection_nember_10));
                finish();
                break;
            case R.id.reboot_number:
                showSoftInput(rebootNumber);
                break;
            case R.id.reboot_number_detection:
                // A blank field falls back to 10, matching the auto-mode rule for zero; other text
                // is parsed as the count. Example: "3" stores 3 and reboots, while "0" stores 0
                // and skips the reboot.
                String rebootNumberString = rebootNumber.getText().toString().trim();
                if (rebootNumberString.equals("")) {
                    rebootOpenNumber = 10;
                } else {
                    rebootOpenNumber = Integer.parseInt(rebootNumberString);
                }
                rebootLimitNumberDetection.setText(String.format(getString(R.string.format_detection_number), rebootOpenNumber));
                mEditor.putInt("reboot", rebootOpenNumber);
                // commit writes synchronously, so the stored count is saved before reboot is
                // called below.
                mEditor.commit();
                MothedUtils.writeFile(mContext, "start limit reboot detection,number:" + rebootOpenNumber);
                if (rebootOpenNumber > 0) {
                    reboot();
                }
                break;
            default:
        }
    }

    /**
     * 获取edit焦点的监听
     *
     * @param v         view
     * @param hasFocus  焦点状态
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        KLog.d("stcLog");

        if (hasFocus) {
            showSoftInput(v);
        } else {
            //按键焦点回收时，隐藏软键盘
            hideSoftInputFromWindow(v);
        }
    }

    /**
     * 显示虚拟键盘
     *
     * @param v 输入控件
     */
    private void showSoftInput(final View v) {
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
        ev.clearFocus();
        ev.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
            }
        }, 200);

    }

    /**
     * 重启命令
     */
    private void reboot() {
        // Asks the shared PowerManagerModule instance to restart the device; both callers commit
        // the count to preferences before reaching this.
        PowerManagerModule.get().reboot(false, null, false);
    }

}
