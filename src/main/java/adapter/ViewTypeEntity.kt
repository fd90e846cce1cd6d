/*
 * Bridges the multi-item entity's itemType property to a getViewType method, so rows implement
 * only the method.
 */
package adapter

import com.chad.library.adapter.base.entity.MultiItemEntity

/** A list row that tells the multi-type adapter which layout it takes. */
interface ViewTypeEntity : MultiItemEntity {
    fun getViewType(): Int

    override val itemType: Int
        get() = getViewType()
}
