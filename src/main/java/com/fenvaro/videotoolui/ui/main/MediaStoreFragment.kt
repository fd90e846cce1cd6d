/*
 * Shows a media library screen: a vertical list of the current group's media items, a drop-down
 * picker of groups that slides in over it, a toolbar with gift, delete and select-all actions, and
 * an optional banner ad. Most of the state lives in the activity-scoped MediaStoreViewModel, and
 * the fragment observes its LiveData (loading, deleteQueue, currentGroup, items, intentSender2) to
 * redraw the title, empty view, menu and adapters. When loading is true the screen is in a
 * multi-select state, and the toolbar offers delete and select-all over deleteQueue. Deletes and
 * renames run in viewModelScope with success and error callbacks. When the view model emits an
 * IntentSender, the fragment launches it and, on an OK result on Android Q or later, finishes the
 * pending operation in handleOnMediaRequestResult.
 */
package com.fenvaro.videotoolui.ui.main

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ext.isFastClick
import com.fenvaro.audiotool.commonlib.main.BaseFragment
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.dialog.ProgressDialog
import com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel
import util.SdkChecks
import log.LogUtil
import databinding.MediaStoreBinding
import adapter.ArtsSelectAdapter
import adapter.MediaStoreAdapter
import viewmodel.TranscodeState
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView
import permission.LifecycleHelper
import dialogs.DialogHelper
import display.DisplayUtils
import decoration.SpaceItemDecoration
import promotion.PromotionHelper
import net.fenvaro.android.xmlparser.gift.GiftConfig
import kotlinx.coroutines.launch

