// Stands in for the Kotlin Android Extensions (kotlinx.android.synthetic) properties of
// layout activity_img_play that the first commit imports; that compiler plugin no longer exists.
package kotlinx.android.synthetic.main.activity_img_play

import android.app.Activity
import com.fenvaro.screen.ui.R

/**
 * Each property calls findViewById on every read and never caches the view. It therefore works
 * only after setContentView with a layout holding that id, and it fails when the id is missing.
 */
val Activity.detail_iv_cast: android.widget.ImageView get() = findViewById(R.id.detail_iv_cast)
/**
 * The view with each id must have the declared type; a different view type fails with a
 * ClassCastException when the property is read.
 */
val Activity.imageCover: com.fenvaro.screen.ui.view.VideoCoverView get() = findViewById(R.id.imageCover)
val Activity.ivCheck: android.widget.CheckBox get() = findViewById(R.id.ivCheck)
val Activity.ivDelete: android.widget.ImageView get() = findViewById(R.id.ivDelete)
val Activity.ivInfo: android.widget.ImageView get() = findViewById(R.id.ivInfo)
val Activity.ivShare: android.widget.ImageView get() = findViewById(R.id.ivShare)
val Activity.tvBack: android.widget.ImageView get() = findViewById(R.id.tvBack)
val Activity.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val Activity.view_pager: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.view_pager)
