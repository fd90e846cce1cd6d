/*
 * Ties collection of the sale store to the view's attachment. Attaching starts a coroutine that
 * passes every store value to the subclass, and detaching cancels it.
 */
package fenvaro.iab.lib.vip.cos_view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import fenvaro.iab.lib.vip.KuxunVipApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import store.SaleStore

/**
 * A view that follows the VIP sale store while it is attached.
 */
abstract class KuxunVipSaleBaseView : FrameLayout {
    private var storeJob: Job? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Called in the lifecycle owner's scope for each emitted store; the next value waits until
     * this returns.
     */
    abstract suspend fun onStoreChanged(store: SaleStore)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If the API is not initialised, nothing is collected for this attachment; only a later
        // attach tries again.
        if (!KuxunVipApi.isInitialized()) return
        // With no lifecycle owner in the view tree no job starts. The scope also ends the job when
        // the owner is destroyed.
        storeJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            KuxunVipApi.instance().saleStore.collect { onStoreChanged(it) }
        }
    }

    override fun onDetachedFromWindow() {
        storeJob?.cancel()
        // Clearing the reference lets the next attach start a fresh collection.
        storeJob = null
        super.onDetachedFromWindow()
    }
}
