/*
 * Menu screen for device tests. The Ethernet and memory items open their test activities for a
 * result, and onActivityResult writes pass or fail into the matching row. The LCD item shows a
 * full-screen pattern view that steps through gray, border and hidden on each tap. The Wi-Fi chart
 * fragment is added only from onPermissionRequestSuccess, so without location access the chart
 * never appears.
 */
package com.dorsazo.factorydetection.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.dorsazo.factorydetection.R;
import com.dorsazo.factorydetection.custom.Constant;
import com.dorsazo.factorydetection.custom.ConstomTextView;
import com.dorsazo.factorydetection.custom.LcdTestView;
import com.dorsazo.factorydetection.util.PermissionsActivity;
import com.example.chartline.MpChartFragment;

/**
 * Item-test menu: opens the Ethernet and memory tests and shows the verdict their control buttons
 * give back, shows the LCD patterns, and hosts the Wi-Fi signal chart once location is granted.
 */
public class DeviceTest extends PermissionsActivity implements View.OnClickListener {
    /**
     * The request codes tell onActivityResult which row a returning verdict belongs to.
     */
    private static final int REQUEST_ETHERNET = 1;
    private static final int REQUEST_MEMORY = 2;
    /**
     * The LCD patterns; lcdPattern holds the one currently showing.
     */
    private static final int LCD_HIDDEN = 0;
    private static final int LCD_GRAY = 1;
    private static final int LCD_BORDER = 2;

    private ConstomTextView ethernetResult, memoryResult;
    private LcdTestView lcdView;
    private int lcdPattern = LCD_HIDDEN;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_test);
        ethernetResult = findViewById(R.id.ethernet_result);
        memoryResult = findViewById(R.id.memory_result);
        lcdView = findViewById(R.id.lcd_view);
        findViewById(R.id.item_ethernet).setOnClickListener(this);
        findViewById(R.id.item_memory).setOnClickListener(this);
        findViewById(R.id.item_lcd).setOnClickListener(this);
        lcdView.setOnClickListener(this);
        requestPermission();
    }

    /**
     * Wi-Fi scan results (the signal chart) need location.
     */
    @Override
    public String[] getPermission() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public void onPermissionRequestSuccess() {
        FragmentManager fm = getSupportFragmentManager();
        // Avoids adding a second chart if the success callback runs again or the fragment was
        // restored with the activity.
        if (fm.findFragmentById(R.id.wifi_chart) == null) {
            fm.beginTransaction().add(R.id.wifi_chart, new MpChartFragment()).commit();
        }
    }

    @Override
    public void onPermissionRequestFail() {
        showMissingPermissionDialog(getString(R.string.location_permission_missing));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_ethernet:
                startActivityForResult(new Intent(this, EthernetTestActivity.class), REQUEST_ETHERNET);
                break;
            case R.id.item_memory:
                startActivityForResult(new Intent(this, MemoryTestActivity.class), REQUEST_MEMORY);
                break;
            case R.id.item_lcd:
                showLcdPattern(LCD_GRAY);
                break;
            case R.id.lcd_view:
                // each tap shows the next pattern, then closes the LCD test
                showLcdPattern(lcdPattern == LCD_GRAY ? LCD_BORDER : LCD_HIDDEN);
                // Trace: the item opens GRAY, a tap on the view gives BORDER, and the next tap
                // gives HIDDEN, which hides the view.
                break;
            default:
                break;
        }
    }

    private void showLcdPattern(int pattern) {
        lcdPattern = pattern;
        // At most one of the two flags is set, and HIDDEN clears both.
        lcdView.grayScale(pattern == LCD_GRAY);
        lcdView.paneBorder(pattern == LCD_BORDER);
        // the setters do not redraw
        lcdView.invalidate();
        // GONE also stops the view from taking taps, so no tap arrives while the pattern is
        // hidden.
        lcdView.setVisibility(pattern == LCD_HIDDEN ? View.GONE : View.VISIBLE);
    }

    /**
     * RESULT_OK is a pass and RESULT_FIRST_USER a fail (ControlButtonUtil); leaving with Back
     * gives no verdict.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code gives null and is ignored.
        ConstomTextView row = requestCode == REQUEST_ETHERNET ? ethernetResult
                : requestCode == REQUEST_MEMORY ? memoryResult : null;
        if (row == null || resultCode == RESULT_CANCELED) {
            return;
        }
        // Every result other than OK and CANCELED counts as a fail, including RESULT_FIRST_USER.
        boolean pass = resultCode == RESULT_OK;
        row.setText(pass ? R.string.test_pass : R.string.test_fail);
        // The text and the status are set together, so the row never shows a pass text with a
        // failed status.
        row.setStatus(pass ? Constant.DETECTION_STATE.SUCCEED : Constant.DETECTION_STATE.FAILED);
    }
}
