/*
 * Shows the result screen after a save: the output path, a list of results drawn from the
 * activity-scoped TranscodeState, and an optional banner ad. Leaving the screen always goes
 * through a permission check first. The back arrow clears part of the shared results and pops to
 * the edit screen chosen by the task's action flag. The home item runs exitOrNavigateBack through
 * PermissionGrantListener, which clears more shared state and then finishes or navigates back. The
 * ad loaded in onCreateView is destroyed in onDestroyView before the binding is released.
 */
package com.fenvaro.videotoolui.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.view.doOnPreDraw
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ext.isFastClick
import utils.clear

import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R

import databinding.FragmentMediaSavedBinding

import adapter.MediaSavedAdapter

import decoration.SpaceItemDecoration

import delegate.provideAppDelegate

import display.DisplayUtils

import permission.LifecycleHelper
import permission.PermissionRequest

import viewmodel.TranscodeState

class MediaSavedFragment : BaseFragment() {
    override fun getLogTag(): String {
        return "MediaSavedFragment"
    }
    /**
     * Scoped to the activity, so clearing its lists here also resets them for every other fragment
     * of that activity.
     */
    private val viewModel: TranscodeState by activityViewModels()
    /**
     * Created in onCreate. Both click paths need it, and they exist only once the view has been
     * built.
     */
    private lateinit var permissionsFlow: PermissionRequest

    /**
     * Set at the end of onCreateView and nulled in onDestroyView, so the fragment does not hold
     * the view after it is gone.
     */
    private var binding: FragmentMediaSavedBinding? = null
    private var adapter: MediaSavedAdapter? = null
    /**
     * Copied from the view model only when ads show. onDestroyView reads it to call the destroy
     * method that matches the banner kind that was loaded.
     */
    private var adType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Paired with doOnPreDraw in onViewCreated, so the enter transition starts only when the
        // laid-out view is about to draw.
        postponeEnterTransition()

        val binding = FragmentMediaSavedBinding.inflate(inflater, container, false)
        binding.setViewModel(viewModel)
        // Lets LiveData used in the layout update the bindings and stop with the view's lifecycle.
        binding.setLifecycleOwner(viewLifecycleOwner)
        binding.savedTitle.setText(R.string.fenvaro_results_page_save_complete)
        binding.savedToolbar.setActivated(true)
        binding.savedToolbar.setNavigationOnClickListener { view -> onNavigationClicked(view) }
        binding.savedToolbar.setOnMenuItemClickListener { item -> onMenuItemClicked(item) }
        binding.savedPath.setText(viewModel.outputPath())

        val adapter = MediaSavedAdapter(viewModel, lifecycle)
        this.adapter = adapter
        binding.savedList.adapter = adapter
        binding.savedList.layoutManager =
            LinearLayoutManager(binding.savedList.context, RecyclerView.VERTICAL, false)
        binding.savedList.addItemDecoration(
            SpaceItemDecoration(
                0,
                DisplayUtils.dpToPx(requireContext(), 4f)
            )
        )

        // activity?.run below skips loading when the fragment is not attached.
        if (viewModel.showAds) {
            adType = viewModel.adType
            activity?.run {
                val adsHelper = AdsHelper.getInstance(application)
                // Ad type 2 uses the large banner, any other the regular one
                if (adType == 2) {
                    adsHelper.loadLargeBannerAd(binding.savedAdContainer.context, binding.savedAdContainer)
                } else {
                    adsHelper.loadBannerAd(binding.savedAdContainer.context, binding.savedAdContainer)
                }
            }
        }

        this.binding = binding
        return binding.root
    }

    private fun onNavigationClicked(view: View) {
        if (view.isFastClick()) return
        navigateToEditor()
    }

    /**
     * Always returns true, so every item counts as handled, but only the home item acts.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_home) {
            PermissionUtils.go2WithPermission(requireActivity(), permissionsFlow,
                PermissionGrantListener(this, lifecycleScope), Config.getRequiredPermissions(), true)
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ad is destroyed through the binding before the binding is set to null below.
        // Reversing the order would leave nothing to destroy.
        if (viewModel.showAds) {
            binding?.savedAdContainer?.let { layout ->
                activity?.run {
                    val adsHelper = AdsHelper.getInstance(application)
                    if (adType == 2) {
                        adsHelper.destroyLargeBannerAd(layout)
                    } else {
                        adsHelper.destroyBannerAd(layout)
                    }
                }
            }
        }
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.doOnPreDraw { startPostponedEnterTransition() }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Does nothing at all, not even clear state, when no app delegate or back delegate is
     * available. Otherwise it empties the selection, the results, the items, the selected items
     * and the failed items before leaving. An external launch finishes the activity, first
     * starting home if asked. An in-app launch navigates back through the nav controller.
     */
    fun exitOrNavigateBack() {
        provideAppDelegate()?.backDelegate()?.run {
            viewModel.selectedItem.value = null
            viewModel.clear(viewModel.results)
            viewModel.items.clear()
            viewModel.clear(viewModel.selectedItems)
            viewModel.clear(viewModel.failedItems)
            if (viewModel.isExternalLaunch) {
                if (viewModel.needStartHomeActivity) {
                    launchHome(context)
                }
                activity?.finish()
            } else {
                navigateBack(findNavController())
            }
        }
    }

    /**
     * The user arrives here from the back arrow. Once the permissions are granted, it clears the
     * items, results and failed items but leaves the selection as it is, then pops back to the
     * destination that matches the action flag.
     */
    override fun navigateToEditor() {
        PermissionUtils.go2WithPermission(requireActivity(), permissionsFlow,
            object : LifePermissionListener(lifecycleScope) {
                override fun onPermissionGranted() {
                    viewModel.items.clear()
                    viewModel.clear(viewModel.results)
                    viewModel.clear(viewModel.failedItems)
                    // Pop back to the screen the task type was started from
                    when (viewModel.transcodeActionFlag) {
                        // This group picks its target from specialTranscodeActionFlag and, when
                        // that flag is 0, from isExternalLaunch.
                        12544, 12548, 12549, 12800, 12804 -> {
                            if (viewModel.specialTranscodeActionFlag == 0) {
                                // runCatching discards any exception and the Boolean result is
                                // ignored, so nothing more happens when the target is not on the
                                // back stack. Passing false keeps the target itself on the stack.
                                findNavController().runCatching {
                                    popBackStack(if (viewModel
                                            .isExternalLaunch
                                    ) R.id.video_clip_video_edit
                                    else R.id.media_audio_video_edit,
                                        false)
                                }
                            } else {
                                findNavController().runCatching {
                                    popBackStack(R.id.media_2_list_media_list,
                                        false)
                                }
                            }

                        }
                        12545, 12546, 12552, 12553 -> {
                            findNavController().runCatching {
                                popBackStack(R.id.video_clip_video_edit,
                                    false)
                            }
                        }
                        12551 -> {
                            findNavController().runCatching {
                                popBackStack(R.id.video_clip_video_gif_edit, false)
                            }
                        }
                        // For example, flag 12801 returns to audio_clip_audio_edit and keeps that
                        // screen shown.
                        12801 -> {
                            findNavController().runCatching {
                                popBackStack(R.id.audio_clip_audio_edit,
                                    false)
                            }
                        }
                        12802, 12803 -> {
                            findNavController().runCatching {
                                popBackStack(R.id.audio_concat_media_list,
                                    false)
                            }
                        }
                        else -> exitOrNavigateBack()
                    }
                }
            }, Config.getRequiredPermissions(), false)


    }
}
