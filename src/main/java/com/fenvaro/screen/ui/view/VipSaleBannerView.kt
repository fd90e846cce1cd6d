/*
 * Shows a sale banner that displays either a default background or a text layer, depending on the
 * sale store it receives. `onStoreChanged` cancels any earlier swap loop and sets the discount
 * text. It then either shows that text once, or starts the countdown and a coroutine that swaps
 * the text and the countdown every 10 seconds. Each swap sets `inView` and `outView` and restarts
 * one shared animator, whose listener reads those two fields on every frame.
 */
package com.fenvaro.screen.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fenvaro.screen.ui.R
import fenvaro.iab.lib.vip.cos_view.KuxunVipSaleBaseView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import store.SaleCountdownStore
import store.SaleStore

class VipSaleBannerView : KuxunVipSaleBaseView {

    private val defaultBg: ImageView
    private val textBg: ImageView
    private val textContainer: FrameLayout
    private val discountText: TextView
    private val countdownView: VipCountdownView
    private var loopJob: Job? = null
    private lateinit var inView: View
    private lateinit var outView: View
    /**
     * Over 450 ms the outgoing view slides up by its own height and fades out, while the incoming
     * view rises from one height below and fades in. For example, at fraction 0.5 a 40 px tall
     * `outView` sits at -20 px with alpha 0.5. `inView` and `outView` must be assigned before
     * `start`, because reading an unset lateinit field throws.
     */
    private val fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 450
        addUpdateListener { animator ->
            val fraction = animator.animatedFraction
            outView.translationY = -outView.height * fraction
            outView.alpha = 1f - fraction
            inView.translationY = inView.height * (1f - fraction)
            inView.alpha = fraction
        }
    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_sale_banner_view, this)
        defaultBg = findViewById(R.id.iv_bg_default)
        textBg = findViewById(R.id.iv_bg_text)
        textContainer = findViewById(R.id.fl_text)
        discountText = findViewById(R.id.tv_discount)
        countdownView = findViewById(R.id.tv_countdown)
        // The text layer starts hidden, so only the default background shows until a
        // `SaleCountdownStore` arrives.
        textBg.visibility = View.GONE
        textContainer.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_sale_banner_view, this)
        defaultBg = findViewById(R.id.iv_bg_default)
        textBg = findViewById(R.id.iv_bg_text)
        textContainer = findViewById(R.id.fl_text)
        discountText = findViewById(R.id.tv_discount)
        countdownView = findViewById(R.id.tv_countdown)
        textBg.visibility = View.GONE
        textContainer.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_sale_banner_view, this)
        defaultBg = findViewById(R.id.iv_bg_default)
        textBg = findViewById(R.id.iv_bg_text)
        textContainer = findViewById(R.id.fl_text)
        discountText = findViewById(R.id.tv_discount)
        countdownView = findViewById(R.id.tv_countdown)
        textBg.visibility = View.GONE
        textContainer.visibility = View.GONE
    }

    override suspend fun onStoreChanged(store: SaleStore) {
        // Cancel the previous swap loop before handling the new store.
        loopJob?.cancel()
        if (store is SaleCountdownStore) {
            discountText.text = store.text
            val endTime = store.endTime
            // With no end time or no active countdown, the countdown is stopped and the discount
            // text slides in once, with no loop.
            if (!store.isCountingDown || endTime == null) {
                countdownView.cancelCountdown()
                // Bring the discount text in and move the countdown out.
                inView = discountText
                outView = countdownView
                fadeAnimator.start()
            } else {
                // This is the remaining time in milliseconds; an `endTime` 90,000 ms after now
                // gives 90,000.
                val timeRemaining = endTime - System.currentTimeMillis()
                countdownView.startCountdown(timeRemaining)
                val lifecycleScope =
                    findViewTreeLifecycleOwner()?.lifecycleScope
                // The loop runs in the view tree's lifecycle scope, so it ends with that
                // lifecycle. With no lifecycle owner the scope is null, no loop starts and
                // `loopJob` becomes null. Each round shows the text for 10 s and then the
                // countdown for 10 s, and the 450 ms slide runs inside each delay.
                loopJob = lifecycleScope?.launch {
                    while (isActive) {
                        inView = discountText
                        outView = countdownView
                        fadeAnimator.start()
                        delay(10_000)

                        inView = countdownView
                        outView = discountText
                        fadeAnimator.start()
                        delay(10_000)
                    }
                }
            }
            // Any `SaleCountdownStore` shows the text layer over the text background. Any other
            // store brings back the default background.
            defaultBg.visibility = GONE
            textBg.visibility = VISIBLE
            textContainer.visibility = VISIBLE
        } else {
            defaultBg.visibility = VISIBLE
            textBg.visibility = GONE
            textContainer.visibility = GONE
        }
    }
}
