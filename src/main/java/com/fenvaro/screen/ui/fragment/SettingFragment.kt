/*
 * Shows and edits the screen recorder's settings: recording quality, audio source, overlay tools
 * such as the shot ball and the hand-paint ball, the camera preview, countdown, shake, end time,
 * storage and theme. initData resolves the theme from shared preferences and recolors every row,
 * then refreshSettings copies stored values into the switches and labels, registers a broadcast
 * receiver once, and attaches LiveData observers. initView routes every row tap through one
 * listener to onSettingClick, and each branch there writes to the view model or to SizeSettings
 * and then updates the matching widget. Several toggles go through showFloatPermissionDialog,
 * which runs its action only when overlay permission is already held. appContext and mainActivity
 * are shared by almost every method and are set only in initData; recordingSeconds is fed by
 * recorder callbacks and passed to the end-time dialog.
 */
package com.fenvaro.screen.ui.fragment

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.library.mode.VideoInfo
import recorder.RecorderController
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.ClickEffectGuideActivity
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.activity.RecycleBinActivity
import com.fenvaro.screen.ui.activity.WatermarkActivity
import com.fenvaro.screen.ui.base.BindingBaseFragment as BaseFragment
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.view.MyCameraXView
import com.fenvaro.screen.ui.view.HandPaintBallManager
import settings.SizeSettings
import databinding.SettingBinding
import com.fenvaro.screen.ui.dialog.AudioRecordModeDialog as AudioSourceDialog
import dialog.EndTimeDialog
import dialog.RecordingDialog
import com.fenvaro.screen.ui.dialog.SavePathDialog
import com.fenvaro.screen.ui.dialog.ThemeModeDialog as ThemeChoiceDialog
import callback.RecorderListener as RecordingListener
import app.promotion.ScreenRecorderPromotionManager
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import permission.OverlayPermission
import net.fenvaro.android.xmlparser.utils.CommonUtils as RateHelper
import app.permission.requestRecordAudio
import statusbar.StatusBarHelper
import app.player.BroadcastSender as BroadcastHelper
import com.fenvaro.screen.ui.utils.checkAudioPermission
import com.fenvaro.screen.ui.utils.getStorageInfo
import com.fenvaro.screen.ui.utils.hasAudioPermission
import com.fenvaro.screen.ui.utils.showStorageMicPermissionDialog
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.manager.FloatWindowManager
import app.player.DrawableUtils.tint
import app.player.CameraPermissionHelper
import app.player.StorageUtils
import app.viewmodel.VideoSettingsViewModel as SettingViewModel

/**
 * Implements the recorder listener so it can follow elapsed recording time; of its callbacks only
 * onTick and onStopped do any work here.
 */
class SettingFragment : BaseFragment<SettingBinding>(), RecordingListener {

    /**
     * Created on first access through createViewModel and scoped to this fragment by
     * ViewModelProvider(this), so every call here reads and writes the same instance.
     */
    val viewModel: SettingViewModel by lazy { createViewModel() }
    /**
     * Whole seconds recorded so far, used only as the starting value for EndTimeDialog; it is 0
     * before any tick and after a stop.
     */
    private var recordingSeconds = 0
    /**
     * Holds the most recently created save-path dialog so the storage receiver can refresh it
     * while it is on screen; it stays null until the save-path row is tapped.
     */
    private var savePathDialog: SavePathDialog? = null
    /**
     * Guards both registration and unregistration of receiver, so initData can run many times and
     * onDestroyView does not unregister a receiver that was never registered.
     */
    private var receiverRegistered = false
    /**
     * Set in initData; any method that reads it before initData has completed throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Set in initData by casting the host activity, so this fragment works only inside
     * MainActivity; its themeMode, lastThemeSetting and mSharedPreferences hold the theme state
     * shared with this screen.
     */
    private lateinit var mainActivity: MainActivity

    override fun onCreateBinding(layoutInflater: LayoutInflater, container: ViewGroup?): SettingBinding =
        SettingBinding.inflate(layoutInflater, container, false)

    /**
     * ViewModelProvider returns the existing instance for this fragment if one is present and
     * creates one otherwise.
     */
    private fun createViewModel(): SettingViewModel =
        ViewModelProvider(this).get(SettingViewModel::class.java)

    companion object {
        fun newInstance(): SettingFragment = SettingFragment()
    }

    /**
     * One receiver object serves both filters from registerStorageReceiver: the app's own
     * "app_exit" and "change_setting" actions, and the media mount and unmount broadcasts.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a null action returns at once through the elvis return, and actions
            // not listed fall through doing nothing.
            when (intent?.action ?: return) {
                "app_exit" -> mainActivity.finish()
                "change_setting" -> refreshSettings()

                // A card being mounted matters only when the user chose the SD card as save
                // location; with internal storage selected the label and free size do not depend
                // on it.
                Intent.ACTION_MEDIA_MOUNTED -> {
                    val isUsed = PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean("is_used_sd_card", false)
                    // The preference is read fresh on every broadcast, so a change made in the
                    // save-path dialog applies to the next event without re-registering.
                    if (isUsed) {
                        refreshStorageInfo()
                        // The dialog is refreshed only while showing; a dismissed dialog is left
                        // alone and a new one is built the next time the row is tapped.
                        savePathDialog?.let { if (it.isShowing) it.refreshStorageInfo() }
                    }
                }

                // Same handling as mount; after an unmount refreshStorageInfo finds at most one
                // media directory or a null second entry and falls back to internal storage.
                Intent.ACTION_MEDIA_UNMOUNTED -> {
                    val isUsed = PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean("is_used_sd_card", false)
                    if (isUsed) {
                        refreshStorageInfo()
                        savePathDialog?.let { if (it.isShowing) it.refreshStorageInfo() }
                    }
                }
            }
        }
    }

    /**
     * Pausing needs no change on this screen; recordingSeconds keeps its last value.
     */
    override fun onPaused() {
    }

    /**
     * Resetting here means an end-time dialog opened after a stop does not start from the previous
     * recording's length.
     */
    override fun onStopped(videoInfo: VideoInfo?) {
        recordingSeconds = 0
    }

    /**
     * Integer division truncates, so a tick of 1999 ms gives 1 second and one of 65432 ms gives
     * 65.
     */
    override fun onTick(time: Long) {
        recordingSeconds = (time / 1000).toInt()
    }

    override fun onResumed() {
    }

