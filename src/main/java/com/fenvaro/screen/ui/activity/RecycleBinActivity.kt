/*
 * Shows the media held in the recycle bin as a four-column grid, with a full-width header row for
 * images and one for videos, and lets the user enter a selection mode to restore, delete or empty
 * the bin. initData asks the view model to load and builds the adapter, and the observed mediaList
 * then feeds onListLoaded, which fills that adapter. Selection state sits in the view model and in
 * SelectedMediaManager, and row refreshes pass "check_change" or "select_change" payloads. Every
 * delete path ends in deleteUris, which either launches a system delete request whose result comes
 * back through onDeleteResult or deletes each URI directly and reloads. initData must run before
 * initListeners, since the listeners and observers use the lateinit adapter.
 */
package com.fenvaro.screen.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.GridLayoutManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util2.AndroidUtils
import app.util2.AndroidUtils.startIntentSenderFirst
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bumptech.glide.Glide
import com.fenvaro.screen.library.mode.MediaItem as BaseMedia
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BindingBaseActivity as BaseActivity
import com.fenvaro.screen.ui.view.SpacingItemDecoration as GridSpacingItemDecoration
import com.fenvaro.screen.ui.viewmodel.RecycleBinViewModel
import helper.DisplayUtils
import helper.SelectedMediaManager
import media.MediaDeleter
import adapters.MediaAdapter
import databinding.RecycleBinBinding

class RecycleBinActivity : BaseActivity<RecycleBinBinding>() {
    companion object {
        /**
         * Adds FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start the screen. The theme
         * value is stored as "useTheme": 2 selects the light styling and any other value the dark
         * one.
         */
        fun start(context: Context, theme: Int) {
            context.startActivity(
                Intent(context, RecycleBinActivity::class.java)
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    .putExtra("useTheme", theme)
            )
        }
    }

    /**
     * Holds the media list, the selection-mode flag and the selection operations that this screen
     * drives.
     */
    private val viewModel by viewModels<RecycleBinViewModel>()

    /**
     * Only holds until applyTheme replaces it with the intent extra, so a missing extra yields 1,
     * not 2.
     */
    private var theme: Int = 2
    /**
     * The unselected "select all" icon, tinted to the theme's content colour in applyTheme and
     * reused whenever the selection is cleared. It stays null until applyTheme has run.
     */
    private var unselectIcon: Drawable? = null

    /**
     * Receives the outcome of the MediaStore delete request launched by deleteUris on newer
     * platforms.
     */
    private lateinit var deleteIntentResultLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * Created in setupRecyclerView during initData and read by every click, observer and refresh
     * path afterwards.
     */
    private lateinit var recycleBinAdapter: MediaAdapter

    /**
     * Reloads the list whenever a trash delete is broadcast; "update_img_select" (sent locally
     * when the image viewer closes) redraws the check marks, as selection may have changed there.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_trash_delete" -> {
                    viewModel.loadData(this@RecycleBinActivity)
                }
                "update_img_select" -> refreshCheckState()
            }
        }
    }

    /**
     * Supplies the view binding that the base class exposes as binding.
     */
    override fun inflateBinding(layoutInflater: LayoutInflater): RecycleBinBinding {
        return RecycleBinBinding.inflate(layoutInflater)
    }

    private fun applyTheme() {
        // The default of 1 means a missing extra falls into the dark branch below.
        theme = intent.getIntExtra("useTheme", 1)

        val background: Int
        val contentColor: Int

        // setDefaultNightMode applies app-wide, so this choice also affects other activities of
        // the process.
        if (theme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
            background = Color.WHITE
            contentColor = getColor(R.color.app_title_color)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
            background = getColor(R.color.black_theme_content_bg)
            contentColor = getColor(R.color.black_theme_big_text)
        }
        // The status bar gets the same colour in both themes, and only the navigation bar follows
        // the page background.
        window?.let {
            it.statusBarColor = getColor(R.color.app_title_bar_bg)
            it.navigationBarColor = background
        }
        val icon = ContextCompat.getDrawable(this, R.drawable.home_ic1_unselect)
        icon?.setTint(contentColor)
        unselectIcon = icon
        binding.apply {
            root.setBackgroundColor(background)
            ivBack.imageTintList = ColorStateList.valueOf(contentColor)
            tvTitle.setTextColor(contentColor)
            ivSelect.setImageDrawable(unselectIcon)
            ivRestore.imageTintList = ColorStateList.valueOf(contentColor)
            ivDelete.imageTintList = ColorStateList.valueOf(contentColor)
        }
    }

