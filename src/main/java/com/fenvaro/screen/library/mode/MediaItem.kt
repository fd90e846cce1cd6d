/*
 * Base for library list entries; MediaTitle reports TITLE and ImageInfo reports ITEM as their view
 * type.
 */
package com.fenvaro.screen.library.mode

import adapter.ViewTypeEntity

abstract class MediaItem : ViewTypeEntity {

    companion object {
        const val TITLE = 0
        const val ITEM = 1
    }

}
