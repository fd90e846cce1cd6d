/*
 * Represents one media-store image both as a list row and as a Parcelable that can be passed
 * between Android components. fromCursor turns one cursor row into an instance and expects the row
 * to come from a query using one of the two projections kept here. The external projection always
 * includes the DATA file path, while the internal one asks for RELATIVE_PATH instead on Android Q
 * and later. Parcel writing and CREATOR handle the same ten fields in the same order, and equals
 * and hashCode compare all of them.
 */
package com.fenvaro.screen.library.mode

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import app.util2.AndroidUtils
import java.io.File

class ImageInfo(
    val id: Long,
    val disPlayName: String,
    val mimeType: String,
    val size: Long,
    val imageUri: Uri,
    val imagePath: String,
    var lastModified: Long,
    val resolution: String = "",
    val isNew: Boolean = false,
    var isSelected: Boolean = false,
) : MediaItem(), Parcelable {
    
    companion object {
        
        /**
         * On Q and later this projection has RELATIVE_PATH in place of DATA, which leads
         * fromCursor to rebuild the file path itself.
         */
        private val INTERNAL_PROJECTION_IMAGE = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            if (AndroidUtils.isAndroidQOrLater()) {
                MediaStore.MediaColumns.RELATIVE_PATH
            } else {
                MediaStore.Images.ImageColumns.DATA
            },
            MediaStore.Images.ImageColumns.TITLE
        )
        
        private val EXTERNAL_PROJECTION_IMAGE = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.TITLE
        )
        
        val externalProjection: Array<String>
            get() = EXTERNAL_PROJECTION_IMAGE
        
        val internalProjection: Array<String>
            get() = INTERNAL_PROJECTION_IMAGE
        
        fun fromCursor(context: Context?, cursor: Cursor): ImageInfo {
            // True only when reading the DATA column succeeds; a missing column makes the read
            // throw, and that is taken as absent.
            val isData = try {
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                true
            } catch (e: Exception) {
                false
            }
            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            // Below Q the TITLE column serves as the name; on Q and later the name also becomes
            // the file name of a rebuilt path.
            val displayName =  if(AndroidUtils.isAndroidQOrLater()){
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
            }else{
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))
            }
            val mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
            val size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
            // The content URI is built from the row id under the external images collection,
            // whichever projection was queried.
            val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            var width = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)) ?: ""
            var height = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)) ?: ""
            // Width and height are read as text; when both are present, 1920 and 1080 give
            // 1920x1080, otherwise the resolution stays empty.
            val resolution = if (width.isNotEmpty() && height.isNotEmpty()) "$width" + "x" + "$height" else ""
            var imagePath = cursor.getString(
                cursor.getColumnIndex(
                    if (isData || !AndroidUtils.isAndroidQOrLater()) {
                        MediaStore.MediaColumns.DATA
                    } else {
                        MediaStore.MediaColumns.RELATIVE_PATH
                    }
                )
            ) ?: ""
            // Without a DATA column only a relative path is known, so the full path is built under DCIM
            if (AndroidUtils.isAndroidQOrLater() && imagePath.isNotEmpty() && !isData) {
                // The result is the public DCIM directory, a fixed subfolder and the display name,
                // e.g. .../DCIM/<subfolder>/clip.png; the relative path read from the cursor only
                // decides this branch.
                imagePath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).let { file ->
                        File(file, "Nuts Recorder").absolutePath
                    } + File.separator + displayName
            }
            // A stored size of 0 falls back to the length of the file at imagePath, which
            // java.io.File reports as 0 when the file is missing.
            val finalSize = if (size == 0L) File(imagePath).length() else size
            val lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED))
            // isNew and isSelected are not read from the cursor and keep their false defaults.
            return ImageInfo(id, displayName, mimeType, finalSize, imageUri, imagePath, lastModified, resolution)
        }
        
        /**
         * Reads fields in exactly the order writeToParcel writes them, so any change to one side
         * must be made to the other; a null string read back fails the !! checks.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ImageInfo> = object : Parcelable.Creator<ImageInfo> {
            override fun createFromParcel(parcel: Parcel) = ImageInfo(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readParcelable<Uri>(ImageInfo::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
            
            override fun newArray(size: Int): Array<ImageInfo?> {
                return arrayOfNulls<ImageInfo?>(size)
            }
        }
    }
    
    override fun getViewType(): Int {
        return ITEM
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    /**
     * All ten fields take part, including the mutable isSelected and lastModified, so toggling
     * selection makes an item unequal to its earlier copy and changes its hash while it may sit in
     * a hash-based collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageInfo) return false
        if (id != other.id) return false
        if (disPlayName != other.disPlayName) return false
        if (mimeType != other.mimeType) return false
        if (size != other.size) return false
        if (imageUri != other.imageUri) return false
        if (imagePath != other.imagePath) return false
        if (lastModified != other.lastModified) return false
        if (resolution != other.resolution) return false
        if (isNew != other.isNew) return false
        if (isSelected != other.isSelected) return false
        return true
    }
    
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + disPlayName.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + imageUri.hashCode()
        result = 31 * result + imagePath.hashCode()
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + resolution.hashCode()
        result = 31 * result + (if (isNew) 1 else 0)
        result = 31 * result + (if (isSelected) 1 else 0)
        return result
    }
    
    override fun toString(): String {
        return "ImageInfo(id=$id, disPlayName=$disPlayName, mimeType=$mimeType, size=$size, imageUri=$imageUri, imagePath=$imagePath, lastModified=$lastModified, resolution=$resolution, isNew=$isNew, isSelected=$isSelected)"
    }
    
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(disPlayName)
        writeString(mimeType)
        writeLong(size)
        writeParcelable(imageUri, flags)
        writeString(imagePath)
        writeLong(lastModified)
        writeString(resolution)
        // Booleans travel as ints, 1 for true and 0 for false, and CREATOR decodes any nonzero
        // value as true.
        writeInt(if (isNew) 1 else 0)
        writeInt(if (isSelected) 1 else 0)
    }
}
