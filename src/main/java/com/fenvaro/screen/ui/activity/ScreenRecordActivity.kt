/*
 * Runs the recorder's main screen: a list of recorded videos in a fragment, a bottom bar of
 * record, pause, resume and stop buttons, and a selection bar for sharing or deleting several
 * videos at once. The activity registers itself with RecorderController in initListener and
 * removes itself in onDestroy. The controller's callbacks switch the bottom bar through
 * setBottomControlsVisibility, and onStopped puts the finished video at the top of the list. Most
 * handlers find the list fragment by its tag with a non-null cast, so they need
 * showVideoListFragment to have added it first. Results from the delete, rename, delete-request
 * and notification-settings screens come back through onActivityResult, keyed by request code.
 */
package com.fenvaro.screen.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import android.provider.Settings
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseServiceActivity
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.screen.ui.view.DurationView
import callback.RecorderListener as RecordCallbacks
import recorder.RecorderController
import app.promotion.ScreenRecorderPromotionManager
import com.fenvaro.promotion.ads.helper.AdsHelper
import app.player.PlayerSettings
import android.Manifest
import androidx.core.app.ActivityCompat
import com.fenvaro.screen.ui.utils.hasStoragePermission
import com.fenvaro.screen.ui.utils.setStatusBarColor
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import app.player.SelectedVideos as VideoSelection

/**
 * Acts as the recorder listener, so the controller's start, pause, resume and stop events drive
 * the bottom bar and the list.
 */
class ScreenRecordActivity : BaseServiceActivity(), RecordCallbacks {

    companion object {
        @JvmStatic
        val TAG = ScreenRecordActivity::class.java.simpleName

        @JvmStatic
        fun launchFromBackground(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity. The
            // activity is wrapped in an immutable PendingIntent with request code 0 and sent. If
            // the PendingIntent is cancelled, the code falls back to a direct startActivity with
            // the same intent.
            val activityIntent = Intent(context, ScreenRecordActivity::class.java)
            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingActivityIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE)
            try {
                pendingActivityIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                context.startActivity(activityIntent)
            }
        }

        @JvmStatic
        fun stopRecordingService(activity: ScreenRecordActivity) {
            RecorderController.stop()
        }

