/*
 * Runs the settings screen for recording: it reads video, audio, overlay and theme settings from a
 * view model, SettingsManager and the default SharedPreferences, paints them into a list of rows
 * themed light or dark, and writes back whatever the user picks in dialogs or switches. Setup goes
 * through initPermission, which resolves the theme first and then fills every row, loads the
 * banner, registers a broadcast receiver and observes view-model LiveData. Rows that draw over
 * other apps are gated on the overlay permission, so their switches read off while it is missing.
 * onResume and onActivityResult re-sync those rows after the user returns from system screens, and
 * a nested receiver refreshes the screen on app broadcasts and storage mount changes.
 */
package com.fenvaro.screen.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import app.player.CameraPermissionHelper
import app.player.DrawableUtils
import app.player.StorageUtils
import app.player.BroadcastSender
import recorder.RecorderController
import app.util2.SettingsManager
import statusbar.StatusBarUtils
import permission.OverlayPermission
import app.permission.requestRecordAudio
import app.promotion.ScreenRecorderPromotionManager
import app.viewmodel.VideoSettingsViewModel
import listener.SwitchModeListener as ModeListener
import listener.SavePathListener
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.AudioRecordModeDialog
import com.fenvaro.screen.ui.dialog.SavePathDialog
import com.fenvaro.screen.ui.dialog.ThemeModeDialog
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.utils.openAppSettingsForResult
import com.fenvaro.screen.ui.utils.checkAudioPermission
import com.fenvaro.screen.ui.utils.hasAudioPermission
import com.fenvaro.screen.ui.utils.getStorageInfo
import com.fenvaro.screen.ui.utils.setStatusBarColor
import com.fenvaro.screen.ui.utils.showCameraPermissionDialog
import com.fenvaro.screen.ui.utils.showStorageMicPermissionDialog
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import java.lang.ref.WeakReference
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import net.fenvaro.android.xmlparser.utils.AdsUtils
import net.fenvaro.android.xmlparser.utils.CommonUtils

/**
 * Most state lives outside the activity: video and toggle flags go through the view model, the
 * Q-and-later audio source goes through SettingsManager, and the theme choice sits in default
 * SharedPreferences under "theme". The only settings kept in fields are the two theme ints, which
 * every dialog reads to pick LightDialog or NightDialog.
 */
class SettingActivity : BaseActivity() {

    /**
     * Assigned in initTheme and later written by showThemeDialog; being lateinit, it must not be
     * read before initPermission has run once.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Created and registered in registerSettingReceiver and unregistered in onDestroy, so it has
     * to be initialised before the activity is destroyed.
     */
    private lateinit var receiver: SettingReceiver
    /**
     * Null until the save path row is first tapped; kept so SettingReceiver can refresh the open
     * dialog's storage figures when media is mounted or unmounted.
     */
    private var savePathDialog: SavePathDialog? = null

    // Stored theme choice: 1 follows the system, 2 is light, 3 is dark
    private var themeSetting = 1

