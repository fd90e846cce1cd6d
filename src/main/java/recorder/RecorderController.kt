/*
 * Gives the screens one process-wide handle on the recording service. bindService starts and binds
 * the service and stores its binder. Every control call then goes through that binder and does
 * nothing while it is null, which is before the connection arrives or after the service
 * disconnects. Recording state is read from RecorderManager, and listeners are registered both
 * here and there. The current activity is held weakly, and the countdown listener is run from the
 * service's permission callback.
 */
package recorder

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util2.SettingsManager
import callback.RecorderListener
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.service.ScreenRecorderService
import java.lang.ref.WeakReference

/**
 * The screens' client of ScreenRecorderService: starts and binds it, and hands recording,
 * pause, resume, stop and the record/shot balls to its binder (which drives RecorderManager).
 */
object RecorderController {
    /**
     * Returns the object itself, for callers written against an instance accessor.
     */
    val instance get() = this

    /**
     * Keeps the application context that did the binding together with its connection, so
     * unbindService unbinds through the same context.
     */
    class ServiceToken(val context: Context, val connection: ServiceConnection)

    private var binder: ScreenRecorderService.ScreenRecorderBinder? = null
    /**
     * Held weakly, so an activity closed without release is not kept in memory; getCurrentActivity
     * then returns null.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private val listeners = ArrayList<RecorderListener>()
    private var countDownListener: (() -> Unit)? = null

    /** Starts the service, binds it and runs onBound once the binder is there. */
    fun bindService(activity: Activity, onBound: () -> Unit): ServiceToken? {
        currentActivity = WeakReference(activity)
        val context = activity.applicationContext
        val intent = Intent(context, ScreenRecorderService::class.java)
        // Started as well as bound, so the service keeps running after the last unbind.
        context.startService(intent)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Any other binder type leaves binder unset and onBound uncalled.
                val recorderBinder = service as? ScreenRecorderService.ScreenRecorderBinder ?: return
                binder = recorderBinder
                recorderBinder.startScreenRecording()
                // Without the overlay the countdown runs on the home screen instead of its window.
                recorderBinder.setPermissionCallback { countDownListener?.invoke() }
                // Runs only after binder is stored, so calls made inside onBound reach the
                // service.
                onBound()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // From here on every binder call is a no-op until a new connection arrives.
                binder = null
            }
        }
        // When binding fails no token is returned and the connection stays unregistered.
        return if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            ServiceToken(context, connection)
        } else null
    }

    fun unbindService(token: ServiceToken?) {
        // A null token, as a failed bind returns, is ignored.
        token ?: return
        token.context.unbindService(token.connection)
    }

    fun startRecord(activity: Activity, requestCode: Int) {
        binder?.requestRecorderPermission(activity, requestCode)
    }

    /** The capture consent's answer: 1004 takes a screenshot, any other code starts recording. */
    fun handleActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent) {
        // A cancelled or denied capture consent changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        // Passes true for requestCode 1004 and false for any other, for example 1.
        binder?.requestScreenRecorderPermissionResult(context, resultCode, data, requestCode == 1004)
    }

    fun startRecording() {
        binder?.startScreenRecordingFloat()
    }

    fun pause() {
        binder?.pauseRecording()
    }

    fun resume() {
        binder?.resumeRecording()
    }

    fun stop() {
        binder?.stopRecording()
    }

    fun pauseRecord() {
        // Checks RecorderManager's state first, so calling this while idle or already paused sends
        // nothing to the service.
        if (isRecording()) pause()
    }

    fun resumeRecord() {
        if (isPaused()) resume()
    }

    fun refreshRecordState() {
        binder?.syncService()
    }

    fun onCaptureResult() {
        refreshRecordState()
    }

    fun isRecording() = RecorderManager.isRecording

    fun isPaused() = RecorderManager.isPaused

    /**
     * False whenever the service is not bound.
     */
    fun isStarting() = binder?.isCountDownActive() == true

    /** Audio is recorded when an audio record mode is set (see RecorderManager's audio config). */
    fun isAudioEnabled() = SettingsManager.getAudioRecordMode() != 0

    fun setOnCountDownListener(listener: () -> Unit) {
        countDownListener = listener
    }

    fun addListener(listener: RecorderListener) {
        // The local list holds each listener once, but the listener is still handed to
        // RecorderManager on every call.
        if (!listeners.contains(listener)) listeners.add(listener)
        RecorderManager.addRecordCallback(listener)
    }

    fun removeListener(listener: RecorderListener) {
        listeners.remove(listener)
        RecorderManager.removeRecordCallback(listener)
    }

    /** The screen registered as a recorder listener, if one is still open. */
    fun getRecorderListener(): RecorderListener? = listeners.lastOrNull { it is Activity }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /**
     * Drops only the activity and the countdown listener; the binder and the registered listeners
     * stay.
     */
    fun release() {
        currentActivity = null
        countDownListener = null
    }

    fun showRecordBall() {
        binder?.showFloatWindows()
    }

    fun hideRecordBall() {
        binder?.hideFloatWindow()
    }

    fun showFloatingWindow() = showRecordBall()

    fun hideFloatingWindow() = hideRecordBall()

    fun showShotBall() {
        binder?.showShotBall()
    }
}
