/*
 * Runs action on a fresh editor, then saves asynchronously via apply, or synchronously via commit
 * when commit is true.
 */
package ashy.earl.ktx.content

import android.annotation.SuppressLint
import android.content.SharedPreferences

@SuppressLint("ApplySharedPref")
fun SharedPreferences.edit(
    commit: Boolean = false,
    action: SharedPreferences.Editor.() -> Unit
) {
    val editor = edit().apply(action)
    if (commit) editor.commit() else editor.apply()
}
