/*
 * Groups small helpers: quiet closing of Closeable resources, and row iteration over a Cursor that
 * closes it in a finally block. It also holds SDK level checks, a shared screen size store, and
 * two IntentSender launchers that use different request codes.
 */
package app.util2

import android.app.Activity
import android.content.IntentSender
import android.database.Cursor
import android.os.Build
import java.io.Closeable

object AndroidUtils {

    /** Screen height in pixels, set by initScreenSize. */
    var screenHeight = 0
        /**
         * The JVM accessor names are renamed so they do not clash with the explicit
         * getScreenHeight and setScreenHeight functions declared below.
         */
        @JvmName("screenHeightValue") get
        @JvmName("screenHeightValue") set

    /** Screen width in pixels, set by initScreenSize. */
    var screenWidth = 0
        @JvmName("screenWidthValue") get
        @JvmName("screenWidthValue") set

    fun Closeable.closeQuietly() {
        try {
            close()
        } catch (e: RuntimeException) {
            // A RuntimeException is rethrown only when shouldRethrowOnClose returns true, which as
            // written it never does. Any other exception is only printed.
            if (shouldRethrowOnClose()) {
                throw e
            }
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun Cursor.forEachRow(action: (Cursor) -> Unit) {
        try {
            // moveToFirst returns false for an empty cursor, so action never runs then. An
            // exception from action is printed, not passed to the caller.
            moveToFirst().let { hasRows ->
                if (hasRows) {
                    do {
                        action(this)
                    } while (moveToNext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The cursor is closed even after a failure, so callers must not use it once
            // forEachRow returns.
            closeQuietly()
        }
    }

    fun shouldRethrowOnClose(): Boolean = false

    fun isAndroidQOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    fun isAndroidROrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }



    fun getScreenHeight(): Int = screenHeight

    fun getScreenWidth(): Int = screenWidth

    fun setScreenHeight(value: Int) {
        screenHeight = value
    }

    fun setScreenWidth(value: Int) {
        screenWidth = value
    }

    fun Activity.startIntentSenderFirst(
        intentSender: IntentSender
    ) {
        // Request code 1001 lets the activity's result handling tell this launch apart from
        // startIntentSenderSecond, which uses 1002.
        startIntentSenderForResult(
            intentSender,
            1001,
            /* fillInIntent = */ null,
            /* flagsMask = */ 0,
            /* flagsValues = */ 0,
            /* extraFlags = */ 0,
            /* options = */ null
        )
    }

    fun Activity.startIntentSenderSecond(
        intentSender: IntentSender
    ) {
        startIntentSenderForResult(
            intentSender,
            1002,
            /* fillInIntent = */ null,
            /* flagsMask = */ 0,
            /* flagsValues = */ 0,
            /* extraFlags = */ 0,
            /* options = */ null
        )
    }


}