    fun setupRecyclerView() {
        binding.rvMedia.apply {
            // The column count 4 must match the span of 4 that the header rows use below.
            layoutManager = GridLayoutManager(this@RecycleBinActivity, 4)
            addItemDecoration(
                GridSpacingItemDecoration(10)
            )
        }
        // Width of one cell: screen width minus 30 px, split over 4 columns with integer division.
        // A 1080 px screen gives (1080 − 30) / 4 = 262 px.
        val itemWidth = (AndroidUtils.getScreenWidth() - 30) / 4

        // The adapter starts from whatever mediaList holds at this moment. Later loads reach it
        // through onListLoaded → setList.
        recycleBinAdapter = MediaAdapter(
            viewModel, Glide.with(this), itemWidth, theme, viewModel.mediaList.value
        ).apply {
            // The header row (view type 0) spans the whole grid
            setGridSpanSizeLookup { gridLayoutManager, viewType, position ->
                when (viewType) {
                    // A span of 4 fills the whole row of the 4-column grid. Image (1) and video
                    // (2) cells take one column each.
                    0 -> 4
                    else -> 1
                }
            }
        }

        // Inflated with the grid as parent only to get layout params (attachToRoot is false). Its
        // height is then forced to 80 dp before it becomes the adapter's footer.
        LayoutInflater.from(this).inflate(R.layout.layout_foot, binding.rvMedia, false).apply {
            layoutParams = layoutParams.apply {
                height = DisplayUtils.dp2px(this@RecycleBinActivity, 80f)
            }
        }.also {
            recycleBinAdapter.addFooterView(it)
        }

        binding.rvMedia.adapter = recycleBinAdapter
    }

    /**
     * loadData runs before the adapter exists, so any data already present is picked up as the
     * adapter's initial list.
     */
    override fun initData() {
        super.initData()
        viewModel.loadData(this)
        setupRecyclerView()
    }


    /**
     * The order matters only in that each step assumes recycleBinAdapter already exists, which
     * initData guarantees.
     */
    override fun initListeners() {
        registerReceiversAndLaunchers()
        observeViewModelData()
        setupRecyclerViewListeners()
        setupUiActionListeners()
    }

