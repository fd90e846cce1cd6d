/*
 * Places one centred play/pause button over an area, and a click on the area itself toggles
 * whether that button is shown. Pressing the button flips isPlaying, swaps the icon through
 * setPlaying and reports the new state to the listener. While playing, the button hides 2500 ms
 * after it is shown, through message 0 on a main-looper handler. setPlaying and every accepted
 * click clear that pending message first, so only the newest timer takes effect.
 */
package com.fenvaro.videotoolui.ui.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.fenvaro.videotoolui.R
import ext.isFastClick
import ext.selectableBackground
import java.lang.ref.WeakReference

class ControlView : ConstraintLayout, View.OnClickListener {
    var isPlaying = false
        private set
    var listener: PlayStateListener? = null
    private var playIconRes = 0
    private var pauseIconRes = 0
    private var mPlayButton: ImageButton? = null
    /**
     * Lazy, so the first setPlaying call during construction creates it.
     */
    private val handler: PlayerHandler by lazy {
        PlayerHandler(this)
    }

    constructor(context: Context) : super(context) {
        initView(context, null, -1, -1)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, -1, -1)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initView(context, attrs, defStyleAttr, -1)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int, defRes: Int) {
        // Calls super directly so this view gets its own clicks; a later outside
        // setOnClickListener call replaces this listener.
        super.setOnClickListener(this)
        val array = context.obtainStyledAttributes(attrs, R.styleable.ControlView, defStyle, defRes)
        if (array.hasValue(R.styleable.ControlView_cDrawablePlay)) {
            playIconRes = array.getResourceId(R.styleable.ControlView_cDrawablePlay, playIconRes)
        }
        if (array.hasValue(R.styleable.ControlView_cDrawablePause)) {
            pauseIconRes = array.getResourceId(R.styleable.ControlView_cDrawablePause, pauseIconRes)
        }

        mPlayButton = AppCompatImageButton(context).apply {
            id = ViewCompat.generateViewId()
            // The padding is 10 raw pixels, not dp.
            setPadding(10, 10, 10, 10)
            background = selectableBackground(this, android.R.attr.selectableItemBackgroundBorderless)
            setOnClickListener(this@ControlView)
            // Starts hidden, but setPlaying(true) below shows it again with the pause icon and
            // schedules the hide.
            visibility = INVISIBLE
        }

        val layoutParams: LayoutParams = LayoutParams(-2, -2).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        array.recycle()

        setPlaying(true)

        addView(mPlayButton, layoutParams)

    }

    override fun onClick(view: View?) {
        if (view.isFastClick()) {
            return
        }
        // Cancels any pending hide, so showing the button again while playing restarts the full
        // 2500 ms delay.
        handler.removeMessages(0)
        if (view === this) {
            mPlayButton?.let {
                if (it.visibility == View.VISIBLE) {
                    it.visibility = INVISIBLE
                } else {
                    it.visibility = VISIBLE
                    if (isPlaying) {
                        // When paused, the shown button stays visible until the next click.
                        handler.sendEmptyMessageDelayed(0, 2500)
                    }
                }
            }
        } else if (view === mPlayButton) {
            setPlaying(!isPlaying)
            listener?.onPlayStateChanged(isPlaying)
        }
    }

    override fun setOnClickListener(clickListener: OnClickListener?) {
        super.setOnClickListener(clickListener)
    }

    /**
     * Shows the button in every case. While playing it gets the pause icon and hides itself after
     * the delay; while paused it gets the play icon and stays visible.
     */
    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        handler.removeMessages(0)
        if (mPlayButton != null) {
            mPlayButton?.let {
                it.visibility = VISIBLE
                if (playing) {
                    mPlayButton?.setImageResource(pauseIconRes)
                    handler.sendEmptyMessageDelayed(0, 2500)
                } else {
                    mPlayButton?.setImageResource(playIconRes)
                }
            }

        }
    }

    private class PlayerHandler(player: ControlView) : Handler(Looper.getMainLooper()) {
        var playerRef: WeakReference<ControlView>
        override fun handleMessage(msg: Message) {
            // Through the weak reference, a queued message does not keep the view alive, and if
            // the view is already gone the message does nothing.
            val player = playerRef.get() ?: return
            if (msg.what == 0) {
                player.mPlayButton?.visibility = View.INVISIBLE
            }
        }

        init {
            playerRef = WeakReference(player)
        }
    }

    interface PlayStateListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }
}