    /**
     * Runs on the first setup and again from showThemeDialog, so every step here must be safe to
     * repeat.
     */
    override fun initData() {
        super.initData()
        // When the fragment is not attached it returns before appContext and mainActivity are set,
        // and every later step is skipped.
        val context = context ?: return
        val activity = activity ?: return
        // Kept for use in click handlers, dialogs and the receiver, which may run when the
        // fragment's context lookup would be inconvenient.
        appContext = context
        mainActivity = activity as MainActivity
        // applyTheme must come before refreshSettings: it sets mainActivity.lastThemeSetting,
        // which setThemeText reads, and themeMode, which the dialogs and refreshSettings rely on.
        applyTheme()
        refreshSettings()
        // This runs again each time initData runs, for example after a theme change. The receiver
        // is registered only once until the view is destroyed.
        registerStorageReceiver()
        // Binds the camera status, paint-ball and shot-ball LiveData to their switches and the
        // floating window's shown state to the hide-float row, with the fragment as lifecycle
        // owner.
        observeViewModel()
    }

    /**
     * All rows share one listener that dispatches on view id in onSettingClick, so a new row needs
     * both a setOnClickListener call here and a branch there.
     */
    override fun initView() {
        super.initView()
        val clickListener = View.OnClickListener { view -> onSettingClick(view) }
        binding.rl1.setOnClickListener(clickListener)
        binding.rl2.setOnClickListener(clickListener)
        binding.rl3.setOnClickListener(clickListener)
        binding.rl4.setOnClickListener(clickListener)
        binding.rl5.setOnClickListener(clickListener)
        binding.rl6.setOnClickListener(clickListener)
        binding.rl6.setOnClickListener(clickListener)
        binding.rl7.setOnClickListener(clickListener)
        binding.rl8.setOnClickListener(clickListener)
        binding.settingRlClickEffect.setOnClickListener(clickListener)
        binding.rl11.setOnClickListener(clickListener)
        binding.rl12.setOnClickListener(clickListener)
        binding.floatingWindowLayout.setOnClickListener(clickListener)
        binding.llRecordingHideFloat.setOnClickListener(clickListener)
        binding.llEndTimeRecording.setOnClickListener(clickListener)
        binding.llWatermark.setOnClickListener(clickListener)
        binding.rlShotTip.setOnClickListener(clickListener)
        binding.rlShotTipSound.setOnClickListener(clickListener)
        binding.rlShotBall.setOnClickListener(clickListener)
        binding.rlStreaming.setOnClickListener(clickListener)
        binding.layoutRecycle.setOnClickListener(clickListener)
        binding.layoutTheme.setOnClickListener(clickListener)
        binding.rl10.setOnClickListener(clickListener)
        binding.rlHandPaint.setOnClickListener(clickListener)
        binding.layoutFeedback.setOnClickListener(clickListener)
        binding.clRateForUs.setOnClickListener(clickListener)
        // Paired with removeListener in onDestroyView, so onTick and onStopped reach this fragment
        // only while its view exists.
        RecorderController.addListener(this)
    }

    override fun onUriReady(uri: Uri?) {
    }

