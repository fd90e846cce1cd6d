/*
 * Runs the home screen of a screen recorder. It listens to RecorderController as a
 * RecorderListener and switches the bottom controls between the idle, recording and paused
 * layouts, and it hosts a two-page ViewPager2 of recorded videos and pictures. The storage, audio,
 * overlay and camera permission steps are linked through flags such as waitingRecordPermission and
 * pendingCameraOpen, which later callbacks read and clear. Pages are found by their "f0" and "f1"
 * fragment tags to reload lists, share, delete and toggle selection. applyTheme resolves
 * themeMode, which almost every tinting method reads, so it has to run before them.
 */
package com.fenvaro.screen.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.permission.requestRecordAudio
import capture.ScreenCapture
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.library.utils.PermissionTool
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.adapter.HomeViewPagerAdapter
import com.fenvaro.screen.ui.base.BaseServiceActivity
import com.fenvaro.screen.ui.fragment.RecordPictureFragment
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.utils.checkNotificationPermission
import com.fenvaro.screen.ui.utils.checkFloatPermission
import com.fenvaro.screen.ui.utils.hasAudioPermission
import com.fenvaro.screen.ui.utils.hasStoragePermission
import com.fenvaro.screen.ui.utils.setStatusBarColor
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.shareFiles
import com.fenvaro.screen.ui.utils.showCameraPermissionDialog
import com.fenvaro.screen.ui.utils.showFloatAndCameraDialog
import com.fenvaro.screen.ui.utils.showStoragePermissionDialog
import com.fenvaro.screen.ui.utils.showRecordPermissionDialog
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.HandPaintCanvas
import consent.ConsentCallback
import app.player.BroadcastSender
import app.player.CameraPermissionHelper
import app.player.DrawableUtils
import app.player.ImageSelectionManager
import app.player.PlayerSettings
import app.player.SelectedVideos
import app.player.ViewAnimator
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import callback.RecorderListener
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.utils.AdsUtils
import permission.OverlayPermission
import app.promotion.ScreenRecorderPromotionManager
import recorder.RecorderController
import statusbar.StatusBarUtils
import app.util2.AndroidUtils
import app.util2.SettingsManager
import app.viewmodel.ScreenViewModel

/**
 * RecorderController sends callbacks to this activity only between initListener, which adds it as
 * a listener, and onDestroy, which removes it and releases the controller. The remaining overrides
 * are hooks that BaseServiceActivity calls.
 */
class MainActivity : BaseServiceActivity(), RecorderListener {

