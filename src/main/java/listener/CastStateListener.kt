/*
 * Callback contract for renderer events during a cast; none of the methods has a default, so every
 * one must be implemented.
 */
package listener

import com.fenvaro.cast_component.data.enums.TransportState

/** What the renderer model reports to the control. */
interface CastStateListener {
    fun onCastSuccess()
    fun onPlayingChanged(playing: Boolean)
    fun onTransportStateChanged(transportState: TransportState)
    fun onProgressChanged(position: Int, duration: Int)
    fun onPlaybackCompleted()
    fun onPlaybackEnded()
    fun onCastError(errorMsg: String)
}
