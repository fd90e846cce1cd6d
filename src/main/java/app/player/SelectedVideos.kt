/*
 * Holds one shared, observable selection list and keeps each video's isSelected flag in step with
 * it. Changes are made to the list in place, so LiveData observers are not notified by these
 * methods.
 */
package app.player

import androidx.lifecycle.MutableLiveData
import com.fenvaro.screen.library.mode.VideoInfo

// 选中视频的管理对象，初始化为空列表
object SelectedVideos {
    // 选中的视频列表，使用LiveData进行观察
    val selectedVideos: MutableLiveData<MutableList<VideoInfo>> = MutableLiveData()

    init {
        selectedVideos.value = mutableListOf()
    }

    // 获取选中的视频数量
    fun getSelectedCount(): Int {
        return selectedVideos.value?.size ?: 0
    } 

    // 切换选中状态并添加单个视频
    fun addVideo(videoInfo: VideoInfo) {
        // The flag is flipped, not set, so it ends true only if it was false before the call.
        videoInfo.isSelected = !videoInfo.isSelected
        selectedVideos.value?.add(videoInfo)
    }

    // 切换选中状态并移除单个视频
    fun removeVideo(videoInfo: VideoInfo) {
        videoInfo.isSelected = !videoInfo.isSelected
        selectedVideos.value?.remove(videoInfo)
    }

    // 清空所有选择
    fun clearSelection() {
        selectedVideos.value?.let { list ->
            list.forEach {
                it.isSelected = false
            }
            selectedVideos.value?.clear()
        }
    }

    // 全选或取消全选
    fun selectAll(videos: List<VideoInfo>) {
        // Only sizes are compared: 5 selected of 5 clears all, while 3 of 5 adds and marks the 2
        // missing ones.
        if (selectedVideos.value?.size == videos.size) {
            clearSelection()
        } else {
            videos.forEach { video ->
                if (selectedVideos.value?.contains(video) == false) {
                    video.isSelected = true
                    selectedVideos.value?.add(video)
                }
            }
        }
    }
}
