/*
 * Wraps a SimpleVideoView and reports playback progress through a Handler loop. bindVideoView must
 * run first, since videoView is lateinit. seekAndPlay and setTimeListener start the loop,
 * pauseVideo and stopTimer end it, and releaseVideo also stops and releases the player.
 */
package app.player

import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import com.fenvaro.screen.ui.view.SimpleVideoView
import java.lang.ref.WeakReference

// 视频播放器辅助类，用于管理视频播放的各种操作和状态
class VideoPlayerHelper {
    // 播放器视图组件
    lateinit var videoView: SimpleVideoView

    // 用于定时更新播放进度的Handler
    private val handler = UpdateHandler(this)

    // 处理视频播放进度更新的静态内部类，以弱引用持有辅助类
    private class UpdateHandler (videoPlayerHelper: VideoPlayerHelper) : Handler() {
        // 更新时间的回调接口
        lateinit var updateTime: (Int, Int) -> Unit

        // The weak reference lets the helper be collected while ticks are still queued; the
        // Handler uses the Looper of the thread that constructed the helper.
        private var helper: WeakReference<VideoPlayerHelper> = WeakReference(videoPlayerHelper)

        // 设置更新时间的回调接口
        fun setUpdateListener(updateTime: (Int, Int) -> Unit) {
            this.updateTime = updateTime
        }

        // 处理消息
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Message 0 only posts the first tick with no delay; tick then re-posts message 1
                // every 100 ms, so one loop runs until its messages are removed.
                0 -> sendEmptyMessageDelayed(1, 0)
                1 -> tick()
            }
        }

        // 每100毫秒更新一次播放时间
        private fun tick() {
            // The callback gets the current position, then the duration; it is lateinit, so
            // setTimeListener must have run before the first tick. If the helper is gone, no
            // update is sent but the loop continues.
            helper.get()?.let { updateTime(it.videoView.getCurrentPosition(), it.videoView.getDuration()) }
            sendEmptyMessageDelayed(1, 100)
        }
    }

    // 释放视频资源
    fun releaseVideo() {
        resetVideo()
        stopTimer()
        stopVideo()
        videoView.clearListeners()
        // Every child of the parent is removed, not only the video view.
        if (videoView.getParent() is ViewGroup) {
            val parentView = videoView.getParent() as ViewGroup
            parentView.removeAllViews()
        }
    }

    // 跳转到指定位置并播放视频
    fun seekAndPlay(millis: Int) {
        // A negative position is ignored entirely: no seek, no resume and no timer start.
        if (millis >= 0) {
            videoView.seekToPosition(millis)
            videoView.resumePlayback()
            startTimer()
        }
    }

    //暂停视频播放
    fun pauseVideo() {
        videoView.pausePlayback()
        stopTimer()
    }

    // 设置播放时间监听
    fun setTimeListener(listener: (Int, Int) -> Unit) {
        handler.setUpdateListener(listener)
        startTimer()
    }

    // 开始播放视频
    fun startVideo() {
        videoView.initView()
    }

    // 设置视频播放状态监听器
    fun setPlayStateListener(listener: SimpleVideoView.VideoPlayStateListener) {
        videoView.setVideoPlayStateListener(listener)
    }

    // 设置视频URI
    fun setVideoUri(uri: Uri) {
        videoView.setVideoURI(uri)
    }

    // 关联视频播放视图
    fun bindVideoView(videoView: SimpleVideoView) {
        this.videoView = videoView
    }

    // 跳转到指定位置
    fun seekTo(millis: Int) {
        videoView.seekToPosition(millis)
    }

    // 设置视频点击事件
    fun setVideoOnClickListener(onClickListener: View.OnClickListener) {
        videoView.setOnClickListener(onClickListener)
    }

    // 启动定时器，定时更新播放进度
    private fun startTimer() {
        // Clearing queued messages first keeps a second start from running two tick loops at 100
        // ms each.
        stopTimer()
        handler.sendEmptyMessage(0)
    }

    // 停止定时器
    fun stopTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    // 重置视频，停止播放
    private fun resetVideo() {
        videoView.stopPlayback()
    }

    // 释放播放器
    private fun stopVideo() {
        videoView.releasePlayer()
    }

    companion object

}
