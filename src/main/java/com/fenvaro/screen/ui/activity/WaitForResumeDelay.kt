/*
 * Suspends the calling coroutine for 500 ms without blocking its thread.
 */
package com.fenvaro.screen.ui.activity

import kotlinx.coroutines.delay

suspend fun waitForResumeDelay() {
    delay(500)
}
