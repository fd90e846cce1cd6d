/*
 * Runs the transcode screen. Once the view exists it starts a job in MediaTranscodeViewModel, and
 * that view model's per-item callbacks refresh rows of a TranscodeAdapter list. The
 * activity-scoped TranscodeState holds the items, results, failed items and action flag that this
 * screen shares with other screens, and its LiveData feed a "saving n/m" label. The
 * fragment-scoped view model holds the job, the confirm dialog and the permission flow. That flow
 * is created in onCreate, the listener is added in onViewCreated and removed in onDestroyView.
 * Every exit path, whether finished, failed or cancelled, navigates from inside the
 * onPermissionGranted callback of PermissionUtils.go2WithPermission.
 */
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
import decoration.SpaceItemDecoration
import dialogs.DialogHelper
import display.DisplayUtils
import formats.FormatTitles
import log.LogUtil
import databinding.MediaTranscodeBinding
import adapters.TranscodeAdapter
import permission.LifecycleHelper
import viewmodel.TranscodeState

/**
 * Also serves as the view model's TranscodeListener, so progress, error and finish events arrive
 * here and are turned into adapter notifications and navigation.
 */
class MediaTranscodeFragment : BaseFragment(), MediaTranscodeViewModel.TranscodeListener {
    /**
     * Scoped to the activity, so it carries the chosen items and action flag in from earlier
     * screens and keeps results for the saved-media screen after this one.
     */
    private val sharedViewModel: TranscodeState by activityViewModels()
    private val transcodeViewModel: MediaTranscodeViewModel by viewModels()
    private var adapter: TranscodeAdapter? = null
    private var binding: MediaTranscodeBinding? = null
    /**
     * Records which ad kind was loaded, 2 for native and anything else for banner, so
     * onDestroyView destroys the same kind.
     */
    private var adType = 1
    override fun getLogTag(): String = "MediaTranscodeFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Set in onCreate so the flow already exists when onViewCreated starts the job and when
        // any later callback passes it to go2WithPermission.
        transcodeViewModel.permissionsFlow = LifecycleHelper.createPermissionRequest(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Held until the first pre-draw in onViewCreated; without that matching start call the
        // enter transition would stay postponed.
        postponeEnterTransition()
        val viewBinding = MediaTranscodeBinding.inflate(inflater, container, false)
        viewBinding.setViewModel(sharedViewModel)
        viewBinding.setLifecycleOwner(viewLifecycleOwner)
        viewBinding.titleText.setText(FormatTitles.getTitleRes(sharedViewModel.transcodeActionFlag))
        viewBinding.toolbar.isActivated = true
        viewBinding.toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
        // Formats 12550, 12802 and 12803 produce a single output file
        viewBinding.progressText.text =
            getString(
                R.string.saving
            ) + " " + sharedViewModel.results.value?.size + "/" + (if (sharedViewModel.transcodeActionFlag == 12550 ||
                sharedViewModel.transcodeActionFlag == 12802 ||
                sharedViewModel.transcodeActionFlag == 12803
            ) 1 else
                (sharedViewModel.totalCount.value ?: 0) - (sharedViewModel.failedItems.value?.size
                    ?: 0))
        // Example: with 3 results, totalCount 5 and 1 failed item, the label reads the saving text
        // followed by 3/4. For the three single-output flags the total is always 1.
        sharedViewModel.results.observe(viewLifecycleOwner) {
            viewBinding.progressText.text =
                getString(
                    R.string.saving
                ) + " " + it.size + "/" + (if (sharedViewModel.transcodeActionFlag == 12550 ||
                    sharedViewModel.transcodeActionFlag == 12802 ||
                    sharedViewModel.transcodeActionFlag == 12803
                ) 1 else
                    (sharedViewModel.totalCount.value ?: 0) - (sharedViewModel.failedItems.value?.size
                        ?: 0))
        }
        // Each failure lowers the target count, because the total shown is totalCount minus the
        // failed list's new size.
        sharedViewModel.failedItems.observe(viewLifecycleOwner) {
            viewBinding.progressText.text =
                getString(
                    R.string.saving
                ) + " " + sharedViewModel.results.value?.size + "/" + (if (sharedViewModel.transcodeActionFlag == 12550 ||
                    sharedViewModel.transcodeActionFlag == 12802 ||
                    sharedViewModel.transcodeActionFlag == 12803
                ) 1 else
                    (sharedViewModel.totalCount.value ?: 0) - it.size)
        }
        // Flags 12803 and 12802 show one synthetic row instead of one row per input. For 12803 its
        // duration is the longest input's, so inputs of 30 and 45 give 45. maxOf throws if items
        // is empty.
        adapter = if (sharedViewModel.transcodeActionFlag == 12803) {
            val duration =
                sharedViewModel.items.maxOf { it.duration }
            // The synthetic item is stored on transcodeViewModel and handed to the adapter as the
            // same instance.
            transcodeViewModel.mediaItem =
                MediaItem(
                    "",
                    "",
                    Uri.EMPTY,
                    duration,
                    0L, 0L, 1
                )
            
            // The title is outputName() when that is non-null, otherwise the first input's title,
            // otherwise an empty string.
            transcodeViewModel.mediaItem!!.title =
                sharedViewModel.outputName() ?: (sharedViewModel.items
                    .getOrNull(0)
                    ?.title ?: "")
            TranscodeAdapter(
                sharedViewModel,
                transcodeViewModel,
                lifecycle,
                listOf(
                    transcodeViewModel.mediaItem!!
                )
            )
        } else if (sharedViewModel.transcodeActionFlag == 12802) {
            // For 12802 the duration is the sum of the inputs, so 30 and 45 give 75. An empty list
            // gives 0.
            val duration =
                sharedViewModel.items.sumOf { it.duration }
            transcodeViewModel.mediaItem =
                MediaItem(
                    "",
                    "",
                    Uri.EMPTY,
                    duration,
                    0L, 0L, 1
                )
            transcodeViewModel.mediaItem!!.title =
                sharedViewModel.outputName() ?: (sharedViewModel.items
                    .getOrNull(0)
                    ?.title ?: "")
            TranscodeAdapter(
                sharedViewModel,
                transcodeViewModel,
                lifecycle,
                listOf(
                    transcodeViewModel.mediaItem!!
                )
            )
        } else {
            // All other flags build the adapter without an explicit list.
            TranscodeAdapter(sharedViewModel, transcodeViewModel, lifecycle)
        }
        viewBinding.recyclerView.apply {
            adapter = this@MediaTranscodeFragment.adapter
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(
                SpaceItemDecoration(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 4f)
                )
            )
        }
        // The ad kind is copied from TranscodeState at load time so a later change there cannot
        // make teardown destroy the wrong kind.
        if (sharedViewModel.showAds) {
            adType = sharedViewModel.adType
            activity?.apply {
                val adsHelper = AdsHelper.getInstance(application)
                if (adType == 2) {
                    adsHelper.loadNativeAd(this, viewBinding.transcodeAdContainer)
                } else {
                    adsHelper.loadBannerAd(this, viewBinding.transcodeAdContainer)
                }
            }
        }
        // The binding is kept only after the whole view is built, so onDestroyView only ever sees
        // a complete binding.
        binding = viewBinding
        return viewBinding.root
    }

    override fun onDestroyView() {
        // The listener is removed first so that no late progress callback notifies an adapter
        // whose view is being torn down.
        transcodeViewModel.removeListener(this)
        super.onDestroyView()
        // Destroys the ad in the container using the same branch that loaded it, native for 2 and
        // banner otherwise.
        if (sharedViewModel.showAds) {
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
        // Both are cleared so the fragment keeps no view references while it sits without a view.
        binding = null
        adapter = null
    }

    override fun onPause() {
        super.onPause()
        // The screen stays on only while the fragment is resumed; onResume sets it back to true.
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
        // Taps within the isFastClick window are ignored, so repeated taps cannot stack several
        // confirm dialogs.
        if (v.isFastClick()) return
        showExitConfirmation()
    }

    override fun onStop() {
        super.onStop()
        // A dialog still showing is dismissed when the fragment stops, and the reference is
        // dropped so nothing is dismissed twice.
        transcodeViewModel.dialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        transcodeViewModel.dialog = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Starts the transition paired with the postpone in onCreateView once the view is laid out
        // and about to draw.
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered before the job starts so that the first callbacks already
        // reach this fragment.
        transcodeViewModel.addListener(this)
        transcodeViewModel.transcodeMedia(sharedViewModel.transcodeActionFlag, sharedViewModel)
    }

    override fun showExitConfirmation() {
        // The dialog is kept on the view model so onStop can dismiss it. Every close path
        // (confirm, cancel, dismiss) clears that reference.
        transcodeViewModel.dialog = DialogHelper.showConfirmDialog(requireContext(),
            getString(R.string.fenvaro_exit_before_save_title), object :
                DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The job is cancelled before the permission step, so no more item callbacks
                    // arrive while the fragment navigates away.
                    transcodeViewModel.cancelTranscode()
                    activity?.apply {
                        PermissionUtils.go2WithPermission(
                            this,
                            transcodeViewModel.permissionsFlow,
                            object : LifePermissionListener(
                                this@MediaTranscodeFragment.lifecycleScope
                            ) {
                                override fun onPermissionGranted() {
                                    // Order: results are cleared, the fragment navigates up, then
                                    // the input items and failed items are cleared and the adapter
                                    // refreshed, leaving TranscodeState empty for the next run.
                                    sharedViewModel.clear(sharedViewModel.results)
                                    findNavController().navigateUp()
                                    transcodeViewModel.dialog = null
                                    sharedViewModel.items.clear()
                                    sharedViewModel.clear(sharedViewModel.failedItems)
                                    adapter?.notifyDataSetChanged()
                                }
                            },
                            Config.getRequiredPermissions(),
                            isAdEnable = false
                        )
                    }
                }

                override fun onCancel() {
                    transcodeViewModel.dialog = null
                }

                override fun onDismiss() {
                    transcodeViewModel.dialog = null
                }

            })
    }

    /**
     * Hands the URI back to the calling activity with RESULT_OK and finishes it. Nothing happens
     * if the fragment is detached.
     */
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
        // Payload 0 asks for a partial rebind of the progress part of one row; the adapter decides
        // what each payload means.
        adapter?.notifyItemChanged(index, 0)
    }

    override fun onItemFinished(
        index: Int,
        mediaItem: MediaItem
    ) {
        // Payload 1 marks the row as finished without a full rebind.
        adapter?.notifyItemChanged(index, 1)
    }

    override fun isCancelled(): Boolean = false
    override fun onItemError(index: Int, mediaItem: MediaItem) {
        // A new list is assigned instead of mutating the old one, so the failedItems observer
        // fires and the label total shrinks.
        sharedViewModel.failedItems.value = sharedViewModel.failedItems.value.orEmpty() + mediaItem
    }

    override fun onItemTranscoded(
        index: Int,
        originItem: MediaItem,
        savedItem: MediaItem
    ) {
        // Adds one to the saved count. If the count has never been set it stays null, because plus
        // is only called on a non-null value.
        adapter?.notifyItemChanged(index, 1)
        sharedViewModel.savedCount
            .value = sharedViewModel.savedCount.value?.plus(1)
    }

    /**
     * Shows a short toast, passing 1 as the format argument of the working_wait string.
     */
    fun onItemBusy(index: Int, mediaItem: MediaItem) {
        Toast.makeText(
            context,
            getString(R.string.working_wait, 1),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onTranscodeFinished() {
        // With no results at all, the user sees a failure toast and is sent back. The early return
        // skips finishTranscode and the clearing of the synthetic item below.
        if (sharedViewModel.results.value.isNullOrEmpty()) {
            Toast.makeText(
                context,
                R.string.fenvaro_save_video_failed_dlg_title,
                Toast.LENGTH_SHORT
            ).show()
            PermissionUtils.go2WithPermission(requireActivity(),
                transcodeViewModel.permissionsFlow,
                object : LifePermissionListener(
                    lifecycleScope
                ) {
                    override fun onPermissionGranted() {
                        findNavController().navigateUp()
                    }
                }, Config.getRequiredPermissions(), isAdEnable = true)
            return
        }
        // Runs before navigation, and the results list is still read afterwards by the 12801
        // branch.
        sharedViewModel.finishTranscode()
        // Drops the synthetic single-output row so the next run on this view model starts without
        // it.
        transcodeViewModel.mediaItem = null
        activity?.let {
            PermissionUtils.go2WithPermission(it,
                transcodeViewModel.permissionsFlow, object :
                    LifePermissionListener(
                        lifecycleScope
                    ) {
                    override fun onPermissionGranted() {
                        // The destination depends on the action flag. A flag matching no branch
                        // navigates nowhere and only logs.
                        when (sharedViewModel.transcodeActionFlag) {
                            12545,
                            12546,
                            12551,
                            12552,
                            12553 -> {
                                findNavController().navigate(R.id.video_clip_media_saved)
                            }

                            12801 -> {
                                // When specialTranscodeActionFlag is 1, the activity returns the
                                // first result's URI to its caller instead of opening a saved
                                // screen.
                                if (sharedViewModel.specialTranscodeActionFlag == 1) {
                                    finishWithResult(sharedViewModel.results.value!![0].uri)
                                } else {
                                    val navController = findNavController()
                                    // runCatching swallows navigation exceptions, for example when
                                    // the destination cannot be reached from the current node, so
                                    // the app does not crash.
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
                                    // One group of flags picks between the video saved screen and
                                    // the list saved screen according to isVideoOutput().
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
                }, Config.getRequiredPermissions(), isAdEnable = true)
        }
    }
}