    /**
     * Undoes what initView and registerStorageReceiver set up before the base class tears the view
     * down.
     */
    override fun onDestroyView() {
        RecorderController.removeListener(this)
        // unregisterReceiver removes the receiver from every filter it was registered with, so
        // this single call covers both registrations.
        if (receiverRegistered) {
            appContext.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        // Clearing the flag first lets a newly created view register the receiver again on its
        // next initData.
        super.onDestroyView()
    }

    override fun start() {
    }

    /**
     * Always returns false, with no other effect.
     */
    override fun stop(): Boolean = false

    /**
     * Ids without a branch are ignored; each branch calls one handler that updates stored settings
     * and the matching widget itself.
     */
    private fun onSettingClick(view: View) {
        when (view.id) {
            // rl1 is the row asking for overlay permission, which refreshPermissionUi shows only
            // while that permission is missing.
            R.id.rl1 -> initAdsAndPermission()
            R.id.rl2 -> showResolutionDialog()
            R.id.rl3 -> showBitrateDialog()
            R.id.rl4 -> showFrameRateDialog()
            R.id.rl5 -> showOrientationDialog()
            R.id.rl6 -> onAudioSourceClick()
            R.id.rl7 -> onCountdownClick()
            R.id.rl8 -> toggleShake()
            R.id.setting_rl_click_effect -> openClickEffectGuide()
            R.id.rl11 -> checkUpdate()
            R.id.rl12 -> openPrivacyPolicy()
            R.id.floating_window_layout -> toggleFloatingWindow()
            R.id.ll_recording_hide_float -> toggleHideFloat()
            R.id.ll_end_time_recording -> onEndTimeRecordingClick()
            R.id.ll_watermark -> openWatermark()
            R.id.rl_shot_tip -> toggleShotTip()
            R.id.rl_shot_tip_sound -> toggleShotSound()
            R.id.rl_shot_ball -> toggleShotBall()
            R.id.rl_streaming -> onStreamingClick()
            R.id.layout_recycle -> openRecycleBin()
            R.id.layout_theme -> showThemeDialog()
            // Opens the dialog for choosing internal or SD storage; its result updates the storage
            // labels through a callback.
            R.id.rl10 -> showSavePathDialog()
            R.id.rl_hand_paint -> onHandPaintClick()
            R.id.layout_feedback -> openFeedback()
            R.id.cl_rate_for_us -> rateForUs()
        }
    }

    fun openClickEffectGuide() {
        startActivity(Intent(appContext, ClickEffectGuideActivity::class.java))
    }

    /**
     * The stored value becomes the opposite of the switch before the permission check, so without
     * overlay permission the stored setting still changes while the switch does not.
     */
    fun toggleShotBall() {
        viewModel.setShotBallEnabled(!binding.shotBallSwitch.isChecked)
        // Reads the value back from the view model so the switch and overlay follow what was
        // stored, not the switch state read a moment earlier.
        showFloatPermissionDialog { setShotBallEnabled(viewModel.isShotBallEnabled()) }
    }

    /**
     * The switch is flipped first and its new state is then stored, so for example an unchecked
     * switch becomes checked and true is saved.
     */
    private fun toggleFloatingWindow() {
        binding.floatingWindowSwitch.isChecked = !binding.floatingWindowSwitch.isChecked
        viewModel.setFloatWindowEnabled(binding.floatingWindowSwitch.isChecked)
    }

    /**
     * Writes the inverted value, then reads it back so the switch always shows the stored state.
     */
    private fun toggleCountDown() {
        viewModel.setCountDownEnabled(!viewModel.isCountDownEnabled())
        setStartCountdownEnabled(viewModel.isCountDownEnabled())
    }

    /**
     * Reached from rl8 and stores the inverted shake setting before anything else reads it.
     */
    fun toggleShake() {
        viewModel.setShakeEnabled(!viewModel.isShakeEnabled())
        setShakeEnabled(viewModel.isShakeEnabled())
        // Sent after the value is stored, so any receiver of "setting_action_shake_change" that
        // reads the setting sees the new state.
        BroadcastHelper.send(appContext, Intent("setting_action_shake_change"))
    }

    fun toggleShotTip() {
        viewModel.setShotTipEnabled(!viewModel.isShotTipEnabled())
        setShotTipEnabled(viewModel.isShotTipEnabled())
    }

    fun toggleShotSound() {
        viewModel.setShotSoundEnabled(!viewModel.isShotSoundEnabled())
        setShotSoundEnabled(viewModel.isShotSoundEnabled())
    }

    fun checkUpdate() {
        ScreenRecorderPromotionManager.onResume(mainActivity)
    }

    fun openPrivacyPolicy() {
        ScreenRecorderPromotionManager.openPrivacyPolicy(mainActivity)
    }

    /**
     * The switch row is disabled by setHideFloatRowEnabled while the floating window is not shown,
     * so taps reach this method only when the row is enabled.
     */
    fun toggleHideFloat() {
        binding.hideFloatSwitch.isChecked = !binding.hideFloatSwitch.isChecked
        // Stored in SizeSettings rather than the view model; refreshPermissionUi reads it back
        // from the same place.
        SizeSettings.hideFloatWindow = binding.hideFloatSwitch.isChecked
    }

    /**
     * Chooses between three dialogs and a toast based on endTimeMode and recorder state; for
     * example, with endTimeMode 1 and a recording running for 90 s, EndTimeDialog opens with 90.
     */
    private fun onEndTimeRecordingClick() {
        // Taps are ignored while the recorder is starting, when neither idle nor recording state
        // is settled.
        if (RecorderController.isStarting()) return
        // A non-zero endTimeMode means an end time is already set.
        if (SizeSettings.endTimeMode != 0) {
            // When idle, the existing end time is cleared to 0 before RecordingDialog opens, so
            // the user picks it again from scratch.
            if (!RecorderController.isRecording() && !RecorderController.isPaused()) {
                SizeSettings.endTimeMode = 0
                RecordingDialog(appContext, mainActivity.themeMode).show()
            } else {
                // While recording or paused, the dialog gets the elapsed seconds as its starting
                // point.
                EndTimeDialog(appContext, mainActivity.themeMode, recordingSeconds).show()
            }

        } else {
            // With no end time set, one can be chosen only while idle.
            if (!RecorderController.isRecording() && !RecorderController.isPaused()) {
                RecordingDialog(appContext, mainActivity.themeMode).show()
            } else {
                // During a recording with no end time set, only this toast is shown and nothing is
                // stored.
                showToast(appContext, R.string.no_open_end_time_toast)
            }
        }
    }

    fun openWatermark() {
        WatermarkActivity.start(appContext)
    }

    /**
     * Without overlay permission the permission dialog appears and the camera toggle is not run;
     * the user must tap again after granting it.
     */
    fun onStreamingClick() {
        showFloatPermissionDialog { toggleStreaming() }
    }

    /**
     * The wanted state is the opposite of the current switch. It is stored first, and the switch
     * and paint ball change only if overlay permission is present.
     */
    fun onHandPaintClick() {
        // The stored value is flipped even when overlay permission is missing, in the same way as
        // toggleShotBall.
        viewModel.setHandPaintEnabled(!binding.handPaintSwitch.isChecked)
        // Reads the value back from the view model, so the switch and the paint ball follow what
        // was stored.
        showFloatPermissionDialog { applyOpenState(viewModel.isHandPaintEnabled()) }
    }

    /**
     * The paint ball follows the stored handPaint value, not the open argument. The two are equal
     * when this is called from onHandPaintClick.
     */
    private fun applyOpenState(open: Boolean) {
        setOpenState(open)
        togglePaintBall(viewModel.isHandPaintEnabled())
    }

    /**
     * Observers push state changes made elsewhere, such as the camera preview or the balls being
     * closed from their overlays, into this screen's switches.
     */
    private fun observeViewModel() {
        // MyCameraXView publishes its own shown state, so closing the preview elsewhere clears the
        // streaming switch here.
        MyCameraXView.statusLiveData.observe(this) { isShow ->
            binding.streamingSwitch.isChecked = isShow
        }
        viewModel.paintBallState.observe(this) { isShow ->
            binding.handPaintSwitch.isChecked = isShow
        }
        viewModel.shotBallState.observe(this) { isShow ->
            binding.shotBallSwitch.isChecked = isShow
        }
        // The hide-float row is enabled only while FloatWindowManager reports the floating window
        // as shown.
        FloatWindowManager.observeShown().observe(this) { isEnable ->
            setHideFloatRowEnabled(isEnable)
        }
    }

    /**
     * Registers the same receiver with two filters; the flag check makes repeated initData calls
     * register only once until onDestroyView.
     */
    private fun registerStorageReceiver() {
        // Registering twice would make the second unregisterReceiver call in a later teardown
        // fail, so the flag is checked first.
        if (receiverRegistered) return
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            // Mount and unmount broadcasts carry a file: URI as their data, so the filter needs
            // this scheme for them to match; the action-only broadcasts get a filter of their own.
            addDataScheme("file")
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; system broadcasts
        // such as media mount events are still delivered.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // "app_exit" and "change_setting" carry no data URI, so they need this separate filter
        // without the file scheme.
        ContextCompat.registerReceiver(appContext, receiver,
            IntentFilter("app_exit").apply { addAction("change_setting") }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Set only after both registrations have been made, matching the single unregister in
        // onDestroyView.
        receiverRegistered = true
    }

    /**
     * Used both by the rl1 row and by the confirm button of the overlay permission dialog.
     */
    private fun initAdsAndPermission() {
        val application = mainActivity.application
        AdsHelper.getInstance(application).skipNextAppOpenAd()
        OverlayPermission.requestPermission(mainActivity)
    }

    /**
     * The picked index lives in a local var captured by both lambdas; it is committed only on OK,
     * so cancelling keeps the stored resolution.
     */
    fun showResolutionDialog() {
        // Starts at the stored index, so the current value is pre-selected.
        var resolutionIndex = viewModel.resolutionIndex
        val dialogTheme =
            if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
        // themeMode 2 is the light theme, matching applyTheme; any other value uses the night
        // dialog style.
        AlertDialog.Builder(appContext, dialogTheme).setTitle(R.string.n3)
            .setSingleChoiceItems(viewModel.resolutions, resolutionIndex) { _, which ->
                resolutionIndex = which
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                if (viewModel.isValidResolution(viewModel.resolutions[resolutionIndex])) {
                    // Stored only after isValidResolution accepts it; otherwise the toast shows
                    // and the old value and label stay.
                    viewModel.setResolution(viewModel.resolutions[resolutionIndex])
                    setResolutionText(viewModel.resolution)
                } else {
                    showToast(appContext, R.string.not_support)
                }
            }.create().show()
    }

    fun showBitrateDialog() {
        // Same pattern as showResolutionDialog: selection in a captured var, commit on OK only
        // after validation.
        var bitrateIndex = viewModel.bitRateIndex
        val dialogTheme =
            if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
        AlertDialog.Builder(appContext, dialogTheme).setTitle(R.string.bitrate)
            .setSingleChoiceItems(viewModel.bitRates, bitrateIndex) { _, which ->
                bitrateIndex = which
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                if (viewModel.isValidBitRate(viewModel.bitRates[bitrateIndex])) {
                    // The label is set from the view model's bitRate after storing, so it shows
                    // what was actually saved.
                    viewModel.setBitRate(viewModel.bitRates[bitrateIndex])
                    setBitrateText(viewModel.bitRate)
                } else {
                    showToast(appContext, R.string.not_support)
                }
            }.create().show()
    }

    fun showFrameRateDialog() {
        // The displayed list is frameRatesFps but the value stored comes from frameRates at the
        // same index, so both lists must have the same order and length.
        var frameRateIndex = viewModel.frameRateIndex
        val dialogTheme =
            if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
        AlertDialog.Builder(appContext, dialogTheme).setTitle(R.string.gi)
            .setSingleChoiceItems(viewModel.frameRatesFps, frameRateIndex) { _, which ->
                frameRateIndex = which
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                if (viewModel.isValidFrameRate(viewModel.frameRates[frameRateIndex])) {
                    // setFrameRateText adds the " FPS" suffix, so the stored value is plain.
                    viewModel.setFrameRate(viewModel.frameRates[frameRateIndex])
                    setFrameRateText(viewModel.frameRate)
                } else {
                    showToast(appContext, R.string.not_support)
                }
            }.create().show()
    }

    fun showOrientationDialog() {
        // Orientation is stored as a boolean; its index in the list is derived from that boolean
        // by the view model.
        var orientationIndex = viewModel.landscapeIndex
        val dialogTheme =
            if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
        AlertDialog.Builder(appContext, dialogTheme).setTitle(R.string.jx)
            .setSingleChoiceItems(viewModel.orientations, orientationIndex) { _, which ->
                orientationIndex = which
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.setLandscapeEnabled(orientationIndex != 0)
                // Index 0 maps to false and any other index to true, so picking item 1 stores
                // landscape as enabled.
                setOrientationText(orientationIndex != 0)
            }.create().show()
    }

    /**
     * From Android Q a dialog chooses among three sources; on older versions the row toggles
     * recording audio on or off with a switch.
     */
    fun onAudioSourceClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dialogTheme =
                if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
            AudioSourceDialog(appContext, mainActivity.themeMode, dialogTheme).showWithMode(
                SizeSettings.audioSource
            ) { value ->
                if (value != 0 && mainActivity.checkAudioPermission() != 0) {
                    // A non-zero source needs audio permission; when the check returns anything
                    // but 0 the permission is requested and the stored source stays unchanged.
                    mainActivity.requestRecordAudio()
                    return@showWithMode
                }
                // Reached only when the source is 0 or permission is present, so the stored value
                // and the label change together.
                SizeSettings.audioSource = value
                // Value 0 shows mute, 1 microphone, and every other value internal audio, matching
                // refreshSettings.
                binding.audioValue.text = when (value) {
                    0 -> resources.getString(R.string.mute)
                    1 -> resources.getString(R.string.microphone)
                    else -> resources.getString(R.string.internal_audio)
                }
            }
        } else if (!binding.audioSwitch.isChecked) {
            // Switch is off here: the user wants audio turned on, which first needs the
            // record-audio permission; this method does not turn the switch on itself.
            if (hasAudioPermission(mainActivity)) {
                mainActivity.requestRecordAudio()
            } else {
                // Otherwise an explanation dialog is shown, and its callback makes the same
                // permission request.
                mainActivity.showStorageMicPermissionDialog(mainActivity.themeMode) {
                    mainActivity.requestRecordAudio()
                }
            }
        } else {
            // Switch is on: audio recording is disabled in storage and the switch is cleared with
            // no permission step.
            viewModel.setAudioRecordEnabled(false)
            setAudioSwitch(false)
        }
    }