    // Theme in effect: 2 is light, 3 is dark
    private var currentTheme = 2
    /**
     * Created on first use and scoped to this activity through ViewModelProvider, so it survives
     * configuration changes while the activity's views are rebuilt.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(VideoSettingsViewModel::class.java) }

    /**
     * Starts the screen from any Context by wrapping the intent in a PendingIntent and sending it;
     * if the PendingIntent turns out to be cancelled, the same intent is started directly instead.
     */
    companion object Launcher {
        fun launch(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            // NEW_TASK lets callers pass a Context that is not an Activity, such as a service or
            // the application, without startActivity throwing.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // passed there and no flag on older versions; request code 0 means repeated launches
            // reuse the same PendingIntent identity.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0, intent,
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                // The fallback reuses the intent built above, so the NEW_TASK flag still applies
                // when the activity is started directly.
                context.startActivity(intent)
            }
        }
    }

    /**
     * Tells AdsHelper to skip its next app-open ad, then hands off to OverlayPermission; this runs
     * from the rl1 row and from the OK button of the dialog built in requirePermissionThen.
     */
    private fun requestOverlayPermission() {
        AdsHelper.getInstance(application).skipNextAppOpenAd()
        OverlayPermission.requestPermission(this)
    }

    /**
     * The chosen index is a local var captured by both lambdas: tapping a row only moves it, and
     * nothing is stored until OK. For example, opening at index 1 and tapping index 3 then OK
     * validates resolutions[3]; cancelling leaves both the view model and the row text unchanged.
     */
    private fun showResolutionDialog() {
        var settingResolutionIndex = viewModel.resolutionIndex
        val builder =
            AlertDialog.Builder(
                this,
                if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            )
                .setTitle(R.string.n3)
                .setSingleChoiceItems(viewModel.resolutions, settingResolutionIndex) { _, which ->
                    settingResolutionIndex = which
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val resolutions = viewModel.resolutions
                    // When the view model rejects the picked resolution, only a toast is shown;
                    // the stored resolution and the row text keep their old values.
                    if (viewModel.isValidResolution(resolutions[settingResolutionIndex])) {
                        val resolution = viewModel.resolutions[settingResolutionIndex]
                        viewModel.setResolution(resolution)
                        setResolutionText(resolution)
                    } else {
                        showToast(R.string.not_support)
                    }
                }
        builder.create().show()
    }

    /**
     * The switch shows the stored hand-paint flag only while the overlay permission is granted;
     * without it the switch is forced off, while the stored flag in the view model is left as it
     * is.
     */
    private fun updateHandPaintSwitch(isOpen: Boolean) {
        if (OverlayPermission.hasPermission(this) && OverlayPermission.hasPermission(
                this
            )
        ) {
            findViewById<SwitchCompat>(R.id.tv_hand_paint_value).isChecked = isOpen
        } else {
            findViewById<SwitchCompat>(R.id.tv_hand_paint_value).isChecked =
                false
        }
    }

    /**
     * Chooses between two fixed strings by the landscape flag: true shows R.string.hi and false
     * shows R.string.l9.
     */
    private fun updateOrientationText(isOpen: Boolean) {
        findViewById<TextView>(R.id.tvScreenOrientationValue).text =
            if (isOpen) resources.getString(R.string.hi) else resources.getString(R.string.l9)

    }


    /**
     * Does nothing on Q and later, where refreshSettings hides this switch and shows a text value
     * instead. Below Q the switch is on only when both the stored flag is set and the permission
     * check returns 0; a stored true with the permission revoked shows off.
     */
    private fun updateRecordingAudioSwitch(isOpen: Boolean) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            findViewById<SwitchCompat>(R.id.tvRecordingAudioValue).isChecked =
                isOpen && checkAudioPermission() == 0
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSavePathText() {
        // Reads "is_used_sd_card", the same key SettingReceiver checks, to decide which volume's
        // free space to show.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isUsedSdCard =
            sharedPreferences.getBoolean("is_used_sd_card", false)

        // Starts from internal free space so every path that does not pick the secondary volume
        // below still shows a figure.
        var availableMemorySize = StorageUtils.getAvailableInternalMemorySize()

        // Index 0 is the primary volume; any further entry is a secondary one, and an entry can be
        // null when that volume is not available, hence the null check below.
        val dir = getExternalMediaDirs()

        // The secondary volume is used only when one exists, it is not null and the preference
        // selects it. For example two dirs, the flag true and dir[1] present: its free bytes from
        // getStorageInfo(...).second are formatted and the description becomes R.string.a6v; every
        // other case keeps internal space and R.string.r_.
        if (dir.size > 1) {
            if (isUsedSdCard && dir[1] != null) {
                val free = getStorageInfo(dir[1].path)
                availableMemorySize = StorageUtils.formatSize(free.second)
                findViewById<TextView>(R.id.tvSavePathDes).text =
                    resources.getString(R.string.a6v)
            } else findViewById<TextView>(R.id.tvSavePathDes).text =
                resources.getString(R.string.r_)
        } else findViewById<TextView>(R.id.tvSavePathDes).text =
            resources.getString(R.string.r_)
        // The formatted size gets a literal " GB" appended and is passed as the format argument of
        // R.string.bq; the same pattern is used by the save path dialog listener.
        findViewById<TextView>(R.id.tvSavePathValue).text =
            resources.getString(R.string.bq, "$availableMemorySize GB")

    }

    /**
     * Repaints every row from the stores and touches no overlay windows; it runs from
     * initPermission, from SettingReceiver on "change_setting", and from onSettingsReturned. The
     * streaming switch is not set here; it follows cameraState through observeViewModel.
     */
    private fun refreshSettings() {
        setResolutionText(viewModel.resolution)
        setBitrateText(viewModel.bitRate)
        setFpsText(viewModel.frameRate)
        updateOrientationText(viewModel.isLandscapeEnabled())
        // From Q on, the audio row swaps its switch for a text value showing the SettingsManager
        // audio record mode, and its subtitle is replaced; below Q the switch path is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            findViewById<SwitchCompat>(R.id.tvRecordingAudioValue).visibility = View.GONE
            findViewById<TextView>(R.id.tv_Recording_AudioValue).visibility = View.VISIBLE
            val audioRecordMode = SettingsManager.getAudioRecordMode()
            // On Q and later the SettingsManager audio record mode stands for the audio source: 0
            // is mute, 1 is microphone, and any other value is internal audio.
            when (audioRecordMode) {
                0 -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                    resources.getString(R.string.mute)
                1 -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                    resources.getString(R.string.microphone)
                else -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                    resources.getString(R.string.internal_audio)
            }
            findViewById<TextView>(R.id.tvRecordingAudioContent).text =
                resources.getString(R.string.internal_audio_record)
        } else updateRecordingAudioSwitch(viewModel.isAudioRecordEnabled())

        // The countdown, shot ball and hand paint helpers also consult the overlay permission, so
        // these rows can show off even when the stored flag is on.
        updateScreenMinusSwitch(viewModel.isCountDownEnabled())
        updateShakeSwitch(viewModel.isShakeEnabled())
        updateShotTipSwitch(viewModel.isShotTipEnabled())
        updateShotTipSoundSwitch(viewModel.isShotSoundEnabled())
        // Passing false only repaints the switch; the shot ball overlay is neither shown nor
        // dismissed during a refresh.
        updateShotBallSwitch(viewModel.isShotBallEnabled(), false)
        updateHandPaintSwitch(viewModel.isHandPaintEnabled())
        updateFloatWindowLayout()
        updateSavePathText()
        // Uses the stored choice rather than currentTheme, so "follow system" is shown as such
        // even though a concrete light or dark theme is applied.
        updateThemeText(themeSetting)
    }

    private fun setResolutionText(value: String) {
        findViewById<TextView>(R.id.tvResolutionValue).text = value
    }

    private fun setBitrateText(value: String) {
        findViewById<TextView>(R.id.tvBitrateValue).text = value
    }

    private fun setFpsText(value: String) {
        // Appends " FPS" to the raw value, e.g. "30" becomes "30 FPS"; showFrameRateDialog passes
        // values from frameRates, not the frameRatesFps labels.
        findViewById<TextView>(R.id.tvFPSValue).text = "$value FPS"
    }

    /**
     * initTheme must run first because it assigns preferences and themeSetting, which
     * refreshSettings reads through updateThemeText. showThemeDialog calls this whole method again
     * after a theme choice, so every step here, including receiver registration and the observers,
     * runs once per call rather than once per activity.
     */
    override fun initPermission() {
        super.initPermission()
        initTheme()
        refreshSettings()
        initAds()
        registerSettingReceiver()
        observeViewModel()
    }

    /**
     * Each LiveData pushes its value straight into its switch; observation is bound to this
     * activity's lifecycle, so updates stop once it is destroyed.
     */
    private fun observeViewModel() {
        viewModel.cameraState.observe(this) { result ->
            findViewById<SwitchCompat>(R.id.tv_streaming_value).isChecked = result
        }
        viewModel.paintBallState.observe(this) { result ->
            findViewById<SwitchCompat>(R.id.tv_hand_paint_value).isChecked = result
        }
        viewModel.shotBallState.observe(this) { result ->
            findViewById<SwitchCompat>(R.id.tv_shot_ball_value).isChecked = result
        }
    }

    /**
     * Loads the banner into adLayout and binds that layout to the lifecycle; onDestroy also asks
     * AdsHelper to destroy the banner for the same layout.
     */
    private fun initAds() {
        AdsHelper.getInstance(AbstractApplication.getApplication())
            .loadBannerAd(this, findViewById<LinearLayout>(R.id.adLayout))
        AdsUtils.bindToLifecycle(lifecycle, findViewById<LinearLayout>(R.id.adLayout))
    }

    /**
     * Works out the theme in effect. A stored 1 asks UiModeManager: night mode yes gives 3 (dark),
     * anything else gives 2 (light). A stored 2 or 3 is used as is. For example stored 1 on a
     * device in night mode gives currentTheme 3 and the dark branch below.
     */
    private fun initTheme() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // With no saved entry the default is 1, following the system.
        themeSetting =
            preferences.getInt("theme", 1)
        currentTheme = if (themeSetting == 1) {
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            themeSetting
        }
        // Sets the app-wide AppCompat night mode as well as this activity's theme, so later
        // AppCompat screens follow the same choice.
        if (currentTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
        }

        // Every icon is loaded once and then tinted in whichever branch runs. Variables are
        // matched to rows by use, not by name: for example ivTMinusDrawable ends up on
        // ivRecordingAudio and ivMicDrawable on setting_iv_show_touch.
        val defaultDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_back, null)
        val ivDescDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_kbps, null)
        val fpsDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_fps, null)
        val ivMIDDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_screen_orientation, null)
        val ivTMinusDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_recording_audio, null)
        val ivShowTouchDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_floating_screen_recording, null)
        val ivShotTimerDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_t_minus, null)
        val ivShakeDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_shake_pause_recording_screen, null
        )
        val ivMicDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_show_touch, null)
        val ivShowTouchDrawable2 =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_pop_up_prompt, null)
        val ivWatermarkDrawable = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.setting_screen_capture_prompt, null
        )
        val ivShakePauseDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_t_painted, null)
        val ivSpeedDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_streaming_mode, null)
        val ivShotBallDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_shot_screen, null)
        val ivThemeDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.setting_theme, null)
        val ivSavePathDescDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.setting_save_path, null)

        val ivFeedbackDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_opinion, null)
        val ivCheckUpdate =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_about_us, null)
        val ivPrivateDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_privacy_policy, null)
        val ivRateForUsDrawable =
            ResourcesCompat.getDrawable(resources, R.mipmap.setting_comment, null)
        // This one arrow drawable is tinted for three rows: click effect, theme and save path.
        val ivNext = ResourcesCompat.getDrawable(resources, R.mipmap.setting4_next, null)



        // Light branch: white status bar, navigation bar and backgrounds, titles in
        // app_title_color and subtitles in app_sub_title_color. Every view touched here is also
        // touched in the dark branch, so a new row needs a line in both.
        if (currentTheme == 2) {
            val lightColor = ResourcesCompat.getColor(resources, R.color.white, null)
            setStatusBarColor(lightColor)
            // Switches the status bar to dark icons, since its background was just set to white.
            StatusBarUtils.setLightStatusBar(this)
            window.navigationBarColor = resources.getColor(R.color.white)
            findViewById<RelativeLayout>(R.id.rlTitle).setBackgroundColor(resources.getColor(R.color.white))
            // Tints the shared back arrow, so the drawable has no colour of its own in either
            // theme.
            findViewById<ImageView>(R.id.ivBack).setImageDrawable(
                DrawableUtils.tint(
                    defaultDrawable,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tvSettingTitle).setTextColor(
                resources.getColor(R.color.app_title_color)
            )
            findViewById<NestedScrollView>(R.id.setting_content_scroll_view).setBackgroundColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(R.id.tvVideoTag).setBackgroundColor(
                resources.getColor(R.color.setting_line_bg)
            )
            findViewById<TextView>(R.id.tvCustomTag).setBackgroundColor(
                resources.getColor(R.color.setting_line_bg)
            )
            findViewById<TextView>(R.id.tvOtherTag).setBackgroundColor(
                resources.getColor(R.color.setting_line_bg)
            )
            findViewById<TextView>(R.id.tvFloatWindowTitle).setTextColor(
                resources.getColor(R.color.app_title_color)
            )
            findViewById<TextView>(R.id.tvFloatWindowContent).setTextColor(
                resources.getColor(R.color.app_sub_title_color)
            )
            findViewById<ImageView>(R.id.ivBitrate).setImageDrawable(
                DrawableUtils.tint(
                    ivDescDrawable,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tvBitrate).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tvBitrateContent).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<ImageView>(R.id.ivFPS).setImageDrawable(
                DrawableUtils.tint(
                    fpsDrawable,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tvFPS).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tvFPSContent).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<ImageView>(R.id.ivScreenOrientation).setImageDrawable(
                DrawableUtils.tint(
                    ivMIDDrawable,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tvScreenOrientation).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.tvScreenOrientationContent).setTextColor(
                resources.getColor(R.color.app_sub_title_color)
            )
            findViewById<ImageView>(R.id.ivRecordingAudio).setImageDrawable(
                DrawableUtils.tint(
                    ivTMinusDrawable,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tvRecordingAudio).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.tvRecordingAudioContent).setTextColor(
                resources.getColor(R.color.app_sub_title_color)
            )
            findViewById<ImageView>(R.id.iv_floating_window).setImageDrawable(
                DrawableUtils.tint(
                    ivShowTouchDrawable,
                    resources.getColor(R.color.app_title_color)
                ))
            findViewById<TextView>(R.id.tv_floating_window).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                ))
            findViewById<TextView>(R.id.tv_floating_window_content).setTextColor(
                resources.getColor(R.color.app_sub_title_color
                ))
            findViewById<ImageView>(R.id.ivMinus).setImageDrawable(
                DrawableUtils.tint(ivShotTimerDrawable, resources.getColor(R.color.app_title_color)))
            findViewById<TextView>(R.id.tvMinus).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<ImageView>(R.id.ivShake)
                .setImageDrawable(DrawableUtils.tint(ivShakeDrawable, resources.getColor(
                    R.color.app_title_color)))
            findViewById<TextView>(R.id.tvShake).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tvShakeContent).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                ))
            // These rows use the getColor overload with a Theme argument; passing null gives the
            // same colour as the older single-argument calls used elsewhere.
            findViewById<ImageView>(R.id.setting_iv_show_touch).setImageDrawable(
                DrawableUtils.tint(ivMicDrawable, resources.getColor(R.color.app_title_color, null)))
            findViewById<TextView>(R.id.setting_tv_click_effect).setTextColor(resources.getColor(
                R.color.app_title_color, null))
            findViewById<ImageView>(R.id.setting_iv_show_touch_next).setImageDrawable(
                DrawableUtils.tint(ivNext, resources.getColor(R.color.app_sub_title_color, null)))

            findViewById<ImageView>(R.id.iv_shot_tip).setImageDrawable(
                DrawableUtils.tint(ivShowTouchDrawable2, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_shot_tip).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<ImageView>(R.id.iv_shot_tip_sound).setImageDrawable(
                DrawableUtils.tint(ivWatermarkDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_shot_tip_sound).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            findViewById<ImageView>(R.id.iv_hand_paint).setImageDrawable(
                DrawableUtils.tint(ivShakePauseDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_hand_paint).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<ImageView>(R.id.iv_streaming).setImageDrawable(
                DrawableUtils.tint(ivSpeedDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_streaming).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            findViewById<ImageView>(R.id.iv_shot_ball).setImageDrawable(
                DrawableUtils.tint(ivShotBallDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_shot_ball).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            findViewById<ImageView>(R.id.iv_theme).setImageDrawable(
                DrawableUtils.tint(ivThemeDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_theme).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<ImageView>(R.id.iv_theme_next).setImageDrawable(
                DrawableUtils.tint(ivNext, resources.getColor(R.color.app_sub_title_color))
            )
            findViewById<ImageView>(R.id.ivSavePath).setImageDrawable(
                DrawableUtils.tint(ivSavePathDescDrawable, resources.getColor(R.color.app_title_color)))
            findViewById<TextView>(R.id.tvSavePath).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tvSavePathValue).setTextColor(resources.getColor(
                R.color.app_sub_title_color))
            findViewById<ImageView>(R.id.iv_save_path_all).setImageDrawable(
                DrawableUtils.tint(ivNext, resources.getColor(R.color.app_sub_title_color)))


            findViewById<ImageView>(R.id.iv_feedback).setImageDrawable(
                DrawableUtils.tint(ivFeedbackDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_feedback).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<ImageView>(R.id.iv_rate_for_us).setImageDrawable(
                DrawableUtils.tint(ivRateForUsDrawable, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_rate_for_us).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            findViewById<ImageView>(R.id.ivCheckUpdate).setImageDrawable(
                DrawableUtils.tint(ivCheckUpdate, resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tvCheckUpdate).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            findViewById<ImageView>(R.id.ivPrivate).setImageDrawable(
                DrawableUtils.tint(ivPrivateDrawable, resources.getColor(R.color.app_title_color))
            )

            findViewById<TextView>(R.id.tvPrivate).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )

            // The nine switch tracks get the white-theme selector; the dark branch sets the same
            // nine switches to the black selector, and a new switch needs both lines.
            findViewById<SwitchCompat>(R.id.tvRecordingAudioValue).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tv_floating_window_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

            findViewById<SwitchCompat>(R.id.scMinusValue).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tvShakeValue).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tv_shot_tip_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_shot_tip_sound_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_hand_paint_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_streaming_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_shot_ball_value)
                .setTrackResource(R.drawable.theme_white_switch_track_selector)

        } else {
            // Dark branch: the setting content background colour is used for the status bar,
            // navigation bar, title bar and scroll area, with black_theme colours for icons, large
            // and small text, dividers and the next arrows.
            val darkColor =
                ResourcesCompat.getColor(resources, R.color.black_theme_setting_content_bg, null)
            setStatusBarColor(darkColor)
            // Switches the status bar to light icons against the dark background.
            StatusBarUtils.setDarkStatusBar(this@SettingActivity)
            window.navigationBarColor = resources.getColor(R.color.black_theme_setting_content_bg)
            findViewById<RelativeLayout>(R.id.rlTitle)
                .setBackgroundColor(resources.getColor(R.color.black_theme_setting_content_bg))
            findViewById<ImageView>(R.id.ivBack).setImageDrawable(
                DrawableUtils.tint(
                    defaultDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvSettingTitle).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<NestedScrollView>(R.id.setting_content_scroll_view).setBackgroundColor(
                resources.getColor(R.color.black_theme_setting_content_bg)
            )
            findViewById<TextView>(R.id.tvVideoTag).setBackgroundColor(
                resources.getColor(R.color.black_theme_setting_divider)
            )
            findViewById<TextView>(R.id.tvCustomTag).setBackgroundColor(
                resources.getColor(R.color.black_theme_setting_divider)
            )
            findViewById<TextView>(R.id.tvOtherTag).setBackgroundColor(
                resources.getColor(R.color.black_theme_setting_divider)
            )
            findViewById<TextView>(R.id.tvFloatWindowTitle).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvFloatWindowContent).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<ImageView>(R.id.ivBitrate).setImageDrawable(
                DrawableUtils.tint(
                    ivDescDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvBitrate).setTextColor(
                resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tvBitrateContent).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<ImageView>(R.id.ivFPS).setImageDrawable(
                DrawableUtils.tint(
                    fpsDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvFPS).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.tvFPSContent).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<ImageView>(R.id.ivScreenOrientation).setImageDrawable(
                DrawableUtils.tint(
                    ivMIDDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvScreenOrientation).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvScreenOrientationContent).setTextColor(
                resources.getColor(R.color.black_theme_small_text)
            )

            findViewById<ImageView>(R.id.ivRecordingAudio).setImageDrawable(
                DrawableUtils.tint(
                    ivTMinusDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvRecordingAudio).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvRecordingAudioContent).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<ImageView>(R.id.iv_floating_window).setImageDrawable(
                DrawableUtils.tint(
                    ivShowTouchDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_floating_window).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tv_floating_window_content).setTextColor(
                resources.getColor(R.color.black_theme_small_text
                ))
            findViewById<ImageView>(R.id.ivMinus).setImageDrawable(
                DrawableUtils.tint(
                    ivShotTimerDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvMinus).setTextColor(
                resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<ImageView>(R.id.ivShake).setImageDrawable(
                DrawableUtils.tint(
                    ivShakeDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvShake).setTextColor(
                resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tvShakeContent).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )

            findViewById<ImageView>(R.id.setting_iv_show_touch).setImageDrawable(
                DrawableUtils.tint(ivMicDrawable, resources.getColor(R.color.black_theme_icon,
                    null))
            )
            findViewById<TextView>(R.id.setting_tv_click_effect)
                .setTextColor(resources.getColor(R.color.black_theme_big_text, null))

            // The next arrows use black_theme_setting_next rather than the icon colour, matching
            // how the light branch uses the subtitle colour for them.
            findViewById<ImageView>(R.id.setting_iv_show_touch_next).setImageDrawable(
                DrawableUtils.tint(ivNext, resources.getColor(R.color.black_theme_setting_next,
                    null))
            )

            findViewById<ImageView>(R.id.iv_shot_tip).setImageDrawable(
                DrawableUtils.tint(
                    ivShowTouchDrawable2,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_shot_tip).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<ImageView>(R.id.iv_shot_tip_sound).setImageDrawable(
                DrawableUtils.tint(
                    ivWatermarkDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_shot_tip_sound).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.iv_hand_paint).setImageDrawable(
                DrawableUtils.tint(
                    ivShakePauseDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_hand_paint).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.iv_streaming).setImageDrawable(
                DrawableUtils.tint(
                    ivSpeedDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_streaming).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.iv_shot_ball).setImageDrawable(
                DrawableUtils.tint(
                    ivShotBallDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_shot_ball).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.iv_theme).setImageDrawable(
                DrawableUtils.tint(
                    ivThemeDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_theme).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<ImageView>(R.id.iv_theme_next).setImageDrawable(
                DrawableUtils.tint(
                    ivNext,
                    resources.getColor(R.color.black_theme_setting_next)
                )
            )
            findViewById<ImageView>(R.id.ivSavePath).setImageDrawable(
                DrawableUtils.tint(
                    ivSavePathDescDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvSavePath).setTextColor(
                resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tvSavePathValue).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )

            findViewById<ImageView>(R.id.iv_save_path_all).setImageDrawable(
                DrawableUtils.tint(
                    ivNext,
                    resources.getColor(R.color.black_theme_setting_next)
                )
            )
            findViewById<ImageView>(R.id.iv_feedback).setImageDrawable(
                DrawableUtils.tint(
                    ivFeedbackDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_feedback).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.iv_rate_for_us).setImageDrawable(
                DrawableUtils.tint(
                    ivRateForUsDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_rate_for_us).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.ivCheckUpdate).setImageDrawable(
                DrawableUtils.tint(
                    ivCheckUpdate,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tvCheckUpdate).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )

            findViewById<ImageView>(R.id.ivPrivate).setImageDrawable(
                DrawableUtils.tint(
                    ivPrivateDrawable,
                    resources.getColor(R.color.black_theme_icon)
                )
            )

            findViewById<TextView>(R.id.tvPrivate).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )


            // Same nine switches as in the light branch, here given the black track selector.
            findViewById<SwitchCompat>(R.id.tvRecordingAudioValue).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tv_floating_window_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)

            findViewById<SwitchCompat>(R.id.scMinusValue).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tvShakeValue).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )

            findViewById<SwitchCompat>(R.id.tv_shot_tip_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_shot_tip_sound_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_hand_paint_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_streaming_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)

            findViewById<SwitchCompat>(R.id.tv_shot_ball_value)
                .setTrackResource(R.drawable.theme_black_switch_track_selector)


        }

    }


    /**
     * Maps the stored choice to a label: 1 follows the system, 2 is light, and any other value,
     * including 3, shows dark.
     */
    private fun updateThemeText(which: Int) {
        when (which) {
            1 -> {
                findViewById<TextView>(R.id.tv_theme_selected).text =
                    resources.getString(R.string.theme_follow_system)
            }
            2 -> {
                findViewById<TextView>(R.id.tv_theme_selected).text =
                    resources.getString(R.string.theme_light)
            }
            else -> {
                findViewById<TextView>(R.id.tv_theme_selected).text =
                    resources.getString(R.string.theme_dark)
            }
        }
    }


    /**
     * The shake, shot tip and shot tip sound switches simply mirror their flags; they are not
     * gated on the overlay permission.
     */
    private fun updateShakeSwitch(isOpen: Boolean) {
        findViewById<SwitchCompat>(R.id.tvShakeValue).isChecked = isOpen
    }

    private fun updateShotTipSoundSwitch(isOpen: Boolean) {
        findViewById<SwitchCompat>(R.id.tv_shot_tip_sound_value).isChecked = isOpen
    }

    private fun updateShotTipSwitch(isOpen: Boolean) {
        findViewById<SwitchCompat>(R.id.tv_shot_tip_value).isChecked = isOpen
    }

    /**
     * The countdown switch reads on only when the overlay permission is granted and the flag is
     * set; onResume calls this on every return to the screen.
     */
    private fun updateScreenMinusSwitch(isOpen: Boolean) {
        findViewById<SwitchCompat>(R.id.scMinusValue).isChecked =
            OverlayPermission.hasPermission(this) && isOpen
    }

    /**
     * With the permission, the switch mirrors isOpen and, when isAction is true (the default), the
     * shot ball overlay is shown or dismissed to match. Without it the switch is forced off and no
     * overlay call is made; refreshSettings passes false so a repaint never opens the ball.
     */
    private fun updateShotBallSwitch(isOpen: Boolean, isAction: Boolean = true) {
        if (OverlayPermission.hasPermission(this)) {
            findViewById<SwitchCompat>(R.id.tv_shot_ball_value).isChecked = isOpen
            if (isAction) {
                if (isOpen) RecorderController.showShotBall() else FloatShotBallWindowManager.dismissOverlay()
            }
        } else {
            findViewById<SwitchCompat>(R.id.tv_shot_ball_value).isChecked =
                false
        }
    }

    /**
     * Shows exactly one of two rows: rl1 (whose tap requests the overlay permission) when it is
     * missing, and the floating window row when it is granted. The floating window switch is set
     * from the view model either way.
     */
    private fun updateFloatWindowLayout() {
        if (OverlayPermission.hasPermission(this)) {
            findViewById<RelativeLayout>(R.id.rl1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.floating_window_layout).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.floating_window_layout).visibility = View.GONE
        }
        findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked = viewModel.isFloatWindowEnabled()
    }

    /**
     * Same flow as the resolution dialog: a local index moves with taps and only OK validates
     * bitRates at that index, stores it and updates the row; a rejected value only shows a toast.
     */
    private fun showBitrateDialog() {
        var settingBitrateIndex = viewModel.bitRateIndex
        val builder =
            AlertDialog.Builder(
                this,
                if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            )
                .setTitle(R.string.bitrate)
                .setSingleChoiceItems(viewModel.bitRates, settingBitrateIndex) { _, which ->
                    settingBitrateIndex = which
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val bitrates = viewModel.bitRates
                    if (viewModel.isValidBitRate(bitrates[settingBitrateIndex])) {
                        val bitrate = viewModel.bitRates[settingBitrateIndex]
                        viewModel.setBitRate(bitrate)
                        setBitrateText(bitrate)
                    } else {
                        showToast(R.string.not_support)
                    }
                }
        builder.create().show()
    }

    /**
     * FeedbackActivity gets its own numbering: 1 for the light theme and 2 for dark, unlike the 2
     * and 3 used by currentTheme.
     */
    private fun openFeedback() {
        if (currentTheme == 2) {
            FeedbackActivity.start(this, 1)
        } else {
            FeedbackActivity.start(this, 2)
        }
    }

    /**
     * A new dialog is built on each tap and replaces the stored reference, so SettingReceiver
     * always refreshes the latest one. Its listener writes the same two rows as
     * updateSavePathText: free size plus " GB" in R.string.bq, and R.string.r_ for internal or
     * R.string.a6v otherwise.
     */
    private fun showSavePathDialog() {
        savePathDialog = SavePathDialog(this, currentTheme)
        savePathDialog?.showDialog(object :
            SavePathListener {
            override fun onSavePathChanged(availableSize: String, isInternal: Boolean) {
                findViewById<TextView>(R.id.tvSavePathValue).text =
                    resources.getString(R.string.bq, "$availableSize GB")
                if (isInternal) {
                    findViewById<TextView>(R.id.tvSavePathDes).text =
                        resources.getString(R.string.r_)
                } else {
                    findViewById<TextView>(R.id.tvSavePathDes).text =
                        resources.getString(R.string.a6v)
                }
            }
        })

    }

    /**
     * The dialog opens on the stored choice; picking a mode saves it under "theme" and reruns
     * initPermission, which resolves and applies the theme again and repaints every row.
     */
    private fun showThemeDialog() {
        ThemeModeDialog(
            this, currentTheme, if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog)
            .showWithMode(themeSetting, object : ModeListener {
                override fun onModeSelected(mode: Int) {
                    themeSetting = mode
                    preferences.edit().putInt("theme", themeSetting).apply()
                    initPermission()
                }
            })
    }

    /**
     * With the overlay permission granted, the action runs at once. Without it a themed
     * explanation dialog is shown, and its OK button starts the permission request; the action
     * itself is not kept, so nothing runs after the permission is granted unless a later refresh
     * does it.
     */
    private fun requirePermissionThen(function: () -> Unit) {
        if (OverlayPermission.hasPermission(this)) {
            function()
        } else {
            val view: View = LayoutInflater.from(this)
                .inflate(R.layout.dialog_float_permission, null, false)
            val okBtn =
                view.findViewById<TextView>(R.id.tv_dialog_ok)

            // The theme picks the dialog style here, and the branches below colour the inflated
            // view's title, app name, switch track and content text to match.
            val builder = AlertDialog.Builder(
                this,
                if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            ).setCancelable(true)
            // The dialog is created before its view is attached so the OK listener can dismiss it;
            // setView has to be called before show.
            val permissionDialog = builder.create()
            if (currentTheme == 2) {
                view.findViewById<TextView>(R.id.tv_title).setTextColor(
                    resources.getColor(
                        R.color.app_title_color
                    )
                )
                view.findViewById<TextView>(R.id.tv_app_name).setTextColor(
                    resources.getColor(
                        R.color.app_title_color
                    )
                )
                view.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                    .setTrackResource(R.drawable.theme_white_switch_track_selector)
                view.findViewById<TextView>(R.id.tv_dialog_content).setTextColor(
                    resources.getColor(
                        R.color.app_sub_title_color
                    )
                )

            } else {
                view.findViewById<TextView>(R.id.tv_title).setTextColor(
                    resources.getColor(
                        R.color.black_theme_big_text
                    )
                )
                view.findViewById<TextView>(R.id.tv_app_name).setTextColor(
                    resources.getColor(
                        R.color.black_theme_big_text
                    )
                )
                view.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                    .setTrackResource(R.drawable.theme_black_switch_track_selector)
                view.findViewById<TextView>(R.id.tv_dialog_content).setTextColor(
                    resources.getColor(R.color.black_theme_small_text)
                )
            }

            okBtn.setOnClickListener {
                requestOverlayPermission()
                permissionDialog.dismiss()
            }

            permissionDialog.setView(view)
            permissionDialog.show()
        }
    }


    /**
     * Needs two permissions in turn: overlay through requirePermissionThen, then camera. A missing
     * camera permission is requested, and its result (code 103) comes back through
     * onRequestPermissionsResult, which calls this method again.
     */
    private fun requestStreamPermission() {
        requirePermissionThen {
            if (CameraPermissionHelper.hasPermission(this)) {
                toggleStreaming()
            } else {
                CameraPermissionHelper.requestPermission(this)
            }
        }
    }

    /**
     * Runs only with the overlay permission; without it the flag is not flipped and only the
     * permission dialog appears.
     */
    private fun toggleCountDown() {
        requirePermissionThen {
            viewModel.setCountDownEnabled(!viewModel.isCountDownEnabled())
            updateScreenMinusSwitch(viewModel.isCountDownEnabled())
        }
    }

    /**
     * Flips and repaints without any permission check, then sends "setting_action_shake_change"
     * through BroadcastSender to report the change.
     */
    private fun toggleShake() {
        viewModel.setShakeEnabled(!viewModel.isShakeEnabled())
        updateShakeSwitch(viewModel.isShakeEnabled())
        BroadcastSender.send(this, Intent("setting_action_shake_change"))
    }


    /**
     * The switch drives the change here: it is flipped first, its new state is stored, and the
     * floating window is shown or hidden to match. This row is visible only while the overlay
     * permission is granted.
     */
    private fun toggleFloatingWindow() {
        findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked =
            !findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked
        viewModel.setFloatWindowEnabled(findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked)
        if (findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked) {
            RecorderController.showFloatingWindow()
        } else {
            RecorderController.hideFloatingWindow()
        }
    }

    /**
     * The stored flag is flipped from the switch's current state before the permission check, so
     * it changes even when the permission dialog appears instead. The switch and the hand paint
     * ball are updated only when the permission is present.
     */
    private fun toggleHandPaint() {
        if (!findViewById<SwitchCompat>(R.id.tv_hand_paint_value).isChecked) {
            viewModel.setHandPaintEnabled(true)
        } else {
            viewModel.setHandPaintEnabled(false)
        }
        requirePermissionThen {
            updateHandPaintSwitch(viewModel.isHandPaintEnabled())
            updateRecordingIndicator(viewModel.isHandPaintEnabled())
        }
    }
    /**
     * Flips the stored flag and repaints from the stored value, so the switch always ends up
     * matching the view model.
     */
    private fun toggleShotTip() {
        viewModel.setShotTipEnabled(!viewModel.isShotTipEnabled())
        updateShotTipSwitch(viewModel.isShotTipEnabled())
    }

    private fun toggleShotTipSound() {
        viewModel.setShotSoundEnabled(!viewModel.isShotSoundEnabled())
        updateShotTipSoundSwitch(viewModel.isShotSoundEnabled())
    }

    /**
     * Same order as toggleHandPaint: the stored flag flips first, and the switch repaint and shot
     * ball show or dismiss happen only once the overlay permission is present.
     */
    private fun toggleShotBall() {
        if (!findViewById<SwitchCompat>(R.id.tv_shot_ball_value).isChecked) {
            viewModel.setShotBallEnabled(true)
        } else {
            viewModel.setShotBallEnabled(false)
        }
        requirePermissionThen {
            updateShotBallSwitch(viewModel.isShotBallEnabled())
        }
    }

    /**
     * Flips the switch and opens or closes the camera overlay to match. cameraState, observed in
     * observeViewModel, may set the switch again afterwards.
     */
    private fun toggleStreaming() {
        findViewById<SwitchCompat>(R.id.tv_streaming_value).isChecked =
            !findViewById<SwitchCompat>(R.id.tv_streaming_value).isChecked
        if (findViewById<SwitchCompat>(R.id.tv_streaming_value).isChecked) {
            CameraFloatManager.getOrCreateInstance().openCamera(applicationContext)
        } else {
            CameraFloatManager.getOrCreateInstance().closeCamera()
        }
    }

    private fun openClickEffectGuide() {
        startActivity(Intent(this, ClickEffectGuideActivity::class.java))
    }


    /**
     * From Q on, a dialog picks the audio source; below Q, a switch turns audio on or off. Turning
     * it on below Q never sets the flag here: it only starts the permission request, after an
     * explanation dialog when hasAudioPermission returns false. The stored flag is set later
     * through the base class callbacks. Turning it off stores false at once.
     */
    private fun toggleRecordingAudio() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            AudioRecordModeDialog(
                this, currentTheme, if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog)
                .showWithMode(
                    SettingsManager.getAudioRecordMode(),
                    object : ModeListener {
                        override fun onModeSelected(mode: Int) {
                            // Mode 0 (mute) is always accepted; any other mode is saved only when
                            // the permission check returns 0. Otherwise the permission is
                            // requested and the previous mode and label stay as they were.
                            if (mode == 0 || this@SettingActivity.checkAudioPermission() == 0) {
                                SettingsManager.setAudioRecordMode(mode)
                                when (mode) {
                                    0 -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                                        resources.getString(R.string.mute)
                                    1 -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                                        resources.getString(R.string.microphone)
                                    else -> findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                                        resources.getString(R.string.internal_audio)
                                }
                            } else {
                                this@SettingActivity.requestRecordAudio()
                            }
                        }
                    })
        } else {
            if (!findViewById<SwitchCompat>(R.id.tvRecordingAudioValue).isChecked) {
                if (hasAudioPermission()) {
                    requestRecordAudio()
                } else {
                    showStorageMicPermissionDialog(currentTheme) {
                        requestRecordAudio()
                    }
                }
            } else {
                viewModel.setAudioRecordEnabled(false)
                updateRecordingAudioSwitch(false)
            }
        }
    }

    /**
     * One listener is shared by every clickable row, and handleClick dispatches on the view id, so
     * a new row needs both a line here and a branch there.
     */
    override fun initOther() {
        super.initOther()
        val onClickListener =
            View.OnClickListener { v -> handleClick(v) }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl1).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl2).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl3).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl4).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl5).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl6).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl6).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl7).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl8).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.setting_rl_click_effect).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl11).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl12).setOnClickListener(onClickListener)

        findViewById<RelativeLayout>(R.id.floating_window_layout).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.rl_shot_tip).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.rl_shot_tip_sound).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.rl_shot_ball).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.rl_streaming).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.layout_theme).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.rl10).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.rl_hand_paint).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.layout_feedback).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.cl_rate_for_us).setOnClickListener(onClickListener)
    }

    /**
     * Ids with no branch are ignored. Several branches go through requirePermissionThen and
     * therefore do nothing more than show a dialog while the overlay permission is missing.
     */
    private fun handleClick(v: View) {
        when (v.id) {
            R.id.ivBack -> goBack()
            R.id.rl1 -> requestOverlayPermission()
            R.id.rl2 -> showResolutionDialog()
            R.id.rl3 -> showBitrateDialog()
            R.id.rl4 -> showFrameRateDialog()
            R.id.rl5 -> showOrientationDialog()
            R.id.rl6 -> toggleRecordingAudio()
            R.id.rl7 -> toggleCountDown()
            R.id.rl8 -> toggleShake()
            R.id.setting_rl_click_effect -> openClickEffectGuide()
            R.id.rl11 -> checkUpdate()
            R.id.rl12 -> openPrivacyPolicy()
            R.id.floating_window_layout -> toggleFloatingWindow()
            R.id.rl_shot_tip -> toggleShotTip()
            R.id.rl_shot_tip_sound -> toggleShotTipSound()
            R.id.rl_shot_ball -> toggleShotBall()
            R.id.rl_streaming -> requestStreamPermission()
            R.id.layout_theme -> showThemeDialog()
            R.id.rl10 -> showSavePathDialog()
            R.id.rl_hand_paint -> toggleHandPaint()
            R.id.layout_feedback -> openFeedback()
            R.id.cl_rate_for_us -> rateApp()
        }
    }

    /**
     * The dialog lists the frameRatesFps labels but validates and stores frameRates at the same
     * index, so both arrays must be the same length and order. For example, picking label index 2
     * stores frameRates[2] and the row then shows it with " FPS" appended.
     */
    private fun showFrameRateDialog() {
        var settingFrameRateIndex = viewModel.frameRateIndex
        val builder =
            AlertDialog.Builder(
                this,
                if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            )
                .setTitle(R.string.gi)
                .setSingleChoiceItems(viewModel.frameRatesFps, settingFrameRateIndex) { _, which ->
                    settingFrameRateIndex = which
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val fpSs = viewModel.frameRates
                    if (viewModel.isValidFrameRate(fpSs[settingFrameRateIndex])) {
                        val value = viewModel.frameRates[settingFrameRateIndex]
                        viewModel.setFrameRate(value)
                        setFpsText(value)
                    } else {
                        showToast(R.string.not_support)
                    }
                }
        builder.create().show()
    }

    /**
     * Index 0 stores landscape as false and any other index stores true, so only the first entry
     * of orientations means non-landscape. No validity check is made here.
     */
    private fun showOrientationDialog() {
        var settingOrientationIndex = viewModel.landscapeIndex

        val builder =
            AlertDialog.Builder(
                this,
                if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            )
                .setTitle(R.string.jx)
                .setSingleChoiceItems(
                    viewModel.orientations,
                    settingOrientationIndex
                ) { _, which ->
                    settingOrientationIndex = which
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    viewModel.setLandscapeEnabled(settingOrientationIndex != 0)
                    updateOrientationText(settingOrientationIndex != 0)
                }
        builder.create().show()
    }

    /**
     * Base class callback that turns audio recording on by writing SettingsManager directly, not
     * through the view model, then repaints the below-Q switch.
     */
    override fun resumeRecordingState() {
        SettingsManager.setAudioRecordEnabled(true)
        updateRecordingAudioSwitch(true)
    }

    /**
     * Base class callback that turns audio recording off in SettingsManager and repaints the
     * below-Q switch.
     */
    override fun stopHandPaintAndRecord() {
        SettingsManager.setAudioRecordEnabled(false)
        updateRecordingAudioSwitch(false)
    }


    /**
     * Base class callback that opens the app's settings page with request code 106;
     * onActivityResult then routes that code to syncAudioState.
     */
    override fun cancelHandPaintAndRecord() {
        openAppSettingsForResult(106)
    }

    /**
     * Sets the stored audio flag straight from the permission check, zero meaning granted, so
     * after a visit to app settings the flag follows whatever the user allowed there.
     */
    private fun syncAudioState() {
        val audioGranted = checkAudioPermission() == 0
        viewModel.setAudioRecordEnabled(audioGranted)
        updateRecordingAudioSwitch(audioGranted)
    }

    /**
     * Handles request code 1. When the overlay permission is now granted, every row is repainted,
     * the floating window is shown, and the shot ball and hand paint ball are shown or hidden from
     * their stored flags. The countdown switch is repainted whether or not the permission came
     * back.
     */
    private fun onSettingsReturned() {
        if (OverlayPermission.hasPermission(this)) {
            updateFloatWindowLayout()
            refreshSettings()
            // Called whenever the permission is present on this path, without reading the stored
            // floating window flag.
            RecorderController.showFloatingWindow()
            updateShotBallSwitch(viewModel.isShotBallEnabled())
            updateHandPaintSwitch(viewModel.isHandPaintEnabled())
            updateRecordingIndicator(viewModel.isHandPaintEnabled())
        }
        updateScreenMinusSwitch(viewModel.isCountDownEnabled())
    }

    /**
     * Shows or closes the hand paint ball through its manager, creating the manager if none exists
     * yet.
     */
    private fun updateRecordingIndicator(visible: Boolean) {
        if (visible) {
            HandPaintBallManager.getOrCreateInstance().showBall(this)
        } else {
            HandPaintBallManager.getOrCreateInstance().closeBall()
        }
    }

    /**
     * One receiver serves two registrations: the first filter matches the four actions only for
     * intents with a file data scheme, and the second matches the two app actions without data.
     */
    private fun registerSettingReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("app_exit")
        intentFilter.addAction("change_setting")
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED")
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED")
        // The media mount actions carry file URIs; the action-only broadcasts get a filter of their own.
        intentFilter.addDataScheme("file")
        receiver = SettingReceiver(
            this
        )
        // The first registration covers the mount actions through the file scheme.
        registerReceiver(receiver, intentFilter)
        // Registers the same receiver again so the plain "app_exit" and "change_setting"
        // broadcasts reach it.
        registerReceiver(receiver, IntentFilter("app_exit").apply { addAction("change_setting") })
    }

    /**
     * Opens rating through CommonUtils, passing this activity as the context.
     */
    private fun rateApp() {
        CommonUtils.rateApp(this)
    }

    private fun openPrivacyPolicy() {
        ScreenRecorderPromotionManager.openPrivacyPolicy(this)
    }

    /**
     * The update row only hands this activity to ScreenRecorderPromotionManager.onResume.
     */
    private fun checkUpdate() {
        ScreenRecorderPromotionManager.onResume(this)
    }

    private fun goBack() {
        onBackPressed()
    }

    /**
     * Routes results by request code: 1 re-syncs the overlay-gated rows, 106 re-syncs audio from
     * the permission, and 103 retries the streaming flow. Any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> onSettingsReturned()
            106 -> syncAudioState()
            103 -> requestStreamPermission()
        }
    }


    /**
     * Only code 103 is handled: with the camera permission the streaming flow runs again, and
     * without it a themed camera permission dialog is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            103 -> {
                if (CameraPermissionHelper.hasPermission(this)) {
                    requestStreamPermission()
                } else {
                    showCameraPermissionDialog(currentTheme)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    /**
     * Re-applies permission state on every resume. A lost overlay permission closes the hand paint
     * ball (only if a manager already exists, so none is created here), and unchecks and hides the
     * shot ball and floating window. Their stored flags are left untouched.
     */
    override fun onResume() {
        super.onResume()
        updateScreenMinusSwitch(viewModel.isCountDownEnabled())
        if (!OverlayPermission.hasPermission(this)) {
            if (HandPaintBallManager.hasInstance()) {
                HandPaintBallManager.getOrCreateInstance().closeBall()
            }
            findViewById<SwitchCompat>(R.id.tv_shot_ball_value).isChecked =
                false
            FloatShotBallWindowManager.dismissOverlay()

            findViewById<SwitchCompat>(R.id.tv_floating_window_value).isChecked = false
            RecorderController.hideFloatingWindow()
        }

        // From Q on, a lost audio permission forces the mode to 0 and shows mute; below Q the
        // switch is repainted from the stored flag and the permission check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (checkAudioPermission() != 0) {
                findViewById<TextView>(R.id.tv_Recording_AudioValue).text =
                    resources.getString(R.string.mute)
                SettingsManager.setAudioRecordMode(0)
            }
        } else {
            updateRecordingAudioSwitch(viewModel.isAudioRecordEnabled())
        }
    }

    /**
     * A single unregisterReceiver call removes both filter registrations made for this receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        AdsHelper.getInstance(application).destroyBannerAd(findViewById<LinearLayout>(R.id.adLayout))
        unregisterReceiver(receiver)
    }

    /**
     * Holds the activity through a WeakReference so a registered receiver does not keep the
     * activity alive; once the activity has been collected, every broadcast is ignored.
     */
    private class SettingReceiver(settingActivity: SettingActivity) :
        BroadcastReceiver() {
        private val activityTransfer: WeakReference<SettingActivity> =
            WeakReference(settingActivity)

        /**
         * Broadcasts with no intent are ignored; "app_exit" finishes the screen and
         * "change_setting" repaints every row.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val settingActivity = activityTransfer.get()
            if (settingActivity != null && intent != null) {
                when (intent.action) {
                    "app_exit" -> settingActivity.finish()
                    "change_setting" -> settingActivity.refreshSettings()
                    // Mount changes matter only while the secondary volume is chosen: the save
                    // path row is recomputed and, if the dialog is on screen, it reloads its
                    // storage figures.
                    Intent.ACTION_MEDIA_MOUNTED -> {
                        val isUsedSdCard =
                            PreferenceManager.getDefaultSharedPreferences(settingActivity)
                                .getBoolean("is_used_sd_card", false)
                        if (isUsedSdCard) {
                            settingActivity.updateSavePathText()
                            if (settingActivity.savePathDialog != null && settingActivity.savePathDialog!!.isShowing) {
                                settingActivity.savePathDialog?.refreshStorageInfo()
                            }

                        }
                    }
                    // Same handling as a mount: with the secondary volume chosen, the row is
                    // recomputed and an open dialog refreshes its storage figures.
                    Intent.ACTION_MEDIA_UNMOUNTED -> {
                        val isUsedSdCard =
                            PreferenceManager.getDefaultSharedPreferences(settingActivity)
                                .getBoolean("is_used_sd_card", false)
                        if (isUsedSdCard) {
                            settingActivity.updateSavePathText()
                            if (settingActivity.savePathDialog != null && settingActivity.savePathDialog!!.isShowing) {
                                settingActivity.savePathDialog?.refreshStorageInfo()
                            }
                        }
                    }
                }
            }
        }
    }


}