        @JvmStatic
        fun requestExitSelectMode(activity: ScreenRecordActivity) {
            activity.exitSelectMode()
        }
    }

    /**
     * Hides the storage-permission tip and adds a new list fragment under RecordVideoFragment.TAG.
     * Every findFragmentByTag lookup in this class depends on that tag.
     */
    fun showVideoListFragment() {
        findViewById<View>(R.id.vsStoragePermissionTip).visibility = View.GONE
        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragment, RecordVideoFragment(), RecordVideoFragment.TAG)
            commit()
        }
    }

    fun updateSelectTitle() {
        val fragment =
            supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
        // Builds the title as the select string followed by the count in parentheses. For example,
        // 3 selected out of 5 gives "(3)", the select-all icon off, and share and delete enabled.
        // With an empty list and nothing selected, 0 equals 0, so the icon shows on while share
        // and delete are disabled.
        val sb = StringBuffer()
            .append(resources.getString(R.string.fenvaro_select))
            .append("(")
            .append(fragment.viewModel.getSelectedCount())
            .append(")")
        findViewById<TextView>(R.id.tvSelectTitle).text = sb
        if (fragment.videoListAdapter.data.size == fragment.viewModel.getSelectedCount()) {
            findViewById<ImageView>(R.id.ivSelectAll).setImageResource(R.mipmap.home_ic1_select_on)
        } else {
            findViewById<ImageView>(R.id.ivSelectAll).setImageResource(R.mipmap.home_ic1_select_no)
        }
        setShareDeleteEnabled(fragment.viewModel.getSelectedCount() > 0)
    }

    /**
     * The safe cast returns early when the list fragment was never added. In that case
     * updateSelectTitle, which casts without a check, is skipped as well.
     */
    override fun onStopped(info: VideoInfo?) {
        val fragment =
            supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as? RecordVideoFragment
                ?: return
        val context = fragment.context
        if (context != null && info != null) {
            // Load the saved video from the media store and fill in what it does not know yet
            val video = RecordVideoLoader.getVideoByUri(context, info.uri)
            if (video != null) {
                video.isNew = true
                if (video.duration == 0L) {
                    video.duration = info.duration
                }
                if (video.resolution.isEmpty()) {
                    video.resolution = info.resolution
                }
                val adapter = fragment.videoListAdapter
                // The new video goes in at the top, position 0. If it is now the only item, the
                // list was empty before, so a full refresh follows the single insert before the
                // empty view is updated.
                adapter.data.add(0, video)
                adapter.notifyItemInserted(0)
                if (adapter.data.size == 1) {
                    adapter.notifyDataSetChanged()
                }
                fragment.updateEmptyView(fragment.videoListAdapter.data)
            }
        }
        updateSelectTitle()
    }

    override fun onResumed() {
        // After a resume event the bar is hidden, and both the resume and record buttons are set
        // visible inside it.
        setBottomControlsVisibility(View.GONE, false, false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initData() {
        ScreenRecorderPromotionManager.loadToolAppList(this)
        // The gift switch view is added to rlSwitchView only from the callback, once the app info
        // has loaded.
        ScreenRecorderPromotionManager.loadAppInfo(this) {
            ScreenRecorderPromotionManager.addGiftSwitchView(
                this,
                findViewById<RelativeLayout>(R.id.rlSwitchView)
            )
        }
    }

    override fun initView() {
        // Syncs the buttons with the controller's current state before the record ball is shown.
        updateRecordControls()
        // The record ball is restored first; setWidget checks notifications and adds the list.
        RecorderController.showRecordBall()
    }

    override fun setWidget() {
        // While the guide flag is set, the guide overlay is shown with a transparent status bar.
        // Otherwise the overlay is made invisible and the title-bar colour is restored.
        if (PlayerSettings.mainGuide) {
            findViewById<View>(R.id.vsMainGuide).visibility = View.VISIBLE
            setStatusBarColor(Color.TRANSPARENT)
        } else {
            findViewById<View>(R.id.vsMainGuide).visibility = View.INVISIBLE
            setStatusBarColor(
                ResourcesCompat.getColor(resources, R.color.app_title_bar_bg, null)
            )
        }
        // Without storage permission, only the tip is shown and no list fragment is added. With
        // permission, checkNotificationPermission adds the list.
        if (!hasStoragePermission(this)) {
            findViewById<View>(R.id.vsStoragePermissionTip).visibility = View.VISIBLE
        } else {
            checkNotificationPermission()
            updateRecordControls()
        }
        // Sending the "app_exit" broadcast finishes this activity. The receiver registered here is
        // unregistered in onDestroy.
        val filter = IntentFilter()
        filter.addAction("app_exit")
        registerReceiver(receiver, filter)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvMainGuideOkCover)?.setOnClickListener { view ->
            if (view.id == R.id.tvMainGuideOkCover) {
                // Clears the guide flag so later onResume and onUriReady calls can show the record
                // ball. The ball is shown here too, but only when storage permission is already
                // granted.
                PlayerSettings.setMainGuide(false)
                findViewById<View>(R.id.vsMainGuide).visibility = View.GONE
                setStatusBarColor(
                    ResourcesCompat.getColor(resources, R.color.app_title_bar_bg, null)
                )
                if (hasStoragePermission(this@ScreenRecordActivity)) {
                    RecorderController.showRecordBall()
                }
            }
        }
        findViewById<TextView>(R.id.tvRequestStoragePermissionOk)?.setOnClickListener { view ->
            if (view.id == R.id.tvRequestStoragePermissionOk) {
                // Requests READ_MEDIA_IMAGES on Android 13 and later, and READ_EXTERNAL_STORAGE on
                // older versions, with request code 1.
                ActivityCompat.requestPermissions(
                    this@ScreenRecordActivity, arrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE), 1
                )
            }
        }
        findViewById<ImageView>(R.id.ivRecord).setOnClickListener { view ->
            if (view.id == R.id.ivRecord) {
                // Recording is only asked for when nothing is recording and no countdown runs,
                // which avoids a second start.
                if (!RecorderController.isRecording()) {
                    if (!RecorderController.isStarting()) {
                        // The activity does not start recording itself. It only broadcasts
                        // "notify_screen_record_permission" and waits for the controller's start
                        // callback to switch the bar.
                        sendBroadcast(Intent("notify_screen_record_permission"))
                    }
                }
            }
        }
        findViewById<ImageView>(R.id.ivRecordPause).setOnClickListener { view ->
            if (view.id == R.id.ivRecordPause) {
                // Pauses while recording. In any other state the button goes through
                // stopRecordingService, which stops the controller.
                if (RecorderController.isRecording()) {
                    RecorderController.pause()
                } else {
                    stopRecordingService(this@ScreenRecordActivity)
                }
            }
        }
        findViewById<ImageView>(R.id.ivRecordStop).setOnClickListener { view ->
            if (view.id == R.id.ivRecordStop) {
                // A paused recording still counts as active here, so stopping it goes through the
                // controller.
                if (RecorderController.isRecording() || RecorderController.isPaused()) {
                    RecorderController.stop()
                } else {
                    stopRecordingService(this@ScreenRecordActivity)
                }
            }
        }

        findViewById<ImageView>(R.id.ivSetting).setOnClickListener { view ->
            if (view.id == R.id.ivSetting) {
                // Opens the settings screen.
                SettingActivity.launch(this@ScreenRecordActivity)
            }
        }

        findViewById<ImageView>(R.id.ivSelectClose).setOnClickListener { view ->
            if (view.id == R.id.ivSelectClose) {
                exitSelectMode()
            }
        }
        findViewById<ImageView>(R.id.ivSelectAll).setOnClickListener { view ->
            if (view.id == R.id.ivSelectAll) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                val list: List<VideoInfo> = fragment.videoListAdapter.data
                val selected = VideoSelection.selectedVideos.value
                // If every listed video is already selected, the selection is cleared. Otherwise
                // only unselected items are marked and added. For example, with 5 items and 2
                // selected, 3 are added. If selectedVideos holds null, nothing is added.
                if (selected != null && selected.size == list.size) {
                    VideoSelection.clearSelection()
                } else {
                    for (info in list) {
                        val current = VideoSelection.selectedVideos.value
                        if (current != null && !current.contains(info)) {
                            info.isSelected = true
                            VideoSelection.selectedVideos.value?.add(info)
                        }
                    }
                }
                // Redraws all rows so the changed check marks appear, then updates the count and
                // the icons.
                fragment.videoListAdapter.notifyDataSetChanged()
                updateSelectTitle()
            }
        }
        findViewById<ImageView>(R.id.ivShare).setOnClickListener { view ->
            if (view.id == R.id.ivShare) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                val uris = fragment.viewModel.getVideoUris()
                if (uris.size > 1) {
                    val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    shareIntent.type = "*/*"
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            resources.getString(R.string.fenvaro_whichShare)
                        )
                    )
                } else if (uris.size == 1) {
                    shareVideo(uris[0])
                }
                if (fragment.viewModel.isSelectionMode) {
                    exitSelectMode()
                }
            }
        }
        findViewById<ImageView>(R.id.ivDelete).setOnClickListener { view ->
            if (view.id == R.id.ivDelete) {
                // Above Android 10, the system's delete-confirmation request is used, and the
                // deletion finishes in onActivityResult under 1003. On Android 10 and older, a
                // dialog of its own asks first and deletes directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    val fragment =
                        supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                    val pendingIntent = MediaStore.createDeleteRequest(
                        contentResolver,
                        fragment.viewModel.getVideoUris()
                    )
                    startIntentSenderForResult(
                        pendingIntent.intentSender,
                        1003,
                        null,
                        0,
                        0,
                        0
                    )
                } else {
                    AlertDialog.Builder(this@ScreenRecordActivity)
                        .setTitle(R.string.da)
                        .setMessage(R.string.dd)
                        .setPositiveButton(R.string.d_) { dialog, _ ->
                            val fragment = supportFragmentManager.findFragmentByTag(
                                RecordVideoFragment.TAG
                            ) as RecordVideoFragment
                            // The callback reloads the list, leaves selection mode, refreshes the
                            // title and shows the deleted toast. The 1003 result branch repeats
                            // the same steps.
                            fragment.viewModel.deleteVideos(
                                this@ScreenRecordActivity,
                                fragment.viewModel.getVideoUris()
                            ) {
                                fragment.loadVideos()
                                if (fragment.viewModel.isSelectionMode) {
                                    exitSelectMode()
                                }
                                updateSelectTitle()
                                showToast(
                                    this@ScreenRecordActivity,
                                    R.string.df
                                )
                            }
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.hm) { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                }
            }
        }
        findViewById<ImageView>(R.id.ivRecordStart).setOnClickListener { view ->
            if (view.id == R.id.ivRecordStart) {
                // Resumes a paused recording. In any other state the button goes through
                // stopRecordingService.
                if (RecorderController.isPaused()) {
                    RecorderController.resume()
                } else {
                    stopRecordingService(this@ScreenRecordActivity)
                }
            }
        }

        // Setting a click listener makes the bottom bar clickable, so taps on it are consumed
        // rather than passed to views underneath.
        findViewById<LinearLayout>(R.id.llBottom).setOnClickListener { view ->
            if (view.id == R.id.llBottom) {
            }
        }
        // Likewise, taps on the guide overlay are consumed and do not reach the list below it.
        findViewById<View>(R.id.vsMainGuide).setOnClickListener { view ->
            if (view.id == R.id.vsMainGuide) {
            }
        }

        // Pairs with removeListener in onDestroy. Until then, the controller's callbacks act on
        // this activity's views.
        RecorderController.addListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Code 1000 reloads the list only when the result carries refresh=true. Codes 1001 and
            // 1002 act on the fragment's selectedVideo. For 1002, renameText must be set, or the
            // !! throws.
            1000 -> if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("refresh", false)) {
                    val fragment =
                        supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                    fragment.loadVideos()
                }
            }
            1001 -> if (resultCode == Activity.RESULT_OK) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                val info = fragment.viewModel.selectedVideo.value
                fragment.deleteVideo(this, info)
            }
            1002 -> if (resultCode == Activity.RESULT_OK) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                val info: VideoInfo? = fragment.viewModel.selectedVideo.value
                val newFileName = fragment.viewModel.renameText.value!!
                fragment.renameVideo(this, info, newFileName)
            }
            // Reached after the user confirms the system delete request from the delete button.
            // The chosen URIs are then deleted through the view model.
            1003 -> if (resultCode == Activity.RESULT_OK) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
                fragment.viewModel.deleteVideos(
                    this,
                    fragment.viewModel.getVideoUris()
                ) {
                    fragment.loadVideos()
                    if (fragment.viewModel.isSelectionMode) {
                        exitSelectMode()
                    }
                    updateSelectTitle()
                    showToast(this, R.string.df)
                }
            }
        }
        // The 61024 check ignores resultCode and only asks whether notifications are now enabled.
        // When they are, the controller's record state is refreshed.
        val isStart =
            requestCode == 61024 && NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (isStart) {
            RecorderController.refreshRecordState()
        }
        // Every request code and result is also forwarded to the promotion manager.
        ScreenRecorderPromotionManager.onActivityResult(
            this,
            requestCode,
            resultCode
        )
    }

    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG)
        if (fragment is RecordVideoFragment) {
            // Back first leaves selection mode. Only outside selection mode, or without the list
            // fragment, does it reach handleBackPress.
            if (fragment.viewModel.isSelectionMode) {
                exitSelectMode()
            } else {
                handleBackPress()
            }
        } else {
            handleBackPress()
        }
    }

    /**
     * The listener is removed and the controller released so it does not hold this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        RecorderController.removeListener(this)
        RecorderController.release()
        ScreenRecorderPromotionManager.onDestroy(this)
        // Releases the duration view.
        findViewById<DurationView>(R.id.durationView).release()
        // Unregisters the receiver that setWidget registered. That registration must have happened
        // before this call.
        unregisterReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        ScreenRecorderPromotionManager.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        ScreenRecorderPromotionManager.onResume(this)
        if (!PlayerSettings.mainGuide) {
            RecorderController.showRecordBall()
        }
    }

    /**
     * super is not called, so neither the activity nor its fragments put any state into the
     * bundle.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onStart() {
        super.onStart()
        ScreenRecorderPromotionManager.onStart(this)
    }

    /**
     * Ticks are ignored here.
     */
    override fun onTick(duration: Long) {}

    override fun onPaused() {
        // Paused state: the bar is visible, resume is shown, and pause and record are hidden.
        setBottomControlsVisibility(View.VISIBLE, false, true)
    }

    override fun onUriReady(uri: android.net.Uri?) {
        // Shows the record ball once its URI is ready, but only after the guide is dismissed and
        // with storage permission.
        if (!PlayerSettings.mainGuide && hasStoragePermission(this)) {
            RecorderController.showRecordBall()
        }
    }

    override fun start() {
        // Recording state: the bar is visible, pause is shown, and resume and record are hidden.
        setBottomControlsVisibility(View.VISIBLE, true, false)
    }

    override fun stop(): Boolean {
        // Hides the bar as in onResumed and returns false to the caller.
        setBottomControlsVisibility(View.GONE, false, false)
        return false
    }

    fun checkNotificationPermission() {
        // The banner ad is loaded on every call, before any notification check.
        findViewById<LinearLayout>(R.id.adLayout).apply {
            AdsHelper.getInstance(application).loadBannerAd(this@ScreenRecordActivity, this)
        }
        val enableNotification = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // If notifications are off and "notAskAgain" is not set, the app's notification settings
        // open with request code 61024, which onActivityResult handles. The list fragment is added
        // exactly once per call on either path.
        if (!enableNotification) {
            val shownNotificationPermissionTip =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("notAskAgain", false)
            if (!shownNotificationPermissionTip) {
                val isCanUsedNotification =
                    NotificationManagerCompat.from(this).areNotificationsEnabled()
                if (!isCanUsedNotification) {
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        ).putExtra(Settings.EXTRA_APP_PACKAGE, packageName), 61024
                    )
                }
            }
            showVideoListFragment()
        }
        if (enableNotification) {
            showVideoListFragment()
        }
    }

    fun handleBackPress() {
        // When the controller is neither recording nor starting, back goes to the promotion
        // manager and returns. Otherwise the default back handling runs.
        if (!RecorderController.isRecording()) {
            if (!RecorderController.isStarting()) {
                ScreenRecorderPromotionManager.onBackPressed(this)
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Swaps the share and delete icons between their on and off images and sets their enabled
     * state to match.
     */
    fun setShareDeleteEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<ImageView>(R.id.ivShare).setImageResource(R.mipmap.home_ic2_share_on)
            findViewById<ImageView>(R.id.ivDelete).setImageResource(R.mipmap.home_ic2_delete_on)
            findViewById<View>(R.id.ivShare).isEnabled = true
            findViewById<View>(R.id.ivDelete).isEnabled = true
        } else {
            findViewById<ImageView>(R.id.ivShare).setImageResource(R.mipmap.home_ic2_share)
            findViewById<ImageView>(R.id.ivDelete).setImageResource(R.mipmap.home_ic2_delete)
            findViewById<View>(R.id.ivShare).isEnabled = false
            findViewById<View>(R.id.ivDelete).isEnabled = false
        }
    }

    fun setBottomControlsVisibility(
        visibility: Int,
        isVisibleStart: Boolean,
        isVisibleRecordStart: Boolean
    ) {
        // isVisibleStart shows pause and hides resume. The record button shows only when both
        // flags are false. The three combinations used are: (VISIBLE, true, false) for recording,
        // (VISIBLE, false, true) for paused, and (GONE, false, false) for idle.
        findViewById<View>(R.id.rlBottomLayout).visibility = visibility
        if (isVisibleStart) {
            findViewById<View>(R.id.ivRecordStart).visibility = View.GONE
        } else {
            findViewById<View>(R.id.ivRecordStart).visibility = View.VISIBLE
        }
        if (isVisibleStart) {
            findViewById<View>(R.id.ivRecordPause).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.ivRecordPause).visibility = View.GONE
        }
        if ((isVisibleStart || isVisibleRecordStart).not()) {
            findViewById<View>(R.id.ivRecord).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.ivRecord).visibility = View.GONE
        }
    }

    fun updateRecordControls() {
        // Maps the controller's state to the same button layout that the start, onPaused and
        // onResumed callbacks set.
        if (RecorderController.isRecording()) {
            setBottomControlsVisibility(View.VISIBLE, true, false)
        } else if (RecorderController.isPaused()) {
            setBottomControlsVisibility(View.VISIBLE, false, true)
        } else {
            setBottomControlsVisibility(View.GONE, false, false)
        }
    }

    val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.action
            // Only the "app_exit" action is handled; any other action or a null intent does
            // nothing.
            when (action) {
                "app_exit" -> finish()
            }
        }
    }

    fun exitSelectMode() {
        val fragment =
            supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
        // Only switches the view model's mode off. The cast throws if the list fragment has not
        // been added.
        fragment.viewModel.setSelectionMode(false)
    }
}
