/*
 * Fetches a system service by its reified class; a null lookup throws NullPointerException.
 */
package ashy.earl.ktx.content

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
private inline fun <reified T : Any> Context.systemService(): T {
    return getSystemService(T::class.java)!!
}
