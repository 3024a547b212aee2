/*
 * Launches an Activity type named by a reified parameter through an explicit Intent from any
 * Context, and hides an activity's status and navigation bars.
 */
package ashy.earl.ktx.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View

private inline fun <reified T : Activity> Context.startNewTask() {
    startActivity(Intent(this, T::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    })
}

private inline fun <reified T : Activity> Context.start(action: Intent.() -> Unit = {}) {
    startActivity(Intent(this, T::class.java).apply(action))
}

fun Activity.fullscreen() {
    // Below API 19 the window is left unchanged, since the immersive sticky flag needs KitKat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
