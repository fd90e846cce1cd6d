/*
 * Shows a sale icon whose label area alternates between a discount text and a countdown, driven by
 * SaleStore updates. Each constructor inflates the same layout, hides the text image and divider,
 * starts with the discount text opaque and the countdown transparent, and builds a 450 ms animator
 * whose frames go to updateTransition. onStoreChanged cancels any running alternation job and
 * fills the discount text. It then either starts the countdown with a coroutine that swaps the two
 * labels every 10 seconds, or stops the countdown and animates back to the discount text.
 * primaryView and secondaryView are shared state read on every animation frame, so they are
 * assigned before each animator.start().
 */
package fenvaro.iab.lib.vip.cos_view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import fenvaro.iab.lib.vip.R
import fenvaro.iab.lib.vip.utils.widget.KuCountdownView
import store.SaleCountdownStore
import store.SaleStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KuxunVipSaleIconView : KuxunVipSaleBaseView {
    private val bgView: ImageView
    private val fgView: ImageView
    private val textImage: ImageView
    private val dividerView: View
    private val discountText: TextView
    private val countdownView: KuCountdownView
    /**
     * Holds the label-alternating coroutine; it is cancelled at the start of every onStoreChanged,
     * so at most one loop started here runs at a time.
     */
    private var countdownJob: Job? = null

    /**
     * The view the current animation brings in; updateTransition reads it on each frame, so
     * reassigning it while the animator runs redirects the transition midway.
     */
    private var primaryView: View
    private var secondaryView: View
    /**
     * One animator is shared by every transition, running its fraction from 0 to 1 over 450 ms.
     */
    private val animator: ValueAnimator


    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_icon_view, this)
        bgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_bg)
        fgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_fg)
        textImage = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        dividerView = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountText = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)

        // The text image and divider stay hidden until a SaleCountdownStore arrives.
        textImage.visibility = GONE
        dividerView.visibility = GONE
        discountText.alpha = 1F
        primaryView = discountText
        // The countdown starts fully transparent so the first frame matches primaryView being the
        // discount text.
        countdownView.alpha = 0F
        secondaryView = countdownView

        animator = ValueAnimator.ofFloat(0F, 1F).setDuration(450)
        animator.addUpdateListener {
            updateTransition(it)
        }
    }

    /**
     * Same setup as the one-argument constructor; any change to the initial state must be repeated
     * in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_icon_view, this)
        bgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_bg)
        fgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_fg)
        textImage = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        dividerView = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountText = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)

        textImage.visibility = GONE
        dividerView.visibility = GONE
        discountText.alpha = 1F
        primaryView = discountText
        countdownView.alpha = 0F
        secondaryView = countdownView

        animator = ValueAnimator.ofFloat(0F, 1F).setDuration(450)
        animator.addUpdateListener {
            updateTransition(it)
        }
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_icon_view, this)
        bgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_bg)
        fgView = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_fg)
        textImage = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        dividerView = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountText = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)

        textImage.visibility = GONE
        dividerView.visibility = GONE
        discountText.alpha = 1F
        primaryView = discountText
        countdownView.alpha = 0F
        secondaryView = countdownView

        animator = ValueAnimator.ofFloat(0F, 1F).setDuration(450)
        animator.addUpdateListener {
            updateTransition(it)
        }
    }

    // Slides the secondary view out upwards while the primary view slides in from below
    private fun updateTransition(it: ValueAnimator) {
        // Example: with both views 40 px high at fraction 0.25, the secondary sits at -10 px with
        // alpha 0.75 and the primary at 30 px with alpha 0.25; at 1 the primary rests at 0,
        // opaque, and the secondary is at -40 px, invisible.
        val v = it.animatedFraction
        // Before layout the heights are 0, so only the alpha fades take effect.
        secondaryView.translationY = -secondaryView.height * v
        secondaryView.alpha = 1F - v

        primaryView.translationY = primaryView.height * (1F - v)
        primaryView.alpha = v
    }

    override suspend fun onStoreChanged(store: SaleStore) {
        // Cancelling before branching also stops alternation when the new store has no countdown
        // or is not a SaleCountdownStore.
        countdownJob?.cancel()
        if (store is SaleCountdownStore) {
            discountText.text = store.text
            val endTime = store.endTime
            if (store.isCountingDown && endTime != null) {
                // Passes the remaining milliseconds; an end time 60 s from now gives 60000.
                countdownView.start(endTime - System.currentTimeMillis())

                // Alternate between the discount text and the countdown every 10 seconds
                countdownJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    while (isActive) {
                        // The first pass replays the slide-in of the discount text even if it is
                        // already showing, because the animator restarts from fraction 0.
                        primaryView = discountText
                        secondaryView = countdownView
                        animator.start()
                        delay(10_000)

                        primaryView = countdownView
                        secondaryView = discountText
                        animator.start()
                        delay(10_000)
                    }
                }
            } else {
                // Ending a countdown returns the label area to the discount text.
                countdownView.stop()
                primaryView = discountText
                secondaryView = countdownView
                animator.start()
            }
            // Shown for any SaleCountdownStore, whether or not it is counting down.
            textImage.visibility = VISIBLE
            dividerView.visibility = VISIBLE
        } else {
            // Other stores only hide these two views; the labels and the countdown view keep their
            // current state.
            textImage.visibility = GONE
            dividerView.visibility = GONE
        }
    }
}
