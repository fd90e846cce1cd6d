/*
 * Opens on a media item handed in by an intent and publishes the matching videos to a shared
 * TranscodeState view model. onCreate reads launch flags from extras, resolves one URI from the
 * intent, and after the required permissions are granted queries the media on the IO dispatcher
 * before setting the selection on the main thread. On the first post-resume it requests consent
 * and loads a banner ad only on success; the banner is destroyed in onDestroy. The two action
 * flags survive recreation through the saved instance state.
 */
package com.fenvaro.videotoolui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaHelper
import com.fenvaro.videotoolbase.data.VideoItem
import promotion.VideoToolUtils
import promotion.FileSelectListener
import permission.LifecycleHelper
import permission.PermissionRequest
import consent.ConsentCallback
import statusbar.StatusBarUtils
import viewmodel.TranscodeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Also receives file selections and passes the chosen paths on to VideoToolUtils.
 */
class Video2AudioActivity : AppCompatActivity(), FileSelectListener {
    private lateinit var navController: NavController
    private lateinit var permissionsFlow: PermissionRequest
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var adContainer: ViewGroup? = null
    private val viewModel: TranscodeState by viewModels()
    /**
     * Not saved in the bundle, so a recreated activity asks for consent again.
     */
    private var postResumeHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // These view-model fields are set before super.onCreate; when the intent or extra is
        // missing the flag falls back to 12804.
        viewModel.transcodeActionFlag = (
            intent?.getIntExtra(
                "request_action_flag",
                12804
            ) ?: 12804
        )
        viewModel.isExternalLaunch = true

        viewModel.needStartHomeActivity = (
            intent?.getBooleanExtra(
                "request_need_start_home_activity",
                true
            ) ?: true
        )
        // Reset on every creation; onRestoreInstanceState runs after onCreate, so restored values
        // replace this 0 and the default above.
        viewModel.specialTranscodeActionFlag = 0
        super.onCreate(savedInstanceState)
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        setContentView(R.layout.video_clip_activity)

        StatusBarUtils.setStyle(this@Video2AudioActivity, resources.getBoolean(R.bool.main_theme_light), R.color.editor_base_back_ground)

        // Only this destination counts as top level, so the toolbar shows no up arrow there.
        val topLevelDestinations = setOf(R.id.video_clip_video_edit)
        appBarConfiguration = AppBarConfiguration(topLevelDestinations)
        adContainer = findViewById(R.id.global_ad_container)
      //        3.核心流程初始化
        VideoToolUtils.loadAppList(this, "/MediaAppList.xml")

        //        5.启动方式判
        intent?.let {
            // The URI is taken in order from the data field, the first clip item, then the
            // media_path extra as a file URI; a share with no data and two clip items uses only
            // the first.
            var data = it.data
            if (data == null) {
                val clipData = it.clipData
                if (clipData != null && clipData.itemCount > 0) {
                    data = clipData.getItemAt(0)?.uri
                }
                if (data == null) {
                    val path = it.getStringExtra("media_path")
                    if (path != null) {
                        data = File(path).toUri()
                    }
                }
            }
            // With no URI nothing is requested, and isAdEnable = false means no interstitial sits
            // between the grant and the media query.
            data?.let { uri ->
                PermissionUtils.go2WithPermission(this,
                    permissionsFlow,
                    object : LifePermissionListener(lifecycleScope) {
                        override fun goOnResume() {
                            // The query runs in the view-model scope on the IO dispatcher, off the
                            // main thread.
                            viewModel.viewModelScope.launch(Dispatchers.IO) {
                                // A null query result falls back to a single item built from the
                                // URI. A non-null result with no videos filters to an empty list,
                                // and the fallback is then not tried.
                                val list = MediaHelper.queryMedia(
                                    contentResolver, uri, null
                                )?.filterIsInstance<VideoItem>() ?: VideoItem.fromUri(applicationContext, uri)?.let {
                                    listOf(it)
                                }
                                // The toast and the view-model updates are done on the main
                                // thread.
                                withContext(Dispatchers.Main) {
                                    if (list.isNullOrEmpty()) {
                                        Toast.makeText(this@Video2AudioActivity, R.string.file_error_format, Toast.LENGTH_SHORT).show()
                                    } else {
                                        viewModel.selectedItems.value = list.toMutableList()
                                        // The first video becomes the current item; the full list
                                        // stays in selectedItems.
                                        viewModel.selectedItem.value = list[0]
                                    }
                                }

                            }
                        }
                    }, Config.getRequiredPermissions(), isAdEnable = false)
            }
        }
    }

    /**
     * Always reports the selection as handled.
     */
    override fun onFilesSelected(paths: ArrayList<String>): Boolean {
        VideoToolUtils.handleSelectedFiles(paths)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The banner is destroyed and the reference cleared so the view is not kept past the
        // activity.
        adContainer?.let {
            AdsHelper.getInstance(application).destroyBannerAd(it)
        }
        adContainer = null
        VideoToolUtils.clearFileSelectListener(application)
    }

    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            if (!postResumeHandled) {
                // Set before the request so that later resumes skip consent while gifts are still
                // refreshed each time.
                postResumeHandled = true
                VideoToolUtils.requestConsent(
                    this@Video2AudioActivity,
                    object : ConsentCallback {
                        override fun onConsentInfoUpdateSuccess() {
                            adContainer?.let {
                                AdsHelper.getInstance(application).loadBannerAd(this@Video2AudioActivity, it)
                            }
                        }

                        override fun onConsentInfoUpdateFailure(msg: String) {}
                    })
            }
            VideoToolUtils.refreshGifts(this@Video2AudioActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Missing keys give 12545 and -1, which differ from the onCreate defaults.
        viewModel.transcodeActionFlag = (
            savedInstanceState.getInt(
                "current_transcode_action_flag",
                12545
            )
        )
        viewModel.specialTranscodeActionFlag = (
            savedInstanceState.getInt(
                "current_special_transcode_action_flag",
                -1
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("current_transcode_action_flag", viewModel.transcodeActionFlag)
        outState.putInt("current_special_transcode_action_flag", viewModel.specialTranscodeActionFlag)
    }

    override fun onSupportNavigateUp(): Boolean =
        NavigationUI.navigateUp(navController, appBarConfiguration)

    companion object
}
