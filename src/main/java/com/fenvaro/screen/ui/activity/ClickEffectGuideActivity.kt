/*
 * Sets up a guide screen with three Lottie animations and two expandable sections, themed light or
 * dark and filled with settings-menu paths built from string resources. adjustLottieSizes sizes
 * the animations from the screen width, applyTheme works out currentTheme from the stored "theme"
 * preference or the system night mode and recolours every view, and bindOperationTexts fills in
 * the description and the path text for each device row. currentTheme is the state these methods
 * share: applyTheme writes it, and the arrow-icon helpers that the two toggles use read it. Clicks
 * on the back icon close the screen, and clicks on the two section headers expand or collapse
 * their bodies.
 */
package com.fenvaro.screen.ui.activity

import android.app.UiModeManager
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import app.util2.AndroidUtils
import com.airbnb.lottie.LottieAnimationView
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import statusbar.StatusBarUtils as StatusBarHelper
import com.fenvaro.screen.ui.utils.getDimensionSafe
import com.fenvaro.screen.ui.utils.setStatusBarColor

class ClickEffectGuideActivity : BaseActivity() {
    /**
     * Assigned only inside applyTheme, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSharedPreferences: SharedPreferences
    private var themeSetting = 1 // 1 跟随系统 2 白天 3 黑夜
    /**
     * The resolved theme that the code checks against 2 everywhere, so any value other than 2 ends
     * up styled as dark. Its default of 2 is what the arrow helpers see if they run before
     * applyTheme.
     */
    private var currentTheme = 2 // 2 白天 3 黑夜

    override fun initPermission() {
        super.initPermission()
        // Sizing needs only the inflated layout and the screen width, so it does not depend on the
        // theme or text setup.
        adjustLottieSizes()
    }

    /**
     * Sets fixed pixel sizes on the three animation views by changing their existing LayoutParams.
     * The first view uses the screen width minus one margin. The second and third share a width of
     * screen width minus two margins, and each height is that width times a fixed ratio.
     */
    private fun adjustLottieSizes() {
        var lp = findViewById<LottieAnimationView>(R.id.show_touch_lottie_view_one).layoutParams
        // The width comes from AndroidUtils.getScreenWidth(), minus one margin resource. The
        // result is a float, and toInt() truncates the fraction, so a base of 1080 and a margin of
        // 32.5 gives a width of 1047.
        val finalWidthFirst = AndroidUtils.getScreenWidth() - getDimensionSafe(this, R.dimen.show_touch_margin_thirty_two)
        lp.width = finalWidthFirst.toInt()
        // The height keeps the untruncated float width. With the 1047.5 width from the example
        // above, 1047.5 * 26 / 63 is about 432.3, which truncates to 432.
        lp.height = (finalWidthFirst * 26 / 63).toInt()

        lp = findViewById<LottieAnimationView>(R.id.show_touch_lottie_view_two).layoutParams
        // Two margins are taken off here. A screen width of 1080 with a margin of 32.5 gives 1015,
        // and 1015 * 441 / 550 is about 813.8, so this view gets 1015 x 813.
        val finalWidth = AndroidUtils.getScreenWidth() - getDimensionSafe(this, R.dimen.show_touch_margin_thirty_two) * 2
        lp.width = finalWidth.toInt()
        lp.height = (finalWidth * 441 / 550).toInt()

        // The third view reuses finalWidth and the same 441/550 ratio, so it always matches the
        // second view's size exactly.
        lp = findViewById<LottieAnimationView>(R.id.show_touch_lottie_view_three).layoutParams
        lp.width = finalWidth.toInt()
        lp.height = (finalWidth * 441 / 550).toInt()
    }


    /**
     * Loads the down arrow and tints it to match currentTheme: the title colour when the value is
     * 2, otherwise the dark-theme icon colour. It only gives the right tint once applyTheme has
     * set currentTheme.
     */
    private fun getDownArrowIcon(): Drawable? {
        val downDrawable =
            ResourcesCompat.getDrawable(resources, R.drawable.ic_down, null)
        return if (currentTheme == 2) {
            DrawableUtils.tint(
                downDrawable,
                resources.getColor(R.color.app_title_color)
            )
        } else {
            DrawableUtils.tint(
                downDrawable,
                resources.getColor(R.color.black_theme_icon)
            )
        }
    }

