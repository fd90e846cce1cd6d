/*
 * Maps transport state names reported by a device to constants; fromName needs an exact,
 * case-sensitive name match and returns OTHER for null or any unknown name.
 */
package com.fenvaro.cast_component.data.enums

enum class TransportState {
    TRANSITIONING, //转换中 这种状态意味着将改变当前传输到一个新的传输状态 。
    PLAYING, //播放
    PAUSED_PLAYBACK, //暂停回放
    PAUSED_RECORDING, //暂停录制
    STOPPED, //停止
    RECORDING, //记录
    NO_MEDIA_PRESENT, //没有媒体呈现
    OTHER;

    companion object {
        fun fromName(name: String?): TransportState {
            values().forEach { state ->
                if (state.name == name) return state
            }
            return OTHER
        }
    }
}
