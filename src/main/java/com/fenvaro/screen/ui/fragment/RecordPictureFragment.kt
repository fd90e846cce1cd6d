/*
 * Shows images in a four-column grid grouped under date titles, filled from the view model's
 * imageList LiveData and refreshed by local broadcasts from other screens. initView applies the
 * theme and builds the adapter. initAfterView then wires the observers and click handlers, and
 * initObserver registers the receiver that onDestroyView removes. A tap toggles an image's
 * selection while the view model is in selection mode; otherwise it logs a promotion event and
 * opens the image viewer once that event finishes. Selection changes are reported to the host
 * activity, which the code casts to MainActivity.
 */
package com.fenvaro.screen.ui.fragment

import screen.ui.adapter.MediaListAdapter as ImageListAdapter
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.promotion.ScreenRecorderPromotionManager
import app.util2.AndroidUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.MediaTitle
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.ImagePlayActivity
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.base.BaseFragment
import com.fenvaro.screen.ui.view.SpacingItemDecoration
import com.fenvaro.screen.ui.viewmodel.RecordPictureFragmentViewModel
import event.AdEvent
import java.text.SimpleDateFormat
import java.util.Locale

class RecordPictureFragment : BaseFragment() {
    /**
     * Assigned in setupRecyclerView, so the handlers set up in initAfterView and the broadcast
     * receiver depend on initView having run first.
     */
    lateinit var imageListAdapter: ImageListAdapter
    /**
     * Lazy, so the fragment-scoped view model is first fetched on first use.
     */
    val viewModel: RecordPictureFragmentViewModel by lazy {
        ViewModelProvider(this)[RecordPictureFragmentViewModel::class.java]
    }
    private lateinit var mSharedPreferences: SharedPreferences
    /**
     * Stored preference value: 1 follows the system night mode; any other value is used directly
     * as themeMode. onResume compares the preference against it to detect a change.
     */
    private var theme = 1
    // 2：浅色，3：深色
    private var themeMode = 2
    /**
     * Handles three actions: a full reload, a rebind after selection changes, and removal of a
     * single deleted image.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "image_page_delete" -> {
                    loadImages()
                }

                "update_img_select" -> {
                    refreshList()
                }

                "action_img_delete_to_refresh" -> {
                    handleDeleteIntent(intent)
                }
            }
        }
    }


    /**
     * Used for taps on an item's root view. In selection mode it flips the tapped image's state
     * and rebinds only that row; otherwise it opens the viewer positioned on that image with all
     * current images.
     */
    private val onImageItemClickListener: (BaseQuickAdapter<*, *>, Int) -> Unit = { adapter, position ->
        val imageInfo = imageListAdapter.data[position] as ImageInfo
        if (viewModel.isSelectionMode) {
            if (activity != null) {
                viewModel.toggleImageSelection(imageInfo)
                val data = imageListAdapter.data[position] as ImageInfo
                adapter.notifyItemChanged(position)
                (activity as MainActivity).refreshSelectTitle()
            }

        } else {
            activity?.let {
                ScreenRecorderPromotionManager
                    .logAdEvent(it, object : AdEvent{
                        override fun onFinished() {
                            // Returns silently if the fragment has been detached by the time the
                            // promotion event finishes.
                            val context = context ?: return
                            // The thumbnail view is passed to the viewer, presumably as a shared
                            // element for the transition. It is null if the row has been recycled
                            // offscreen.
                            val imgView = imageListAdapter.getViewByPosition(position, R.id.item_iv) as? ImageView
                            ImagePlayActivity.launch(context, imageInfo, imageListAdapter.getImageItems(), view = imgView)
                        }

                    })
            }
        }
    }
    companion object {
        private val TAG = RecordPictureFragment::class.java.simpleName

        fun create(): RecordPictureFragment {
            return RecordPictureFragment()
        }
    }

    /**
     * Removes the row, re-checks whether the list is now empty, and lets the activity update its
     * selection title in case the removed image was selected.
     */
    private fun removeImageAt(i: Int) {
        imageListAdapter.removeAt(i)
        updateEmptyView(imageListAdapter.data)
        (activity as MainActivity).refreshSelectTitle()
    }

