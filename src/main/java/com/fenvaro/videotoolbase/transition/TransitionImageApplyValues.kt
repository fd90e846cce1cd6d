package com.fenvaro.videotoolbase.transition

import android.content.ContentValues

/**
 * Values hook for images; it leaves the ContentValues as they are.
 */
internal object TransitionImageApplyValues : (ContentValues) -> Unit {
    override fun invoke(values: ContentValues) {
        // Images need no extra values.
    }
}
