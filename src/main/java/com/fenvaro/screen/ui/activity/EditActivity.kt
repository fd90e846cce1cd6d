/*
 * Hosts the editor. onCreate reads the "video_uri", "edit_action" and "nav_graph" extras, and when
 * a URI is given it preselects the matching VideoItem in TranscodeState. It then runs the media
 * permission flow. On grant, the action code chooses the media type and the select mode in
 * MediaExploreViewModel, and the graph from the extra is inflated into the edit_host_fragment
 * NavHostFragment. initData applies the theme from the "theme" preference, and initView draws edge
 * to edge, padding the container's bottom by the system-bar inset.
 */
package com.fenvaro.screen.ui.activity

import android.app.UiModeManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BindingBaseActivity as BaseActivity
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import com.fenvaro.videotoolui.LifePermissionListener
import com.fenvaro.videotoolui.PermissionUtils
import com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel
import databinding.ActivityEditBinding
import permission.LifecycleHelper
import permission.PermissionRequest
import statusbar.StatusBarHelper
import viewmodel.TranscodeState

class EditActivity : BaseActivity<ActivityEditBinding>() {

    /**
     * Holds the action, edit index and selection for the editor; it is filled from the launch
     * intent here and again in the permission callback.
     */
    private val editViewModel: TranscodeState by viewModels()

    /**
     * Activity-scoped, so these survive configuration changes and are shared with anything that
     * obtains them from this activity.
     */
    val mediaStoreViewModel: MediaStoreViewModel by viewModels()
    val mediaExploreViewModel: MediaExploreViewModel by viewModels()

    private lateinit var permissionsFlow: PermissionRequest
    private var videoUri: String? = null
    /**
     * The value -1 means the extra was missing; a navGraph of -1 shows an error toast instead of
     * navigating.
     */
    private var editAction = -1
    private var navGraph = -1
    private var themePreference: Int = 1
    private var resolvedTheme: Int = 2
    override fun initData() {
        applyTheme()
    }

    override fun initView() {
        super.initView()
        // Content is drawn behind the system bars, and the inset listener below then adds bottom
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // 按插入区域底部设置内边距
        ViewCompat.setOnApplyWindowInsetsListener(binding.container) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom padding is replaced; for example, a 48px navigation bar gives a
            // bottom padding of 48 while the other sides keep their layout values.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityEditBinding {
        return ActivityEditBinding.inflate(layoutInflater)
    }

    /**
     * Passes permissionsFlow and Config's required permissions to PermissionUtils, so
     * permissionsFlow must already be set when this is called.
     */
    private fun requestMediaPermissions(action: Int) {
        PermissionUtils.go2WithPermission(this,
            permissionsFlow,
            object : LifePermissionListener(lifecycleScope) {
                override fun onPermissionsUpdated() {
                    mediaExploreViewModel.loadMedia()
                    // Without an external URI, any earlier selection is cleared; with one, the
                    // item preselected in onCreate is kept.
                    if (videoUri == null) {
                        editViewModel.clearSelection()
                    }
                    super.onPermissionsUpdated()
                }

                override fun onPermissionGranted() {
                    editViewModel.transcodeActionFlag = action
                    editViewModel.editIndex = -1
                    // The video actions use media type 0, the audio actions (12800..12803) type 1.
                    // Actions 12544, 12548, 12549, 12800, 12802 and 12803 allow multi-select, while
                    // 12545, 12551 and 12801 allow a single item.
                    when (action) {
                        12544 -> {
                            mediaExploreViewModel.setMediaType(0)
                            mediaExploreViewModel.isMultiSelect.value = true
                        }

                        12545 -> {
                            mediaExploreViewModel.setMediaType(0)
                            mediaExploreViewModel.isMultiSelect.value = false
                        }

                        12548, 12549 -> {
                            mediaExploreViewModel.setMediaType(0)
                            mediaExploreViewModel.isMultiSelect.value = true
                        }

                        12551 -> {
                            mediaExploreViewModel.setMediaType(0)
                            mediaExploreViewModel.isMultiSelect.value = false
                        }

                        12800, 12802, 12803 -> {
                            mediaExploreViewModel.setMediaType(1)
                            mediaExploreViewModel.isMultiSelect.value = true
                        }

                        12801 -> {
                            mediaExploreViewModel.setMediaType(1)
                            mediaExploreViewModel.isMultiSelect.value = false
                        }
                    }
                    if (navGraph != -1) {
                        // The cast throws if the fragment with that id is not a NavHostFragment.
                        val navController = (supportFragmentManager.findFragmentById(R.id.edit_host_fragment) as NavHostFragment).navController
                        val navGraphTemp = navController.navInflater.inflate(navGraph)
                        // Assigning a graph makes the controller navigate to that graph's start
                        // destination.
                        navController.graph = navGraphTemp
                    } else {
                        Toast.makeText(
                            this@EditActivity,
                            R.string.fenvaro_error,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }, Config.getRequiredPermissions(), true)
    }

    private fun applyTheme() {
        themePreference = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 1)
        // 主题值为 1 时按系统夜间模式决定
        resolvedTheme = if (themePreference == 1) {
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            themePreference
        }
        // Only 2 selects the light style; 3 or any other stored number selects the dark style.
        if (resolvedTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
            StatusBarHelper.setLightMode(this)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
            StatusBarHelper.setDarkMode(this)
        }
        window.navigationBarColor = getColor(R.color.editor_base_back_ground)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Media is preloaded only when permission is already held; otherwise loading waits for
        // onPermissionsUpdated.
        if (PermissionUtils.hasPermissions(this, Config.getRequiredPermissions())) {
            mediaExploreViewModel.loadMedia()
            mediaStoreViewModel.reloadMedia()
        }
        permissionsFlow = LifecycleHelper.createPermissionRequest(this)
        videoUri = intent.getStringExtra("video_uri")
        editAction = intent.getIntExtra("edit_action", -1)
        navGraph = intent.getIntExtra("nav_graph", -1)
        // Copying to a local val lets the compiler smart-cast it to non-null, which it cannot do
        // for a mutable property.
        val videoUri = this.videoUri
        if (videoUri != null) {
            editViewModel.isExternalLaunch = true
            val uri = Uri.parse(videoUri)
            // fromUri returns null when it cannot build an item from the URI; that path shows an
            // error toast and finishes the activity.
            VideoItem
                .fromUri(
                    this,
                    uri
                )?.let { videoItem ->
                    editViewModel.selectedItem.value = videoItem
                    // Both the single selection and the selection list receive the same item, so
                    // readers of either one see it.
                    editViewModel.selectedItems
                        .value = mutableListOf<MediaItem>(
                                videoItem
                            )
                } ?: let {
                Toast.makeText(this, getString(R.string.fenvaro_error), Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        }
        // This runs even when editAction is -1, in which case no branch of the when matches.
        requestMediaPermissions(editAction)
    }
}
