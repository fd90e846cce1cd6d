/*
 * A callback that does nothing, for places that expect a () -> Unit.
 */
package com.fenvaro.screen.ui.activity

object MainActivityOpenCamera2 : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() {}
}
