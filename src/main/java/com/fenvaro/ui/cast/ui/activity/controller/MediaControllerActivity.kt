/*
 * Shows a cast-playback remote control: play/pause, seek, skip back and forward, volume, stop, a
 * file picker and a device switch. The views are bound in applyTheme and wired in onViewsReady.
 * State then flows one way, from MediaControllerViewModel LiveData into helper methods that set
 * visibility, colours and seek-bar values. User actions flow back as view-model calls such as
 * seekTo, togglePlayPause and initControl. The seeking flag is shared by the seek bar, the skip
 * buttons and the progress observer. While it is set, incoming positions do not overwrite what the
 * user is dragging.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import manager.CastManager
import media.CastMediaManager
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.base.BaseActivity
import com.fenvaro.ui.cast.data.bean.MediaBean
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import com.fenvaro.ui.cast.widget.LongClickMaterialCardView
import com.fenvaro.ui.cast.widget.shape.layout.ShapeConstraintLayout
import com.google.android.material.card.MaterialCardView
import helper.PathUtils
import launcher.ResultLauncher
import timeutil.TimeUtils
import extension.AdUtils
import uitools.CoverLoader
import uitools.DimenUtils
import uitools.getThemeDrawable

/**
 * 媒体控制界面
 */
class MediaControllerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Supplies every LiveData observed in onViewsReady. initControl is called on each resume and
     * after each successful picker or device result to restart control of the current media.
     */
    private val viewModel: MediaControllerViewModel by viewModels()
    private lateinit var menuLayout: ShapeConstraintLayout
    private lateinit var switchLayout: MaterialCardView
    private lateinit var volumeLoudLayout: LongClickMaterialCardView
    private lateinit var volumeWhisperLayout: LongClickMaterialCardView
    private lateinit var stopLayout: FrameLayout
    private lateinit var beforeLayout: LongClickMaterialCardView
    private lateinit var afterLayout: LongClickMaterialCardView
    private lateinit var switchPlayIv: AppCompatImageView
    private lateinit var switchPauseIv: AppCompatImageView
    private lateinit var mediaLoadingLayout: LinearLayoutCompat
    private lateinit var mediaInfoLayout: ConstraintLayout
    private lateinit var mediaCurrentDurationTv: AppCompatTextView
    private lateinit var mediaTotalDurationTv: AppCompatTextView
    private lateinit var mediaSeekBar: AppCompatSeekBar
    private lateinit var switchBgLayout: FrameLayout
    private lateinit var beforeIv: AppCompatImageView
    private lateinit var afterIv: AppCompatImageView
    private lateinit var mediaTitleTv: AppCompatTextView
    private lateinit var mediaNameTv: AppCompatTextView
    private lateinit var mediaMusicAlbum2Iv: AppCompatImageView
    private lateinit var mediaAlbumIv: AppCompatImageView
    /**
     * True while the user drags the bar or holds a skip card. The progress observer skips updates
     * while it is set, so the thumb does not jump back under the finger.
     */
    private var seeking = false
    private lateinit var googleBottomAdFl: FrameLayout
    /**
     * Registered as a field initializer, so it exists before the activity starts. It is shared by
     * the file picker and the device search, and each launch passes its own callback.
     */
    private val activityResultLauncher = ResultLauncher.register(this)

    override fun getLayoutId(): Int {
        return R.layout.activity_media_controller
    }

    /**
     * Binds every lateinit view, so this must run before onViewsReady or any other helper touches
     * the fields.
     */
    override fun applyTheme() {
        super.applyTheme()
        mediaSeekBar = findViewById(R.id.media_seek_bar)
        mediaCurrentDurationTv = findViewById(R.id.media_current_duration_tv)
        menuLayout = findViewById(R.id.menu_layout)
        switchLayout = findViewById(R.id.switch_layout)
        volumeLoudLayout = findViewById(R.id.volume_loud_layout)
        volumeWhisperLayout = findViewById(R.id.volume_whisper_layout)
        stopLayout = findViewById(R.id.stop_layout)
        beforeLayout = findViewById(R.id.before_layout)
        afterLayout = findViewById(R.id.after_layout)
        switchPlayIv = findViewById(R.id.switch_play_iv)
        switchPauseIv = findViewById(R.id.switch_pause_iv)
        mediaLoadingLayout = findViewById(R.id.media_loading_layout)
        mediaInfoLayout = findViewById(R.id.media_info_layout)
        mediaTotalDurationTv = findViewById(R.id.media_total_duration_tv)
        switchBgLayout = findViewById(R.id.switch_bg_layout)
        beforeIv = findViewById(R.id.before_iv)
        afterIv = findViewById(R.id.after_iv)
        mediaTitleTv = findViewById(R.id.media_title_tv)
        mediaNameTv = findViewById(R.id.media_name_tv)
        mediaMusicAlbum2Iv = findViewById(R.id.media_music_album2_iv)
        mediaAlbumIv = findViewById(R.id.media_album_iv)
        googleBottomAdFl = findViewById(R.id.google_bottom_ad_fl)
        // Runs after the first layout, when widths are real, and removes itself so the sizing
        // happens once. For example, with a menu width of 900 the menu becomes 900x900 with radius
        // 450 (a circle), the switch becomes 300x300 with radius 150, and each card becomes
        // 100x100 with radius 50.
        menuLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                menuLayout.apply {
                    val lp = layoutParams
                    lp.width = width
                    lp.height = width
                    layoutParams = lp
                    setRadius(width / 2f)
                }
                switchLayout.apply {
                    val lp = layoutParams
                    lp.width = menuLayout.width / 3
                    lp.height = menuLayout.width / 3
                    layoutParams = lp
                    setRadius(lp.width / 2f)
                }
                // These read `switchLayout`'s size, which is only set on the line above. They take
                // the size from the layout params just set, not the stale measured size.
                sizeCardView(volumeLoudLayout)
                sizeCardView(volumeWhisperLayout)
                sizeCardView(beforeLayout)
                sizeCardView(afterLayout)
                menuLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // The banner loaded here is released in onDestroy with the same container.
        AdUtils.loadBannerAd(application, googleBottomAdFl)
    }

    /**
     * Uses the views bound in applyTheme.
     */
    override fun onViewsReady() {
        super.onViewsReady()
        switchLayout.setOnClickListener(this)
        beforeLayout.setOnClickListener(this)
        afterLayout.setOnClickListener(this)
        volumeLoudLayout.setOnClickListener(this)
        volumeWhisperLayout.setOnClickListener(this)
        stopLayout.setOnClickListener(this)
        mediaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so programmatic sets from updateProgress, bindMediaInfo
                // and the skip buttons also update the text and call savePosition.
                mediaCurrentDurationTv.text = TimeUtils.format(progress)
                viewModel.savePosition(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // A drag to the very end seeks 100 units short of max. For example, max 180000
                // seeks to 179900, while any lower value seeks as is.
                val playTo =
                    if (seekBar.progress >= seekBar.max) seekBar.max - 100 else seekBar.progress
                viewModel.seekTo(playTo.toLong())
            }
        })
        // Inverts loading: a true or pending value disables the controls, and a false value
        // enables them.
        viewModel.loading.observe(this) { loading -> setReadyState(loading != true) }
        viewModel.mediaBean.observe(this) { mediaBean -> applyMediaBean(mediaBean) }
        viewModel.playing.observe(this) { isPlaying -> updatePlayPauseIcon(isPlaying == true) }
        viewModel.finished.observe(this) { isStop -> showStopState(isStop == true) }
        // Position arrays arrive as [current, total]. A null array, or any array while seeking, is
        // ignored.
        viewModel.progress.observe(this) { position ->
            if (!seeking && position != null) updateProgress(position)
        }
        // Any emission closes the screen. Only the value 1 shows the completion message first.
        viewModel.castState.observe(this) { state ->
            if (state != null && state == 1) {
                showMessage(getString(R.string.cast2_cast_play_complete))
            }
            if (!isFinishing) finish()
        }
        // A true value shows the loading layout. A false or null value hides it.
        viewModel.controlsEnabled.observe(this) { isLoading -> setLoadingVisible(isLoading == true) }
        // Any error emission clears the shared device and closes the screen. The two known codes
        // show a message first, and other codes close without one.
        viewModel.errorMessage.observe(this) { errorCode ->
            if (errorCode == "cast_connect_error") {
                showMessage(getString(R.string.cast2_cast_connect_error))
            } else if (errorCode == "cast_play_error") {
                showMessage(getString(R.string.cast2_cast_play_error))
            }
            CastManager.device = null
            finish()
        }
    }

    /**
     * Control is re-initialised on every resume, including the return from the picker or device
     * search, whose callbacks also call initControl.
     */
    override fun onResume() {
        super.onResume()
        refreshPlayback()
    }

    /**
     * Restores the enabled back-skip icon after setReadyState, using the theme attribute rather
     * than a fixed drawable.
     */
    private fun enableBeforeButton() {
        beforeLayout.isEnabled = true
        beforeIv.setImageDrawable(
            getThemeDrawable(
                this@MediaControllerActivity,
                R.attr.icControllerBeforeIv
            )
        )
    }

    /**
     * A null bean means nothing is being cast, so the screen closes instead of binding empty
     * fields.
     */
    private fun applyMediaBean(mediaBean: MediaBean?) {
        if (mediaBean == null) {
            finish()
        } else {
            bindMediaInfo(mediaBean)
        }
    }

    /**
     * Visibility is written only when it differs, so repeated identical emissions cause no
     * relayout.
     */
    private fun updatePlayPauseIcon(playing: Boolean) {
        if (playing) {
            if (switchPlayIv.visibility == View.VISIBLE) switchPlayIv.visibility = View.GONE
            if (switchPauseIv.visibility != View.VISIBLE) switchPauseIv.visibility =
                View.VISIBLE
        } else {
            if (switchPlayIv.visibility != View.VISIBLE) switchPlayIv.visibility = View.VISIBLE
            if (switchPauseIv.visibility == View.VISIBLE) switchPauseIv.visibility = View.GONE
        }
    }

    /**
     * The max is set before the progress, because SeekBar clamps progress to max. For example,
     * with max 60000, a new total of 120000 and a position of 90000, setting progress first would
     * clamp it to 60000.
     */
    private fun updateProgress(progress: Array<Int>) {
        if (mediaSeekBar.max != progress[1]) {
            mediaSeekBar.max = progress[1]
        }
        mediaSeekBar.progress = progress[0]
        val currentDurationText = TimeUtils.format(progress[0])
        mediaCurrentDurationTv.text = currentDurationText
        val totalDurationText = TimeUtils.format(progress[1])
        mediaTotalDurationTv.text = totalDurationText
    }

    /**
     * Only a true value acts. A false value leaves the icon to the playing observer.
     */
    private fun showStopState(finished: Boolean) {
        if (finished) {
            switchPlayIv.visibility = View.VISIBLE
            switchPauseIv.visibility = View.GONE
        }
    }

    /**
     * The `ready` argument receives the inverse of `loading` from the observer. When true, the
     * controls are enabled and shown in their active colours, the bar's max is taken from the
     * current media duration, and 0 is used if there is none. When false, the thumb is hidden and
     * the controls are disabled.
     */
    private fun setReadyState(ready: Boolean) {
        val textViewColor = ContextCompat.getColor(this, R.color.color_666666)
        if (ready) {
            mediaSeekBar.thumb = ContextCompat.getDrawable(this, R.drawable.ic_cast_slider)
            // A NullPointerException while reading the current bean is treated like a missing
            // duration, giving max 0.
            val max = try {
                val mediaBean = CastMediaManager.getCurrentMediaBean()
                mediaBean?.duration?.toInt() ?: 0
            } catch (e: NullPointerException) {
                0
            }
            mediaSeekBar.max = max
        } else {
            mediaSeekBar.thumb = null
        }
        // The bar and the play icon reset in both states, so the previous position does not show
        // while new media loads.
        mediaSeekBar.progress = 0
        switchPlayIv.visibility = View.VISIBLE
        switchPauseIv.visibility = View.GONE
        mediaLoadingLayout.visibility = if (ready) View.GONE else View.VISIBLE
        mediaInfoLayout.visibility = if (ready) View.VISIBLE else View.GONE
        mediaCurrentDurationTv.setTextColor(if (ready) Color.WHITE else textViewColor)
        mediaTotalDurationTv.setTextColor(if (ready) Color.WHITE else textViewColor)
        switchLayout.isEnabled = ready
        beforeLayout.isEnabled = ready
        afterLayout.isEnabled = ready
        switchBgLayout.background = ContextCompat.getDrawable(
            this,
            if (ready) R.drawable.ic_circle_blue else R.drawable.ic_circle_blue_ban
        )
        beforeIv.setImageDrawable(
            getThemeDrawable(
                this@MediaControllerActivity,
                if (ready) R.attr.icControllerBeforeIv else R.attr.icControllerBeforeBanIv
            )
        )
        afterIv.setImageDrawable(
            getThemeDrawable(
                this@MediaControllerActivity,
                if (ready) R.attr.icControllerAfterIv else R.attr.icControllerAfterBanIv
            )
        )
    }

    /**
     * Fills the title, artist, cover and total time for the bean, then enables the controls.
     */
    private fun bindMediaInfo(mediaBean: MediaBean) {
        // Progress starts at 1 rather than 0 until the first progress update arrives.
        mediaSeekBar.progress = 1
        mediaSeekBar.thumb = ContextCompat.getDrawable(this, R.drawable.ic_cast_slider)
        mediaTotalDurationTv.text = TimeUtils.format(mediaBean.duration.toInt())
        // After layout, both time labels are widened to the total label's measured width plus 8dp.
        // The current-time label then keeps a fixed width as its digits change. For example, a
        // 120px total gives both labels 120px + dp(8).
        mediaTotalDurationTv.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mediaTotalDurationTv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val currentDurationLayoutParams = mediaCurrentDurationTv.layoutParams
                currentDurationLayoutParams.width =
                    mediaTotalDurationTv.width + DimenUtils.dp(8f)
                mediaCurrentDurationTv.layoutParams = currentDurationLayoutParams
                val totalDurationLayoutParams = mediaTotalDurationTv.layoutParams
                totalDurationLayoutParams.width =
                    mediaTotalDurationTv.width + DimenUtils.dp(8f)
                mediaTotalDurationTv.layoutParams = totalDurationLayoutParams
            }
        })
        mediaTitleTv.text = mediaBean.fileName
        mediaNameTv.text = mediaBean.artisName
        // With a cover URL, the album view is loaded by cast type with an audio or video fallback
        // icon. Without one, the music placeholder shows only for audio, and the album view is
        // hidden in both types.
        if (mediaBean.fileCoverUrl != null) {
            mediaMusicAlbum2Iv.visibility = View.GONE
            mediaAlbumIv.visibility = View.VISIBLE
            if (CastManager.castType == CastType.AUDIO) {
                CoverLoader.loadAudio(
                    mediaAlbumIv,
                    mediaBean.uniqueKey,
                    mediaBean.fileCoverUrl,
                    R.drawable.audio_ic
                )
            } else {
                CoverLoader.loadVideo(
                    mediaAlbumIv,
                    mediaBean.uniqueKey,
                    mediaBean.fileCoverUrl,
                    R.drawable.video_ic
                )
            }
        } else {
            if (CastManager.castType == CastType.AUDIO) {
                mediaMusicAlbum2Iv.visibility = View.VISIBLE
            }
            mediaAlbumIv.visibility = View.GONE
        }
        // This order matters, because enableBeforeButton re-applies the back-skip icon after
        // setReadyState has set it.
        setReadyState(true)
        enableBeforeButton()
    }

    /**
     * 根据播放按钮尺寸，重新设置控制按钮尺寸
     */
    private fun sizeCardView(materialCardView: MaterialCardView) {
        // Each card is a third of the switch, with a radius of a sixth of its width, so it stays a
        // circle. For example, a 300px switch gives 100x100 cards with radius 50.
        val cardWidth = switchLayout.layoutParams.width / 3
        val cardHeight = switchLayout.layoutParams.height / 3
        val cardRadius = switchLayout.layoutParams.width.toFloat() / 6
        materialCardView.apply {
            val lp = layoutParams
            lp.width = cardWidth
            lp.height = cardHeight
            layoutParams = lp
            setRadius(cardRadius)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 30001 is handled. RESULT_OK shows loading, disables the controls and
        // re-initialises control, and any other result closes the screen.
        if (requestCode == 30001) {
            if (resultCode == Activity.RESULT_OK) {
                setLoadingVisible(true)
                setReadyState(false)
                viewModel.initControl(lifecycle)
            } else {
                finish()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.switch_layout -> {
                viewModel.togglePlayPause()
            }

            // Steps back 10000 units. SeekBar clamps at 0, so a progress of 4000 becomes 0. When
            // the card reports the touch released, the seek is sent at once and seeking clears.
            // Otherwise seeking stays set while the card is held.
            R.id.before_layout -> {
                if (mediaSeekBar.progress >= 0) {
                    mediaSeekBar.progress -= 10000
                } else {
                    mediaSeekBar.progress = 1
                }
                if (beforeLayout.isTouchReleased) {
                    viewModel.seekTo(
                        mediaSeekBar.progress.toLong()
                    )
                    seeking = false
                } else {
                    seeking = true
                }
            }

            // Steps forward 10000 units. SeekBar clamps at max, so a progress of 175000 with max
            // 180000 becomes 180000. The release and hold handling matches the back step.
            R.id.after_layout -> {
                if (mediaSeekBar.progress <= mediaSeekBar.max) {
                    mediaSeekBar.progress += 10000
                } else {
                    mediaSeekBar.progress = mediaSeekBar.max
                }
                if (afterLayout.isTouchReleased) {
                    viewModel.seekTo(
                        mediaSeekBar.progress.toLong()
                    )
                    seeking = false
                } else {
                    seeking = true
                }
            }

            R.id.volume_loud_layout -> {
                viewModel.volumeUp()
            }

            R.id.volume_whisper_layout -> {
                viewModel.volumeDown()
            }

            // Stopping is left to the view model. The screen closes through the castState or
            // errorMessage observers when they emit.
            R.id.stop_layout -> {
                viewModel.stopCast()
            }
        }
    }

    /**
     * Inflates the menu that holds the file-picker and device-manager items handled in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.meun_controller, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Releases the banner that applyTheme loaded into the same container.
     */
    override fun onDestroy() {
        super.onDestroy()
        AdUtils.destroyBannerAd(application, googleBottomAdFl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_select_file -> {
                // On API 33 (TIRAMISU) and above, the media-specific read permission matches the
                // cast type. Older versions check READ_EXTERNAL_STORAGE. The permission is only
                // checked here, never requested, and a missing permission just shows a message.
                val permission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (CastManager.castType === CastType.VIDEO) {
                        Manifest.permission.READ_MEDIA_VIDEO
                    } else {
                        Manifest.permission.READ_MEDIA_AUDIO
                    }
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
                val granted = ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = if (CastManager.castType ==
                        CastType.VIDEO
                    ) {
                        "video/*"
                    } else {
                        "audio/*"
                    }
                    // Only an OK result with data continues. The picked URI is resolved to a path,
                    // a new bean becomes the current media, and control restarts. A cancelled pick
                    // changes nothing.
                    activityResultLauncher.launch(intent) { result ->
                        if ((result.resultCode == RESULT_OK) && (result.data != null)) {
                            setLoadingVisible(true)
                            setReadyState(false)
                            val path = PathUtils.getPath(this, result.data?.data)
                            CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(this, path))
                            viewModel.initControl(lifecycle)
                        }
                    }
                } else {
                    showMessage("Please enable storage permissions!")
                }
            }
            R.id.menu_controller_device_manager -> {
                // The device search opens only after the interstitial callback runs. It is asked
                // to keep the media data and to use the current theme. An OK result restarts
                // control on the chosen device.
                AdUtils.showInterstitialAd(this) {
                    val intent = Intent(this, SearchDeviceActivity::class.java)
                    intent.putExtra("clear_media_data", false)
                    intent.putExtra("theme_dark", isDarkTheme())
                    activityResultLauncher.launch(intent) { result ->
                        if (result.resultCode == Activity.RESULT_OK) {
                            setLoadingVisible(true)
                            setReadyState(false)
                            viewModel.initControl(lifecycle)
                        }
                    }
                }
            }
        }
        // The menu item is handled above, and the superclass result is returned unchanged.
        return super.onOptionsItemSelected(item)
    }

    /**
     * On gaining focus with no device or no current media, the screen leaves through the back
     * dispatcher, so a stale controller is not shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (CastManager.device == null || CastMediaManager.getCurrentMediaBean() == null
            ) {
                Log.d(
                    "Liuxf",
                    "ControlActivity: onWindowFocusChanged currentDevice -> " + CastManager.device + ", currentMediaBean -> " + CastMediaManager.getCurrentMediaBean()
                )
                this.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Only switches between GONE and VISIBLE. An INVISIBLE layout is left as it is.
     */
    private fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            if (mediaLoadingLayout.visibility == View.GONE) mediaLoadingLayout.visibility = View.VISIBLE
        } else {
            if (mediaLoadingLayout.visibility == View.VISIBLE) mediaLoadingLayout.visibility = View.GONE
        }
    }

    /**
     * Called from onResume and restarts control with this activity's lifecycle.
     */
    private fun refreshPlayback() {
        viewModel.initControl(lifecycle)
    }

    companion object {
        /**
         * 打开入口
         *
         * @param activity activity
         * @param isDarkTheme 是否为深色主题
         */
        fun launch(activity: Activity, isDarkTheme: Boolean?) {
            val intent = Intent(activity, MediaControllerActivity::class.java)
            isDarkTheme?.let {
                intent.putExtra("theme_dark", it)
            }
            activity.startActivity(intent)
        }
    }
}
