/*
 * Opens a video handed over by another app's intent and passes it to the editor through the
 * activity-scoped TranscodeState view model. onCreate first copies action flags from the intent
 * into the view model. It then resolves a Uri from the intent and, once the required permissions
 * are granted, queries the media on the IO dispatcher and posts the list and its first item on the
 * main thread. onPostResume registers the file-select listener and asks for consent once, loading
 * a banner ad on success. onDestroy undoes both, and the save and restore callbacks carry the two
 * action flags across recreation.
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
import androidx.navigation.ui.navigateUp
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaHelper
import com.fenvaro.videotoolbase.data.VideoItem
import consent.ConsentCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permission.LifecycleHelper
import permission.PermissionRequest
import promotion.FileSelectListener
import promotion.VideoToolUtils
import statusbar.StatusBarUtils
import viewmodel.TranscodeState
import java.io.File

class VideoClipActivity : AppCompatActivity(), FileSelectListener {
    /**
     * Obtained with viewModels(), so it outlives configuration changes and keeps the selected
     * items when the activity is rebuilt.
     */
    private val viewModel: TranscodeState by viewModels()
    lateinit var permissionsFlow: PermissionRequest
    lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var adContainer: ViewGroup? = null
    /**
     * A plain field, so it resets to false whenever the activity instance is recreated, and
     * consent is asked again.
     */
    private var consentChecked: Boolean = false

    /**
     * Always reports the selection as handled after passing the paths on.
     */
    override fun onFilesSelected(result: ArrayList<String>): Boolean {
        VideoToolUtils.handleSelectedFiles(result)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are assigned before super.onCreate, so anything created during super.onCreate
        // already sees them. A missing intent or extra gives 12545, the same default used on
        // restore.
        viewModel.transcodeActionFlag = (
            intent?.getIntExtra(
                "request_action_flag",
                12545
            ) ?: 12545
        )
        viewModel.isExternalLaunch = true
        viewModel.needStartHomeActivity = (
            intent?.getBooleanExtra(
                "request_need_start_home_activity",
                true
            ) ?: true
        )
        // Reset to 0 on every create. onRestoreInstanceState may overwrite it afterwards.
        viewModel.specialTranscodeActionFlag = 0
        super.onCreate(savedInstanceState)
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        setContentView(R.layout.video_clip_activity)
        StatusBarUtils.setStyle(this, resources.getBoolean(R.bool.main_theme_light), R.color.editor_base_back_ground)
        val topLevelDestinations = setOf(
            R.id.video_clip_video_edit
        )
        // Only the video edit destination counts as top level, so navigating up is not offered
        // there.
        appBarConfiguration = AppBarConfiguration(topLevelDestinations)
        adContainer = findViewById<ViewGroup>(R.id.global_ad_container)
        VideoToolUtils.loadAppList(this, "/MediaAppList.xml")
        // Sources are tried in order: intent.data, then the first ClipData item, then a
        // "media_path" extra wrapped as a file Uri. ClipData with zero items, or a first item with
        // a null Uri, falls through to the path extra.
        val mediaUri: Uri? = intent?.let { intent ->
            // 先去找 Uri
            intent.data ?: intent.clipData?.let { clipData ->
                // 从 ClipData 取第一个 Uri
                if (clipData.itemCount > 0) clipData.getItemAt(0).uri else null
            } ?: intent.getStringExtra("media_path")
                ?.let { path ->
                    // 如果是从文件路径传进来的就包成 file:// Uri
                    Uri.fromFile(File(path))
                }
        }
        // With no Uri nothing is queried and the selection LiveData stays untouched.
        if (mediaUri != null) {
            val uri = mediaUri
            PermissionUtils.go2WithPermission(
                this@VideoClipActivity,
                permissionsFlow,
                object : LifePermissionListener(lifecycleScope) {
                    override fun goOnResume() {
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            // Entries that are not VideoItem are dropped. A result holding only
                            // other types becomes an empty list, not null, so the fromUri fallback
                            // below is skipped and the error toast shows.
                            var data: List<VideoItem>? = MediaHelper.queryMedia(contentResolver, uri, null)?.filterIsInstance<VideoItem>()
                            // The direct Uri fallback runs only when the query itself returned
                            // null.
                            if (data == null) {
                                // 不能读取datamanager时的直接文件或uri
                                VideoItem.fromUri(applicationContext, uri)?.also {
                                    data = listOf(it)
                                }
                            }
                            // The Toast needs the main thread, so the result is checked after
                            // switching dispatchers.
                            withContext(Dispatchers.Main) {
                                if (data.isNullOrEmpty()) {
                                    Toast.makeText(
                                        this@VideoClipActivity,
                                        R.string.file_error_format,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // The non-empty check above guarantees data and its first
                                    // element exist here.
                                    viewModel.selectedItems.postValue(data!!.toMutableList())
                                    viewModel.selectedItem.postValue(data!![0])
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
        // The banner is destroyed before the reference is dropped, so the container is not leaked
        // after destruction.
        adContainer?.let {
            AdsHelper.getInstance(application)
                .destroyBannerAd(it)
        }
        adContainer = null
        // Undoes the listener registration made in onPostResume.
        VideoToolUtils.clearFileSelectListener(application)
    }

    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            // Consent is requested once per activity instance, while refreshGifts below runs on
            // every resume.
            if (!consentChecked) {
                VideoToolUtils.setFileSelectListener(this@VideoClipActivity, this@VideoClipActivity)
                consentChecked = true
                VideoToolUtils.requestConsent(this@VideoClipActivity, object : ConsentCallback {
                    // A failure is ignored, so no banner is loaded in that case.
                    override fun onConsentInfoUpdateFailure(msg: String) {
                    }

                    override fun onConsentInfoUpdateSuccess() {
                        // The container is null if the activity was destroyed before the callback
                        // arrived.
                        adContainer?.let {
                            AdsHelper.getInstance(application).loadBannerAd(
                                this@VideoClipActivity,
                                it
                            )
                        }
                    }
                })
            }
            VideoToolUtils.refreshGifts(this@VideoClipActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate, so the saved flags replace those read from the intent.
        // Defaults match the ones in onCreate.
        viewModel.transcodeActionFlag = (
            savedInstanceState.getInt(
                "current_transcode_action_flag",
                12545
            )
        )
        viewModel.specialTranscodeActionFlag = (
            savedInstanceState.getInt(
                "current_special_transcode_action_flag",
                0
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys must match those read in onRestoreInstanceState.
        outState.putInt("current_transcode_action_flag", viewModel.transcodeActionFlag)
        outState.putInt("current_special_transcode_action_flag", viewModel.specialTranscodeActionFlag)
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp(appBarConfiguration)
    }

    companion object
}
