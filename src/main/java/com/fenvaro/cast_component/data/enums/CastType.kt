package com.fenvaro.cast_component.data.enums

/**
 * NONE is the initial state, used before any cast has started.
 */
enum class CastType {
    NONE, // 初期状态：投屏未开始
    IMAGE, // 图片投屏
    VIDEO, // 视频投屏
    AUDIO // 音频投屏
}
