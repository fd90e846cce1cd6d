/*
 * Supplies ViewPager2 with one ImagePlayFragment per image, giving each page its ImageInfo and the
 * shared selectType flag.
 */
package screen.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.ui.fragment.ImagePlayFragment

class ImagePagerAdapter(
    fragment: FragmentActivity,
    private val images: List<ImageInfo>,
    private val  selectType: Boolean,
) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = images.size

    override fun createFragment(position: Int): Fragment {
        // position stays within 0 until images.size because getItemCount returns that size.
        return ImagePlayFragment.newInstance(images[position],  selectType)
    }
}
