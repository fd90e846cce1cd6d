/*
 * Keeps the picked images in one LiveData list shared across the process. Images are matched by
 * imageUri, and the list is reassigned after each change so observers fire.
 */
package app.player

import androidx.lifecycle.MutableLiveData
import com.fenvaro.screen.library.mode.ImageInfo

/** The screenshots picked in selection mode; the image twin of SelectedVideos. */
object ImageSelectionManager {
    private val selectedImages: MutableLiveData<MutableList<ImageInfo>> = MutableLiveData(mutableListOf())

    fun getSelectedImages(): MutableLiveData<MutableList<ImageInfo>> = selectedImages

    fun isSelected(image: ImageInfo): Boolean = selectedImages.value?.any { it.imageUri == image.imageUri } == true

    fun getSelectedCount(): Int = selectedImages.value?.size ?: 0

    fun addImage(image: ImageInfo) {
        image.isSelected = true
        if (!isSelected(image)) selectedImages.value?.add(image)
        // The list is mutated in place, so setting the same value back is what notifies observers.
        selectedImages.value = selectedImages.value
    }

    fun removeImage(image: ImageInfo) {
        image.isSelected = false
        selectedImages.value?.removeAll { it.imageUri == image.imageUri }
        selectedImages.value = selectedImages.value
    }

    /** Select all: picks every image, or clears the selection when all of them are picked already. */
    fun toggleSelectAll(images: List<ImageInfo>) {
        // An empty list counts as all selected and changes nothing; with 3 images of which 2 are
        // picked, all 3 get added.
        if (images.all { isSelected(it) }) images.forEach { removeImage(it) } else images.forEach { addImage(it) }
    }

    fun clearSelection() {
        selectedImages.value?.forEach { it.isSelected = false }
        selectedImages.value = mutableListOf()
    }
}
