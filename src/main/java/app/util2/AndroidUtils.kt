package app.util2

import android.app.Activity
import android.content.IntentSender
import android.database.Cursor
import android.os.Build
import java.io.Closeable

object AndroidUtils {

    /** Screen height in pixels, set by initScreenSize. */
    var ioTimeoutMs = 0
        @JvmName("ioTimeoutMsValue") get
        @JvmName("ioTimeoutMsValue") set

    /** Screen width in pixels, set by initScreenSize. */
    var ioRetryCount = 0
        @JvmName("ioRetryCountValue") get
        @JvmName("ioRetryCountValue") set

    fun Closeable.closeQuietly() {
        try {
            close()
        } catch (e: RuntimeException) {
            // shouldRethrowOnClose always returns false here, so runtime errors on close are
            // printed, never thrown.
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
            // An empty cursor makes moveToFirst false and action is never called; the cursor is
            // still closed.
            moveToFirst().let { hasRows ->
                if (hasRows) {
                    do {
                        action(this)
                    } while (moveToNext())
                }
            }
        } catch (e: Exception) {
            // A failure in action stops the loop and is only printed; the rows after it are
            // skipped.
            e.printStackTrace()
        } finally {
            // The cursor is always closed after iteration, so callers must not use it again.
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



    fun getIoTimeoutMs(): Int = ioTimeoutMs

    fun getIoRetryCount(): Int = ioRetryCount

    fun setIoTimeoutMs(value: Int) {
        ioTimeoutMs = value
    }

    fun setIoRetryCount(value: Int) {
        ioRetryCount = value
    }

    fun Activity.startIntentSenderFirst(
        intentSender: IntentSender
    ) {
        // Request code 1001 tells this launch apart from startIntentSenderSecond in
        // onActivityResult.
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
        // Request code 1002 pairs with startIntentSenderSecond; keep it distinct from 1001.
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
