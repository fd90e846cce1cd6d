/*
 * Supplies the home pager with its two tab fragments and builds a fresh fragment from a factory
 * lambda each time the pager asks for a position.
 */
package com.fenvaro.screen.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenvaro.screen.ui.fragment.RecordPictureFragment
import com.fenvaro.screen.ui.fragment.RecordVideoFragment

class HomeViewPagerAdapter(
   fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {
   private val tabFragmentsCreators: Map<Int, () -> Fragment> = mapOf(
      0 to { RecordVideoFragment.newInstance() },
      1 to { RecordPictureFragment.create() }
   )

   override fun createFragment(position: Int): Fragment {
      // Positions other than 0 and 1 have no creator and throw IndexOutOfBoundsException instead
      // of returning null.
      return tabFragmentsCreators[position]?.invoke() ?: throw IndexOutOfBoundsException()
   }

   override fun getItemCount(): Int {
      return tabFragmentsCreators.size
   }
}
