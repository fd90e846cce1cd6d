/*
 * Gets gift icons through a cache on disk. A cached file is decoded and returned at once.
 * Otherwise a new thread downloads the icon, stores it in the cache and posts the bitmap to the
 * callback on the main thread.
 */
package promotion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Loads a gift's icon: from the icon cache if it is there, else from its url into the cache. */
class AdLoader {
    fun interface IconCallback {
        fun onIconLoaded(url: String, bitmap: Bitmap?)
    }

    /** The cached icon, or null while it is being fetched (the callback then gets it). */
    fun loadIcon(cachePath: String, gift: AdGift, callback: IconCallback): Bitmap? {
        // With no url, the result is null and the callback never runs.
        if (gift.iconUrl.isEmpty()) return null
        // Files are named by package, so gift com.a.b is cached as com.a.b.png under cachePath.
        val file = File(cachePath, gift.packageName + ".png")
        if (file.exists()) return BitmapFactory.decodeFile(file.path)
        Thread {
            val bitmap = fetch(gift.iconUrl, file)
            Handler(Looper.getMainLooper()).post { callback.onIconLoaded(gift.iconUrl, bitmap) }
        }.start()
        return null
    }

    private fun fetch(url: String, file: File): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Any status but 200 ends with null before the cache is touched, and finally still
            // disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } finally {
            connection?.disconnect()
        }
    }
}
