/*
 * Measures recent upload throughput and tunes the task queue's concurrency from it. Callers record
 * byte counts with addSpeedSample and finished files with addFileCompletion. After start, a
 * background coroutine runs updateSpeed every three seconds until stop cancels it. Each pass keeps
 * only the last twenty seconds of data. It raises concurrency to 5 when more than one file per
 * second completes, otherwise picks about one slot per MiB/s between 1 and 5. Every change is
 * logged as a JSON event into the uploadEvents list.
 */
package expo.modules.dalteza

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SpeedManager(
  private val queue: TaskQueue,
  private val uploadEvents: MutableList<String>
) {

  data class SpeedSample(val timestamp: Long, val bytes: Long)

  private val speedSamples = mutableListOf<SpeedSample>()
  private val fileCompletionTimes = mutableListOf<Long>()
  private var smoothedSpeed: Long = 0
  private var speedStarted: Boolean = false
  private var speedJob: Job? = null

  private val gson = Gson()
  private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  fun start() {
    speedJob = CoroutineScope(Dispatchers.Default).launch {
      while (isActive) {
        updateSpeed()
        delay(3000)
      }
    }
  }

  fun stop() {
    speedJob?.cancel()
  }

  fun addSpeedSample(bytes: Long) {
    speedSamples.add(SpeedSample(System.currentTimeMillis(), bytes))
  }

  fun addFileCompletion() {
    fileCompletionTimes.add(System.currentTimeMillis())
  }

  private fun updateSpeed() {
    val now = System.currentTimeMillis()
    val threshold = now - 20000
    // Entries older than 20 s are dropped, so speed reflects only the recent window.
    speedSamples.removeAll { it.timestamp < threshold }
    fileCompletionTimes.removeAll { it < threshold }

    if (speedSamples.size > 1) {
      speedStarted = true
      // The first sample only marks the window start, so its bytes are excluded: samples at 0 s, 2
      // s (1 MiB) and 4 s (1 MiB), measured at 4 s, give 2 MiB / 4 s.
      val totalBytes = speedSamples.drop(1).sumOf { it.bytes }
      val elapsed = (now - speedSamples.first().timestamp) / 1000.0
      if (elapsed > 0) {
        smoothedSpeed = (totalBytes / elapsed).toLong()

        val completedFiles = fileCompletionTimes.size
        val filesPerSecond = completedFiles / elapsed

        when {
          filesPerSecond > 1 -> { // >1 file/sec
            if (queue.concurrency < 5) {
              logSpeedEvent(
                "Adjusting concurrency due to high completion rate ${
                  format(
                    filesPerSecond,
                    2
                  )
                } files/sec", queue.concurrency, 5
              )
              queue.updateConcurrency(5)
            }
          }

          else -> {
            // For example, 2.5 MiB/s rounds up to 3, zero speed still gives 1, and anything above
            // 4 MiB/s is capped at 5.
            val newConcurrency = minOf(5, maxOf(1, ceil(smoothedSpeed / (1024.0 * 1024)).toInt()))
            if (queue.concurrency != newConcurrency) {
              logSpeedEvent("Adjusting concurrency", queue.concurrency, newConcurrency)
              queue.updateConcurrency(newConcurrency)
            }
          }
        }
      }
    } else if (speedStarted && queue.concurrency != 1) {
      logSpeedEvent(
        "Adjusting concurrency due to lack of speed samples",
        queue.concurrency,
        1
      )
      queue.updateConcurrency(1)
    }
  }

  private fun format(value: Double, decimals: Int): String {
    return String.format("%." + decimals + "f", value)
  }

  private fun logSpeedEvent(msg: String, from: Int, to: Int) {
    val log = mutableMapOf<String, Any>(
      "t" to dateFormat.format(Date()),
      "type" to "SPEED",
      "from" to from,
      "to" to to,
      "msg" to msg
    )
    val json = gson.toJson(log)
    println(json)
    // The list is passed in from outside, so appends lock on the list itself.
    synchronized(uploadEvents) {
      uploadEvents.add(json)
    }
  }
}
