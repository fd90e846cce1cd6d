/*
 * Forwards each asynchronous MediaCodec callback to the listener returned by the owning
 * ScreenEncoder, passing the encoder rather than the raw codec. The listener is fetched on every
 * call and asserted non-null, so a callback that arrives while no listener is set throws.
 */
package com.fenvaro.screen.library.recorder

import android.media.MediaCodec
import android.media.MediaFormat

class CodecCallback(private val owner: ScreenEncoder) : MediaCodec.Callback() {

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        owner.getEncoderListener()!!.onError(owner, e)
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        owner.getEncoderListener()!!.onInputBufferAvailable(owner, index)
    }

    override fun onOutputBufferAvailable(
        codec: MediaCodec,
        index: Int,
        info: MediaCodec.BufferInfo
    ) {
        // The buffer index and BufferInfo pass through unchanged, so the listener still owns that
        // codec output buffer and must release it.
        owner.getEncoderListener()!!.onOutputBufferAvailable(owner, index, info)
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        owner.getEncoderListener()!!.onOutputFormatChanged(owner, format)
    }

}
