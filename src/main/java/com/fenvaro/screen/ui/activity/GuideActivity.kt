/*
 * Shows a four-page onboarding guide, where each page pairs an image with two lines of text, and
 * then opens MainActivity. initData resolves the stored theme to light or dark, picks the matching
 * images and background colour, and fills the text lists. setupViews reads those lateinit lists,
 * so it needs initData to have run first. setupViews binds the images to the ViewPager2 and keeps
 * the texts, indicators, next button and banner frame in step with the selected page. The back
 * press and the last page's button both leave through finishGuide.
 */
package com.fenvaro.screen.ui.activity

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BindingBaseActivity as BaseActivity
import consent.ConsentCallback
import fenvaro.iab.lib.vip.KuxunVipState
import databinding.ActivityGuideBinding

class GuideActivity : BaseActivity<ActivityGuideBinding>() {

    /**
     * After initData this holds only 2 (light) or 3 (dark), because a stored 1 is resolved through
     * the UI mode service.
     */
    private var themeMode = 0
    /**
     * Read once in initData and checked in setupViews to decide whether a banner is loaded.
     */
    private var isVip = false
    /**
     * Indexed by page position, like the other two lists; each list has four entries to match
     * positions 0 to 3.
     */
    private lateinit var firstTextList: List<Int>
    private lateinit var secondTextList: List<Int>
    private lateinit var images: List<Int>
    private var bgColor = Color.WHITE
    private lateinit var backPressedCallback: OnBackPressedCallback

