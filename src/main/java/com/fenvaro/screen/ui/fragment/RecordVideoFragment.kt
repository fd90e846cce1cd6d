/*
 * Shows the recorded videos in a RecyclerView and runs each per-item action: play, share, rename,
 * cast, edit, delete and multi-selection. Loading goes through RecordVideoFragmentViewModel.
 * loadVideos or reloadDelayed starts it, and the videoList observer hides the progress bar, sets
 * the empty view and replaces the adapter's rows. Local broadcasts and the delete and rename paths
 * change the adapter directly, then refresh the host activity's selection title. videoListAdapter
 * is created only in setupRecyclerView (called from initView), so that must run before
 * initAfterView attaches listeners. applyTheme must also run before onResume reads
 * mSharedPreferences.
 */
package com.fenvaro.screen.ui.fragment

import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import event.AdEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.activity.ScreenRecordActivity
import com.fenvaro.screen.ui.activity.VideoPlayActivity
import com.fenvaro.screen.ui.base.BaseFragment
import com.fenvaro.screen.ui.dialog.RenameDialog
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.viewmodel.RecordVideoFragmentViewModel
import com.fenvaro.ui.cast.SimpleCast
import app.promotion.ScreenRecorderPromotionManager
import launcher.ResultLauncher
import app.util2.AndroidUtils
import app.util2.SettingsManager
import screen.ui.adapter.VideoListAdapter
import java.util.Locale

class RecordVideoFragment : BaseFragment() {
    /**
     * Scoped to this fragment and created on first access. It holds the loaded list, the selection
     * state, the rename text and the selected video.
     */
    val viewModel: RecordVideoFragmentViewModel by lazy {
        ViewModelProvider(this)[RecordVideoFragmentViewModel::class.java]
    }
    private lateinit var mSharedPreferences: SharedPreferences
    lateinit var videoListAdapter: VideoListAdapter
    private lateinit var registerActivityForResult: ResultLauncher<Intent, ActivityResult>
    /**
     * 2 selects the light popup, dialog and background styles, and any other value selects the
     * night ones. It stays 2 until applyTheme runs.
     */
    private var currentTheme = 2
    /**
     * Last value read from the "theme" preference, where 1 means follow the system night mode.
     * onResume compares the stored preference against it to detect a change.
     */
    private var themePref = 1
    /**
     * Adapter position of the row whose rename dialog was opened last. -1 means none is known, so
     * renameVideo redraws the whole list instead of one row.
     */
    private var renamePosition = -1

    /**
     * Registered with LocalBroadcastManager in initObserver and unregistered in onDestroyView. A
     * null intent or an unlisted action is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                when (it.action) {
                    "action_delete_to_refresh" -> {
                        onDeleteRefresh(it)
                    }
                    "action_click_new" -> {
                        // Lets the view model update the adapter's first video.
                        bindAdapterToModel()
                    }
                    "video_page_delete" -> {
                        loadVideos()
                    }
                }
            }
        }
    }

    private fun bindAdapterToModel() {
        viewModel.updateFirstVideo(videoListAdapter)
    }

    /**
     * Matches the row by videoUri, not by object, so any VideoInfo with the same uri removes it. A
     * missing extra or no matching row leaves the list unchanged.
     */
    private fun onDeleteRefresh(intent: Intent?) {
        val videoInfo = intent?.getParcelableExtra<VideoInfo>("videoInfo")
        if (videoInfo != null) {
            val position = videoListAdapter.data.indexOfFirst { it.videoUri == videoInfo.videoUri }
            if (position != -1) updateListState(position)
        }
    }

    /**
     * Removes by object. updateListState below does the same work but removes by adapter position.
     */
    private fun removeVideoItem(videoInfo: VideoInfo) {
        videoListAdapter.remove(videoInfo)
        updateEmptyView(videoListAdapter.data)
        refreshHostSelectTitle()
    }

