/*
 * Provides the screen for trimming one audio item. Edits go to a deep copy held in the fragment's
 * own view model, and the shared activity-scoped item stays unchanged until confirm. Start and end
 * can change from two step views, from range-view drags or by cutting at the playhead. Each path
 * writes startTime/endTime on the copy, re-limits the step views so the clip stays at least 1000
 * ms long, refreshes labels and re-sends fades to the player. Player callbacks keep isPlaying,
 * move the seek marker and loop playback inside the range. onCreate must fill mediaItemData before
 * the view's observer calls showMediaItem, which builds the player.
 */
package com.fenvaro.videotoolui.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import calc.RangeUtils
import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.timeline.rangeview.DraggingState
import com.fenvaro.timeline.rangeview.RangeView
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.player.CoAudioPlayer
import com.fenvaro.videotoolbase.player.PlayerCallbacks
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.dialog.AudioFadeDialog
import com.fenvaro.videotoolui.ui.dialog.ConfirmDialog
import com.fenvaro.videotoolui.ui.dialog.VolumeDialog
import com.fenvaro.videotoolui.ui.view.CTimeStepView
import com.fenvaro.videotoolui.ui.viewmodels.AudioClipViewModel
import databinding.FragmentAudioClipBinding
import kotlin.math.abs
import permission.LifecycleHelper
import viewmodel.TranscodeState
import log.LogUtil
import format.TimeFormatter
import util.enqueueTranscode
import util.formatFadeTime
import util.formatVolume
import ext.isFastClick

/**
 * Acts as its own click, range-drag, toolbar-menu and player listener, so one instance receives
 * every event that changes the trim range or playback.
 */
