/*
 * Wires the pass and fail buttons of an item-test activity. It looks the buttons up in the
 * activity's current content view, so it must be called after setContentView with a layout that
 * contains btn_pass and btn_fail; otherwise findViewById returns null and this throws.
 */
package com.dorsazo.factorydetection.util;

import android.app.Activity;
import android.view.View;

import com.dorsazo.factorydetection.R;

/**
 * The pass and fail buttons of an item test (layout control_buttons). Each gives the verdict to
 * the caller (DeviceTest): RESULT_OK for pass, RESULT_FIRST_USER for fail, then closes the item.
 */
public class ControlButtonUtil {

    public static void initControlButtonView(final Activity activity) {
        activity.findViewById(R.id.btn_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish(), or the caller receives RESULT_CANCELED.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
        activity.findViewById(R.id.btn_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(Activity.RESULT_FIRST_USER);
                activity.finish();
            }
        });
    }
}
