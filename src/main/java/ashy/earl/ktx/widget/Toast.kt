package ashy.earl.ktx.widget

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows a new toast at the given [duration] containing the given [text].
 */
inline fun Context.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast{
  val toast = Toast.makeText(this, text, duration)
  toast.show()
  // The toast is returned so callers can cancel it while it is showing.
  return toast
}

/**
 * Shows a new toast at the given [duration] containing the text
 * that the given [resId] resource refers to.
 */
inline fun Context.toast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT): Toast {
  // resId must name a string resource, or makeText throws Resources.NotFoundException.
  val toast = Toast.makeText(this, resId, duration)
  toast.show()
  return toast
}
