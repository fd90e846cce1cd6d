/*
 * Holds one orientation value for the whole process; it reads as portrait until the service sets
 * one.
 */
package app.player

import android.content.res.Configuration

/** The screen orientation the service last laid its overlays out for. */
object OrientationHelper {
    private var orientation = Configuration.ORIENTATION_PORTRAIT

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun getOrientation(): Int = orientation
}
