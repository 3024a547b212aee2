/*
 * Converts dp and sp values to pixels, using the display density and the font-scaled density.
 */
package com.example.memory.utli;

import android.content.res.Resources;

public final class Utils {
    private Utils() {
    }

    //dp2px
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 lets a later truncation to int round to the nearest pixel: 10 dp at density
        // 1.5 gives 15.5, which truncates to 15. sp2px does not add it.
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

}
