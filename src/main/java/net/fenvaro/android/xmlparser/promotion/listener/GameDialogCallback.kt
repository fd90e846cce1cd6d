/*
 * The two outcomes a game dialog reports: confirmed or cancelled.
 */
package net.fenvaro.android.xmlparser.promotion.listener

/** The answer of a game dialog. */
interface GameDialogCallback {
    fun onConfirm()
    fun onCancel()
}