    @SuppressLint("ResourceType", "SourceLockedOrientationActivity")
    override fun initData() {
        AdsHelper.getInstance(application)
            .requestConsent(this, object : ConsentCallback {
                override fun onConsentInfoUpdateFailure(error: String) {
                }

                override fun onConsentInfoUpdateSuccess() {

                }
            })
        // On pages 1 and 2 back steps one page backward. On page 0 or 3 it ends the guide, so back
        // on the last page does not return to page 2.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                binding.viewPager.run {
                    when (currentItem) {
                        1, 2 -> setCurrentItem(currentItem - 1, true)
                        else -> finishGuide()
                    }
                }
            }
        }
        onBackPressedDispatcher.addCallback(backPressedCallback)
        super.initData()
        isVip = KuxunVipState.getInstance().isVip()

        // theme: 1 follows the system, 2 is light, 3 is dark
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        themeMode = sp.getInt("theme", 1)
        // Example: a stored 1 with system night mode on becomes 3, which selects the dark images
        // and a black background.
        if (themeMode == 1) {
            val uiManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            themeMode = if (uiManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        }
        // Any value other than 2 takes the dark branch, including a stored 3 or an unexpected
        // number.
        if (themeMode == 2) {
            setDefaultNightMode(MODE_NIGHT_NO)
            images = listOf(
                R.mipmap.bg_guide_page_01,
                R.mipmap.bg_guide_page_02,
                R.mipmap.bg_guide_page_03,
                R.mipmap.bg_guide_page_04
            )
            bgColor = Color.WHITE

        } else {
            setDefaultNightMode(MODE_NIGHT_YES)
            images = listOf(
                R.mipmap.bg_guide_page_b_01,
                R.mipmap.bg_guide_page_b_02,
                R.mipmap.bg_guide_page_b_03,
                R.mipmap.bg_guide_page_b_04
            )
            bgColor = Color.BLACK
        }
        // The same colour goes on the root and both system bars, so the edge-to-edge area behind
        // the bars matches the page.
        binding.root.setBackgroundColor(bgColor)
        window.navigationBarColor = bgColor
        window.statusBarColor = bgColor

        firstTextList = listOf(
            R.string.guide_first_text_1,
            R.string.guide_first_text_2,
            R.string.guide_first_text_3,
            R.string.guide_first_text_4,
        )
        secondTextList = listOf(
            R.string.guide_second_text_1,
            R.string.guide_second_text_2,
            R.string.guide_second_text_3,
            R.string.guide_second_text_4,
        )
    }

    /**
     * Removing the callback stops back presses from being intercepted, and the banner in adFrame
     * is destroyed before the activity finishes.
     */
    private fun finishGuide() {
        MainActivity.start(this)
        backPressedCallback.remove()
        AdsHelper.getInstance(application).destroyBannerAd(binding.adFrame)
        finish()
    }

    override fun setupViews() {
        super.setupViews()
        binding.run {
            // Dark mode only whitens the text. Light mode keeps the layout's text colours and
            // tints the bottom layout white instead.
            if (themeMode == 3) {
                tvFirst.setTextColor(Color.WHITE)
                tvSecond.setTextColor(Color.WHITE)
            } else {
                bottomLayout.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            }
            // The texts and label are set here as well as in the page callback, so the current
            // page shows them before any selection event arrives.
            tvFirst.setText(firstTextList[viewPager.currentItem])
            tvSecond.setText(secondTextList[viewPager.currentItem])
            tvNext.run {
                setText(if (viewPager.currentItem == 3) R.string.start else R.string.next)
                setOnClickListener {
                    // Index 3 is the last of the four pages, so the button advances until then and
                    // finishes the guide on the final page.
                    if (viewPager.currentItem != 3) {
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    } else {
                        finishGuide()
                    }
                }
            }
            val adapter = ImageAdapter(viewPager.context, images)
            viewPager.adapter = adapter
            // With three offscreen pages the other pages of the four stay attached, so their
            // images are not rebound while swiping.
            viewPager.offscreenPageLimit = 3 // 预加载的页面数量
            (viewPager.getChildAt(0) as? RecyclerView)?.run {
                overScrollMode = RecyclerView.OVER_SCROLL_NEVER;
            }
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // All four dots are dimmed first and the selected one is then raised to full
                    // alpha, so exactly one dot stands out.
                    indicator1.alpha = 0.2f
                    indicator2.alpha = 0.2f
                    indicator3.alpha = 0.2f
                    indicator4.alpha = 0.2f
                    tvFirst.setText(firstTextList[position])
                    tvSecond.setText(secondTextList[position])
                    tvNext.run {
                        if (position == 3) {
                            setText(R.string.start)
                            // The label is underlined only on the last page; the else branch
                            // clears just that flag and keeps the other paint flags.
                            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        } else {
                            setText(R.string.next)
                            paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        }
                    }
                    // The ad frame is visible only on the first and last pages. This toggling runs
                    // whether or not a banner was loaded.
                    when (position) {
                        0 -> {
                            indicator1.alpha = 1f
                            adFrame.visibility = View.VISIBLE
                        }

                        1 -> {
                            indicator2.alpha = 1f
                            adFrame.visibility = View.GONE
                        }

                        2 -> {
                            indicator3.alpha = 1f
                            adFrame.visibility = View.GONE
                        }

                        3 -> {
                            indicator4.alpha = 1f
                            adFrame.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
        // banner
        if (!isVip) {
            // Non-VIP users are the only ones who get a banner; finishGuide destroys it when the
            // guide closes.
            AdsHelper.getInstance(application).loadBannerAd(this, binding.adFrame)
        }
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityGuideBinding =
        ActivityGuideBinding.inflate(layoutInflater)

    override fun setupWindowInsets() {
        enableEdgeToEdge()
        binding.run {
            // Only the top and bottom system bar insets become padding; horizontal insets are
            // ignored and the insets are passed on unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(0, systemBars.top, 0, systemBars.bottom)
                insets
            }
        }
    }

    /**
     * Produces one page per image resource, so the page count is the size of the list handed in
     * from initData.
     */
    @SuppressLint("ResourceType")
    class ImageAdapter(
        private var context: Context,
        private val images: List<Int>
    ) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        class ImageViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            val imageView: ImageView = item.findViewById(R.id.iv_guide)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_guide_page, parent, false)
            return ImageViewHolder(view)
        }

        @SuppressLint("ClickableViewAccessibility", "ResourceType")
        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            // The adapter position indexes the image list directly, in the same order as the text
            // lists.
            holder.imageView.setImageResource(images[position])
        }

        override fun getItemCount(): Int = images.size
    }
}
