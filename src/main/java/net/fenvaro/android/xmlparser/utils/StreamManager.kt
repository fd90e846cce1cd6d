package net.fenvaro.android.xmlparser.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens a media file with the apps that can show it.
 */
object StreamManager {
    @JvmStatic
    fun share(activity: Activity, path: String, tag: String) {
        // A file is handed on through the app's FileProvider: a file uri would leave the app.
        val uri = if (path.startsWith("content:")) Uri.parse(path)
        else FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension) ?: "video/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, tag))
    }
}
