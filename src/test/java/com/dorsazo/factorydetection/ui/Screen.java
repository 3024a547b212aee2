/*
 * Static helpers that the UI tests share. They compare a row's text colour with a state colour,
 * read a view's trimmed text, and draw a view onto a fresh canvas whose shadow records the draw
 * calls.
 */
package com.dorsazo.factorydetection.ui;

import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.factorydetection.custom.ConstomTextView;

import org.robolectric.shadows.ShadowCanvas;

import static org.robolectric.Shadows.shadowOf;

/** Test support: what a row or text view shows, and what a view draws. */
public final class Screen {
    private Screen() {
    }

    /** True when the row shows the state of that colour. */
    static boolean shows(ConstomTextView row, int stateColor) {
        // Passing a null theme resolves the plain colour resource, so this is an exact ARGB
        // comparison with the current text colour.
        return row.getCurrentTextColor() == row.getResources().getColor(stateColor, null);
    }

    static String text(TextView view) {
        // Trimmed so that surrounding whitespace in a label does not break equality with getString
        // results.
        return view.getText().toString().trim();
    }

    public static ShadowCanvas draw(View view) {
        // A canvas without a bitmap; its Robolectric shadow records the draw calls for inspection.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas);
    }
}
