/*
 * Shows a media browser in which the user picks a folder ("art"), searches and selects one or
 * several items, then moves on to an edit or list screen chosen by the transcode action flag. Two
 * activity-scoped view models carry the state: the explore model holds the current art, all media
 * and the selected list, and the transcode state holds the action flag, the minimum selection
 * count and the selected items handed to later screens. onCreateView first restores the explore
 * selection from the transcode state, then wires the four adapters and the observers that drive
 * the title, the empty view and the selection bar. Navigation always runs through the permission
 * helper, and pushSelectionToRepository copies the explore selection back into the transcode state
 * before leaving. The folder panel and the selected panel slide in and out under one shared
 * isAnimating flag, so only one panel animation runs at a time.
 */
package com.fenvaro.videotoolui.ui.main

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.doOnPreDraw
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.ArtsSelectAdapter
import adapter.ExploreSelectedAdapter
import adapter.MediaExploreAdapter
import adapter.MediaExploreSearchAdapter

import ext.isFastClick

import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R

import config.ConfigRegistry

import databinding.FragmentMediaExploreBinding

import decoration.SpaceItemDecoration

import dialogs.DialogHelper

import display.DisplayUtils

import kotlinx.coroutines.launch

import java.io.File

import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView

import network.NetworkStateUtils
import com.fenvaro.network_state.enums.NetworkState

import permission.LifecycleHelper
import permission.PermissionRequest

import promotion.PromotionHelper

import search.KeywordFormatter

import viewmodel.TranscodeState

/**
 * The fragment is passed as the callback to each adapter it creates, so list events such as item
 * clicks, removals, art picks and search picks all arrive in the overrides below.
 */
