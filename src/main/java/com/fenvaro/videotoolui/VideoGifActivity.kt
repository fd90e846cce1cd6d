/*
 * Opens a video handed in from outside (intent data, first clip item or a "media_path" file path)
 * and loads it into the shared TranscodeState view model as the current selection. Launch flags
 * from the intent are copied into the view model before super.onCreate. Once the permission flow
 * reaches its resume callback, the Uri is queried on an IO coroutine and the result is published
 * on the main thread. The first resume registers the file-select listener and requests consent,
 * loading the banner only when consent succeeds; onDestroy undoes both. The two transcode flags
 * travel through the instance-state bundle so they survive recreation.
 */
package com.fenvaro.videotoolui

import android.os.Bundle
import android.net.Uri
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaHelper
import com.fenvaro.videotoolbase.data.VideoItem
import permission.LifecycleHelper
import permission.PermissionRequest
import viewmodel.TranscodeState
import consent.ConsentCallback
import statusbar.StatusBarUtils
import promotion.VideoToolUtils
import promotion.FileSelectListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class VideoGifActivity : AppCompatActivity(), FileSelectListener {

    companion object

    private lateinit var appBarConfiguration: AppBarConfiguration

    private lateinit var navController: NavController

    /**
     * Banner Ad Container
     */
    private var adContainer: ViewGroup? = null

    /**
     * Set on the first onPostResume so listener registration and the consent request run once per
     * activity instance; it is not saved to the bundle, so a recreated activity repeats them.
     */
    private var consentChecked = false

    /**
     * The flow request permission
     */
    private lateinit var permissionsFlow: PermissionRequest

    private val viewModel: TranscodeState by viewModels()

    /**
     * Hands the paths to VideoToolUtils and always reports them as handled; this listener is
     * registered in onPostResume and cleared in onDestroy.
     */
    override fun onFilesSelected(paths: ArrayList<String>): Boolean {
        VideoToolUtils.handleSelectedFiles(paths)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model flags are written before super.onCreate so they are already set when
        // fragments are recreated; getIntExtra supplies the default for a missing extra, and the
        // elvis supplies it for a null intent.
        val intent = intent
        // Use the requested flag to setup transcode action flag
        viewModel.transcodeActionFlag = intent?.getIntExtra(
            "request_action_flag",
            12551
        ) ?: 12551
        viewModel.isExternalLaunch = true
        // Set special transcode action flag to default
        viewModel.specialTranscodeActionFlag = 0
        // Whether need start home activity or not
        viewModel.needStartHomeActivity = intent?.getBooleanExtra(
            "request_need_start_home_activity",
            true
        ) ?: true
        super.onCreate(savedInstanceState)
        // Must be assigned before go2WithPermission below reads it, since the property is
        // lateinit.
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        setContentView(R.layout.video_gif_activity)
        StatusBarUtils.setStyle(
            this,
            resources.getBoolean(R.bool.main_theme_light),
            R.color.editor_base_back_ground
        )
        // init AppBarConfiguration
        appBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_video_gif
        ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        adContainer = findViewById(R.id.global_ad_container)
        VideoToolUtils.loadAppList(this, "/MediaAppList.xml")
        // Data Parse: intent data, then the first clip item, then a file path extra
        var uri = intent?.data
        // Example: a share intent with no data but one clip item uses that item's Uri; with
        // neither, a "media_path" extra is wrapped as a file Uri. A null intent leaves uri null
        // and nothing is loaded.
        if (intent != null && uri == null) {
            val clipData = intent.clipData
            uri = if (clipData != null && clipData.itemCount > 0) {
                clipData.getItemAt(0).uri
            } else null
            if (uri == null) intent.getStringExtra("media_path")?.let {
                uri = Uri.fromFile(File(it))
            }
        }
        uri?.let { c ->
            PermissionUtils.go2WithPermission(
                this,
                permissionsFlow,
                object : LifePermissionListener(lifecycleScope) {
                    override fun goOnResume() {
                        // viewModelScope keeps the query alive across activity recreation, and
                        // Dispatchers.IO keeps the content resolver work off the main thread.
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            var videos: List<VideoItem>? = MediaHelper.queryMedia(
                                contentResolver, c, null
                            )?.filterIsInstance<VideoItem>()
                            // Only a null query result falls back to VideoItem.fromUri; a non-null
                            // empty list skips the fallback and ends in the error toast.
                            if (videos == null) {
                                VideoItem.fromUri(applicationContext, c)?.let {
                                    videos = listOf(it)
                                }
                            }
                            // Toast and LiveData.value assignment both need the main thread.
                            withContext(Dispatchers.Main) {
                                if (videos.isNullOrEmpty()) {
                                    Toast.makeText(
                                        this@VideoGifActivity,
                                        R.string.file_error_format,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // The whole list is published before the first item becomes
                                    // the selected one; the else branch guarantees the list is
                                    // non-empty, so the !! and index 0 hold.
                                    viewModel.selectedItems.value =
                                        videos!!.toMutableList()
                                    viewModel.selectedItem.value =
                                        videos!![0]
                                }
                            }
                        }
                    }
                },
                Config.getRequiredPermissions(),
                false
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The banner is destroyed and the reference dropped so the container view is not kept
        // after the activity ends.
        adContainer?.let {
            AdsHelper.getInstance(application).destroyBannerAd(it)
        }
        adContainer = null
        VideoToolUtils.clearFileSelectListener(application)
    }

    override fun onPostResume() {
        super.onPostResume()
        // onPostResume runs on every resume. Only the consent block is guarded by consentChecked,
        // while refreshGifts is called each time.
        lifecycleScope.launch {
            // Consent and the banner ad are set up only once
            if (!consentChecked) {
                VideoToolUtils.setFileSelectListener(this@VideoGifActivity, this@VideoGifActivity)
                consentChecked = true
                VideoToolUtils.requestConsent(this@VideoGifActivity, object : ConsentCallback {
                    override fun onConsentInfoUpdateFailure(msg: String) {}

                    // The banner is loaded only on a successful consent update; on failure the
                    // container stays empty.
                    override fun onConsentInfoUpdateSuccess() {
                        adContainer?.let {
                            AdsHelper.getInstance(application).loadBannerAd(this@VideoGifActivity, it)
                        }
                    }
                })
            }
            // Runs on every resume, unlike the guarded consent block above.
            VideoToolUtils.refreshGifts(this@VideoGifActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore transcode action flag
        viewModel.transcodeActionFlag = savedInstanceState.getInt(
            "current_transcode_action_flag",
            12545
        )
        // Restore special transcode action flag
        viewModel.specialTranscodeActionFlag = savedInstanceState.getInt(
            "current_special_transcode_action_flag",
            0
        )
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save current transcode action flag
        outState.putInt(
            "current_transcode_action_flag",
            viewModel.transcodeActionFlag
        )
        // Save special transcode action flag
        outState.putInt(
            "current_special_transcode_action_flag",
            viewModel.specialTranscodeActionFlag
        )
    }

    /**
     * Support for navigateUp
     *
     * @return navigateUp
     */
    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(navController, appBarConfiguration)
    }
}
