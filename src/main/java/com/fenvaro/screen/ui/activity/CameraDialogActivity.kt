/*
 * Shows a camera dialog from an activity whose own window is shrunk to one pixel in the top-left
 * corner, with no layout limits. initData reads the "theme" preference and resolves it to a theme
 * number, then creates and shows the dialog with that number. The dialog is stored in a
 * companion-object field, so other code can ask whether it is showing or dismiss it without
 * holding the activity. Closing the dialog finishes the activity.
 */
package com.fenvaro.screen.ui.activity

import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import com.fenvaro.screen.ui.base.BindingBaseActivity as BaseActivity
import databinding.ActivityCameraDialogBinding
import dialog.CameraDialog

/**
 * 显示摄像头弹窗的 Activity，弹窗关闭时结束自身
 */
class CameraDialogActivity : BaseActivity<ActivityCameraDialogBinding>() {
    companion object {
        /**
         * Shared across instances and reassigned on every showCameraDialog, so the companion
         * functions act on the most recently created dialog.
         */
        private lateinit var cameraDialog: CameraDialog

        fun start(context: Context) {
            val intent = Intent(context, CameraDialogActivity::class.java)
            // The context may not be an activity, and starting an activity from a non-activity
            // context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun dismissDialog() {
            // Before any instance has created a dialog the lateinit field is unset, and reading it
            // would throw UninitializedPropertyAccessException.
            if (::cameraDialog.isInitialized) {
                cameraDialog.dismiss()
            }
        }

        fun isDialogShowing(): Boolean {
            return ::cameraDialog.isInitialized && cameraDialog.isShowing
        }
    }

    private var themePreference: Int = 1
    /**
     * Becomes 3 when the preference is 1 and system night mode is on, stays 2 when night mode is
     * off, and otherwise copies the stored preference.
     */
    private var resolvedTheme: Int = 2

    override fun initData() {
        super.initData()
        resolveTheme()
        showCameraDialog()
    }

    override fun initView() {
        super.initView()
        // 窗口缩为左上角 1x1 像素
        setupWindowLayout()
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityCameraDialogBinding {
        return ActivityCameraDialogBinding.inflate(layoutInflater)
    }

    /**
     * 设置窗口布局（左上角 1x1 像素）
     */
    private fun setupWindowLayout() {
        val window = window
        window.setGravity(Gravity.TOP or Gravity.START)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.setAttributes(params)
    }

    private fun resolveTheme() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        themePreference = preferences.getInt("theme", 1)
        // 主题值为 1 时按系统夜间模式决定
        if (themePreference == 1) {
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            resolvedTheme = if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            // Any other stored value passes through unchanged; for example, a stored 3 gives 3.
            resolvedTheme = themePreference
        }
    }

    /**
     * 显示摄像头弹窗
     */
    private fun showCameraDialog() {
        cameraDialog = CameraDialog(this, resolvedTheme)
        cameraDialog.show()
        // Every dismissal, whether from dismissDialog or from the user, ends in finish(), so the
        // one-pixel activity does not stay behind.
        cameraDialog.setOnDismissListener { dialog -> onDialogDismissed(dialog) }
    }

    /**
     * 弹窗关闭回调
     */
    private fun onDialogDismissed(dialog: DialogInterface) {
        // 弹窗关闭时，结束当前 Activity
        finish()
    }

}