class MediaExploreFragment : BaseFragment(), View.OnClickListener,
    MediaExploreAdapter.Callback,
    ExploreSelectedAdapter.Callback,
    ArtsSelectAdapter.Callback,
    MediaExploreSearchAdapter.Callback {

    companion object {
    }

    /**
     * Scoped to the activity, so the current art and the selected list outlive this fragment's
     * view and are shared with other fragments of the same activity.
     */
    private val exploreViewModelInstance: MediaExploreViewModel by activityViewModels()

    /**
     * Also activity-scoped, and read by the destination screens: transcodeActionFlag picks where
     * confirm and click navigate, minSelectCount gates confirm, and selectedItems and items
     * receive the chosen media.
     */
    private val sharedViewModelInstance: TranscodeState by activityViewModels()


    /**
     * Non-null only from the end of onCreateView until onDestroyView, so the binding?. accesses do
     * nothing before setup or after the view is gone.
     */
    private var binding: FragmentMediaExploreBinding? = null

    /**
     * Created in onCreateView. onResume and the callbacks touch it, so these must not run before
     * the view exists.
     */
    private lateinit var mediaExploreAdapter: MediaExploreAdapter

    private lateinit var mediaExploreSearchAdapter: MediaExploreSearchAdapter

    private lateinit var artsSelectAdapter: ArtsSelectAdapter

    private lateinit var exploreSelectedAdapter: ExploreSelectedAdapter

    /**
     * Inflated from a separate toolbar layout and never added to this fragment's view; it is
     * handed to PromotionHelper.setupGiftMenu and released in onDestroyView.
     */
    private var giftSwitchView: GiftSwitchView? = null

    /**
     * Created in onCreate. Every navigation path goes through it, and while it is null those paths
     * silently do nothing.
     */
    private var permissionHelper: PermissionRequest? = null

    /**
     * Holds the open confirm dialog so onStop can dismiss it; each dialog outcome sets it back to
     * null.
     */
    private var dialog: Dialog? = null

    /**
     * One guard shared by all four panel animations: set true before an animation starts and false
     * only in its onAnimationEnd, so a show or hide request made meanwhile is dropped, not queued.
     */
    private var isAnimating: Boolean = false

    /**
     * Copied from the transcode state when ads load and read again in onDestroyView, so the banner
     * that is destroyed is the same kind that was loaded; 2 means the large banner, any other
     * value the normal one.
     */
    private var adType: Int = 1

    /**
     * Read once when the fragment is constructed; it falls back to true when no provider or UI
     * config exists, and toggleSearchHint uses it to choose the animated hint over the plain text.
     */
    private val useNewToolbar: Boolean =
        ConfigRegistry.getProvider()?.getUiConfig()?.isAnimatedHintEnabled() ?: true

    /**
     * Slides the folder list down from 200 px above its place while fading it in over 500 ms. The
     * list and backdrop become visible only in onAnimationStart, so they do not flash in before
     * the motion begins.
     */
    private fun showArtPanel() {
        if (isAnimating) return
        binding?.apply {
            isAnimating = true
            // TranslateAnimation with float deltas works in absolute pixels, so the -200 offset
            // does not scale with screen density.
            val translateAnimation = TranslateAnimation(0f, 0f, -200f, 0f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 500
            }

            val uiFilterDir = artsList
            // Passing true makes both child animations share the set's interpolator, so the slide
            // and the fade stay in step.
            val animationSet = AnimationSet(true).apply {
                addAnimation(translateAnimation)
                addAnimation(alphaAnimation)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        dirDropBackground.visibility = View.VISIBLE
                        artsList.visibility = View.VISIBLE
                        // The same alpha animation instance also runs on the backdrop, so the dim
                        // background fades in together with the list.
                        dirDropBackground.startAnimation(alphaAnimation)
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        isAnimating = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }
            uiFilterDir.startAnimation(animationSet)
            // The arrow switches to "up" at once, without waiting for the animation to end.
            artSpinnerTitle.run {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    this, null, null, AppCompatResources.getDrawable(
                        context, R.drawable.ic_nav_combo_up_white
                    ), null
                )
            }
        }
    }

    /**
     * Mirror of showArtPanel: the list slides up 200 px while fading out.
     */
    private fun hideArtPanel() {
        if (isAnimating) return
        binding?.apply {
            isAnimating = true
            val translateAnimation = TranslateAnimation(0f, 0f, 0f, -200f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 500
            }

            val uiFilterDir = artsList
            val animationSet = AnimationSet(true).apply {
                addAnimation(translateAnimation)
                addAnimation(alphaAnimation)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        dirDropBackground.startAnimation(alphaAnimation)
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The views are hidden only when the animation ends, so they stay on
                        // screen while fading; INVISIBLE keeps their layout space.
                        dirDropBackground.visibility = View.INVISIBLE
                        artsList.visibility = View.INVISIBLE
                        isAnimating = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
            }
            uiFilterDir.startAnimation(animationSet)
            artSpinnerTitle.run {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    this, null, null, AppCompatResources.getDrawable(
                        context, R.drawable.ic_nav_combo_down
                    ), null
                )
            }
        }
    }

    /**
     * Returns early when the fragment is detached and has no context; the search field's window
     * token identifies the window whose keyboard is closed.
     */
    private fun hideSoftKeyboard() {
        val context = this.context ?: return
        binding?.apply {
            searchEditText?.apply {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    windowToken, 0
                )
            }
        }
    }

    /**
     * Proceeds only when the selection reaches minSelectCount; for example with a minimum of 2 and
     * one selected item, only the toast appears. Otherwise the target screen comes from the action
     * flag and is reached after the permission flow.
     */
    private fun confirmSelection() {
        val minCount = sharedViewModelInstance.minSelectCount
        // Assumes selectedMediaList holds a value; loadSelectedItems assigns one each time the
        // view is created.
        val currentSelectedCount = exploreViewModelInstance.selectedMediaList.value!!.size
        if (currentSelectedCount >= minCount) {
            // Computed before the permission call so the listener captures one fixed destination.
            // For flag 12544 with one item, editIndex becomes 0 and isExternalLaunch picks the
            // edit screen; with three items, editIndex becomes -1 and the list screen opens.
            val navDestinationId = when (sharedViewModelInstance.transcodeActionFlag) {
                12544,
                12548,
                12549,
                12804 -> {
                    if (exploreViewModelInstance.selectedMediaList.value!!.size == 1) {
                        sharedViewModelInstance.editIndex = 0
                        if (sharedViewModelInstance.isExternalLaunch) {
                            R.id.video_clip_video_edit
                        } else {
                            R.id.media_audio_video_edit
                        }
                    } else {
                        sharedViewModelInstance.editIndex = -1
                        R.id.media_2_list_media_list
                    }
                }

                // These two flags go to the concat list no matter how many items are selected.
                12802,
                12803 -> {
                    R.id.audio_concat_media_list
                }

                else -> {
                    R.id.media_2_list_media_list
                }
            }
            permissionHelper?.let { helper ->
                PermissionUtils.go2WithPermission(
                    requireActivity(),
                    helper,
                    object : LifePermissionListener(lifecycleScope) {
                        // The selection is copied into the transcode state before the base class
                        // handles the update.
                        override fun onPermissionsUpdated() {
                            pushSelectionToRepository()
                            super.onPermissionsUpdated()
                        }

                        override fun onPermissionGranted() {
                            // runCatching swallows any exception from navigate, for instance when
                            // the current destination cannot reach the id, so a repeated tap does
                            // not crash.
                            findNavController().runCatching {
                                navigate(
                                    navDestinationId, null, NavOptions.Builder()
                                        .setEnterAnim(R.anim.abc_grow_fade_in_from_bottom)
                                        .setExitAnim(R.anim.abc_fade_out)
                                        .setPopEnterAnim(R.anim.abc_fade_in)
                                        .setPopExitAnim(R.anim.abc_shrink_fade_out_from_bottom).build()
                                )
                            }
                        }

                    }, Config.getRequiredPermissions(), true
                )
            }

        } else {
            // Shows the minimum count together with the file-type label; nothing appears if the
            // fragment is already detached.
            context?.let { ctx ->
                Toast.makeText(
                    ctx, ctx.getString(
                        R.string.photos_picker_restriction_min, minCount,
                        ctx.getString(R.string.fenvaro_mime_type_file)
                    ), Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    /**
     * Clearing the text fires the search watcher with an empty keyword before the item is handled
     * like a normal list click.
     */
    override fun onSearchItemSelected(item: MediaItem) {
        binding?.apply {
            searchEditText.setText("")
            searchEditText.clearFocus()
        }
        onItemClicked(item)
    }

    override fun getLogTag(): String {
        return "MediaExploreFragment"
    }

    /**
     * Closes at most one overlay per press, checked in this order: folder panel, selected panel,
     * search. While a hide is still animating the backdrop is still VISIBLE, so that press returns
     * without further effect.
     */
    override fun onBackPressed() {
        binding?.apply {
            if (dirDropBackground.visibility == View.VISIBLE) {
                hideArtPanel()
                return
            }
            if (selectedDropBackground.visibility == View.VISIBLE) {
                hideSelectedPanel()
                return
            }
            if (searchLayout.visibility == View.VISIBLE) {
                setSearchMode(false)
                return
            }
        }
        // Leaving the screen also passes through the permission helper; unlike the other calls,
        // this one pushes no selection.
        permissionHelper?.let { helper ->
            PermissionUtils.go2WithPermission(
                requireActivity(),
                helper,
                object : LifePermissionListener(lifecycleScope) {
                    override fun onPermissionGranted() {
                        // popBackStack returns false when there is nothing left to pop, and in
                        // that case the whole activity closes.
                        val hasBackStackEntry = findNavController().popBackStack()
                        if (!hasBackStackEntry) {
                            requireActivity().finish()
                        }
                    }

                },
                Config.getRequiredPermissions(), false
            )
        }
    }


    /**
     * Asks for confirmation and then clears the whole selection; on cancel or dismiss only the
     * dialog field is reset.
     */
    fun showClearCacheDialog() {
        val context = requireContext()

        dialog = DialogHelper.showConfirmDialog(context,
            getString(R.string.dialog_clear_cache_title),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // A snapshot is taken before the list is replaced so the previously selected
                    // rows can still be refreshed afterwards.
                    val selectedMediaItem = exploreViewModelInstance.selectedMediaList.value?.toList()
                    exploreViewModelInstance.selectedMediaList.value = mutableListOf()
                    selectedMediaItem?.forEach {
                        // Only rows of the current art get a partial rebind with the
                        // "selected_change" payload; items from other arts are refreshed only in
                        // the search list.
                        val indexOfMediaItem =
                            exploreViewModelInstance.currentArt.value?.mediaList?.indexOf(it) ?: -1
                        if (indexOfMediaItem != -1) {
                            mediaExploreAdapter.notifyItemChanged(
                                indexOfMediaItem, "selected_change"
                            )
                        }
                        mediaExploreSearchAdapter.refreshItem(it)
                    }
                    dialog = null
                }

                override fun onCancel() {
                    dialog = null
                }

                override fun onDismiss() {
                    dialog = null
                }
            })
        // Assumes showConfirmDialog returns a dialog; the field is read right after assignment.
        dialog!!.show()
    }

    /**
     * Slides the selected panel 200 px down while fading it out. It is public because the
     * selection observer also calls it when the list becomes empty.
     */
    fun hideSelectedPanel() {
        if (isAnimating) return
        binding?.apply {
            isAnimating = true
            val translateAnimation = TranslateAnimation(0f, 0f, 0f, 200f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 500
            }

            val uiFilterDir = exploreSelectedPanel
            val animationSet = AnimationSet(true).apply {
                addAnimation(translateAnimation)
                addAnimation(alphaAnimation)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        selectedDropBackground.startAnimation(alphaAnimation)
                    }

                    // As with the folder panel, the views are hidden only after the fade
                    // completes.
                    override fun onAnimationEnd(animation: Animation?) {
                        selectedDropBackground.visibility = View.INVISIBLE
                        exploreSelectedPanel.visibility = View.INVISIBLE
                        isAnimating = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
            }
            uiFilterDir.startAnimation(animationSet)
        }
    }

    /**
     * Raises the selected panel from 200 px below its place while fading it and its backdrop in.
     */
    fun showSelectedPanel() {
        if (isAnimating) return
        binding?.apply {
            isAnimating = true
            val translateAnimation = TranslateAnimation(0f, 0f, 200f, 0f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(0f, 1.0f).apply {
                duration = 500
            }

            val uiFilterDir = exploreSelectedPanel
            val animationSet = AnimationSet(true).apply {
                addAnimation(translateAnimation)
                addAnimation(alphaAnimation)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        selectedDropBackground.visibility = View.VISIBLE
                        exploreSelectedPanel.visibility = View.VISIBLE
                        selectedDropBackground.startAnimation(alphaAnimation)
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        isAnimating = false
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
            }
            uiFilterDir.startAnimation(animationSet)
        }
    }

    /**
     * The art argument is not used here; the lists refresh only through the currentArt observer
     * set up in onCreateView.
     */
    override fun onArtSelected(art: MediaExploreViewModel.Art) {
        hideArtPanel()
    }

    override fun onItemClicked(item: MediaItem) {
        // Direct navigation only happens outside multi-select mode
        if (exploreViewModelInstance.isMultiSelect.value != false) return
        permissionHelper?.let { helper ->
            PermissionUtils.go2WithPermission(
                requireActivity(),
                helper,
                object : LifePermissionListener(lifecycleScope) {
                    override fun onPermissionsUpdated() {
                        pushSelectionToRepository()
                        super.onPermissionsUpdated()
                    }

                    override fun onPermissionGranted() {
                        // Flags 12545, 12552 and 12553 open the video editor, 12801 the audio
                        // editor and 12551 the GIF editor; any other flag gives null and no
                        // navigation, although the selection push in onPermissionsUpdated has
                        // still run.
                        val navDestinationId: Int? = when (sharedViewModelInstance.transcodeActionFlag) {
                            12545,
                            12552,
                            12553,
                            -> R.id.video_clip_video_edit

                            12801 -> R.id.audio_clip_audio_edit

                            12551 -> R.id.video_clip_video_gif_edit
                            else -> null
                        }
                        navDestinationId?.let { id ->
                            binding?.apply {
                                searchEditText?.text?.clear()
                                searchEditText?.clearFocus()
                            }
                            hideSoftKeyboard()

                            findNavController().runCatching {
                                navigate(
                                    id, null, NavOptions.Builder()
                                        .setEnterAnim(R.anim.abc_grow_fade_in_from_bottom)
                                        .setExitAnim(R.anim.abc_fade_out)
                                        .setPopEnterAnim(R.anim.abc_fade_in)
                                        .setPopExitAnim(R.anim.abc_shrink_fade_out_from_bottom).build()
                                )
                            }
                        }
                    }
                }, Config.getRequiredPermissions(), true
            )
        }

    }

    /**
     * Assigns a fresh copy rather than mutating the list, so the LiveData emits a new value and
     * the selection bar observer runs; remove drops only the first equal element, and an absent
     * item leaves the copy unchanged.
     */
    override fun onItemRemoved(item: MediaItem) {
        exploreViewModelInstance.selectedMediaList.value =
            (exploreViewModelInstance.selectedMediaList.value?.toMutableList())?.apply {
                remove(item)
            }
        // Only a row in the current art gets a partial rebind; the search list is refreshed
        // separately below.
        exploreViewModelInstance.currentArt.value?.mediaList?.let { mediaItemList ->
            val indexOf = mediaItemList.indexOf(item)
            if (indexOf != -1) {
                mediaExploreAdapter.notifyItemChanged(
                    indexOf, "selected_change"
                )
            }
        }
        mediaExploreSearchAdapter.refreshItem(item)
    }


    /**
     * Unlike onItemRemoved, this refreshes only the current art's row and leaves the search list
     * alone.
     */
    override fun onItemUpdated(item: MediaItem) {
        exploreViewModelInstance.currentArt.value?.let { currentArt ->
            val currentArtIndexOf = currentArt.mediaList.indexOf(item)
            if (currentArtIndexOf != -1) {
                mediaExploreAdapter.notifyItemChanged(
                    currentArtIndexOf, "selected_change"
                )
            }
        }

    }

    /**
     * Rebuilds the explore selection from the transcode state's selectedItems by looking up each
     * key in mediaMap. Order follows selectedItems, and keys missing from mediaMap are dropped; a
     * null or empty source gives an empty list.
     */
    fun loadSelectedItems() {
        val restoredSelectedList =
            mutableListOf<MediaItem>()
        val copyMediaMap =
            exploreViewModelInstance.mediaMap
        sharedViewModelInstance.selectedItems.value
            ?.forEach { result ->
                val restoredSelectedItem =
                    copyMediaMap[result.key]
                restoredSelectedItem?.let {
                    restoredSelectedList.add(
                        it
                    )
                }
            }
        exploreViewModelInstance.selectedMediaList.value = restoredSelectedList
    }

    /**
     * Reverse of loadSelectedItems: for each explore-selected item it reuses the transcode state's
     * entry with the same key, otherwise it deep-copies the explore item and also appends that
     * copy to items. Example: transcode has A' and B', explore has [B, C], so the result is [copy
     * of B', copy of C], items gains C's copy, and A' leaves the selection.
     */
    fun pushSelectionToRepository() {
        val selectedMediaItemList = mutableListOf<MediaItem>()
        val selectedMediaMap = mutableMapOf<Any?, MediaItem>()
        sharedViewModelInstance.selectedItems.value?.forEach {
            selectedMediaMap[it.key] = it
        }
        exploreViewModelInstance.selectedMediaList.value?.forEach { mediaExploreItem ->
            val matchItem = selectedMediaMap[mediaExploreItem.key]
            if (matchItem == null) {
                val copiedItem = mediaExploreItem.deepCopy()
                sharedViewModelInstance.items.add(
                    copiedItem
                )
                selectedMediaItemList.add(copiedItem)
            } else {
                // A fresh deepCopy of the existing transcode entry is used, not the explore item,
                // so that entry's own data is kept.
                selectedMediaItemList.add(matchItem.deepCopy())
            }
        }
        sharedViewModelInstance.selectedItems.value = selectedMediaItemList
    }

    override fun onClick(v: View?) {
        // Returns without acting whenever isFastClick reports true for this view.
        if (v.isFastClick()) return
        when (v?.id) {
            R.id.art_spinner_title -> {
                // Ignored when the list is already showing, so a second tap does not restart the
                // show animation.
                if (binding?.artsList?.visibility == View.VISIBLE) return
                showArtPanel()
            }

            R.id.explore_selected_bar -> {
                if (binding?.exploreSelectedPanel?.visibility == View.VISIBLE) return
                showSelectedPanel()
            }

            R.id.dir_drop_background -> {
                if (binding?.artsList?.visibility == View.VISIBLE) hideArtPanel()
            }

            R.id.explore_sel_close,
            R.id.selected_drop_background,
            R.id.explore_sel_down_title,
            -> {
                if (binding?.exploreSelectedPanel?.visibility == View.VISIBLE) hideSelectedPanel()
            }

            // Clearing the text fires the watcher and a new empty search before confirmation.
            R.id.explore_selected_confirm -> {
                binding?.searchEditText?.text?.clear()
                confirmSelection()
            }

            R.id.explore_sel_clean -> showClearCacheDialog()

            R.id.search_back_btn -> setSearchMode(false)

            R.id.search_text_clear -> {
                binding?.searchEditText?.apply {
                    setText("")
                    clearFocus()
                }
            }
        }
    }


    /**
     * The permission request is built here, before any view exists, because every navigation path
     * relies on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        permissionHelper = LifecycleHelper.createPermissionRequest(this)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // Runs before the selected adapter's first submitList below, so that list starts with the
        // restored items. The postponed enter transition is resumed in onViewCreated once the view
        // is about to draw.
        loadSelectedItems()
        postponeEnterTransition()

        val bind = FragmentMediaExploreBinding.inflate(inflater, container, false)
        // Data binding needs a lifecycle owner to observe the view model's LiveData in the layout.
        bind.setLifecycleOwner(viewLifecycleOwner)
        bind.setClickListener(this)
        bind.setViewModel(exploreViewModelInstance)

        bind.toolbar.apply {
            isActivated = true
            setNavigationOnClickListener {
                if (it.isFastClick()) return@setNavigationOnClickListener
                onBackPressed()
            }
        }

        mediaExploreSearchAdapter = MediaExploreSearchAdapter(
            exploreViewModelInstance, this
        )
        bind.searchResultList.apply {
            adapter = mediaExploreSearchAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(
                SpaceItemDecoration(
                    0, DisplayUtils.dpToPx(
                        requireContext(), 4.0F
                    )
                )
            )
            // Any scroll state change while search is open drops focus and hides the keyboard so
            // the results can be seen.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (bind.searchLayout.visibility == View.VISIBLE) {
                        bind.searchEditText.clearFocus()
                        hideSoftKeyboard()
                    }
                }
            })
        }


        bind.toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_search -> {
                    setSearchMode(true)
                    true
                }
                else -> {
                    false
                }
            }
        }

        mediaExploreAdapter =
            MediaExploreAdapter(
                exploreViewModelInstance,
                lifecycle,
                this
            )
        bind.mediaList.apply {
            adapter = mediaExploreAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(
                SpaceItemDecoration(
                    0, DisplayUtils.dpToPx(
                        requireContext(), 4.0F
                    )
                )
            )
        }

        exploreSelectedAdapter =
            ExploreSelectedAdapter(
                this
            )
        bind.selectedList.apply {
            adapter = exploreSelectedAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(
                SpaceItemDecoration(
                    0, DisplayUtils.dpToPx(
                        requireContext(), 4.0F
                    )
                )
            )
        }
        // Initial fill of the selected list; in multi-select mode the observer below resubmits on
        // every change.
        exploreSelectedAdapter.submitList(
            exploreViewModelInstance.selectedMediaList.value
        )

        artsSelectAdapter =
            ArtsSelectAdapter(
                exploreViewModelInstance, this
            )
        bind.artsList.apply {
            adapter = artsSelectAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(
                SpaceItemDecoration(
                    0, DisplayUtils.dpToPx(
                        requireContext(), 7.0F
                    )
                )
            )
        }
        // Title is the last path segment plus the item count; for a path ending in "Movies" with
        // 12 items it reads "Movies(12)". The empty view shows only when that list is empty.
        exploreViewModelInstance.currentArt.observe(viewLifecycleOwner) { currentMediaExploreArt ->
            bind.artSpinnerTitle.text = StringBuilder().apply {
                append(currentMediaExploreArt.path.substringAfterLast(File.separatorChar))
                append("(")
                append(currentMediaExploreArt.mediaList.size)
                append(")")
            }
            mediaExploreAdapter.notifyDataSetChanged()
            artsSelectAdapter.notifyDataSetChanged()
            bind.mediaEmptyView.visibility =
                if (currentMediaExploreArt.mediaList.isEmpty()) View.VISIBLE else View.INVISIBLE
        }


        // Decided once per view: the selection observer is registered only if multi-select is
        // already true, otherwise the confirm button, count and panel are removed from layout.
        if (exploreViewModelInstance.isMultiSelect.value == true) {
            exploreViewModelInstance.selectedMediaList.observe(viewLifecycleOwner) { mediaItemList ->
                exploreSelectedAdapter.submitList(
                    mediaItemList
                )
                // With a minimum of 2 and one item, the count text is not selected but the
                // indicator and confirm button are on, so confirm can be pressed and
                // confirmSelection then shows the toast.
                bind.selectedCountText.isSelected = mediaItemList.size >= sharedViewModelInstance.minSelectCount
                bind.selectedIndicator.isSelected = mediaItemList.isNotEmpty()
                bind.exploreSelectedConfirm.isEnabled = bind.selectedIndicator.isSelected
                bind.selectedBadge.visibility = if (bind.selectedIndicator.isSelected) View.VISIBLE else View.INVISIBLE

                // The panel closes by itself when the last item is removed.
                if (mediaItemList.isEmpty()) {
                    binding?.exploreSelectedPanel?.let { panel ->
                        if (panel.visibility == View.VISIBLE) hideSelectedPanel()
                    }
                }
            }

        } else {
            bind.exploreSelectedConfirm.visibility = View.GONE
            bind.selectedCountText.visibility = View.GONE
            bind.exploreSelectedPanel.visibility = View.GONE
        }


        giftSwitchView =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_toolbar_gift_item, null)
                .findViewById(R.id.iv_gift_cover)
        // Banner kind follows adType: 2 loads the large banner, anything else the normal one.
        if (sharedViewModelInstance.showAds) {
            adType = sharedViewModelInstance.adType
            activity?.let {
                AdsHelper.getInstance(it.application).apply {
                    if (adType == 2) {
                        loadLargeBannerAd(bind.exploreAdContainer.context, bind.exploreAdContainer)
                    } else {
                        loadBannerAd(bind.exploreAdContainer.context, bind.exploreAdContainer)
                    }
                }
            }
        }


        // Each text change starts its own coroutine in the view model's scope; the keyword is
        // formatted, searched, and the adapter gets both keyword and results in a post on the
        // result list.
        bind.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.apply {
                    bind.searchTextClear.visibility = if (isNotEmpty()) View.VISIBLE else View.INVISIBLE
                    exploreViewModelInstance.viewModelScope.launch {
                        val transformedKeywords = KeywordFormatter.format(this@apply)
                        val matchedResults =
                            exploreViewModelInstance.search(
                                transformedKeywords
                            )
                        bind.searchResultList.post {
                            mediaExploreSearchAdapter.setKeyword(
                                transformedKeywords
                            )
                            mediaExploreSearchAdapter.setResults(
                                matchedResults
                            )
                        }
                        // Called with the same results, so the empty hint shows exactly when the
                        // search found nothing.
                        toggleSearchHint(matchedResults.isEmpty())
                    }
                }
            }
        })
        // Assigned last, so binding?. paths stay no-ops while setup is still running.
        binding = bind
        return bind.root
    }


    /**
     * Releases the gift view, destroys the banner matching adType, empties the ad container and
     * drops the binding so late callbacks touch no dead views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        giftSwitchView?.release()
        giftSwitchView = null
        if (sharedViewModelInstance.showAds) {
            binding?.apply {
                val container = exploreAdContainer
                if (container != null) {
                    activity?.let { act ->
                        AdsHelper.getInstance(act.application).apply {
                            if (adType == 2) destroyLargeBannerAd(container) else destroyBannerAd(container)
                        }
                    }
                }
            }
        }
        binding?.exploreAdContainer?.removeAllViews()
        binding = null
    }

    /**
     * Both lists are fully rebound on every resume, which picks up selection changes made while
     * this screen was hidden; the ad container is hidden once ads are removed.
     */
    override fun onResume() {
        super.onResume()
        mediaExploreAdapter.notifyDataSetChanged()
        mediaExploreSearchAdapter.notifyDataSetChanged()

        if (PromotionHelper.isAdsRemoved(requireContext())) {
            binding?.exploreAdContainer?.apply {
                visibility = View.GONE
            }
        }

        updateGiftMenu()
    }

    /**
     * Closes any open confirm dialog when the screen stops, so it is not left showing.
     */
    override fun onStop() {
        super.onStop()
        dialog?.apply {
            if (isShowing) dismiss()
        }
        dialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Resumes the transition postponed in onCreateView once the view is laid out and about to
        // draw its first frame.
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    fun showKeyboard() {
        binding?.searchEditText?.apply {
            activity?.let {
                (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(
                    this, InputMethodManager.SHOW_IMPLICIT
                )
            }
        }

    }

    /**
     * useNewToolbar picks the animated hint, paused while hidden, or the plain text hint.
     */
    fun toggleSearchHint(show: Boolean) {
        binding?.apply {
            if (useNewToolbar) {
                if (show) {
                    searchEmptyAnimation.visibility = View.VISIBLE
                    searchEmptyAnimation.playAnimation()
                } else {
                    searchEmptyAnimation.visibility = View.INVISIBLE
                    searchEmptyAnimation.pauseAnimation()
                }
            } else {
                if (show) {
                    searchEmptyText.visibility = View.VISIBLE
                } else {
                    searchEmptyText.visibility = View.INVISIBLE
                }
            }
        }
    }


    /**
     * Entering search lists all media with an empty keyword and focuses the field. Leaving clears
     * the text, which fires the watcher once more, then hides the hint, keyboard and layout.
     */
    fun setSearchMode(isSearch: Boolean) {
        binding?.apply {
            if (isSearch) {
                searchLayout.visibility = View.VISIBLE
                mediaExploreSearchAdapter.setKeyword("")
                mediaExploreSearchAdapter.setResults(
                    exploreViewModelInstance.allMediaList
                )
                searchEditText.requestFocus()
                showKeyboard()
            } else {
                searchEditText.text?.clear()
                searchEditText.clearFocus()
                toggleSearchHint(false)
                hideSoftKeyboard()
                searchLayout.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * 更新礼物菜单显示
     */
    private fun updateGiftMenu() {
        // The gift item is hidden when there is no network or the gift is turned off; otherwise it
        // is shown and set up with giftSwitchView.
        binding?.toolbar?.menu?.apply {
            activity?.let { activity ->
                val menuItem: MenuItem = findItem(R.id.action_gift)
                if (NetworkStateUtils.getNetworkState(
                        activity
                    ) == NetworkState.NONE || PromotionHelper.isGiftHidden()
                ) {
                    menuItem.isVisible = false
                } else {
                    menuItem.isVisible = true
                    PromotionHelper.setupGiftMenu(
                        activity, menuItem, giftSwitchView
                    )
                }
            }
        }
    }

}
