/*
 * Keeps floating views in a concurrent map keyed by tag, a null tag meaning "default", and
 * forwards visibility and dismiss calls to the view under a tag; with no view there, each call
 * returns null.
 */
package app.floatwindow2

import android.view.View
import java.util.concurrent.ConcurrentHashMap

object FloatWindowManager2 : FloatWindowRegistry() {
    val floatViews = ConcurrentHashMap<String, FloatView>()

    override fun windows(): MutableMap<String, FloatView> = floatViews

    private fun tag(tag: String?) = tag ?: "default"

    fun setFloatVisibility(
        isShow: Boolean, tag: String? = null,
        needShow: Boolean = getFloatView(tag)?.config?.needShow ?: true
    ) = getFloatView(tag)?.setVisibility(if (isShow) View.VISIBLE else View.GONE, needShow)

    fun getFloatView(tag: String?): FloatView? {
        return floatViews[tag(tag)]
    }

    fun removeFloat(floatTag: String?): FloatView? {
        return floatViews.remove(tag(floatTag))
    }
    fun dismissFloat(tag: String?, force: Boolean) = getFloatView(tag)?.run {
        if (force) {
            remove(force)
        } else {
            dismiss()
        }
    }
}
