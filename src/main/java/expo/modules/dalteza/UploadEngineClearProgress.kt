package expo.modules.dalteza

import kotlinx.coroutines.delay

/** Clears the progress state after a delay. */
internal suspend fun clearProgressAfterDelay() {
  // Keeps the final progress visible for 2 seconds before clearing it.
  delay(2000)
  ProgressLiveData.clear()
}
