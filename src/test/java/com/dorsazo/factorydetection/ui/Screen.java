package com.dorsazo.factorydetection.ui;

import android.widget.TextView;

import com.dorsazo.factorydetection.custom.ConstomTextView;

/** Test support: what a row or text view shows. */
final class Screen {
    private Screen() {
    }

    /** True when the row shows the state of that colour. */
    static boolean shows(ConstomTextView row, int stateColor) {
        return row.getCurrentTextColor() == row.getResources().getColor(stateColor, null);
    }

    static String text(TextView view) {
        return view.getText().toString().trim();
    }
}