    private fun registerReceiversAndLaunchers() {
        val intentFilter = IntentFilter().apply {
            addAction("action_trash_delete")
        }
        // The same receiver object listens locally for "update_img_select" and system-wide for
        // "action_trash_delete". onDestroy unregisters it from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("update_img_select"))
        // From API 33 an export flag is required. RECEIVER_EXPORTED lets broadcasts from outside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter)
        }
        deleteIntentResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                onDeleteResult(result)
            }
    }

    private fun observeViewModelData() {
        viewModel.mediaList.observe(this) { list ->
            onListLoaded(list)
        }
        viewModel.selectionMode.observe(this) { isSelect ->
            onSelectChanged(isSelect)
        }
    }

    private fun setupRecyclerViewListeners() {
        recycleBinAdapter.setOnItemChildClickListener { adapter, view, position ->
            onItemChildClick(
                adapter,
                view,
                position
            )
        }
        recycleBinAdapter.setOnItemLongClickListener { adapter, view, position ->
            onItemLongClick(adapter, view, position)
        }
    }


    /**
     * Row layout: when images exist, position 0 is the image header, 1..imageCount are images and
     * imageCount+1 is the video header. With 3 images and 2 videos, rows 0–3 are the image section
     * and rows 4–6 the video section.
     */
    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.item_fold -> {
                // Position 0 is the image header when there are images and the video header
                // otherwise, so the branch picks which flag to flip.
                if (position == 0) {
                    if (RecycleBinViewModel.imageCount > 0) {
                        SelectedMediaManager.isImageExpanded =
                            !SelectedMediaManager.isImageExpanded
                        // Refreshes the header plus its items: with 3 images that is rows 0–3.
                        recycleBinAdapter.notifyItemRangeChanged(
                            position, RecycleBinViewModel.imageCount + 1
                        )
                    } else if (RecycleBinViewModel.videoCount > 0) {
                        SelectedMediaManager.isVideoExpanded =
                            !SelectedMediaManager.isVideoExpanded
                        recycleBinAdapter.notifyItemRangeChanged(
                            position, RecycleBinViewModel.videoCount + 1
                        )
                    }
                } else {
                    SelectedMediaManager.isVideoExpanded = !SelectedMediaManager.isVideoExpanded
                    // A video header away from position 0 sits at imageCount+1. With 3 images and
                    // 2 videos this refreshes rows 4–6.
                    recycleBinAdapter.notifyItemRangeChanged(
                        RecycleBinViewModel.imageCount + 1,
                        RecycleBinViewModel.videoCount + 1
                    )
                }

            }
            /*
             * 图片点击
             * */
            R.id.detail_layout -> ImagePlayActivity.launch(
                this, adapter.data[position] as ImageInfo, recycleBinAdapter.getImageList(), true
            )
            /*
             * 视频或图片选择
             * */
            R.id.float_camera_permission_dialog_cl_root -> {
                // In selection mode a tap toggles the item and rebinds only that row with the
                // "check_change" payload. Outside it, a tap opens the matching viewer.
                if (viewModel.isSelectionMode()) {
                    when (adapter.getItemViewType(position)) {
                        1 -> {
                            viewModel.toggleSelection(adapter.data[position] as ImageInfo)
                            adapter.notifyItemChanged(position, "check_change")
                            updateSelectCount()
                        }

                        2 -> {
                            viewModel.toggleSelection(adapter.data[position] as VideoInfo)
                            adapter.notifyItemChanged(position, "check_change")
                            updateSelectCount()
                        }
                    }
                } else {
                    when (adapter.getItemViewType(position)) {
                        1 -> {
                            ImagePlayActivity.launch(
                                this@RecycleBinActivity,
                                adapter.data[position] as ImageInfo,
                                recycleBinAdapter.getImageList(),
                            )
                        }

                        2 -> {
                            VideoPlayActivity.launch(
                                this@RecycleBinActivity,
                                adapter.data[position] as VideoInfo,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds only the video rows. They start at 1 when there are no images (video header at 0);
     * otherwise at imageCount + 2, past the image header, the images and the video header. With 3
     * images, refreshing starts at row 5.
     */
    private fun refreshCheckState() {
        val count = if (RecycleBinViewModel.imageCount == 0) {
            1
        } else {
            RecycleBinViewModel.imageCount + 2
        }
        recycleBinAdapter.notifyItemRangeChanged(
            count, RecycleBinViewModel.videoCount, "check_change"
        )
        updateSelectCount()
    }


    /**
     * Acts only outside selection mode. A long press on an image or video selects it and switches
     * selection mode on, while a header row changes nothing. Returning true consumes the press in
     * every case.
     */
    private fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        if (!viewModel.isSelectionMode()) {
            when (adapter.getItemViewType(position)) {
                1,
                2 -> {
                    viewModel.toggleSelection(adapter.data[position] as BaseMedia)
                    // Entering the mode sets the title to a count of 0, so updateSelectCount must
                    // follow to show the real count of 1.
                    toggleSelectMode()
                    updateSelectCount()
                }

                else -> {
                }
            }
            adapter.notifyItemChanged(position, "check_change")
        }
        return true
    }

    private fun setupUiActionListeners() {
        binding.apply {
            ivBack.setOnClickListener { view ->
                onBackClick(view)
            }
            ivSelect.setOnClickListener { view ->
                onSelectAllClick(this, view)
            }
            tvEmpty.setOnClickListener { view ->
                onEmptyClick(view)
            }
            ivDelete.setOnClickListener { view ->
                onDeleteClick(view)
            }
            ivRestore.setOnClickListener { view ->
                onRestoreClick(view)
            }
        }
    }

    /**
     * While selecting, back leaves selection mode instead of closing the screen.
     */
    private fun onBackClick(view: View) {
        if (viewModel.isSelectionMode()) {
            toggleSelectMode()
        } else {
            finish()
        }
    }

    /**
     * Does nothing when the bin is empty. The first press only enters selection mode. Later
     * presses clear everything if all items are selected, or else select all of the adapter's
     * data.
     */
    private fun onSelectAllClick(binding: RecycleBinBinding, view: View) {
        val totalCount = RecycleBinViewModel.imageCount + RecycleBinViewModel.videoCount
        if (totalCount > 0) {
            if (viewModel.isSelectionMode()) {
                if (viewModel.isAllSelected()) {
                    binding.ivSelect.setImageDrawable(unselectIcon)
                    viewModel.clearSelection()
                } else {
                    binding.ivSelect.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@RecycleBinActivity, R.drawable.home_ic1_select
                        )
                    )
                    viewModel.setSelectedItems(recycleBinAdapter.data)
                }
            } else {
                toggleSelectMode()
            }
            // Rebinds every row with "select_change" so all check marks follow the new selection.
            recycleBinAdapter.notifyItemRangeChanged(
                0, recycleBinAdapter.data.size, "select_change"
            )
            updateSelectCount()
        }
    }

    /**
     * After confirmation, calls viewModel.deleteSelected and passes the URIs it reports to
     * deleteUris.
     */
    private fun onEmptyClick(view: View) {
        val dialog = AlertDialog.Builder(
            this, if (theme == 2) R.style.LightDialog else R.style.NightDialog
        ).setTitle(R.string.empty_recycle_bin).setMessage(R.string.empty_tip)
            .setPositiveButton(R.string.d_) { dialogInterface: DialogInterface, _: Int ->
                viewModel.deleteSelected { uri -> onEmptyDataLoaded(uri) }
                dialogInterface.dismiss()
            }.setNegativeButton(R.string.hm) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }.create()
        dialog.show()
    }

    private fun onEmptyDataLoaded(it: MutableList<Uri>) {
        deleteUris(it)
    }

    /**
     * Acts only when something is selected, and then asks before calling viewModel.deleteAll. The
     * URIs it reports go to deleteUris.
     */
    private fun onDeleteClick(view: View) {
        if (SelectedMediaManager.hasSelectedImage() || SelectedMediaManager.hasSelectedVideo()) {
            val dialog = AlertDialog.Builder(
                this@RecycleBinActivity,
                if (theme == 2) R.style.LightDialog else R.style.NightDialog
            ).setTitle(R.string.da).setMessage(R.string.dd)
                .setPositiveButton(R.string.d_) { dialogInterface: DialogInterface, _: Int ->
                    viewModel.deleteAll { uri -> onDeleteDataLoaded(uri) }
                    dialogInterface.dismiss()
                }.setNegativeButton(R.string.hm) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                }.create()
            dialog.show()
        }
    }

    private fun onDeleteDataLoaded(uriList: MutableList<Uri>) {
        deleteUris(uriList)
    }

    private fun onRestoreClick(view: View) {
        // The two local broadcasts are sent right after restoreSelected is called, not from its
        // completion callback.
        if (SelectedMediaManager.hasSelectedImage() || SelectedMediaManager.hasSelectedVideo()) {
            viewModel.restoreSelected(this@RecycleBinActivity) { onRestoreDone() }
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.sendBroadcast(Intent("video_page_delete"))
            localBroadcastManager.sendBroadcast(Intent("image_page_delete"))
        }
    }

    /**
     * Leaves selection mode before reloading, so the refreshed list is shown in normal mode.
     */
    private fun onRestoreDone() {
        DisplayUtils.showToast(
            this@RecycleBinActivity, R.string.restore_success
        )
        if (viewModel.isSelectionMode()) {
            toggleSelectMode()
        }
        viewModel.loadData(this)
    }

    private fun onListLoaded(list: List<*>) {
        updateSelectCount()
        binding.apply {
            // With items, the empty-bin button shows only outside selection mode, and the bottom
            // bar only inside it.
            if (list.size > 0) {
                clBg.visibility = View.GONE
                if (viewModel.isSelectionMode()) {
                    tvEmpty.visibility = View.GONE
                    llBottom.visibility = View.VISIBLE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                    llBottom.visibility = View.GONE
                }
                rvMedia.visibility = View.VISIBLE
                loadingView.visibility = View.VISIBLE
                // The unchecked cast lets the untyped list reach the adapter's setList.
                recycleBinAdapter.setList(list as Collection<Nothing>)
                loadingView.visibility = View.GONE
            } else {
                // An empty result also forces selection mode off and hides the grid, the empty-bin
                // button and the bottom bar.
                clBg.visibility = View.VISIBLE
                if (viewModel.isSelectionMode()) {
                    toggleSelectMode()
                }
                tvEmpty.visibility = View.GONE
                llBottom.visibility = View.GONE
                rvMedia.visibility = View.GONE
            }
        }
    }

    /**
     * The new value is ignored. Every row is rebound with "select_change" so cells can show or
     * hide their check state.
     */
    private fun onSelectChanged(isSelect: Boolean?) {
        recycleBinAdapter.notifyItemRangeChanged(
            0, recycleBinAdapter.data.size, "select_change"
        )
    }

    /**
     * Does nothing outside selection mode. Inside it, the title shows "select(n)", and restore and
     * delete are dimmed to 0.5 and disabled while nothing is selected.
     */
    private fun updateSelectCount() {
        binding.apply {
            if (viewModel.isSelectionMode()) {
                tvTitle.text = StringBuffer().append(resources.getString(R.string.fenvaro_select))
                    .append("(").append(viewModel.getSelectedCount()).append(")")
                ivSelect.setImageDrawable(if (viewModel.isAllSelected()) {
                    ContextCompat.getDrawable(
                        this@RecycleBinActivity, R.drawable.home_ic1_select
                    )
                } else {
                    unselectIcon
                })
                if (SelectedMediaManager.hasSelectedImage() || SelectedMediaManager.hasSelectedVideo()) {
                    ivRestore.alpha = 1.0f
                    ivDelete.alpha = 1.0f
                    ivRestore.isEnabled = true
                    ivDelete.isEnabled = true
                } else {
                    ivRestore.alpha = 0.5f
                    ivDelete.alpha = 0.5f
                    ivRestore.isEnabled = false
                    ivDelete.isEnabled = false
                }
            }
        }

    }

    /**
     * Above Q (API 30 and later), MediaStore.createDeleteRequest makes the system ask the user,
     * and the outcome arrives in onDeleteResult. Any exception there is only printed, and nothing
     * reloads.
     */
    fun deleteUris(uriList: List<Uri>) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                val editPendingIntent: PendingIntent =
                    MediaStore.createDeleteRequest(contentResolver, uriList)
                val intentSender = editPendingIntent.intentSender
                val intentSenderRequest =
                    IntentSenderRequest.Builder(intentSender).build()
                deleteIntentResultLauncher.launch(intentSenderRequest)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // On Q and older, each URI is deleted directly. Selection mode is then left and the
            // list reloads right away, without waiting for any permission prompt that
            // onSecurityError starts.
            for (uri in uriList) {
                MediaDeleter.deleteUri(this@RecycleBinActivity, uri, onSecurityError = { e ->
                    onSecurityError(this@RecycleBinActivity, e)
                })
            }
            if (viewModel.isSelectionMode()) {
                toggleSelectMode()
            }
            viewModel.loadData(this@RecycleBinActivity)
        }
    }

    /**
     * On Q, a RecoverableSecurityException carries a system prompt that is launched for the user.
     * Other security errors show file_not_exist, and older platforms show the generic failure
     * toast. context must be an Activity because of the casts.
     */
    fun onSecurityError(context: Context, e: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e is RecoverableSecurityException) {
                val activity = context as Activity
                val intentSender = e.userAction.actionIntent.intentSender
                activity.startIntentSenderFirst(intentSender)
            } else {
                DisplayUtils.showToast(context as Activity, R.string.file_not_exist)
            }
        } else {
            DisplayUtils.showToast(context as Activity, R.string.db)
        }
    }

    private fun onDeleteResult(result: ActivityResult) {
        // A cancelled or refused system delete shows a toast, leaves selection mode on and reloads
        // what the bin still holds.
        if (result.resultCode == RESULT_OK) {
            // On success the list reloads, and selection mode is left.
            DisplayUtils.showToast(
                this@RecycleBinActivity, R.string.df
            )
            viewModel.loadData(this@RecycleBinActivity)
            if (viewModel.isSelectionMode()) {
                toggleSelectMode()
            }
        } else {
            DisplayUtils.showToast(
                this@RecycleBinActivity, R.string.db
            )
            viewModel.loadData(this@RecycleBinActivity)
        }
    }

    /**
     * Pads the root by the system bar insets, so content stays clear of the bars once edge-to-edge
     * is on. The insets are returned unconsumed.
     */
    private fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        var sysBars =
            insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom)
        return insets
    }

    /**
     * binding must already be inflated here, since applyTheme and the insets listener both use it.
     */
    override fun setupWindow() {
        enableEdgeToEdge()
        applyTheme()
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v: View, insets: WindowInsetsCompat ->
            onApplyWindowInsets(v, insets)
        }
    }

    /**
     * Flips the view model's selection flag and swaps the back icon, title, select icon and bottom
     * bar to match. Entering always writes a count of 0, which callers then correct through
     * updateSelectCount.
     */
    private fun toggleSelectMode() {
        if (viewModel.isSelectionMode()) {
            viewModel.setSelectionMode(false)
            binding.apply {
                ivBack.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@RecycleBinActivity,
                        R.mipmap.video_back
                    )
                )
                ivSelect.setImageDrawable(unselectIcon)
                tvTitle.text = resources.getString(R.string.recycle_bin)
                tvEmpty.visibility = View.VISIBLE
                llBottom.visibility = View.GONE
            }
        } else {
            viewModel.setSelectionMode(true)
            binding.apply {
                ivBack.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.saved_ic_back, null))
                tvTitle.text = StringBuffer().append(resources.getString(R.string.fenvaro_select))
                    .append("(").append(0).append(")")
                tvEmpty.visibility = View.GONE
                llBottom.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clears the selection so it does not outlive the screen, then removes the receiver from both
     * registrations and releases the delete launcher.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.clearSelection()
        unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        deleteIntentResultLauncher.unregister()
    }
}
