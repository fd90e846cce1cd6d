/*
 * Runs a GIF editing screen for a single media item. onCreate copies the chosen item out of the
 * activity-wide transcodeState into this fragment's gifEditViewModel.currentItem, and
 * onViewCreated wires the binding, the listeners and an observer that hands each currentItem value
 * to bindMediaItem, which fills the labels and (re)initialises the preview player. While the user
 * works, range-view drags, player callbacks and the title watcher all write into that same working
 * copy. The player, isPlaying and currentDraggingState fields are shared between these callbacks
 * so that the seek thumb and the playback position do not fight each other. On confirm,
 * validateFileName pushes the copy back, and the matching action-flag branch enqueues a transcode
 * and navigates on.
 */
package com.fenvaro.videotoolui.ui.main

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.os.Bundle
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.timeline.rangeview.DraggingState
import com.fenvaro.timeline.rangeview.RangeMaxSelectedThumbView
import com.fenvaro.timeline.rangeview.RangeView
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import com.fenvaro.videotoolbase.player.CoEditorPlayer
import com.fenvaro.videotoolbase.player.PlayerCallbacks
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.view.ControlView
import log.LogUtil
import utils.FileNameUtils
import format.TimeFormatter
import f9.VideoGifBinding
import g9.GifFrameAdapter
import permission.LifecycleHelper
import k9.GifEditViewModel
import viewmodel.TranscodeState
import ext.isFastClick
import helper.FloatFormatter
import util.enqueueTranscode
import display.DisplayUtils
import decoration.SpaceItemDecoration
import kotlin.math.abs

/**
 * Implements every callback interface it needs itself, so onViewCreated and updatePlayer register
 * this instance directly as the listener for title text, range drags, the toolbar menu, the
 * control view, the player and the max-selection window.
 */
class VideoGifFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    RangeView.RangeDraggingChangeListener,
    Toolbar.OnMenuItemClickListener,
    ControlView.PlayStateListener,
    PlayerCallbacks.Listener,
    RangeMaxSelectedThumbView.MaxSelectedListener {

    override fun getLogTag(): String = "VideoGifFragment"

    /**
     * An external launch closes the whole activity. Otherwise navigateUp runs only from the
     * permission listener's granted callback, and this call passes false as the last argument
     * where both confirm paths pass true.
     */
    override fun onBackPressed() {
        if (transcodeState.isExternalLaunch) {
            activity?.finish()
        } else {
            PermissionUtils.go2WithPermission(
                requireActivity(),
                gifEditViewModel.permissionRequest,
                permissionListener = object : LifePermissionListener(lifecycleScope) {
                    override fun onPermissionGranted() {
                        findNavController().navigateUp()
                    }
                },
                Config.getRequiredPermissions(),
                false
            )
        }
    }

    companion object {
        private const val TAG = "VideoGifFragment"
    }

    /**
     * Assigned in onCreateView; touching it earlier throws because it is lateinit.
     */
    private lateinit var binding: VideoGifBinding
    /**
     * Shared by every fragment of the activity, so the selected items, scale, frame count and
     * action flags outlive navigation between screens.
     */
    private val transcodeState: TranscodeState by activityViewModels()
    /**
     * Scoped to this fragment; it holds the editable copy of the item, the permission request and
     * any open dialogs.
     */
    private val gifEditViewModel by viewModels<GifEditViewModel>()
    /**
     * Created lazily by updatePlayer and cleared by releasePlayer, so it is null while no item is
     * bound or after the view is destroyed.
     */
    private var player: PlayerCallbacks? = null
    /**
     * Mirrors only what the player reports through onPlayStateChanged(Boolean, Long), not the
     * user's taps on the control view.
     */
    private var isPlaying = false
    /**
     * Holds the state from the previous onDraggingChanged call. It lets a seek drag call startSeek
     * once and keeps position updates from moving the thumb while any drag is active.
     */
    private var currentDraggingState: DraggingState? = DraggingState.NO_DRAGGING
    /**
     * Starts at 1, which takes the banner branch. When ads are shown, onViewCreated overwrites it
     * so onDestroyView destroys the same kind of ad that was loaded.
     */
    private var adType = 1

    /**
     * originStr is treated as a regular expression and every match in targetStr is removed; for
     * example the pattern "[:]" turns "a:b:c" into "abc".
     */
    private fun replaceInvalidChars(originStr: String, targetStr: String): String {
        return targetStr.replace(Regex(originStr), "")
    }

    /**
     * Does nothing once the fragment has no context. It closes the keyboard through the title
     * field's window token.
     */
    private fun hideKeyboard() {
        context?.let {
            val inputMethodManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(binding.gifTitleEdit.windowToken, 0)
        }
    }

    /**
     * Runs on every currentItem emission. The progress bar stays visible until the thumbnail
     * loader's callback reports completed = true.
     */
    private fun bindMediaItem(item: MediaItem) {
        binding.durationText.text = TimeFormatter.format(item.clipDuration, true)
        binding.startText.text = TimeFormatter.format(item.startTime, true)
        binding.endText.text = TimeFormatter.format(item.endTime, true)
        binding.rangeView.setupVideoThumb(
            item.path,
            item.duration,
            item.startTime,
            item.endTime,
            callback = { completed ->
                binding.positionProgress.visibility = if (completed) View.GONE else View.VISIBLE
            }
        )
        binding.toolbar.title = item.title
        // Fills the title only while the field is empty, so a title the user has already typed
        // survives later emissions of the item.
        if (binding.gifTitleEdit.text.isNullOrEmpty()) {
            binding.gifTitleEdit.setText(Editable.Factory.getInstance().newEditable(item.title))
        }
        updatePlayer()
    }

    /**
     * Does nothing while currentItem is null. The first call builds the player and registers this
     * fragment for its callbacks, and later calls reuse it and only load the new media.
     */
    private fun updatePlayer() {
        val editorView = binding.editorView
        gifEditViewModel.currentItem.value?.let {
            if (player == null) {
                player = CoEditorPlayer(editorView.context, editorView.editor).apply {
                    setListener(this@VideoGifFragment)
                }
            }
            player!!.initMedia(it)
            // The only assignment in this class creates a CoEditorPlayer, so the background colour
            // is applied whenever the player was built here.
            if (player is CoEditorPlayer) (player as CoEditorPlayer).setColorBackground(
                ContextCompat.getColor(
                    editorView.context,
                    R.color.editor_base_back_ground
                )
            )
        }
    }

    /**
     * Nulling the field lets updatePlayer build a fresh player when the view is created again.
     */
    private fun releasePlayer() {
        player?.let {
            it.release()
            player = null
        }
    }

    /**
     * Subtracting half the label's width centres it over the given x; for example x 300 with width
     * 80 puts its left edge at 260.
     */
    private fun showSeekTime(translationX: Float, seekValue: Long) {
        val showText = TimeFormatter.format(seekValue, true)
        binding.seekTimeText.apply {
            this.translationX = translationX - this.width / 2
            text = showText
            visibility = View.VISIBLE
        }
    }


    /**
     * Checks the working copy's title, which afterTextChanged keeps equal to the trimmed field
     * text, and tests emptiness before characters. It still returns true when
     * transcodeState.selectedItem is null and nothing was copied.
     */
    private fun validateFileName(): Boolean {
        if (gifEditViewModel.currentItem.value?.title.isNullOrEmpty()) {
            Toast.makeText(requireContext(), R.string.simple_gallery_filename_cannot_be_empty, Toast.LENGTH_SHORT).show()
            return false
        }

        if (!FileNameUtils.isValidFileName(gifEditViewModel.currentItem.value?.title)) {
            Toast.makeText(requireContext(), R.string.simple_gallery_filename_invalid_characters, Toast.LENGTH_SHORT).show()
            return false
        }

        gifEditViewModel.currentItem.value?.apply {
            transcodeState.selectedItem.value?.copyFrom(this)
        }
        return true
    }


    /**
     * Only action flag 12551 configures the frame and scale controls; every other flag leaves them
     * as inflated.
     */
    fun setupEditMode(binding: VideoGifBinding) {
        when (transcodeState.transcodeActionFlag) {
            12551 -> {
                setupMediaPicker(binding)
            }
        }
    }

    /**
     * Resets frameCount to 10 every time the view is built, replacing any earlier value in the
     * shared state.
     */
    fun setupMediaPicker(binding: VideoGifBinding) {
        transcodeState.frameCount.value = 10
        binding.loadingView.visibility = View.VISIBLE
        binding.mediaRecyclerView.layoutManager = GridLayoutManager(context, 3)
        binding.positionProgress.isEnabled = false
        binding.mediaRecyclerView.adapter = GifFrameAdapter(transcodeState)
        val padding = DisplayUtils.dpToPx(requireContext(), 20f)
        binding.mediaRecyclerView.addItemDecoration(SpaceItemDecoration(padding, 0))
        binding.scaleSeekBar.max = 90
        // The bar's 0..90 range maps to a scale of 10..100 percent, so a scale of 0.5 gives
        // progress 40. This throws if scale has no value yet.
        binding.scaleSeekBar.progress = (transcodeState.scale.value!! * 100f).toInt() - 10

        // Each frame count is written into the item's fps, but only when the working copy is a
        // VideoItem.
        transcodeState.frameCount.observe(viewLifecycleOwner) {
            (gifEditViewModel.currentItem.value as? VideoItem)?.apply {
                fps = it
            }
        }

        // Refreshes the label and, for a VideoItem, stores the scale before recomputing the size
        // estimate, so the estimate uses the new value.
        transcodeState.scale.observe(viewLifecycleOwner) {
            binding.scaleText.text = FloatFormatter.format(it)
            (gifEditViewModel.currentItem.value as? VideoItem)?.apply {
                scale = it
                binding.estimateText.text = estimateSize()
            }
        }
        binding.scaleSeekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // While the thumb moves, only the label changes; for example progress 40 shows
                // "50%".
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    binding.scaleText.text = "${progress + 10}%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                // The scale is committed once, when the finger lifts. Progress 40 becomes 50 and
                // then 0.5f, which the scale observer above applies to the item.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.let {
                        val progress = it.progress + 10
                        transcodeState.scale.value = (progress / 100f)
                    }
                }
            }
        )
    }

    /**
     * Runs after each edit. It removes the characters that the pattern lists and then trims every
     * char at or below U+0020 from both ends, so "  my:clip " becomes "myclip" and a space typed
     * at the very end is dropped at once.
     */
    override fun afterTextChanged(s: Editable) {
        LogUtil.debug(TAG, "afterTextChanged")
        val oldValue = s.toString()
        val newValue = replaceInvalidChars("[\\/:*?\"<>|]", oldValue)
        if (newValue != oldValue) {
            Toast.makeText(context, "unsupported char!", Toast.LENGTH_SHORT).show()
        }
        // The listener is detached around s.replace because replacing the text would call
        // afterTextChanged again from inside itself.
        binding.gifTitleEdit.removeTextChangedListener(this)
        val cuttedValue = newValue.trimStart { it <= '\u0020' }
        val cuttedAllValue = cuttedValue.trimEnd { it <= '\u0020' }
        s.replace(0, s.length, cuttedAllValue)
        binding.gifTitleEdit.addTextChangedListener(this)
        // Keeps the working copy's title identical to the field, which validateFileName relies on.
        gifEditViewModel.currentItem.value?.apply {
            title = cuttedAllValue
        }
        binding.clearButton.visibility =
            if (cuttedAllValue.isEmpty()) View.INVISIBLE else View.VISIBLE
        // The confirm icon switches to the purple drawable whenever the title is non-empty.
        val menuItem = binding.toolbar.menu.findItem(R.id.action_confirm)
        menuItem?.setIcon(if (cuttedAllValue.isNotEmpty()) R.drawable.ic_nav_right_purple else R.drawable.ic_nav_right)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onDraggingStart() {
    }

    /**
     * The values are floats in the same units as the item's times and are truncated with toLong. A
     * range commit happens only on DRAGGING_RANGE_END; the other states just move the preview and
     * the time label.
     */
    override fun onDraggingChanged(
        draggingState: DraggingState?,
        currentMaxValue: Float,
        currentMinValue: Float,
        currentLeftValue: Float,
        currentRightValue: Float,
        currentSeekValue: Float,
        currentSeekViewPositionCenter: Float
    ) {
        LogUtil.debug(
            TAG,
            " draggingState: $draggingState"
        )

        when (draggingState) {
            DraggingState.DRAGGING_RANGE_END -> {
                gifEditViewModel.currentItem.value?.apply {
                    startTime = currentLeftValue.toLong()
                    endTime = currentRightValue.toLong()
                    binding.startText.text = TimeFormatter.format(this.startTime, true)
                    binding.endText.text = TimeFormatter.format(this.endTime, true)
                    binding.durationText.text = TimeFormatter.format(this.clipDuration, true)
                    binding.seekTimeText.visibility = View.INVISIBLE
                }
                val oldVideoCurrentTime = player?.getCurrentPosition() ?: 0L
                var finalSeekValue = currentSeekValue.toLong()
                // The boundaries count as outside the range. With left 2000, right 6000 and the
                // player at 7000, playback jumps to 2000; at 4000 it is left alone. finalSeekValue
                // is used only in the log below.
                if (player != null) {
                    // While playing, restart from the left edge if the position fell outside the new range
                    if (isPlaying && (currentLeftValue >= oldVideoCurrentTime.toFloat() || currentRightValue <= oldVideoCurrentTime.toFloat())) {
                        finalSeekValue = currentLeftValue.toLong()
                        player?.seekToOnce(finalSeekValue)
                    }
                }
                LogUtil.debug(
                    TAG,
                    "finalSeek : $finalSeekValue currentLeftValue: $currentLeftValue currentRightValue: $currentRightValue"
                )
            }
            DraggingState.DRAGGING_LEFT_TOGGLE -> {
                val translationX = binding.rangeView.mapValueToPosition(currentLeftValue)
                val seekValue = currentLeftValue.toLong()
                showSeekTime(translationX, seekValue)
                // Only while paused, and only if the playhead sits at or before the new left edge,
                // does the preview follow the thumb so it shows the new start frame.
                if (player != null && !isPlaying && player!!.getCurrentPosition() <= currentLeftValue) {
                    player?.seekTo(seekValue)
                }
            }
            DraggingState.DRAGGING_RIGHT_TOGGLE -> {
                val translationX = binding.rangeView.mapValueToPosition(currentRightValue)
                val seekValue = currentRightValue.toLong()
                showSeekTime(translationX, seekValue)

                // This mirrors the left thumb: while paused, a playhead at or past the new right
                // edge follows the thumb.
                if (player != null && !isPlaying && player!!.getCurrentPosition() >= currentRightValue) {
                    player?.seekTo(seekValue)
                }
            }
            DraggingState.DRAGGING_SEEK_TOGGLE -> {
                val seekValue = currentSeekValue.toLong()
                showSeekTime(currentSeekViewPositionCenter, seekValue)
                // startSeek fires only on the first event of a seek drag, because later events
                // find the stored state already set to DRAGGING_SEEK_TOGGLE.
                if (currentDraggingState != DraggingState.DRAGGING_SEEK_TOGGLE) {
                    player?.startSeek()
                }
                player?.seekTo(seekValue)
            }
            DraggingState.DRAGGING_SEEK_END -> {
                binding.seekTimeText.visibility = View.INVISIBLE
                player?.endSeek()
            }
            else -> {}
        }
        // This is stored after the switch, so the next call compares against this one.
        currentDraggingState = draggingState
    }

    /**
     * Reports the movement of the fixed-length selection window across the full timeline. The
     * player is paused on every call, but the player and the seek thumb move to selectedStart only
     * when scrolling has finished.
     */
    override fun onMaxSelectedChanged(
        startTimeMs: Long,
        endTimeMs: Long,
        selectedStart: Long,
        selectedEnd: Long,
        scrollFinish: Boolean
    ) {
        player?.apply {
            pause()
            if (scrollFinish) {
                player?.seekTo(selectedStart)
                binding.rangeView.setSeekValue(selectedStart)
            }
        }
        gifEditViewModel.currentItem.value?.apply {
            this.startTime = selectedStart
            this.endTime = selectedEnd
            binding.startText.text = TimeFormatter.format(selectedStart, true)
            binding.endText.text = TimeFormatter.format(selectedEnd, true)
            // The bar shows how far the window has scrolled: window start divided by the
            // scrollable length. With duration 60000 and a window of 10000..20000, that is 10000 /
            // 50000 * 100 = 20.
            binding.positionProgress.progress =
                ((startTimeMs.toFloat() / (this.duration - (endTimeMs - startTimeMs))) * 100).toInt()
        }
    }

    /**
     * currentItem always receives deepCopy() of the selected item. Edits reach
     * transcodeState.selectedItem only through validateFileName.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so the request already exists before the back and confirm paths pass it to
        // PermissionUtils.
        gifEditViewModel.permissionRequest = LifecycleHelper.createPermissionRequest(this)
        when (transcodeState.transcodeActionFlag) {
            12545,
            12551,
            12552,
            12553,
            -> {
                // A fresh start takes the first listed item. After recreation from saved state,
                // the list is cut down to the item chosen before, so the selection is kept.
                if (savedInstanceState == null && !transcodeState.selectedItems.value.isNullOrEmpty()) {
                    transcodeState.selectedItem.value = transcodeState.selectedItems.value!![0]
                    gifEditViewModel.currentItem.value = transcodeState.selectedItem.value?.deepCopy()
                } else {
                    if (transcodeState.selectedItem.value != null) {
                        transcodeState.selectedItems.value = listOf(transcodeState.selectedItem.value!!)
                        gifEditViewModel.currentItem.value = transcodeState.selectedItem.value?.deepCopy()
                    }
                }
            }
            12544,
            12548,
            12549,
            12804,
            -> {
                // A tool screen's query may fill the list only after this; onViewCreated then
                // takes the late item.
                if (transcodeState.specialTranscodeActionFlag == 0 && !transcodeState.selectedItems.value.isNullOrEmpty()) {
                    transcodeState.selectedItem.value = transcodeState.selectedItems.value!![0]
                    gifEditViewModel.currentItem.value = transcodeState.selectedItem.value?.deepCopy()
                } else {
                    transcodeState.selectedItem.value?.let {
                        gifEditViewModel.currentItem.value = it.deepCopy()
                    }
                }
            }
            else -> { transcodeState.selectedItem.value?.let {
                gifEditViewModel.currentItem.value = it.deepCopy()
            } }
        }
    }

    /**
     * Only inflates the binding; onViewCreated does all the wiring.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VideoGifBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.info(TAG, " onDestroy ")
    }

    /**
     * The player is released with the view so that it never outlives it. The ad is torn down with
     * the call matching adType, and the container is emptied even when no ads were shown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
        if (transcodeState.showAds) {
            activity?.let { fragmentActivity ->
                if (adType == 2) {
                    AdsHelper.getInstance(fragmentActivity.application)
                        .destroyNativeAd(binding.gifAdContainer)
                } else {
                    AdsHelper.getInstance(fragmentActivity.application)
                        .destroyBannerAd(binding.gifAdContainer)
                }
            }
        }
        binding.gifAdContainer.removeAllViews()
    }

    /**
     * A user tap on the control view is only forwarded to the player. isPlaying changes later,
     * when the player reports back through the other overload.
     */
    override fun onPlayStateChanged(isPlaying: Boolean) {
        if (isPlaying) {
            player?.resume()
        } else {
            player?.pause()
        }
    }

    override fun onPlayStateChanged(isPlaying: Boolean, currentTime: Long) {
        LogUtil.debug(TAG, "onPlayStateChange : playing $isPlaying, ms: $currentTime")

        // The control view is updated from the player's report, so it always reflects actual
        // playback.
        this.isPlaying = isPlaying
        binding.controlView.setPlaying(this.isPlaying)
        if (isPlaying) { // 正在播放
            gifEditViewModel.currentItem.value?.apply {
                // Playback that starts more than 200 ms before startTime, or at or after endTime,
                // jumps back to startTime. With startTime 3000 and endTime 8000, positions 2800..7999
                // are left alone.
                if (currentTime < (startTime - 200) || currentTime >= endTime) {
                    player?.apply {
                        seekToOnce(startTime)
                    }
                }
            }
        } else {
            // When paused, the position is clamped to the trim range before it moves the thumb;
            // with start 3000, end 8000 and time 9000, the thumb goes to 8000. Nothing moves while
            // a drag is active.
            gifEditViewModel.currentItem.value?.apply {
                val progress =
                    MathUtils.clamp(currentTime, startTime, endTime)
                val rangeView = binding.rangeView
                if (currentDraggingState == DraggingState.NO_DRAGGING) {
                    rangeView.setSeekValue(progress)
                }
            }
        }
    }

    /**
     * Position ticks matter only during playback. The thumb follows only up to endTime and only
     * when no drag is in progress.
     */
    override fun onPositionChanged(currentTime: Long) {
        if (isPlaying) {
            gifEditViewModel.currentItem.value?.apply {

                if (currentTime <= endTime && currentDraggingState == DraggingState.NO_DRAGGING) {

                    binding.rangeView.setSeekValue(currentTime)
                }
                // When playback passes endTime, it pauses and rewinds to startTime. This is skipped
                // within 200 ms of the full duration, so with duration 10000 it happens only for
                // times below 9800.
                if (currentTime > endTime && currentTime < duration - 200) {
                    player?.apply {
                        pause()
                        seekToOnce(startTime)
                        binding.rangeView.setSeekValue(startTime)
                    }
                }
            }
        }
    }

    /**
     * Rapid repeat clicks are dropped. Clearing the field fires afterTextChanged, which also
     * empties the item's title and resets the confirm icon.
     */
    override fun onClick(v: View?) {
        if (v.isFastClick()) return
        when (v?.id) {

            R.id.gif_title_delete -> {
                binding.gifTitleEdit.text = null
                binding.clearButton.visibility = View.INVISIBLE
            }

        }
    }

    /**
     * The click is always consumed. validateFileName runs first, so the shared selectedItem
     * already holds the edits before any branch prepares a transcode.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_confirm -> {
                if (validateFileName()) {
                    when (transcodeState.transcodeActionFlag) {
                        12545,
                        12551,
                        12552,
                        12553,
                            -> {
                            // This throws if the selectedItems LiveData holds null; an empty list
                            // shows a toast instead.
                            if (transcodeState.selectedItems.value!!.size > 0) {
                                PermissionUtils.go2WithPermission(
                                    requireActivity(), gifEditViewModel.permissionRequest,
                                    permissionListener = object :
                                        LifePermissionListener(lifecycleScope) {
                                        override fun onPermissionGranted() {
                                            // prepareTranscode is called before enqueueTranscode,
                                            // and the other branch keeps the same order.
                                            transcodeState.prepareTranscode()
                                            // start transcode
                                            enqueueTranscode(transcodeState, transcodeState.outputFormat)
                                            with(findNavController()) {
                                                // runCatching drops any exception from navigate, so
                                                // a failed navigation leaves the user on this screen
                                                // without a crash.
                                                runCatching {
                                                    navigate(
                                                        R.id.video_clip_media_transcode, null,
                                                        NavOptions.Builder()
                                                            .setEnterAnim(R.anim.abc_fade_in)
                                                            .setExitAnim(R.anim.abc_fade_out)
                                                            .setPopEnterAnim(R.anim.abc_fade_in)
                                                            .setPopExitAnim(R.anim.abc_shrink_fade_out_from_bottom)
                                                            .build()
                                                    )
                                                }
                                            }
                                        }
                                    }, Config.getRequiredPermissions(), true
                                )
                            } else {
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.fenvaro_missing_title, getString(R.string.fenvaro_mime_type_file)),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        12544,
                        12548,
                        12549,
                        12804,
                            -> {
                            // Only when specialTranscodeActionFlag is 0 is a transcode started
                            // here. Otherwise the selection is cleared and the screen simply
                            // returns.
                            if (transcodeState.specialTranscodeActionFlag == 0) {
                                PermissionUtils.go2WithPermission(
                                    requireActivity(), gifEditViewModel.permissionRequest,
                                    permissionListener = object :
                                        LifePermissionListener(lifecycleScope) {
                                        override fun onPermissionGranted() {
                                            // start transcode
                                            transcodeState.prepareTranscode()
                                            enqueueTranscode(transcodeState, transcodeState.outputFormat)

                                            with(findNavController()) {
                                                runCatching {
                                                    // An external launch uses the same destination as
                                                    // the first branch; an in-app launch returns through
                                                    // the list-side transcode destination.
                                                    val id =
                                                        if (transcodeState.isExternalLaunch) R.id.video_clip_media_transcode else R.id.media_2_list_media_transcode
                                                    navigate(
                                                        id,
                                                         null,
                                                        NavOptions.Builder()
                                                            .setEnterAnim(R.anim.abc_fade_in)
                                                            .setExitAnim(R.anim.abc_fade_out)
                                                            .setPopEnterAnim(R.anim.abc_fade_in)
                                                            .setPopExitAnim(R.anim.abc_shrink_fade_out_from_bottom)
                                                            .build()
                                                    )
                                                }
                                            }

                                        }
                                    }, Config.getRequiredPermissions(),true
                                )
                            } else {
                                transcodeState.selectedItem.value = null
                                findNavController().navigateUp()
                            }
                        }
                        else -> {
                            // Unlisted flags never transcode; confirming just clears the selection
                            // and goes back.
                            transcodeState.selectedItem.value = null
                            findNavController().navigateUp()
                        }
                    }
                }
            }

        }
        return true
    }

    /**
     * Leaving the foreground closes the keyboard and pauses the preview, which resumes only
     * through the control view.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
        player?.pause()
    }

    /**
     * Called once the loaded media is ready. Speed is set only when it differs from 1 by more than
     * 0.01, so 1.005 is ignored. Mute and offset apply only to a VideoItem, and only when they are
     * not at their defaults.
     */
    override fun onPrepared() {
        LogUtil.info(
            TAG,
            "onPrepared"
        )
        gifEditViewModel.currentItem.value?.let { item ->
            player?.apply {
                setVolume(item.volume)
                if (abs(item.speed - 1f) > 0.01f) {
                    setSpeed(item.speed)
                }
                if (item is VideoItem) {
                    if (item.muteAudio || item.muteVideo) {
                        setMuted(item.muteAudio, item.muteVideo)
                    }
                    if (item.offsetMs != 0) {
                        setOffset(item.offsetMs)
                    }
                }
            }
        }
    }

    /**
     * Every dialog the view model holds is cancelled if showing, and its reference is dropped, so
     * none survive past stop.
     */
    override fun onStop() {
        super.onStop()
        gifEditViewModel.dialog?.let {
            if (it.isShowing) it.cancel()
        }
        gifEditViewModel.dialog = null
        gifEditViewModel.alertDialog?.let {
            if (it.isShowing) it.cancel()
        }
        gifEditViewModel.alertDialog = null
        gifEditViewModel.permissionDialog?.let {
            if (it.isShowing) it.cancel()
        }
        gifEditViewModel.permissionDialog = null
    }

    /**
     * The watcher is attached before the currentItem observer, so the title that bindMediaItem
     * writes into the empty field also passes through afterTextChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewModel = gifEditViewModel
        binding.lifecycleOwner = viewLifecycleOwner
        binding.clickListener = this@VideoGifFragment

        binding.toolbar.isActivated = true

        val title = gifEditViewModel.currentItem.value?.title ?: getString(R.string.fenvaro_mime_type_video)
        binding.titleText.text = title
        binding.titleText.isSelected = true

        binding.toolbar.setNavigationOnClickListener {
            if (it.isFastClick()) return@setNavigationOnClickListener
            onBackPressed()
        }
        binding.toolbar.setOnMenuItemClickListener(this@VideoGifFragment)
        binding.toolbar.menu.findItem(R.id.action_confirm)?.apply {
            val res = gifEditViewModel.currentItem.value
            // The initial icon follows the same rule as afterTextChanged: purple only when a
            // non-empty title exists.
            val icon = if (res != null && !res.title.isNullOrEmpty()) R.drawable.ic_nav_right_purple else R.drawable.ic_nav_right
            setIcon(icon)
        }

        setupEditMode(binding)

        binding.gifTitleEdit.addTextChangedListener(this)

        gifEditViewModel.currentItem.observe(viewLifecycleOwner) {
            bindMediaItem(it)
        }

        // With an external launch, the item may arrive late. When none is set yet, every non-null
        // selectedItem is copied into currentItem; otherwise a differing one is copied at once,
        // using equals for the comparison.
        if (transcodeState.isExternalLaunch) {
            if (transcodeState.selectedItem.value == null) {
                transcodeState.selectedItem.observe(viewLifecycleOwner) {
                    it?.apply {
                        gifEditViewModel.currentItem.value = deepCopy()
                    }
                }
            } else if (transcodeState.selectedItem.value != gifEditViewModel.currentItem.value) {
                gifEditViewModel.currentItem.value = transcodeState.selectedItem.value?.deepCopy()
            }
        }
        binding.rangeView.setRangeDraggingChangeListener(this@VideoGifFragment)
        binding.rangeView.setMaxSelectedListener(this@VideoGifFragment)

        binding.controlView.listener = this@VideoGifFragment

        // The ad type is captured here so that onDestroyView tears down the same kind of ad.
        if (transcodeState.showAds) {
            adType = transcodeState.adType
            activity?.let { fragmentActivity ->
                if (adType == 2) {
                    AdsHelper.getInstance(fragmentActivity.application)
                        .loadNativeAd(fragmentActivity, binding.gifAdContainer)
                } else {
                    AdsHelper.getInstance(fragmentActivity.application)
                        .loadBannerAd(
                            fragmentActivity,
                            binding.gifAdContainer
                        )
                }
            }
        }
    }

}
