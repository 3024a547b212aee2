/*
 * A TextView that, in each constructor, switches to the bold typeface held in
 * MemoryApplcation.sMIUIBoldTextType when that static is set, and otherwise keeps its current
 * typeface.
 */
package com.example.memory.constom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.memory.MemoryApplcation;

public class DincondFontTextView extends AppCompatTextView {

    public DincondFontTextView(Context context) {
        super(context);
        setTypeface();
    }

    public DincondFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface();
    }

    public DincondFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface();
    }

    private void setTypeface() {
        //非miui 使用正常字体
        if (MemoryApplcation.sMIUIBoldTextType == null) {
            // Reapplying the current typeface leaves in place whatever the XML attributes or style
            // already set.
            setTypeface(this.getTypeface());
        } else {
            setTypeface(MemoryApplcation.sMIUIBoldTextType);
        }
    }
}
