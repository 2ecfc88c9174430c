/*
 * Process-wide holder that publishes transfer progress snapshots to LiveData observers;
 * updateProgress and clear each replace the whole state.
 */
package expo.modules.dalteza

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object ProgressLiveData {
  private val _progress = MutableLiveData<ProgressState>()
  val progress: LiveData<ProgressState> = _progress

  fun updateProgress(transferId: String?, progress: Float, uploadedBytes: Long, totalSize: Long) {
    println("Update progress $progress")
    // postValue may be called from any thread but delivers on the main thread, so rapid updates
    // can coalesce into the latest one.
    _progress.postValue(ProgressState(transferId, progress, uploadedBytes, totalSize))
  }

  fun clear() {
    _progress.postValue(ProgressState())
  }

  data class ProgressState(
    val transferId: String? = null,
    val progress: Float = 0f,
    val uploadedBytes: Long = 0,
    val totalSize: Long = 0
  )
}
