/*
 * A null drawable comes back null; wrapping with DrawableCompat lets the tint apply on every API
 * level.
 */
package app.player

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Tints a drawable (a mutated copy, so shared instances keep their colour). */
object DrawableUtils {
    fun tint(drawable: Drawable?, color: Int): Drawable? {
        if (drawable == null) return null
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