class AudioClipFragment : BaseFragment(), View.OnClickListener,
    RangeView.RangeDraggingChangeListener, Toolbar.OnMenuItemClickListener,
    PlayerCallbacks.Listener {
    /**
     * Set as the last step of onCreateView and cleared in onDestroyView; callbacks reach views
     * through binding?. so they do nothing once the view is gone.
     */
    private var binding: FragmentAudioClipBinding? = null
    /**
     * Activity-scoped state shared with other screens: the selected item(s), the action flag,
     * output format, ad settings and the external-launch flag.
     */
    private val sharedViewModel by activityViewModels<TranscodeState>()
    /**
     * Fragment-scoped state: the working copy in mediaItemData, the open dialog, the permission
     * request, the loading flag and the waveform job.
     */
    private val viewModel by viewModels<AudioClipViewModel>()
    /**
     * Created on first use by preparePlayer; released and nulled on error and when the view is
     * destroyed.
     */
    private var player: PlayerCallbacks? = null
    /**
     * Updated only from onPlayStateChanged, so it follows the player's reported state rather than
     * the button taps that asked for it.
     */
    private var isPlaying = false
    /**
     * State from the previous onDraggingChanged call; it tells the first seek-drag event apart
     * from later ones, and onPositionChanged moves the marker only while it is NO_DRAGGING.
     */
    private var draggingState: DraggingState? = DraggingState.NO_DRAGGING

    // 波形已开始加载（每个视图只加载一次）
    private var waveformStarted = false
    /**
     * Copied from the shared view model when ads are shown so onDestroyView destroys the same
     * banner kind it loaded; 2 selects the large banner.
     */
    private var adType = 1

    /**
     * Runs on every emission of mediaItemData through showMediaItem; with no item it returns
     * without creating a player.
     */
    private fun preparePlayer() {
        val item = viewModel.mediaItemData.value ?: return
        if (player == null) {
            val audioPlayer = CoAudioPlayer(requireContext())
            player = audioPlayer
            audioPlayer.setListener(this)
        }
        // Re-initialised on every call, so a reset item (a new deep copy) replaces the media
        // already loaded in a reused player.
        player!!.initMedia(item)
    }

    /**
     * Nulling after release makes the next preparePlayer build a fresh player instead of using a
     * released one.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * Cancels the waveform job first so loading stops. An external launch closes the whole
     * activity; otherwise navigation up waits for the permission flow to grant.
     */
    override fun onBackPressed() {
        viewModel.cancelWaveJob()
        if (sharedViewModel.isExternalLaunch) {
            activity?.finish()
        } else {
            PermissionUtils.go2WithPermission(
                requireActivity(),
                viewModel.permissionsFlow,
                object : LifePermissionListener(lifecycleScope) {
                    override fun onPermissionGranted() {
                        findNavController().navigateUp()
                    }
                },
                Config.getRequiredPermissions(),
                false
            )
        }
    }

    /**
     * Drops the failed player; showMediaItem builds a new one on the next mediaItemData emission.
     */
    override fun onError() {
        releasePlayer()
    }

    /**
     * Cuts the start at the playhead and keeps the end. With end 10000, a playhead at 9500 leaves
     * 500 ms, so a toast shows and nothing changes; a playhead at 4000 sets start 4000 and lets
     * the end step view go from 5000 to duration.
     */
    private fun trimEndToPlayback() {
        val item = viewModel.mediaItemData.value ?: return
        val audioPlayer = player ?: return
        // Clamping to endTime makes a playhead past the end give a zero gap, which the 1000 ms
        // check rejects.
        val currPlaypos = minOf(item.endTime, audioPlayer.getCurrentPosition())
        if ((item.endTime - currPlaypos) < 1000L) {
            Toast.makeText(
                requireContext(),
                R.string.video_editor_audio_too_short_after_cut_hint,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        item.startTime = currPlaypos
        binding?.apply {
            textClipDuration.text = item.clipDurationText
            startTimeStepView.seekTo(item.startTime, false)
            // The end step view's lower bound stays 1000 ms above the start, which keeps the
            // minimum clip length.
            endTimeStepView.setRange(item.startTime + 1000, item.duration)
            audioPreviewProgress.updateRange(
                item.startTime.toFloat(),
                item.endTime.toFloat(),
                false
            )
            textFadeInOutTime.text =
                "${item.fadeIn.formatFadeTime()}/${
                    item.fadeOut.formatFadeTime()
                }"
        }
        // Fades are anchored to the range edges, so they are re-sent after any change to start or
        // end.
        audioPlayer.setFadeIn(item.startTime, item.fadeIn)
        audioPlayer.setFadeOut(item.endTime, item.fadeOut)
    }

    /**
     * Cuts the end at the playhead and keeps the start; the text_end_time button calls it.
     */
    private fun trimStartToPlayback() {
        val item = viewModel.mediaItemData.value ?: return
        val audioPlayer = player ?: return
        // A playhead at 0 is read as the full duration. For example, with start 2000 and duration
        // 30000 the end becomes 30000 instead of failing the length check.
        val pos = audioPlayer.getCurrentPosition().let { if (it == 0L) audioPlayer.getDuration() else it }
        // maxOf stops the end from going before the start; that case yields a zero gap and is
        // rejected below.
        val currPlaypos = maxOf(item.startTime, pos)
        if ((currPlaypos - item.startTime) < 1000L) {
            Toast.makeText(
                requireContext(),
                R.string.video_editor_audio_too_short_after_cut_hint,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        item.endTime = currPlaypos
        binding?.apply {
            textClipDuration.text = item.clipDurationText
            // The start step view's upper bound stays 1000 ms below the new end.
            startTimeStepView.setRange(0L, item.endTime - 1000)
            endTimeStepView.seekTo(item.endTime, false)
            audioPreviewProgress.updateRange(
                item.startTime.toFloat(),
                item.endTime.toFloat(),
                false
            )
            textFadeInOutTime.text =
                "${item.fadeIn.formatFadeTime()}/${
                    item.fadeOut.formatFadeTime()
                }"
        }
        // While playing, the playhead sits at the new end, so it jumps back to the start to keep
        // playback inside the range.
        if (isPlaying) {
            audioPlayer.seekToOnce(item.startTime)
        }
        audioPlayer.setFadeIn(item.startTime, item.fadeIn)
        audioPlayer.setFadeOut(item.endTime, item.fadeOut)
    }

    /**
     * The dialog's last argument is the clip length in seconds; clipDuration 8000 gives 8.0. The
     * dialog is kept in the view model so onStop can cancel it.
     */
    private fun showFadeDialog() {
        val item = viewModel.mediaItemData.value ?: return
        viewModel.dialog = AudioFadeDialog(
            requireContext(),
            item.fadeIn,
            item.fadeOut,
            item.clipDuration / 1000.0f,
            object : AudioFadeDialog.Listener {
                override fun onCancel() {
                    viewModel.dialog = null
                }

                // Confirmed fades are written to the working copy, then shown and applied to the
                // player using the copy's current start and end.
                override fun onConfirm(fadeIn: Float, fadeOut: Float) {
                    viewModel.mediaItemData.value?.let {
                        it.fadeIn = fadeIn
                        it.fadeOut = fadeOut
                        binding?.textFadeInOutTime?.text =
                            "${it.fadeIn.formatFadeTime()}/${
                                it.fadeOut.formatFadeTime()
                            }"
                        player?.let { audioPlayer ->
                            audioPlayer.setFadeIn(it.startTime, it.fadeIn)
                            audioPlayer.setFadeOut(it.endTime, it.fadeOut)
                        }
                    }
                    viewModel.dialog = null
                }

                override fun onChange(fadeIn: Float, fadeOut: Float) {

                }
            })
        viewModel.dialog?.show()
    }

    /**
     * While the dialog is open, slider moves change only the player volume. Confirm stores the new
     * volume on the working copy, and close resets the player to the stored value. After a cancel
     * that is the old volume, so the preview change is undone.
     */
    private fun showVolumeDialog() {
        val item = viewModel.mediaItemData.value ?: return
        viewModel.dialog = VolumeDialog(requireContext(), item.volume, object : VolumeDialog.VolumeListener {
            // Re-applies the working copy's volume to the player and label, undoing any
            // unconfirmed slider preview.
            override fun onClosed() {
                viewModel.mediaItemData.value?.let {
                    player?.setVolume(it.volume)
                    binding?.textVolume?.text = formatVolume(it.volume)
                }
                viewModel.dialog = null
            }

            override fun onConfirmed(volume: Float) {
                viewModel.mediaItemData.value?.volume = volume
                binding?.textVolume?.text = formatVolume(volume)
                viewModel.dialog = null
            }

            override fun onVolumeChanged(volume: Float) {
                player?.setVolume(volume)
            }
        })
        viewModel.dialog?.show()
    }

    /**
     * Copies the edited working copy into the shared selected item; in clip mode that is the same
     * object as the first entry of selectedItems. Returns true on every path here.
     */
    private fun commitSelectedItem(): Boolean {
        viewModel.mediaItemData.value?.let {
            sharedViewModel.selectedItem.value?.copyFrom(it)
        }
        return true
    }

    /**
     * Commits the edits, then in clip mode asks for a title and starts a transcode; in the other
     * modes it only returns to the previous screen.
     */
    private fun confirmAndSave() {
        if (!commitSelectedItem()) return
        if (sharedViewModel.transcodeActionFlag == EDIT_TYPE_AUDIO_CLIP) {
            viewModel.dialog =
                ConfirmDialog(
                    sharedViewModel,
                    viewModel.mediaItemData.value,
                    requireContext(),
                    object : ConfirmDialog.Listener {
                        override fun onCancel() {

                        }

                        override fun onConfirm(title: String) {
                            val list = sharedViewModel.selectedItems.value
                            // With no selected items, only a missing-file toast is shown and no
                            // transcode starts.
                            if (!list.isNullOrEmpty() && list.size > 0) {
                                activity?.let { activity ->
                                    PermissionUtils.go2WithPermission(
                                        activity,
                                        viewModel.permissionsFlow,
                                        object : LifePermissionListener(lifecycleScope) {
                                            override fun onPermissionGranted() {
                                                // The title is written to both the working copy and
                                                // the shared item before prepareTranscode reads the
                                                // shared state.
                                                viewModel.mediaItemData.value?.title = title
                                                sharedViewModel.selectedItem.value?.title = title
                                                sharedViewModel.prepareTranscode()
                                                enqueueTranscode(
                                                    sharedViewModel,
                                                    sharedViewModel.outputFormat
                                                )
                                                val navController = findNavController()
                                                // Any exception from navigate is discarded, so the
                                                // already enqueued transcode is not affected by a
                                                // failed navigation.
                                                runCatching {
                                                    navController.navigate(
                                                        R.id.audio_clip_media_transcode,
                                                        null,
                                                        NavOptions.Builder()
                                                            .setEnterAnim(R.anim.abc_grow_fade_in_from_bottom)
                                                            .setExitAnim(R.anim.abc_fade_out)
                                                            .setPopEnterAnim(R.anim.abc_fade_in)
                                                            .setPopExitAnim(R.anim.abc_shrink_fade_out_from_bottom)
                                                            .build()
                                                    )
                                                }
                                            }
                                        },
                                        Config.getRequiredPermissions(),
                                        true
                                    )
                                }

                            } else {
                                Toast.makeText(
                                    requireContext(),
                                    getString(
                                        R.string.fenvaro_missing_title,
                                        getString(R.string.fenvaro_mime_type_file)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
            viewModel.dialog?.show()
        } else {
            // Here the edits have already been copied into the shared item object, so clearing
            // selectedItem only drops the current selection before navigating up.
            PermissionUtils.go2WithPermission(
                requireActivity(),
                viewModel.permissionsFlow,
                object : LifePermissionListener(lifecycleScope) {
                    override fun onPermissionGranted() {
                        sharedViewModel.selectedItem.value = null
                        findNavController().navigateUp()
                    }
                },
                Config.getRequiredPermissions(),
                true
            )
        }
    }

    override fun getLogTag() = "AudioClipFragment"

    /**
     * Taps arriving too quickly after the previous one are ignored before dispatching by view id.
     */
    override fun onClick(v: View?) {
        if (v.isFastClick()) return
        when (v?.id) {
            R.id.editor_audio_volume_container -> {
                showVolumeDialog()
            }

            R.id.editor_audio_fade_in_out_container -> {
                showFadeDialog()
            }

            R.id.audio_editor_audio_play -> {
                if (!isPlaying) {
                    viewModel.mediaItemData.value?.let {
                        player?.let { audioPlayer ->
                            val currPlaypos = minOf(it.endTime, audioPlayer.getCurrentPosition())   // 保证不会播放到末尾以后
                            // Playback restarts from the clip start only if the playhead is more
                            // than 200 ms before it or at or after the end. With start 5000, a
                            // playhead at 4850 plays from 4850, while 4700 jumps to 5000.
                            if (currPlaypos < it.startTime - 200 || currPlaypos >= it.endTime) {
                                audioPlayer.seekToOnce(it.startTime)
                            }
                            audioPlayer.resume()
                        }
                    }
                } else {
                    // isPlaying changes later, when the player reports the pause through
                    // onPlayStateChanged.
                    player?.pause()
                }
            }

            R.id.audio_editor_audio_replay -> {
                viewModel.mediaItemData.value?.let {
                    player?.let { audioPlayer ->
                        audioPlayer.seekToOnce(it.startTime)
                        audioPlayer.resume()
                    }
                }
            }

            // Replaces the working copy with a new deep copy of the shared item; the observer then
            // redraws the views and re-initialises the player with it.
            R.id.audio_editor_audio_reset_all -> {
                sharedViewModel.selectedItem.value?.let {
                    viewModel.mediaItemData.value = it.deepCopy()
                }
            }
            //修改裁切剩余片段
            R.id.text_end_time -> {
                //修改结束时间
                trimStartToPlayback()
            }
            R.id.text_start_time -> {
                //修改开始时间
                trimEndToPlayback()
            }
        }
    }

    /**
     * Registers the permission request and fills the working copy before any view exists. In clip
     * mode a fresh start with a non-empty list selects its first item. Otherwise an existing
     * selectedItem becomes a one-entry list. Other modes copy selectedItem as is, and the working
     * copy is always a deep copy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        if (sharedViewModel.transcodeActionFlag == EDIT_TYPE_AUDIO_CLIP) {
            if (savedInstanceState == null && !sharedViewModel.selectedItems.value.isNullOrEmpty()) {
                sharedViewModel.selectedItem.value = sharedViewModel.selectedItems.value?.get(0)
                viewModel.mediaItemData.value = sharedViewModel.selectedItem.value?.deepCopy()
            } else if (sharedViewModel.selectedItem.value != null) {
                sharedViewModel.selectedItems.value = listOf(sharedViewModel.selectedItem.value!!)
                viewModel.mediaItemData.value = sharedViewModel.selectedItem.value?.deepCopy()
            }
        } else {
            sharedViewModel.selectedItem.value?.let {
                viewModel.mediaItemData.value = it.deepCopy()
            }
        }
    }

    // 显示所选媒体的裁剪范围、音量和渐变参数，首次时开始加载波形
    private fun FragmentAudioClipBinding.showMediaItem(item: MediaItem) {
        // Start may reach 1000 ms below the end and end may go down to 1000 ms above the start.
        // With duration 60000, start 0 and end 60000, the ranges are 0–59000 and 1000–60000.
        startTimeStepView.setRange(0L, item.endTime - 1000)
        startTimeStepView.seekTo(item.startTime, false)
        endTimeStepView.setRange(item.startTime + 1000, item.duration)
        endTimeStepView.seekTo(item.endTime, false)
        // The waveform loads once per view. onCreateView resets the flag so a recreated view loads
        // again, and the view model decides when the wait-toast lambda is called.
        if (!waveformStarted) {
            waveformStarted = true
            viewModel.loadWaveImage(
                audioPreviewProgress,
                resources.getString(R.color.audio_progress_wave)
            ) {
                Toast.makeText(
                    context,
                    getString(R.string.working_wait, 1),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The range view spans the whole media duration, with its thumbs placed at the current
        // start and end.
        audioPreviewProgress.setRangeValues(0f, item.duration.toFloat(), 1000f)
        audioPreviewProgress.updateRange(
            item.startTime.toFloat(),
            item.endTime.toFloat(),
            true
        )
        textVolume.text = formatVolume(item.volume)
        textFadeInOutTime.text =
            "${item.fadeIn.formatFadeTime()}/${item.fadeOut.formatFadeTime()}"
        tvTitle.text = item.title
        // The player is (re)initialised with the item just shown, so playback always matches the
        // displayed copy.
        preparePlayer()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model outlives the view, so this flag is reset here to make showMediaItem load
        // the waveform into the new range view.
        waveformStarted = false
        return FragmentAudioClipBinding.inflate(inflater, container, false).apply {
            vm = viewModel
            lifecycleOwner = viewLifecycleOwner
            clickListener = this@AudioClipFragment
            toolbar.isActivated = true
            val itemData = viewModel.mediaItemData.value
            // Uses the item's title when there is one; otherwise the action flag picks a default
            // title.
            val tip = itemData?.title ?: when (sharedViewModel.transcodeActionFlag) {
                EDIT_TYPE_AUDIO_FORMAT_CONVERSION -> {
                    getString(R.string.title_audio_format_conversion)
                }
                EDIT_TYPE_AUDIO_SPLICE -> {
                    getString(R.string.title_audio_splicing)
                }
                EDIT_TYPE_AUDIO_MIX -> {
                    getString(R.string.title_audio_mix)
                }
                else -> {
                    getString(R.string.title_audio_clip)
                }
            }
            tvTitle.text = tip
            tvTitle.isSelected = true
            toolbar.setNavigationOnClickListener { v ->
                if (v.isFastClick()) return@setNavigationOnClickListener
                onBackPressed()
            }
            toolbar.setOnMenuItemClickListener(this@AudioClipFragment)
            // The confirm icon turns active under the same condition that onMenuItemClick checks:
            // waveform started and not loading.
            toolbar.menu.findItem(R.id.action_confirm)?.let { confirmItem ->
                this@AudioClipFragment.viewModel.loading.observe(viewLifecycleOwner) { loading ->
                    confirmItem.setIcon(
                        if (waveformStarted && !loading) {
                            R.drawable.ic_nav_right_purple
                        } else {
                            R.drawable.ic_nav_right
                        }
                    )
                }
            }
            // Start changes re-limit only the end step view and re-send fades. When paused with
            // the playhead before the new start, the player jumps to the start so the next resume
            // plays inside the range.
            startTimeStepView.listener = (object : CTimeStepView.TimeChangeListener {
                override fun onTimeChanged(timeMs: Long) {
                    viewModel.mediaItemData.value?.let { item ->
                        item.startTime = timeMs
                        textClipDuration.text = item.clipDurationText
                        endTimeStepView.setRange(item.startTime + 1000, item.duration)
                        endTimeStepView.seekTo(item.endTime, false)
                        textFadeInOutTime.text =
                            "${item.fadeIn.formatFadeTime()}/${
                                item.fadeOut.formatFadeTime()
                            }"
                        audioPreviewProgress.updateRange(
                            item.startTime.toFloat(),
                            item.endTime.toFloat(),
                            false
                        )
                        player?.let { audioPlayer ->
                            if (!isPlaying && audioPlayer.getCurrentPosition() < timeMs) {
                                audioPlayer.seekToOnce(timeMs)
                            }
                            audioPlayer.setFadeIn(item.startTime, item.fadeIn)
                            audioPlayer.setFadeOut(item.endTime, item.fadeOut)
                        }
                    }
                }
            })
            // Mirror of the start listener: the start step view is re-limited to 1000 ms below the
            // new end. When paused with the playhead past the new end, the player moves back to
            // the end.
            endTimeStepView.listener = (object : CTimeStepView.TimeChangeListener {
                override fun onTimeChanged(timeMs: Long) {
                    viewModel.mediaItemData.value?.let { item ->
                        item.endTime = timeMs
                        textClipDuration.text = item.clipDurationText
                        startTimeStepView.setRange(0L, item.endTime - 1000)
                        startTimeStepView.seekTo(item.startTime, false)
                        textFadeInOutTime.text =
                            "${item.fadeIn.formatFadeTime()}/${
                                item.fadeOut.formatFadeTime()
                            }"
                        audioPreviewProgress.updateRange(
                            item.startTime.toFloat(),
                            item.endTime.toFloat(),
                            false
                        )
                        player?.let { audioPlayer ->
                            if (!isPlaying && audioPlayer.getCurrentPosition() > timeMs) {
                                audioPlayer.seekToOnce(timeMs)
                            }
                            audioPlayer.setFadeIn(item.startTime, item.fadeIn)
                            audioPlayer.setFadeOut(item.endTime, item.fadeOut)
                        }
                    }
                }
            })
            // The observer runs once the view lifecycle is started and again whenever a new item
            // is set, for example after reset or after an external item arrives.
            viewModel.mediaItemData.observe(viewLifecycleOwner) { item ->
                showMediaItem(item)
            }
        }.also {
            // On external launch the shared item may not exist yet, so the working copy is filled
            // once it arrives. If it exists and is not equal to the working copy by equals, the
            // copy is replaced.
            if (sharedViewModel.isExternalLaunch) {
                if (sharedViewModel.selectedItem.value == null) {
                    sharedViewModel.selectedItem.observe(viewLifecycleOwner) { item ->
                        if (item != null) {
                            viewModel.mediaItemData.value = item.deepCopy()
                        }
                    }
                } else {
                    if (sharedViewModel.selectedItem.value != viewModel.mediaItemData.value) {
                        viewModel.mediaItemData.value = sharedViewModel.selectedItem.value?.deepCopy()
                    }
                }
            }
            it.audioPreviewProgress.setRangeDraggingChangeListener(this)
            // 添加广告读取_底部广告
            if (sharedViewModel.showAds) {
                // Ads load only when the shared view model enables them; the type chooses the
                // large or the normal banner for the bottom container.
                adType = sharedViewModel.adType
                activity?.let { activity ->
                    val helper = AdsHelper.getInstance(activity.application)
                    if (adType == 2) {
                        helper.loadLargeBannerAd(it.audioAdContainer.context, it.audioAdContainer)
                    } else {
                        helper.loadBannerAd(it.audioAdContainer.context, it.audioAdContainer)
                    }
                }
            }
            // From here on, callbacks that read the binding field (player, drag, click) find the
            // views present.
            binding = it
        }.root
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.info("AudioClipFragment", " onDestroy ")
    }

    /**
     * Releases the player, destroys the banner of the same type that was loaded, clears the
     * container and drops the binding, in that order, so no callback reaches the destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
        if (sharedViewModel.showAds) {
            binding?.audioAdContainer?.let { frame ->
                activity?.let { activity ->
                    val helper = AdsHelper.getInstance(activity.application)
                    if (adType == 2) {
                        helper.destroyLargeBannerAd(frame)
                    } else {
                        helper.destroyBannerAd(frame)
                    }
                }
            }
        }
        binding?.audioAdContainer?.removeAllViews()
        binding = null
    }

    /**
     * Centres the time label on an x position: position 300 with a label 80 wide gives
     * translationX 260. Before layout the width is 0, so the label's left edge sits on the
     * position.
     */
    private fun showSeekTime(seekPosition: Float, progress: Long) {
        binding?.textSeekTime?.apply {
            val time = TimeFormatter.format(progress, true)
            translationX = seekPosition - width / 2
            text = time
            visibility = View.VISIBLE
        }
    }

    /**
     * Handles range-view drags. Thumb drags only preview the position, seek drags move the player,
     * and releasing a thumb commits the new range to the working copy.
     */
    override fun onDraggingChanged(
        curDraggingState: DraggingState?,
        maxProgress: Float,
        minProgress: Float,
        currentLeftValue: Float,
        currentRightValue: Float,
        seekValue: Float,
        seekPosition: Float
    ) {
        LogUtil.debug("AudioClipFragment", " draggingState: $curDraggingState")
        when (curDraggingState) {
            // While the left thumb moves and playback is paused, the player follows it only if the
            // playhead is at or before the thumb.
            DraggingState.DRAGGING_LEFT_TOGGLE -> {
                val thumbPosition =
                    binding?.audioPreviewProgress?.mapValueToPosition(currentLeftValue) ?: 0f
                showSeekTime(thumbPosition, currentLeftValue.toLong())
                player?.let { audioPlayer ->
                    if (!isPlaying && audioPlayer.getCurrentPosition() <= currentLeftValue) {
                        audioPlayer.seekToOnce(currentLeftValue.toLong())
                    }
                }
            }

            // While the right thumb moves and playback is paused, the player follows it only if
            // the playhead is at or after the thumb.
            DraggingState.DRAGGING_RIGHT_TOGGLE -> {
                val thumbPosition =
                    binding?.audioPreviewProgress?.mapValueToPosition(currentRightValue) ?: 0f
                showSeekTime(thumbPosition, currentRightValue.toLong())
                player?.let { audioPlayer ->
                    if (!isPlaying && audioPlayer.getCurrentPosition() >= currentRightValue) {
                        audioPlayer.seekToOnce(currentRightValue.toLong())
                    }
                }
            }

            // startSeek runs only on the first event of a seek drag, when the previous state
            // differs; every event then seeks to the dragged value.
            DraggingState.DRAGGING_SEEK_TOGGLE -> {
                showSeekTime(seekPosition, seekValue.toLong())
                if (draggingState != DraggingState.DRAGGING_SEEK_TOGGLE) {
                    player?.startSeek()
                }
                player?.seekTo(seekValue.toLong())
            }

            DraggingState.DRAGGING_SEEK_END -> {
                player?.endSeek()
            }

            // 拖动结束后，处理定位
            DraggingState.DRAGGING_RANGE_END -> {
                // Thumb values are truncated to whole milliseconds and stored as the new range;
                // the step views are re-limited around them the same way showMediaItem does.
                viewModel.mediaItemData.value?.let { item ->
                    item.startTime = currentLeftValue.toLong()
                    item.endTime = currentRightValue.toLong()
                    binding?.apply {
                        startTimeStepView.setRange(0L, item.endTime - 1000)
                        startTimeStepView.seekTo(item.startTime, false)
                        endTimeStepView.setRange(item.startTime + 1000, item.duration)
                        endTimeStepView.seekTo(item.endTime, false)
                        textClipDuration.text = item.clipDurationText
                        textFadeInOutTime.text =
                            "${item.fadeIn.formatFadeTime()}/${
                                item.fadeOut.formatFadeTime()
                            }"
                    }
                    player?.let { audioPlayer ->
                        audioPlayer.setFadeIn(item.startTime, item.fadeIn)
                        audioPlayer.setFadeOut(item.endTime, item.fadeOut)
                    }
                }

                // finalSeek is used for the label and log. It changes only when playing and the
                // playhead lies outside the new range: left 3000, right 9000 and a playhead at
                // 10000 jump to 3000.
                var finalSeek = seekValue.toLong()
                showSeekTime(seekPosition, finalSeek)

                player?.let { audioPlayer ->
                    val currPlay = audioPlayer.getCurrentPosition().toFloat()
                    if (isPlaying) {
                        if (currentLeftValue >= currPlay || currentRightValue <= currPlay) {
                            finalSeek = currentLeftValue.toLong()
                            audioPlayer.seekToOnce(finalSeek)
                        }
                    }
                }
                LogUtil.debug(
                    "AudioClipFragment",
                    "finalSeek : $finalSeek currentLeftValue: $currentLeftValue currentRightValue: $currentRightValue"
                )
            }

            else -> {}
        }
        // Stored after the switch, so each branch above compares against the state of the previous
        // event.
        draggingState = curDraggingState
    }

    /**
     * Every menu click is consumed; only the confirm item does anything, and only once the
     * waveform has started and loading has finished.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_confirm -> {
                if (waveformStarted && viewModel.loading.value != true) {
                    // 波形已开始加载且不在加载中，走转码
                    confirmAndSave()
                } else {
                    Toast.makeText(
                        context,
                        R.string.fenvaro_wait_please,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        return true
    }

    /**
     * Pauses playback when the fragment leaves the foreground; isPlaying follows through the
     * player's state callback.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    /**
     * Once media is prepared, it applies the working copy's volume, fades and speed. Speed is set
     * only when it differs from 1 by more than 0.01, so 1.005 is left at normal speed.
     */
    override fun onPrepared() {
        viewModel.mediaItemData.value?.let {
            player?.let { audioPlayer ->
                audioPlayer.setVolume(it.volume)
                if (abs(it.speed - 1f) > 0.01f) audioPlayer.setSpeed(it.speed)
                audioPlayer.setFadeIn(it.startTime, it.fadeIn)
                audioPlayer.setFadeOut(it.endTime, it.fadeOut)
            }
        }
    }

    /**
     * Cancels any open dialog and drops its reference, so a dialog is not kept in the view model
     * once the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        viewModel.dialog?.apply {
            if (isShowing) {
                cancel()
            }
        }
        viewModel.dialog = null
    }

    /**
     * The only place isPlaying changes. When playback starts outside the range (with the same 200
     * ms tolerance as the play button), it jumps to the start. On pause the marker shows the
     * position clamped to the range: start 2000, end 8000 and progress 9000 show 8000.
     */
    override fun onPlayStateChanged(isPlaying: Boolean, progress: Long) {
        LogUtil.debug(
            "AudioClipFragment",
            " onPlayStateChange $isPlaying"
        )
        this.isPlaying = isPlaying
        if (this.isPlaying) {
            viewModel.mediaItemData.value?.let { item ->
                if (progress < item.startTime - 200 || progress >= item.endTime) {
                    LogUtil.debug(
                        "AudioClipFragment",
                        " onPlayStateChange seekto ${item.startTime}"
                    )
                    player?.seekToOnce(item.startTime)
                }
            }
        } else {
            viewModel.mediaItemData.value?.let { item ->
                binding?.audioPreviewProgress?.let { view ->
                    val clamped = RangeUtils.clamp(
                        progress,
                        item.startTime,
                        item.endTime
                    )
                    view.setSeekValue(clamped.toFloat())
                    showSeekTime(
                        view.mapValueToPosition(
                            clamped.toFloat()
                        ), clamped
                    )
                }
            }
        }

        // The play button icon follows the reported state, not the tap that asked for the change.
        binding?.imageAudioPlay?.setImageResource(
            if (this.isPlaying) {
                R.drawable.ic_audio_clip_pause
            } else {
                R.drawable.ic_audio_clip_play
            }
        )
    }

    /**
     * Ignored while paused. The marker moves only when no drag is active. Passing the end pauses
     * and rewinds to the start, unless the playhead is within the last 200 ms of the media: with
     * end 8000 and duration 60000, progress 8100 rewinds.
     */
    override fun onPositionChanged(progress: Long) {
        if (!isPlaying) return
        viewModel.mediaItemData.value?.let { item ->
            if (progress <= item.endTime) {
                binding?.audioPreviewProgress?.let { view ->
                    if (draggingState == DraggingState.NO_DRAGGING) {
                        view.setSeekValue(progress.toFloat())
                        showSeekTime(
                            view.mapValueToPosition(
                                progress.toFloat()
                            ), progress
                        )
                    }
                }
            }
            if (progress > item.endTime && progress < item.duration - 200) {
                // 播放到裁剪终点，暂停并回到裁剪起点
                player?.let { audioPlayer ->
                    audioPlayer.pause()
                    audioPlayer.seekToOnce(item.startTime)
                    binding?.audioPreviewProgress?.let { view ->
                        view.setSeekValue(item.startTime.toFloat())
                        showSeekTime(
                            view.mapValueToPosition(
                                item.startTime.toFloat()
                            ), item.startTime
                        )
                    }
                }
            }
        }
    }

    /**
     * Compared with sharedViewModel.transcodeActionFlag: only the clip value changes what confirm
     * and onCreate do; the others only pick the default title.
     */
    companion object {
        private const val EDIT_TYPE_AUDIO_FORMAT_CONVERSION = 12800
        private const val EDIT_TYPE_AUDIO_CLIP = 12801
        private const val EDIT_TYPE_AUDIO_SPLICE = 12802
        private const val EDIT_TYPE_AUDIO_MIX = 12803
    }

}
