/*
 * VideoView whose measuring ignores the video's own size and fills the space its parent offers.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //修改成宽高全屏,系统默认宽、高没全屏。
        int width = getDefaultSize(0, widthMeasureSpec);
        // With a minimum of 0, getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0
        // for UNSPECIFIED.
        int height = getDefaultSize(0, heightMeasureSpec);

        //设置全屏
        setMeasuredDimension(width, height);
    }
}