    /**
     * Works like getDownArrowIcon but for the up arrow, so the expand and collapse icons always
     * share one tint for the current theme.
     */
    private fun getUpArrowIcon(): Drawable? {
        val upDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_up, null)
        return if (currentTheme == 2) {
            DrawableUtils.tint(
                upDrawable,
                resources.getColor(R.color.app_title_color)
            )
        } else {
            DrawableUtils.tint(
                upDrawable,
                resources.getColor(R.color.black_theme_icon)
            )
        }
    }


    /**
     * Shows or hides the first section body, judged by its current visibility. Anything other than
     * VISIBLE, including INVISIBLE, counts as hidden and gets expanded. The header image then
     * changes so that a hidden body pairs with the down arrow and a shown body pairs with the up
     * arrow.
     */
    private fun toggleOperationOne() {
        if (findViewById<LinearLayout>(R.id.show_touch_ll_show_one).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.show_touch_ll_show_one).visibility = View.GONE
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_one).setImageDrawable(
                getDownArrowIcon()
            )
        } else {
            findViewById<LinearLayout>(R.id.show_touch_ll_show_one).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_one).setImageDrawable(
                getUpArrowIcon()
            )
        }
    }

    /**
     * Does the same as toggleOperationOne for the second section's body and header arrow, with the
     * same visibility rule.
     */
    private fun toggleOperationTwo() {
        if (findViewById<LinearLayout>(R.id.show_touch_ll_show_two).visibility ==
            View.VISIBLE
        ) {
            findViewById<LinearLayout>(R.id.show_touch_ll_show_two).visibility = View.GONE
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_two).setImageDrawable(
                getDownArrowIcon()
            )
        } else {
            findViewById<LinearLayout>(R.id.show_touch_ll_show_two).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_two).setImageDrawable(
                getUpArrowIcon()
            )
        }
    }


    override fun initObserver() {
        super.initObserver()
        // applyTheme runs before bindOperationTexts. It assigns mSharedPreferences and
        // currentTheme and recolours views, and bindOperationTexts then sets the text in some of
        // those same views.
        applyTheme()
        bindOperationTexts()
    }

    /**
     * Works out currentTheme, sets the AppCompat night mode and activity theme to match, and then
     * recolours the status bar, navigation bar, title bar, texts, backgrounds, arrows and
     * dividers. Two branches that mirror each other do the recolouring.
     */
    private fun applyTheme() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as 1, which means follow the system setting.
        themeSetting = mSharedPreferences.getInt("theme", 1)
        if (themeSetting == 1) {
            val modeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
            // Only MODE_NIGHT_YES gives the dark value 3. MODE_NIGHT_NO, MODE_NIGHT_AUTO and any
            // other mode all end up as 2, the light value.
            currentTheme = if (modeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            // A stored 2 or 3 is copied straight across. Any other stored number also lands here,
            // and the checks against 2 below then treat it as dark.
            currentTheme = themeSetting
        }

        if (currentTheme == 2) {
            // AppCompatDelegate.setDefaultNightMode is process-wide, so this choice also applies
            // to other AppCompat activities in the app, not just this one.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
        }

        val backIcon = ResourcesCompat.getDrawable(resources, R.mipmap.setting_back, null)
        // Both drawables are loaded once and then tinted in whichever branch runs. arrowIcon is
        // the starting image for both section headers, so both sections start with the down arrow.
        val arrowIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_down, null)
        // The light branch and the dark branch below set the same views in the same order. A view
        // added to one branch must also be added to the other, or it keeps the colours from the
        // layout in the theme that is missing it.
        if (currentTheme == 2) {
            setStatusBarColor(ResourcesCompat.getColor(resources, R.color.white, null))
            StatusBarHelper.setLightStatusBar(this)
            window.navigationBarColor = resources.getColor(R.color.white)
            findViewById<RelativeLayout>(R.id.show_touch_rl_title).setBackgroundColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.click_effect_iv_back).setImageDrawable(
                DrawableUtils.tint(
                    backIcon,
                    resources.getColor(R.color.app_title_color)
                ))
            findViewById<TextView>(R.id.show_touch_tv_title).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_des).setTextColor(resources.getColor(R.color.app_sub_title_color))

            //method one
            findViewById<TextView>(R.id.show_touch_tv_find_developer_options).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<LinearLayout>(R.id.show_touch_ll_no_i_can_not).setBackgroundResource(
                R.drawable.white_bg
            )
            findViewById<TextView>(R.id.show_touch_tv_no_i_can_not).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            // The first header starts with the tinted down arrow. Later toggles swap it through
            // getDownArrowIcon and getUpArrowIcon, which pick the same tint from currentTheme.
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_one).setImageDrawable(
                DrawableUtils.tint(
                    arrowIcon,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_number_one).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_number_two).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_developer_options).setTextColor(resources.getColor(R.color.app_sub_title_color))
            findViewById<TextView>(R.id.show_touch_tv_open_example).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_samsung).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_samsung_operation).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )

            findViewById<TextView>(R.id.show_touch_tv_oppo).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_oppo_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_huawei).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_huawei_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_xiaomi).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_xiaomi_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_pixel).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_pixel_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_motorola).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_motorola_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_asus).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_asus_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_lg).setTextColor(resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.click_effect_tv_lg_operation).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<TextView>(R.id.show_touch_tv_samsung).setTextColor(resources.getColor(R.color.app_title_color))


            // method two
            findViewById<LinearLayout>(R.id.show_touch_ll_yes_i_can).setBackgroundResource(
                R.drawable.white_bg
            )
            findViewById<TextView>(R.id.show_touch_tv_yes_i_can).setTextColor(
                resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_two).setImageDrawable(
                DrawableUtils.tint(
                    arrowIcon,
                    resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_open_show_touch).setTextColor(
                resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_show_touch).setTextColor(resources.getColor(R.color.app_sub_title_color))

            findViewById<View>(R.id.show_touch_v_divider_line_one).setBackgroundColor(
                resources.getColor(
                    R.color.setting_line_bg
                )
            )
            findViewById<View>(R.id.show_touch_v_divider_line_two).setBackgroundColor(
                resources.getColor(
                    R.color.setting_line_bg
                )
            )
        } else {
            // The dark branch uses the same view IDs as the light branch. It uses black_theme
            // colours, dark status-bar icons and the black_bg drawable for the two answer rows.
            setStatusBarColor(ResourcesCompat.getColor(resources, R.color.black_theme_setting_content_bg, null))
            StatusBarHelper.setDarkStatusBar(this)
            window.navigationBarColor = resources.getColor(R.color.black_theme_setting_content_bg)
            findViewById<RelativeLayout>(R.id.show_touch_rl_title).setBackgroundColor(resources.getColor(R.color.black_theme_setting_content_bg))
            findViewById<ImageView>(R.id.click_effect_iv_back).setImageDrawable(
                DrawableUtils.tint(
                    backIcon,
                    resources.getColor(R.color.black_theme_icon)
                ))
            findViewById<TextView>(R.id.show_touch_tv_title).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_des).setTextColor(resources.getColor(R.color.black_theme_small_text))

            //method one
            findViewById<TextView>(R.id.show_touch_tv_find_developer_options).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<LinearLayout>(R.id.show_touch_ll_no_i_can_not).setBackgroundResource(
                R.drawable.black_bg
            )
            findViewById<TextView>(R.id.show_touch_tv_no_i_can_not).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_one).setImageDrawable(
                DrawableUtils.tint(
                    arrowIcon,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_number_one).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_number_two).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_developer_options).setTextColor(resources.getColor(R.color.black_theme_small_text))
            findViewById<TextView>(R.id.show_touch_tv_open_example).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_samsung).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_samsung_operation).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )

            findViewById<TextView>(R.id.show_touch_tv_oppo).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_oppo_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_huawei).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_huawei_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_xiaomi).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_xiaomi_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_pixel).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_pixel_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_motorola).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_motorola_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_asus).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_asus_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_lg).setTextColor(resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.click_effect_tv_lg_operation).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<TextView>(R.id.show_touch_tv_samsung).setTextColor(resources.getColor(R.color.black_theme_big_text))


            // method two
            findViewById<LinearLayout>(R.id.show_touch_ll_yes_i_can).setBackgroundResource(
                R.drawable.black_bg
            )
            findViewById<TextView>(R.id.show_touch_tv_yes_i_can).setTextColor(
                resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<ImageView>(R.id.show_touch_iv_show_operation_two).setImageDrawable(
                DrawableUtils.tint(
                    arrowIcon,
                    resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_open_show_touch).setTextColor(
                resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.show_touch_tv_show_touch).setTextColor(resources.getColor(R.color.black_theme_small_text))

            findViewById<View>(R.id.show_touch_v_divider_line_one).setBackgroundColor(
                resources.getColor(
                    R.color.black_theme_setting_divider
                )
            )
            findViewById<View>(R.id.show_touch_v_divider_line_two).setBackgroundColor(
                resources.getColor(
                    R.color.black_theme_setting_divider
                )
            )
        }
    }

    /**
     * Fills the description and the path text for each device row. Each path is a chain of
     * localized menu names joined with " > ". Only the names come from string resources; the
     * separators and the "MIUI" and "ZUI" prefixes are fixed in the code.
     */
    private fun bindOperationTexts() {
        val oo = getString(R.string.oo)
        val aboutPhone = getString(R.string.about_phone)
        val softwareInformation = getString(R.string.software_information)
        val build = getString(R.string.build_number)
        val version = getString(R.string.version)

        // The click_effect_des string is used as a format pattern with app_name as its single
        // argument, so it needs a matching placeholder. String.format here follows the default
        // locale.
        findViewById<TextView>(R.id.click_effect_tv_des).text = String.format(
            getString(R.string.click_effect_des),
            getString(R.string.app_name)
        )

        // Three rows (this one and the last two) build the same four-step path from the same
        // strings, so they always show identical text.
        findViewById<TextView>(R.id.click_effect_tv_samsung_operation).text =
            "$oo > $aboutPhone > $softwareInformation > $build"
        findViewById<TextView>(R.id.click_effect_tv_oppo_operation).text =
            "$oo > $aboutPhone > $version > $build"
        findViewById<TextView>(R.id.click_effect_tv_huawei_operation).text =
            "$oo > ${getString(R.string.system)} > $aboutPhone > $build"
        // This path does not use aboutPhone or build. Its last step is the literal "MIUI "
        // followed by the localized version string.
        findViewById<TextView>(R.id.click_effect_tv_xiaomi_operation).text =
            "$oo > ${getString(R.string.my_devices)} > ${getString(R.string.all_specs)} > MIUI $version"
        findViewById<TextView>(R.id.click_effect_tv_pixel_operation).text =
            "$oo > $aboutPhone > $build"
        findViewById<TextView>(R.id.click_effect_tv_motorola_operation).text =
            "$oo > $aboutPhone > ZUI $build"
        findViewById<TextView>(R.id.click_effect_tv_asus_operation).text =
            "$oo > $aboutPhone > $softwareInformation > $build"
        findViewById<TextView>(R.id.click_effect_tv_lg_operation).text =
            "$oo > $aboutPhone > $softwareInformation > $build"
    }


    /**
     * Hooks up the clicks. The back icon finishes the activity, and each section header runs its
     * own toggle. The toggles read currentTheme for the arrow tint.
     */
    override fun initOther() {
        super.initOther()
        findViewById<ImageView>(R.id.click_effect_iv_back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.show_touch_ll_operation_one).setOnClickListener {
            toggleOperationOne()
        }

        findViewById<LinearLayout>(R.id.show_touch_ll_operation_two).setOnClickListener {
            toggleOperationTwo()
        }


    }

    /**
     * Supplies the layout that every findViewById call in this class looks up, so each ID used
     * here must exist in it, or the lookup returns null and the call on it throws.
     */
    override fun getLayoutId(): Int = R.layout.activity_click_effect_guide
}
