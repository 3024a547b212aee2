/*
 * Runs an action on each callback in a RemoteCallbackList, passing its registration cookie in the
 * second form. Each pass sits between beginBroadcast and finishBroadcast, and a RemoteException
 * from one callback is ignored so later ones still run.
 */
package ashy.earl.ktx.os

import android.os.IInterface
import android.os.RemoteCallbackList
import android.os.RemoteException

private inline fun <T : IInterface> RemoteCallbackList<T>.call(action: T.() -> Any?) {
    val size = beginBroadcast()
    for (i in 0 until size) {
        try {
            getBroadcastItem(i).action()
        } catch (e: RemoteException) {
            // do nothing
        }
    }
    finishBroadcast()
}

private inline fun <T : IInterface> RemoteCallbackList<T>.callWithCookie(action: T.(Any) -> Any?) {
    val size = beginBroadcast()
    for (i in 0 until size) {
        try {
            getBroadcastItem(i).action(getBroadcastCookie(i))
        } catch (e: RemoteException) {
            // do nothing
        }
    }
    finishBroadcast()
}
