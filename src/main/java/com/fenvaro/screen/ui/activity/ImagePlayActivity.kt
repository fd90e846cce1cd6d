/*
 * Full-screen image viewer. launch stores the list and start index in companion fields and starts
 * the activity, whose pager opens at that index. In view mode the toolbar buttons forward to
 * methods on the fragment of the current page; in select mode only a check box shows, and tapping
 * it toggles that image and refreshes the selected-count title. Each page change updates
 * currentIndex, the title or check state, and the screen orientation from the image's resolution.
 * A media-unmount receiver closes the viewer when the image being shown lies under a marked path.
 */
package com.fenvaro.screen.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.fragment.ImagePlayFragment
import com.fenvaro.screen.ui.utils.setFullScreen
import com.fenvaro.screen.ui.utils.setTransparentSystemBars
import com.fenvaro.screen.ui.utils.showToast
import app.player.ImageSelectionManager
import kotlinx.android.synthetic.main.activity_img_play.*
import screen.ui.adapter.ImagePagerAdapter

class ImagePlayActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_img_play

    private var selectMode = false

    companion object {
        /**
         * Static, so the list and index are shared by every instance and survive activity
         * recreation, but not process restart, where imageList starts out null again.
         */
        private var imageList: List<ImageInfo>? = null
        private var currentIndex = 0

        /**
         * @param itemInfo The current [ImageInfo] to play.
         * @param listImg A list of [ImageInfo] to be played.
         * @param isSelect Whether the playback interface is for selecting images.
         */
        fun launch(
                context: Context,
                itemInfo: ImageInfo,
                listImg: List<ImageInfo>,
                isSelect: Boolean = false,
                view: ImageView? = null
        ) {
            val intent = Intent(context, ImagePlayActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The list is not put in the intent; only isSelect travels as an extra, so launch
                // must run before the activity reads these fields.
                imageList = listImg
                currentIndex = listImg.indexOf(itemInfo)
                putExtra("isSelect", isSelect)
            }

            context.startActivity(intent)
            if (context is Activity) {
                // The zoom-in enter animation is applied only when the caller is an Activity.
                context.overridePendingTransition(R.anim.zoom_in, 0)
            }
        }
    }

    /**
     * Runs only for unmounts matching the file-scheme filter from registerMediaReceiver, and
     * finishes the viewer only when the current image's path contains the marker string.
     */
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_MEDIA_UNMOUNTED -> {
                    imageList?.let {
                        if (it[currentIndex].imagePath.contains("screenrecorder.screenshot.videorecorder")) {
                            this@ImagePlayActivity.showToast(R.string.file_not_exist)
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun beforeSetContentView() {
        setTransparentSystemBars()
    }

    /**
     * With no list the activity finishes at once; super.onCreate still runs first, as Android
     * requires, and sets up the layout and receiver that onDestroy releases.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, because the setup it triggers runs setupPager, which already
        // needs selectMode.
        selectMode = (intent.getBooleanExtra("isSelect", false))
        super.onCreate(savedInstanceState)
        // Null when the activity starts without launch having filled the list, for example after
        // process restart; the activity then shows an error toast and closes with the zoom-out
        // animation.
        if (imageList == null) {
            showToast(R.string.e9)
            finish()
            overridePendingTransition(0, R.anim.zoom_out)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // In select mode, tells local listeners that the selection may have changed.
        if (selectMode) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("update_img_select"))
        }
        unregisterReceiver(receiver)
    }

    override fun setWidget() {
        super.setWidget()
        imageCover.toggleVisibility({ show -> setFullScreen(show) }, autoHide = false)
        setupPager()
        registerMediaReceiver()
    }

    override fun initOther() {
        super.initOther()
        detail_iv_cast.setOnClickListener(::handleClick)
        ivShare.setOnClickListener(::handleClick)
        ivDelete.setOnClickListener(::handleClick)
        tvBack.setOnClickListener(::handleClick)
        ivInfo.setOnClickListener(::handleClick)
        ivCheck.setOnClickListener(::handleClick)
    }

    private fun setupPager() {
        imageList?.let { list ->
            view_pager.apply {
                adapter = ImagePagerAdapter(this@ImagePlayActivity, list, selectMode)
                // Keeps up to two pages on each side alive once there are at least two images.
                if (list.size >= 2) offscreenPageLimit = 2
                // false jumps straight to the start page without a scroll animation.
                setCurrentItem(currentIndex, false)
            }

            val info = list[currentIndex]
            if (selectMode) {
                ivInfo.visibility = View.GONE
                ivDelete.visibility = View.GONE
                ivShare.visibility = View.GONE
                detail_iv_cast.visibility = View.GONE
                ivCheck.visibility = View.VISIBLE
                ivCheck.isChecked = ImageSelectionManager.isSelected(info)
                tvTitle.text = String.format(resources.getString(R.string.img_selected), ImageSelectionManager.getSelectedCount())
            } else {
                ivInfo.visibility = View.VISIBLE
                ivDelete.visibility = View.VISIBLE
                ivShare.visibility = View.VISIBLE
                detail_iv_cast.visibility = View.VISIBLE
                ivCheck.visibility = View.GONE
                tvTitle.text = info.disPlayName
            }

            // Keeps currentIndex on the page being shown, so the unmount receiver checks the right
            // image; the title or check box follows the page.
            view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    currentIndex = position
                    imageList?.let {
                        val itemInfo = it[position]
                        if (selectMode) {
                            ivCheck.isChecked = ImageSelectionManager.isSelected(itemInfo)
                        } else {
                            tvTitle.text = itemInfo.disPlayName
                        }

                        // Images with no resolution leave the current orientation as it is.
                        if (itemInfo.resolution.isNotEmpty()) {
                            applyOrientationFor(itemInfo)
                        }
                    }
                }
            })
        }
    }

    private fun registerMediaReceiver() {
        IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            // Media-unmount broadcasts carry a file URI, so the filter must list the file scheme
            // or it will not match them.
            addDataScheme("file")
            registerReceiver(receiver, this)
        }
    }

    private fun handleClick(v: View) {
        when (v.id) {
            R.id.simpleImageView -> setCoverVisible()

            R.id.detail_iv_cast -> getCurrentFragment().shareImage()

            R.id.ivShare -> getCurrentFragment().showInFolder()

            R.id.ivDelete -> getCurrentFragment().showDeleteDialog()

            R.id.tvBack -> getCurrentFragment().finishWithResult(false)

            R.id.ivInfo -> getCurrentFragment().showInfoDialog()

            R.id.ivCheck -> updateSelectionTitle()
        }
    }

    /**
     * Finds the fragment by the tag "f" plus the current page index, so this works only if the
     * adapter's fragments carry that tag; the cast fails if none is found.
     */
    private fun getCurrentFragment(): ImagePlayFragment {
        val tag = "f${view_pager.currentItem}"
        return supportFragmentManager.findFragmentByTag(tag) as ImagePlayFragment
    }

    /**
     * Reached from onActivityResult for request 1001; only RESULT_OK deletes, passing the URI of
     * the image on the current page.
     */
    private fun handleFragmentResult(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            val fragment = supportFragmentManager.findFragmentByTag("f${view_pager.currentItem}") as ImagePlayFragment
            val uri = imageList?.get(view_pager.currentItem)?.imageUri
            fragment.deleteImage(this, uri)
        }
    }

    fun setCoverVisible() {
        imageCover.toggleVisibility({ show -> setFullScreen(show) }, autoHide = false)
    }

    /**
     * The count is read after the toggle, so the title already counts the change.
     */
    private fun updateSelectionTitle() {
        getCurrentFragment().toggleFavorite()
        tvTitle.text = String.format(resources.getString(R.string.img_selected), ImageSelectionManager.getSelectedCount())
    }

    // Portrait when the resolution ("width×height") is taller than wide, otherwise landscape
    private fun applyOrientationFor(info: ImageInfo) {
        val resolution = info.resolution
        // For example "1080×1920" splits into ["1080", "1920"], width 1080 is less than height
        // 1920, so the result is portrait; "1920×1080", or equal sides, gives landscape.
        val arr = resolution.split("\u00D7".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (arr.size == 2) {
            try {
                val width = arr[0].toInt()
                val height = arr[1].toInt()

                requestedOrientation =
                    if (width < height) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes only reach the base class.
        if (requestCode == 1001) handleFragmentResult(resultCode)
    }
}
