/*
 * Lists a fixed set of target video sizes through the shared choice base, keeping the current size
 * locally so the highlight follows the last tap.
 */
package adapter

import util.VideoSize

/** Answers of the size list. */
interface RatioListener {
    fun onCancel()

    fun onSizeSelected(sizeEntry: VideoSize)
}

/** The sizes a video can be made into; a tap reports the size. */
class RatioAdapter(
    private val sizes: List<VideoSize>,
    private var current: VideoSize,
    private val listener: RatioListener,
) : ChoiceRowsAdapter<VideoSize>(sizes) {
    override fun label(choice: VideoSize) = choice.displayText()

    override fun isChosen(choice: VideoSize) = choice == current

    override fun choose(choice: VideoSize) {
        // current is updated first, so the base's redraw after choose highlights the new size.
        current = choice
        listener.onSizeSelected(choice)
    }
}