    /** The selection title of the home this list is in (MainActivity or ScreenRecordActivity). */
    private fun refreshHostSelectTitle() {
        (activity as? MainActivity)?.refreshSelectTitle() ?: (activity as? ScreenRecordActivity)?.updateSelectTitle()
    }

    private fun updateListState(position: Int) {
        videoListAdapter.removeAt(position)
        updateEmptyView(videoListAdapter.data)
        refreshHostSelectTitle()
    }

    /**
     * A null or empty list shows vsEmptyView, and anything else hides it. requireView means it may
     * be called only while the view exists.
     */
    fun updateEmptyView(videoList: List<VideoInfo>?) {
        if (videoList == null || videoList.isEmpty()) {
            requireView().findViewById<View>(R.id.vsEmptyView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.vsEmptyView).visibility = View.GONE
        }
    }

    /**
     * The typed text is stored in renameText before any check. isNameTaken runs first, so the
     * loader is not called when the name is already used. The loader's true result means success,
     * and its SecurityException goes to handleRenameSecurityError. A null videoInfo does nothing.
     */
    fun renameVideo(context: Context, videoInfo: VideoInfo?, inputText: String) {
        videoInfo?.let {
            viewModel.renameText.value = inputText
            if (!isNameTaken(inputText) &&
                RecordVideoLoader.renameVideo(context, it, inputText, { e -> handleRenameSecurityError(e) })
            ) {
                if (renamePosition != -1) {
                    videoListAdapter.notifyItemChanged(renamePosition)
                } else {
                    videoListAdapter.notifyDataSetChanged()
                }
                context.showToast(R.string.rename_success)
            }
        }
    }

