/*
 * Describes one media file by name, path, duration, size and cover, and Parcelize makes it
 * Parcelable for intents and bundles.
 */
package com.fenvaro.ui.cast.data.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MediaBean(
    val fileName: String,
    val artisName: String? = null,
    val filePath: String,
    var duration: Long = 0,
    val fileSize: Long = 0,
    val audioAlbumId: Long = 0,
    val fileCoverUrl: String? = null,
    val uniqueKey: String? = null
) : Parcelable
