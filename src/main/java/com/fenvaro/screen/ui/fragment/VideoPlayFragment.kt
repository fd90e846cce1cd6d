/*
 * Plays a single recorded video chosen through a Parcelable argument, with a seek bar, elapsed and
 * total time labels, an overlay cover that toggles full screen, and buttons for cast, share,
 * delete, info and back. VideoPlayerHelper is created in initPlayerView and bound to the
 * SimpleVideoView; initData then loads the video and starts it, and initListener wires one shared
 * click listener plus the seek bar and play-state callbacks. Playback state flows back through the
 * play-state listener into isPlaying, which the play button reads. Deleting or backing out
 * finishes the host activity with a "refresh" extra.
 */
package com.fenvaro.screen.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.player.VideoPlayerHelper
import app.util2.AndroidUtils
import recorder.RecorderController
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.base.BaseFragment
import com.fenvaro.screen.ui.dialog.VideoDetailDialog
import com.fenvaro.screen.ui.utils.formatDuration
import com.fenvaro.screen.ui.utils.setFullScreen
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.view.SimpleVideoView
import com.fenvaro.screen.ui.view.VideoCoverView
import com.fenvaro.ui.cast.SimpleCast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fenvaro.android.xmlparser.application.AbstractApplication
import launcher.ResultLauncher

class VideoPlayFragment : BaseFragment() {

    /**
     * Read from the "videoInfo" argument that newInstance stores; when it is null the later
     * videoInfo?.let blocks skip loading, sharing, casting and deleting.
     */
    private var videoInfo: VideoInfo? = null
    /**
     * Assigned only inside initPlayerView, and only when an activity is attached; initData,
     * initListener, onPause and onDestroyView all read it, so any of them running before that
     * assignment throws an uninitialized lateinit error.
     */
    lateinit var videoPlayHelper: VideoPlayerHelper
    /**
     * Starts true because initData calls startVideo; afterwards it is set by onPlayStateChanged
     * and cleared by onPlaybackCompleted, and the ivPlay click uses it to choose between pausing
     * and resuming.
     */
    private var isPlaying = true
    /**
     * Raw "theme" preference value; themeMode holds the resolved one, where 2 selects LightDialog
     * for the delete dialog and any other value selects NightDialog.
     */
    private var savedTheme = 1
    private var themeMode = 2
    private lateinit var registerActivityForResult: ResultLauncher<Intent, ActivityResult>

    override fun getLayoutId(): Int = R.layout.fragment_video_play

    /**
     * The "videoInfo" key must match the one written by newInstance; a missing argument shows a
     * toast and finishes the host activity.
     */
    override fun initArguments() {
        super.initArguments()
        videoInfo = arguments?.getParcelable("videoInfo")
        if (videoInfo == null) {
            context?.let {
                it.showToast(R.string.e9)
            }
            activity?.finish()
        }
    }

    override fun initView() {
        super.initView()
        loadTheme()
        initPlayerView()
    }

    /**
     * Opens the file twice through getDuration, once for the end label and once for the seek bar
     * maximum. For example, a METADATA_KEY_DURATION of "65000" (milliseconds) gives a seek bar max
     * of 65000, so seek bar progress and player positions share the same millisecond unit.
     */
    override fun initData() {
        super.initData()
        registerActivityForResult = ResultLauncher.register(this)
        videoInfo?.let { info ->
            requireView().findViewById<TextView>(R.id.tvEndTime).text =
                getDuration(info.path).formatDuration()

            requireView().findViewById<SeekBar>(R.id.seekBar).max =
                getDuration(info.path).toInt()

            requireView().findViewById<TextView>(R.id.tvTitle).text = info.title
            videoPlayHelper.setVideoUri(info.uri)
            videoPlayHelper.startVideo()
        }
        // Player position ticks move the seek bar without user input, so onProgressChanged ignores
        // them through its fromUser check and does not seek back into the player.
        videoPlayHelper.setTimeListener { currentPosition, _ ->
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = currentPosition
            requireView().findViewById<TextView>(R.id.tvStartTime).text =
                currentPosition.toLong().formatDuration()
        }

        // The cover is toggled once right after setup, and the full-screen state it reports is
        // applied to the host activity.
        val videoCover = requireView().findViewById<VideoCoverView>(R.id.videoCover)
        videoCover.toggleVisibility({ isFull ->
            activity?.apply {
                setFullScreen(isFull)
            }
        })

        context?.let {
            AdsHelper.getInstance(AbstractApplication.getApplication()).loadBannerAd(
                it,
                requireView().findViewById<LinearLayout>(R.id.adLayout)
            )
        }
    }

