/*
 * Shows the media the user picked for a transcode job, lets them reorder it, choose an output
 * format or speed option, and start the job. The selection, the action flag, the output format and
 * the speed value all live in the activity-scoped TranscodeState, so the transcode screen reached
 * from here sees the same data. The fragment-scoped TranscodeViewModel holds the permission
 * request created in onCreate and any open filename dialog. Every navigation runs inside a
 * permission callback. On stop, the current selection order is written back to the explore model,
 * and any open dialog is closed.
 */
package com.fenvaro.videotoolui.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.dialog.EditTextDialog
import log.LogUtil
import utils.FileNameUtils
import ext.isFastClick
import helper.FloatFormatter
import util.enqueueTranscode
import touch.ReorderCallback
import formats.FormatTitles
import databinding.MediaListBinding
import adapter.MediaGridAdapter
import adapter.MediaOutputAdapter
import adapter.MediaTouchAdapter
import adapter.ProgressOptionAdapter
import permission.LifecycleHelper
import viewmodel.TranscodeState
import viewmodel.TranscodeViewModel

class MediaListFragment : BaseFragment(), View.OnClickListener {

    /**
     * Shared with the other screens of the activity; syncSelection replaces its selectedMediaList
     * with the order chosen here.
     */
    val exploreModel: MediaExploreViewModel by activityViewModels()
    /**
     * Activity-scoped, so the selected items, action flag, output format and progress outlive this
     * fragment when the user moves on to the transcode screen.
     */
    private val sharedModel: TranscodeState by activityViewModels()
    /**
     * Fragment-scoped. It holds the permission request used by every go2WithPermission call, and
     * the filename dialog so onStop can dismiss it.
     */
    val transcodeModel: TranscodeViewModel by viewModels()

    /**
     * Non-null only between the end of onCreateView and onDestroyView.
     */
    private var binding: MediaListBinding? = null
    private var itemAdapter: MediaTouchAdapter? = null

    /**
     * Taken from sharedModel.adType when ads are shown. A value of 2 loads a banner and any other
     * value a native ad, and onDestroyView uses the same value to destroy the matching kind.
     */
    private var adStyle: Int = 1

    /**
     * Navigates up only from the granted callback, with ads disabled for this path, unlike the
     * add-more button.
     */
    override fun onBackPressed() {
        PermissionUtils.go2WithPermission(
            requireActivity(),
            transcodeModel.request,
            object : LifePermissionListener(lifecycleScope) {
                override fun onPermissionGranted() {
                    findNavController().navigateUp()
                }
            }, Config.getRequiredPermissions(), isAdEnable = false
        )
    }

