/*
 * Single callback that lets a caller carry on after an ad step.
 */
package event

/** What runs once an interstitial is closed, or at once when none is shown. */
interface AdEvent {
    fun onFinished()
}
