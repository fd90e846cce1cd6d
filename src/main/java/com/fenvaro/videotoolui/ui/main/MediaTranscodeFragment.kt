package com.fenvaro.videotoolui.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import ext.isFastClick
import utils.clear
import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.viewmodels.MediaTranscodeViewModel
import decoration.RecyclerSpacingItemDecoration
import dialogs.DialogHelper
import display.DisplayUtils
import formats.FormatTitles
import log.LogUtil
import databinding.MediaTranscodeBinding
import adapters.TranscodeAdapter
import permission.LifecycleHelper
import viewmodel.TranscodeState

class MediaTranscodeFragment : BaseFragment(), MediaTranscodeViewModel.TranscodeListener {
    private val sharedViewModel: TranscodeState by activityViewModels()
    private val transcodeViewModel: MediaTranscodeViewModel by viewModels()
    private var adapter: TranscodeAdapter? = null
    private var binding: MediaTranscodeBinding? = null
    private var adType = 1
    override fun getLogTag(): String = "MediaTranscodeFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        transcodeViewModel.setPermissionsFlow(LifecycleHelper.createPermissionRequest(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Delays the enter transition until the first frame is about to draw, and onViewCreated
        // releases it with doOnPreDraw, so the animation never runs on an empty list.
        postponeEnterTransition()
        val viewBinding = MediaTranscodeBinding.inflate(inflater, container, false)
        viewBinding.setViewModel(sharedViewModel)
        viewBinding.setLifecycleOwner(viewLifecycleOwner)
        viewBinding.titleText.setText(FormatTitles.getTitleRes(sharedViewModel.getFormat()))
        viewBinding.toolbar.isActivated = true
        viewBinding.toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
        // Formats 12550, 12802 and 12803 produce a single output file
        viewBinding.progressText.text =
            getString(
                R.string.saving
            ) + " " + sharedViewModel.getSavedItems().value?.size + "/" + (if (sharedViewModel.getFormat() == 12550 ||
                sharedViewModel.getFormat() == 12802 ||
                sharedViewModel.getFormat() == 12803
            ) 1 else
                (sharedViewModel.getTotalCount().value ?: 0) - (sharedViewModel.getFailedItems().value?.size
                    ?: 0))
        // The denominator leaves out failed items, so the count shows saved items against what can
        // still succeed. Example: 10 total with 2 failed gives "saved/8".
        sharedViewModel.getSavedItems().observe(viewLifecycleOwner) {
            viewBinding.progressText.text =
                getString(
                    R.string.saving
                ) + " " + it.size + "/" + (if (sharedViewModel.getFormat() == 12550 ||
                    sharedViewModel.getFormat() == 12802 ||
                    sharedViewModel.getFormat() == 12803
                ) 1 else
                    (sharedViewModel.getTotalCount().value ?: 0) - (sharedViewModel.getFailedItems().value?.size
                        ?: 0))
        }
        // This repeats the saved-count text so that a change in failures updates the denominator.
        // A null saved list shows up as "null" in the text.
        sharedViewModel.getFailedItems().observe(viewLifecycleOwner) {
            viewBinding.progressText.text =
                getString(
                    R.string.saving
                ) + " " + sharedViewModel.getSavedItems().value?.size + "/" + (if (sharedViewModel.getFormat() == 12550 ||
                    sharedViewModel.getFormat() == 12802 ||
                    sharedViewModel.getFormat() == 12803
                ) 1 else
                    (sharedViewModel.getTotalCount().value ?: 0) - it.size)
        }
        // Formats 12803 and 12802 collapse all inputs into one synthetic MediaItem, so the list
        // shows a single row. 12803 takes the longest input duration and 12802 the sum. Example:
        // inputs of 3000 and 5000 ms give 5000 for 12803 and 8000 for 12802.
        adapter = if (sharedViewModel.getFormat() == 12803) {
            // maxOf throws on an empty collection, so this branch expects at least one media item
            // in the shared state.
            val duration =
                sharedViewModel.getMediaItems().maxOf { it.getDuration() }
            transcodeViewModel.setMediaItem(
                MediaItem(
                    "",
                    "",
                    Uri.EMPTY,
                    duration,
                    0L, 0L, 1
                )
            )
            // The output title is used first, then the first input's title, then an empty string
            // when there are no inputs.
            transcodeViewModel.getMediaItem()!!.setTitle(
                sharedViewModel.getOutputTitle() ?: (sharedViewModel.getMediaItems()
                    .getOrNull(0)
                    ?.getTitle() ?: "")
            )
            TranscodeAdapter(
                sharedViewModel,
                transcodeViewModel,
                lifecycle,
                listOf(
                    transcodeViewModel.getMediaItem()!!
                )
            )
        } else if (sharedViewModel.getFormat() == 12802) {
            // sumOf returns 0 for an empty list, unlike maxOf above.
            val duration =
                sharedViewModel.getMediaItems().sumOf { it.getDuration() }
            transcodeViewModel.setMediaItem(
                MediaItem(
                    "",
                    "",
                    Uri.EMPTY,
                    duration,
                    0L, 0L, 1
                )
            )
            transcodeViewModel.getMediaItem()!!.setTitle(
                sharedViewModel.getOutputTitle() ?: (sharedViewModel.getMediaItems()
                    .getOrNull(0)
                    ?.getTitle() ?: "")
            )
            TranscodeAdapter(
                sharedViewModel,
                transcodeViewModel,
                lifecycle,
                listOf(
                    transcodeViewModel.getMediaItem()!!
                )
            )
        } else {
            TranscodeAdapter(sharedViewModel, transcodeViewModel, lifecycle)
        }
        viewBinding.recyclerView.apply {
            adapter = this@MediaTranscodeFragment.adapter
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(
                RecyclerSpacingItemDecoration(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 4f)
                )
            )
        }
        // The ad type is cached here so that onDestroyView destroys the same kind of ad it loaded.
        // 2 means native and any other value means banner.
        if (sharedViewModel.shouldShowAds()) {
            adType = sharedViewModel.getAdType()
            activity?.apply {
                val adsHelper = AdsHelper.getInstance(application)
                if (adType == 2) {
                    adsHelper.loadNativeAd(this, viewBinding.transcodeAdContainer)
                } else {
                    adsHelper.loadBannerAd(this, viewBinding.transcodeAdContainer)
                }
            }
        }
        binding = viewBinding
        return viewBinding.root
    }

    override fun onDestroyView() {
        // The listener is removed before the view is torn down, so progress callbacks stop
        // touching the adapter or binding once they are cleared.
        transcodeViewModel.removeListener(this)
        super.onDestroyView()
        if (sharedViewModel.shouldShowAds()) {
            binding?.apply {
                transcodeAdContainer?.let {
                    activity?.apply {
                        val adsHelper =
                            AdsHelper.getInstance(application)
                        if (adType == 2) {
                            adsHelper.destroyNativeAd(it)
                        } else {
                            adsHelper.destroyBannerAd(it)
                        }
                    }
                }
            }
        }
        // The binding and adapter are dropped so the fragment does not hold the destroyed view
        // hierarchy. Callbacks use adapter?. and become no-ops after this.
        binding = null
        adapter = null
    }

    /**
     * The screen stays on only while the fragment is resumed, which keeps a long transcode from
     * being interrupted by the display sleeping.
     */
    override fun onPause() {
        super.onPause()
        view?.let {
            it.keepScreenOn = false
        }
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            it.keepScreenOn = true
        }
    }


    private fun onNavigationClick(v: View) {
        if (v.isFastClick()) return
        showExitConfirmation()
    }

    /**
     * Any open dialog is dismissed when the fragment stops, and the view model's reference to it
     * is cleared, so no dialog holds onto a stopped context.
     */
    override fun onStop() {
        super.onStop()
        transcodeViewModel.getDialog()?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        transcodeViewModel.setDialog(null)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered before transcoding starts, so no early callback is missed.
        transcodeViewModel.addListener(this)
        // The view model outlives view recreation, so this call runs again each time the view is
        // created.
        transcodeViewModel.transcodeMedia(sharedViewModel.getFormat(), sharedViewModel)
    }

    override fun showExitConfirmation() {
        transcodeViewModel.setDialog(DialogHelper.showConfirmDialog(requireContext(),
            getString(R.string.fenvaro_exit_before_save_title), object :
                DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The transcode is cancelled before the permission check, so work stops even
                    // if permission is never granted.
                    transcodeViewModel.cancelTranscode()
                    activity?.apply {
                        PermissionUtils.checkPermissions(
                            this,
                            transcodeViewModel.getPermissionsFlow(),
                            object : LifePermissionListener(
                                this@MediaTranscodeFragment.lifecycleScope
                            ) {
                                override fun onPermissionGranted() {
                                    // The shared state is cleared only after navigation, so that
                                    // the next screen starts from empty lists.
                                    // notifyDataSetChanged then refreshes any adapter that is
                                    // still attached.
                                    sharedViewModel.clear(sharedViewModel.getSavedItems())
                                    findNavController().T()
                                    transcodeViewModel.setDialog(null)
                                    sharedViewModel.getMediaItems().clear()
                                    sharedViewModel.clear(sharedViewModel.getFailedItems())
                                    adapter?.notifyDataSetChanged()
                                }
                            },
                            Config.getRequiredPermissions(),
                            startIntent = false
                        )
                    }
                }

                override fun onCancel() {
                    transcodeViewModel.setDialog(null)
                }

                override fun onDismiss() {
                    transcodeViewModel.setDialog(null)
                }

            }))
    }

    private fun finishWithResult(uri: Uri?) {
        activity?.let {
            it.setResult(Activity.RESULT_OK, Intent().apply {
                data = uri
            })
            it.finish()
        }
    }

    override fun onItemProgress(
        index: Int,
        mediaItem: MediaItem,
        progress: Float
    ) {
        adapter?.n(index, 0)
    }

    override fun onItemStatusChanged(
        index: Int,
        mediaItem: MediaItem
    ) {
        adapter?.n(index, 1)
    }

    override fun isSelectionMode(): Boolean = false
    override fun onItemSelected(index: Int, mediaItem: MediaItem) {}

    override fun onItemSaved(
        index: Int,
        originItem: MediaItem,
        savedItem: MediaItem
    ) {
        adapter?.n(index, 1)
        // If the saved count is null, plus(1) gives null, and the count stays null.
        sharedViewModel.getSavedCount()
            .o(sharedViewModel.getSavedCount().value?.plus(1))
    }

    /**
     * The argument 1 fills the placeholder in the "working, please wait" string.
     */
    override fun onItemBusy(index: Int, mediaItem: MediaItem) {
        Toast.makeText(
            context,
            getString(R.string.working_wait, 1),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onTranscodeFinished() {
        // When nothing was saved, a failure toast is shown and the screen navigates back instead
        // of going to a result screen.
        if (sharedViewModel.getSavedItems().value.isNullOrEmpty()) {
            Toast.makeText(
                context,
                R.string.fenvaro_save_video_failed_dlg_title,
                Toast.LENGTH_SHORT
            ).show()
            PermissionUtils.checkPermissions(requireActivity(),
                transcodeViewModel.getPermissionsFlow(),
                object : LifePermissionListener(
                    lifecycleScope
                ) {
                    override fun onPermissionGranted() {
                        findNavController().T()
                    }
                }, Config.getRequiredPermissions(), startIntent = true)
            return
        }
        // The shared transcode is finished and the synthetic merged item is released before
        // navigating.
        sharedViewModel.finishTranscode()
        transcodeViewModel.setMediaItem(null)
        activity?.let {
            PermissionUtils.checkPermissions(it,
                transcodeViewModel.getPermissionsFlow(), object :
                    LifePermissionListener(
                        lifecycleScope
                    ) {
                    override fun onPermissionGranted() {
                        // Each format family routes to its own saved-results destination. Formats
                        // not listed here only log.
                        when (sharedViewModel.getFormat()) {
                            12545,
                            12551,
                            12552,
                            12553 -> {
                                findNavController().navigate(R.id.video_clip_media_saved)
                            }

                            12801 -> {
                                // Launch mode 1 returns the first saved item's Uri to the caller
                                // instead of navigating. That item is present because the empty
                                // case returned earlier.
                                if (sharedViewModel.getLaunchMode() == 1) {
                                    finishWithResult(sharedViewModel.getSavedItems().value!![0].getUri())
                                } else {
                                    val navController = findNavController()
                                    // runCatching swallows navigation failures, for example when
                                    // the current destination has no such action.
                                    runCatching {
                                        navController.navigate(R.id.audio_clip_media_saved)
                                    }
                                }
                            }

                            12802,
                            12803 -> {
                                val navController = findNavController()
                                runCatching {
                                    navController.navigate(R.id.audio_concat_media_saved)
                                }
                            }

                            12544,
                            12548,
                            12549,
                            12800,
                            12804 -> {
                                val navController = findNavController()
                                runCatching {
                                    // Formats in this group choose a destination by output type,
                                    // video or other media.
                                    navController.navigate(
                                        if (sharedViewModel.isVideoOutput()) R.id.video_clip_media_saved
                                        else R.id.media_2_list_media_saved
                                    )
                                }
                            }
                        }
                        LogUtil.debug(
                            getLogTag(),
                            "transcodeMedia finish"
                        )
                    }
                }, Config.getRequiredPermissions(), startIntent = true)
        }
    }
}
