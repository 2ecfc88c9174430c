/*
 * Checks three engine rules on the classes themselves. A TaskQueue whose concurrency is lowered
 * still drains, SpeedManager sets a queue's concurrency from recent bytes or file completions, and
 * uploadToS3 fails on a short stream. The tests share no state.
 */
package expo.modules.dalteza

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the upload jobs: TaskQueue, SpeedManager and ApiClient. */
// Under Robolectric like the others: Android's classes are on the class path for the sandbox only.
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
  @Test fun loweringConcurrencyStillRunsEveryQueuedTask() = runBlocking {
    val queue = TaskQueue(3)
    queue.updateConcurrency(1)
    val ran = AtomicInteger()
    repeat(5) { queue.add { ran.incrementAndGet() } }
    // The timeout makes a queue that stalls after dropping to one worker fail the test instead of
    // hanging it.
    withTimeout(5000) { queue.onIdle(5) }
    assertEquals(5, ran.get())
  }

  @Test fun concurrencyFollowsRecentSpeedAndFileCompletions() {
    val bySpeed = TaskQueue(2)
    val byFiles = TaskQueue(2)
    val speedManager = SpeedManager(bySpeed, mutableListOf())
    val filesManager = SpeedManager(byFiles, mutableListOf())
    speedManager.addSpeedSample(0)
    filesManager.addSpeedSample(0)
    repeat(3) { filesManager.addFileCompletion() }
    Thread.sleep(1000)
    // About 3 MiB in about a second: one worker per started MiB/s.
    speedManager.addSpeedSample(3L * 1024 * 1024)
    filesManager.addSpeedSample(1)
    for (manager in listOf(speedManager, filesManager)) manager.start()
    val end = System.currentTimeMillis() + 2000
    // Waits up to two seconds for both queues to leave their starting 2 before the managers are
    // stopped.
    while ((bySpeed.concurrency == 2 || byFiles.concurrency == 2) && System.currentTimeMillis() < end) Thread.sleep(10)
    for (manager in listOf(speedManager, filesManager)) manager.stop()
    // 3 MiB over about one second is 3 started MiB/s, so 3 workers; the files manager, with 1 byte
    // but 3 completions, is expected at 5.
    assertEquals(3, bySpeed.concurrency)
    assertEquals(5, byFiles.concurrency)
  }

  @Test fun aStreamThatEndsBeforeThePartSizeFails() {
    val error = assertThrows(IOException::class.java) {
      // The 10-byte stream ends before the 20-byte part size, and the message must give both
      // numbers.
      runBlocking { ApiClient().uploadToS3(ByteArray(10).inputStream(), 20, "http://localhost/unused") {} }
    }
    assertTrue(error.message, error.message!!.contains("Expected: 20, Read: 10"))
  }
}