    /**
     * Requires at least minSelectCount selected items. For example, with a minimum of 2 and one
     * item selected, only the restriction toast appears and nothing is enqueued.
     */
    private fun confirmOutput() {
        val maxChoices = sharedModel.minSelectCount
        // Assumes selectedItems already holds a list, since the value is force-unwrapped.
        if (sharedModel.selectedItems.value!!.size >= maxChoices) {
            val mode = sharedModel.transcodeActionFlag
            // Action flags 12802 and 12803 first ask for an output filename; every other flag
            // enqueues the job at once and opens the transcode screen.
            if (mode != 12802 && mode != 12803) {
                activity?.let {
                    PermissionUtils.go2WithPermission(
                        it,
                        transcodeModel.request,
                        object : LifePermissionListener(lifecycleScope) {
                            override fun onPermissionGranted() {
                                sharedModel.prepareTranscode()
                                enqueueTranscode(sharedModel, sharedModel.outputFormat)
                                val navController = findNavController()
                                // NavController.navigate throws when the destination cannot be
                                // reached from the current one, for example after a double
                                // navigation; runCatching swallows that instead of crashing.
                                runCatching {
                                    navController.navigate(
                                        R.id.media_2_list_media_transcode,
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
                        }, Config.getRequiredPermissions(), true
                    )
                }
            } else {
                // Kept in transcodeModel so onStop can dismiss it. It is prefilled with the title
                // of the first selected item.
                transcodeModel.dialog = EditTextDialog(
                    sharedModel.selectedItems.value!![0].title,
                    requireContext(),
                    object : EditTextDialog.EditTextListener {
                        override fun onCancel() {
                        }

                        override fun onConfirm(filename: String) {
                            // An empty or invalid name shows a toast and returns, so no permission
                            // check or enqueue happens for it.
                            if (filename.isEmpty()) {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.simple_gallery_filename_cannot_be_empty,
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                            if (!FileNameUtils.isValidFileName(filename)) {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.simple_gallery_filename_invalid_characters,
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                            activity?.let {
                                PermissionUtils.go2WithPermission(
                                    it,
                                    transcodeModel.request,
                                    object : LifePermissionListener(lifecycleScope) {
                                        override fun onPermissionGranted() {
                                            sharedModel.prepareTranscode()
                                            enqueueTranscode(sharedModel, sharedModel.outputFormat)
                                            // The chosen name is set on the shared model after the
                                            // job is enqueued, and before navigating to the concat
                                            // transcode destination.
                                            sharedModel.setOutputName(filename)
                                            val navController = findNavController()
                                            runCatching {
                                                navController.navigate(
                                                    R.id.audio_concat_media_transcode,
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
                                    }, Config.getRequiredPermissions(), true
                                )
                            }
                        }
                    }, R.string.fenvaro_filename
                )
                transcodeModel.dialog!!.show()
            }
        } else {
            // Fills the restriction message with the minimum count and the localized word for a
            // file.
            context?.let {
                Toast.makeText(
                    it,
                    it.getString(
                        R.string.photos_picker_restriction_min,
                        maxChoices,
                        it.getString(R.string.fenvaro_mime_type_file)
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Toolbar navigation is debounced, then takes the same permission-gated path as back.
     */
    private fun onNavClick(view: View) {
        if (view.isFastClick()) return
        onBackPressed()
    }

    override fun getLogTag(): String = "MediaListFragment"

    override fun onClick(view: View?) {
        // Debounces repeated taps before dispatching on the view id.
        if (view.isFastClick()) return
        when (view?.id) {
            // Both the empty-list background and the add-more button go back to the picker, with
            // ads enabled on this path.
            R.id.selected_list_empty_background,
            R.id.selected_list_media_add_more -> {
                PermissionUtils.go2WithPermission(
                    requireActivity(),
                    transcodeModel.request,
                    object : LifePermissionListener(lifecycleScope) {
                        override fun onPermissionGranted() {
                            findNavController().navigateUp()
                        }
                    }, Config.getRequiredPermissions(), isAdEnable = true
                )
            }

            R.id.selected_list_media_output_confirm -> confirmOutput()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug("MediaListFragment", " onCreate $savedInstanceState")
        setHasOptionsMenu(true)
        // Created in onCreate so that the request exists before any click or back press passes
        // transcodeModel.request on.
        transcodeModel.request = LifecycleHelper.createPermissionRequest(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Paired with the doOnPreDraw in onViewCreated, which resumes the transition once the
        // first frame is laid out.
        postponeEnterTransition()
        val binding = MediaListBinding.inflate(inflater, container, false)
        binding.also {
            it.sharedModel = sharedModel
            it.lifecycleOwner = viewLifecycleOwner
            it.clickListener = this
            it.titleText.setText(FormatTitles.getTitleRes(sharedModel.transcodeActionFlag))
            it.toolbar.isActivated = true
            it.toolbar.setNavigationOnClickListener(::onNavClick)
        }
        // Shares sharedModel with the list so moves and the progress payload refresh act on the
        // same selection.
        itemAdapter = MediaTouchAdapter(sharedModel, lifecycle)
        binding.itemList.also {
            it.adapter = itemAdapter
            it.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        // The first argument is true only for action flag 12802. Drag events are reported to
        // itemAdapter, which reorders the rows.
        ItemTouchHelper(
            ReorderCallback(sharedModel.transcodeActionFlag == 12802, true).apply {
                setOnItemTouchListener(itemAdapter)
            }
        ).attachToRecyclerView(binding.itemList)
        setupList(binding)
        // Marks the confirm button selected once the minimum is met; with a minimum of 2, sizes 0
        // and 1 give false and 2 gives true.
        sharedModel.selectedItems.observe(viewLifecycleOwner) {
            binding.confirmButton.isSelected = it.size >= sharedModel.minSelectCount
        }
        if (sharedModel.showAds) {
            adStyle = sharedModel.adType
            activity?.let {
                val galleryAd = AdsHelper.getInstance(it.application)
                if (adStyle == 2) {
                    galleryAd.loadBannerAd(binding.selectedListAdContainer.context, binding.selectedListAdContainer)
                } else {
                    galleryAd.loadNativeAd(binding.selectedListAdContainer.context, binding.selectedListAdContainer)
                }
            }
        }
        this.binding = binding
        return binding.root
    }

    /**
     * The ad is destroyed through the container still held in binding, which is why binding is
     * cleared only afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        itemAdapter = null
        if (sharedModel.showAds) {
            binding?.selectedListAdContainer?.let {
                activity?.let { act ->
                    val galleryAd = AdsHelper.getInstance(act.application)
                    if (adStyle == 2) {
                        galleryAd.destroyBannerAd(it)
                    } else {
                        galleryAd.destroyNativeAd(it)
                    }

                }
            }
        }
        binding = null
    }

    /**
     * Writes the reordered selection back before anything else. It relies on binding, which is
     * still set here because onStop precedes onDestroyView.
     */
    override fun onStop() {
        super.onStop()
        syncSelection()
        if (binding!!.mediaBottomSelect.visibility == View.VISIBLE) {
            requireActivity().window.navigationBarColor =
                requireContext().getColor(R.color.editor_base_back_ground)
        }
        // The dialog is dismissed and its reference dropped, so it is not shown again with a stale
        // context.
        transcodeModel.dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        transcodeModel.dialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.doOnPreDraw { startPostponedEnterTransition() }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Rebuilds the explore selection in the order of the shared list by looking each item up by
     * path; items missing from mediaMap are dropped. For example, a shared list A, C, B whose C
     * path is absent yields A, B.
     */
    private fun syncSelection() {
        val byPath = exploreModel.mediaMap
        val ordered = ArrayList<MediaItem>()
        for (selected in sharedModel.selectedItems.value.orEmpty()) {
            byPath[selected.path]?.let { ordered.add(it) }
        }
        exploreModel.selectedMediaList.value = ordered
    }

    /**
     * Action flag 12548 shows the speed controls, 12549 the fixed output grid, and every other
     * flag a format grid for either video or audio.
     */
    fun setupList(binding: MediaListBinding) {
        when (sharedModel.transcodeActionFlag) {
            12548 -> setupProgressView(binding)
            12549 -> setupGridView(binding)
            else -> {
                // The audio tools (0x32xx) have bit 0x200 set; the video tools get the video formats.
                val isVideoMode = sharedModel.transcodeActionFlag and 0x200 != 0x200
                // The grid uses at most four columns: six formats give four columns, three formats
                // give three.
                val visibleFormatCount = if (isVideoMode) Config.videoFormats().size else Config.audioFormats().size
                binding.mediaGrid.also {
                    it.layoutManager = GridLayoutManager(
                        it.context, Math.min(
                            visibleFormatCount, 4
                        ))
                    it.adapter = MediaGridAdapter(sharedModel, isVideoMode)
                }
            }
        }
    }

    /**
     * The seek bar runs 0 to 90 and stands for 10% to 100%. A stored progress of 0.5 sets position
     * 40, and the label shows 50%.
     */
    fun setupProgressView(binding: MediaListBinding) {
        binding.mediaGrid.visibility = View.GONE
        binding.progressContainer.visibility = View.VISIBLE
        binding.progressRecycler.layoutManager = GridLayoutManager(context, 3)
        binding.progressRecycler.adapter = ProgressOptionAdapter(sharedModel)
        binding.speedSeekBar.max = 90
        binding.speedSeekBar.progress = (sharedModel.progress.value!! * 100).toInt() - 10
        // Each new value rewrites the label and refreshes every row with payload 1, so the rows
        // can redraw in place.
        sharedModel.progress.observe(viewLifecycleOwner) { value: Float ->
            binding.speedLabel.text = FloatFormatter.format(value)
            itemAdapter?.let {
                it.notifyItemRangeChanged(0, it.itemCount, 1)
            }
        }
        binding.speedSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // While dragging, only the label changes: position 25 shows 35%. The stored value is
            // not updated until the touch ends.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.speedLabel.text = (progress + 10).toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    // Converts the position back to a fraction: position 40 becomes (10 + 40) /
                    // 100 = 0.5. This triggers the observer above.
                    sharedModel.progress.value = (10 + seekBar.progress) / 100f
                }
            }
        })
    }

    /**
     * Lays the outputs out on an 11-span grid, which replaces the format grid.
     */
    fun setupGridView(binding: MediaListBinding) {
        binding.outputGrid.also {
            it.layoutManager =
                GridLayoutManager(context, 11)
                    .apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            // the last entry takes 3 of the 11 spans, all others 2
                            override fun getSpanSize(position: Int): Int {
                                return if (position == MediaOutputAdapter.items.size - 1) {
                                    3
                                } else {
                                    2
                                }
                            }

                        }
                    }
            it.adapter = MediaOutputAdapter(sharedModel)
            it.visibility = View.VISIBLE
        }
        binding.mediaGrid.visibility = View.GONE
    }

    companion object

}