class MediaStoreFragment : BaseFragment(),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener,
    MediaStoreAdapter.Callback,
    ArtsSelectAdapter.Callback {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; every use goes through a
     * safe call, so code that runs after the view is gone, such as coroutine callbacks, skips its
     * UI work.
     */
    private var binding: MediaStoreBinding? = null
    private lateinit var mediaStoreAdapter: MediaStoreAdapter
    private lateinit var artsSelectAdapter: ArtsSelectAdapter
    private var giftView: GiftSwitchView? = null
    /**
     * Guards showSelectBar and hideSelectBar so a new slide animation cannot start while one is
     * running; it is set when an animation starts and cleared only in that animation's
     * onAnimationEnd.
     */
    private var animating: Boolean = false
    /**
     * Assigned in onViewCreated and launched by the intentSender2 observer registered right after,
     * so it is always set before any launch.
     */
    private lateinit var mediaSenderRequest: ActivityResultLauncher<IntentSenderRequest>
    /**
     * Shared with other fragments of the same activity; the confirm dialog is also stored here so
     * onStop can cancel it.
     */
    private val mediaViewModel: MediaStoreViewModel by activityViewModels()
    private val configViewModel: TranscodeState by activityViewModels()
    /**
     * Records which banner kind was loaded in onCreateView (2 for large, anything else for
     * standard), so that onDestroyView destroys the same kind even if the config changes in
     * between.
     */
    private var adType = 1


    override fun getLogTag(): String {
        return TAG
    }

    companion object {
        private const val TAG = "MediaStoreFragment"
    }

    /**
     * Back steps out of one state per press: first the group picker if its background is visible,
     * then multi-select mode, and only then leaves the screen.
     */
    override fun onBackPressed() {
        if (binding?.storeArtsBackground?.visibility == View.VISIBLE) {
            hideSelectBar()
        } else if (mediaViewModel.loading.value == true) {
            // Leaving multi-select drops every queued selection and redraws the title, for example
            // "Videos(3)" for a group whose name resource reads Videos and holds three items; the
            // full adapter refresh clears the per-row selection marks.
            mediaViewModel.loading.value = false
            mediaViewModel.deleteQueue.value?.clear()
            mediaViewModel.currentGroup.value?.run {
                binding?.run {
                    storeArtSpinnerTitle.text =
                        "${getString(groupId)}(${items.size})"
                    storeEmptyView.visibility =
                        if (items.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
            mediaStoreAdapter.notifyDataSetChanged()
        } else {
            // Navigation up happens only from onPermissionGranted, so if the required permissions
            // are not granted the screen stays where it is.
            PermissionUtils.go2WithPermission(
                requireActivity(),
                mediaViewModel.permissionsFlow,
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
     * Asks for confirmation and, on confirm, deletes the whole deleteQueue. The dialog handle is
     * kept in the view model so onStop can cancel it, and all three callbacks clear it so no stale
     * handle remains.
     */
    fun deleteSelectedItemList() {
        context?.let { context ->
            mediaViewModel.dialog = DialogHelper.showConfirmDialog(
                context,
                context.resources.getString(R.string.fenvaro_delete_selection) + "?",
                object : DialogHelper.ConfirmCallback {
                    override fun onConfirm() {
                        // A null deleteQueue skips the delete entirely, but the dialog reference
                        // is still cleared below.
                        mediaViewModel.deleteQueue.value?.let { items ->
                            mediaViewModel.viewModelScope.launch {
                                // The progress dialog is built from the context captured when the
                                // confirm dialog was shown. deleteListFile receives onBackPressed
                                // and a dismiss lambda as its callbacks, plus a trailing lambda
                                // that shows an error toast and dismisses.
                                val dialog = ProgressDialog(context)
                                dialog.show()
                                mediaViewModel.deleteListFile(
                                    items,
                                    ::onBackPressed,
                                    { dialog.dismiss() }
                                ) {
                                    Toast.makeText(
                                        context,
                                        R.string.fenvaro_error,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    dialog.dismiss()
                                }
                            }
                        }
                        mediaViewModel.dialog = null
                    }

                    override fun onCancel() {
                        mediaViewModel.dialog = null
                    }

                    override fun onDismiss() {
                        mediaViewModel.dialog = null
                    }
                })
        }
    }

    /**
     * Slides the group picker down from 200 pixels above its place while fading it in over 500 ms.
     * The background only fades, using the same alpha animation, and the title's end arrow
     * switches to the up icon.
     */
    fun showSelectBar() {
        if (animating)
            return

        binding?.run {
            animating = true

            val translateAnimation = TranslateAnimation(0f, 0f, -200f, 0f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(0f, 1f).apply {
                duration = 500
            }

            storeArtsRecycler.startAnimation(
                AnimationSet(true).apply {
                    addAnimation(translateAnimation)
                    addAnimation(alphaAnimation)
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            // Both views are made visible when the animation starts, so they are
                            // on screen during the slide rather than appearing after it.
                            storeArtsBackground.visibility = View.VISIBLE
                            storeArtsRecycler.visibility = View.VISIBLE
                            storeArtsBackground.startAnimation(alphaAnimation)
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            animating = false
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }
            )
        }

        // This runs even when an animation was already in progress and returned early above,
        // because the early return leaves the function before this point; it only runs when a new
        // animation was started or the binding was null.
        binding?.storeArtSpinnerTitle?.run {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                this,
                null,
                null,
                AppCompatResources.getDrawable(context, R.drawable.ic_nav_combo_up_white),
                null
            )
        }
    }

    /**
     * Reverse of showSelectBar: slides the picker up by 200 pixels while fading it out, and swaps
     * the title arrow back to the down icon.
     */
    fun hideSelectBar() {
        if (animating)
            return

        binding?.run {
            animating = true

            val translateAnimation = TranslateAnimation(0f, 0f, 0f, -200f).apply {
                duration = 500
            }

            val alphaAnimation = AlphaAnimation(1f, 0f).apply {
                duration = 500
            }

            storeArtsRecycler.startAnimation(
                AnimationSet(true).apply {
                    addAnimation(translateAnimation)
                    addAnimation(alphaAnimation)
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            storeArtsBackground.startAnimation(alphaAnimation)
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // Visibility is turned off only after the animation ends; hiding the
                            // views at the start would cut the slide and fade short. Because
                            // onBackPressed and onClick test the background's visibility, the
                            // picker still counts as open until this point.
                            storeArtsBackground.visibility = View.INVISIBLE
                            storeArtsRecycler.visibility = View.INVISIBLE
                            animating = false
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }
            )
        }

        binding?.storeArtSpinnerTitle?.run {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                this,
                null,
                null,
                AppCompatResources.getDrawable(context, R.drawable.ic_nav_combo_down),
                null
            )
        }
    }

    /**
     * Finishes a media operation after the system IntentSender returned OK. The operationType
     * value picks the branch: 1 for the queued list, 0 for a single delete, 3 for a rename.
     * requestCode is reused as the adapter position of the affected row.
     */
    fun handleOnMediaRequestResult() {
        when (mediaViewModel.operationType) {
            1 -> {
                // On Android R or later the system request itself carried out the deletion, so
                // only the local queue is dropped. On earlier versions the files are deleted here
                // with a progress dialog, and a detached fragment (null context) skips the work.
                if (SdkChecks.isAtLeastR()) {
                    mediaViewModel.removeDeleteQueue()
                    onBackPressed()
                } else mediaViewModel.deleteQueue.value?.let { items ->
                    mediaViewModel.viewModelScope.launch {
                        context?.let { context ->
                            val dialog = ProgressDialog(context)
                            dialog.show()
                            mediaViewModel.deleteListFile(
                                items,
                                ::onBackPressed,
                                { dialog.dismiss() }
                            ) {
                                Toast.makeText(context, R.string.fenvaro_error, Toast.LENGTH_SHORT)
                                    .show()
                                dialog.dismiss()
                            }
                        }
                    }
                }
            }
            0 -> {
                if (SdkChecks.isAtLeastR()) {
                    mediaViewModel.removeSelectedItem()
                    mediaViewModel.currentGroup.value?.run {
                        binding?.run {
                            storeArtSpinnerTitle.text =
                                "${getString(groupId)}(${items.size})"
                            storeEmptyView.visibility =
                                if (items.isEmpty()) View.VISIBLE else View.INVISIBLE
                        }
                    }
                    // A null requestCode skips the row removal, and the adapter is then not told
                    // about the removed item.
                    mediaViewModel.requestCode?.toInt()?.let(mediaStoreAdapter::notifyItemRemoved)
                } else mediaViewModel.selectedItem?.let { item ->
                    mediaViewModel.requestCode?.toInt()?.let { index ->
                        deleteItem(item, index)
                    }
                }
            }
            3 -> {
                mediaViewModel.selectedItem?.let { item ->
                    mediaViewModel.requestCode?.toInt()?.let { index ->
                        mediaViewModel.pendingName?.let { title ->
                            renameItem(title, item, index)
                        }
                    }
                }
            }
        }
        // Runs after every branch, including unknown operation types and branches skipped by
        // nulls, so the pending selection never carries over to the next request.
        mediaViewModel.clearSelection()
    }

    /**
     * Adapter callback: deletes one file and, on success, updates the title count and empty view
     * before removing that row, so the count and the list agree. The error lambda checks context
     * because the fragment may be detached when it runs.
     */
    override fun deleteItem(item: MediaItem, index: Int) {
        mediaViewModel.viewModelScope.launch {
            mediaViewModel.deleteItemFile(
                item,
                index,
                {
                    mediaViewModel.currentGroup.value?.run {
                        binding?.run {
                            storeArtSpinnerTitle.text =
                                "${getString(groupId)}(${items.size})"
                            storeEmptyView.visibility =
                                if (items.isEmpty()) View.VISIBLE else View.INVISIBLE
                        }
                    }
                    mediaStoreAdapter.notifyItemRemoved(index)
                }
            ) {
                context?.let { context ->
                    Toast.makeText(context, R.string.fenvaro_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Renames a file to title; on success only that row is rebound, since the list size does not
     * change.
     */
    override fun renameItem(title: String, item: MediaItem, index: Int) {
        mediaViewModel.viewModelScope.launch {
            mediaViewModel.renameItemFile(
                item,
                index,
                title,
                {
                    mediaStoreAdapter.notifyItemChanged(index)
                }
            ) {
                context?.let { context ->
                    Toast.makeText(context, R.string.fenvaro_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Closing the picker is the only work done here.
     */
    override fun onArtSelected(art: MediaStoreViewModel.ItemGroup) {
        hideSelectBar()
    }

    /**
     * Shows the gift menu item only when gift support is enabled for the activity and promotions
     * have not hidden it, and binds the giftView cover to it. It returns without change when the
     * fragment has no activity or no view.
     */
    fun updateGiftIcon() {
        binding?.run {
            val menu = toolbar.menu
            (activity ?: return)
                .run {
                    menu.findItem(R.id.action_gift).also { menuItem ->
                        if (GiftConfig.isEnabled(this) && !PromotionHelper.isGiftHidden()) {
                            menuItem.isVisible = true
                            PromotionHelper.setupGiftMenu(this, menuItem, giftView)
                        } else {
                            menuItem.isVisible = false
                        }
                    }
                }
        }
    }

    override fun onClick(v: View?) {
        // Returns early for clicks that isFastClick flags, before any view-id check.
        if (v.isFastClick())
            return

        when (v?.id) {
            R.id.store_art_spinner_title -> {
                // Tapping the title while the picker is open does nothing; only the background tap
                // or back closes it.
                if (binding?.storeArtsBackground?.visibility == View.VISIBLE)
                    return

                showSelectBar()
            }
            R.id.store_arts_background -> {
                binding?.run {
                    if (storeArtsBackground.visibility == View.VISIBLE) {
                        hideSelectBar()
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The permission request is created in onCreate and kept on the shared view model, where
        // onBackPressed passes it to go2WithPermission.
        mediaViewModel.permissionsFlow = LifecycleHelper.createPermissionRequest(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LogUtil.debug(TAG, " onCreateView ")
        // Paired with startPostponedEnterTransition in onViewCreated, which runs once the view is
        // about to draw.
        postponeEnterTransition()

        // Built in a local val and assigned to the field only at the end, so the observers below
        // refer to this instance through the apply receiver.
        val binding = MediaStoreBinding.inflate(inflater, container, false).apply {
            viewModel = mediaViewModel
            lifecycleOwner = viewLifecycleOwner
            clickListener = this@MediaStoreFragment
            toolbar.run {
                isActivated = true
                setNavigationOnClickListener {
                    if (it.isFastClick())
                        return@setNavigationOnClickListener
                    onBackPressed()
                }
                setOnMenuItemClickListener(this@MediaStoreFragment)
            }
            // Despite its name, loading switches the screen between browse mode (group title,
            // gift) and multi-select mode (selection count title, delete and select-all items).
            mediaViewModel.loading.observe(viewLifecycleOwner) { loading ->
                storeArtSpinnerTitle.visibility = if (!loading) View.VISIBLE else View.GONE
                storeArtSelectTitle.visibility = if (loading) View.VISIBLE else View.GONE
                storeArtSelectTitle.isSelected = loading
                toolbar.menu.run {
                    findItem(R.id.action_gift).isVisible = !loading
                    // Called after setting the gift item's visibility, so the gift config decides
                    // its final visibility.
                    updateGiftIcon()
                    findItem(R.id.store_delete).isVisible = loading
                    findItem(R.id.store_select_all).isVisible = loading
                }
            }
            // The quantity passed to getQuantityString is fixed at 0, while deleteQueue.size fills
            // the format argument.
            mediaViewModel.deleteQueue.observe(viewLifecycleOwner) { deleteQueue ->
                storeArtSelectTitle.text = resources.getQuantityString(
                    R.plurals.fenvaro_selected_count,
                    0,
                    deleteQueue.size
                )

                // The select-all icon shows "on" when at least as many items are queued as the
                // group holds: 5 of 5 gives on, 4 of 5 gives off. With no current group the size
                // counts as 0, so the icon shows on.
                toolbar.menu.findItem(R.id.store_select_all).icon =
                    if (deleteQueue.size >= (mediaViewModel.currentGroup.value?.items?.size
                            ?: 0)
                    ) {
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_portfolio_all_on)
                    } else {
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_portfolio_all_off)
                    }
            }
            mediaStoreAdapter = MediaStoreAdapter(
                mediaViewModel,
                configViewModel,
                lifecycle,
                this@MediaStoreFragment
            )
            mediaRecycler.adapter = mediaStoreAdapter
            mediaRecycler.layoutManager = LinearLayoutManager(context).apply {
                orientation = RecyclerView.VERTICAL
            }
            // Adds spacing of 4 dp converted to pixels through the shared item decoration; the
            // group picker below uses 7 dp.
            mediaRecycler.addItemDecoration(
                SpaceItemDecoration(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 4f)
                )
            )

            artsSelectAdapter = ArtsSelectAdapter(mediaViewModel, this@MediaStoreFragment)
            storeArtsRecycler.adapter = artsSelectAdapter
            storeArtsRecycler.layoutManager = LinearLayoutManager(context).apply {
                orientation = RecyclerView.VERTICAL
            }
            storeArtsRecycler.addItemDecoration(
                SpaceItemDecoration(
                    0,
                    DisplayUtils.dpToPx(
                        requireContext(),
                        7f
                    )
                )
            )

            // Each group change redraws both lists, because the picker's rows may reflect the
            // current group as well as the list itself.
            mediaViewModel.currentGroup.observe(viewLifecycleOwner) { group ->
                storeArtSpinnerTitle.text = "${getString(group.groupId)}(${group.items.size})"
                mediaStoreAdapter.notifyDataSetChanged()
                artsSelectAdapter.notifyDataSetChanged()
                storeEmptyView.visibility =
                    if (group.items.isEmpty()) View.VISIBLE else View.INVISIBLE
            }
            mediaViewModel.items.observe(viewLifecycleOwner) {
                artsSelectAdapter.notifyDataSetChanged()
            }
            // The gift layout is inflated without a parent only to get its cover view, which
            // updateGiftIcon hands to setupGiftMenu and onDestroyView releases.
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_toolbar_gift_item, null)
            giftView = view.findViewById(R.id.iv_gift_cover)

            // Ads load only when the shared config enables them; the banner kind depends on
            // adType, and the ads helper is built from the application rather than the activity.
            if (configViewModel.showAds) {
                adType = configViewModel.adType
                activity?.let {
                    val ads = AdsHelper.getInstance(it.application)
                    if (adType == 2) {
                        ads.loadLargeBannerAd(
                            storeAdContainer.context,
                            storeAdContainer
                        )
                    } else {
                        ads.loadBannerAd(
                            storeAdContainer.context,
                            storeAdContainer
                        )
                    }
                }
            }
        }
        this.binding = binding
        return binding.root
    }

    /**
     * Tears down what onCreateView built. The ad container is read through the binding before the
     * binding is cleared, because clearing it first would leave the banner undestroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        giftView?.release()
        giftView = null
        if (configViewModel.showAds) {
            binding?.storeAdContainer?.let { bindAdContainer ->
                activity?.let {
                    val ads = AdsHelper.getInstance(it.application)
                    if (adType == 2) ads.destroyLargeBannerAd(bindAdContainer)
                    else ads.destroyBannerAd(bindAdContainer)
                }
            }
        }
        binding = null
    }

    /**
     * Returns true only for delete and select-all, and false for other items so they can be
     * handled elsewhere.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.store_delete -> {
                // The delete only proceeds when the queue exists and is not empty; otherwise a
                // toast is shown instead.
                if (mediaViewModel.deleteQueue.value?.size?.takeIf { it > 0 } != null) {
                    deleteSelectedItemList()
                } else {
                    Toast.makeText(requireContext(), R.string.qr_bar_code_j1, Toast.LENGTH_SHORT)
                        .show()
                }
                return true
            }
            R.id.store_select_all -> {
                mediaViewModel.currentGroup.value?.items?.let { items ->
                    mediaViewModel.deleteQueue.value?.let { itemsSelected ->
                        if (items.size != itemsSelected.size) {
                            itemsSelected.clear()
                            mediaViewModel.deleteQueue.setValue(
                                mutableListOf<MediaItem>().apply {
                                    addAll(items)
                                }
                            )
                            mediaStoreAdapter.notifyItemRangeChanged(0, mediaViewModel.currentGroup.value?.items?.size
                                ?: 0, "1")
                        } else {
                            itemsSelected.clear()
                            mediaViewModel.deleteQueue.setValue(mutableListOf())
                            mediaStoreAdapter.notifyItemRangeChanged(0, mediaViewModel.currentGroup.value?.items?.size
                                ?: 0, "1")
                        }
                    }
                }
                return true
            }
        }

        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }

        // The result is acted on only when it is RESULT_OK and the device runs Android Q or later;
        // any other result leaves the pending selection in the view model.
        mediaSenderRequest =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                if (result?.resultCode == Activity.RESULT_OK && SdkChecks.isAtLeastQ()) {
                    handleOnMediaRequestResult()
                }
            }

        // A null sender from the view model is ignored, and each non-null value launches a new
        // system request.
        mediaViewModel.intentSender2.observe(viewLifecycleOwner) { sender ->
            sender?.let {
                mediaSenderRequest.launch(IntentSenderRequest.Builder(it).build())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Ad removal is checked on each resume, so a purchase made elsewhere hides the banner when
        // the user returns.
        if (PromotionHelper.isAdsRemoved(requireContext())) {
            binding?.storeAdContainer?.visibility = View.GONE
        }
        updateGiftIcon()
    }

    override fun onStop() {
        super.onStop()
        // A confirm dialog still showing is cancelled when the fragment stops, and the reference
        // is cleared in every case.
        mediaViewModel.dialog?.run {
            if (isShowing)
                cancel()
        }
        mediaViewModel.dialog = null
    }
}
