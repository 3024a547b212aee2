package ashy.earl.ktx.content

import android.content.Context
import androidx.annotation.RequiresApi

@RequiresApi(23)
private inline fun <reified T : Any> Context.systemService(): T {
    // Looking up a system service by class is available only from API 23.
    return getSystemService(T::class.java)!!
}
