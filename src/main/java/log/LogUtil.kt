/*
 * Thin wrapper over android.util.Log with one method per level; error passes the optional
 * throwable on, so its stack trace is logged.
 */
package log

import android.util.Log

/** The editing tools' logger: one line to logcat per call. */
object LogUtil {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
}
