/*
 * Builds and posts the recorder's custom notification from a few shared flags. Callers update
 * paintActive, cameraActive and elapsed through the setters and then call sendState. sendState
 * creates the channel and builds the RemoteViews from those flags plus RecorderManager's recording
 * state. It then either promotes the calling service to foreground or simply posts; nothing is
 * redrawn until sendState runs again.
 */
package common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.widget.RemoteViews
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.formatElapsedTime

/**
 * The recorder service's ongoing notification: its buttons broadcast the actions the service's
 * receiver handles, and it shows the recording state (idle, recording with the elapsed time, or
 * paused), the drawing canvas and the floating camera. Posted by the service as its foreground
 * notification.
 */
object RecordStateSender {
    private const val CHANNEL_ID = "recorder"
    const val NOTIFICATION_ID = 1001

    /**
     * Plain fields shared by every caller; the setters only store and never repost, and reset()
     * puts all three back to idle.
     */
    private var paintActive = false
    private var cameraActive = false
    private var elapsed = 0L

    fun setPaintActive(active: Boolean) {
        paintActive = active
    }

    fun setCameraActive(active: Boolean) {
        cameraActive = active
    }

    fun setElapsed(ms: Long) {
        elapsed = ms
    }

    fun reset() {
        paintActive = false
        cameraActive = false
        elapsed = 0L
    }

    /**
     * Each button gets a broadcast limited to this app's package by setPackage, with its own
     * request code; FLAG_IMMUTABLE is needed from Android 12 on.
     */
    private fun action(context: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, code, Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun build(context: Context): Notification {
        val views = RemoteViews(context.packageName, R.layout.notification_layout)
        // isPaused is tested before isRecording, so a paused recording shows resume even if both
        // are set; while recording, the label is the elapsed time and the button stops.
        val (icon, label, recordAction) = when {
            RecorderManager.isPaused -> Triple(R.drawable.ic_notification_bar_continue, context.getString(R.string.notification_resume), "notify_screen_record_resume")
            RecorderManager.isRecording -> Triple(R.drawable.ic_notification_bar_end, elapsed.formatElapsedTime(), "notify_screen_record_stop")
            else -> Triple(R.drawable.ic_notification_bar_record, context.getString(R.string.notification_record), "notify_screen_record_permission")
        }
        views.setImageViewResource(R.id.ivRecord, icon)
        views.setTextViewText(R.id.tvRecord, label)
        views.setOnClickPendingIntent(R.id.rlRecord, action(context, recordAction, 1))
        views.setOnClickPendingIntent(R.id.rlShot, action(context, "notify_screen_open_shot", 2))
        views.setImageViewResource(R.id.ivPaint, if (paintActive) R.drawable.ic_notification_bar_painted else R.drawable.ic_notification_bar_painted_shut)
        views.setOnClickPendingIntent(R.id.rlPaint, action(context, "notify_paint_permission", 3))
        views.setTextViewCompoundDrawables(R.id.tvStreaming, 0,
            if (cameraActive) R.drawable.ic_notification_bar_streaming else R.drawable.ic_notification_bar_streaming_shut, 0, 0)
        views.setOnClickPendingIntent(R.id.rlStreaming, action(context, "notify_streaming_permission", 4))
        views.setOnClickPendingIntent(R.id.rlHome, action(context, "notify_start_home_activity", 5))
        views.setOnClickPendingIntent(R.id.rlSetting, action(context, "more_setting", 6))
        views.setOnClickPendingIntent(R.id.rlExit, action(context, "notify_exit", 7))
        // From Android O a builder needs the channel id; sendState creates that channel before
        // building.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        // Ongoing keeps it from being swiped away, and only-alert-once stops each elapsed-time
        // update from sounding again.
        return builder.setSmallIcon(R.drawable.ic_notification_bar_record)
            .setCustomContentView(views)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Posts the notification; from the service it is the foreground notification. */
    fun sendState(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again only refreshes its name, so this can run on every
            // update.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = build(context)
        if (context is Service) {
            try {
                // The media-projection type is used only from Q on and once a projection exists;
                // startForeground with the same id also replaces the notification already shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && RecorderManager.mediaProjection != null) {
                    context.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                } else {
                    context.startForeground(NOTIFICATION_ID, notification)
                }
                return
            } catch (e: Exception) {
                // Before the capture consent the system refuses a media-projection foreground start.
                e.printStackTrace()
            }
        }
        // Reached for non-service contexts and when startForeground failed; the same id replaces
        // the notification already shown.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
