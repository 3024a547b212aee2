/*
 * Level-checked logging helpers that call L only when L.loggable allows that level for the tag.
 * The functions are inline, so the check runs at the call site, but msg is still built before the
 * check.
 */
package ashy.earl.common.util

import android.util.Log

public inline fun logd(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.DEBUG)) {
        L.d(tag, e, msg)
    }
}

public inline fun logv(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.VERBOSE)) {
        L.v(tag, e, msg)
    }
}

public inline fun logi(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.INFO)) {
        L.i(tag, e, msg)
    }
}

public inline fun logw(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.WARN)) {
        L.w(tag, e, msg)
    }
}

public inline fun loge(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.ERROR)) {
        L.e(tag, e, msg)
    }
}
