/*
 * The states an item's transcode run can be in; a new MediaItem starts at IDLE.
 */
package com.fenvaro.videotoolbase.data

/** Where an item stands in a transcode run. */
enum class MediaStatus {
    IDLE, STARTED, SAVING, FINISH, FAILED, CANCELED
}
