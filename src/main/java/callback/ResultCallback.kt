package callback

/** Called once a recorded video has been put into the media library. */
fun interface ResultCallback {
    fun onResult()
}