    companion object {
        private var className: String = MainActivity::class.java.simpleName

        /**
         * Starts the activity from any Context. FLAG_ACTIVITY_NEW_TASK is what allows a launch
         * from a non-activity context, such as a service or a receiver.
         */
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // From Android S onward a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is passed there and no flags are passed on older releases. Request code 0 with the
            // same intent reuses any matching PendingIntent.
            val pendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                ) else PendingIntent.getActivity(
                    context, 0, intent, 0
                )
            // If the PendingIntent was cancelled, send throws CanceledException, and the same
            // intent is then started directly so the launch still happens.
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                context.startActivity(intent)
            }
        }
    }

    /**
     * Set when the storage tip button asks for permission. bindRecordService clears it and shows
     * the storage dialog if the request ends as permanently denied.
     */
    private var waitingStoragePermission = false
    /**
     * Set by the record button and by setWaitingRecord. bindRecordService reads and clears it only
     * when waitingStoragePermission is not also set, because that branch is checked first.
     */
    private var waitingRecordPermission = false
    /**
     * While true, loadRecordData skips the notification permission check, and onRecordResumed
     * clears it and requests the audio permission.
     */
    private var pendingNotificationCheck = false
    /**
     * The page chosen by tab taps. setupViewPager restores it when it builds a new adapter.
     */
    private var currentPage = 0
    /**
     * Marks a camera open that is waiting on permission. resumeCameraOpen acts only while it is
     * true and clears it before doing anything, so at most one camera window opens per request.
     */
    private var pendingCameraOpen = false

    /**
     * Assigned only in applyTheme. onResume reads it, so it depends on applyTheme having run
     * first, as setWidget does; reading a lateinit property before assignment throws.
     */
    lateinit var mSharedPreferences: SharedPreferences
    /**
     * The raw stored "theme" preference, where 1 means follow the system. onResume compares it
     * with the current preference to see whether settings changed the theme.
     */
    var lastThemeSetting = 1
    /**
     * The resolved theme. 2 is the light theme and any other value (3 from applyTheme) is dark.
     * Icon and colour choices across the activity branch on it.
     */
    var themeMode = 2

    /**
     * Created on first access. ViewModelProvider returns the same instance for this activity every
     * time, so the camera, paint and float states observed below stay shared.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ScreenViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onResumed() {
        showToast(R.string.file_not_exist)
        setBottomView(View.GONE, false, false)
    }

    /**
     * The paused arrangement: the start button is visible, the pause button is hidden, and the
     * duration view is filled once with the time recorded so far.
     */
    override fun onPaused() {
        setBottomView(View.VISIBLE, false, true)
    }

    override fun onTick(durationMs: Long) {

    }

    /**
     * A finished recording is inserted into the video page through addVideo. If that page does not
     * exist yet, the update is dropped there.
     */
    override fun onStopped(info: VideoInfo?) {
        addVideo(info)
    }

    /**
     * A captured image is added to the picture page through addPicture.
     */
    override fun onUriReady(uri: Uri?) {
        addPicture(uri)
    }

    /**
     * A new activity starts with no stored video or image selection. PermissionTool is bound to
     * this activity before any request is made through it.
     */
    override fun initData() {
        super.initData()
        PermissionTool.init(this)
        SelectedVideos.clearSelection()
        ImageSelectionManager.clearSelection()

        // The gift switch view is added to rlSwitchView only after loadAppInfo calls back, so it
        // never shows before the app info has loaded.
        ScreenRecorderPromotionManager.let {
            it.loadToolAppList(this)
            it.loadAppInfo(this) {
                it.addGiftSwitchView(this, rlSwitchView)
            }
        }

        // A one-time migration on Android Q and later. On the first run after an upgrade, audio
        // record mode 2 is rewritten to 1, and the flag is cleared so later starts skip this
        // block.
        if (AndroidUtils.isAndroidQOrLater()) {
            if (SettingsManager.isFirstUpgrade()) {
                if (SettingsManager.getAudioRecordMode() == 2) {
                    SettingsManager.setAudioRecordMode(1)
                }
                SettingsManager.setFirstUpgrade(false)
            }
        }
    }

    /**
     * Sends each request code to its handler. 104 comes from openFloatingWindowPermission and
     * always retries dealRecord, whatever the result, because dealRecord checks the permissions
     * itself. 1003 and 1005 come from requestDeleteSystem, and 1 resumes a waiting camera open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> resumeCameraOpen()
            1000 -> onSettingsResult(resultCode, data)
            1001 -> onShareResult(resultCode)
            1002 -> onRenameResult(resultCode)
            1003 -> onVideoDeleteResult(resultCode)
            1005 -> onPictureDeleteResult(resultCode)
            104 -> dealRecord()
        }

        // Checked separately from the when above, so every screen-capture result refreshes the
        // recorder state even if its code also matched a case there. The promotion manager then
        // receives every result.
        if (ScreenCapture.isCaptureRequest(this, requestCode)) {
            refreshRecordState()
        }

        ScreenRecorderPromotionManager.onActivityResult(this, requestCode, resultCode)
    }

    /**
     * Because super is skipped, the framework writes no view or fragment state into outState; that
     * is why the MissingSuperCall warning is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // The activity state is not saved.
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 103 is handled. With the camera granted, openCamera runs and still
        // checks the overlay permission; without it, the camera permission dialog is shown in the
        // current theme.
        if (requestCode == 103) {
            if (CameraPermissionHelper.hasPermission(this)) {
                openCamera()
            } else {
                showCameraPermissionDialog(themeMode)
            }
        }
    }

    /**
     * Back first leaves selection mode on whichever page is selecting. Only when neither page is
     * selecting does it fall through to handleBackPress.
     */
    override fun onBackPressed() {
        if (hasActiveSelection()) {
            exitSelectMode()
        } else {
            handleBackPress()
        }
    }

    /**
     * Everything set up on start is torn down here: the banner ad, the listener added in
     * initListener, the duration view and the receiver. One unregisterReceiver call drops both
     * registrations from registerMediaReceiver, because it removes the receiver from every filter
     * it was registered with.
     */
    override fun onDestroy() {
        super.onDestroy()
        AdsHelper.getInstance(application).destroyBannerAd(adLayout)
        adLayout?.removeAllViews()
        RecorderController.removeListener(this)
        RecorderController.release()
        ScreenRecorderPromotionManager.onDestroy(this)
        durationView.release()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        // Example: the stored theme was 1 when applyTheme last ran and settings changed it to 3.
        // Then 3 != 1, so applyTheme runs again and recolours the screen without recreating it.
        val currentTheme = mSharedPreferences.getInt("theme", 1)
        if (currentTheme != lastThemeSetting) {
            applyTheme()
        }
        ScreenRecorderPromotionManager.onResume(this)
        // Runs on the main thread because it touches views. The overlays are restored only after
        // the guide has been dismissed, while the record buttons are re-synced on every resume.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!PlayerSettings.mainGuide) {
                restoreRecordingState()
                restoreFloatingBall()
                restorePaintCanvas()
            }
            updateRecordButtons()
        }
        lifecycleScope.launchWhenResumed {
            waitForResumeDelay()
        }
    }

    override fun onPause() {
        super.onPause()
        ScreenRecorderPromotionManager.onPause(this)
    }

    override fun onStart() {
        super.onStart()
        ScreenRecorderPromotionManager.onStart(this)
    }

    override fun initListener() {
        super.initListener()
        // One listener serves every clickable view, and onViewClick dispatches by view id.
        val onClickListener = View.OnClickListener { v: View ->
            onViewClick(v)
        }

        tvMainGuideOkCover?.setOnClickListener(onClickListener)

        tvRequestStoragePermissionOk?.setOnClickListener(onClickListener)

        ivRecord.setOnClickListener(onClickListener)
        ivRecordPause.setOnClickListener(onClickListener)
        ivRecordStop.setOnClickListener(onClickListener)
        ivSetting.setOnClickListener(onClickListener)
        ivSelectClose.setOnClickListener(onClickListener)
        ivSelectAll.setOnClickListener(onClickListener)
        ivShare.setOnClickListener(onClickListener)
        ivDelete.setOnClickListener(onClickListener)
        ivRecordStart.setOnClickListener(onClickListener)
        llBottom.setOnClickListener(onClickListener)
        vsMainGuide.setOnClickListener(onClickListener)
        RecorderController.addListener(this)
        nav_layout_video.setOnClickListener(onClickListener)
        nav_layout_pic.setOnClickListener(onClickListener)
        iv_camera2.setOnClickListener(onClickListener)
        iv_shot2.setOnClickListener(onClickListener)
        iv_paint2.setOnClickListener(onClickListener)
        iv_floating2.setOnClickListener(onClickListener)
    }

    /**
     * Switches to the recording layout and hides the countdown views that dealCountDownBottom
     * showed.
     */
    override fun start() {
        tv_count_down.visibility = View.GONE
        tv_record_tip.visibility = View.GONE
        ivRecord.visibility = View.VISIBLE
        setBottomView(View.VISIBLE, true, false)
    }

    override fun stop(): Boolean {
        setBottomView(View.GONE, false, false)
        return false
    }

    /**
     * Reached from requestImagePermission when storage is permanently denied. Whichever waiting
     * flag is set is cleared and the storage dialog is shown; if neither flag is set, nothing
     * happens.
     */
    override fun bindRecordService() {
        if (waitingStoragePermission) {
            waitingStoragePermission = false
            showStoragePermissionDialog(this)
        } else if (waitingRecordPermission) {
            waitingRecordPermission = false
            showStoragePermissionDialog(this)
        }
    }

    /**
     * Once the service is bound, the overlays are restored only when the guide is done and storage
     * is granted. The countdown listener is set so that a countdown start runs
     * dealCountDownBottom.
     */
    override fun onServiceBound() {
        super.onServiceBound()
        if (!PlayerSettings.mainGuide && hasStoragePermission()) {
            restoreRecordingState()
            restoreFloatingBall()
        }
        RecorderController.setOnCountDownListener {
            dealCountDownBottom()
        }
    }

    /**
     * Order matters: applyTheme sets themeMode and mSharedPreferences before
     * checkStoragePermission picks colours from themeMode, and the receiver registered here is the
     * one onDestroy unregisters.
     */
    override fun setWidget() {
        super.setWidget()
        updateGuideVisibility()
        applyTheme()
        checkStoragePermission()
        registerMediaReceiver()
        SettingsManager.init(this)
        AdsHelper.getInstance(application).requestConsent(this, object : ConsentCallback {
            // The banner is requested only after consent info updates successfully. On failure the
            // callback does nothing, so no banner is loaded.
            override fun onConsentInfoUpdateSuccess() {
                AdsHelper.getInstance(AbstractApplication.getApplication()).loadBannerAd(
                    this@MainActivity,
                    adLayout
                )
                AdsUtils.bindToLifecycle(lifecycle, adLayout)
            }

            override fun onConsentInfoUpdateFailure(error: String) {
            }
        })
        // repeatOnLifecycle starts collecting each time the activity reaches STARTED and cancels
        // the collection when it drops below that state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectAdsState(this@MainActivity)
            }
        }
        main_lottie_animation_view.setAnimation("ic_bg.json")
    }

    /**
     * Runs after storage is granted, by requestImagePermission's onGranted among others. It
     * reloads the pages, restores the overlays and, if an audio request was deferred, makes it
     * now.
     */
    override fun onRecordResumed() {
        super.onRecordResumed()
        updateRecordButtons()
        restoreRecordingState()
        restoreFloatingBall()
        restorePaintCanvas()
        loadRecordData()
        if (pendingNotificationCheck) {
            pendingNotificationCheck = false
            requestRecordAudio()
        }
    }

    private fun onViewClick(view: View) {
        when (view.id) {
            R.id.tvMainGuideOkCover -> {
                onGuideOkClick()
            }

            R.id.tvRequestStoragePermissionOk -> {
                waitingStoragePermission = true
                requestImagePermission()
            }

            R.id.ivRecord -> {
                // Ignored while a recording is running or starting, so a second tap cannot begin
                // another session.
                if (RecorderController.isRecording() || RecorderController.isStarting()) {
                    return
                }
                // The overlay permission is asked for only if it is missing and the user has not
                // opted out of the request. Its result returns as request code 104, which calls
                // dealRecord.
                val noMoreRequestFloatingWindow = PlayerSettings.noMoreRequestFloatingWindow
                val hasFloatPermission = OverlayPermission.hasPermission(this)
                waitingRecordPermission = true
                if (hasFloatPermission || noMoreRequestFloatingWindow) {
                    dealRecord()
                } else {
                    openFloatingWindowPermission()
                }
            }

            // When the recorder is not in the state that matches the button, each control falls
            // back to stopRecord. For example, tapping ivRecordPause while paused stops the
            // recording.
            R.id.ivRecordPause -> {
                if (RecorderController.isRecording()) {
                    RecorderController.pause()
                } else {
                    stopRecord()
                }
            }

            R.id.ivRecordStart -> {
                if (RecorderController.isPaused()) {
                    RecorderController.resume()
                } else {
                    stopRecord()
                }
            }

            R.id.ivRecordStop -> {
                if (RecorderController.isRecording() || RecorderController.isPaused()) {
                    RecorderController.stop()
                } else {
                    stopRecord()
                }
            }

            R.id.ivSetting -> {
                openSettings(this)
            }

            R.id.ivSelectClose -> {
                exitSelectMode()
            }

            R.id.ivSelectAll -> {
                selectAllItems()
            }

            R.id.ivShare -> {
                shareSelected()
            }

            R.id.ivDelete -> {
                deleteVideos()
            }

            R.id.llBottom -> {
                onBottomClick()
            }

            R.id.vsMainGuide -> {
                onBottomClick()
            }

            R.id.nav_layout_video -> {
                selectVideoTab()
            }

            R.id.nav_layout_pic -> {
                selectPictureTab()
            }

            R.id.iv_camera2 -> {
                onCameraClick()
            }

            R.id.iv_shot2 -> {
                setShot()
            }

            R.id.iv_paint2 -> {
                setPaint()
            }

            R.id.iv_floating2 -> {
                floatingRecord()
            }
        }
    }

    /**
     * While recording or starting, back gets the default handling. Otherwise the promotion manager
     * takes the back press.
     */
    private fun handleBackPress() {
        val isRecording =
            RecorderController.isRecording() || RecorderController.isStarting()
        if (isRecording) {
            super.onBackPressed()
        } else {
            ScreenRecorderPromotionManager.onBackPressed(this)
        }
    }

    /**
     * Saves the guide as dismissed, so onResume and onServiceBound restore the overlays from then
     * on. The overlays are restored right away only if storage is granted.
     */
    private fun onGuideOkClick() {
        PlayerSettings.setMainGuide(false)
        vsMainGuide.visibility = View.GONE
        if (hasStoragePermission()) {
            restoreRecordingState()
            restoreFloatingBall()
            restorePaintCanvas()
        }
    }

    private fun onBottomClick() {

    }

    private fun openSettings(context: Context) {
        SettingActivity.launch(context)
    }

    /**
     * If the camera or overlay permission is missing, the dialog is told which ones are already
     * held. Confirming marks the open as pending and runs the overlay check, whose callback calls
     * resumeCameraOpen.
     */
    private fun openCamera() {
        val hasCameraPermission = CameraPermissionHelper.hasPermission(this)
        val hasOverlayPermission = OverlayPermission.hasPermission(this)
        if (!hasCameraPermission || !hasOverlayPermission) {
            showFloatAndCameraDialog(
                themeMode,
                hasOverlayPermission,
                hasCameraPermission,
                {
                    pendingCameraOpen = true
                    checkFloatPermission(themeMode) {
                        resumeCameraOpen()
                    }
                },
                MainActivityOpenCamera2)
            return
        }
        checkFloatPermission(themeMode, MainActivityOpenCamera11(this))
    }

    /**
     * Reached from the overlay-check callback and from request code 1. Clearing the flag first
     * means the second of these two paths finds nothing to do. Without the camera permission, it
     * is requested again instead.
     */
    private fun resumeCameraOpen() {
        if (pendingCameraOpen) {
            pendingCameraOpen = false
            if (CameraPermissionHelper.hasPermission(this)) {
                // The camera window opens only while the camera state is not true, and a null
                // state counts as not true.
                if (viewModel.cameraState.value != true) {
                    CameraFloatManager.getOrCreateInstance().let {
                        it.openCamera(applicationContext)
                    }
                }
            } else {
                CameraPermissionHelper.requestPermission(this)
            }
        }
    }

    /**
     * Shows the floating record ball only if the float-window setting is on.
     */
    private fun restoreRecordingState() {
        if (SettingsManager.isFloatWindowEnabled()) {
            RecorderController.showRecordBall()
        }
    }

    /**
     * The paint ball needs the overlay permission and the hand-paint setting, and it is skipped
     * while the paint canvas is already floating.
     */
    private fun restorePaintCanvas() {
        if (OverlayPermission.hasPermission(applicationContext) && SettingsManager.getHandPaintEnabled()
            && !HandPaintCanvas.isFloatingShowing()
        ) {
            HandPaintBallManager.getOrCreateInstance().showBall(this)
        }
    }

    private fun restoreFloatingBall() {
        if (SettingsManager.getShotBallEnabled()) {
            RecorderController.showShotBall()
        }
    }

    private fun openFloatingWindowPermission() {
        startActivityForResult(
            Intent(
                this, RequestFloatingWindowPermissionActivity::class.java
            ), 104
        )
    }

    /**
     * Counts 3, 2, 1 with one second per step, about three seconds in all. It then moves to the
     * home screen if the app is in the foreground and starts recording. The coroutine belongs to
     * lifecycleScope, so destroying the activity mid-count cancels it and recording never starts.
     */
    private fun dealCountDownBottom() {
        lifecycleScope.launch(Dispatchers.Main) {
            ivRecord.visibility = View.INVISIBLE
            tv_count_down.visibility = View.VISIBLE
            tv_record_tip.visibility = View.VISIBLE
            for (i in 3 downTo 1) {
                tv_count_down.text = i.toString()
                delay(1000)
            }
            if (com.blankj.utilcode.util.AppUtils.isAppForeground()) {
                com.blankj.utilcode.util.ActivityUtils.startHomeActivity()
            }
            RecorderController.startRecording()
        }
    }

    /**
     * Stores the page as well as moving the pager, so a later setupViewPager call reopens this
     * tab.
     */
    private fun selectVideoTab() {
        currentPage = 0
        view_pager.currentItem = 0
        highlightVideoTab()
    }

    private fun selectPictureTab() {
        currentPage = 1
        view_pager.currentItem = 1
        highlightPictureTab()
    }

    /**
     * A null camera state is treated as closed, so the tap opens the camera.
     */
    private fun onCameraClick() {
        if (viewModel.cameraState.value == true) {
            CameraFloatManager.getOrCreateInstance().closeCamera()
        } else {
            openCamera()
        }
    }

    /**
     * Flips the shot-ball flag first. Only after the overlay check calls back is the ball shown or
     * dismissed to match the new value.
     */
    private fun setShot() {
        if (!viewModel.isShotBallEnabled) {
            viewModel.isShotBallEnabled = true
        } else {
            viewModel.isShotBallEnabled = false
        }
        checkFloatPermission(themeMode) {
            updateFloatingBall(viewModel.isShotBallEnabled)
        }
    }

    /**
     * Turning the paint ball off takes effect at once. Turning it on records the state at once,
     * but the ball is shown only after the overlay check calls back.
     */
    private fun setPaint() {
        if (viewModel.paintBallState.value == true) {
            viewModel.setPaintBallEnabled(false)
            HandPaintBallManager.getOrCreateInstance().closeBall()
        } else {
            viewModel.setPaintBallEnabled(true)
            checkFloatPermission(themeMode) {
                HandPaintBallManager.getOrCreateInstance().showBall(this)
            }
        }
    }

    /**
     * Unlike setPaint, the enabled state is saved only inside the overlay-check callback, so a
     * declined check leaves the float window off.
     */
    private fun floatingRecord() {
        if (viewModel.floatWindowState.value == true) {
            viewModel.setFloatWindowEnabled(false)
            RecorderController.hideRecordBall()
        } else {
            checkFloatPermission(themeMode) {
                viewModel.setFloatWindowEnabled(true)
                RecorderController.showRecordBall()
            }
        }
    }

    /**
     * For each of the four tool icons, the idle icon is set for the current theme and then the
     * matching LiveData is observed. The "on" icon is the same in both themes, and the observer
     * reads themeMode when it fires, so a later theme change is reflected.
     */
    private fun observeRecordStates() {
        if (themeMode == 2) {
            iv_camera2.setImageResource(R.mipmap.home_tool2_streaming)
        } else {
            iv_camera2.setImageResource(R.mipmap.home_tool2_streaming_dark)
        }

        viewModel.cameraState.observe(this) { result ->
            if (result) {
                iv_camera2.setImageResource(R.mipmap.home_tool2_streaming_on)
            } else {
                if (themeMode == 2) {
                    iv_camera2.setImageResource(R.mipmap.home_tool2_streaming)
                } else {
                    iv_camera2.setImageResource(R.mipmap.home_tool2_streaming_dark)
                }
            }
        }

        if (themeMode == 2) {
            iv_paint2.setImageResource(R.mipmap.home_tool2_painted)
        } else {
            iv_paint2.setImageResource(R.mipmap.home_tool2_painted_dark)
        }

        viewModel.paintBallState.observe(this) { result ->
            if (result) {
                iv_paint2.setImageResource(R.mipmap.home_tool2_painted_on)
            } else {
                if (themeMode == 2) {
                    iv_paint2.setImageResource(R.mipmap.home_tool2_painted)
                } else {
                    iv_paint2.setImageResource(R.mipmap.home_tool2_painted_dark)
                }
            }
        }

        if (themeMode == 2) {
            iv_floating2.setImageResource(R.mipmap.home_tool2_record)
        } else {
            iv_floating2.setImageResource(R.mipmap.home_tool2_record_dark)
        }

        viewModel.floatWindowState.observe(this) { result ->
            if (result) {
                iv_floating2.setImageResource(R.mipmap.home_tool2_record_on)
            } else {
                if (themeMode == 2) {
                    iv_floating2.setImageResource(R.mipmap.home_tool2_record)
                } else {
                    iv_floating2.setImageResource(R.mipmap.home_tool2_record_dark)
                }
            }
        }

        if (themeMode == 2) {
            iv_shot2.setImageResource(R.mipmap.home_tool2_picture)
        } else {
            iv_shot2.setImageResource(R.mipmap.home_tool2_picture_dark)
        }

        viewModel.floatShotBallState.observe(this) { result ->
            if (result) {
                iv_shot2.setImageResource(R.mipmap.home_tool2_picture_on)
            } else {
                if (themeMode == 2) {
                    iv_shot2.setImageResource(R.mipmap.home_tool2_picture)
                } else {
                    iv_shot2.setImageResource(R.mipmap.home_tool2_picture_dark)
                }
            }
        }
    }

    /**
     * Called from setWidget. Both registrations use the same receiver, so onReceive tells them
     * apart by action.
     */
    private fun registerMediaReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED")
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED")
        // Media mount broadcasts carry a file: data URI, and a filter with a data scheme only
        // matches intents that carry data of that scheme, so the plain "app_exit" action has a
        // filter of its own.
        intentFilter.addDataScheme("file")
        registerReceiver(receiver, intentFilter)
        registerReceiver(receiver, IntentFilter("app_exit"))
    }

    /**
     * "app_exit" closes this screen. A media mount change reloads both pages: an unmount reloads
     * the lists now, and a mount reloads the videos after a delay and shows progress on the
     * pictures.
     */
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "app_exit" -> finish()
                Intent.ACTION_MEDIA_UNMOUNTED -> {
                    try {
                        // If a page has not been created, findFragmentByTag returns null and the
                        // cast throws. The empty catch swallows this, so neither list is
                        // refreshed.
                        val videoFragment =
                            supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment
                        videoFragment.loadVideos()
                        val pictureFragment =
                            supportFragmentManager.findFragmentByTag("f1") as RecordPictureFragment
                        pictureFragment.loadImages()
                    } catch (e: Exception) {
                    }
                }

                Intent.ACTION_MEDIA_MOUNTED -> {
                    try {
                        val videoFragment =
                            supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment
                        videoFragment.reloadDelayed()
                        val pictureFragment =
                            supportFragmentManager.findFragmentByTag("f1") as RecordPictureFragment
                        pictureFragment.showProgressAndRefresh()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Both tabs use the pressed drawables and differ only in tint. The active tab always gets
     * video_new_bg, and the inactive tab's colour depends on themeMode.
     */
    private fun highlightVideoTab() {
        val videoIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_video_pressed, null)
        val pictureIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_picture_pressed, null)
        val activeColor = resources.getColor(R.color.video_new_bg)
        nav_iv_video.setImageDrawable(DrawableUtils.tint(videoIcon, activeColor))
        nav_tv_video.setTextColor(activeColor)

        val inactiveColor = if (themeMode == 2) {
            R.color.home_nav_title_color_normal
        } else {
            R.color.black_theme_big_text
        }
        nav_iv_pic.setImageDrawable(
            DrawableUtils.tint(pictureIcon, resources.getColor(inactiveColor))
        )
        nav_tv_pic.setTextColor(resources.getColor(inactiveColor))
    }

    private fun highlightPictureTab() {
        val videoIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_video_pressed, null)
        val pictureIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_picture_pressed, null)
        val activeColor = resources.getColor(R.color.video_new_bg)
        nav_iv_pic.setImageDrawable(DrawableUtils.tint(pictureIcon, activeColor))
        nav_tv_pic.setTextColor(activeColor)

        val inactiveColor = if (themeMode == 2) {
            R.color.home_nav_title_color_normal
        } else {
            R.color.black_theme_big_text
        }
        nav_iv_video.setImageDrawable(
            DrawableUtils.tint(videoIcon, resources.getColor(inactiveColor))
        )
        nav_tv_video.setTextColor(resources.getColor(inactiveColor))
    }

    /**
     * Maps recorder state to the bottom layout: recording gives (VISIBLE, true, false), paused
     * gives (VISIBLE, false, true), and anything else hides the controls.
     */
    private fun updateRecordButtons() {
        when {
            RecorderController.isRecording() -> setBottomView(View.VISIBLE, true, false)
            RecorderController.isPaused() -> setBottomView(View.VISIBLE, false, true)
            else -> setBottomView(View.GONE, false, false)
        }
    }

    /**
     * isRecording swaps the pause and start buttons and hides the background animation. duration
     * loads the elapsed time once. ivRecord's image is picked with the recording case first, then
     * the paused case, then idle.
     */
    private fun setBottomView(
        visibility: Int,
        isRecording: Boolean,
        duration: Boolean,
    ) {
        rlBottomLayout.visibility = visibility
        durationView.visibility = visibility
        ivRecordStart.visibility = if (isRecording) View.GONE else View.VISIBLE
        ivRecordPause.visibility = if (isRecording) View.VISIBLE else View.GONE
        main_lottie_animation_view.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        // The paused state shows the time reached so far, once. While recording, durationView is
        // not fed from here.
        if (duration) {
            // getRecordState delivers the time through the lambda, and only the third argument is
            // used.
            RecorderManager.getRecordState { _, _, time ->
                durationView.updateDuration(time)
            }
        }
        if (isRecording) {
            ivRecord.setImageResource(R.mipmap.home_screen_bg)
        } else if (duration) {
            ivRecord.setImageDrawable(null)
        } else {
            ivRecord.setImageResource(R.drawable.ic_home_record)
        }
    }

    private fun stopRecord() {
        RecorderController.stop()
    }

    private fun refreshRecordState() {
        RecorderController.onCaptureResult()
    }

    /**
     * Entering selection hides the collapsing header, sets the title count to 0 and disables share
     * and delete until refreshSelectTitle sees a selection. Leaving shows the header and resets
     * the title without a count.
     */
    fun setSelectMode(inSelection: Boolean) {
        val title = StringBuffer()
        if (inSelection) {
            if (collapsing.visibility == View.VISIBLE) {
                collapsing.visibility = View.GONE
            }
            title.append(resources.getString(R.string.fenvaro_select))
                .append("(").append(0).append(")")
            tvSelectTitle.text = title
            val icon = ResourcesCompat.getDrawable(resources, R.mipmap.home_ic1_select_no_dark, null)
            var color = R.color.black_theme_icon
            if (themeMode == 2) {
                color = R.color.app_title_color
            }
            ivSelectAll.setImageDrawable(DrawableUtils.tint(icon, resources.getColor(color)))
            setActionIconsEnabled(false)
        } else {
            if (collapsing.visibility == View.GONE) {
                collapsing.visibility = View.VISIBLE
            }
            tvSelectTitle.setText(R.string.fenvaro_select)
        }
        setViewAnimation(inSelection)
    }

    /**
     * Without storage, it shows the permission tip with a background for the current theme and
     * hides the app bar. With storage, it builds the pages and syncs the record buttons. It reads
     * themeMode, so it must follow applyTheme.
     */
    private fun checkStoragePermission() {
        if (!hasStoragePermission()) {
            if (themeMode == 2) {
                coordinatorLayout.setBackgroundColor(resources.getColor(R.color.white))
                ivStorage.setImageResource(R.mipmap.img_store_bg_nopermissionmap)
            } else {
                coordinatorLayout.setBackgroundColor(resources.getColor(R.color.black_theme_content_bg))
                ivStorage.setImageResource(R.mipmap.img_store_bg_nopermissionmap_dark)
            }
            vsStoragePermissionTip.visibility = View.VISIBLE
            app_bar.visibility = View.GONE
        } else {
            loadRecordData()
            updateRecordButtons()
        }
    }

    /**
     * With a pending notification check, the pages are built at once. Otherwise showRecordData
     * runs directly when checkNotificationPermission returns true, or later only if that call
     * invokes the lambda.
     */
    private fun loadRecordData() {
        if (pendingNotificationCheck) {
            showRecordData()
        } else {
            if (checkNotificationPermission {
                    showRecordData()
                }) {
                showRecordData()
            }
        }
    }

    private fun showRecordData() {
        setupViewPager()
    }

    /**
     * A new adapter is set on every call, and the page is reset to currentPage. With an offscreen
     * limit of 2, both pages stay created, which lets the "f0" and "f1" tag lookups elsewhere find
     * both fragments.
     */
    private fun setupViewPager() {
        vsStoragePermissionTip.visibility = View.GONE
        app_bar.visibility = View.VISIBLE
        bottom_nav_view.visibility = View.VISIBLE
        ivRecord.visibility = View.VISIBLE
        view_pager.adapter = HomeViewPagerAdapter(this)
        view_pager.offscreenPageLimit = 2
        view_pager.currentItem = currentPage

        view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            private var currentState = 0

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                if (state == ViewPager2.SCROLL_STATE_IDLE && currentState != ViewPager2.SCROLL_STATE_SETTLING) {
                    val currentItem = view_pager.currentItem
                }
                currentState = state
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Keeps the tab highlight in step with swipes. Positions other than 0 and 1 change
            // nothing.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position == 0) {
                    highlightVideoTab()
                } else if (position == 1) {
                    highlightPictureTab()
                }
            }
        })
    }

    /**
     * INVISIBLE rather than GONE, so the guide still takes up its layout space when hidden.
     */
    private fun updateGuideVisibility() {
        if (PlayerSettings.mainGuide) {
            vsMainGuide.visibility = View.VISIBLE
        } else {
            vsMainGuide.visibility = View.INVISIBLE
        }
    }

    /**
     * Example: a stored value of 1 with the system in night mode resolves to 3, the dark branch,
     * while a stored 2 stays light. setDefaultNightMode applies to the whole process, and the
     * views below are recoloured explicitly.
     */
    private fun applyTheme() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        lastThemeSetting = mSharedPreferences.getInt("theme", 1)
        var resolvedTheme = lastThemeSetting
        if (resolvedTheme == 1) {
            val uiModeManager = getSystemService("uimode") as UiModeManager
            resolvedTheme = if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        }
        themeMode = resolvedTheme
        if (themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
        }
        // Despite its name, this colour fills the status bar, navigation bar, title bar and
        // llBottom backgrounds. The icons are tinted with other colours.
        val settingsIconColor: Int
        val settingIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_ic_setting, null)
        val backIcon = ResourcesCompat.getDrawable(resources, R.mipmap.saved_ic_back, null)
        if (themeMode == 2) {
            settingsIconColor = R.color.app_title_bar_bg
            setStatusBarColor(ResourcesCompat.getColor(resources, settingsIconColor, null))
            StatusBarUtils.setLightStatusBar(this)
            window.navigationBarColor = resources.getColor(settingsIconColor)
            app_title_bar.setBackgroundColor(resources.getColor(settingsIconColor))
            ivSetting.setImageDrawable(
                DrawableUtils.tint(settingIcon, resources.getColor(R.color.app_title_color))
            )
            ivSelectClose.setImageDrawable(
                DrawableUtils.tint(backIcon, resources.getColor(R.color.app_title_color))
            )
            tvSelectTitle.setTextColor(resources.getColor(R.color.black))
            app_bar.setBackgroundColor(resources.getColor(R.color.white))
            collapsing.setContentScrimColor(resources.getColor(R.color.white))
            bottom_nav_view.background = resources.getDrawable(R.mipmap.home_bg)
            llBottom.setBackgroundColor(resources.getColor(settingsIconColor))
        } else {
            settingsIconColor = R.color.black_theme_status_bar_bg
            setStatusBarColor(ResourcesCompat.getColor(resources, settingsIconColor, null))
            StatusBarUtils.setDarkStatusBar(this)
            window.navigationBarColor = resources.getColor(settingsIconColor)
            app_title_bar.setBackgroundColor(resources.getColor(settingsIconColor))
            ivSetting.setImageDrawable(
                DrawableUtils.tint(settingIcon, resources.getColor(R.color.black_theme_icon))
            )
            ivSelectClose.setImageDrawable(
                DrawableUtils.tint(backIcon, resources.getColor(R.color.black_theme_icon))
            )
            tvSelectTitle.setTextColor(resources.getColor(R.color.black_theme_big_text))
            app_bar.setBackgroundColor(resources.getColor(R.color.black_theme_content_bg))
            collapsing.setContentScrimColor(resources.getColor(R.color.black_theme_content_bg))
            bottom_nav_view.background = resources.getDrawable(R.mipmap.home_bg_dark)
            llBottom.setBackgroundColor(resources.getColor(settingsIconColor))
        }

        // Runs after themeMode is set, so the tool icons and the tab highlight use the new theme.
        observeRecordStates()
        if (view_pager.currentItem == 0) {
            highlightVideoTab()
        } else {
            highlightPictureTab()
        }
    }

    /**
     * The tint and the enabled state change together, so a disabled button also looks greyed out.
     * The colour depends on both the enabled state and the theme, which gives four combinations.
     */
    private fun setActionIconsEnabled(enabled: Boolean) {
        val shareIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_ic2_share, null)
        val deleteIcon = ResourcesCompat.getDrawable(resources, R.mipmap.home_ic2_delete, null)
        val iconColor = if (enabled) {
            if (themeMode == 2) {
                R.color.app_title_color
            } else {
                R.color.black_theme_icon
            }
        } else {
            if (themeMode == 2) {
                R.color.white_theme_no_enable
            } else {
                R.color.black_theme_no_enable
            }
        }
        ivShare.setImageDrawable(DrawableUtils.tint(shareIcon, resources.getColor(iconColor)))
        ivDelete.setImageDrawable(DrawableUtils.tint(deleteIcon, resources.getColor(iconColor)))
        ivShare.isEnabled = enabled
        ivDelete.isEnabled = enabled
    }

    /**
     * Entering selection hides the record controls and turns off swiping, so the selection stays
     * on one page. The titles swap, the record layout and bottom navigation slide off the bottom
     * of the screen, and llBottom rises into view.
     */
    private fun setViewAnimation(inSelection: Boolean) {
        if (inSelection) {
            llRecorderControl.visibility = View.GONE
            view_pager.isUserInputEnabled = false
            ViewAnimator.let {
                it.slide(this, rlAppTitle, 0, -rlAppTitle.height)
                it.slide(this, rlSelectTitle, -rlSelectTitle.height, 0)
                it.animate(this, layout_record, layout_record.top, AndroidUtils.getScreenHeight()) {
                    layout_record.visibility = View.GONE
                }
                it.animate(
                    this,
                    bottom_nav_view,
                    bottom_nav_view.top,
                    AndroidUtils.getScreenHeight()
                ) {
                    bottom_nav_view.visibility = View.GONE
                }
                it.animate(
                    this,
                    llBottom,
                    AndroidUtils.getScreenHeight(),
                    llBottom.top - llBottom.height
                ) {
                    // After llBottom arrives, the ad is hidden and the current list gets bottom
                    // padding equal to llBottom's height, so its last items are not covered.
                    adLayout.visibility = View.GONE
                    when (view_pager.currentItem) {
                        0 -> {
                            val fragment =
                                supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                            (fragment.view?.findViewById<View>(R.id.recyclerView) as RecyclerView)
                                .setPadding(0, 0, 0, llBottom.height)
                        }

                        1 -> {
                            val fragment =
                                supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                            (fragment.view?.findViewById<View>(R.id.recyclerView) as RecyclerView)
                                .setPadding(0, 0, 0, llBottom.height)
                        }
                    }
                }
            }
        } else {
            // Leaving selection clears the padding at once and then plays the entering animations
            // in reverse.
            view_pager.isUserInputEnabled = true
            adLayout.visibility = View.VISIBLE
            when (view_pager.currentItem) {
                0 -> {
                    val fragment =
                        supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                    (fragment.view?.findViewById<View>(R.id.recyclerView) as RecyclerView)
                        .setPadding(0, 0, 0, 0)
                }

                1 -> {
                    val fragment =
                        supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                    (fragment.view?.findViewById<View>(R.id.recyclerView) as RecyclerView)
                        .setPadding(0, 0, 0, 0)
                }
            }
            ViewAnimator.let {
                it.slide(this, rlAppTitle, -rlAppTitle.height, 0)
                it.slide(this, rlSelectTitle, 0, -rlSelectTitle.height)
                layout_record.visibility = View.VISIBLE
                it.slide(
                    this,
                    layout_record,
                    AndroidUtils.getScreenHeight(),
                    layout_record.top
                )
                bottom_nav_view.visibility = View.VISIBLE
                it.animate(
                    this,
                    bottom_nav_view,
                    AndroidUtils.getScreenHeight(),
                    bottom_nav_view.top
                ) {
                    llRecorderControl.visibility = View.VISIBLE
                }
                it.slide(
                    this,
                    llBottom,
                    llBottom.top - llBottom.height,
                    AndroidUtils.getScreenHeight()
                )
            }
        }
    }

    /**
     * The video page syncs its list state and the picture page toggles select-all. Both then
     * refresh the count in the title.
     */
    private fun selectAllItems() {
        when (view_pager.currentItem) {
            0 -> {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                videoFragment.syncListState()
                refreshSelectTitle()
            }

            1 -> {
                val pictureFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                pictureFragment.toggleSelectAll()
                refreshSelectTitle()
            }
        }
    }

    /**
     * Clears any selection before inserting the image and redrawing the list. If the picture page
     * does not exist, the cast throws and the exception is caught and printed.
     */
    private fun addPicture(picturePath: Uri?) {
        try {
            val pictureFragment =
                supportFragmentManager.findFragmentByTag("f1") as RecordPictureFragment
            pictureFragment.viewModel.clearSelection()
            pictureFragment.addImageFromUri(picturePath)
            pictureFragment.imageListAdapter.notifyDataSetChanged()
            refreshSelectTitle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the selection on the video page and hands it the new video info. A missing page is
     * caught the same way as in addPicture.
     */
    private fun addVideo(videoInfo: VideoInfo?) {
        try {
            val videoFragment =
                supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment
            videoFragment.viewModel.clearSelection()
            videoFragment.updateVideoInfo(videoInfo)
            refreshSelectTitle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Two or more URIs are shared with shareFiles and exactly one with shareVideo, on both pages.
     * With none, nothing is shared, and selection mode is still left if it was active.
     */
    private fun shareSelected() {
        when (view_pager.currentItem) {
            0 -> {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                val uris = videoFragment.viewModel.getVideoUris()
                when {
                    uris.size > 1 -> {
                        shareFiles(uris)
                    }

                    uris.size == 1 -> {
                        shareVideo(uris[0])
                    }
                }
                if (videoFragment.viewModel.isSelectionMode) {
                    exitSelectMode()
                }
            }

            1 -> {
                val pictureFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                val uris = pictureFragment.viewModel.getImageUris()
                when {
                    uris.size > 1 -> {
                        shareFiles(uris)
                    }

                    uris.size == 1 -> {
                        shareVideo(uris[0])
                    }
                }
                if (pictureFragment.viewModel.isSelectionMode) {
                    exitSelectMode()
                }
            }
        }
    }

    private fun dealRecord() {
        // audioReady is true when the microphone is granted or audio recording is off. For
        // example, with audio off and storage granted, the combined flag is true.
        val audioReady = hasAudioPermission() || !RecorderController.isAudioEnabled()
        val storageGranted = hasStoragePermission()
        // With both permissions the start of recording is triggered only by the broadcast that
        // MainActivityDealRecord1 sends; otherwise it marks the audio request as pending (made once
        // storage is granted, in onRecordResumed) and shows the permission dialog.
        MainActivityDealRecord1(audioReady && storageGranted, this).invoke()
    }

    /**
     * Public setters, so code outside this class can set the flags that loadRecordData,
     * onRecordResumed and bindRecordService read.
     */
    fun setNotificationPending(pending: Boolean) {
        pendingNotificationCheck = pending
    }

    fun setWaitingRecord(waiting: Boolean) {
        waitingRecordPermission = waiting
    }

    /**
     * The dialog receives which permissions are already held; authorizing asks for the one still
     * missing, storage first, and cancelling (MainActivityDealRecord2) stops waiting and, without
     * the microphone, turns audio recording off.
     */
    fun requestPermissionsFlow() {
        val audioReady = hasAudioPermission() || !RecorderController.isAudioEnabled()
        val storageGranted = hasStoragePermission()
        showRecordPermissionDialog(themeMode, audioReady, storageGranted, {
            if (!storageGranted) {
                waitingRecordPermission = true
                requestImagePermission()
            } else if (!audioReady) {
                requestRecordAudio()
            }
        }, MainActivityDealRecord2(audioReady, this))
    }

    /**
     * Above Android Q, the system delete-confirmation flow is used. On Q and below, this activity
     * shows its own confirm dialog and deletes through the current page's view model, and the
     * callback reloads the list, leaves selection and shows a toast.
     */
    private fun deleteVideos() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            requestDeleteSystem()
        } else {
            val builder = AlertDialog.Builder(
                this, if (themeMode == 2) R.style.LightDialog else R.style.NightDialog
            )
            builder.setTitle(R.string.da)
                .setMessage(R.string.dd)
                .setPositiveButton(R.string.d_) { dialog, _ ->
                    val currentItem = view_pager.currentItem
                    if (currentItem == 0) {
                        val videoFragment =
                            supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                        videoFragment.viewModel.deleteVideos(
                            this,
                            videoFragment.viewModel.getVideoUris()
                        ) {
                            videoFragment.loadVideos()
                            if (videoFragment.viewModel.isSelectionMode) {
                                exitSelectMode()
                            }
                            refreshSelectTitle()
                            showToast(R.string.df)
                        }
                    } else if (currentItem == 1) {
                        val pictureFragment =
                            supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                        pictureFragment.viewModel.deleteVideos(
                            this,
                            pictureFragment.viewModel.getImageUris()
                        ) {
                            pictureFragment.loadImages()
                            if (pictureFragment.viewModel.isSelectionMode) {
                                exitSelectMode()
                            }
                            refreshSelectTitle()
                            showToast(R.string.df)
                        }
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.hm) { dialog, _ ->
                    dialog.dismiss()
                }.create().show()

        }
    }

    /**
     * MediaStore.createDeleteRequest makes the system ask the user. The result comes back as 1003
     * for videos or 1005 for pictures. If building the video request throws, nothing is shown.
     */
    private fun requestDeleteSystem() {
        when (view_pager.currentItem) {
            0 -> {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                val deleteRequest = try {
                    MediaStore.createDeleteRequest(
                        contentResolver,
                        videoFragment.viewModel.getVideoUris()
                    )
                } catch (e: Exception) {
                    return
                }
                startIntentSenderForResult(deleteRequest.intentSender, 1003, null, 0, 0, 0)
            }

            1 -> {
                val pictureFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                val intentSender =
                    MediaStore.createDeleteRequest(
                        contentResolver,
                        pictureFragment.viewModel.getImageUris()
                    ).intentSender
                startIntentSenderForResult(intentSender, 1005, null, 0, 0, 0)
            }
        }
    }

    /**
     * Reached from a settings result that asks for a refresh.
     */
    private fun refreshVideoList() {
        val videoFragment = supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment
        videoFragment.loadVideos()
    }

    /**
     * Only sets selection mode off in the current page's view model. Other pages keep their own
     * mode.
     */
    private fun exitSelectMode() {
        when (view_pager.currentItem) {
            0 -> {
                val fragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                fragment.viewModel.setSelectionMode(false)
            }

            1 -> {
                val fragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                fragment.viewModel.setSelectionMode(false)
            }
        }
    }

    /**
     * On grant, onRecordResumed reloads the pages and makes any deferred audio request. On
     * permanent denial, bindRecordService shows the storage dialog if a waiting flag is set. A
     * rationale or a cancel does nothing.
     */
    private fun requestImagePermission() {
        PermissionTool.requestPermissionByType(
            this, PermissionTool.RequestType.IMAGE,
            true, object : PermissionTool.PermissionCallback {
                override fun onGranted() {
                    this@MainActivity.onRecordResumed()
                }

                override fun onRationaleNeeded() {
                }

                override fun onPermanentlyDenied() {
                    this@MainActivity.bindRecordService()
                }

                override fun cancel() {
                }
            })
    }

    /**
     * Looks the page up with an is check, so a missing fragment skips the refresh, but the toast
     * still shows after RESULT_OK.
     */
    private fun onVideoDeleteResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val fragment = getFragmentAt(0)
            if (fragment is RecordVideoFragment) {
                fragment.loadVideos()
                if (fragment.viewModel.isSelectionMode) {
                    exitSelectMode()
                }
                refreshSelectTitle()
            }
            showToast(R.string.df)
        }
    }

    private fun onPictureDeleteResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val fragment = getFragmentAt(1)
            if (fragment is RecordPictureFragment) {
                fragment.loadImages()
                if (fragment.viewModel.isSelectionMode) {
                    exitSelectMode()
                }
                refreshSelectTitle()
            }
            showToast(R.string.df)
        }
    }

    /**
     * On RESULT_OK for request 1001 on the video page, the fragment's deleteVideo is called with
     * the selected video.
     */
    private fun onShareResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val currentItem = view_pager.currentItem
            if (currentItem == 0) {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                videoFragment.deleteVideo(
                    this,
                    videoFragment.viewModel.selectedVideo.value as VideoInfo?
                )
            } else if (currentItem == 1) {
                val pictureFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
            }
        }
    }

    /**
     * Renames the selected video using renameText. The !! throws if renameText has no value.
     */
    private fun onRenameResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val currentItem = view_pager.currentItem
            if (currentItem == 0) {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment
                videoFragment.renameVideo(
                    this,
                    videoFragment.viewModel.selectedVideo.value as VideoInfo?,
                    videoFragment.viewModel.renameText.value!!
                )
            }
        }
    }

    /**
     * Refreshes the videos only when the result is OK and the "refresh" extra is true. A missing
     * extra counts as false.
     */
    private fun onSettingsResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data?.getBooleanExtra("refresh", false) == true) {
                refreshVideoList()
            }
        }
    }

    // FragmentStateAdapter tags the pager's fragments as "f" + position.
    private fun getFragmentAt(index: Int): Fragment? {
        return supportFragmentManager.findFragmentByTag("f$index")
    }

    /**
     * True when either page is in selection mode. A page whose fragment is missing counts as not
     * selecting.
     */
    private fun hasActiveSelection(): Boolean {
        val videoFragment = getFragmentAt(0)
        val videoInSelection =
            videoFragment is RecordVideoFragment && videoFragment.viewModel.isSelectionMode
        val pictureFragment = getFragmentAt(1)
        if (pictureFragment is RecordPictureFragment && pictureFragment.viewModel
                .isSelectionMode
        ) {
            return true
        }
        return videoInSelection
    }

    /**
     * Showing the shot ball needs the overlay permission, and without it nothing is shown.
     * Dismissing needs no permission.
     */
    private fun updateFloatingBall(isChecked: Boolean) {
        if (isChecked) {
            if (OverlayPermission.hasPermission(this)) {
                RecorderController.showShotBall()
            }
        } else {
            FloatShotBallWindowManager.dismissOverlay()
        }
    }

    /**
     * Sets the title to the select text followed by the count in parentheses. Example: with 5
     * items and 5 selected, the select-all icon shows on; with 3 selected, the tinted none icon
     * shows. Share and delete are enabled for any count above zero. An empty list with nothing
     * selected also counts as all selected.
     */
    fun refreshSelectTitle() {
        when (view_pager.currentItem) {
            0 -> {
                val videoFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordVideoFragment
                val title = StringBuffer()
                    .append(resources.getString(R.string.fenvaro_select))
                    .append("(").append(videoFragment.viewModel.getSelectedCount()).append(")")
                tvSelectTitle.text = title
                if (videoFragment.videoListAdapter.data.size == videoFragment.viewModel.getSelectedCount()) {
                    ivSelectAll.setImageResource(R.mipmap.home_ic1_select_on)
                } else {
                    val selectNoneIcon = ResourcesCompat.getDrawable(
                        resources,
                        R.mipmap.home_ic1_select_no_dark, null
                    )
                    var color = R.color.black_theme_icon
                    if (themeMode == 2) {
                        color = R.color.app_title_color
                    }
                    ivSelectAll.setImageDrawable(
                        DrawableUtils.tint(
                            selectNoneIcon, resources.getColor(color)
                        )
                    )
                }
                setActionIconsEnabled(videoFragment.viewModel.getSelectedCount() > 0)
            }

            1 -> {
                val pictureFragment =
                    supportFragmentManager.findFragmentByTag("f" + view_pager.currentItem) as RecordPictureFragment
                val title = StringBuffer()
                    .append(resources.getString(R.string.fenvaro_select))
                    .append("(").append(pictureFragment.viewModel.getSelectedCount())
                    .append(")")
                tvSelectTitle.text = title
                if (pictureFragment.imageListAdapter.getImageItems().size == pictureFragment.viewModel
                        .getSelectedCount()
                ) {
                    ivSelectAll.setImageResource(R.mipmap.home_ic1_select_on)
                } else {
                    val selectNoneIcon = ResourcesCompat.getDrawable(
                        resources,
                        R.mipmap.home_ic1_select_no_dark, null
                    )
                    var color = R.color.black_theme_icon
                    if (themeMode == 2) {
                        color = R.color.app_title_color
                    }
                    ivSelectAll.setImageDrawable(
                        DrawableUtils.tint(
                            selectNoneIcon, resources.getColor(color)
                        )
                    )
                }
                setActionIconsEnabled(pictureFragment.viewModel.getSelectedCount() > 0)
            }
        }
    }
}
