/*
 * Plays one saved video by hosting a VideoPlayFragment for the VideoInfo passed in the extras.
 * onCreate reads the extra before calling super, so the orientation derived from the resolution is
 * set first. A missing extra shows a toast and finishes the activity. A receiver for unmounted
 * storage closes the screen when the video's path matches, and an approved delete result is handed
 * to the fragment.
 */
package com.fenvaro.screen.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.fragment.VideoPlayFragment
import com.fenvaro.screen.ui.utils.setTransparentSystemBars
import com.fenvaro.screen.ui.utils.showToast

class VideoPlayActivity : BaseActivity() {
    private var videoInfo: VideoInfo? = null
    companion object {
        /**
         * Requires an Activity context, since no new-task flag is added.
         */
        fun launch(context: Activity, videoInfo: VideoInfo) {
            val intent = Intent(context, VideoPlayActivity::class.java)
            intent.putExtra("videoInfo", videoInfo)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_play
    }

    override fun initPermission() {
        super.initPermission()
        showVideoFragment()

    }

    override fun initListener() {
        super.initListener()
    }

    private fun showVideoFragment() {

        // Does nothing when videoInfo is null.
        videoInfo?.let {

            supportFragmentManager.beginTransaction().add(
                R.id.fragment,
                VideoPlayFragment.newInstance(it),
                VideoPlayFragment.getTag()
            ).commit()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        videoInfo = intent.getParcelableExtra("videoInfo")
        if (videoInfo==null) {
            this@VideoPlayActivity.showToast(R.string.e9)
            // Android requires super.onCreate even when finishing at once; with no video the
            // fragment is not added.
            super.onCreate(savedInstanceState)
            finish()
            return

        }
        if (videoInfo!!.resolution.isNotEmpty()){
            applyOrientation(videoInfo!!)
        }

        super.onCreate(savedInstanceState)
    }
    override fun beforeSetContentView() {

        setTransparentSystemBars()
        // Registered here and unregistered in onDestroy.
        registerMediaReceiver()

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1001) {
            onPermissionResult(resultCode)
        }
    }

    /**
     * Reached for request code 1001. On approval, the fragment found by its tag deletes the video
     * at this Uri; any other result changes nothing.
     */
    private fun onPermissionResult(resultCode: Int) {
        if (resultCode == RESULT_OK) {

            val fragment =
                supportFragmentManager.findFragmentByTag(VideoPlayFragment.getTag())
            if (fragment is VideoPlayFragment) {
                fragment.delete(this, videoInfo?.uri)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mediaReceiver)
    }

    /**
     * The filter lets through only file-scheme unmount events. The video is closed only when its
     * path contains the given substring.
     */
    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_MEDIA_UNMOUNTED -> {
                    videoInfo?.let {
                        if (it.path
                                .contains("screenrecorder.screenshot.videorecorder")
                        ) {
                            this@VideoPlayActivity.showToast(R.string.file_not_exist)
                            finish()
                        }
                    }

                }
            }
        }
    }

    private fun registerMediaReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addDataScheme("file")
        }
        registerReceiver(mediaReceiver, filter)
    }

    // Resolution is stored as "width×height"; portrait when the width is smaller than the height
    private fun applyOrientation(video: VideoInfo) {
        // Example: "1080×1920" splits into 1080 and 1920 and gives portrait. "1920×1080", or equal
        // sides such as "1080×1080", give landscape. Any other number of parts, or a non-numeric
        // part, leaves the orientation unchanged.
        val resolution: String = video.resolution
        val widthAndHeight: Array<String> =
            resolution.split(Regex("\u00d7")).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        if (widthAndHeight.size == 2) {
            try {
                requestedOrientation =
                    if (Integer.parseInt(widthAndHeight[0]) < Integer.parseInt(widthAndHeight[1])) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

}
