package ashy.earl.ktx.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View

/**
 * Renders this view to a [Bitmap].
 *
 * @param config the [Bitmap.Config] of the target bitmap.
 * @return the rendered bitmap
 * @throws IllegalStateException if the view hasn't been laid out.
 */
fun View.toBitmap(config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap {
  // isLaidOut exists only from KITKAT; older releases treat a non-zero width and height as laid
  // out.
  val laidOut = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    isLaidOut
  } else {
    width > 0 && height > 0
  }
  if (!laidOut) {
    throw IllegalStateException("View needs to be laid out before calling toBitmap()")
  }
  // The bitmap takes the view's current size, and draw() renders the view into it.
  val bitmap = Bitmap.createBitmap(width, height, config)
  draw(Canvas(bitmap))
  return bitmap
}

/**
 * Receive callback when this view is clicked.
 */
inline fun View.onClick(crossinline action: (View) -> Unit) {
  setOnClickListener { view ->
    action(view)
  }
}
