/*
 * Screen that shows the current cast image and drives casting of it. showMedia reads the media
 * bean from CastMediaManager, shows its name and image, and schedules loadRunnable, which asks the
 * view model to cast that file. Picking another image or returning from device search leads back
 * to showMedia. Stopping goes through the view model, and its RESULT_OK value closes the screen.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.base.BaseActivity
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import helper.PathUtils
import launcher.ResultLauncher
import media.CastMediaManager
import extension.AdUtils
import utils.StatusBarHelper

class ImageControllerActivity : BaseActivity(), View.OnClickListener {
    private val viewModel by viewModels<ImageControllerViewModel>()

    private lateinit var imageIv: AppCompatImageView
    private lateinit var stopIv: AppCompatImageView
    private lateinit var googleBottomAdFl: FrameLayout
    /**
     * Main-looper handler used only for the delayed cast start; nulled in onDestroy so later posts
     * are ignored.
     */
    private var handler: Handler? = null

    private lateinit var registerActivityForResult: ResultLauncher<Intent, ActivityResult>

    override fun onContentReady() {
        super.onContentReady()
        registerActivityForResult = ResultLauncher.register(this)
        handler = Handler(Looper.getMainLooper())
        showMedia()
    }

    override fun onViewsReady() {
        super.onViewsReady()
        stopIv.setOnClickListener(this)

        // Only RESULT_OK, posted by the view model when casting stops or ends, closes the screen.
        viewModel.resultData.observe(this) {
            if (null != it && Activity.RESULT_OK == it) {
                finish()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.stop_iv -> {
                viewModel.stopCast()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.meun_controller, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending cast start so loadRunnable does not run for a destroyed screen.
        handler?.removeCallbacks(loadRunnable)
        handler = null
        AdUtils.destroyBannerAd(application, googleBottomAdFl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_select_file -> {
                // From Android 13 (TIRAMISU) the image media permission is checked, below it the
                // legacy read-storage permission.
                val checkSelfPermission = ContextCompat.checkSelfPermission(
                    this,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
                )
                if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                    // Asks for a single, local, openable image through the system content picker.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "image/*"
                    registerActivityForResult.launch(
                        intent
                    ) {
                        if (it.resultCode == RESULT_OK && it.data != null) {
                            // Resolves the picked content URI to a file path before building the
                            // media bean, which becomes the current media for the following
                            // showMedia.
                            val path = PathUtils.getPath(this, it.data?.data)
                            CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(this,path))
                            showMedia()
                        }
                    }
                } else {
                    showMessage("Please enable storage permissions!")
                }
            }

            R.id.menu_controller_device_manager -> {
                // Device search opens from the interstitial callback; clear_media_data false keeps
                // the current media so a RESULT_OK return can recast it via showMedia.
                AdUtils.showInterstitialAd(this) {
                    val intent = Intent(this, SearchDeviceActivity::class.java)
                    intent.putExtra("clear_media_data", false)
                    intent.putExtra("theme_dark", isDarkTheme())
                    registerActivityForResult.launch(
                        intent
                    ) {
                        if (it.resultCode == RESULT_OK) {
                            showMedia()
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun applyTheme() {
        super.applyTheme()
        // Views are bound here; stopIv and imageIv are lateinit and used by onViewsReady and
        // showMedia.
        imageIv = findViewById(R.id.image)
        stopIv = findViewById(R.id.stop_iv)
        googleBottomAdFl = findViewById(R.id.google_bottom_ad_fl)
        AdUtils.loadBannerAd(application, googleBottomAdFl)
    }

    override fun getLayoutId(): Int = R.layout.activity_image_controller

    override fun applySystemBarColors(dark: Boolean) {
        StatusBarHelper.applyBarColors(this, true, Color.BLACK, true, Color.BLACK, false)
    }

    private fun showMedia() {
        // The cast start is posted before the image loads, so each call schedules another cast
        // after 300 ms; an earlier pending post is not cancelled here.
        handler?.postDelayed(loadRunnable, 300)
        val data = CastMediaManager.getCurrentMediaBean()
        // With no current media the title and image stay unchanged, and loadRunnable does nothing
        // either.
        data?.let {
            title = it.fileName
            Glide.with(this).load(it.filePath).into(imageIv)
        }

    }

    // Starts casting the current media once the screen has settled
    private val loadRunnable = Runnable {
        // Reads the current bean again at run time, so a selection made in the 300 ms gap is what
        // gets cast.
        CastMediaManager.getCurrentMediaBean()?.let { item ->
            viewModel.playImage(lifecycle, item.filePath, item.fileName)
        }
    }

    companion object {
        /**
         * media_path is not read in this class; the image shown comes from CastMediaManager.
         */
        fun start(
            activity: Activity, path: String? = null
        ) {
            val intent = Intent(activity, ImageControllerActivity::class.java)
            intent.putExtra("media_path", path)
            intent.putExtra("theme_dark", true)
            activity.startActivity(intent)
        }
    }

}
