/*
 * Header row in the media list that holds a single title string, reports the TITLE view type and
 * passes through parcels as that one string.
 */
package com.fenvaro.screen.library.mode

import android.os.Parcel
import android.os.Parcelable

class MediaTitle(private val title: String) : MediaItem(), Parcelable {

    companion object {
        /**
         * Rebuilds the header from the single string writeToParcel writes; a null string fails the
         * !! check.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MediaTitle> = object : Parcelable.Creator<MediaTitle> {
            override fun createFromParcel(parcel: Parcel) = MediaTitle(
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<MediaTitle?> {
                return arrayOfNulls<MediaTitle?>(size)
            }
        }
    }

    override fun getViewType(): Int {
        return TITLE
    }

    fun getTitle(): String {
        return title
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality and hash depend on the title alone, so two headers with the same text are
     * interchangeable.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTitle) return false
        if (title != other.title) return false
        return true
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }

    override fun toString(): String {
        return "MediaTitle(title=$title)"
    }

    override
    fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
    }

}