    private fun updateEmptyView(data: List<MediaItem>?) {
        // Date titles count as items, so a list that still holds a title is not treated as empty.
        if (data.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.vsEmptyView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.vsEmptyView).visibility = View.GONE
        }
    }

    private fun handleDeleteIntent(intent: Intent?) {
        // 获取传递的图片 URI
        val deletedImgUri = intent?.getParcelableExtra<Uri>("imgUri") ?: return

        // 遍历当前列表，查找并删除匹配的 ImageInfo
        val data = imageListAdapter.data

        // Stops at the first image whose URI matches, so at most one row is removed per broadcast.
        // A missing imgUri extra returns before the loop.
        for (i in 0 until data.size) {
            val item = data[i]

            // 检查是否是 ImageInfo 类型并且 URI 匹配
            if (item is ImageInfo && item.imageUri == deletedImgUri) {
                removeImageAt(i)
                break // 找到并删除后退出循环
            }
        }
    }


    private fun openDetail(adapter: BaseQuickAdapter<*, *>, i: Int) {
        val data = imageListAdapter.data
        val imageInfo = data[i] as ImageInfo
        activity?.let {
            ScreenRecorderPromotionManager
                .logAdEvent(it, object : AdEvent{
                    override fun onFinished() {
                            val context = context ?: return
                            // Unlike the tap path, this launch passes no thumbnail view.
                            ImagePlayActivity.launch(context, imageInfo, imageListAdapter.getImageItems(), true)
                    }
                })
        }

    }

    private fun setupRecyclerView() {
        val context = context
        // The column count 4 must agree with the span lookup below and with the divisor used for
        // spacing.
        val manager = GridLayoutManager(context, 4)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(manager)

        // The spacing value is derived from the screen width minus 30 and then divided across the 4
        // grid columns.
        val spacing = (AndroidUtils.getScreenWidth() - 30) / 4
        // With a 1080-pixel screen width, spacing is (1080 - 30) / 4 = 262 by integer division.
        // The adapter starts from a copy of the view model's current list, which is null before
        // the first load.
        imageListAdapter = ImageListAdapter(
            viewModel,
            requireContext(), Glide.with(this), spacing, themeMode, viewModel.imageList.value?.toMutableList()
        )

        // 设置 Item 类型策略：标题占据全部列，图片占据 1 列
        imageListAdapter.setGridSpanSizeLookup { _, type, _ ->
            if (type == 0) {
                4 // 按 Item 类型设置占列数
            } else {
                1
            }
        }

        // 添加列表间隔
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacingItemDecoration(10))

        // 设置底部视图
        val footView =
            LayoutInflater.from(requireActivity()).inflate(R.layout.layout_foot, requireView().findViewById<RecyclerView>(R.id.recyclerView), false)
        // The footer is added before the adapter is attached, so it shows from the first layout.
        imageListAdapter.addFooterView(footView)

        // 设置 RecyclerView 的 Adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = imageListAdapter


    }


    fun refreshList() {
        val activity = activity
        if (activity != null) {
            // Rebinds every row so that selection marks held in the view model are redrawn.
            imageListAdapter.notifyDataSetChanged()
            (activity as MainActivity).refreshSelectTitle()
        }
    }



    fun showProgressAndRefresh() {
        val loadingProgress = view?.findViewById<ProgressBar>(R.id.progressBar)
        if (loadingProgress != null) {
            loadingProgress.visibility = View.VISIBLE
        }
        // Reloads after a fixed 3-second delay. The context is checked only when the delay ends,
        // so no load happens if the fragment has detached by then.
        Handler(Looper.getMainLooper()).postDelayed({ context?.let { viewModel.loadData(it) } }, 3000L)
    }


    /**
     * Select all over the adapter's images: picks them all, or clears them when all are picked.
     */
    fun toggleSelectAll() {
        // Passes the adapter's images, so the view model decides between selecting all and
        // clearing all; the full rebind then redraws every check state.
        viewModel.toggleSelectAll(imageListAdapter.getImageItems())
        imageListAdapter.notifyDataSetChanged()
    }

    fun applyTheme(needRefreshAdapter: Boolean) {
        // Also assigns mSharedPreferences, which onResume reads; a lateinit access before this
        // first call would throw.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext())
        theme = mSharedPreferences.getInt("theme", 1)
        if (theme == 1) {
            val context = getContext()
            if (context != null) {
                // Example: with the theme preference at 1 and the system in night mode, themeMode
                // becomes 3 (dark); if the context is null, themeMode keeps its previous value.
                themeMode = if ((context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).nightMode == UiModeManager.MODE_NIGHT_YES) 3 else 2
            }
        } else {
            themeMode = theme
        }
        // Only 2 gets a white background; 3 and any other value get the dark content background.
        if (themeMode == 2) {
            requireView().findViewById<RelativeLayout>(R.id.list_fragment_ll_root).setBackgroundColor(resources.getColor(R.color.white))
        } else {
            requireView().findViewById<RelativeLayout>(R.id.list_fragment_ll_root).setBackgroundColor(resources.getColor(R.color.black_theme_content_bg))
        }
        // The first call from initView passes false because setupRecyclerView, which creates the
        // adapter, runs after it.
        if (needRefreshAdapter) {
            imageListAdapter.setTheme(themeMode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_record_image
    }

    override fun initData() {
        super.initData()
        loadImages()
    }

    override fun initObserver() {
        super.initObserver()
        val context = getContext()
        if (context != null) {
            val intentFilter = IntentFilter().apply {
                addAction("action_img_delete_to_refresh")
                addAction("image_page_delete")
                addAction("update_img_select")
            }
            // Local broadcasts reach this receiver only from senders within the same app process.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
        }
    }


    override fun initView() {
        super.initView()
        applyTheme(false)
        setupRecyclerView()
    }

    override fun initAfterView() {
        // Each new list hides the progress bar, updates the empty view, and replaces the adapter
        // data.
        super.initAfterView()
        // 观察图片列表的变化
        viewModel.imageList.observe(viewLifecycleOwner, Observer { list ->
            // 隐藏进度条
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            // 处理空视图
            updateEmptyView(list)

            // 刷新 Adapter 数据
            imageListAdapter.setList(list)
        })

// 观察选择状态的变化
        viewModel.selectionLiveData.observe(viewLifecycleOwner, Observer { isSelected ->
            // 更新选择模式
            (activity as MainActivity).setSelectMode(isSelected)

            // 刷新列表
            imageListAdapter.notifyDataSetChanged()

        })

// 设置点击事件监听器
        imageListAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.detail_layout) {
                // Taps on the detail area open the viewer directly, even while selection mode is
                // on.
                openDetail(adapter, position) // 处理打开详细信息

            } else if (view.id == R.id.float_camera_permission_dialog_cl_root) {

                onImageItemClickListener(
                    adapter,
                    position
                ) // 处理单击事件
            }
        }

// 设置长按事件监听器
        imageListAdapter.setOnItemLongClickListener { adapter, _, position ->
            if (adapter.getItemViewType(position) == 1) {
                // 切换图片选中状态
                viewModel.toggleImageSelection(adapter.data[position] as ImageInfo)
                // A long press selects the image and flips selection mode, so a second long press
                // on an image switches the mode back off.
                toggleSelectMode() // 更新选择模式
                (activity as MainActivity).refreshSelectTitle()
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        val context = getContext()
        if (context != null) {
            // Unregistering here matches the registration in initObserver, so broadcasts arriving
            // after the view is gone do not reach a fragment without a view.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the theme, this time including the adapter, only when the stored preference
        // changed while the fragment was paused.
        if (mSharedPreferences.getInt("theme", 1) != theme) {
            applyTheme(true)
        }
    }

    fun addImageFromUri(data: Uri?) {
        val context = getContext()
        if (context != null && data != null) {
            // Inserts one image by URI without reloading the list. Nothing is added if the loader
            // returns null.
            val loadImage = RecordVideoLoader.getImageByUri(context, data)
            // A zero modification time is replaced with the current time in seconds.
            if (loadImage != null && loadImage.lastModified == 0L) {
                loadImage.lastModified = System.currentTimeMillis() / 1000
            }
            if (loadImage != null) {
                val sdf = SimpleDateFormat("MMM dd,yyyy", Locale.getDefault())
                // Values with fewer than 11 digits are taken as seconds and scaled to
                // milliseconds: a 10-digit value such as 1234567890 becomes 1234567890000. Longer
                // values are already treated as milliseconds.
                val imgLastModified = if (loadImage.lastModified.toString().length < 11) loadImage.lastModified * 1000 else loadImage.lastModified
                val format = sdf.format(imgLastModified)
                val data = imageListAdapter.data

                // Looks for a title whose text equals this date formatted with the device locale,
                // for example a title reading Mar 05,2024.
                val findIndex = data.indexOfFirst {
                    it is MediaTitle && format == it.getTitle()
                }
                if (findIndex != -1) {
                    // Placing the image directly after its date title puts it first within that
                    // date group.
                    imageListAdapter.addData(findIndex + 1, loadImage)
                } else {
                    // The image goes in at index 0 first and the title is then inserted before it,
                    // leaving the new title at the top with the image right below it.
                    imageListAdapter.addData(0, loadImage)
                    val imageTitle = MediaTitle(format)
                    imageListAdapter.addData(0, imageTitle)
                    updateEmptyView(imageListAdapter.data)
                }
            }
        }
    }


    fun loadImages() {
        val loadingProgress = view?.findViewById<ProgressBar>(R.id.progressBar)
        if (loadingProgress != null) {
            loadingProgress.visibility = View.VISIBLE
        }
        // Shows the progress bar before loading; the imageList observer hides it once data
        // arrives. No load starts while the fragment has no context.
        context?.let { viewModel.loadData(it) }
    }


    fun toggleSelectMode() {
        // Flips the view model's selection mode based on its current value.
        viewModel.setSelectionMode(!viewModel.isSelectionMode)
    }
}
