/*
 * Shows one detection result as a text colour and remembers whether it passed. setStatus maps each
 * DETECTION_STATE to a colour resource, any other value falling back to waiting, and records
 * success before recolouring. The constructor starts every view in WAITING, so isSuccess is false
 * until SUCCEED is set.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorsazo.factorydetection.R;

/**
 * A test row: its text colour shows the detection state, so callers may change the text freely.
 */
public class ConstomTextView extends TextView {
    /**
     * Read by the serial test thread, written on the UI thread.
     */
    private volatile boolean mSuccess = false;

    public ConstomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStatus(Constant.DETECTION_STATE.WAITING);
    }

    public void setStatus(Constant.DETECTION_STATE state) {
        // Only SUCCEED counts; setting TESTING or FAILED afterwards clears an earlier success.
        mSuccess = state == Constant.DETECTION_STATE.SUCCEED;
        int color;
        switch (state) {
            case TESTING:
                color = R.color.state_testing;
                break;
            case FAILED:
                color = R.color.state_failed;
                break;
            case SUCCEED:
                color = R.color.state_succeed;
                break;
            case WAITING:
            default:
                color = R.color.state_waiting;
                break;
        }
        setTextColor(getResources().getColor(color));
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
