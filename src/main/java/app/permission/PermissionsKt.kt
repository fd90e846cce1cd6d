/*
 * Requests microphone permission for a BaseActivity and passes permission results on to activity
 * methods. requestRecordAudio() resumes recording at once when RECORD_AUDIO is already held, and
 * otherwise asks for it with request code 0. The activity's result callback must pass that code on
 * to handlePermissionResult(), which also handles code 1 using the storage permission pair. The
 * @JvmName wrappers let Java callers pass the activity as an argument.
 */
package app.permission

import android.Manifest
import androidx.core.app.ActivityCompat
import com.fenvaro.screen.ui.base.BaseActivity
import permissions.PermissionHelper

private val AUDIO_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)

private val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

fun BaseActivity.requestRecordAudio() {
    if (PermissionHelper.hasPermissions(this, *AUDIO_PERMISSIONS)) {
        // permission has been granted
        resumeRecordingState()
    } else {
        // request permission
        ActivityCompat.requestPermissions(
            this, AUDIO_PERMISSIONS,
            0
        )
    }
}

fun BaseActivity.handlePermissionResult(
    requestCode: Int,
    grantResults: IntArray
) {
    // Request codes other than 0 and 1 fall through the when and are ignored.
    when (requestCode) {
        0 -> {
            // The outcome depends on every entry in grantResults, which for code 0 covers only
            // RECORD_AUDIO.
            if (PermissionHelper.verifyPermissions(*grantResults)) {
                resumeRecordingState()
            } else {
                // The user rejected the permission
                if (!PermissionHelper.shouldShowRationale(this, *AUDIO_PERMISSIONS)) {
                    cancelHandPaintAndRecord()
                } else {
                    // Denied, but a rationale can still be shown
                    stopHandPaintAndRecord()
                }
            }
        }
        1 -> {
            if (PermissionHelper.verifyPermissions(*grantResults)) {
                // permission has been granted
                onRecordResumed()
            } else {
                // The user rejected the permission
                if (!PermissionHelper.shouldShowRationale(this, *STORAGE_PERMISSIONS)) {
                    bindRecordService()
                } else {
                    // Denied, but a rationale can still be shown
                    onRecordPaused()
                }
            }
        }
    }
}

/**
 * The extension requestRecordAudio compiles to a static method taking a BaseActivity, which is the
 * same JVM signature as this function, so this one is renamed to requestRecordAudioFor.
 */
@JvmName("requestRecordAudioFor")
fun requestRecordAudio(activity: BaseActivity) = activity.requestRecordAudio()

/**
 * Renamed for the same reason: without it, this function and the handlePermissionResult extension
 * would have the same JVM signature.
 */
@JvmName("handlePermissionResultFor")
fun handlePermissionResult(activity: BaseActivity, requestCode: Int, grantResults: IntArray) =
    activity.handlePermissionResult(requestCode, grantResults)
