package app.floatwindow

import android.animation.Animator
import android.view.View
import android.view.WindowManager
import com.lzf.easyfloat.data.FloatConfig

// 浮窗动画类，用于创建浮窗动画
class FloatAnimationFactory(
    private val view: View,
    private val layoutParams: WindowManager.LayoutParams,
    private val windowManager: WindowManager,
    private val config: FloatConfig
) {

    // 创建动画
    fun createAnimator(): Animator? {
        // 获取浮窗动画
        return config.floatAnimator?.a(
            view, layoutParams, windowManager,
            config.sidePattern
        )
    }
}
