/*
 * Holds the process-wide application context and a set of named message loops, each built lazily
 * on first read. appOnCreate must run before anything that reads the context (appContext, isDebug,
 * pkg, addDebugChangeListener), because the lateinit context field throws until it is set. Debug
 * listeners are notified through a broadcast receiver that is registered when the first listener
 * is added.
 */
package ashy.earl.common.app

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper

import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util

@SuppressLint("StaticFieldLeak")
object App {
    @JvmStatic
    val appContext get() = appCxt
    @JvmStatic
    val mainLoop by lazy { MessageLoop.fromLooper(Looper.getMainLooper())!! }
    @JvmStatic
    val fileLoop by lazy { MessageLoop.prepare("file") }
    @JvmStatic
    val apiLoop by lazy { MessageLoop.prepare("api") }
    @JvmStatic
    val dbLoop by lazy { MessageLoop.prepare("db") }
    @JvmStatic
    val bgLoop by lazy { MessageLoop.prepare("bg") }

    @JvmStatic
    fun appOnCreate(ctx: Context) {
        appCxt = ctx
    }

    //region Debug Changed
    // Whether the application was built debuggable.
    @JvmStatic
    val isDebug: Boolean by lazy { (appCxt.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }
    private val mDebugListeners = ModifyList<DebugChangeListener>()

    fun addDebugChangeListener(l: DebugChangeListener) {
        Util.throwIfNotMainThread()
        mDebugListeners.add(l)
        // The size only reaches 1 when the first listener is added, so the receiver for this
        // broadcast action is registered then, and later listeners reuse it.
        if (mDebugListeners.size == 1) {
            appCxt.registerReceiver(mDebugReceiver, IntentFilter("ashy.earl.log"))
        }
    }

    // Notifies every registered listener when the debug broadcast arrives.
    private val mDebugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            for (l in mDebugListeners) l.onDebugChanged()
        }
    }

    @JvmStatic
    val pkg: String by lazy { appCxt.packageName }
    //endregion

    interface DebugChangeListener {
        fun onDebugChanged()
    }

    private lateinit var appCxt: Context

    const val NET = "network"
    const val BASE = "base"
}
