/*
 * Fills the shared view model from the launch intent, resolves one media URI from the intent, and
 * once permissions are granted queries that media off the main thread and publishes the results to
 * the view model on Main. Banner ads load at most once per activity instance, only after the
 * consent request reports success, and the container is released in onDestroy. The two transcode
 * action flags are written to saved state and read back after recreation under matching keys.
 */
package com.fenvaro.videotoolui

import android.net.Uri
import android.os.Bundle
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
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaHelper
import promotion.FileSelectListener
import promotion.VideoToolUtils
import consent.ConsentCallback
import permission.LifecycleHelper
import permission.PermissionRequest
import statusbar.StatusBarUtils
import viewmodel.TranscodeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.ArrayList

class AudioClipActivity : AppCompatActivity(), FileSelectListener {
    /**
     * Passes the paths on and always reports the selection as handled.
     */
    override fun onFilesSelected(result: ArrayList<String>): Boolean {
        VideoToolUtils.handleSelectedFiles(result)
        return true
    }

    private val viewModel: TranscodeState by viewModels()
    private lateinit var permissionsFlow: PermissionRequest
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var adContainer: ViewGroup? = null
    /**
     * Keeps the consent request and banner load to one per activity instance, because onPostResume
     * runs on every resume.
     */
    private var adLoadRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Falls back to 12801 when the intent is null or lacks the extra.
        viewModel.transcodeActionFlag =
            intent?.getIntExtra("request_action_flag", 12801)
                ?: 12801
        viewModel.needPermission = true
        viewModel.isExternalLaunch = true
        // Defaults to true when the intent or the extra is absent.
        viewModel.needStartHomeActivity = (
            intent?.getBooleanExtra(
                "request_need_start_home_activity",
                true
            ) ?: true
        )
        super.onCreate(savedInstanceState)
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        setContentView(R.layout.audio_clip_activity)
        StatusBarUtils.setStyle(
            this,
            resources.getBoolean(R.bool.main_theme_light),
            R.color.editor_base_back_ground
        )
        appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.audio_clip_audio_edit))
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                //自定义导航返回的事件
                false
            }
            .build()
        adContainer = findViewById(R.id.global_ad_container)
        VideoToolUtils.loadAppList(this, "/MediaAppList.xml")
        val intent = intent
        // The URI is taken from the intent data, else the first clipData item, else a file path
        // extra; each later source is read only while the URI is still null, so an intent with no
        // data and two clip items uses the first item.
        var uri: Uri? = null
        if (intent != null) {
            uri = intent.data
            if (uri == null) {
                val clipData = intent.clipData
                if (clipData != null && clipData.itemCount > 0) {
                    uri = clipData.getItemAt(0).uri
                }
                if (uri == null) {
                    val item = intent.getStringExtra("media_path")
                    if (item != null) {
                        uri = Uri.fromFile(File(item))
                    }
                }
            }
        }
        // 1 when the caller asked for a result, otherwise -1
        var acs =
            intent?.getBooleanExtra("ask_result", false)?.let { if (it) 1 else -1 } ?: -1
        // Stored in the view model so it is saved and restored together with transcodeActionFlag.
        viewModel.specialTranscodeActionFlag = acs
        // With no resolvable URI, no permission request is made and the selection is left
        // unchanged.
        uri?.let {
            PermissionUtils.go2WithPermission(
                this,
                permissionsFlow,
                object : LifePermissionListener(lifecycleScope) {
                    override fun goOnResume() {
                        // Runs in viewModelScope on Dispatchers.Default, so the query is bound to
                        // the view model rather than to this activity instance.
                        viewModel.viewModelScope.launch(Dispatchers.Default) {
                            var audioList: List<MediaItem>? =
                                MediaHelper.queryMedia(contentResolver, it, null)
                            // Only a null result triggers the single-item fallback; an empty list
                            // skips it and ends in the error toast.
                            if (audioList == null) {
                                val audioItem =
                                    MediaItem.fromUri(applicationContext, it)
                                if (audioItem != null) {
                                    audioList = listOf(audioItem)
                                }
                            }
                            // Values the UI observes are written only after switching back to the
                            // main thread.
                            withContext(Dispatchers.Main) {
                                if (!audioList.isNullOrEmpty()) {
                                    // The whole list becomes the selection and its first entry the
                                    // current item.
                                    viewModel.selectedItems.value = audioList.toMutableList()
                                    viewModel.selectedItem.value = audioList[0]
                                } else {
                                    Toast.makeText(
                                        this@AudioClipActivity,
                                        R.string.file_error_format,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }

                }, Config.getRequiredPermissions(), false
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the banner only if the container view was found, then drops the reference so
        // nothing holds the view.
        adContainer?.let { AdsHelper.getInstance(application).destroyBannerAd(it) }
        adContainer = null
        VideoToolUtils.clearFileSelectListener(application)
    }

    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            // The flag is set before the asynchronous consent request, so a resume that happens
            // while it is pending does not start a second one.
            if (!adLoadRequested) {
                adLoadRequested = true
                VideoToolUtils.requestConsent(this@AudioClipActivity, object : ConsentCallback {
                    override fun onConsentInfoUpdateSuccess() {
                        adContainer?.let {
                            AdsHelper.getInstance(application).loadBannerAd(this@AudioClipActivity, it)
                        }
                    }

                    // A consent failure is ignored, so no banner is loaded on this activity
                    // instance.
                    override fun onConsentInfoUpdateFailure(msg: String) {

                    }

                })
            }
            // Runs on every resume, unlike the once-only ad request above.
            VideoToolUtils.refreshGifts(this@AudioClipActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Uses 12545 when the key is missing from the restored bundle.
        viewModel.transcodeActionFlag = savedInstanceState.getInt(
            "current_transcode_action_flag",
            12545
        )
        viewModel.specialTranscodeActionFlag =
            savedInstanceState.getInt("current_special_transcode_action_flag", -1)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match those read in onRestoreInstanceState.
        outState.putInt("current_transcode_action_flag", viewModel.transcodeActionFlag)
        outState.putInt(
            "current_special_transcode_action_flag",
            viewModel.specialTranscodeActionFlag
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(navController, appBarConfiguration)
    }

    companion object
}
