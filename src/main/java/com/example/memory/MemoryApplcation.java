/*
 * Only a static field, so whatever value is assigned is seen process-wide by every later reader.
 */
package com.example.memory;

import android.graphics.Typeface;

/**
 * Holds the app-wide bold typeface of DincondFontTextView. None is set here, so it stays null and
 * the views keep their normal typeface.
 */
public class MemoryApplcation {
    public static Typeface sMIUIBoldTextType;
}