    /**
     * Compares the input against every listed name with ".mp4" removed. From Q on the match is
     * case-sensitive, and below Q both sides are lowercased in the default locale. For example,
     * existing "Clip.mp4" against input "clip" is taken below Q but free from Q on. The first
     * match shows a toast and returns true.
     */
    private fun isNameTaken(s: String): Boolean {
        for (videoInfo in videoListAdapter.data) {
            val isTaken = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoInfo.name.replace(".mp4", "") == s
            } else {
                videoInfo.name.lowercase(Locale.getDefault()).replace(".mp4", "") ==
                        s.lowercase(Locale.getDefault())
            }
            if (isTaken) {
                context?.let { it.showToast(R.string.rename_exist) }
                return true
            }
        }
        return false
    }

    /**
     * From Q on, a RecoverableSecurityException carries an intent sender for the user's permission
     * action, which startIntentSenderSecond launches. Other exceptions only show a toast, and this
     * method does not retry the rename.
     */
    private fun handleRenameSecurityError(e: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e is RecoverableSecurityException) {
                activity?.let {
                    val sender = e.userAction.actionIntent.intentSender
                    with(AndroidUtils) { it.startIntentSenderSecond(sender) }
                }
            } else context?.let { it.showToast(R.string.file_not_exist) }
        } else
            context?.let { it.showToast(R.string.mk) }
    }

    /**
     * The progress bar shown here is hidden by the videoList observer when data arrives. Without a
     * context nothing loads.
     */
    fun loadVideos(){
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        context?.let { viewModel.loadData(it) }
    }

    /**
     * Reads the video again from the loader by uri and marks it new. A zero duration or empty
     * resolution is filled from the passed info, and the row is inserted at the top. If the lookup
     * returns null, the method returns without changes.
     */
    fun updateVideoInfo(info: VideoInfo?) {
        context?.let { context ->
            info?.run {
                RecordVideoLoader.getVideoByUri(context, videoUri)?.let {
                    it.run {
                        isNew = true
                        if (duration == 0L) duration = info.duration
                        if (resolution.isEmpty()) resolution = info.resolution
                    }
                    videoListAdapter.addData(0, it)
                    updateEmptyView(videoListAdapter.data)
                } ?: return
            }
        }
    }

    /**
     * The adapter gets the view model, the row layout, the current theme and a mutable copy of the
     * current videoList value, which may be null. A footer view is appended after the rows.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
            videoListAdapter = VideoListAdapter(
                viewModel,
                R.layout.item_video,
                currentTheme,
                viewModel.videoList.value?.toMutableList()
            )
            val footView = LayoutInflater.from(activity).inflate(
                R.layout.layout_foot,
                it, false
            )
            videoListAdapter.addFooterView(footView)
            it.adapter = videoListAdapter
        }
    }

    /**
     * In selection mode a tap toggles that video and redraws only its row. Otherwise playback
     * waits for the promotion manager's onFinished callback.
     */
    private fun onItemClick(
        adapter: BaseQuickAdapter<*, *>,
        position: Int,
    ) {
        if (viewModel.isSelectionMode) {
            activity?.let {
                val videoInfo = videoListAdapter.data[position]
                viewModel.toggleVideoSelection(videoInfo)
                videoListAdapter.notifyItemChanged(position)
                refreshHostSelectTitle()
            }
        } else {
            activity?.let {
                ScreenRecorderPromotionManager.logAdEvent(it, object : AdEvent {
                    override fun onFinished() {
                        this@RecordVideoFragment.playVideo(adapter, position)
                    }
                })
            }
        }
    }

    /**
     * Clears the new flag both in memory and in the boolean preference keyed by the uri string,
     * then redraws the row. The player is launched only if the file still exists.
     */
    private fun playVideo(
        adapter: BaseQuickAdapter<*, *>,
        position: Int,
    ) {
        activity?.let { activity ->
            val videoInfo = videoListAdapter.data[position]
            videoInfo.isNew = false
            SettingsManager.setBooleanPreference(videoInfo.videoUri.toString(), false)
            adapter.notifyItemChanged(position)
            if (RecordVideoLoader.videoExists(activity, videoInfo))
                VideoPlayActivity.launch(activity, videoInfo)
            else
                activity.showToast(R.string.file_not_exist)
        }
    }

    /**
     * The popup style follows currentTheme. The file's existence is checked before the menu is
     * shown, so a missing file gets only a toast. Each handler returns true to consume the click,
     * and an unknown item id falls back to share.
     */
    private fun showItemMenu(view: View, position: Int) {
        context?.let { context ->
            PopupMenu(
                context, view, Gravity.END, 0, if (currentTheme == 2) R.style.LightPopupMenu
                else R.style.NightPopupMenu
            ).run {
                inflate(R.menu.item_menu)
                val videoInfo = videoListAdapter.data[position]
                if (RecordVideoLoader.videoExists(context, videoInfo)) {
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.share -> shareVideo(videoInfo)
                            R.id.rename -> showRenameVideoDialog(videoInfo, position)
                            R.id.cast -> castVideo(videoInfo)
                            R.id.delete -> confirmDelete(videoInfo)
                            R.id.edit -> editVideo(videoInfo)
                            else -> shareVideo(videoInfo)
                        }
                    }
                    show()
                } else context.showToast(R.string.file_not_exist)
            }
        }
    }

    /**
     * A video with no positive duration is rejected with video_short. An existing file is handed
     * to the promotion manager as a uri string.
     */
    private fun editVideo(videoInfo: VideoInfo): Boolean {
        if (videoInfo.duration > 0L)
            activity?.let {
                if (RecordVideoLoader.videoExists(it, videoInfo)) {
                    if (videoInfo.duration > 0L)
                        ScreenRecorderPromotionManager.openFile(it, videoInfo.videoUri.toString())
                    else
                        it.showToast(R.string.video_short)
                } else
                    it.showToast(R.string.file_not_exist)
            }
        else activity?.let { it.showToast(R.string.video_short) }
        return true
    }

    /**
     * Uses registerActivityForResult, which initData assigns, and the file path rather than the
     * uri. The host activity is cast to AppCompatActivity.
     */
    private fun castVideo(videoInfo: VideoInfo): Boolean {
        activity?.let {
            SimpleCast.castVideo(it as AppCompatActivity, registerActivityForResult, videoInfo.path)
        }
        return true
    }

    /**
     * Only videos with a positive duration are shared, and the rest get the video_short toast.
     */
    private fun shareVideo(videoInfo: VideoInfo): Boolean {
        if (videoInfo.duration > 0L)
            activity?.let { it.shareVideo(videoInfo.videoUri) }
        else
            activity?.let { it.showToast(R.string.video_short) }
        return true
    }

    /**
     * renamePosition is recorded even when the video is too short and no dialog opens. The dialog
     * is prefilled with the name minus ".mp4", and OK runs renameVideo before dismissing.
     */
    private fun showRenameVideoDialog(videoInfo: VideoInfo, position: Int): Boolean {
        renamePosition = position
        if (videoInfo.duration > 0L)
            context?.let { context ->
                viewModel.selectedVideo.value = videoInfo
                RenameDialog.Builder(requireActivity(), context, currentTheme)
                    .setTitle(R.string.mj)
                    .setHint(R.string.qa)
                    .setText(videoInfo.name.replace(".mp4", ""))
                    .setPositiveButton(android.R.string.ok) { dialog, inputText ->
                        renameVideo(context, videoInfo, inputText)
                        dialog.dismiss()
                    }
                    .create()
                    .showWithLayout()
            }
        else
            context?.let { it.showToast(R.string.video_short) }
        return true
    }

    /**
     * selectedVideo is set before the dialog opens. Only the positive button deletes, and the
     * negative button just dismisses.
     */
    private fun confirmDelete(videoInfo: VideoInfo): Boolean {
        activity?.let { activity ->
            viewModel.selectedVideo.value = videoInfo
            AlertDialog.Builder(
                activity,
                if (currentTheme == 2) R.style.LightDialog
                else R.style.NightDialog
            )
                .setTitle(R.string.da)
                .setMessage(R.string.dd)
                .setPositiveButton(R.string.d_) { dialog, _ ->
                    deleteVideo(activity, videoInfo)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.hm) { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
        return true
    }

    /**
     * A null video is ignored. On a true result from the loader the row is removed with a toast,
     * and a SecurityException goes to handleDeleteSecurityError.
     */
    fun deleteVideo(activity: FragmentActivity, videoInfo: VideoInfo?) {
        videoInfo ?: return
        if (RecordVideoLoader.deleteMediaFile(activity, videoInfo.videoUri, { e ->
                handleDeleteSecurityError(e)
            })) {
            finishDelete(activity, videoInfo)
        }
    }

    private fun finishDelete(context: Context, videoInfo: VideoInfo) {
        context.showToast(R.string.df)
        removeVideoItem(videoInfo)
    }

    /**
     * Same branching as handleRenameSecurityError, except that the intent sender is launched
     * through startIntentSenderFirst.
     */
    private fun handleDeleteSecurityError(e: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e is RecoverableSecurityException)
                activity?.let {
                    val sender = e.userAction.actionIntent.intentSender
                    with(AndroidUtils) { it.startIntentSenderFirst(sender) }
                }
            else context?.let { it.showToast(R.string.file_not_exist) }
        } else
            context?.let { it.showToast(R.string.db) }
    }

    /**
     * The progress bar appears at once, and loading starts 3000 ms later on the main looper. If
     * the fragment has lost its context by then, nothing loads.
     */
    fun reloadDelayed() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            context?.let { viewModel.loadData(it) }
        }, 3000)
    }

    /**
     * A stored value of 1 gives 3 when the system reports night mode and 2 otherwise, and any
     * other stored value is used as is. For example, pref 1 with system night on gives
     * currentTheme 3 and the black content background. isSwitch is false from initView because the
     * adapter does not exist yet.
     */
    fun applyTheme(isSwitch: Boolean) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        themePref = mSharedPreferences.getInt("theme", 1)
        if (themePref == 1) {
            context?.apply {
                val uiModeManager =
                    getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                currentTheme =
                    if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES)
                        3 else 2
            }
        } else {
            currentTheme = themePref
        }
        if (currentTheme == 2) {
            requireView().findViewById<RelativeLayout>(
                R.id.list_fragment_ll_root
            ).setBackgroundColor(resources.getColor(R.color.white))
        } else {
            requireView().findViewById<RelativeLayout>(
                R.id.list_fragment_ll_root
            ).setBackgroundColor(resources.getColor(R.color.black_theme_content_bg))
        }
        if (isSwitch) videoListAdapter.setTheme(currentTheme)
    }

    /**
     * The selectionLiveData observer in initAfterView then tells MainActivity and redraws the
     * list.
     */
    fun toggleSelectionMode() {
        val currentMode = viewModel.isSelectionMode
        viewModel.setSelectionMode(!currentMode)
    }

    /**
     * The view model receives the adapter's own list and no per-row change is reported, so the
     * whole list is redrawn.
     */
    fun syncListState() {
        viewModel.removeVideos(videoListAdapter.data)
        videoListAdapter.notifyDataSetChanged()
    }

    override fun getLayoutId(): Int = R.layout.fragment_record_video

    /**
     * The launcher is registered here so castVideo has it before any menu can open.
     */
    override fun initData() {
        super.initData()
        registerActivityForResult = ResultLauncher.register(this)
        loadVideos()
    }

    override fun initObserver() {
        super.initObserver()
        context?.let {
            val intentFilter = IntentFilter()
            intentFilter.addAction("action_delete_to_refresh")
            intentFilter.addAction("action_click_new")
            intentFilter.addAction("video_page_delete")
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, intentFilter)
        }
    }

    override fun initView() {
        super.initView()
        applyTheme(false)
        setupRecyclerView()
    }

    /**
     * Turning off change animations keeps notifyItemChanged from cross-fading the row. The cast
     * requires the item animator to be a SimpleItemAnimator.
     */
    override fun initListener() {
        super.initListener()
        (requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    /**
     * Clears any selection left in the view model when the fragment is created, so the list does
     * not start in a stale selection state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.clearSelection()
    }

    /**
     * The theme is reapplied only when the stored preference differs from themePref, and the
     * adapter is switched as well.
     */
    override fun onResume() {
        super.onResume()
        if (mSharedPreferences.getInt("theme", 1) != themePref) {
            applyTheme(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop with the view. Only MainActivity
     * is told about the selection mode, although both hosts get title refreshes.
     */
    override fun initAfterView() {
        super.initAfterView()

        viewModel.videoList.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            updateEmptyView(it)
            videoListAdapter.setList(it)
        }
        viewModel.selectionLiveData.observe(viewLifecycleOwner) {
            (activity as? MainActivity)?.setSelectMode(it)
            videoListAdapter.notifyDataSetChanged()
        }

        // A tap on the row body opens or selects the video, and a tap on ivMore opens the item
        // menu.
        videoListAdapter.setOnItemChildClickListener { adapter, view, i ->
            when (view.id) {
                R.id.itemView -> onItemClick(adapter, i)
                R.id.ivMore -> showItemMenu(view, i)
            }
        }

        // Toggles the pressed video, then flips selection mode, and returns true to consume the
        // press. For example, outside selection mode, long-pressing row 2 selects it and turns the
        // mode on. A later long press flips the mode off again.
        videoListAdapter.setOnItemLongClickListener { adapter, _, i ->
            viewModel.toggleVideoSelection(adapter.data[i] as VideoInfo)
            toggleSelectionMode()
            refreshHostSelectTitle()
            true
        }

    }

    companion object {
        /**
         * The simple class name, "RecordVideoFragment".
         */
        val TAG: String = RecordVideoFragment::class.java.simpleName

        fun newInstance(): RecordVideoFragment {
            return RecordVideoFragment()
        }
    }
}