    override fun initListener() {
        super.initListener()

        // One listener serves the toolbar buttons, the bottom layout and, through
        // setVideoOnClickListener, the video view itself; tapping the bottom layout only consumes
        // the click.
        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.simpleVideoView -> {
                    requireView().findViewById<VideoCoverView>(R.id.videoCover)
                        .toggleVisibility({ isFull ->
                            activity?.apply {
                                setFullScreen(isFull)
                            }
                        })
                }
                R.id.detail_iv_cast -> {
                    castVideo()
                }
                R.id.ivShare -> {
                    shareVideo()
                }
                R.id.ivDelete -> {
                    showDeleteDialog()
                }
                R.id.tvBack -> {
                    finishWithResult(false)
                }
                R.id.ivInfo -> {
                    showInfo()
                }
                // The cover toggle runs one second later in a lifecycle-bound coroutine, while the
                // play state changes at once. Resuming uses seekAndPlay at the seek bar's
                // progress, so after onPlaybackCompleted has reset it to 0 playback restarts from
                // the beginning.
                R.id.ivPlay -> {
                    lifecycleScope.launch {
                        delay(1000)
                        requireView().findViewById<VideoCoverView>(R.id.videoCover)
                            .toggleVisibility({ isFull ->
                                activity?.apply {
                                    setFullScreen(isFull)
                                }
                            })
                    }
                    if (isPlaying) {
                        videoPlayHelper.pauseVideo()
                    } else {
                        videoPlayHelper.seekAndPlay(requireView().findViewById<SeekBar>(R.id.seekBar).progress)
                    }
                }
                R.id.bottomLayout -> {
                    // do nothing
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.detail_iv_cast).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.ivShare).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.ivDelete).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.tvBack).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.ivInfo).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.ivPlay).setOnClickListener(onClickListener)
        requireView().findViewById<ConstraintLayout>(R.id.bottomLayout).setOnClickListener(onClickListener)
        setVideoPlayStateListener(onClickListener)
        initSeekBar()
    }

    /**
     * The activity's own intent is returned as the result carrying "refresh" (true after a delete,
     * false on back). MainActivity is started after finishing whenever
     * RecorderController.getCurrentActivity() returns null.
     */
    private fun finishWithResult(refresh: Boolean) {
        activity?.let { activity ->
            activity.intent.putExtra("refresh", refresh)
            activity.setResult(Activity.RESULT_OK, activity.intent)
            activity.finish()
            if (RecorderController.getCurrentActivity() == null) {
                MainActivity.start(activity)
            }
        }
    }

    private fun initSeekBar() {
        // Dragging pauses playback and cancels the cover's scheduled toggle. While dragging, each
        // user change seeks and updates the start label. Releasing resumes from the released
        // position and schedules the cover toggle again.
        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    videoPlayHelper.seekTo(progress)
                    requireView().findViewById<TextView>(R.id.tvStartTime).text =
                        progress.toLong().formatDuration()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                requireView().findViewById<VideoCoverView>(R.id.videoCover).cancelScheduled()
                videoPlayHelper.pauseVideo()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    videoPlayHelper.seekAndPlay(progress)
                    requireView().findViewById<VideoCoverView>(R.id.videoCover).scheduleToggle()
                }
            }
        })
    }

    /**
     * Casts by file path, not by content URI; the host activity must be an AppCompatActivity,
     * otherwise the cast throws.
     */
    private fun castVideo() {
        activity?.let { activity ->
            videoInfo?.let { videoInfo ->
                SimpleCast.castVideo(
                    activity as AppCompatActivity,
                    registerActivityForResult,
                    videoInfo.path
                )
            }
        }
    }

    private fun shareVideo() {
        activity?.let { activity ->
            activity.shareVideo(
                videoInfo?.uri
            )
        }
    }

    /**
     * themeMode 2 picks the light style and any other value the night style; confirming calls
     * delete with the current URI, which may be null.
     */
    private fun showDeleteDialog() {
        activity?.let {
            AlertDialog.Builder(
                it,
                if (themeMode == 2) R.style.LightDialog else R.style.NightDialog
            ).setTitle(R.string.da).setMessage(R.string.dd)
                .setPositiveButton(
                    R.string.d_
                ) { dialog, _ ->
                    delete(it, videoInfo?.uri)
                    dialog.dismiss()
                }
                .setNegativeButton(
                    R.string.hm
                ) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    private fun showInfo() {
        activity?.let {
            VideoDetailDialog(it, themeMode).apply {
                showDialog()
                setVideoInfo(videoInfo)
            }
        }
    }

    /**
     * deleteMediaFile reports success as a Boolean and hands any SecurityException to the
     * callback. Only a true result triggers the toast, broadcast and finish, so a failed or
     * permission-blocked delete leaves the player open.
     */
    fun delete(activity: FragmentActivity, uri: Uri?) {
        val done = RecordVideoLoader.deleteMediaFile(
            activity,
            uri,
        ) { securityException ->
            handleSecurityException(
                securityException
            )
        }
        if (done) {
            onDeleteSuccess(activity)
        }
    }

    /**
     * "video_page_delete" is sent through LocalBroadcastManager, so only receivers in this app
     * process get it. The player is released before the activity finishes with refresh = true.
     */
    private fun onDeleteSuccess(context: Context) {
        context.showToast(R.string.df)
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("video_page_delete"))
        videoPlayHelper.releaseVideo()
        finishWithResult(true)
    }

    /**
     * On Android Q and later, a RecoverableSecurityException carries a user-consent IntentSender
     * that is launched through AndroidUtils; other exceptions show file_not_exist. Below Q every
     * exception shows string db.
     */
    private fun handleSecurityException(exception: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (exception !is RecoverableSecurityException) {
                context?.let {
                    it.showToast(R.string.file_not_exist)
                }
            } else {
                activity?.let { activity ->
                    with(AndroidUtils) { activity.startIntentSenderFirst(exception.userAction.actionIntent.intentSender) }
                }
            }
        } else {
            context?.let { context ->
                context.showToast(R.string.db)
            }
        }
    }

    /**
     * Feeds the shared click listener to the video view and keeps isPlaying and the play icon in
     * step with the player.
     */
    private fun setVideoPlayStateListener(onClickListener: View.OnClickListener) {
        videoPlayHelper.setVideoOnClickListener(onClickListener)
        videoPlayHelper.setPlayStateListener(object :
            SimpleVideoView.VideoPlayStateListener {
            override fun onPlayStateChanged(uri: Uri, playing: Boolean) {
                isPlaying = playing
                if (playing) {
                    requireView().findViewById<ImageView>(R.id.ivPlay)
                        .setImageResource(R.mipmap.video_recording)
                } else {
                    requireView().findViewById<ImageView>(R.id.ivPlay)
                        .setImageResource(R.mipmap.video_pause)
                }
            }

            // The timer is stopped first so a late tick cannot overwrite the reset to position 0.
            // The cover is then hidden with zero delay and the resulting full-screen state
            // applied.
            override fun onPlaybackCompleted(uri: Uri) {
                isPlaying = false
                videoPlayHelper.stopTimer()
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
                requireView().findViewById<TextView>(R.id.tvStartTime).text =
                    0L.formatDuration()
                requireView().findViewById<ImageView>(R.id.ivPlay)
                    .setImageResource(R.mipmap.video_pause)
                requireView().findViewById<VideoCoverView>(R.id.videoCover)
                    .setVisibleAnimated(false, { isFull ->
                        activity?.apply {
                            setFullScreen(isFull)
                        }
                    }, 0L)

            }

            // Playback errors are received but leave the UI unchanged.
            override fun onPlayError(uri: Uri, exception: Exception) {
            }
        })
    }

    /**
     * Returns the duration in milliseconds read from a file path. A null path, a missing metadata
     * value or any exception during reading gives 0, which in turn sets the seek bar max to 0.
     */
    private fun getDuration(videoUri: String?): Long {
        // 获取视频文件的元数据
        var duration: Long = 0
        if (videoUri == null) return duration

        val retriever = MediaMetadataRetriever()
        try {
            // 设置视频文件的 Uri
            retriever.setDataSource(videoUri)
            // 获取视频的时长
            val durationStr =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (durationStr != null) {
                duration = durationStr.toLong()
            }
            // 释放MediaMetadataRetriever相关资源
            retriever.release()
        } catch (e: Exception) {
            // unreadable file: the duration stays 0
        }
        return duration
    }

    /**
     * Creates the helper only when the fragment is attached to an activity, so this must run
     * before the helper is used anywhere else.
     */
    private fun initPlayerView() {
        activity?.apply {
            // 初始化视频播放视图
            videoPlayHelper = VideoPlayerHelper()
            val simpleVideoView = requireView().findViewById<SimpleVideoView>(R.id.simpleVideoView)
            videoPlayHelper.bindVideoView(simpleVideoView)
        }
    }

    /**
     * Reads "theme" with default 1. Value 1 follows the system night mode:
     * UiModeManager.MODE_NIGHT_YES gives 3, and every other mode, including automatic, gives 2.
     * Any other stored value is copied as it is, so a stored 3 yields themeMode 3 and the night
     * dialog style.
     */
    private fun loadTheme() {
        val sp = PreferenceManager.getDefaultSharedPreferences(
            context
        )
        savedTheme = sp.getInt("theme", 1)
        when (savedTheme) {
            // 1 follows the system night mode
            1 -> context?.let {
                val uiModeManager =
                    it.getSystemService(AppCompatActivity.UI_MODE_SERVICE) as UiModeManager
                val currentNightMode = uiModeManager.nightMode
                themeMode =
                    if (currentNightMode == UiModeManager.MODE_NIGHT_YES) 3
                    else 2
            }
            else -> themeMode = savedTheme
        }
    }

    /**
     * Frees the banner ad in the ad layout and releases the player when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AdsHelper.getInstance(AbstractApplication.getApplication()).destroyBannerAd(
            requireView().findViewById<LinearLayout>(R.id.adLayout)
        )
        videoPlayHelper.releaseVideo()
    }

    /**
     * Pausing here stops playback when the fragment leaves the foreground; the play-state listener
     * then updates isPlaying and the play icon.
     */
    override fun onPause() {
        super.onPause()
        videoPlayHelper.pauseVideo()
    }

    companion object {

        private val TAG = VideoPlayFragment::class.java.getSimpleName()
        fun getTag(): String {
            return TAG
        }

        /**
         * Stores the VideoInfo under the "videoInfo" key that initArguments reads back.
         */
        fun newInstance(videoInfo: VideoInfo): VideoPlayFragment {
            val fragment = VideoPlayFragment()
            val argument = Bundle()
            argument.putParcelable("videoInfo", videoInfo)
            fragment.arguments = argument
            return fragment
        }
    }
}
