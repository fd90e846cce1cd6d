/*
 * Small view helpers: one resolves a theme attribute to a drawable, one converts dp to pixels with
 * the system display metrics, and one loads covers through Glide with a cache signature.
 */
package uitools

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey

/** The drawable a theme attribute points at. */
fun getThemeDrawable(context: Context, attr: Int): Drawable? {
    val value = TypedValue()
    // Null when the theme lacks the attribute, or when it resolves to an inline value such as a
    // raw colour that has no resource id.
    if (!context.theme.resolveAttribute(attr, value, true) || value.resourceId == 0) return null
    return ContextCompat.getDrawable(context, value.resourceId)
}

object DimenUtils {
    /**
     * Truncates: 10 dp at density 2.75 is 27.5 and gives 27.
     */
    fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().displayMetrics).toInt()
}

/** Album and video covers, cached under the media's key. */
object CoverLoader {
    fun loadAudio(view: ImageView, key: String?, url: String?, placeholder: Int) = load(view, key, url, placeholder)

    fun loadVideo(view: ImageView, key: String?, url: String?, placeholder: Int) = load(view, key, url, placeholder)

    private fun load(view: ImageView, key: String?, url: String?, placeholder: Int) {
        // The signature is part of Glide's cache key, so a changed key reloads the same url.
        // Without a key, the url itself serves as the signature.
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder)
            .signature(ObjectKey(key ?: url ?: "")).into(view)
    }
}
