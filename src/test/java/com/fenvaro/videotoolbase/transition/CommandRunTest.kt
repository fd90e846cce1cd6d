/*
 * Checks how an audio command run ends, using the Outcome listener. Outcome records each ending
 * callback and releases a one-shot latch. The latch lets a test wait for the first ending; the
 * later checks then show that exactly one ending was recorded, and that no output file was left
 * behind.
 */
package com.fenvaro.videotoolbase.transition

import command.CommandExecutor
import command.CommandListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transcode.AudioCommandRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A run ends exactly once: failure after its retries, or cancel, which stops ffmpeg and leaves no partial output. */
@RunWith(RobolectricTestRunner::class)
class CommandRunTest {
    /**
     * done counts down on any ending, so await returns at the first one. ends keeps every ending,
     * so a second ending shows up as an extra entry.
     */
    private class Outcome : CommandListener {
        val done = CountDownLatch(1)
        val ends = mutableListOf<String>()
        var progress = 0f
        override fun onProgress(p: Float) { progress = p }
        override fun onSuccess() { ends += "success"; done.countDown() }
        override fun onFailure() { ends += "failure"; done.countDown() }
        override fun onCancel() { ends += "cancel"; done.countDown() }
    }

    private val out = File(RuntimeEnvironment.getApplication().cacheDir, "out.mp3")

    @Test
    fun missingInputFailsOnceAfterRetry() {
        val outcome = Outcome()
        // format hands the built command to the lambda, which executes it into out.
        AudioCommandRunner.format("/no/such/input.wav", "", outcome) { AudioCommandRunner.execute(it, out.path, 10_000, 1) }
        assertTrue(outcome.done.await(20, TimeUnit.SECONDS))
        // The pause gives any late second callback time to arrive before ends is checked.
        Thread.sleep(200)
        assertEquals(listOf("failure"), outcome.ends)
        assertFalse(out.exists())
    }

    @Test
    fun cancelStopsTheRunAndDeletesItsOutput() {
        val outcome = Outcome()
        CommandExecutor.prepare(outcome, 600_000)
        // -re makes ffmpeg read the 600-second sine source in real time, so the run is still going
        // when cancel arrives about 1.5 s later.
        CommandExecutor.run(listOf("-re", "-f", "lavfi", "-i", "sine=d=600"), out.path)
        Thread.sleep(1500)
        AudioCommandRunner.cancel(outcome)
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("cancel"), outcome.ends)
        // Progress above zero proves the run had really started before it was cancelled.
        assertTrue(outcome.progress > 0f)
        assertFalse(out.exists())
    }
}