    /**
     * Gatekeeper for overlay features: with permission the action runs at once, synchronously;
     * without it the action is dropped and a themed dialog offers to start the permission request.
     */
    private fun showFloatPermissionDialog(action: () -> Unit) {
        // No callback runs the action after permission is granted, so the user has to tap the row
        // again.
        if (OverlayPermission.hasPermission(appContext)) {
            action()
            return
        }
        // Inflated with a null parent because AlertDialog supplies its own container once setView
        // is called.
        val dialogView =
            LayoutInflater.from(appContext).inflate(R.layout.dialog_float_permission, null, false)
        val confirmView = dialogView.findViewById<TextView>(R.id.tv_dialog_ok)
        val dialogTheme =
            if (mainActivity.themeMode == 2) R.style.LightDialog else R.style.NightDialog
        // Cancelable, so tapping outside or pressing back just closes it with nothing changed.
        val dialog =
            AlertDialog.Builder(appContext, dialogTheme).setCancelable(true).create()
        // Colors and switch track are picked to match the dialog theme chosen above: light colors
        // for themeMode 2, dark ones for all others.
        if (mainActivity.themeMode == 2) {
            dialogView.findViewById<TextView>(R.id.tv_title)
                .setTextColor(appContext.getColor(R.color.app_title_color))
            dialogView.findViewById<TextView>(R.id.tv_app_name)
                .setTextColor(appContext.getColor(R.color.app_title_color))
            dialogView.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)
            dialogView.findViewById<TextView>(R.id.tv_dialog_content)
                .setTextColor(appContext.getColor(R.color.app_sub_title_color))
        } else {
            dialogView.findViewById<TextView>(R.id.tv_title)
                .setTextColor(appContext.getColor(R.color.black_theme_big_text))
            dialogView.findViewById<TextView>(R.id.tv_app_name)
                .setTextColor(appContext.getColor(R.color.black_theme_big_text))
            dialogView.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)
            dialogView.findViewById<TextView>(R.id.tv_dialog_content)
                .setTextColor(appContext.getColor(R.color.black_theme_small_text))
        }
        // Confirm starts the permission request, then closes the dialog.
        confirmView.setOnClickListener {
            initAdsAndPermission()
            dialog.dismiss()
        }
        // The view is attached after create and before show, which AlertDialog allows.
        dialog.setView(dialogView)
        dialog.show()
    }

    /**
     * A new dialog is built on every tap and replaces the field, so the receiver always refreshes
     * the latest one.
     */
    fun showSavePathDialog() {
        val themeStyle = mainActivity.themeMode
        savePathDialog = SavePathDialog(appContext, themeStyle)
        // The callback receives the free size and whether internal storage was picked, and writes
        // both labels as refreshStorageInfo does.
        savePathDialog?.showDialog { availableSize, isInternalStorage ->
            binding.storageSizeText.text = resources.getString(R.string.bq, "$availableSize GB")
            // r_ is the internal-storage label and a6v the external one, the same strings
            // refreshStorageInfo uses.
            binding.storageTypeText.text = if (isInternalStorage) {
                resources.getString(R.string.r_)
            } else {
                resources.getString(R.string.a6v)
            }
        }
    }

    /**
     * After a new theme is picked, it is saved and initData runs again, so the colors and texts are
     * all redone.
     */
    fun showThemeDialog() {
        val themeStyle = mainActivity.themeMode
        val dialogTheme =
            if (themeStyle == 2) R.style.LightDialog else R.style.NightDialog
        // The selection is written to the activity and to preferences before initData, because
        // applyTheme reads "theme" back from preferences.
        ThemeChoiceDialog(appContext, themeStyle, dialogTheme).showWithMode(mainActivity.lastThemeSetting) { which ->
            mainActivity.lastThemeSetting = which
            // apply() updates the in-memory preferences at once, so the read in applyTheme already
            // sees the new value even though the disk write is asynchronous.
            preferencesEdit(which)
            initData()
        }
    }

    /**
     * Writes through the activity's mSharedPreferences, which applyTheme sets to the default
     * shared preferences.
     */
    private fun preferencesEdit(which: Int) {
        mainActivity.mSharedPreferences.edit().putInt("theme", which).apply()
    }

    /**
     * Works out the effective theme, sets the night mode and activity theme, and recolors every
     * row; initData runs it again after each theme change.
     */
    private fun applyTheme() {
        // Re-fetched on each call, so the activity's preference object is available before any
        // theme read or write.
        mainActivity.mSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(appContext)
        // A missing "theme" key defaults to 1, which means following the system setting.
        mainActivity.lastThemeSetting = mainActivity.mSharedPreferences.getInt("theme", 1)
        // Any stored value other than 1 becomes themeMode directly; for 1 the system night mode
        // decides.
        mainActivity.themeMode = if (mainActivity.lastThemeSetting != 1) {
            mainActivity.lastThemeSetting
        } else {
            val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // UiModeManager nightMode 2 is MODE_NIGHT_YES, giving themeMode 3 (dark); every other
            // system mode gives 2 (light).
            if (uiModeManager.nightMode == 2) 3 else 2
        }
        // Only themeMode 2 is treated as light; 3 and any other value take the dark branch.
        if (mainActivity.themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            mainActivity.setTheme(R.style.AppTheme)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            mainActivity.setTheme(R.style.AppThemeDayNight)
        }
        // Drawables are loaded fresh on each call and tinted per theme below; setting4NextDrawable
        // is shared by every chevron icon.
        val settingKbpsDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_kbps, null)
        val settingFpsDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.setting_fps, null)
        val settingScreenOrientationDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_screen_orientation, null)
        val settingRecordingAudioDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_recording_audio, null)
        val settingFloatingScreenRecordingDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_floating_screen_recording, null)
        val closeFloatingScreenRecordingDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_close_floating_screen_recording,
            null
        )
        val settingTMinusDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_t_minus, null)
        val settingShakePauseRecordingScreenDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_shake_pause_recording_screen,
            null
        )
        val settingTimeEndDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_time_end,
            null
        )
        val settingMarkDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_mark,
            null
        )
        val settingShowTouchDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_show_touch, null)
        val settingPopUpPromptDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_pop_up_prompt, null)
        val settingScreenCapturePromptDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_screen_capture_prompt, null)
        val settingTPaintedDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_t_painted, null)
        val settingStreamingModeDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_streaming_mode, null)
        val settingShotScreenDrawable=
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_shot_screen, null)
        val settingDeleteDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_delete, null)
        val settingThemeDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_theme, null)
        val settingPathDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_save_path, null)
        val settingOpinionDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_opinion, null)
        val settingAboutUs = ResourcesCompat.getDrawable(resources, R.mipmap.setting_about_us, null)
        val settingPrivacyPolicy =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_privacy_policy, null)
        val settingCommentDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_comment, null)
        val setting4NextDrawable =
            ResourcesCompat.getDrawable(resources,  R.mipmap.setting4_next, null)
        // Both branches set the same rows, differing only in color sources and switch track
        // drawables.
        binding.run {
            if (mainActivity.themeMode == 2) {
                // Light theme: the status bar is switched to light mode, and icons take the title
                // color while chevrons take the subtitle color.
                StatusBarHelper.setLightMode(mainActivity)
                val appTitleColor = appContext.getColor(R.color.app_title_color)
                val appSubTitleColor = appContext.getColor(R.color.app_sub_title_color)
                val white = appContext.getColor(R.color.white)
                val settingLineBg = appContext.getColor(R.color.setting_line_bg)
                contentLayout.setBackgroundColor(white)
                firstDivider.setBackgroundColor(settingLineBg)
                secondDivider.setBackgroundColor(settingLineBg)
                thirdDivider.setBackgroundColor(settingLineBg)
                permissionTitle.setTextColor(appTitleColor)
                permissionSummary.setTextColor(appSubTitleColor)
                bitrateIcon.setImageDrawable(tint(settingKbpsDrawable, appTitleColor))
                bitrateTitle.setTextColor(appTitleColor)
                bitrateSummary.setTextColor(appSubTitleColor)
                frameRateIcon.setImageDrawable(tint(settingFpsDrawable, appTitleColor))
                frameRateTitle.setTextColor(appTitleColor)
                frameRateSummary.setTextColor(appSubTitleColor)
                orientationIcon.setImageDrawable(tint(settingScreenOrientationDrawable, appTitleColor))
                orientationTitle.setTextColor(appTitleColor)
                orientationSummary.setTextColor(appSubTitleColor)
                audioIcon.setImageDrawable(tint(settingRecordingAudioDrawable, appTitleColor))
                audioTitle.setTextColor(appTitleColor)
                audioSummary.setTextColor(appSubTitleColor)
                floatingWindowIcon.setImageDrawable(tint(settingFloatingScreenRecordingDrawable, appTitleColor))
                floatingWindowTitle.setTextColor(appTitleColor)
                hideFloatIcon.setImageDrawable(tint(closeFloatingScreenRecordingDrawable, appTitleColor))
                hideFloatTitle.setTextColor(appTitleColor)
                hideFloatSummary.setTextColor(appSubTitleColor)
                countdownIcon.setImageDrawable(tint(settingTMinusDrawable, appTitleColor))
                countdownTitle.setTextColor(appTitleColor)
                shakeIcon.setImageDrawable(tint(settingShakePauseRecordingScreenDrawable, appTitleColor))
                shakeTitle.setTextColor(appTitleColor)
                shakeSummary.setTextColor(appSubTitleColor)
                endTimeIcon.setImageDrawable(tint(settingTimeEndDrawable, appTitleColor))
                clickEffectIcon.setImageDrawable(tint(settingShowTouchDrawable, appTitleColor))
                endTimeTitle.setTextColor(appTitleColor)
                endTimeNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                watermarkIcon.setImageDrawable(tint(settingMarkDrawable, appTitleColor))
                watermarkTitle.setTextColor(appTitleColor)
                watermarkNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                clickEffectTitle.setTextColor(appTitleColor)
                clickEffectNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                shotTipIcon.setImageDrawable(tint(settingPopUpPromptDrawable, appTitleColor))
                shotTipTitle.setTextColor(appTitleColor)
                shotSoundIcon.setImageDrawable(tint(settingScreenCapturePromptDrawable, appTitleColor))
                shotSoundTitle.setTextColor(appTitleColor)
                handPaintIcon.setImageDrawable(tint(settingTPaintedDrawable, appTitleColor))
                handPaintTitle.setTextColor(appTitleColor)
                streamingIcon.setImageDrawable(tint(settingStreamingModeDrawable, appTitleColor))
                streamingTitle.setTextColor(appTitleColor)
                shotBallIcon.setImageDrawable(tint(settingShotScreenDrawable, appTitleColor))
                shotBallTitle.setTextColor(appTitleColor)
                recycleIcon.setImageDrawable(tint(settingDeleteDrawable, appTitleColor))
                recycleTitle.setTextColor(appTitleColor)
                recycleNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                themeIcon.setImageDrawable(tint(settingThemeDrawable, appTitleColor))
                themeTitle.setTextColor(appTitleColor)
                themeNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                savePathIcon.setImageDrawable(tint(settingPathDrawable, appTitleColor))
                savePathTitle.setTextColor(appTitleColor)
                storageSizeText.setTextColor(appSubTitleColor)
                savePathNext.setImageDrawable(tint(setting4NextDrawable, appSubTitleColor))
                feedbackIcon.setImageDrawable(tint(settingOpinionDrawable, appTitleColor))
                feedbackTitle.setTextColor(appTitleColor)
                rateIcon.setImageDrawable(tint(settingCommentDrawable, appTitleColor))
                rateTitle.setTextColor(appTitleColor)
                aboutIcon.setImageDrawable(tint(settingAboutUs, appTitleColor))
                aboutTitle.setTextColor(appTitleColor)
                privacyIcon.setImageDrawable(tint(settingPrivacyPolicy, appTitleColor))
                privacyTitle.setTextColor(appTitleColor)
                audioSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                floatingWindowSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                hideFloatSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                countdownSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                shakeSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                shotTipSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                shotSoundSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                handPaintSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                streamingSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
                shotBallSwitch.setTrackResource(R.drawable.theme_white_switch_track_selector)
            } else {
                // Dark theme: colors come from the black_theme palette and icons use their own
                // icon color.
                val black_theme_setting_content_bg =
                    appContext.getColor(R.color.black_theme_setting_content_bg)
                val black_theme_setting_divider =
                    appContext.getColor(R.color.black_theme_setting_divider)
                val black_theme_small_text = appContext.getColor(R.color.black_theme_small_text)
                val black_theme_icon = appContext.getColor(R.color.black_theme_icon)
                val black_theme_setting_next =
                    appContext.getColor(R.color.black_theme_setting_next)
                val black_theme_big_text = appContext.getColor(R.color.black_theme_big_text)
                StatusBarHelper.setDarkMode(mainActivity)
                contentLayout.setBackgroundColor(black_theme_setting_content_bg)
                firstDivider.setBackgroundColor(black_theme_setting_divider)
                secondDivider.setBackgroundColor(black_theme_setting_divider)
                thirdDivider.setBackgroundColor(black_theme_setting_divider)
                permissionTitle.setTextColor(black_theme_big_text)
                permissionTitle.setTextColor(black_theme_big_text)
                permissionSummary.setTextColor(black_theme_small_text)
                bitrateIcon.setImageDrawable(tint(settingKbpsDrawable, black_theme_icon))
                bitrateTitle.setTextColor(black_theme_big_text)
                bitrateSummary.setTextColor(black_theme_small_text)
                frameRateIcon.setImageDrawable(tint(settingFpsDrawable, black_theme_icon))
                frameRateTitle.setTextColor(black_theme_big_text)
                frameRateSummary.setTextColor(black_theme_small_text)
                orientationIcon.setImageDrawable(tint(settingScreenOrientationDrawable, black_theme_icon))
                orientationTitle.setTextColor(black_theme_big_text)
                orientationSummary.setTextColor(black_theme_small_text)
                audioIcon.setImageDrawable(tint(settingRecordingAudioDrawable, black_theme_icon))
                audioTitle.setTextColor(black_theme_big_text)
                audioSummary.setTextColor(black_theme_small_text)
                floatingWindowIcon.setImageDrawable(tint(settingFloatingScreenRecordingDrawable, black_theme_icon))
                floatingWindowTitle.setTextColor(black_theme_big_text)
                hideFloatIcon.setImageDrawable(tint(closeFloatingScreenRecordingDrawable, black_theme_icon))
                hideFloatTitle.setTextColor(black_theme_big_text)
                hideFloatSummary.setTextColor(black_theme_small_text)
                countdownIcon.setImageDrawable(tint(settingTMinusDrawable, black_theme_icon))
                countdownTitle.setTextColor(black_theme_big_text)
                endTimeIcon.setImageDrawable(tint(settingTimeEndDrawable, black_theme_icon))
                shakeIcon.setImageDrawable(tint(settingShakePauseRecordingScreenDrawable, black_theme_icon))
                shakeTitle.setTextColor(black_theme_big_text)
                shakeSummary.setTextColor(black_theme_small_text)
                clickEffectIcon.setImageDrawable(tint(settingShowTouchDrawable, black_theme_icon))
                endTimeTitle.setTextColor(black_theme_big_text)
                endTimeNext.setImageDrawable(tint(setting4NextDrawable, black_theme_setting_next))
                watermarkIcon.setImageDrawable(tint(settingMarkDrawable, black_theme_icon))
                watermarkTitle.setTextColor(black_theme_big_text)
                watermarkNext.setImageDrawable(tint(setting4NextDrawable, black_theme_setting_next))
                clickEffectTitle.setTextColor(black_theme_big_text)
                clickEffectNext.setImageDrawable(tint(setting4NextDrawable, black_theme_setting_next))
                shotTipIcon.setImageDrawable(tint(settingPopUpPromptDrawable, black_theme_icon))
                shotTipTitle.setTextColor(black_theme_big_text)
                shotSoundIcon.setImageDrawable(tint(settingScreenCapturePromptDrawable, black_theme_icon))
                shotSoundTitle.setTextColor(black_theme_big_text)
                handPaintIcon.setImageDrawable(tint(settingTPaintedDrawable, black_theme_icon))
                handPaintTitle.setTextColor(black_theme_big_text)
                streamingIcon.setImageDrawable(tint(settingStreamingModeDrawable, black_theme_icon))
                streamingTitle.setTextColor(black_theme_big_text)
                shotBallIcon.setImageDrawable(tint(settingShotScreenDrawable, black_theme_icon))
                shotBallTitle.setTextColor(black_theme_big_text)
                recycleNext.setImageDrawable(tint(setting4NextDrawable, black_theme_icon))
                recycleIcon.setImageDrawable(tint(settingDeleteDrawable, black_theme_icon))
                recycleTitle.setTextColor(black_theme_big_text)
                themeIcon.setImageDrawable(tint(settingThemeDrawable, black_theme_icon))
                themeTitle.setTextColor(black_theme_big_text)
                themeNext.setImageDrawable(tint(setting4NextDrawable, black_theme_setting_next))
                savePathIcon.setImageDrawable(tint(settingPathDrawable, black_theme_icon))
                savePathTitle.setTextColor(black_theme_big_text)
                storageSizeText.setTextColor(black_theme_small_text)
                savePathNext.setImageDrawable(tint(setting4NextDrawable, black_theme_setting_next))
                feedbackIcon.setImageDrawable(tint(settingOpinionDrawable, black_theme_icon))
                feedbackTitle.setTextColor(black_theme_big_text)
                rateIcon.setImageDrawable(tint(settingCommentDrawable, black_theme_icon))
                rateTitle.setTextColor(black_theme_big_text)
                aboutIcon.setImageDrawable(tint(settingAboutUs, black_theme_icon))
                aboutTitle.setTextColor(black_theme_big_text)
                privacyIcon.setImageDrawable(tint(settingPrivacyPolicy, black_theme_icon))
                privacyTitle.setTextColor(black_theme_big_text)
                audioSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                floatingWindowSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                hideFloatSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                countdownSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                shakeSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                shotTipSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                shotSoundSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                handPaintSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                streamingSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
                shotBallSwitch.setTrackResource(R.drawable.theme_black_switch_track_selector)
            }
        }
    }

    /**
     * Hands the host activity to RateHelper.rateApp.
     */
    fun rateForUs() {
        RateHelper.rateApp(mainActivity)
    }

    fun openFeedback() {
        // FeedbackActivity gets 1 for the light theme and 2 for dark, a numbering different from
        // themeMode.
        if (mainActivity.themeMode == 2) {
            FeedbackActivity.start(appContext, 1)
        } else {
            FeedbackActivity.start(appContext, 2)
        }
    }

    /**
     * Flips the streaming switch and starts or stops the shared camera view to match its new
     * state.
     */
    fun toggleCameraPreview() {
        binding.streamingSwitch.isChecked = !binding.streamingSwitch.isChecked
        if (binding.streamingSwitch.isChecked) {
            // The shared camera view is initialized with the application context, so it does not
            // hold on to this activity.
            val cameraXView = MyCameraXView.obtainInstance()
            cameraXView.initialize(appContext.applicationContext)
        } else {
            // Stopping uses the same shared instance that initialize started.
            MyCameraXView.obtainInstance().stopCamera()
        }
    }

    /**
     * Without camera permission only the request is made; the switch and camera are left as they
     * were.
     */
    private fun toggleStreaming() {
        if (CameraPermissionHelper.hasPermission(mainActivity)) {
            toggleCameraPreview()
        } else {
            CameraPermissionHelper.requestPermission(mainActivity)
        }
    }

    /**
     * needOpen false only syncs the switch with the stored value, which refreshSettings uses so
     * opening the screen does not show or close the overlay.
     */
    fun setShotBallEnabled(shotBall: Boolean, needOpen: Boolean = true) {
        // The shot-ball switch can be checked only when overlay permission is present.
        if (OverlayPermission.hasPermission(appContext)) {
            binding.shotBallSwitch.isChecked = shotBall
            // Returns after setting the switch, so neither showShotBall nor dismissOverlay runs.
            if (!needOpen) return
            if (shotBall) {
                RecorderController.showShotBall()
            } else {
                FloatShotBallWindowManager.dismissOverlay()
            }
        } else {
            // Without overlay permission the switch is forced off whatever the stored value is.
            binding.shotBallSwitch.isChecked = false
        }
    }

    /**
     * A disabled row no longer receives clicks, so toggleHideFloat cannot run; the 0.5 alpha shows
     * that state.
     */
    fun setHideFloatRowEnabled(isEnable: Boolean) {
        val hideFloatRow = binding.llRecordingHideFloat
        if (isEnable) {
            hideFloatRow.alpha = 1.0F
            hideFloatRow.isEnabled = true
        } else {
            hideFloatRow.alpha = 0.5F
            hideFloatRow.isEnabled = false
        }
    }

    /**
     * Shows the items that need the overlay permission only once it is granted.
     */
    fun refreshPermissionUi() {
        // rl1 is the permission request row; it is hidden once permission exists, and the float
        // rows appear instead.
        if (OverlayPermission.hasPermission(appContext)) {
            binding.rl1.visibility = View.GONE
            binding.floatingWindowLayout.visibility = View.VISIBLE
            binding.llRecordingHideFloat.visibility = View.VISIBLE
            // The row's enabled state follows the stored floating-window setting here; the
            // FloatWindowManager observer can change it later.
            setHideFloatRowEnabled(viewModel.isFloatWindowEnabled())
        } else {
            binding.rl1.visibility = View.VISIBLE
            binding.floatingWindowLayout.visibility = View.GONE
            binding.llRecordingHideFloat.visibility = View.GONE
        }
        // Switch states are synced in both branches, even when their rows are hidden.
        binding.floatingWindowSwitch.isChecked = viewModel.isFloatWindowEnabled()
        binding.hideFloatSwitch.isChecked = SizeSettings.hideFloatWindow
    }

    /**
     * Both branches use the same shared manager instance, so the close call reaches the ball shown
     * earlier.
     */
    fun togglePaintBall(open: Boolean) {
        if (open) {
            HandPaintBallManager.getOrCreateInstance().showBall(appContext)
        } else {
            HandPaintBallManager.getOrCreateInstance().closeBall()
        }
    }

    /**
     * Picks between internal storage and the second external media directory, then writes the
     * storage type label and free size text.
     */
    fun refreshStorageInfo() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val isUsedSdCard = prefs.getBoolean("is_used_sd_card", false)
        var availableInternalSize = StorageUtils.getAvailableInternalMemorySize()
        // Index 0 of getExternalMediaDirs is the primary storage; a second entry exists only when
        // another volume such as an SD card is present.
        val outputDirs = mainActivity.getExternalMediaDirs()
        val storageType: String
        // The SD card is used only when there is a second directory, the user chose it, and that
        // entry is not null; every other case keeps the internal label and size.
        if (outputDirs.size > 1) {
            if (isUsedSdCard) {
                val externalFile = outputDirs[1]
                // getExternalMediaDirs can return a null entry for a volume that is not available,
                // so a chosen but unmounted card falls back to internal.
                if (externalFile != null) {
                    val externalPath = externalFile.path
                    val availableExternalSize =
                        getStorageInfo(externalPath).second
                    // The internal value is overwritten with the formatted free size of the card,
                    // so one variable feeds the label either way.
                    availableInternalSize = StorageUtils.formatSize(availableExternalSize)
                    storageType = resources.getString(R.string.a6v)
                } else {
                    storageType = resources.getString(R.string.r_)
                }
            } else {
                storageType = resources.getString(R.string.r_)
            }
        } else {
            storageType = resources.getString(R.string.r_)
        }
        // For example, a device with one media directory shows the internal label and internal
        // free size even when "is_used_sd_card" is true.
        binding.storageTypeText.text = storageType
        binding.storageSizeText.text = this.resources.getString(
            R.string.bq, "$availableInternalSize GB"
        )
    }

    /**
     * Copies every stored setting into the UI; it runs from initData and on the "change_setting"
     * broadcast.
     */
    fun refreshSettings() {
        setResolutionText(viewModel.resolution)
        setBitrateText(viewModel.bitRate)
        setFrameRateText(viewModel.frameRate)
        setOrientationText(viewModel.isLandscapeEnabled())
        // From Android Q the audio switch is hidden and a text value naming the source is shown
        // instead, matching the dialog in onAudioSourceClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            binding.audioSwitch.visibility = View.GONE
            binding.audioValue.visibility = View.VISIBLE
            binding.audioValue.text = when (SizeSettings.audioSource) {
                0 -> resources.getString(R.string.mute)
                1 -> resources.getString(R.string.microphone)
                else -> resources.getString(R.string.internal_audio)
            }
            binding.audioSummary.text = resources.getString(R.string.internal_audio_record)
        } else {
            // Below Q the switch shows the stored setting only if audio permission is granted, as
            // setAudioSwitch requires.
            setAudioSwitch(viewModel.isAudioRecordEnabled())
        }
        setStartCountdownEnabled(viewModel.isCountDownEnabled())
        setShakeEnabled(viewModel.isShakeEnabled())
        setShotTipEnabled(viewModel.isShotTipEnabled())
        setShotSoundEnabled(viewModel.isShotSoundEnabled())
        // false keeps refreshes from showing or dismissing the shot-ball overlay; only the switch
        // is synced.
        setShotBallEnabled(viewModel.isShotBallEnabled(), false)
        setOpenState(viewModel.isHandPaintEnabled())
        // Runs after the individual switches so row visibility and the float switches reflect the
        // current overlay permission.
        refreshPermissionUi()
        refreshStorageInfo()
        // Reads lastThemeSetting, so applyTheme must have run before this.
        setThemeText(mainActivity.lastThemeSetting)
    }

    /**
     * Shows the value as given, with no formatting.
     */
    fun setResolutionText(resolution: String) {
        binding.resolutionValue.text = resolution
    }

    fun setBitrateText(resolution: String) {
        binding.bitrateValue.text = resolution
    }

    /**
     * Adds the " FPS" suffix, so a stored "30" shows as "30 FPS".
     */
    fun setFrameRateText(frameRate: String) {
        binding.frameRateValue.text = "$frameRate FPS"
    }

    /**
     * The hand-paint switch follows open only while overlay permission is present; without it the
     * method returns early.
     */
    fun setOpenState(open: Boolean) {
        if (!OverlayPermission.hasPermission(appContext) || !OverlayPermission.hasPermission(
                appContext
            )
        ) {
            binding.shotBallSwitch.isChecked = false
            return
        }
        binding.handPaintSwitch.isChecked = open
    }

    /**
     * true shows the hi string and false the l9 string, the same mapping showOrientationDialog
     * uses.
     */
    fun setOrientationText(orientation: Boolean) {
        binding.orientationValue.text = if (orientation) {
            resources.getString(R.string.hi)
        } else {
            resources.getString(R.string.l9)
        }
    }

    /**
     * Only below Android Q, where the switch is visible; on Q and later it does nothing.
     */
    fun setAudioSwitch(check: Boolean) {
        // The switch is checked only when requested and the permission check returns 0, so a
        // stored true without permission shows unchecked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            binding.audioSwitch.isChecked = check && mainActivity.checkAudioPermission() == 0
        }
    }

    fun setStartCountdownEnabled(startCountDownEnable: Boolean) {
        binding.countdownSwitch.isChecked = startCountDownEnable
    }

    fun setShakeEnabled(shakeEnable: Boolean) {
        binding.shakeSwitch.isChecked = shakeEnable
    }

    fun setShotTipEnabled(shotTipEnable: Boolean) {
        binding.shotTipSwitch.isChecked = shotTipEnable
    }

    /**
     * Uses the same numbering as applyTheme: 1 follows the system, 2 is light, and any other value
     * is dark.
     */
    fun setThemeText(theme: Int) {
        binding.themeValue.text = when (theme) {
            1 -> resources.getString(R.string.theme_follow_system)
            2 -> resources.getString(R.string.theme_light)
            else -> resources.getString(R.string.theme_dark)
        }
    }

    fun setShotSoundEnabled(shotSound: Boolean) {
        binding.shotSoundSwitch.isChecked = shotSound
    }

    /**
     * Countdown changes only when overlay permission is present; otherwise only the permission
     * dialog is shown.
     */
    fun onCountdownClick() {showFloatPermissionDialog { toggleCountDown() }}

    /**
     * requireContext throws when the fragment is detached, unlike the appContext used elsewhere.
     */
    fun openRecycleBin() {
        RecycleBinActivity.start(requireContext(), mainActivity.themeMode)
    }
}
