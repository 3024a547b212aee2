/*
 * Draws on a bitmap through a Canvas, reads and writes single pixels with index syntax, and scales
 * into a new bitmap.
 */
package ashy.earl.ktx.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.ColorInt

inline fun Bitmap.applyCanvas(block: Canvas.() -> Unit): Bitmap {
    // The result of block is dropped, and the receiver, now drawn on, is returned.
    return block.invoke(Canvas(this)).let { this }
}

operator fun Bitmap.get(x: Int, y: Int): Int = getPixel(x, y)

operator fun Bitmap.set(x: Int, y: Int, @ColorInt color: Int) = setPixel(x, y, color)

fun Bitmap.scale(width: Int, height: Int, filter: Boolean = true): Bitmap {
    return Bitmap.createScaledBitmap(this, width, height, filter)
}
