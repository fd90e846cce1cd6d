/*
 * Base screen for the cast UI that picks a light or dark style, sets the layout, colours the
 * system bars and wires an optional toolbar. onCreate fixes the order: theme, layout from
 * getLayoutId, bar colours, toolbar, then the subclass hooks from onContentReady through
 * initListener. The theme comes from a theme_dark intent extra when one is present, and otherwise
 * from the system night mode.
 */
package com.fenvaro.ui.cast.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fenvaro.ui.cast.R
import com.google.android.material.appbar.MaterialToolbar
import utils.StatusBarHelper

abstract class BaseActivity : AppCompatActivity() {
    // BaseToolBar
    private var toolbar: MaterialToolbar? = null

    abstract fun getLayoutId(): Int

    protected open fun onContentReady() {}
    protected open fun onViewsReady() {
    }

    protected open fun initView() {}
    protected open fun initData() {}
    protected open fun initListener() {}

    protected open fun isDarkTheme(): Boolean {
        // An explicit extra wins, so theme_dark=false gives the light style even when the system
        // is in night mode.
        return if (intent.hasExtra("theme_dark")){
            intent.extras?.getBoolean("theme_dark") ?: isSystemDark()
        }else {
            isSystemDark()
        }
    }

    protected open fun isSystemDark(): Boolean {
        // Only UI_MODE_NIGHT_YES counts as dark, so NO and UNDEFINED both give false.
        val mode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    // 子类可重写主题方法
    protected open fun applyTheme() {
        val themeRes = if (isDarkTheme()) {
            R.style.Cast_Activity_Dark
        } else {
            R.style.Cast_Activity_Light
        }
        setTheme(themeRes)
    }

    // 子类可重写状态栏颜色方法
    protected open fun applySystemBarColors(isDark: Boolean) {
        StatusBarHelper.setSystemBarColors(
            this,
            isDark,
            StatusBarHelper.getAttrColor(
                this,
                R.attr.barStatusColor
            ),
            isDark,
            StatusBarHelper.getAttrColor(
                this,
                R.attr.barNavigationColor
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set before setContentView, so the layout inflates with it and the bar
        // attributes read next come from it.
        setTheme(if (isDarkTheme()) R.style.Cast_Activity_Dark else R.style.Cast_Activity_Light)
        setContentView(getLayoutId())
        applySystemBarColors(isDarkTheme())
        setupToolbar()
        applyTheme()
        onContentReady()
        onViewsReady()
        initView()
        initData()
        initListener()
    }

    private fun setupToolbar() {
        // A layout without a view with this id leaves the toolbar null, so no action bar or
        // navigation listener is set.
        setToolbar(findViewById(R.id.toolbar))
        getToolbar()?.let { toolbar ->
            setSupportActionBar(toolbar)
        }

        // Routing through onBackPressedDispatcher lets back callbacks registered by subclasses
        // handle the navigation click.
        getToolbar()?.setNavigationOnClickListener { view ->
            onNavigationClick(this@BaseActivity, view)
        }


    }

    protected open fun getToolbar(): MaterialToolbar? {
        return toolbar
    }

    protected open fun setToolbar(toolbar: MaterialToolbar?) {
        this.toolbar = toolbar
    }

    companion object {
        private fun onNavigationClick(activity: BaseActivity, view: View) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        private fun showToast(activity: BaseActivity, msg: String) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    protected open fun showMessage(msg: String) {
        // Posting to the UI thread lets callers show a message from any thread.
        runOnUiThread { showToast(this@BaseActivity, msg) }
    }
}
