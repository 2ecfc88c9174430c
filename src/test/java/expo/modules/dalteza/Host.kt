/*
 * Drives the module the way the Expo host does, on Robolectric's main looper: start calls a
 * function by name and hands back its Promise, await steps the looper and real time until that
 * promise settles, and call does both. The record helpers below build FileRecord and PartRecord
 * values as the app passes them to startUpload.
 */
package expo.modules.dalteza

import android.os.Looper
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Expo app under Robolectric: holds the real module and calls it as the host does. */
class Host {
  val appContext = AppContext(RuntimeEnvironment.getApplication())
  /**
   * appContext is set before definition() is read, the order Module asks of its host.
   */
  val definition = DaltezaModule().also { it.appContext = appContext }.definition()

  fun start(name: String, vararg args: Any?): Promise = definition.call(name, *args)

  /** Lets the main looper run until [promise] settles; returns its value. */
  fun await(promise: Promise, timeoutMs: Long = 60_000): Any? {
    val end = System.currentTimeMillis() + timeoutMs
    while (!promise.isSettled) {
      check(System.currentTimeMillis() < end) { "Promise not settled in $timeoutMs ms" }
      idle(20)
    }
    return promise.value()
  }

  /** Runs the main looper for [ms] of real and looper time. */
  fun idle(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // idleFor runs the due looper tasks on a faked clock, while the sleep gives threads other than
    // the main one real time to progress.
    Thread.sleep(ms)
  }

  fun call(name: String, vararg args: Any?): Any? = await(start(name, *args))

  fun setProps(view: View, vararg props: Pair<String, Any?>) = props.forEach { (prop, value) -> definition.setProp(view, prop, value) }
}

/** TransferRecap's props as the app sets them, but for transferId. */
val recapTemplates = arrayOf(
  "kilobyteString" to "{{ size }} KB", "megabyteString" to "{{ size }} MB", "gigabyteString" to "{{ size }} GB",
  "translationKey" to "{{ current }} / {{ total }}"
)

/** A file by its file:// URI; a directory by its plain path, where UploadEngine checks for EISDIR. */
fun fileRecord(file: File, id: String, name: String = file.name) = FileRecord().apply {
  uri = if (file.isDirectory) file.path else file.toURI().toString()
  this.id = id
  this.name = name
  size = file.length()
}

fun partRecord(size: Long, partSize: Long, uploadId: String) = PartRecord().apply {
  // Ceiling division: 3 MiB + 5 bytes in 1 MiB parts gives 4 parts, while exactly 3 MiB gives 3.
  partCount = ((size + partSize - 1) / partSize).toInt()
  this.partSize = partSize
  this.uploadId = uploadId
}
